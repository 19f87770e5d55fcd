/*
 * Rewrites server list pings so that a maintenance MOTD takes precedence over the MOTD override,
 * and applies the favicon override; when neither a MOTD nor a favicon is set, the ping the proxy
 * built is left untouched.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.Favicon;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

public final class VelocityPingListener {
    private final AtomicReference<Component> motdOverride;
    private final AtomicReference<Favicon> faviconOverride;
    private final Supplier<Component> maintenanceMotd;

    public VelocityPingListener(AtomicReference<Component> motdOverride,
                               AtomicReference<Favicon> faviconOverride,
                               Supplier<Component> maintenanceMotd) {
        this.motdOverride = motdOverride;
        this.faviconOverride = faviconOverride;
        // A null maintenance supplier is treated as one that never has a MOTD.
        this.maintenanceMotd = maintenanceMotd != null ? maintenanceMotd : () -> null;
    }

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        if (event == null) {
            return;
        }
        Component motd = maintenanceMotd.get();
        if (motd == null && motdOverride != null) {
            motd = motdOverride.get();
        }
        Favicon favicon = faviconOverride != null ? faviconOverride.get() : null;
        if (motd == null && favicon == null) {
            return;
        }
        // The existing ping is copied into a builder so only the description and favicon change,
        // keeping player counts and version from the original.
        ServerPing.Builder builder = event.getPing().asBuilder();
        if (motd != null) {
            builder.description(motd);
        }
        if (favicon != null) {
            builder.favicon(favicon);
        }
        event.setPing(builder.build());
    }
}
