/*
 * Tests the chat bridge between the proxy and the API. Join, quit and chat are posted to
 * /bridge/events. A queued bridge_settings command installs blocked words. discord_chat commands
 * are replayed as chat from a linked online player, or else broadcast to everyone.
 */
package dev.ua.leavepulse.verified.bridge;

import dev.ua.leavepulse.standin.proxy.StandInPlayer;
import dev.ua.leavepulse.verified.PluginHarness;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscordBridgeTest {
    /**
     * Counts /bridge/events requests whose body contains every given fragment. Matching is plain
     * substring matching, so JSON fragments must include their quotes.
     */
    private static long sent(PluginHarness h, String... parts) {
        return h.api.requests().stream().filter(r -> r.path().equals("/bridge/events")
                && Arrays.stream(parts).allMatch(r.body()::contains)).count();
    }

    private static void awaitSent(PluginHarness h, String... parts) {
        // Waits for at least one matching event, not an exact number.
        PluginHarness.await("bridge event " + List.of(parts), () -> sent(h, parts) > 0);
    }

    @Test
    void chatJoinAndQuitReachApiAndEchoIsSentOnce() {
        try (PluginHarness h = PluginHarness.start("")) {
            h.proxy.join("Alice");
            assertTrue(h.proxy.chat("Alice", "hello"));
            // Alice says hello twice, yet the exact count below expects just one event carrying
            // it.
            assertTrue(h.proxy.chat("Alice", "hello"));
            h.proxy.quit("Alice");
            awaitSent(h, "\"type\":\"join\"", "\"player_name\":\"Alice\"");
            awaitSent(h, "\"type\":\"quit\"");
            awaitSent(h, "\"type\":\"chat\"", "\"message\":\"hello\"");
            assertEquals(1, sent(h, "\"message\":\"hello\""));
        }
    }

    @Test
    void blockedWordIsDeniedAndNotSent() {
        try (PluginHarness h = PluginHarness.start("")) {
            String id = h.api.queueCommand("bridge_settings", Map.of("enabled", true,
                    "blocked_words", List.of("badword"), "block_message", "No swearing"));
            PluginHarness.await("settings", () -> h.api.commandResults().containsKey(id));
            StandInPlayer alice = h.proxy.join("Alice");
            // BADWORD is blocked by the entry badword, so matching ignores case.
            assertFalse(h.proxy.chat("Alice", "a BADWORD!"));
            assertTrue(alice.messages().contains("No swearing"));
            // badwords passes, so only the whole word is blocked, not any text that contains it.
            assertTrue(h.proxy.chat("Alice", "badwords ok"));
            awaitSent(h, "badwords ok");
            assertEquals(0, sent(h, "BADWORD"));
        }
    }

    @Test
    void discordChatIsSpoofedForLinkedPlayerElseBroadcast() {
        try (PluginHarness h = PluginHarness.start("")) {
            StandInPlayer alice = h.proxy.join("Alice");
            // The lowercase alice must still match the online player Alice, which is why the
            // result reads spoofed.
            String spoof = h.api.queueCommand("discord_chat", Map.of("author", "Bob", "content", "hi from discord",
                    "linked_minecraft_nicks", List.of("alice")));
            // Carol is not online, so this message is broadcast instead of spoofed.
            String cast = h.api.queueCommand("discord_chat", Map.of("author", "Carol", "content", "hi all",
                    "linked_minecraft_nicks", List.of("Carol")));
            PluginHarness.await("results", () -> h.api.commandResults().keySet().containsAll(List.of(spoof, cast)));
            assertTrue(h.api.commandResults().get(spoof).contains("spoofed"));
            assertTrue(h.proxy.chatLog().stream().anyMatch(line -> line.contains("hi from discord")));
            PluginHarness.await("broadcast", () -> alice.messages().stream().anyMatch(m -> m.contains("hi all")));
            // The injected line stays suppressed, while Alice's own chat still goes out.
            assertTrue(h.proxy.chat("Alice", "typed"));
            awaitSent(h, "typed");
            assertEquals(0, sent(h, "hi from discord"));
        }
    }
}
