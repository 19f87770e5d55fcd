package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical state of an identity link.
 *
 * <p>Examples: {@code ACTIVE}, {@code REVIEW_REQUIRED}, {@code STALE}.
 */
public enum LinkStatus {
    ACTIVE("active"),
    STALE("stale"),
    REVIEW_REQUIRED("review_required"),
    REVOKED("revoked"),
    /**
     * UNKNOWN is also the result for null or unrecognized input, so it should not be read as any
     * real link state.
     */
    UNKNOWN("unknown");

    private final String value;

    LinkStatus(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static LinkStatus fromValue(String value) {
        if (value == null) return UNKNOWN;
        // Exact string match; "Active" or "ACTIVE" maps to UNKNOWN.
        for (LinkStatus v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
