// Stand-in for the Bukkit API (a real server supplies it): who runs a command; unless it is a
// player, the server console, which holds every permission.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	default String getName() {
		return "CONSOLE";
	}

	default boolean hasPermission(String permission) {
		return true;
	}
}
