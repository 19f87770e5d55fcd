// Velocity API stand-in (called members only).
package com.velocitypowered.api.proxy.config;

import com.velocitypowered.api.util.Favicon;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ProxyConfig {
    int getShowMaxPlayers();
    Component getMotd();
    Optional<Favicon> getFavicon();
}
