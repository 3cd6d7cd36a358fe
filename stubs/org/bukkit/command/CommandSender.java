/* Stand-in for the Bukkit API: who runs a command, the console or a player; an operator has every permission, others none. */
package org.bukkit.command;

import java.io.PrintStream;

public class CommandSender {
	private final PrintStream console;
	private final String name;
	public boolean op;

	public CommandSender(PrintStream console, String name, boolean op) {
		this.console = console;
		this.name = name;
		this.op = op;
	}

	public void sendMessage(String message) {
		console.println("[" + name + "] " + message);
	}

	/**
	 * The permission name is ignored, unlike Bukkit.
	 */
	public boolean hasPermission(String permission) {
		return op;
	}

	public String getName() {
		return name;
	}
}
