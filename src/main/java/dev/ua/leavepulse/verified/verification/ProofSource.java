package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical source of identity proof evidence that drove a link decision.
 *
 * <p>Examples: {@code MICROSOFT_OAUTH}, {@code TRUSTED_ENVIRONMENT}, {@code MANUAL}.
 */
public enum ProofSource {
    MICROSOFT_OAUTH("microsoft_oauth"),
    CERTIFIED_PROBE("certified_probe"),
    TRUSTED_ENVIRONMENT("trusted_environment"),
    IN_GAME_PROOF("in_game_proof"),
    MANUAL("manual"),
    UNKNOWN("unknown");

    private final String value;

    ProofSource(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static ProofSource fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (ProofSource v : values()) {
            // Exact case-sensitive match; "Manual" maps to UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
