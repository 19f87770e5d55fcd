// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.ScheduledExecutorService;

public interface ManagedScheduler extends AutoCloseable {
    ScheduledExecutorService executor();

    @Override
    void close();
}
