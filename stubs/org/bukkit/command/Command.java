// Stand-in for the Bukkit API (a real server supplies it): a command of plugin.yml.
package org.bukkit.command;

public class Command {
}
