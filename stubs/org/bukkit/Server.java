// Stand-in for a Minecraft (Bukkit) server, which can't be had here: it loads the plug-in named
// by plugin.yml and takes console lines from standard input:
//   op NAME                  makes player NAME an op
//   NAME /LABEL ARGS...      player NAME (online from the first line that names it) runs a command
//   /LABEL ARGS...           the console runs a command
//   stop                     disables the plug-in and stops (so does the end of input)
// Each message a player or the console is sent is printed as "[NAME] message".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final Map<String, Player> players = new ConcurrentHashMap<>();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private Map<String, Object> commands;
	private JavaPlugin plugin;

	public static void main(String[] args) throws IOException, ReflectiveOperationException {
		Server server = new Server();
		server.enable();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
			server.dispatch(line);
		}
		server.stop();
	}

	/** Loads the plug-in that plugin.yml names, with its data folder plugins/NAME/, and enables it. */
	@SuppressWarnings("unchecked")
	public void enable() throws IOException, ReflectiveOperationException {
		Bukkit.setServer(this);
		servicesManager.register(Permission.class, new Permission());
		Map<String, Object> description;
		try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Object>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File("plugins", (String) description.get("name")));
		plugin.onEnable();
	}

	/** Runs one console line. */
	public void dispatch(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty()) {
			return;
		}
		if (words.length == 2 && words[0].equals("op")) {
			player(words[1]).setOp(true);
			return;
		}
		int at = words[0].startsWith("/") ? 0 : 1;
		CommandSender sender = at == 0 ? message -> System.out.println("[CONSOLE] " + message) : player(words[0]);
		if (words.length <= at || !words[at].startsWith("/")) {
			return;
		}
		String label = words[at].substring(1);
		if (!commands.containsKey(label)) {
			sender.sendMessage("Unknown command.");
			return;
		}
		try {
			synchronized (plugin) {
				plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, at + 1, words.length));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sender.sendMessage("An internal error occurred while attempting to perform this command");
		}
	}

	public void stop() {
		plugin.onDisable();
		scheduler.shutdown();
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, Player::new);
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}
}
