/*
 * A Bukkit plugin that grants and revokes VIP permission groups through Vault, with codes checked
 * either by a web endpoint or by two MySQL tables. onEnable writes config defaults, looks up the
 * Vault permission service, reads the group names, opens MySQL if enabled and then starts a
 * repeating expiry check. The /vip command handles help, info, reload, code, generate and setvip.
 * The static useMySQL flag, read in mySQLConnection, picks the _PHP or _MYSQL variant for both
 * code verification and expiry checks. setGroup adds one group and removes the other, so VIP and
 * member swap places on grant and on expiry.
 */
package de.cysavik.playervip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import lib.PatPeter.SQLibrary.MySQL;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class playervip extends JavaPlugin {
	
	 //variables
	
	static final Logger log = Bukkit.getLogger();
	/**
	 * Source of the random symbols in GenerateVIP.
	 */
	private static final SecureRandom codeRandom = new SecureRandom();
	/**
	 * Vault permission service filled in by setupPermissions; every group test and group change in
	 * this class goes through it.
	 */
	Permission permission;
	private String versionPlugin = "1.2";
	/**
	 * Group name added when VIP is granted and removed on expiry; MEMBERgrp plays the opposite
	 * role. Both are read only in onEnable.
	 */
	private String VIPgrp = null;
	private String MEMBERgrp = null;
	/**
	 * Set from "MySQL.use" in mySQLConnection; decides which backend is used for code checks and
	 * expiry checks, and whether generate is allowed.
	 */
	public static boolean useMySQL;
	public String MYSQLhost = null;
	public String MYSQLusername= null;
	public String MYSQLpassword = null;
	public String MYSQLdatabase = null;
	public static int MYSQLport;
	/**
	 * Created only in mySQLConnection when useMySQL is true; otherwise it stays null.
	 */
	private MySQL mysql;	
	
	//enable/disable functions
		
		public void onEnable() {
			// Defaults are written first so the reads below and in mySQLConnection find every key.
			loadconfig();
			setupPermissions();
			VIPgrp = getConfig().getString("VIP.Group.Set", "VIP");
			MEMBERgrp = getConfig().getString("VIP.Group.Reset", "Member");
			// Must run before ShedulerFunc, because the scheduled check reads useMySQL and uses
			// mysql.
			mySQLConnection();
			ShedulerFunc();
		}
		
		@Override
		public void onDisable() {
			// useMySQL is tested first so the null connection of the web mode is never touched.
			if (useMySQL && mysql.isConnected()) {
				mysql.close();
			}
		}
	
	
 //command handling
		
		public boolean onCommand(CommandSender sender, Command cmd, String commandlabel, String[] args) {
			// Any other command label is not handled here and returns false.
			if (commandlabel.equalsIgnoreCase("vip")) {
				// With no arguments the plugin banner at the end is shown.
				if (args.length >= 1) {
					
					
					
					if(args[0].equalsIgnoreCase("help")){
						sender.sendMessage("########### VIP ###########");
						sender.sendMessage("VIP gives you more fun on this server");
						sender.sendMessage("and you support the server team!");
						sender.sendMessage("To see the VIP-Features, use " + ChatColor.DARK_GREEN + "/vip info");
						sender.sendMessage("VIP can you buy on:");
						String weburl = getConfig().getString("WebUrl");
						sender.sendMessage(weburl);
						sender.sendMessage("############################");
						return true;
					}
					
					if (args[0].equalsIgnoreCase("info")) {
						List<String> VIPFeatures = getConfig().getStringList("VIP.Features");
						for(String message : VIPFeatures){
						String ColoredMessage = ChatColor.translateAlternateColorCodes('&', message);
						sender.sendMessage(ColoredMessage);
					}
						return true;
					}
					
					// reloadConfig re-reads the file and saveConfig writes it back. WebUrl and
					// VIP.Features take effect at once because they are read per command, but
					// group names and MySQL settings keep their onEnable values.
					if (args[0].equalsIgnoreCase("reload")) {
						if (sender.hasPermission("playervip.reload")) {
							reloadConfig();
							saveConfig();
							sender.sendMessage("Configuration reloaded!");
						} else {
							NoPermission(sender);
						}
						return true;
					}
					
					// Only players can redeem; a console sender skips this branch and ends at the
					// banner.
					if (args[0].equalsIgnoreCase("code") && sender instanceof Player) {
						String playername=sender.getName();
						// Exactly one code is expected; any other count shows the hint and returns
						// false, so Bukkit also prints the command usage.
						if(args.length == 2) {
							String code = args[1];
							String weburl = getConfig().getString("WebUrl");
							try {
								if (VerifyVIPCode(playername, code, weburl)) {
									sender.sendMessage("You are now VIP");
								} else {
									sender.sendMessage("This code is invalid: " + code + "!");
								}
							} catch (IOException e) {
								System.out.println("Error: Cant connect to Server!");
								sender.sendMessage("Error: Cant connect to Server!");
							}
							return true;
						} 
						sender.sendMessage("Please enter your code after /vip code!");
						return false;
					}
					
					
					if(args[0].equalsIgnoreCase("generate")){
						if (sender.hasPermission("playervip.generate")){
							
							// Codes are stored in the gencode table, so generating needs the MySQL
							// backend.
							if (useMySQL) {
								
							// Argument order is days, then count: "/vip generate 30 5" gives 5
							// codes, each worth 30*24*60*60 = 2,592,000 seconds.
							if(args.length == 3) {
							try {
							int gencodetime = Integer.parseInt(args[2]);
							long timeLong = Long.parseLong(args[1]);
							timeLong = timeLong * 24 * 60 * 60;
						for(int i=0;i< gencodetime;i++){
							String time = String.valueOf(timeLong);
							String generatedCode = GenerateVIP(time);
							sender.sendMessage(ChatColor.RED +"[PlayerVIP] " + ChatColor.GREEN + generatedCode);
						}
						return true;
						} catch (NumberFormatException e) {
							sender.sendMessage(ChatColor.RED +"[PlayerVIP] Please use a number. /vip generate <TIME> <NUMBER>" );
							return true;
						}

					    }
							 // Without a count one code is made; a non-numeric day value drops
							 // through to the usage line below.
							 if(args.length == 2) {
							try {
							long timeLong = Long.parseLong(args[1]);
							timeLong = timeLong * 24 * 60 * 60;
							String time = String.valueOf(timeLong);
							String generatedCode = GenerateVIP(time);
							sender.sendMessage(ChatColor.RED +"[PlayerVIP] " + ChatColor.GREEN + generatedCode);
							return true;
							} catch (NumberFormatException e) {
								// not a number: the usage below
							}
							 }  
						sender.sendMessage(ChatColor.RED +"[PlayerVIP] Please use '/vip generate <TIME>' or '/vip generate <TIME> <NUMBER>'" );
						return true;
							} else {
								sender.sendMessage(ChatColor.RED +"[PlayerVIP] This Command required MySQL use=true" );
								return true;
							}								
						}else{
							NoPermission(sender);
							return true;
						}
					}
					
					if (args[0].equalsIgnoreCase("setvip")){
						if (sender.hasPermission("playervip.setvip")){
							if (args.length == 3){	
							// The target must be online, because its group is changed immediately.
							Player target = Bukkit.getServer().getPlayer(args[1]);
							if (target == null) {
								sender.sendMessage(ChatColor.RED + "[PlayerVIP] " + args[1] + " is not online!");
								return true;
							}
							try {
							// Days become an absolute expiry in epoch seconds: 7 days at
							// now=1,000,000 gives 1,000,000+604,800 = 1,604,800.
							long timeadd = Long.parseLong(args[2]);
							timeadd = timeadd * 24 * 60 * 60;
							long timenow = System.currentTimeMillis() / 1000;
							long expireLong = timeadd + timenow;
							String expire = String.valueOf(expireLong);	
										try {
											// The row carries "SetByAdmin" as its code. The group
											// is set only after the insert succeeds, because a
											// SQLException skips the remaining lines.
											update("INSERT INTO VIP(Player, Expire, Code) VALUES(?, ?, 'SetByAdmin')", target.getName(), expire);
											target.sendMessage("You are now VIP");
											sender.sendMessage(target.getName() + " is VIP now");
											setGroup(target,VIPgrp,MEMBERgrp);
										} catch (SQLException e) {
											e.printStackTrace();
											sender.sendMessage(ChatColor.RED + "[PlayerVIP] MySQL ERROR");
										}
										return true;
							} catch (NumberFormatException e) {
								// not a number: the usage below
							}
									}
								// Reached on a wrong argument count or a non-numeric day value.
								sender.sendMessage(ChatColor.RED +"[PlayerVIP] Please use " + ChatColor.GREEN + "/vip setvip <Player> <Time> " + ChatColor.RED + "(Time specified in days)");
								return false;
								}
							NoPermission(sender);
							return true;
						}
					
					// Any unknown subcommand shows the banner.
					sender.sendMessage(ChatColor.GREEN + "########## PlayerVIP ###########");
					sender.sendMessage(ChatColor.GREEN + "##### by examplemaker at DevBukkit #####");
					sender.sendMessage(ChatColor.GREEN + "########## Version: " + versionPlugin + " ##########");
					sender.sendMessage(ChatColor.GREEN + "###############################");
					return true;
				}
				sender.sendMessage(ChatColor.GREEN + "########## PlayerVIP ###########");
				sender.sendMessage(ChatColor.GREEN + "##### by examplemaker at DevBukkit #####");
				sender.sendMessage(ChatColor.GREEN + "########## Version: " + versionPlugin + " ##########");
				sender.sendMessage(ChatColor.GREEN + "###############################");
				return true;
			}
			return false;
			
			
		}
		
		
		
		/**
		 * Generates a 16-character alphanumeric code divided into groups of four
		 * (e.g. F02E-FB4B-0EFF-01AB) and stores it with its duration in the gencode table.
		 * @param duration VIP duration in seconds
		 * @return the generated code, or an error text if it could not be stored
		 */
		private String GenerateVIP(String duration) {
			String symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			String code = "";
			// 19 positions are filled, and positions 4, 9 and 14 become dashes, giving four groups
			// of four symbols such as XXXX-XXXX-XXXX-XXXX.
			for(int count=0;count< 19;count++){
				String addSymbol;
				if (count != 4 && count != 9 && count != 14) {
			    int random = codeRandom.nextInt(symbols.length() -1) + 1;
			    addSymbol = String.valueOf(symbols.charAt(random));
				} else {
					addSymbol = "-";
				}
			    code = code + addSymbol; 
			}
			// The duration in seconds is stored as text next to the code. On failure the error
			// text is returned in place of a code, and the command prints it like one.
			try {
				update("INSERT INTO gencode(Code, duration) VALUES(?, ?)", code, duration);
			} catch (SQLException e) {
				return "Code can't generated...";
			}
			return code;
		}

		
		
		
		

	//////////////////////////////////////// config file!
		
		private void loadconfig(){
			// addDefault together with copyDefaults(true) and saveConfig writes any missing keys
			// into config.yml and keeps the values already set.
			getConfig().addDefault("Interval", 60);
			getConfig().addDefault("WebUrl", "localhost/buyvip/");
			getConfig().addDefault("VIP.Group.Set", "VIP");
			getConfig().addDefault("VIP.Group.Reset", "Member");
			getConfig().addDefault("VIP.Features","");
			getConfig().addDefault("MySQL.use", false);
			getConfig().addDefault("MySQL.Host","");
			getConfig().addDefault("MySQL.Username","");
			getConfig().addDefault("MySQL.Password","");
			getConfig().addDefault("MySQL.Database","");
			getConfig().addDefault("MySQL.Port",3306);
			getConfig().options().copyDefaults(true);
			saveConfig();
		}
		
		
		
		//////////////////////////////////////////// sheduler!
		
		public void ShedulerFunc(){
			// Interval is in seconds and Bukkit runs 20 ticks per second, so the default 60 gives
			// 1200 ticks. The first run also waits one interval, and runTaskTimer runs the check
			// on the main server thread.
			int interval = getConfig().getInt("Interval", 60) * 20;
			getServer().getScheduler().runTaskTimer(this, new Runnable() {
				
				 @Override
				 public void run() {
					CheckVIP();
					System.out.println("VIP-Check finished!");
			     
				 }
				}, interval, interval);
		}
		
		
		///////////////////////////////////////////CheckVIP standard!
		


		private void CheckVIP(){
			if (useMySQL) {
				CheckVIP_MYSQL();
			} else {
				CheckVIP_PHP();
			}
		}			
		
		
		////////////////////////////////////////// insert code and check function!
		/**
		 * Verifies the VIP code via the web server or MySQL, depending on "useMySQL".
		 * @param playername
		 * @param code
		 * @param weburl
		 * @return true = code valid, false = code not valid
		 * @throws IOException
		 */
		
		private boolean VerifyVIPCode (String playername, String code, String weburl) throws IOException {
			if (useMySQL) {
				return VerifyVIPCode_MYSQL(playername,code);
			} else {
				return VerifyVIPCode_PHP(playername,code,weburl);
			}	
		}
		
		/**
		 * Checks the entered VIP code via the web server and sets the VIP group on success.
		 * Used when "MySQL.use" is false.
		 * @param playername
		 * @param code
		 * @param weburl
		 * @return true = code valid
		 * @throws IOException
		 */
		
		private boolean VerifyVIPCode_PHP (String playername, String code, String weburl) throws IOException {
			// WebUrl is used as a plain prefix, so it must end with a slash, as the default does.
			// The code is URL-encoded before it is appended.
			URL url = new URL(weburl + "include/check.php?playername="+playername+"&code="+URLEncoder.encode(code, "UTF-8"));
			URLConnection connect = url.openConnection();
			InputStreamReader lineReader = new InputStreamReader(connect.getInputStream());
			BufferedReader buffer = new BufferedReader(lineReader);
			String zeile = null;
			boolean isvip = false;
				// Every response line is logged. A line exactly equal to "Code ist korrekt" sets
				// the VIP group and marks the result true.
				while (( zeile = buffer.readLine()) != null) {
					System.out.println("VerifyVIPCode: " + zeile); 
					if (zeile.equals("Code ist korrekt")) {
							setGroup(getServer().getPlayer(playername), VIPgrp, MEMBERgrp);
							isvip = true;
						}						
					}
					buffer.close();
					lineReader.close();
					return isvip;
				}
		
		/**
		 * Checks the entered VIP code against the gencode table, moves it to the VIP table
		 * with its expire date and sets the VIP group. Used when "MySQL.use" is true.
		 * @param playername
		 * @param code
		 * @return true = code valid
		 */
		
		private boolean VerifyVIPCode_MYSQL(String playername, String code) {
			// try-with-resources closes the statement on every return path.
			try (PreparedStatement select = mysql.prepare("SELECT * FROM gencode WHERE code=?")) {
				select.setString(1, code);
				ResultSet res2 = select.executeQuery();
				if(res2 == null){ 
					return false;
				} 
				res2.next();
				// The stored duration in seconds is added to the current epoch seconds; 2,592,000
				// at now=1,000,000 gives an expiry of 3,592,000.
				long duration = Long.parseLong(res2.getString("duration"));
				long timestamp = System.currentTimeMillis() / 1000;
				long expireDate = duration + timestamp;
				if(!res2.getString("Code").equalsIgnoreCase(code)){
					return false;
				} else {
					// The code is deleted before the VIP row is written, so a redeemed code cannot
					// be used a second time.
					update("DELETE FROM gencode WHERE code=?", code);
					update("INSERT INTO VIP(Player, Expire, Code) VALUES(?, ?, ?)", playername, String.valueOf(expireDate), code);
					setGroup(getServer().getPlayer(playername), VIPgrp, MEMBERgrp);
					return true;
				}	  
										
			} catch (SQLException e) {
				System.out.println("[PlayerVIP] MySQL ERROR");
				return false;
			}
		}
		

		

		
		//////////////////////////////////////////////// check playervip!	
		///////////////////////////////////////////////PHP
		/**
		 * CheckVIP method via serverweb. 
		 */
		
		private void CheckVIP_PHP(){
			Player[] onlineplayers = getServer().getOnlinePlayers(); 
			String weburl = getConfig().getString("WebUrl");
			for(int count=0;count<onlineplayers.length;count++){
				// Only players currently in the VIP group are queried, each with one HTTP request
				// per interval.
				if (permission.playerInGroup(onlineplayers[count], VIPgrp)) {
					String playername = onlineplayers[count].getName();
		  		    try {
					URL checkserv = new URL(weburl + "include/expire.php?player="+playername);
					URLConnection conn = checkserv.openConnection();
					InputStreamReader inputstream = new InputStreamReader(conn.getInputStream());
					BufferedReader output = new BufferedReader(inputstream);
					String line = null;
					while (( line= output.readLine()) !=null) {
						System.out.println("CheckVIP: " + line); 
						// A line exactly equal to "VIP abgelaufen" swaps the player back to the
						// member group.
						if (line.equals("VIP abgelaufen")) {
							setGroup(onlineplayers[count], MEMBERgrp, VIPgrp);
							onlineplayers[count].sendMessage("Your VIP expired.");
						}
					}
					output.close();	
					inputstream.close();
		  		    } catch (IOException e) {
					System.out.println("Cant connect to Webserver!");
		  		  }
				}
			}
		}
		
		
		///////////////////////////////////////////MySQL
		/**
		 * CheckVIP method via MySQL. Used when "MySQL.use" is true.
		 */
		
		private void CheckVIP_MYSQL() {
			Player[] onlineplayers = getServer().getOnlinePlayers(); 
			long timestamp = System.currentTimeMillis() / 1000;
			for(int count=0;count<onlineplayers.length;count++){
				// As in the web variant, only online players in the VIP group are checked.
				if (permission.playerInGroup(onlineplayers[count], VIPgrp)){
					String playername = onlineplayers[count].getName();
					try (PreparedStatement select = mysql.prepare("SELECT * FROM VIP WHERE Player=?")) {
					select.setString(1, playername);
					ResultSet res1 = select.executeQuery();
				    if (res1 != null) {
				       res1.next();
			    	   // Each grant by setvip or by a code adds a row, so the latest Expire wins:
			    	   // rows 1000 and 5000 with now=3000 give 5000, which is not expired.
			    	   long expire = res1.getLong("Expire");
			    	   while (res1.next()) {
			    		   expire = Math.max(expire, res1.getLong("Expire"));
			    	   }
				       if(expire < timestamp) {
				    	   // All of the player's rows are removed, so the next check finds no
				    	   // history for them.
				    	   update("DELETE FROM VIP WHERE Player=?", playername);
				    	   setGroup(onlineplayers[count], MEMBERgrp, VIPgrp);
				    	   onlineplayers[count].sendMessage("Your VIP expired.");	
						}
					}
				} catch (SQLException e) {
					System.out.println("[PlayerVIP] MySQL ERROR");
				}
   	    	}
		}	
	}
	
		///////////////////////////////////////////////SQL Connection!
	
		public void mySQLConnection() {
		// Settings are read again at every enable, falling back to these defaults.
		useMySQL = getConfig().getBoolean("MySQL.use", false);
	    MYSQLhost = getConfig().getString("MySQL.Host", "");
		MYSQLusername = getConfig().getString("MySQL.Username", "");
		MYSQLpassword = getConfig().getString("MySQL.Password", "");
		MYSQLdatabase = getConfig().getString("MySQL.Database", "");
		MYSQLport = getConfig().getInt("MySQL.Port", 3306);	
		if (useMySQL) {
			System.out.println("[PlayerVIP] Connect to Database...");
			mysql = new MySQL(log, "[PlayerVIP]", MYSQLhost, MYSQLport, MYSQLdatabase, MYSQLusername, MYSQLpassword);
			mysql.open();
			if(mysql.isConnected()) {
						// Tables are created only when missing. The code column has room for the
						// 19-character codes from GenerateVIP.
						if(!mysql.isTable("gencode")) {
							try {
								mysql.query("CREATE TABLE IF NOT EXISTS gencode(id INT(10) NOT NULL auto_increment,code VARCHAR(20) NOT NULL,duration VARCHAR(50) NOT NULL,PRIMARY KEY(id))");
								System.out.println("[PlayerVIP] Table gencode created successfully");
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} 
						if (!mysql.isTable("VIP")) {
							try {
								mysql.query("CREATE TABLE IF NOT EXISTS VIP(id INT(5) NOT NULL auto_increment,Player VARCHAR(50) NOT NULL,Expire VARCHAR(50) NOT NULL,Code VARCHAR(25) NOT NULL,PRIMARY KEY(id))");
								System.out.println("[PlayerVIP] Table VIP created successfully");
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					} else {
						System.out.println("MySQL-Connection failed!");
					}
		}	
	}
		
		
		//////////////////////////////////////////helper methods
		public void NoPermission(CommandSender sender) {
			sender.sendMessage(ChatColor.RED + "You do not have permission!");
		}	
		/**
		 * The new group is added before the old one is removed.
		 */
		private void setGroup(Player p, String newGroup, String oldGroup) {
	        this.permission.playerAddGroup(p, newGroup);
	        this.permission.playerRemoveGroup(p, oldGroup);
	    }
		
		// runs an INSERT/UPDATE/DELETE statement with the given values bound as string parameters
		private void update(String sql, String... values) throws SQLException {
			PreparedStatement statement = mysql.prepare(sql);
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
			statement.close();
		}
		
		/**
		 * permission stays null when no Vault permission provider is registered.
		 */
		private boolean setupPermissions() {
	        RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(Permission.class);
	        if (permissionProvider != null) {
	            permission = permissionProvider.getProvider();
	        }
	        return (permission != null);
	    }
		
		
	}
