package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical effective identity mode.
 *
 * <p>Covers {@code JAVA_ONLINE}, {@code JAVA_OFFLINE} and {@code BEDROCK_ONLINE},
 * plus bridge and local-only modes.
 *
 * <p>Examples: {@code JAVA_ONLINE}, {@code JAVA_OFFLINE}, {@code BEDROCK_ONLINE}.
 */
public enum IdentityMode {
    JAVA_ONLINE("java_online"),
    JAVA_OFFLINE("java_offline"),
    BEDROCK_ONLINE("bedrock_online"),
    FLOODGATE_BRIDGE("floodgate_bridge"),
    LOCAL_ONLY("local_only"),
    UNKNOWN("unknown");

    private final String value;

    IdentityMode(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static IdentityMode fromValue(String value) {
        // Null and unrecognized strings both collapse to UNKNOWN, so re-serializing writes
        // "unknown" and the received string is lost.
        if (value == null) return UNKNOWN;
        for (IdentityMode v : values()) {
            // Compares against the wire string, not the constant name: "JAVA_ONLINE" maps to
            // UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
