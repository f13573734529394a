// Stand-in for Vault's Permission (Vault with a permissions plug-in behind it, which a real
// server supplies): each player's groups, kept in memory.
package net.milkbowl.vault.permission;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Permission {
	private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

	public boolean playerInGroup(Player player, String group) {
		return groupsOf(player).contains(group);
	}

	public boolean playerAddGroup(Player player, String group) {
		return groupsOf(player).add(group);
	}

	public boolean playerRemoveGroup(Player player, String group) {
		return groupsOf(player).remove(group);
	}

	private Set<String> groupsOf(Player player) {
		return groups.computeIfAbsent(player.getName(), name -> ConcurrentHashMap.newKeySet());
	}
}
