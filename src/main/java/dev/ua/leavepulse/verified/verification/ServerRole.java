package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical server role for topology-aware deployment.
 *
 * <ul>
 *   <li>{@code STANDALONE} — a single backend with no proxy in front.</li>
 *   <li>{@code NETWORK} — network root (proxy-side) mode.</li>
 *   <li>{@code SUBSERVER} — subserver behind a proxy.</li>
 * </ul>
 *
 * <p>Examples: {@code STANDALONE}, {@code NETWORK}, {@code SUBSERVER}.
 */
public enum ServerRole {
    /**
     * The "standalone" string is shared with TopologyFamily.STANDALONE, but the two enums are
     * separate types parsed independently.
     */
    STANDALONE("standalone"),
    NETWORK("network"),
    SUBSERVER("subserver"),
    UNKNOWN("unknown");

    private final String value;

    ServerRole(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static ServerRole fromValue(String value) {
        // Null and unrecognized roles become UNKNOWN rather than STANDALONE, so a missing role is
        // not treated as a single backend.
        if (value == null) return UNKNOWN;
        for (ServerRole v : values()) {
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
