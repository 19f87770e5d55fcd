/*
 * Turns a loose gateway payload map into a typed chat message, tolerating missing or wrongly typed
 * values.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.List;
import java.util.Map;

/** A Discord chat line from the gateway; missing values read as "" / empty. */
public record DiscordBridgeChatMessage(String author, String content, List<String> linkedMinecraftNicks) {
    public static DiscordBridgeChatMessage fromPayload(Map<String, Object> payload) {
        // A non-list value gives an empty list, and non-string elements are dropped: ["Steve", 5]
        // gives ["Steve"].
        List<String> nicks = payload.get("linked_minecraft_nicks") instanceof List<?> list
                ? list.stream().filter(String.class::isInstance).map(String.class::cast).toList() : List.of();
        return new DiscordBridgeChatMessage(text(payload.get("author")), text(payload.get("content")), nicks);
    }

    private static String text(Object value) {
        return value instanceof String text ? text : "";
    }
}
