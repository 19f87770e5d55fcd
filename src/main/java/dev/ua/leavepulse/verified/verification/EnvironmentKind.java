package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical enumeration for the role of the environment that emits a verification event.
 *
 * <p>Examples: {@code INGRESS}, {@code BACKEND}, {@code BRIDGE}.
 */
public enum EnvironmentKind {
    INGRESS("ingress"),
    BACKEND("backend"),
    BRIDGE("bridge"),
    PROBE_HOST("probe_host"),
    UNKNOWN("unknown");

    private final String value;

    EnvironmentKind(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static EnvironmentKind fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (EnvironmentKind v : values()) {
            // Exact case-sensitive match; " backend" with a leading space maps to UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
