// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Message texts by key; get gives null for an unknown key. */
public final class Messages {
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    public void register(String key, String text) { texts.put(key, text); }
    public String get(String key) { return texts.get(key); }
}
