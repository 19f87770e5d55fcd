package dev.ua.leavepulse.verified.metrics;

import java.util.Map;

/** One reading of the server: counts, versions, texts and free-form extras. */
public record MetricsSnapshot(Integer online, Integer maxPlayers, String version, String motd, String favicon,
                              Map<String, Object> extras) {
    public static MetricsSnapshot empty() {
        return new MetricsSnapshot(null, null, "", "", "", Map.of());
    }
}
