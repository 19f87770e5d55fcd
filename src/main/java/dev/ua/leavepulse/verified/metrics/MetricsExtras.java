package dev.ua.leavepulse.verified.metrics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Helpers that fill a snapshot's extras map. */
public final class MetricsExtras {
    private MetricsExtras() {
    }

    /** A new mutable map holding snapshot_kind (e.g. "full"). */
    public static Map<String, Object> base(MetricsSnapshotKind kind) {
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("snapshot_kind", (kind != null ? kind : MetricsSnapshotKind.FULL).name().toLowerCase(Locale.ROOT));
        return extras;
    }

    /** Adds bstats_enabled and bstats_server_uuid (when known); nothing for null. */
    public static void appendBStats(Map<String, Object> extras, BStatsSnapshot bStats) {
        if (bStats == null) {
            return;
        }
        extras.put("bstats_enabled", bStats.enabled());
        if (bStats.serverUuid() != null && !bStats.serverUuid().isBlank()) {
            extras.put("bstats_server_uuid", bStats.serverUuid());
        }
    }

    /** Adds maintenance_enabled and, while on, a non-blank maintenance_message. */
    public static void appendMaintenance(Map<String, Object> extras, BooleanSupplier enabled, Supplier<String> message) {
        boolean on = enabled.getAsBoolean();
        extras.put("maintenance_enabled", on);
        String text = on ? message.get() : null;
        if (text != null && !text.isBlank()) {
            extras.put("maintenance_message", text);
        }
    }

    /** Puts the value unless it is NaN, infinite or negative. */
    public static void putIfValid(Map<String, Object> extras, String key, double value) {
        if (Double.isFinite(value) && value >= 0) {
            extras.put(key, value);
        }
    }
}
