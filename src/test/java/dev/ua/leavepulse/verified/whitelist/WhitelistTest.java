/*
 * Checks whitelist enforcement on the proxy. The plug-in fetches entries from the API when it gets
 * a whitelist_refresh command. It then gates joins, blocks chat for restricted entries, edits the
 * list through console commands and kicks online players who no longer pass. refresh seeds the API
 * state and waits for the command result, so each check sees the new list.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.standin.proxy.StandInPlayer;
import dev.ua.leavepulse.standin.proxy.StandInSource;
import dev.ua.leavepulse.verified.PluginHarness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WhitelistTest {
    private static Map<String, Object> entry(String name, String uuid, String state) {
        // Map.of refuses null values, so uuid is put into the HashMap afterwards, which lets an
        // entry carry a null uuid.
        Map<String, Object> entry = new HashMap<>(Map.of("name", name, "state", state));
        entry.put("uuid", uuid);
        return entry;
    }

    // Sets the API state and waits until the plug-in has fetched it.
    private static void refresh(PluginHarness h, String scope, Map<String, Object>... entries) {
        // The scope is set with each refresh, and the whitelist is always enabled here.
        h.api.setWhitelist(Map.of("enabled", true, "scope_type", scope, "entries", List.of(entries)));
        String id = h.api.queueCommand("whitelist_refresh", Map.of());
        PluginHarness.await("refresh", () -> h.api.commandResults().containsKey(id));
    }

    @Test
    void joinChatCommandsAndReconcile() {
        try (PluginHarness h = PluginHarness.start("")) {
            // The lower-case entry name still admits the player who joins with a capitalized name,
            // so name matching ignores case.
            refresh(h, "server", entry("alice", null, "allowed"), entry("Carol", null, "restricted"));
            StandInPlayer alice = h.proxy.join("Alice");
            assertTrue(alice.isActive());
            assertTrue(h.proxy.join("Bob").kickReason().contains("not on the whitelist"));
            h.proxy.command("console", "wlv add Bob");
            // The add takes effect asynchronously, so joins are retried until one stays active.
            PluginHarness.await("Bob let in", () -> h.proxy.join("Bob").isActive());
            h.proxy.command("console", "wlv remove Alice");
            // The kick of the removed player can come after the command returns, so the test waits
            // for a kick reason.
            PluginHarness.await("Alice kicked", () -> alice.kickReason() != null);
            assertTrue(alice.kickReason().contains("not on the whitelist"));
            StandInPlayer carol = h.proxy.join("Carol");
            // A restricted player may join, but their chat is refused and they are told why.
            assertFalse(h.proxy.chat("Carol", "hi"));
            assertTrue(carol.messages().stream().anyMatch(m -> m.contains("Your access is restricted")));
            h.proxy.command("console", "wlv add");
            // Without a name, the command prints its usage to the console instead of acting.
            assertTrue(((StandInSource) h.proxy.console()).messages().stream().anyMatch(m -> m.startsWith("Usage: /whitelistvelocity")));
        }
    }

    @Test
    void networkScopeIsNotEnforcedAndUuidMatchWinsOverName() {
        try (PluginHarness h = PluginHarness.start("")) {
            // Network scope with no entries still lets anyone join.
            refresh(h, "network");
            StandInPlayer dave = h.proxy.join("Dave");
            assertTrue(dave.isActive());
            // The player's id is taken from a first join and then placed on an entry under a
            // different name.
            String eve = h.proxy.join("Eve").getUniqueId().toString();
            h.proxy.quit("Eve");
            refresh(h, "server", entry("Eve", null, "allowed"), entry("OldEve", eve, "denied"));
            // The uuid entry says denied while the name entry says allowed; the denial shows that
            // the uuid match is the one applied.
            assertTrue(h.proxy.join("Eve").kickReason().contains("denied"));
            // Switching to server scope also kicks a player already online who has no entry.
            PluginHarness.await("Dave kicked on reconcile", () -> dave.kickReason() != null);
        }
    }
}
