/*
 * Works out which Minecraft versions the proxy's backends report by pinging every registered
 * server, parsing each version name and aggregating them, and caches the result for a minute.
 * resolve serves the cached VersionDetails while it is fresh. Otherwise it probes under the
 * instance lock, so concurrent callers wait for a single probe rather than each pinging. A probe
 * blocks the calling thread until every ping has answered, failed or timed out.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import dev.ua.leavepulse.verified.version.MinecraftVersionInfo;
import dev.ua.leavepulse.verified.version.MinecraftVersionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Resolves Minecraft backend versions by pinging registered Velocity backends.
 */
public final class VelocityBackendVersionResolver {

    private static final long CACHE_TTL_MS = 60_000L;
    private static final long PING_TIMEOUT_MS = 2_500L;

    private final ProxyServer proxy;
    /**
     * Starts already expired at zero, so the first resolve probes; volatile lets the unlocked fast
     * path see an entry stored by another thread.
     */
    private volatile CacheEntry cache = new CacheEntry(0L, VersionDetails.empty());

    public VelocityBackendVersionResolver(ProxyServer proxy) {
        this.proxy = proxy;
    }

    public VersionDetails resolve() {
        long now = System.currentTimeMillis();
        CacheEntry current = cache;
        if (current.expiresAtMs() > now) {
            return current.details();
        }

        // Re-checked under the lock, so a caller that waited while another thread probed returns
        // the fresh entry without pinging again.
        synchronized (this) {
            current = cache;
            if (current.expiresAtMs() > now) {
                return current.details();
            }

            VersionDetails refreshed = probeBackends();
            // Expiry counts from the time read before the probe, so a probe lasting 2.5 s leaves
            // about 57.5 s of cache life; an empty result is cached for the full TTL too.
            cache = new CacheEntry(now + CACHE_TTL_MS, refreshed);
            return refreshed;
        }
    }

    private VersionDetails probeBackends() {
        if (proxy == null) {
            return VersionDetails.empty();
        }

        Collection<RegisteredServer> servers = proxy.getAllServers();
        if (servers == null || servers.isEmpty()) {
            return VersionDetails.empty();
        }

        List<CompletableFuture<VersionRange>> futures = new ArrayList<>();
        for (RegisteredServer server : servers) {
            if (server == null) {
                continue;
            }
            // Each ping is capped at 2.5 s; timeouts, failures and unparsable versions all become
            // null, so one bad backend cannot fail the probe.
            futures.add(server.ping()
                    .orTimeout(PING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .thenApply(this::extractRange)
                    .exceptionally(ignored -> null));
        }

        if (futures.isEmpty()) {
            return VersionDetails.empty();
        }

        // The pings run concurrently, so the wait is bounded by roughly one timeout; every future
        // ends in a value or null, so join does not throw here.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();

        List<String> backendVersions = new ArrayList<>();
        int sampledServers = 0;
        for (CompletableFuture<VersionRange> future : futures) {
            VersionRange range = future.getNow(null);
            if (range == null) {
                continue;
            }
            // sampledServers counts only the backends whose version parsed, not every backend
            // pinged.
            sampledServers++;
            backendVersions.add(range.raw());
        }

        MinecraftVersionInfo versionInfo = MinecraftVersionSupport.aggregate(backendVersions, "backend_ping");
        if (versionInfo.isEmpty()) {
            return VersionDetails.empty();
        }
        return new VersionDetails(
                versionInfo.displayVersion(),
                versionInfo.minVersion(),
                versionInfo.maxVersion(),
                "backend_ping",
                sampledServers);
    }

    /**
     * A missing version, a blank name or a name that parseLoose reports as empty all yield null,
     * which probeBackends skips like a failed ping.
     */
    private VersionRange extractRange(ServerPing ping) {
        if (ping == null || ping.getVersion() == null) {
            return null;
        }
        String candidate = ping.getVersion().getName();
        if (candidate == null || candidate.isBlank()) {
            return null;
        }
        MinecraftVersionInfo parsed = MinecraftVersionSupport.parseLoose(candidate, "backend_ping");
        if (parsed.isEmpty()) {
            return null;
        }
        return new VersionRange(parsed.displayVersion());
    }

    public record VersionDetails(String displayVersion, String minVersion, String maxVersion, String source, int sampledServers) {
        public static VersionDetails empty() {
            return new VersionDetails("", "", "", "", 0);
        }
    }

    private record CacheEntry(long expiresAtMs, VersionDetails details) {
    }

    private record VersionRange(String raw) {
    }
}
