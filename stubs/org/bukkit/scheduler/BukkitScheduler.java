// Stand-in for the Bukkit API (a real server supplies it): timed tasks, run
// one at a time with the commands, as on the server's main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private static final long MILLIS_PER_TICK = 50;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/** Runs task after delay ticks, then every period ticks; a failing run is printed and the next one still comes. */
	public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		executor.scheduleAtFixedRate(() -> {
			try {
				synchronized (plugin) {
					task.run();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
