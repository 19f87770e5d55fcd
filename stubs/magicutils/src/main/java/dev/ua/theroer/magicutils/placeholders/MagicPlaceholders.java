// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.placeholders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.*;

/** Global `%namespace_key%` placeholders (namespace up to the first '_'). */
public final class MagicPlaceholders {
    private static final Pattern TOKEN = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private static final Map<String, Map<String, Supplier<String>>> VALUES = new ConcurrentHashMap<>();

    private MagicPlaceholders() { }

    public static void register(String namespace, String key, Supplier<String> value) {
        VALUES.computeIfAbsent(namespace, ns -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void unregisterAll(String namespace) { VALUES.remove(namespace); }

    /** Unknown tokens, null values and throwing suppliers leave the token as it is. */
    public static String apply(String text) {
        if (text == null) {
            return null;
        }
        return TOKEN.matcher(text).replaceAll(match -> {
            Supplier<String> supplier = VALUES.getOrDefault(match.group(1), Map.of()).get(match.group(2));
            String value = null;
            try {
                value = supplier == null ? null : supplier.get();
            } catch (RuntimeException ignored) {
            }
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
