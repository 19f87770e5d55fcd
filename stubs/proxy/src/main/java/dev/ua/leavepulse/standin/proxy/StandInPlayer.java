// Stand-in for a Velocity player (offline-mode UUID, address 127.0.0.1).
package dev.ua.leavepulse.standin.proxy;

import com.velocitypowered.api.proxy.Player;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.pointer.Pointers;
import net.kyori.adventure.text.Component;

public final class StandInPlayer extends StandInSource implements Player {
    private final StandInProxy proxy;
    private final String name;
    private final UUID id;
    private final Pointers pointers;
    volatile boolean active;
    volatile String kickReason;
    volatile StandInProxy.Backend server;

    StandInPlayer(StandInProxy proxy, String name) {
        super(name);
        this.proxy = proxy;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.pointers = Pointers.builder().withStatic(Identity.UUID, id).withStatic(Identity.NAME, name).build();
    }

    /** Chats as this player: same as proxy.chat(name, message). */
    public void spoofChatInput(String message) {
        proxy.chat(name, message);
    }

    /** Reason of a denied login or a kick; null otherwise. */
    public String kickReason() {
        return kickReason;
    }

    /** Prints "[kick] name: reason", removes the player and fires DisconnectEvent (once). */
    @Override
    public void disconnect(Component reason) {
        // The reason is set before DisconnectEvent fires, so it is readable once the player is gone.
        if (active) {
            kickReason = StandInProxy.plain(reason);
            if (proxy.leave(this)) {
                StandInProxy.out("[kick] " + name + ": " + kickReason);
            }
        }
    }

    @Override public Pointers pointers() { return pointers; }
    @Override public UUID getUniqueId() { return id; }
    @Override public String getUsername() { return name; }
    @Override public InetSocketAddress getRemoteAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 51000); }
    @Override public boolean isActive() { return active; }
}
