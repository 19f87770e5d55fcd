// Velocity API stand-in (called members only).
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.util.Favicon;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/** players and favicon may be null. */
public final class ServerPing {
    private final Version version;
    private final Players players;
    private final Component description;
    private final Favicon favicon;

    public ServerPing(Version version, Players players, Component description, Favicon favicon) {
        this.version = version;
        this.players = players;
        this.description = description;
        this.favicon = favicon;
    }
    public Version getVersion() { return version; }
    public Optional<Players> getPlayers() { return Optional.ofNullable(players); }
    public Component getDescriptionComponent() { return description; }
    public Optional<Favicon> getFavicon() { return Optional.ofNullable(favicon); }
    public Builder asBuilder() { return new Builder(this); }

    /**
     * Only the description and favicon can be changed; build reuses the base version and players,
     * and never throws on a null version or description as Velocity's does.
     */
    public static final class Builder {
        private final ServerPing base;
        private Component description;
        private Favicon favicon;

        private Builder(ServerPing base) {
            this.base = base;
            this.description = base.description;
            this.favicon = base.favicon;
        }
        public Builder description(Component description) { this.description = description; return this; }
        public Builder favicon(Favicon favicon) { this.favicon = favicon; return this; }
        public ServerPing build() { return new ServerPing(base.version, base.players, description, favicon); }
    }

    public static final class Version {
        private final int protocol;
        private final String name;

        public Version(int protocol, String name) { this.protocol = protocol; this.name = name; }
        public int getProtocol() { return protocol; }
        public String getName() { return name; }
    }

    /**
     * Lacks the sample player list that Velocity's Players carries.
     */
    public static final class Players {
        private final int online;
        private final int max;

        public Players(int online, int max) { this.online = online; this.max = max; }
        public int getOnline() { return online; }
        public int getMax() { return max; }
    }
}
