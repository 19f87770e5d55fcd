// Velocity API stand-in (called members only).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    UUID getUniqueId();
    String getUsername();
    InetSocketAddress getRemoteAddress();
    boolean isActive();
    void disconnect(Component reason);
}
