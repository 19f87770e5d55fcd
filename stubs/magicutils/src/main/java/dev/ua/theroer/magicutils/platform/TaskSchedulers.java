// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class TaskSchedulers {
    private TaskSchedulers() { }

    /** One daemon thread named threadName; close() shuts it down at once. */
    public static ManagedScheduler newManagedScheduler(String threadName) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
        return new ManagedScheduler() {
            @Override public ScheduledExecutorService executor() { return executor; }
            @Override public void close() { executor.shutdownNow(); }
        };
    }
}
