package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical player proof state.
 *
 * <p>Examples: {@code UNVERIFIED}, {@code CANDIDATE}, {@code POSSESSION_PROVEN}.
 */
public enum ProofState {
    /**
     * Null or unrecognized input parses to UNKNOWN, not UNVERIFIED, so the two stay
     * distinguishable to callers.
     */
    UNVERIFIED("unverified"),
    CANDIDATE("candidate"),
    POSSESSION_PROVEN("possession_proven"),
    PROVIDER_PROVEN("provider_proven"),
    UNKNOWN("unknown");

    private final String value;

    ProofState(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static ProofState fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (ProofState v : values()) {
            // Exact case-sensitive match; "Candidate" or "possession-proven" with a hyphen maps to
            // UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
