/*
 * Builds metrics snapshots for a Velocity proxy from the live ProxyServer. Each snapshot reads
 * player counts, proxy and backend versions, a plain-text MOTD and optionally a favicon,
 * preferring runtime overrides over the proxy configuration. It then fills an extras map with
 * bStats, version ranges, average tick time, playtime and maintenance data. Suppliers are called
 * on every snapshot, so changed overrides or flags show up on the next call without rebuilding the
 * provider.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.Favicon;

import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.FaviconCache;
import dev.ua.leavepulse.verified.metrics.MetricsExtras;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.theroer.magicutils.reflect.ReflectiveAccess;

import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Metrics provider for Velocity proxies. Gathers player counts, MOTD, and favicon from the
 * ProxyServer along with backend versions, bStats data and playtime stats.
 */
public final class VelocityMetricsProvider implements MetricsProvider {
    private final ProxyServer proxy;
    private final java.util.function.BooleanSupplier includeFavicon;
    private final FaviconCache faviconCache;
    private final PlainTextComponentSerializer plainSerializer;
    private final Supplier<Component> motdOverride;
    private final Supplier<Favicon> faviconOverride;
    private final PlaytimeTracker playtime;
    private final Supplier<BStatsSnapshot> bStatsSupplier;
    private final VelocityBackendVersionResolver backendVersionResolver;
    private final java.util.function.BooleanSupplier maintenanceEnabled;
    private final Supplier<String> maintenanceMessageSupplier;

    public VelocityMetricsProvider(ProxyServer proxy,
                                   java.util.function.BooleanSupplier includeFavicon,
                                   Supplier<Component> motdOverride,
                                   Supplier<Favicon> faviconOverride,
                                   PlaytimeTracker playtime,
                                   Supplier<BStatsSnapshot> bStatsSupplier,
                                   java.util.function.BooleanSupplier maintenanceEnabled,
                                   Supplier<String> maintenanceMessageSupplier) {
        this.proxy = proxy;
        // Optional suppliers are replaced with ones returning false, null or an empty string, so
        // snapshot never has to null-check them; playtime and bStatsSupplier stay nullable and are
        // checked where used.
        this.includeFavicon = includeFavicon != null ? includeFavicon : () -> false;
        // Reads the same relative server-icon.png that the gateway avatar command writes; it is
        // consulted only when no override or configured favicon gives a value.
        this.faviconCache = new FaviconCache(Paths.get("server-icon.png"));
        this.plainSerializer = PlainTextComponentSerializer.plainText();
        this.motdOverride = motdOverride != null ? motdOverride : () -> null;
        this.faviconOverride = faviconOverride != null ? faviconOverride : () -> null;
        this.playtime = playtime;
        this.bStatsSupplier = bStatsSupplier;
        this.backendVersionResolver = new VelocityBackendVersionResolver(proxy);
        this.maintenanceEnabled = maintenanceEnabled != null ? maintenanceEnabled : () -> false;
        this.maintenanceMessageSupplier = maintenanceMessageSupplier != null ? maintenanceMessageSupplier : () -> "";
    }

    @Override
    public dev.ua.leavepulse.verified.metrics.MetricsSnapshot snapshot() {
        return snapshot(dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind.FULL);
    }

    @Override
    public dev.ua.leavepulse.verified.metrics.MetricsSnapshot snapshot(dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind kind) {
        // Without a proxy nothing can be read, so an empty snapshot is returned instead of a
        // partial one.
        if (proxy == null) {
            return dev.ua.leavepulse.verified.metrics.MetricsSnapshot.empty();
        }
        Integer online = proxy.getPlayerCount();
        var config = proxy.getConfiguration();
        // The displayed max-player count from the configuration; null when configuration is
        // unavailable.
        Integer maxPlayers = config != null ? config.getShowMaxPlayers() : null;
        // Name and version joined by a space: name "Velocity" and version "X" give "Velocity X";
        // empty when no version info exists.
        String proxyVersion = proxy.getVersion() != null
                ? proxy.getVersion().getName() + " " + proxy.getVersion().getVersion()
                : "";
        VelocityBackendVersionResolver.VersionDetails backendVersions = backendVersionResolver.resolve();
        // The snapshot's version field is the backend display version; the proxy's own version
        // only goes into extras.
        String version = backendVersions.displayVersion() != null ? backendVersions.displayVersion() : "";
        String motd = "";
        // MOTD precedence is override, then configured MOTD, then empty; either component is
        // flattened to plain text, so colours and formatting are dropped.
        Component overrideMotd = motdOverride.get();
        if (overrideMotd != null) {
            motd = plainSerializer.serialize(overrideMotd);
        } else if (config != null) {
            Component motdComponent = config.getMotd();
            if (motdComponent != null) {
                motd = plainSerializer.serialize(motdComponent);
            }
        }
        String favicon = "";
        // The favicon is skipped entirely when disabled or when configuration is missing, even if
        // an override exists; otherwise the override beats the configured icon, and the cached
        // file is read only if both give nothing.
        if (includeFavicon.getAsBoolean() && config != null) {
            Favicon overrideIcon = faviconOverride.get();
            if (overrideIcon != null) {
                favicon = overrideIcon.getBase64Url();
            } else {
                java.util.Optional<Favicon> configFavicon = config.getFavicon();
                if (configFavicon.isPresent()) {
                    favicon = configFavicon.get().getBase64Url();
                }
            }
            if (favicon.isBlank()) {
                favicon = faviconCache.load();
            }
        }
        // Extras start from the kind-specific base map, and entries are then added in this order.
        Map<String, Object> extras = MetricsExtras.base(kind);
        MetricsExtras.appendBStats(extras, bStatsSupplier != null ? bStatsSupplier.get() : null);
        extras.put("proxy_platform", "velocity");
        if (!proxyVersion.isBlank()) {
            extras.put("proxy_software_version", proxyVersion);
        }
        // Each version key is added only when its value is non-blank, so consumers see a missing
        // key rather than an empty string.
        if (!backendVersions.minVersion().isBlank()) {
            extras.put("backend_version_min", backendVersions.minVersion());
        }
        if (!backendVersions.maxVersion().isBlank()) {
            extras.put("backend_version_max", backendVersions.maxVersion());
        }
        if (!backendVersions.source().isBlank()) {
            extras.put("minecraft_version_source", backendVersions.source());
        }
        // The minecraft_* keys and the sampled server count are written only when a display
        // version exists, and they repeat the backend values under second names.
        if (!backendVersions.displayVersion().isBlank()) {
            extras.put("backend_version_display", backendVersions.displayVersion());
            extras.put("backend_version_sampled_servers", backendVersions.sampledServers());
            extras.put("minecraft_version_display", backendVersions.displayVersion());
            extras.put("minecraft_version_min", backendVersions.minVersion());
            extras.put("minecraft_version_max", backendVersions.maxVersion());
        }
        appendTickTime(extras, proxy);
        if (playtime != null) {
            playtime.appendExtras(extras);
        }
        MetricsExtras.appendMaintenance(extras, maintenanceEnabled, maintenanceMessageSupplier);
        return new dev.ua.leavepulse.verified.metrics.MetricsSnapshot(
                online,
                maxPlayers,
                version,
                motd,
                favicon,
                extras
        );
    }

    private void appendTickTime(Map<String, Object> extras, ProxyServer proxy) {
        if (proxy == null) {
            return;
        }
        // getAverageTickTime is called reflectively on the runtime proxy class; when it is absent,
        // fails or returns a non-number, no tick key is written.
        Object result = ReflectiveAccess.publicMethod(proxy.getClass(), "getAverageTickTime")
                .flatMap(method -> ReflectiveAccess.invoke(method, proxy))
                .orElse(null);
        if (result instanceof Number number) {
            MetricsExtras.putIfValid(extras, "proxy_avg_tick_ms", number.doubleValue());
        }
    }

}
