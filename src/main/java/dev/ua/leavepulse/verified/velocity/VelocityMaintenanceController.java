/*
 * Adapts the shared maintenance logic to Velocity by rendering messages with
 * MessageParser.parseSmart, listing online players and disconnecting them with a component
 * message; the default kick text is "Server is under maintenance."
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Objects;

import net.kyori.adventure.text.Component;

public final class VelocityMaintenanceController extends AbstractMaintenanceController<Player, Component> {
    private final ProxyServer proxy;

    public VelocityMaintenanceController(Platform platform, ProxyServer proxy) {
        super(platform, MessageParser.parseSmart("Server is under maintenance."));
        this.proxy = Objects.requireNonNull(proxy, "proxy");
    }

    Component currentPingDescription() {
        // Null when maintenance is off, so ping handling can fall back to other MOTD sources.
        return isEnabled() ? currentKickMessage() : null;
    }

    @Override
    protected Component renderMessage(String message) {
        return MessageParser.parseSmart(message);
    }

    @Override
    protected Iterable<Player> onlinePlayers() {
        // A copy, so players disconnected while the list is walked do not change the collection
        // being iterated.
        return new java.util.ArrayList<>(proxy.getAllPlayers());
    }

    @Override
    protected void disconnect(Player player, Component message) {
        if (player != null) {
            player.disconnect(message);
        }
    }
}
