// Stand-in for the Bukkit server, written for this project (not Bukkit): one world, the players,
// and a console that loads one plug-in from its plugin.yml and drives it with typed lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final String USAGE = "Lines: join <player> [permission ...] | quit <player> | block <x> <y> <z> <MATERIAL>"
			+ " | look|break <player> <x> <y> <z> | cmd <player> <command> [args ...] | console <command> [args ...]"
			+ " | interact <player> <ACTION> [<x> <y> <z>] | respawn <player> | wait <ticks> | stop";
	private final File runDir;
	private final PrintStream out;
	private final World world = new World("world");
	private final Map<String, Player> players = new HashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private JavaPlugin plugin;
	private Map<String, Object> commands;

	public Server(File runDir, PrintStream out) {
		this.runDir = runDir;
		this.out = out;
		// Log lines go to the console as they are
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			public void publish(LogRecord record) { out.println(record.getMessage()); }
			public void flush() { }
			public void close() { }
		});
	}

	// Takes the plug-in's jar or classes folder; the run folder is the one it starts in
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		server.load(new File(args[0]));
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	@SuppressWarnings("unchecked")
	public void load(File path) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { path.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Object>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(runDir, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	// Reads console lines until stop or the end of input, then disables the plug-in
	public void run(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			try {
				console(line.trim().split("\\s+"));
			} catch (RuntimeException e) {
				out.println(e + "\n" + USAGE);
			}
		}
		plugin.onDisable();
	}

	private void console(String[] a) {
		switch (a[0]) {
		case "join":
			players.put(a[1], new Player(out, a[1], new HashSet<>(Arrays.asList(a).subList(2, a.length)), spawn()));
			pluginManager.fire(new PlayerJoinEvent(player(a[1])));
			break;
		case "quit":
			pluginManager.fire(new PlayerQuitEvent(player(a[1])));
			players.remove(a[1]);
			break;
		case "block":
			block(a, 1).setType(Material.valueOf(a[4]));
			break;
		case "look":
			player(a[1]).target = block(a, 2);
			break;
		case "cmd":
			command(player(a[1]), a[2], Arrays.copyOfRange(a, 3, a.length));
			break;
		case "console":
			command(out::println, a[1], Arrays.copyOfRange(a, 2, a.length));
			break;
		case "interact":
			pluginManager.fire(new PlayerInteractEvent(player(a[1]), Action.valueOf(a[2]), a.length > 3 ? block(a, 3) : null));
			break;
		case "break":
			Block broken = block(a, 2);
			pluginManager.fire(new BlockBreakEvent(player(a[1]), broken));
			// The block always becomes AIR after the handlers run, while Bukkit keeps the block
			// when a BlockBreakEvent is cancelled.
			broken.setType(Material.AIR);
			break;
		case "respawn":
			player(a[1]).location = spawn();
			pluginManager.fire(new PlayerRespawnEvent(player(a[1])));
			break;
		case "wait":
			// Ticks pass only when a wait line is typed, while a real server ticks by itself about
			// twenty times a second.
			scheduler.run(Integer.parseInt(a[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown line: " + a[0]);
		}
	}

	// A plugin.yml command, its name matched ignoring case
	private void command(CommandSender sender, String name, String[] args) {
		for (String command : commands.keySet()) {
			if (command.equalsIgnoreCase(name)) {
				// The boolean that onCommand returns is ignored here. Bukkit sends the command's
				// usage text from plugin.yml when onCommand returns false.
				plugin.onCommand(sender, new Command(command), name, args);
				return;
			}
		}
		out.println("Unknown command: " + name);
	}

	private Player player(String name) {
		if (!players.containsKey(name)) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return players.get(name);
	}

	private Block block(String[] a, int from) {
		return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
	}

	private Location spawn() {
		return new Location(world, 0, 64, 0);
	}
}
