package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical proof scope — indicates whether a link was won in the global or a per-project context.
 *
 * <p>Examples: {@code GLOBAL}, {@code PROJECT}.
 */
public enum ProofScope {
    GLOBAL("global"),
    PROJECT("project"),
    /**
     * Unrecognized scopes become UNKNOWN rather than defaulting to GLOBAL or PROJECT.
     */
    UNKNOWN("unknown");

    private final String value;

    ProofScope(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static ProofScope fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (ProofScope v : values()) {
            // Exact match only; "Global" or "GLOBAL" yields UNKNOWN, and null is caught above
            // before equals runs.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
