/* Stand-in for the Bukkit API: an online player. */
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
	private final PlayerInventory inventory;

	public Player(PrintStream console, String name) {
		super(console, name, false);
		inventory = new PlayerInventory(console, name);
	}

	public PlayerInventory getInventory() {
		return inventory;
	}
}
