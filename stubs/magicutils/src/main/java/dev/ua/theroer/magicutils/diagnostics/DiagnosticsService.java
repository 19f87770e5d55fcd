// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.diagnostics;

import java.util.*;
import java.util.function.Supplier;

public final class DiagnosticsService {
    private final Map<String, Supplier<String>> checks = new LinkedHashMap<>();

    public synchronized void register(String name, Supplier<String> check) { checks.put(name, check); }

    /** Name -> result; a throwing check reads "error: <message>". */
    public synchronized Map<String, String> run() {
        Map<String, String> results = new LinkedHashMap<>();
        checks.forEach((name, check) -> {
            try {
                results.put(name, check.get());
            } catch (RuntimeException e) {
                results.put(name, "error: " + e.getMessage());
            }
        });
        return results;
    }
}
