// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.nio.file.Path;
import java.util.*;

/** The plug-in's services plus the resources it closes, last managed first. */
public final class MagicRuntime implements AutoCloseable {
    private final Platform platform;
    private final ConfigManager configManager;
    private final LoggerCore logger;
    private final Path dataDirectory;
    private final List<Map.Entry<String, AutoCloseable>> resources = new ArrayList<>();

    public MagicRuntime(Platform platform, ConfigManager configManager, LoggerCore logger, Path dataDirectory) {
        this.platform = platform;
        this.configManager = configManager;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    public synchronized <T extends AutoCloseable> T manage(String name, T resource) {
        if (resource != null) {
            resources.add(Map.entry(name, resource));
        }
        return resource;
    }

    /** AutoCloseable values are managed too. */
    public <T> Resource<T> resource(String name, T value) {
        if (value instanceof AutoCloseable closeable) {
            manage(name, closeable);
        }
        return new Resource<>(name, value);
    }

    public void onClose(String name, Runnable action) { manage(name, action::run); }

    /** Closes each resource once, in reverse order; failures are logged. */
    @Override
    public void close() {
        List<Map.Entry<String, AutoCloseable>> list;
        synchronized (this) {
            list = new ArrayList<>(resources);
            resources.clear();
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            try {
                list.get(i).getValue().close();
            } catch (Exception e) {
                logger.warn("Failed to close " + list.get(i).getKey() + ": " + e);
            }
        }
    }

    public Platform platform() { return platform; }
    public ConfigManager configManager() { return configManager; }
    public LoggerCore logger() { return logger; }
    public Path dataDirectory() { return dataDirectory; }

    public static final class Resource<T> {
        private final String name;
        private final T value;

        private Resource(String name, T value) { this.name = name; this.value = value; }

        public T require() {
            if (value == null) {
                throw new IllegalStateException("Resource not available: " + name);
            }
            return value;
        }
    }
}
