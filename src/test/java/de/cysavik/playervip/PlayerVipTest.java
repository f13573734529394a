/*
 * Tests the PlayerVIP plug-in end to end: each test writes config.yml, starts a fresh Server that
 * loads the plug-in, feeds it console lines, then checks the captured standard output, the
 * playervip tables and the groups held by the Permission service. setUp sends System.out into a
 * buffer so every message to a player or the console can be matched, and drops both tables so each
 * test starts with an empty database. tearDown stops the server and restores the console. Tests of
 * the timed VIP check set Interval to 1 and poll the output, because the check runs on the
 * scheduler's thread.
 */
package de.cysavik.playervip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import shop.WebShop;

/** Runs each job through the stand-in server against the MariaDB database that .ci/run sets up. */
class PlayerVipTest {
	/**
	 * Relative to the working directory; Server.enable gives the plug-in the data folder
	 * plugins/<name from plugin.yml>, so this path must match that name.
	 */
	private static final Path CONFIG = Path.of("plugins/PlayerVIP/config.yml");
	/**
	 * Same credentials as rows() uses, so the plug-in and the test's queries reach one database.
	 */
	private static final String MYSQL = "MySQL: {use: true, Host: localhost, Port: 3306, Database: playervip, Username: playervip, Password: playervip}\n";
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	@BeforeEach
	void setUp() throws Exception {
		// Autoflush makes each println reach the buffer before an assertion reads it.
		System.setOut(new PrintStream(out, true, UTF_8));
		// This runs before every test, so even a web-mode test needs the database to be reachable.
		rows("DROP TABLE IF EXISTS gencode, VIP");
	}

	@AfterEach
	void tearDown() {
		// Null when start never ran or the test already stopped the server itself.
		if (server != null) {
			server.stop();
		}
		System.setOut(console);
	}

	@Test
	void enableWritesEveryDefaultAndCreatesTheTables() throws Exception {
		start(MYSQL);
		String config = Files.readString(CONFIG);
		// Plain substring checks: a key counts as written wherever it appears in the saved file.
		for (String key : List.of("Interval: 60", "WebUrl:", "Set: VIP", "Reset: Member", "Features:", "use: true", "Username:", "Password:", "Database:", "Host:", "Port: 3306")) {
			assertTrue(config.contains(key), key);
		}
		assertEquals(List.of("VIP", "gencode"), rows("SHOW TABLES"));
	}

	@Test
	void bannerForNoAndUnknownSubCommand() throws Exception {
		start("", "p /vip", "p /vip unknown");
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts the banners: "a V
		// b V" splits into 3 pieces, giving 2.
		assertEquals(2, output().split("Version: 1.2", -1).length - 1);
	}

	@Test
	void helpShowsTheWebUrl() throws Exception {
		start("WebUrl: http://localhost/shop/\n", "p /vip help");
		assertTrue(output().contains("[p] VIP can you buy on:\n[p] http://localhost/shop/\n"));
	}

	@Test
	void infoColoursEachFeature() throws Exception {
		start("VIP: {Features: ['&aFly', 'Kits &Lnow']}\n", "p /vip info");
		// The code letter is lowercased on translation, so &L becomes §l.
		assertTrue(output().contains("[p] \u00a7aFly\n[p] Kits \u00a7lnow\n"));
	}

	@Test
	void reloadReadsTheEditedFileAndNeedsThePermission() throws Exception {
		start("", "op admin");
		// Written after enable, so help can show this URL only if reload re-read the file.
		Files.writeString(CONFIG, "WebUrl: http://localhost/edited/\n");
		// Player p is not op, so its reload is refused; admin's help runs after the reload.
		run("admin /vip reload", "p /vip reload", "admin /vip help");
		assertTrue(output().contains("[admin] Configuration reloaded!"));
		assertTrue(output().contains("[admin] http://localhost/edited/\n"));
		assertTrue(output().contains("[p] \u00a7cYou do not have permission!"));
	}

	@Test
	void generateStoresEachCodeWithDaysInSeconds() throws Exception {
		start(MYSQL, "op admin", "admin /vip generate 30 2", "admin /vip generate 1");
		List<String> codes = codes();
		// 30 days × 86400 = 2592000 seconds and 1 day = 86400; no count yields one code, so three
		// codes in all, printed in id order.
		assertEquals(List.of(codes.get(0) + "|2592000", codes.get(1) + "|2592000", codes.get(2) + "|86400"), rows("SELECT code, duration FROM gencode ORDER BY id"));
	}

	@Test
	void generateRefusesAWordAsCountAndWebMode() throws Exception {
		start(MYSQL, "op admin", "admin /vip generate 30 many");
		assertTrue(output().contains("Please use a number."));
		// A second start stops the first server and rewrites config.yml without the MySQL section.
		start("", "op admin", "admin /vip generate 30");
		assertTrue(output().contains("This Command required MySQL use=true"));
	}

	@Test
	void codeMovesAGeneratedCodeIntoVip() throws Exception {
		start(MYSQL, "op admin", "admin /vip generate 1", "bob /vip");
		// Bob must be in Member first, so the last assertion shows the code moved him out of it.
		permission().playerAddGroup(server.getPlayer("bob"), "Member");
		// Taken before the command, so the stored Expire is this value or one second later if the
		// clock ticks.
		long expire = System.currentTimeMillis() / 1000 + 86400;
		run("bob /vip code " + codes().get(0));
		assertTrue(output().contains("[bob] You are now VIP"));
		assertEquals(List.of(), rows("SELECT * FROM gencode"));
		assertEquals(List.of("bob|" + codes().get(0)), rows("SELECT Player, Code FROM VIP WHERE Expire - " + expire + " BETWEEN 0 AND 1"));
		assertTrue(inGroup("bob", "VIP"));
		assertFalse(inGroup("bob", "Member"));
	}

	@Test
	void codeRefusesUnknownAndMissingCodes() throws Exception {
		start(MYSQL, "bob /vip code AAAA-BBBB-CCCC-DDDD", "bob /vip code");
		assertTrue(output().contains("[bob] This code is invalid: AAAA-BBBB-CCCC-DDDD!"));
		assertTrue(output().contains("[bob] Please enter your code after /vip code!"));
	}

	@Test
	void setvipFromTheConsoleStoresARowAndTellsBoth() throws Exception {
		// "alice /vip" brings alice online first; "nobody" never runs a line, so the server has no
		// such player.
		start(MYSQL, "alice /vip", "/vip setvip alice 2", "/vip setvip alice", "/vip setvip nobody 2");
		long expire = System.currentTimeMillis() / 1000 + 2 * 86400;
		// Taken after the command, so the stored Expire is this value or one second earlier; 2
		// days is 172800 seconds.
		assertEquals(List.of("alice|SetByAdmin"), rows("SELECT Player, Code FROM VIP WHERE " + expire + " - Expire BETWEEN 0 AND 1"));
		assertTrue(output().contains("[alice] You are now VIP\n[CONSOLE] alice is VIP now"));
		assertTrue(inGroup("alice", "VIP"));
		assertTrue(output().contains("/vip setvip <Player> <Time>"));
		assertTrue(output().contains("[CONSOLE] \u00a7c[PlayerVIP] nobody is not online!"));
	}

	@Test
	void timedCheckEndsOnlyAnExpiredVip() throws Exception {
		// Bob gets a 0-day and a 1-day row, alice one 0-day row; the check must end alice alone
		// and keep both of bob's rows.
		start("Interval: 1\n" + MYSQL, "op admin", "alice /vip", "bob /vip", "admin /vip setvip bob 0", "admin /vip setvip alice 0", "admin /vip setvip bob 1");
		awaitOutput("[alice] Your VIP expired.");
		assertEquals(List.of("bob", "bob"), rows("SELECT Player FROM VIP"));
		assertTrue(inGroup("alice", "Member") && !inGroup("alice", "VIP") && inGroup("bob", "VIP"));
		assertFalse(output().contains("[bob] Your VIP expired."));
	}

	@Test
	void disableClosesTheConnection() throws Exception {
		start(MYSQL);
		String connections = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'playervip'";
		// The count includes rows()'s own connection; that one is open in both queries, so after
		// stop one fewer means the plug-in's connection closed.
		int open = Integer.parseInt(rows(connections).get(0));
		server.stop();
		server = null;
		await(() -> rows(connections).equals(List.of(String.valueOf(open - 1))));
		// await gives up silently after ten seconds, so the condition is asserted once more.
		assertEquals(List.of(String.valueOf(open - 1)), rows(connections));
	}

	@Test
	void codeInWebModeAsksTheShop() throws Exception {
		// Port 0 lets the system pick a free port, read back in webUrl.
		WebShop shop = new WebShop(0);
		try {
			shop.paidCodes.put("PAID-CODE", 30);
			// check.php removes a paid code once it is used, so the second attempt is refused.
			start(webUrl(shop), "bob /vip code PAID-CODE", "bob /vip code PAID-CODE");
			assertTrue(output().contains("[bob] You are now VIP\n"));
			assertTrue(output().contains("[bob] This code is invalid: PAID-CODE!"));
			assertTrue(inGroup("bob", "VIP"));
		} finally {
			shop.server.stop(0);
		}
	}

	@Test
	void timedCheckInWebModeEndsAnExpiredVip() throws Exception {
		WebShop shop = new WebShop(0);
		try {
			shop.paidCodes.put("ZERO-DAYS", 0);
			// Zero days sets the shop expiry to the moment of use, so expire.php reports it
			// expired once the clock has moved past it.
			start("Interval: 1\n" + webUrl(shop), "bob /vip code ZERO-DAYS");
			awaitOutput("[bob] Your VIP expired.");
			assertTrue(inGroup("bob", "Member") && !inGroup("bob", "VIP"));
		} finally {
			shop.server.stop(0);
		}
	}

	/** Writes config.yml, starts a new server with the plug-in and runs the console lines. */
	private void start(String config, String... lines) throws Exception {
		// Stops the earlier server's scheduler and connection before a new plug-in instance
		// starts.
		if (server != null) {
			server.stop();
		}
		Files.createDirectories(CONFIG.getParent());
		// Replaces the whole file, so nothing saved by an earlier server carries over.
		Files.writeString(CONFIG, config);
		server = new Server();
		server.enable();
		run(lines);
	}

	private void run(String... lines) {
		for (String line : lines) {
			server.dispatch(line);
		}
	}

	private String output() {
		return out.toString(UTF_8);
	}

	/** Waits for text, then for the VIP check that printed it to finish. */
	private void awaitOutput(String text) throws Exception {
		// Requires a "VIP-Check finished!" after the first occurrence of text, so the group
		// changes of that check are done before assertions run.
		await(() -> output().contains(text) && output().lastIndexOf("VIP-Check finished!") > output().indexOf(text));
		assertTrue(output().contains(text), text);
	}

	/** Waits up to ten seconds for what the scheduler or the database does after a command. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// 100 tries of 100 ms give ten seconds; on timeout it returns without failing.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}

	private List<String> codes() {
		List<String> codes = new ArrayList<>();
		// MULTILINE lets $ match at each line end, so every green code ending a line is taken, in
		// output order.
		Matcher matcher = Pattern.compile("\u00a7a(\\w{4}-\\w{4}-\\w{4}-\\w{4})$", Pattern.MULTILINE).matcher(output());
		while (matcher.find()) {
			codes.add(matcher.group(1));
		}
		return codes;
	}

	private static String webUrl(WebShop shop) {
		return "WebUrl: http://localhost:" + shop.server.getAddress().getPort() + "/buyvip/\n";
	}

	private Permission permission() {
		// enable registers a new Permission for each server, so groups start empty with each
		// start.
		return server.getServicesManager().getRegistration(Permission.class).getProvider();
	}

	private boolean inGroup(String player, String group) {
		return permission().playerInGroup(server.getPlayer(player), group);
	}

	/** Runs sql on the test database; returns its rows, columns joined by "|". */
	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/playervip", "playervip", "playervip"); Statement statement = db.createStatement()) {
			// execute returns false for statements such as DROP, which then yield an empty list.
			if (statement.execute(sql)) {
				ResultSet result = statement.getResultSet();
				while (result.next()) {
					List<String> row = new ArrayList<>();
					// JDBC columns are numbered from 1.
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						row.add(result.getString(i));
					}
					rows.add(String.join("|", row));
				}
			}
		}
		return rows;
	}
}
