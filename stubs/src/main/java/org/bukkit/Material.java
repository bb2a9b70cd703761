// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

public enum Material {
	STONE_PLATE, WOOD_PLATE, WOOD_BUTTON, STONE_BUTTON, LEVER, DETECTOR_RAIL, AIR, STONE
}
