/*
 * Reports player counts, player names and ping data for the proxy's backends, keyed by LeavePulse
 * server IDs. refreshMapping builds the mapping from Velocity backend name to server ID. It takes
 * that mapping either straight from the manual config or, with auto-match on, by fetching the
 * proxy's project and its server list over HTTP and matching names. replaceResolvedMapping swaps
 * the result in under the instance lock. collect copies that mapping and builds one snapshot per
 * backend still registered on the proxy, reusing ping data for thirty seconds per backend. Until a
 * refresh has stored a non-empty mapping, collect completes with an empty list.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.relay.BackendSnapshot;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Collects per-backend player counts and ping data from Velocity,
 * and maps Velocity backend names to LeavePulse server IDs.
 */
public final class VelocityBackendRelay implements BackendRelay {

    private final ProxyServer proxy;
    private final LoggerCore logger;
    private final VerifiedConfig config;
    /**
     * Client for the LeavePulse API, called only by the auto-match branch of refreshMapping to
     * fetch the server root and then the project details.
     */
    private final MagicHttpClient serverClient;

    /** velocityServerName (lowercase) -> lpServerId */
    private final ConcurrentHashMap<String, Long> resolvedMapping = new ConcurrentHashMap<>();

    /** lpServerId -> LeavePulse server name */
    private final ConcurrentHashMap<Long, String> serverNames = new ConcurrentHashMap<>();

    /**
     * Cache for ping data (max players, version, motd) per Velocity backend.
     * Key: Velocity server name (lowercase), value: CachedPing.
     * Avoids pinging every backend on every cycle.
     */
    private final ConcurrentHashMap<String, CachedPing> pingCache = new ConcurrentHashMap<>();

    /** Ping cache TTL in milliseconds */
    private static final long PING_CACHE_TTL_MS = 30_000;

    /**
     * Stores collaborators only; the mapping starts empty, so collect returns nothing until
     * refreshMapping has run.
     */
    public VelocityBackendRelay(ProxyServer proxy, LoggerCore logger, VerifiedConfig config, MagicHttpClient serverClient) {
        this.proxy = proxy;
        this.logger = logger;
        this.config = config;
        this.serverClient = serverClient;
    }

    /**
     * One snapshot future is started per mapping entry, in mapping order, and the combined future
     * lists the finished snapshots in that same order.
     */
    @Override
    public CompletableFuture<List<BackendSnapshot>> collect() {
        // Copied under the lock of replaceResolvedMapping, so a refresh never shows a half-swapped mapping.
        Map<String, Long> mapping;
        synchronized (this) {
            mapping = new LinkedHashMap<>(resolvedMapping);
        }
        // Empty when no refresh has mapped anything yet or the relay section was found missing or
        // disabled, which cleared the mapping.
        if (mapping.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        List<CompletableFuture<BackendSnapshot>> futures = new ArrayList<>();
        for (Map.Entry<String, Long> entry : mapping.entrySet()) {
            String backendName = entry.getKey();
            long serverId = entry.getValue();

            // The lookup uses the lowercased key; a backend unregistered since the last refresh is
            // skipped here rather than reported as offline.
            Optional<RegisteredServer> serverOpt = proxy.getServer(backendName);
            if (serverOpt.isEmpty()) {
                continue;
            }

            RegisteredServer server = serverOpt.get();
            futures.add(collectBackend(server, serverId));
        }

        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // allOf only waits for every snapshot. Inside thenApply all futures have already completed
        // normally, so getNow returns their values without blocking, and null snapshots are
        // dropped.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(v -> {
                    List<BackendSnapshot> results = new ArrayList<>();
                    for (CompletableFuture<BackendSnapshot> f : futures) {
                        BackendSnapshot snap = f.getNow(null);
                        if (snap != null) {
                            results.add(snap);
                        }
                    }
                    return results;
                });
    }

    /**
     * Player data is read live from the proxy on every call, while max players, version and MOTD
     * come either from the ping cache or from a fresh ping of the backend.
     */
    private CompletableFuture<BackendSnapshot> collectBackend(RegisteredServer server, long serverId) {
        // Player count and names from connected players
        Collection<Player> players = server.getPlayersConnected();
        // online counts every connection, while playerNames drops blank names and repeats and
        // keeps first-seen order, so the two can differ.
        int online = players.size();
        List<String> playerNames = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Player p : players) {
            String name = p.getUsername().trim();
            if (!name.isEmpty() && seen.add(name)) {
                playerNames.add(name);
            }
        }

        // Check ping cache first (avoids pinging every backend on every cycle)
        String backendName = server.getServerInfo().getName().toLowerCase();
        CachedPing cached = pingCache.get(backendName);
        long now = System.currentTimeMillis();
        // A cache hit skips the ping and reports the backend online. For example, an entry fetched
        // at t=0 is reused by a collect at t=29 999 ms, and a collect at t=30 000 ms pings again.
        if (cached != null && (now - cached.fetchedAtMs) < PING_CACHE_TTL_MS) {
            return CompletableFuture.completedFuture(
                    buildSnapshot(serverId, online, cached.maxPlayers, cached.version, cached.motd, playerNames, true));
        }

        // Async ping health data
        return server.ping()
                .orTimeout(3, TimeUnit.SECONDS)
                .thenApply(ping -> {
                    // The players section may be missing from the ping; max players is then
                    // reported as 0, not null.
                    int maxPlayers = ping.getPlayers().map(ServerPing.Players::getMax).orElse(0);
                    String version = ping.getVersion().getName();
                    // The description component is flattened to plain text, and the MOTD is empty
                    // when the ping carries no description.
                    String motd = ping.getDescriptionComponent() != null
                            ? PlainTextComponentSerializer.plainText().serialize(ping.getDescriptionComponent())
                            : "";

                    // Cache the ping data
                    pingCache.put(backendName, new CachedPing(maxPlayers, version, motd, System.currentTimeMillis()));

                    // Each successful ping overwrites the cache entry, so a later failure can fall
                    // back to this data.
                    return buildSnapshot(serverId, online, maxPlayers, version, motd, playerNames, true);
                })
                .exceptionally(ex -> {
                    // Backend unreachable — use cached ping data if available
                    CachedPing stale = pingCache.get(backendName);
                    // On a ping failure or the 3-second timeout, the backend is reported offline
                    // with 0 players and no names. Max players, version and MOTD come from the
                    // last cached ping, even one older than the TTL. With no cache entry, max
                    // players is null and both strings are empty.
                    return buildSnapshot(serverId, 0,
                            stale != null ? stale.maxPlayers : null,
                            stale != null ? stale.version : "",
                            stale != null ? stale.motd : "",
                            Collections.emptyList(), false);
                });
    }

    /**
     * extra always carries relay_source; the players key is added only when there is at least one
     * name, so offline snapshots never include it.
     */
    private BackendSnapshot buildSnapshot(long serverId, int online, Integer maxPlayers,
                                           String version, String motd, List<String> playerNames, boolean isOnline) {
        Map<String, Object> extra = new LinkedHashMap<>();
        if (!playerNames.isEmpty()) {
            extra.put("players", playerNames);
        }
        extra.put("relay_source", "velocity_proxy");

        return new BackendSnapshot(
                serverId,
                online,
                maxPlayers,
                version,
                motd,
                playerNames,
                isOnline,
                extra
        );
    }

    /**
     * No positive proxy server ID leaves the current mapping untouched. A missing or disabled
     * relay section clears both maps. Manual-only mode applies the config synchronously, while
     * auto-match chains two API calls before applyMapping. Failures are logged and turned into
     * null, so the returned future completes normally in every branch, and a failed or incomplete
     * response keeps the previous mapping.
     */
    @Override
    public CompletableFuture<Void> refreshMapping() {
        long proxyServerId = config.getServerId();
        if (proxyServerId <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        VerifiedConfig.BackendRelay relayConfig = config.getBackendRelay();
        if (relayConfig == null || !relayConfig.isEnabled()) {
            resolvedMapping.clear();
            serverNames.clear();
            return CompletableFuture.completedFuture(null);
        }

        // If no auto_match, use manual mapping only — no LeavePulse API call needed
        if (!relayConfig.isAutoMatch()) {
            applyManualMappingOnly(relayConfig, proxyServerId);
            return CompletableFuture.completedFuture(null);
        }

        // Auto-match mode: need LeavePulse API to discover project servers
        return serverClient.getJsonAsync("/servers/" + proxyServerId + "/root", ServerRootResponse.class)
                .thenCompose(rootResp -> {
                    // Without a project ID the project's servers cannot be listed, so the refresh
                    // ends here and the old mapping stays.
                    if (rootResp == null || rootResp.project_id == null) {
                        logger.warn("Backend relay: could not resolve project for server " + proxyServerId);
                        return CompletableFuture.completedFuture(null);
                    }

                    return serverClient.getJsonAsync(
                            "/projects/" + rootResp.project_id,
                            ProjectDetailResponse.class
                    ).thenAccept(detailResp -> {
                        if (detailResp == null || detailResp.servers == null) {
                            logger.warn("Backend relay: could not fetch project servers");
                            return;
                        }
                        applyMapping(detailResp.servers, relayConfig);
                    });
                })
                .exceptionally(ex -> {
                    // Cancellation, or an IO error reading closed, is logged at debug level;
                    // anything else is logged at warn level with the innermost message.
                    if (isExpectedClosedRefreshError(ex)) {
                        logger.debug("Backend relay: mapping refresh skipped while HTTP client is closing");
                    } else {
                        logger.warn("Backend relay: failed to refresh mapping: " + rootCauseMessage(ex));
                    }
                    return null;
                });
    }

    /**
     * The check runs on the unwrapped cause and matches any CancellationException, or an
     * IOException whose trimmed message equals closed ignoring case. So " Closed " matches, while
     * "Connection closed" does not.
     */
    private boolean isExpectedClosedRefreshError(Throwable throwable) {
        Throwable unwrapped = unwrap(throwable);
        if (unwrapped instanceof CancellationException) {
            return true;
        }
        if (unwrapped instanceof IOException) {
            String message = unwrapped.getMessage();
            return message != null && message.trim().equalsIgnoreCase("closed");
        }
        return false;
    }

    /**
     * Falls back to the simple class name when the unwrapped message is null or blank, so an
     * exception without a message is logged by its type instead of as null.
     */
    private String rootCauseMessage(Throwable throwable) {
        Throwable unwrapped = unwrap(throwable);
        String message = unwrapped.getMessage();
        if (message == null || message.isBlank()) {
            return unwrapped.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Peels nested CompletionException and ExecutionException layers that async chains wrap around
     * the real error. It stops at a wrapper with no cause and returns that wrapper itself.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Builds mapping from manual config only — no LeavePulse API call needed.
     * Used when auto_match is disabled.
     */
    private void applyManualMappingOnly(VerifiedConfig.BackendRelay relayConfig, long proxyServerId) {
        Map<String, Long> newMapping = new LinkedHashMap<>();

        Map<String, Long> manual = relayConfig.getMapping();
        if (manual != null) {
            for (Map.Entry<String, Long> e : manual.entrySet()) {
                // Keys are trimmed and lowercased. Entries with a blank name, a non-positive ID,
                // the proxy's own ID or no registered backend of that name are dropped without a
                // log.
                String name = e.getKey().trim().toLowerCase();
                long id = e.getValue();
                if (!name.isEmpty() && id > 0 && id != proxyServerId) {
                    Optional<RegisteredServer> serverOpt = proxy.getServer(name);
                    if (serverOpt.isPresent()) {
                        newMapping.put(name, id);
                    }
                }
            }
        }

        // Manual mode has no project data, so the server names map is emptied and the log shows
        // IDs only.
        replaceResolvedMapping(newMapping, Collections.emptyMap(), true);
    }

    /**
     * Manual entries are applied first. Each registered backend not yet claimed is then matched
     * exactly by lowercase name, and failing that fuzzily. The result replaces the mapping, and a
     * warning lists the LeavePulse servers still free when backends remain unmatched.
     */
    private void applyMapping(List<ProjectServer> projectServers, VerifiedConfig.BackendRelay relayConfig) {
        long proxyServerId = config.getServerId();

        // Build name -> LP server map from project servers
        Map<String, ProjectServer> lpByName = new LinkedHashMap<>();
        for (ProjectServer ps : projectServers) {
            if (ps.id != null && ps.name != null) {
                // Names are trimmed and lowercased for matching; if two project servers end up
                // with the same key, the later one in the list wins.
                lpByName.put(ps.name.trim().toLowerCase(), ps);
            }
        }

        Map<String, Long> newMapping = new LinkedHashMap<>();
        Set<String> matched = new LinkedHashSet<>();

        // Priority 1: manual config mapping
        Map<String, Long> manual = relayConfig.getMapping();
        if (manual != null) {
            for (Map.Entry<String, Long> e : manual.entrySet()) {
                String name = e.getKey().trim().toLowerCase();
                long id = e.getValue();
                // These are the same filters as manual-only mode; a kept name is marked as matched
                // so the auto-match pass below never overrides it.
                if (!name.isEmpty() && id > 0 && id != proxyServerId) {
                    Optional<RegisteredServer> serverOpt = proxy.getServer(name);
                    if (serverOpt.isPresent()) {
                        newMapping.put(name, id);
                        matched.add(name);
                    }
                }
            }
        }

        // Priority 2: exact, then fuzzy name match (only if auto-match enabled)
        if (relayConfig.isAutoMatch()) {
            for (RegisteredServer server : proxy.getAllServers()) {
                String velocityName = server.getServerInfo().getName();
                String velocityKey = velocityName.toLowerCase();

                if (matched.contains(velocityKey)) continue;

                // The exact lookup uses the Velocity name lowercased but not trimmed, against
                // project names that were trimmed.
                ProjectServer match = lpByName.get(velocityKey);
                if (match == null) {
                    // Fuzzy match: check if LP server name contains Velocity name or vice versa
                    for (Map.Entry<String, ProjectServer> lpEntry : lpByName.entrySet()) {
                        // The first project server in list order that fuzzy-matches is taken, even
                        // if a closer name appears later.
                        if (fuzzyMatch(velocityKey, lpEntry.getKey())) {
                            match = lpEntry.getValue();
                            break;
                        }
                    }
                }

                if (match != null) {
                    // An ID that is blank or not numeric parses to 0 and is rejected, as is a
                    // match on the proxy's own server ID.
                    long lpId = parseId(match.id);
                    if (lpId > 0 && lpId != proxyServerId) {
                        newMapping.put(velocityKey, lpId);
                        matched.add(velocityKey);
                    }
                }
            }
        }

        // Build server names map
        Map<Long, String> newServerNames = new LinkedHashMap<>();
        // Names cover every project server with a valid ID, mapped or not, including the proxy's
        // own entry if it is listed; formatMapping prints ? for IDs missing here.
        for (ProjectServer ps : projectServers) {
            long id = parseId(ps.id);
            if (id > 0 && ps.name != null) {
                newServerNames.put(id, ps.name);
            }
        }

        replaceResolvedMapping(newMapping, newServerNames, false);

        // Log unmatched Velocity backends
        List<String> unmatched = new ArrayList<>();
        // A backend counts as unmatched when neither the manual config nor auto-match claimed its
        // lowercase name.
        for (RegisteredServer s : proxy.getAllServers()) {
            String key = s.getServerInfo().getName().toLowerCase();
            if (!matched.contains(key)) {
                unmatched.add(s.getServerInfo().getName());
            }
        }
        if (!unmatched.isEmpty() && relayConfig.isAutoMatch()) {
            // Show available LeavePulse servers that were NOT matched
            List<String> availableLP = new ArrayList<>();
            for (ProjectServer ps : projectServers) {
                long id = parseId(ps.id);
                // Only IDs that are valid, not the proxy's and not already mapped count as
                // available; if none remain, no warning is logged even when backends are
                // unmatched.
                if (id > 0 && id != proxyServerId && !newMapping.containsValue(id)) {
                    availableLP.add(ps.name + " (id: " + ps.id + ")");
                }
            }
            if (!availableLP.isEmpty()) {
                logger.warn("Backend relay: unmatched Velocity backends: " + unmatched + " — available LeavePulse servers: " + availableLP + " — add manual mapping in backend_relay.mapping if names don't match");
            }
        }
    }

    /**
     * Fuzzy match: removes underscores/hyphens/spaces from both names
     * and checks if one contains the other.
     */
    private boolean fuzzyMatch(String velocityName, String leavepulseName) {
        // For example, lobby_1 and "lobby 1" both become lobby1 and match by equality, while
        // survival matches survival-eu because one name contains the other.
        String v = velocityName.replaceAll("[_\\-\\s]", "");
        String l = leavepulseName.replaceAll("[_\\-\\s]", "");
        return v.equals(l) || v.contains(l) || l.contains(v);
    }

    /**
     * Synchronized so that two refreshes cannot interleave their swaps of the two maps, and collect
     * and mappedCount never see the mapping between its clear and its refill. Logs only
     * when the mapping or the names actually changed, so repeated identical refreshes stay quiet.
     */
    private synchronized void replaceResolvedMapping(Map<String, Long> newMapping, Map<Long, String> newServerNames,
                                                     boolean manualSource) {
        // Copies are taken before the clear so the comparison below can tell whether anything
        // changed; Map.equals ignores insertion order, so a reordered but identical mapping stays
        // quiet.
        Map<String, Long> previousMapping = new LinkedHashMap<>(resolvedMapping);
        Map<Long, String> previousServerNames = new LinkedHashMap<>(serverNames);

        resolvedMapping.clear();
        resolvedMapping.putAll(newMapping);
        serverNames.clear();
        serverNames.putAll(newServerNames);

        if (previousMapping.equals(newMapping) && previousServerNames.equals(newServerNames)) {
            return;
        }

        // An empty new mapping is logged only when it actually removed entries.
        if (newMapping.isEmpty()) {
            if (!previousMapping.isEmpty()) {
                logger.info("Backend relay: cleared backend mapping");
            }
            return;
        }

        // Manual results print names with IDs only, while auto-matched results also show the
        // LeavePulse server name.
        String details = manualSource
                ? formatManualMapping(newMapping)
                : formatMapping(newMapping, newServerNames);
        String sourceSuffix = manualSource ? " from manual config" : "";
        logger.info("Backend relay: mapped " + newMapping.size() + " backend(s)" + sourceSuffix + ": " + details);
    }

    /**
     * Each entry renders as velocity name → LeavePulse name (id:N), for example lobby → Lobby
     * (id:12), with ? when the ID has no known name.
     */
    private String formatMapping(Map<String, Long> mapping, Map<Long, String> namesById) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Long> e : mapping.entrySet()) {
            String lpName = namesById.getOrDefault(e.getValue(), "?");
            parts.add(e.getKey() + " → " + lpName + " (id:" + e.getValue() + ")");
        }
        return String.join(", ", parts);
    }

    /**
     * Entries render as name and ID only, for example lobby (id:12).
     */
    private String formatManualMapping(Map<String, Long> mapping) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Long> e : mapping.entrySet()) {
            parts.add(e.getKey() + " (id:" + e.getValue() + ")");
        }
        return String.join(", ", parts);
    }

    @Override
    public synchronized int mappedCount() {
        return resolvedMapping.size();
    }

    /**
     * Trims before parsing, so " 42 " gives 42, while null, blank or non-numeric input such as abc
     * gives 0; callers then reject anything not above 0.
     */
    private static long parseId(String id) {
        if (id == null || id.isBlank()) return 0;
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- DTOs for LeavePulse API ---

    static class ServerRootResponse {
        public String server_id;
        public String project_id;
        public String root_server_id;
    }

    static class ProjectDetailResponse {
        public String id;
        public String name;
        /**
         * applyMapping consumes this list; a null list ends the refresh with a warning and keeps
         * the old mapping.
         */
        public List<ProjectServer> servers;
    }

    static class ProjectServer {
        /**
         * The ID arrives as a string and goes through parseId, so a non-numeric value counts as 0
         * and is skipped.
         */
        public String id;
        public String name;
        public String server_role;
        public String ip_or_domain;
        public boolean is_verified;
    }

    /**
     * fetchedAtMs is wall-clock time checked against PING_CACHE_TTL_MS on reads. Entries are never
     * removed, only overwritten by a later successful ping.
     */
    private record CachedPing(Integer maxPlayers, String version, String motd, long fetchedAtMs) {}
}
