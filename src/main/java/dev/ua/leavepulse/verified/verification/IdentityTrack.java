package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical high-level identity track family.
 *
 * <p>Examples: {@code JAVA_TRACK}, {@code BEDROCK_TRACK}, {@code UNKNOWN}.
 */
public enum IdentityTrack {
    JAVA_TRACK("java_track"),
    BEDROCK_TRACK("bedrock_track"),
    /**
     * UNKNOWN is both a real wire value ("unknown") and the fallback, so after parsing the two
     * cannot be told apart.
     */
    UNKNOWN("unknown");

    private final String value;

    IdentityTrack(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static IdentityTrack fromValue(String value) {
        if (value == null) return UNKNOWN;
        // Case-sensitive: "JAVA_TRACK" or "Java_track" yields UNKNOWN.
        for (IdentityTrack v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
