// Stand-in for the Bukkit API: runs plug-in tasks, sync ones on the server's main thread, async ones on a pool.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private static final long MILLIS_PER_TICK = 50;
	private final ExecutorService mainThread;
	/**
	 * At most two threads run here, so a third long async task waits, whereas Bukkit's async pool
	 * grows as needed.
	 */
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
	private final Map<JavaPlugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();
	private final Map<Integer, Future<?>> byId = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger();

	public BukkitScheduler(ExecutorService mainThread) {
		this.mainThread = mainThread;
	}

	/** Returns the task's id, for cancelTask. */
	public int scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		Future<?> repeating = async.scheduleAtFixedRate(logged(task), delay * MILLIS_PER_TICK,
				period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
		track(plugin, repeating);
		int id = nextId.incrementAndGet();
		byId.put(id, repeating);
		return id;
	}

	public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task) {
		track(plugin, async.submit(logged(task)));
	}

	/**
	 * Bukkit's version returns a task id and runs the task on the next tick; this one returns
	 * nothing and queues the task at once.
	 */
	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task) {
		track(plugin, mainThread.submit(logged(task)));
	}

	public void cancelTask(int id) {
		Future<?> task = byId.remove(id);
		if (task != null) {
			task.cancel(false);
		}
	}

	public void cancelTasks(JavaPlugin plugin) {
		List<Future<?>> cancelled = tasks.remove(plugin);
		if (cancelled != null) {
			cancelled.forEach(task -> task.cancel(false));
		}
	}

	public void shutdown() {
		async.shutdownNow();
	}

	private void track(JavaPlugin plugin, Future<?> task) {
		List<Future<?>> list = tasks.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>());
		list.removeIf(Future::isDone);
		list.add(task);
	}

	/** As a server does, a task's exception is reported, and a repeating task goes on. */
	private static Runnable logged(Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		};
	}
}
