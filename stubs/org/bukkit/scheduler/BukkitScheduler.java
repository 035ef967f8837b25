// Stand-in for the Bukkit API (not the real server): one main thread, a tick is 50 ms; the tasks of a
// disabled plugin do not run.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        mainThread.schedule(() -> {
            try {
                if (plugin.isEnabled()) task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task generated an exception", e);
            }
        }, delay * 50, TimeUnit.MILLISECONDS);
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        return mainThread.submit(task);
    }
}
