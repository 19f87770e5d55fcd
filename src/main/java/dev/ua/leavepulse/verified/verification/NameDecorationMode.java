package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical note on how display names are decorated on the emitting platform.
 *
 * <p>Examples: {@code NONE}, {@code FLOODGATE_PREFIX}.
 */
public enum NameDecorationMode {
    NONE("none"),
    FLOODGATE_PREFIX("floodgate_prefix"),
    /**
     * NONE is the explicit "none" value; a null field parses to UNKNOWN, not NONE.
     */
    UNKNOWN("unknown");

    private final String value;

    NameDecorationMode(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static NameDecorationMode fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (NameDecorationMode v : values()) {
            // Case-sensitive exact match against the lowercase wire strings; "Floodgate_Prefix"
            // maps to UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
