// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final PrintStream out;
	private final String name;
	private final Set<String> permissions;
	public Location location;
	/** The block the player looks at, or null. */
	public Block target;

	public Player(PrintStream out, String name, Set<String> permissions, Location location) {
		this.out = out;
		this.name = name;
		this.permissions = permissions;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	// Only the nodes given to this player
	public boolean hasPermission(String node) {
		return permissions.contains(node);
	}

	public void teleport(Location to) {
		location = to;
		out.println(name + " teleported to " + to.getX() + " " + to.getY() + " " + to.getZ() + " in " + to.getWorld().getName());
	}

	// AIR where the player looks at nothing, or at a block farther than maxDistance
	public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
		if (target != null) {
			Location at = target.getLocation();
			double dx = at.getX() - location.getX(), dy = at.getY() - location.getY(), dz = at.getZ() - location.getZ();
			if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance) {
				return target;
			}
		}
		return new Block(location);
	}
}
