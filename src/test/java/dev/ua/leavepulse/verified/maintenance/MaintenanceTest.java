/*
 * Checks maintenance mode from both of its entry points, the console command and a gateway
 * command. While it is on, players already online are kicked and new joins are refused with the
 * message. The message is also shown as the ping description, and turning maintenance off lets
 * joins through again.
 */
package dev.ua.leavepulse.verified.maintenance;

import dev.ua.leavepulse.standin.proxy.StandInPlayer;
import dev.ua.leavepulse.verified.PluginHarness;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.logger.MessageParser;

import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaintenanceTest {
    @Test
    void commandKicksBlocksAndShowsInPing() {
        try (PluginHarness h = PluginHarness.start("")) {
            StandInPlayer alice = h.proxy.join("Alice");
            // Sent here with a leading slash and below without one; the later successful join
            // shows that both forms reach the command.
            assertTrue(h.proxy.command("console", "/maintenancevelocity on Back soon"));
            // The kick can finish after the command returns, so the test waits for it instead of
            // checking at once.
            PluginHarness.await("kick", () -> !alice.isActive());
            assertEquals("Back soon", alice.kickReason());
            assertEquals("Back soon", h.proxy.join("Bob").kickReason());
            assertEquals("Back soon", PlainTextComponentSerializer.plainText().serialize(h.proxy.ping().getDescriptionComponent()));
            h.proxy.command("console", "maintenancevelocity off");
            assertTrue(h.proxy.join("Bob").isActive());
        }
    }

    @Test
    void gatewayCommandUsesDefaultMessageAndNeedsEnabled() {
        try (PluginHarness h = PluginHarness.start("")) {
            // A missing enabled flag must fail even when a message is given. The second command
            // gives no message, so the default text from the message bundle is used.
            String bad = h.api.queueCommand("maintenance", Map.of("message", "x"));
            String on = h.api.queueCommand("maintenance", Map.of("enabled", true));
            // Both ids are awaited together, since the results can arrive in either order.
            PluginHarness.await("results", () -> h.api.commandResults().keySet().containsAll(java.util.List.of(bad, on)));
            assertTrue(h.api.commandResults().get(bad).contains("\"error\":\"enabled is missing\""));
            StandInPlayer bob = h.proxy.join("Bob");
            assertFalse(bob.isActive());
            String expected = VerifiedMessages.raw("leavepulse.default.maintenance_message");
            // The default is stored as markup, so it is parsed and flattened the same way before
            // being compared with the plain kick reason.
            assertEquals(PlainTextComponentSerializer.plainText().serialize(MessageParser.parseSmart(expected)), bob.kickReason());
        }
    }
}
