// Velocity API stand-in (called members only).
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public final class ServerInfo {
    private final String name;

    public ServerInfo(String name, InetSocketAddress address) { this.name = name; }
    public String getName() { return name; }
}
