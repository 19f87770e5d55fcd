// Velocity API stand-in (called members only).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

/** Messages sent to the proxy itself are broadcast. */
public interface ProxyServer extends Audience {
    Scheduler getScheduler();
    EventManager getEventManager();
    PluginManager getPluginManager();
    CommandManager getCommandManager();
    Optional<Player> getPlayer(UUID uuid);
    Optional<Player> getPlayer(String username);
    Collection<Player> getAllPlayers();
    Collection<RegisteredServer> getAllServers();

    /** Case-insensitive. */
    Optional<RegisteredServer> getServer(String name);
    int getPlayerCount();
    ProxyConfig getConfiguration();
    ProxyVersion getVersion();
}
