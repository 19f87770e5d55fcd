package dev.ua.leavepulse.verified.auth;

import dev.ua.leavepulse.standin.proxy.StandInPlayer;
import dev.ua.leavepulse.verified.PluginHarness;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameAuthTest {
    private static void awaitMessage(StandInPlayer player, String text) {
        PluginHarness.await(player.getUsername() + " told " + text, () -> player.messages().stream().anyMatch(m -> m.contains(text)));
    }

    // Runs a command as the player and waits for the answer containing text.
    private static void run(PluginHarness h, StandInPlayer player, String line, String text) {
        // Clears old messages first, so the wait can only match the answer to this command.
        player.messages().clear();
        h.proxy.command(player.getUsername(), line);
        awaitMessage(player, text);
    }

    @Test
    void registerLoginAndChangePin() {
        try (PluginHarness h = PluginHarness.start("game_auth:\n  enabled: true\n  timeout_seconds: 30\n")) {
            StandInPlayer alice = h.proxy.join("Alice");
            awaitMessage(alice, "Register with /register");
            // chat and command return false when blocked, and each blocked attempt adds one "Log
            // in first" message, hence the count of 2.
            assertFalse(h.proxy.chat("Alice", "hi"));
            assertFalse(h.proxy.command("Alice", "/leavepulsevelocity status"));
            assertEquals(2, alice.messages().stream().filter(m -> m.startsWith("Log in first")).count());
            run(h, alice, "/register 12 34", "do not match");
            // 12 12 matches but has only two digits, so the length rule rejects it.
            run(h, alice, "/register 12 12", "4 to 8 digits");
            run(h, alice, "/register 1234 1234", "You are registered");
            assertTrue(h.proxy.chat("Alice", "hi"));

            h.proxy.quit("Alice");
            // The registration survives the quit, so the rejoin prompt asks for /gameauth instead
            // of /register.
            alice = h.proxy.join("Alice");
            awaitMessage(alice, "Log in with /gameauth");
            run(h, alice, "/gameauth 9999", "Failed: wrong pin");
            assertFalse(h.proxy.chat("Alice", "hi"));
            run(h, alice, "/gameauth 1234", "You are logged in");
            run(h, alice, "/changepin 1234 5678", "Your PIN was changed");
            // The old PIN is now rejected, which shows the change took effect.
            run(h, alice, "/gameauth 1234", "Failed: wrong pin");
        }
    }

    @Test
    void idlePlayerIsKickedAfterTimeout() {
        // A one-second timeout lets the kick arrive well within await's 10-second limit.
        try (PluginHarness h = PluginHarness.start("game_auth:\n  enabled: true\n  timeout_seconds: 1\n")) {
            StandInPlayer bob = h.proxy.join("Bob");
            PluginHarness.await("timeout kick", () -> bob.kickReason() != null);
            assertEquals("You did not log in in time.", bob.kickReason());
        }
    }
}
