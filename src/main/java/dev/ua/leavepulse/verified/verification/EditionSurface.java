package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical supported identity proof surface.
 *
 * <p>Examples: {@code JAVA}, {@code BEDROCK}, {@code JAVA_BEDROCK}.
 */
public enum EditionSurface {
    JAVA("java"),
    BEDROCK("bedrock"),
    /**
     * JAVA_BEDROCK is its own wire value, not a combination of the other two; "java,bedrock"
     * parses to UNKNOWN.
     */
    JAVA_BEDROCK("java_bedrock"),
    UNKNOWN("unknown");

    private final String value;

    EditionSurface(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static EditionSurface fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (EditionSurface v : values()) {
            // Matching is exact and case-sensitive, so "Java" yields UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
