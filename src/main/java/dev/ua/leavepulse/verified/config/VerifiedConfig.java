/*
 * Maps config.yml onto an object tree by the Jackson property names: server_id at the root and one
 * nested object per section (api, ingest, gateway, backend_relay, whitelist, game_auth). Each
 * field starts at a default, so a key absent from the input keeps that default when deserialized.
 * Lombok generates a getter for every field and no setters.
 */
package dev.ua.leavepulse.verified.config;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/** The plug-in's config.yml; each nested class is one top-level section. */
@Getter
public final class VerifiedConfig {
    /**
     * A primitive long, so a missing server_id reads as 0.
     */
    @JsonProperty("server_id") private long serverId;
    @JsonProperty("api") private Api api = new Api();
    @JsonProperty("ingest") private Ingest ingest = new Ingest();
    @JsonProperty("gateway") private Gateway gateway = new Gateway();
    @JsonProperty("backend_relay") private BackendRelay backendRelay = new BackendRelay();
    @JsonProperty("whitelist") private Whitelist whitelist = new Whitelist();
    @JsonProperty("game_auth") private GameAuth gameAuth = new GameAuth();

    @Getter
    public static final class Api {
        /**
         * The three API values default to empty strings; the not_configured message asks for url
         * and token to be set.
         */
        @JsonProperty("url") private String url = "";
        @JsonProperty("gateway_url") private String gatewayUrl = "";
        @JsonProperty("token") private String token = "";
    }

    @Getter
    public static final class Ingest {
        /**
         * The default interval is 60 seconds.
         */
        @JsonProperty("interval_seconds") private int intervalSeconds = 60;
        @JsonProperty("include_favicon") private boolean includeFavicon;
    }

    @Getter
    public static final class Gateway {
        /**
         * The default poll interval is 5 seconds.
         */
        @JsonProperty("poll_interval_seconds") private int pollIntervalSeconds = 5;
    }

    @Getter
    public static final class BackendRelay {
        @JsonProperty("enabled") private boolean enabled;
        @JsonProperty("auto_match") private boolean autoMatch = true;
        /**
         * The default refresh interval is 300 seconds, i.e. five minutes.
         */
        @JsonProperty("refresh_interval_seconds") private int refreshIntervalSeconds = 300;
        /**
         * A LinkedHashMap keeps entries in the order they were read.
         */
        @JsonProperty("mapping") private Map<String, Long> mapping = new LinkedHashMap<>();
    }

    @Getter
    public static final class Whitelist {
        @JsonProperty("kick_message") private String kickMessage = "You are not on the whitelist of this server.";
        @JsonProperty("denied_message") private String deniedMessage = "Your access to this server has been denied.";
        @JsonProperty("restrict_message") private String restrictMessage = "Your access is restricted: you cannot chat yet.";
    }

    @Getter
    public static final class GameAuth {
        /**
         * Off by default; when on, the timeout defaults to 60 seconds.
         */
        @JsonProperty("enabled") private boolean enabled;
        @JsonProperty("timeout_seconds") private int timeoutSeconds = 60;
    }
}
