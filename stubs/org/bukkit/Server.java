/* Stand-in for a Bukkit server with Vault and an economy plug-in: it loads the plug-in that plugin.yml names from
   the folder plugins/, enables it, and runs console lines "<player> <command> [args...]", "op <player>",
   "console <command> [args...]" and "stop". */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public static Server loading;
	public final File dataFolder;
	public final Logger logger = Logger.getAnonymousLogger();
	private final PrintStream console;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, Double> balances = new HashMap<>();
	private final CommandSender consoleSender;
	private final String name;
	private final Map<String, Map<String, Object>> commands;
	private final JavaPlugin plugin;

	public Server(File pluginsFolder, PrintStream console) throws ReflectiveOperationException {
		this.console = console;
		consoleSender = new CommandSender(console, "CONSOLE", true);
		// plugin.yml is read from the classpath here, not from a plugin jar in the plugins folder
		// as Bukkit loads it.
		Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		name = (String) description.get("name");
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) { console.println("[" + name + "] " + record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		pluginManager.addPlugin("Vault", new Plugin() {});
		servicesManager.register(Economy.class, new Economy() {
			public void depositPlayer(String player, double amount) {
				console.println(player + " was paid " + amount + ", balance " + balances.merge(player, amount, Double::sum));
			}
			public String currencyNamePlural() { return "coins"; }
		});
		pluginsFolder.mkdir();
		dataFolder = new File(pluginsFolder, name);
		loading = this;
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		pluginManager.addPlugin(name, plugin);
		// The plugin is enabled right after construction with no onLoad step, unlike Bukkit, which
		// calls onLoad first.
		plugin.setEnabled(true);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	/** Runs one console line; false once the server has stopped. */
	public boolean run(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("stop")) {
			plugin.setEnabled(false);
			return false;
		}
		if (words.length < 2) {
			console.println("Type <player> <command> [args...], op <player>, console <command> [args...] or stop");
			return true;
		}
		if (words[0].equals("op")) {
			player(words[1]).op = true;
			return true;
		}
		CommandSender sender = words[0].equals("console") ? consoleSender : player(words[0]);
		String label = words[1];
		Map<String, Object> command = commands.get(label);
		// A disabled plugin's command only sends a message to the sender here, whereas Bukkit
		// throws a CommandException.
		if (command == null)
			sender.sendMessage("Unknown command");
		else if (!plugin.isEnabled())
			sender.sendMessage("Cannot execute command '" + label + "' in plugin " + name + " - plugin is disabled.");
		else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 2, words.length)))
			sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
		return true;
	}

	private Player player(String playerName) {
		return players.computeIfAbsent(playerName, n -> new Player(console, n));
	}

	public static void main(String[] args) throws Exception {
		PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Server server = new Server(new File("plugins"), console);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
			if (!server.run(line))
				return;
		server.run("stop");
	}
}
