package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical identity-provider label for a subject identifier.
 *
 * <p>Examples: {@code MOJANG}, {@code XBOX_LIVE}, {@code FLOODGATE}.
 */
public enum IdentityProvider {
    MOJANG("mojang"),
    XBOX_LIVE("xbox_live"),
    OFFLINE("offline"),
    FLOODGATE("floodgate"),
    /**
     * LOCAL and OFFLINE are distinct wire values; neither is a fallback for unmatched input, which
     * always gets UNKNOWN.
     */
    LOCAL("local"),
    UNKNOWN("unknown");

    private final String value;

    IdentityProvider(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static IdentityProvider fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (IdentityProvider v : values()) {
            // Exact case-sensitive match; "Mojang" maps to UNKNOWN.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
