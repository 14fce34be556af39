// Stand-in for the Paper server's API, written for this project: a tick clock that the server
// advances; a task runs once its tick comes, and one that schedules another runs it in its turn.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(long dueTick, long order, Plugin plugin, Runnable runnable) {
    }

    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            Comparator.comparingLong(Task::dueTick).thenComparingLong(Task::order));
    private long currentTick;
    private long scheduled;

    /** A delay below one tick runs on the next tick, as on the server. */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1L, delay), scheduled++, plugin, task));
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    public void advance(long ticks) {
        long end = currentTick + ticks;
        while (currentTick < end) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().dueTick() <= currentTick) {
                // An exception from a task escapes advance and leaves later tasks waiting; Paper
                // logs it and goes on.
                tasks.poll().runnable().run();
            }
        }
    }
}
