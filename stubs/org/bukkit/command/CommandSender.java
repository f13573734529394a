// Stand-in for the Bukkit API (a real server supplies it): who runs a command.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
