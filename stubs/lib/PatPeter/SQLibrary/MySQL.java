// Stand-in for SQLibrary's MySQL (a real server's SQLibrary plug-in supplies it): one connection
// to a MySQL or MariaDB server through MariaDB Connector/J.
package lib.PatPeter.SQLibrary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class MySQL {
	private final Logger log;
	private final String prefix;
	private final String url;
	private final String username;
	private final String password;
	private Connection connection;

	public MySQL(Logger log, String prefix, String hostname, int port, String database, String username, String password) {
		this.log = log;
		this.prefix = prefix;
		this.url = "jdbc:mariadb://" + hostname + ":" + port + "/" + database;
		this.username = username;
		this.password = password;
	}

	public boolean open() {
		try {
			connection = DriverManager.getConnection(url, username, password);
			return true;
		} catch (SQLException e) {
			log.severe(prefix + " Could not connect to " + url + ": " + e.getMessage());
			return false;
		}
	}

	public boolean isConnected() {
		try {
			return connection != null && connection.isValid(1);
		} catch (SQLException e) {
			return false;
		}
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
		}
	}

	/** Whether the table exists in the connected database. */
	public boolean isTable(String table) {
		try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, table, null)) {
			return tables.next();
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
			return false;
		}
	}

	/** Runs sql; returns its rows, or null for a statement that has none. */
	public ResultSet query(String sql) throws SQLException {
		Statement statement = connection.createStatement();
		return statement.execute(sql) ? statement.getResultSet() : null;
	}

	public PreparedStatement prepare(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}
}
