// Stand-in for the Bukkit API, written for this project.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
	private long tick;
	private int lastId;

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.put(task, tick + delay);
		return ++lastId;
	}

	// Lets the ticks pass, running each task once it is due
	public void run(int ticks) {
		for (int i = 0; i < ticks; i++) {
			tick++;
			List<Runnable> due = new ArrayList<>();
			tasks.entrySet().removeIf(task -> task.getValue() <= tick && due.add(task.getKey()));
			due.forEach(Runnable::run);
		}
	}
}
