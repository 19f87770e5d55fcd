package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical verdict of a verification decision.
 *
 * <p>Examples: {@code ACCEPT_PROJECT_POSSESSION}, {@code CONFLICT_REQUIRES_REVIEW}, {@code REJECT}.
 */
public enum DecisionOutcome {
    /**
     * Wire strings are the JSON form; changing one breaks reading of earlier data, while renaming
     * a constant alone does not.
     */
    REJECT("reject"),
    ACCEPT_CANDIDATE("accept_candidate"),
    ACCEPT_PROJECT_POSSESSION("accept_project_possession"),
    ACCEPT_GLOBAL_PROVIDER("accept_global_provider"),
    ALREADY_COMPLETED("already_completed"),
    CONFLICT_REQUIRES_REVIEW("conflict_requires_review"),
    REBIND_REQUIRES_REVIEW("rebind_requires_review"),
    UNKNOWN("unknown");

    private final String value;

    DecisionOutcome(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static DecisionOutcome fromValue(String value) {
        // An unrecognized verdict becomes UNKNOWN, not REJECT, so callers must handle UNKNOWN as
        // its own case.
        if (value == null) return UNKNOWN;
        for (DecisionOutcome v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
