/*
 * Stores and uses respawn checkpoints for a Bukkit server, kept in the plugin config. Admin
 * commands register the targeted plate or button under "CheckPoint.CheckPoints" or
 * "CheckPoint.FinalCheckPoints", keyed by a location string from loctostring. When a player with
 * the use permission triggers a registered block, "CheckPoint.Respawn.<name>" is set to that
 * string, or back to "spawn" for a final one. Respawn and GotoCp parse that string back into a
 * teleport target, and breaking a registered block removes it.
 */
package me.pelvonex.CheckPoint;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CheckPoint 
extends JavaPlugin
implements Listener {
	/**
	 * Shared by onEnable and onDisable for the status lines.
	 */
	Logger log = Logger.getLogger("MineCraft");

	@Override
	public void onEnable(){
		log.info("[CheckPoints] has been enabled!");
		// The class is its own listener, so none of the event handlers below run until this
		// registration is done.
		getServer().getPluginManager().registerEvents(this, this);
	}

	@Override
	public void onDisable(){
		log.info("[CheckPoints] has been disabled!");
	}
	
	@EventHandler
	public void onBlockBreak(BlockBreakEvent event){
		final Player player = event.getPlayer();
		Block block = event.getBlock();
		String loc;
		Material type = block.getType();
		// Only these block types can hold a checkpoint here, so any other break goes straight to
		// the save at the end.
		if (type == Material.STONE_PLATE ||
				type == Material.WOOD_PLATE ||
				type == Material.WOOD_BUTTON ||
				type == Material.STONE_BUTTON ||
				type == Material.LEVER ||
				type == Material.DETECTOR_RAIL) {
			loc = loctostring(block.getLocation());
			// Both lists are read fresh from config. If a key is missing, getStringList gives an
			// empty list, so contains is simply false.
			List<String> list = getConfig().getStringList("CheckPoint.CheckPoints");
			List<String> finalList = getConfig().getStringList("CheckPoint.FinalCheckPoints");
			if (list.contains(loc) || finalList.contains(loc)) {
				// Respawn entries are reset only for names in "Players.Online". A player not in
				// that list keeps pointing at the broken block's location.
				List<String> players = getConfig().getStringList("Players.Online");
				Iterator<String> i = players.iterator();
				while (i.hasNext()) {
					String next = i.next();
					if (loc.equals(getConfig().get("CheckPoint.Respawn." + next))) {
						getConfig().set("CheckPoint.Respawn." + next, "spawn");
						saveConfig();
					}
				}
				// The regular list is checked first, so a location registered in both lists is
				// removed only from the regular one on this break.
				if (list.contains(loc)) {
					list.remove(loc);
					getConfig().set("CheckPoint.CheckPoints", list);
					saveConfig();
					if (!list.contains(loc)) {
						player.sendMessage(ChatColor.GREEN + "CheckPoint Removed");
					} else {
						player.sendMessage(ChatColor.RED + "Error removing checkpoint");
					}
				} else if (finalList.contains(loc)) {
					finalList.remove(loc);
					// Nothing is saved inside this branch. The change is written by the saveConfig
					// call at the end of the method.
					getConfig().set("CheckPoint.FinalCheckPoints", finalList);
					if (!finalList.contains(loc)) {
						player.sendMessage(ChatColor.GREEN + "CheckPoint Removed!");
					} else {
						player.sendMessage(ChatColor.RED + "Error removing checkpoint");
					}
				}
			}
		}
		saveConfig();
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event){
		// Clicks on air carry no block
		if (event.getClickedBlock() == null) {
			return;
		}
		final Player player = event.getPlayer();
		String playername = player.getName();
		Location blocation = event.getClickedBlock().getLocation();
		List<String> list = getConfig().getStringList("CheckPoint.CheckPoints");
		List<String> finalList = getConfig().getStringList("CheckPoint.FinalCheckPoints");
		String locString = loctostring(blocation);
		// Buttons count only on a right click. Plates count only on the PHYSICAL action, which is
		// what stepping on them produces.
		if (event.getClickedBlock().getType() == Material.STONE_BUTTON ||
				event.getClickedBlock().getType() == Material.WOOD_BUTTON) {
			if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
				if (list.contains(locString)) {
					// The player needs either the use node or the wildcard node. Without one,
					// stepping or clicking does nothing and sends no message.
					if (player.hasPermission("WyldCraft.CheckPoint.Use") || player.hasPermission("WyldCraft.*")){
						// Storing the location string makes it the player's respawn target until a
						// final checkpoint, CancelCp or a block break resets it to "spawn".
						getConfig().set("CheckPoint.Respawn." + playername, locString);
						if (getConfig().get("CheckPoint.Respawn." + playername) == locString) {
							player.sendMessage(ChatColor.GREEN + "CheckPoint!");
						}
					}
				} else if (finalList.contains(locString)) {
					if (player.hasPermission("WyldCraft.CheckPoint.Use") || player.hasPermission("WyldCraft.*")) {
						// A final checkpoint does not store its own location. It puts the player
						// back on normal spawn.
						getConfig().set("CheckPoint.Respawn." + playername, "spawn");
						if (getConfig().get("CheckPoint.Respawn." + playername) == "spawn") {
							player.sendMessage(ChatColor.GREEN + "Finish");
						}
					}
				}
			}
		} else if (event.getClickedBlock().getType() == Material.STONE_PLATE ||
				event.getClickedBlock().getType() == Material.WOOD_PLATE) {
			if (event.getAction() == Action.PHYSICAL) {
				if (list.contains(locString)) {
					if (player.hasPermission("WyldCraft.CheckPoint.Use") || player.hasPermission("WyldCraft.*")){
						getConfig().set("CheckPoint.Respawn." + playername, locString);
						if (getConfig().get("CheckPoint.Respawn." + playername) == locString) {
							player.sendMessage(ChatColor.GREEN + "CheckPoint!");
						}
					}
				} else if (finalList.contains(locString)) {
					if (player.hasPermission("WyldCraft.CheckPoint.Use") || player.hasPermission("WyldCraft.*")) {
						getConfig().set("CheckPoint.Respawn." + playername, "spawn");
						if (getConfig().get("CheckPoint.Respawn." + playername) == "spawn") {
							player.sendMessage(ChatColor.GREEN + "Finish");
						}
					}
				}
			}
		}
		saveConfig();
	}

	// "Players.Online" names who is on the server, so onBlockBreak can reset their respawn.
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		List<String> players = getConfig().getStringList("Players.Online");
		if (!players.contains(event.getPlayer().getName())) {
			players.add(event.getPlayer().getName());
			getConfig().set("Players.Online", players);
		}
		saveConfig();
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		List<String> players = getConfig().getStringList("Players.Online");
		players.remove(event.getPlayer().getName());
		getConfig().set("Players.Online", players);
		saveConfig();
	}

	@EventHandler
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		final Player player = event.getPlayer();
		String playername = player.getName();
		// Missing entries and "spawn" leave the respawn to the server. Any other value must match
		// the six-part format written by loctostring.
		String respawn = (String) getConfig().get("CheckPoint.Respawn." + playername);
		if (respawn != null && !"spawn".equals(respawn)) {
			// The fields are read by position, world last. For example, "-12:64:7:0:0:world" gives
			// x=-12, y=64, z=7, yaw=0, pitch=0 in world "world".
			String[] multipleStrings = respawn.split(":");
			String world = multipleStrings[5];
			int x = Integer.parseInt(multipleStrings[0]);
			int y = Integer.parseInt(multipleStrings[1]);
			int z = Integer.parseInt(multipleStrings[2]);
			int yaw = Integer.parseInt(multipleStrings[3]);
			int pitch = Integer.parseInt(multipleStrings[4]);
			World w = getServer().getWorld(world);
			final Location respawnlocation = new Location(w, x, y, z, yaw, pitch);
			// The teleport is queued 5 ticks later instead of running inside the event, so the
			// respawn finishes before the player is moved.
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				public void run() {
					player.teleport(respawnlocation);
				}       
			}, 5);
		}
	}

	// Format: x:y:z:yaw:pitch:world
	private String loctostring(Location loc) {
		int x = (int) loc.getX();
		int y = (int) loc.getY();
		int z = (int) loc.getZ();
		int yaw = (int) loc.getYaw();
		int pitch = (int) loc.getPitch();
		String w = loc.getWorld().getName();
		return x + ":" + y + ":" + z + ":" + yaw + ":" + pitch + ":" + w;
	}

	/**
	 * The command name is matched without regard to case. Each branch checks its own permission
	 * node or the wildcard node before acting.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { 
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "Players only");
			return true;
		}
		Player player = (Player) sender;
		if (cmd.getName().equalsIgnoreCase("AddCp")) {
			if (player.hasPermission("WyldCraft.CheckPoint.Add") || player.hasPermission("WyldCraft.*")) {
				// Takes the block the player is looking at, up to 10 blocks away.
				Block block = player.getTargetBlock(null, 10);
				if (block.getType() == Material.STONE_PLATE ||
						block.getType() == Material.WOOD_PLATE ||
						block.getType() == Material.WOOD_BUTTON ||
						block.getType() == Material.STONE_BUTTON){
					List<String> list = getConfig().getStringList("CheckPoint.CheckPoints");
					String locString = loctostring(block.getLocation());
					// A location already in the list is refused, so the list holds no duplicates
					// from this command.
					if (!list.contains(locString)) {
						list.add(locString);
						getConfig().set("CheckPoint.CheckPoints", list);
						if (list.contains(locString)) {
							player.sendMessage(ChatColor.GREEN + "Added!");
						}
						saveConfig();
					} else {
						player.sendMessage(ChatColor.YELLOW + "Already Registered");
					}
				} else {
					player.sendMessage(ChatColor.RED + "Not a stone/wood plate/button.");
				}			
			} else {
				player.sendMessage(ChatColor.RED + "You don't have permission");
			}
		} else if (cmd.getName().equalsIgnoreCase("RemCp")) {
			if (player.hasPermission("WyldCraft.CheckPoint.Remove") || player.hasPermission("WyldCraft.*")) {
				// Only the regular list is edited here. Final checkpoints are removed only by
				// breaking the block.
				Block block = player.getTargetBlock(null, 10);
				if (block.getType() == Material.STONE_PLATE ||
						block.getType() == Material.WOOD_PLATE ||
						block.getType() == Material.WOOD_BUTTON ||
						block.getType() == Material.STONE_BUTTON) {
					List<String> list = getConfig().getStringList("CheckPoint.CheckPoints");
					String locString = loctostring(block.getLocation());
					if (list.contains(locString)) {
						list.remove(locString);
						getConfig().set("CheckPoint.CheckPoints", list);
						if (!list.contains(locString)) {
							player.sendMessage(ChatColor.GREEN + "Removed!");
						}
					} else {
						player.sendMessage(ChatColor.RED + "Not Registered");
					}
				} else {
					player.sendMessage(ChatColor.RED + "Not a stone/wood plate/button");
				}
				saveConfig();
			} else {
				player.sendMessage(ChatColor.RED + "You don't have permission");
			}
		} else if (cmd.getName().equalsIgnoreCase("CancelCp")) {
			if (player.hasPermission("WyldCraft.CheckPoint.Cancel") || player.hasPermission("WyldCraft.*")){
				String playername = player.getName();
				// An absent entry is not equal to "spawn", so a player who never reached a
				// checkpoint also gets "Canceled!" and an explicit "spawn" entry.
				if (!"spawn".equals(getConfig().get("CheckPoint.Respawn." + playername))) {
					getConfig().set("CheckPoint.Respawn." + playername, "spawn");
					if (getConfig().get("CheckPoint.Respawn." + playername) == "spawn") {
						player.sendMessage(ChatColor.GREEN + "Canceled!");
					} else {
						player.sendMessage(ChatColor.RED + "ERROR!");
					}
				} else {
					player.sendMessage(ChatColor.RED + "No CheckPoint");
				}
				saveConfig();
			} else {
				player.sendMessage(ChatColor.RED + "You don't have permission");
			}
		} else if (cmd.getName().equalsIgnoreCase("GotoCp")) {
			if (player.hasPermission("WyldCraft.CheckPoint.Goto") || player.hasPermission("WyldCraft.*")) {
				String playername = player.getName();
				if (getConfig().get("CheckPoint.Respawn." + playername) != null
						&& !"spawn".equals(getConfig().get("CheckPoint.Respawn." + playername))) {
					// The same format as the respawn handler is parsed, but yaw and pitch are
					// dropped, so the Location keeps its default facing.
					String location = (String) getConfig().get("CheckPoint.Respawn." + playername);
					String[] multipleStrings = location.split(":");
					String world = multipleStrings[5];
					int x = Integer.parseInt(multipleStrings[0]);
					int y = Integer.parseInt(multipleStrings[1]);
					int z = Integer.parseInt(multipleStrings[2]);
					World w = getServer().getWorld(world);
					Location respawnlocation = new Location(w, x, y, z);
					player.teleport(respawnlocation);
				} else {
					player.sendMessage(ChatColor.RED + "No CheckPoint");
				}
				saveConfig();
			} else {
				player.sendMessage(ChatColor.RED + "You don't have permission");
			}
		} else if (cmd.getName().equalsIgnoreCase("FinalCp")) {
			if (player.hasPermission("WyldCraft.CheckPoint.Final") || player.hasPermission("WyldCraft.*")) {
				Block block = player.getTargetBlock(null, 10);
				if (block.getType() == Material.STONE_PLATE ||
						block.getType() == Material.WOOD_PLATE ||
						block.getType() == Material.WOOD_BUTTON ||
						block.getType() == Material.STONE_BUTTON){
					// Mirrors AddCp but writes to the final list. A location may end up in both
					// lists, since neither command checks the other list.
					List<String> list = getConfig().getStringList("CheckPoint.FinalCheckPoints");
					String locString = loctostring(block.getLocation());
					if (!list.contains(locString)) {
						list.add(locString);
						getConfig().set("CheckPoint.FinalCheckPoints", list);
						if (list.contains(locString)) {
							player.sendMessage(ChatColor.GREEN + "Final Added!");
						}
						saveConfig();
					} else {
						player.sendMessage(ChatColor.YELLOW + "Already Registered");
					}
				} else {
					player.sendMessage(ChatColor.RED + "Not a stone/wood plate/button.");
				}
			} else {
				player.sendMessage(ChatColor.RED + "You don't have permission");
			}
		}
		return true;
	}
}
