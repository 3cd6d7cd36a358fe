/* Stand-in for the Bukkit API: a player's inventory; it tells the console what it receives. */
package org.bukkit.inventory;

import java.io.PrintStream;

public class PlayerInventory {
	private final PrintStream console;
	private final String owner;

	public PlayerInventory(PrintStream console, String owner) {
		this.console = console;
		this.owner = owner;
	}

	/**
	 * Bukkit returns the items that did not fit; here every item is taken.
	 */
	public void addItem(ItemStack item) {
		console.println(owner + " got " + item);
	}
}
