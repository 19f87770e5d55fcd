package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical family identifier for the topology in front of the emitting backend.
 *
 * <p>Examples: {@code STANDALONE}, {@code VELOCITY}, {@code BUNGEE}.
 */
public enum TopologyFamily {
    STANDALONE("standalone"),
    VELOCITY("velocity"),
    BUNGEE("bungee"),
    /**
     * UNKNOWN_PROXY comes only from the exact string "unknown_proxy"; any unrecognized family,
     * proxy or not, parses to UNKNOWN.
     */
    UNKNOWN_PROXY("unknown_proxy"),
    UNKNOWN("unknown");

    private final String value;

    TopologyFamily(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static TopologyFamily fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (TopologyFamily v : values()) {
            // Case-sensitive exact match; "Velocity" maps to UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
