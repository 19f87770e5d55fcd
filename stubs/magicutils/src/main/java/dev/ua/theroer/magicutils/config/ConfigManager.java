// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiConsumer;

/** YAML files in the data directory bound to classes by Jackson; unknown keys are ignored. */
public final class ConfigManager {
    private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Path dataDirectory;
    private final LoggerCore logger;
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private final Map<Class<?>, Path> files = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<BiConsumer<Object, Set<String>>>> listeners = new ConcurrentHashMap<>();

    public ConfigManager(Path dataDirectory, LoggerCore logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public Path dataDirectory() { return dataDirectory; }

    /** Copies the default resource on first start, then reads the file; null (and a warning) when unreadable. */
    public <T> T register(Class<T> type, String fileName) {
        Path file = dataDirectory.resolve(fileName);
        try (InputStream in = Files.exists(file) ? null : type.getClassLoader().getResourceAsStream(fileName)) {
            if (in != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.copy(in, file);
            }
            T instance = mapper.readValue(file.toFile(), type);
            files.put(type, file);
            instances.put(type, instance);
            return instance;
        } catch (Exception e) {
            logger.warn("Could not load " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Re-reads into the registered instance; returns the changed top-level keys and tells subscribers. */
    public <T> Set<String> reload(Class<T> type) {
        Object instance = instances.get(type);
        Set<String> sections = new TreeSet<>();
        try {
            Object fresh = mapper.readValue(files.get(type).toFile(), type);
            JsonNode before = mapper.valueToTree(instance);
            JsonNode after = mapper.valueToTree(fresh);
            before.fieldNames().forEachRemaining(sections::add);
            after.fieldNames().forEachRemaining(sections::add);
            sections.removeIf(key -> Objects.equals(before.get(key), after.get(key)));
            mapper.updateValue(instance, fresh);
        } catch (Exception e) {
            logger.warn("Could not reload " + type.getSimpleName() + ": " + e);
            return Set.of();
        }
        listeners.getOrDefault(type, List.of()).forEach(listener -> listener.accept(instance, sections));
        return sections;
    }

    /** Listeners run in subscription order after each successful reload; close() unsubscribes. */
    @SuppressWarnings("unchecked")
    public <T> AutoCloseable subscribeChanges(Class<T> type, BiConsumer<T, Set<String>> listener) {
        var entry = (BiConsumer<Object, Set<String>>) listener;
        var list = listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        list.add(entry);
        return () -> list.remove(entry);
    }
}
