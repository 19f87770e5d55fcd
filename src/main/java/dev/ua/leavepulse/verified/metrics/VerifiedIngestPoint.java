/*
 * Carries one metrics sample for a server, serialized by Jackson under snake_case keys such as
 * server_id, collected_at and max_players.
 */
package dev.ua.leavepulse.verified.metrics;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * serverId is a primitive and always has a value; online and maxPlayers are boxed so a sample can
 * leave them null, and extra holds free-form additional values.
 */
public record VerifiedIngestPoint(
        @JsonProperty("server_id") long serverId,
        @JsonProperty("collected_at") String collectedAt,
        @JsonProperty("online") Integer online,
        @JsonProperty("max_players") Integer maxPlayers,
        @JsonProperty("version") String version,
        @JsonProperty("motd") String motd,
        @JsonProperty("favicon") String favicon,
        @JsonProperty("country") String country,
        @JsonProperty("country_code") String countryCode,
        @JsonProperty("extra") Map<String, Object> extra
) {
    /**
     * Each accessor repeats its component's JSON name so serialization through the getter uses the
     * snake_case key rather than the accessor name.
     */
    @JsonProperty("server_id")
    public long serverId() {
        return serverId;
    }

    @JsonProperty("collected_at")
    public String collectedAt() {
        return collectedAt;
    }

    @JsonProperty("online")
    public Integer online() {
        return online;
    }

    @JsonProperty("max_players")
    public Integer maxPlayers() {
        return maxPlayers;
    }

    @JsonProperty("version")
    public String version() {
        return version;
    }

    @JsonProperty("motd")
    public String motd() {
        return motd;
    }

    @JsonProperty("favicon")
    public String favicon() {
        return favicon;
    }

    @JsonProperty("country")
    public String country() {
        return country;
    }

    @JsonProperty("country_code")
    public String countryCode() {
        return countryCode;
    }

    @JsonProperty("extra")
    public Map<String, Object> extra() {
        return extra;
    }
}
