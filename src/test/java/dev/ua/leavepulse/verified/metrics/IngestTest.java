/*
 * Checks the metrics ingest posts that the plug-in sends to the API. Each post holds one item for
 * the proxy itself, then one per backend mapped to a project server id. The mapping is either set
 * by hand in config or matched by name from the project list. Config is YAML appended to FAST, and
 * awaitItems scans the recorded requests until a post fits. A final test races mapping refreshes
 * against collection to check that a cycle never sees a partly built mapping.
 */
package dev.ua.leavepulse.verified.metrics;

import dev.ua.leavepulse.verified.PluginHarness;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.theroer.magicutils.libs.jackson.databind.JsonNode;
import dev.ua.theroer.magicutils.libs.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IngestTest {
    /**
     * The tests append keys under backend_relay, so FAST must end inside that block, and the
     * appended lines keep its two-space indent.
     */
    private static final String FAST = "ingest:\n  interval_seconds: 1\nbackend_relay:\n  enabled: true\n";

    // Items of the first ingest post that matches.
    private static JsonNode awaitItems(PluginHarness h, Predicate<JsonNode> matches) {
        // A one-element array is used because the lambda can only write through an effectively
        // final local; it holds the match found by the successful poll.
        JsonNode[] found = new JsonNode[1];
        PluginHarness.await("ingest", () -> h.api.requests().stream()
            .filter(r -> r.path().equals("/servers/plugin/ingest"))
            .map(r -> items(r.body())).filter(matches).findFirst().map(n -> found[0] = n).isPresent());
        return found[0];
    }

    private static JsonNode items(String body) {
        try {
            // path, unlike get, gives a missing node rather than null when a post has no items, so
            // the predicates can call size without a null check.
            return new ObjectMapper().readTree(body).path("items");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void postsProxyPointAndMappedBackendPoint() throws IOException {
        try (PluginHarness h = PluginHarness.start(FAST + "  auto_match: false\n  mapping:\n    lobby: 11\n")) {
            // A statistics config in the plugins folder supplies the server UUID that should come
            // back in the proxy item's extra data.
            Path bStats = h.proxy.pluginsDir().resolve("bStats/config.yml");
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: true\nserverUuid: bstats-uuid\n");
            h.proxy.join("Alex");
            // Earlier posts may be sent before the join is seen, so the wait is for the first post
            // that has two items and one player online on the proxy item.
            JsonNode items = awaitItems(h, i -> i.size() == 2 && i.get(0).path("online").asInt() == 1);
            JsonNode proxy = items.get(0);
            assertEquals(1, proxy.path("server_id").asLong());
            assertEquals("1.20.4-1.21.1", proxy.path("version").asText());
            assertEquals("bstats-uuid", proxy.path("extra").path("bstats_server_uuid").asText());
            // The lobby backend maps to 11 through the config mapping, and its item lists the
            // joined player by name.
            assertEquals(11, items.get(1).path("server_id").asLong());
            assertEquals("[\"Alex\"]", items.get(1).path("extra").path("players").toString());
        }
    }

    @Test
    void autoMatchMapsBackendsToProjectServersByName() {
        try (PluginHarness h = PluginHarness.start(FAST + "  refresh_interval_seconds: 1\n")) {
            // The project lists the proxy as id 1 and two other servers; the expected ids 21 and
            // 22 show that both backends are matched by name, with the upper-case LOBBY still
            // matched.
            h.api.setProject(1, 5, "Network", List.of(Map.of("id", 1, "name", "Proxy"),
                Map.of("id", 21, "name", "LOBBY"), Map.of("id", 22, "name", "survival-2")));
            JsonNode items = awaitItems(h, i -> i.size() == 3);
            // Compared as a set, because this test does not fix the order of the backend items.
            assertEquals(Set.of(21L, 22L), Set.of(items.get(1).path("server_id").asLong(), items.get(2).path("server_id").asLong()));
        }
    }

    // Refreshes swapping the mapping on another thread never make a collect cycle report fewer backends.
    @Test
    void collectDuringMappingRefreshSeesTheWholeMapping() throws Exception {
        try (PluginHarness h = PluginHarness.start(FAST + "  auto_match: false\n  mapping:\n    lobby: 11\n    survival: 12\n")) {
            // backendRelay is a private field, read through reflection so that refreshMapping and
            // collect can be called directly instead of waiting for the timer.
            Field field = h.plugin().getClass().getDeclaredField("backendRelay");
            field.setAccessible(true);
            BackendRelay relay = (BackendRelay) field.get(h.plugin());
            // Waits for the initial mapping so that the loop starts with both backends mapped.
            PluginHarness.await("mapping", () -> relay.mappedCount() == 2);
            AtomicBoolean done = new AtomicBoolean();
            // Refreshes run back to back on a pool thread until the main loop sets done.
            CompletableFuture<Void> refreshing = CompletableFuture.runAsync(() -> {
                while (!done.get()) {
                    relay.refreshMapping().join();
                }
            });
            try {
                // Twenty thousand cycles give the two threads many chances to interleave; a few
                // reads would rarely land inside a refresh.
                for (int i = 0; i < 20_000; i++) {
                    assertEquals(2, relay.collect().join().size(), "cycle " + i);
                }
            } finally {
                // Stopping and joining the refresher in finally keeps it from running on after a
                // failed assert or after the harness has closed.
                done.set(true);
                refreshing.join();
            }
        }
    }
}
