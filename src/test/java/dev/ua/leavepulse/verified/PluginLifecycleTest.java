/*
 * End-to-end lifecycle tests through PluginHarness. They check that enabling sends a power_on
 * event and reaches the connected state, that reload applies an edited config file and rebuilds
 * the clients, and that an empty API URL still enables the plug-in without any API traffic.
 */
package dev.ua.leavepulse.verified;

import dev.ua.leavepulse.standin.proxy.StandInSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginLifecycleTest {
    // Runs a console command and returns the last line the console was sent.
    private static String run(PluginHarness h, String line) {
        // Returns the console's last message after the command runs. That is the command's reply
        // only if it arrives before command returns.
        List<String> out = ((StandInSource) h.proxy.console()).messages();
        h.proxy.command("console", line);
        return out.get(out.size() - 1);
    }

    @Test
    void enableStatusDiagnosticsAndDisable() {
        PluginHarness h = PluginHarness.start("");
        try {
            assertTrue(h.awaitRequest("/bridge/events").body().contains("\"power_on\""));
            // Retried through await because the status may not read connected right after
            // start-up.
            PluginHarness.await("connected", () -> run(h, "/leavepulsevelocity status")
                .endsWith("0.12.2 on velocity | state: connected | server id: 1"));
            // Diagnostics print several lines, so the whole console log is searched below rather
            // than only the last line.
            run(h, "/lpav diagnostics");
            List<String> out = ((StandInSource) h.proxy.console()).messages();
            assertTrue(out.contains("backend_relay: off") && out.stream().anyMatch(l -> l.startsWith("service: connected, server_id 1")));
        } finally {
            // Closed in finally rather than by try-with-resources, so the check after it can see
            // the power_off event sent during shutdown.
            h.close();
        }
        assertTrue(h.api.requests().stream().anyMatch(r -> r.path().equals("/bridge/events") && r.body().contains("\"power_off\"")));
    }

    @Test
    void reloadAppliesEditedConfigAndRebuildsClients() throws IOException {
        try (PluginHarness h = PluginHarness.start("")) {
            Path file = h.proxy.pluginsDir().resolve("leavepulse-agent/config.yml");
            Files.writeString(file, Files.readString(file).replace("server_id: 1", "server_id: 7").replace("token: test-token", "token: wrong"));
            assertTrue(run(h, "/leavepulsevelocity reload").endsWith("Changed sections: api, server_id"));
            PluginHarness.await("401 with the new token", () -> run(h, "/leavepulsevelocity status")
                .endsWith("state: error: HTTP 401: {\"title\":\"Unauthorized\"} | server id: 7"));
        }
    }

    @Test
    void emptyApiUrlStillEnables() {
        try (PluginHarness h = PluginHarness.start("api:\n  url: \"\"\n")) {
            // The bare command is expected to show the status line. An empty request list proves
            // nothing reached the API.
            assertTrue(run(h, "/leavepulsevelocity").contains("state: not configured"));
            assertTrue(h.api.requests().isEmpty());
        }
    }
}
