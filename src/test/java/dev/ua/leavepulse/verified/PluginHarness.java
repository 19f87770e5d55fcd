package dev.ua.leavepulse.verified;

import dev.ua.leavepulse.standin.api.ApiStandIn;
import dev.ua.leavepulse.standin.proxy.StandInProxy;
import dev.ua.leavepulse.verified.velocity.LeavePulseVerifiedVelocityPlugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the API stand-in and the stand-in proxy with the plug-in loaded, as a user would, in a
 * temporary folder.
 */
public final class PluginHarness implements AutoCloseable {
    public final ApiStandIn api;
    public final StandInProxy proxy;
    public final Path root;
    private final Object plugin;

    private PluginHarness(String yamlSections) throws IOException {
        api = new ApiStandIn("test-token");
        api.start(0);
        root = Files.createTempDirectory("leavepulse-test");
        Map<String, String> backends = new LinkedHashMap<>();
        backends.put("lobby", "Paper 1.20.4");
        backends.put("survival", "Paper 1.21.1");
        proxy = new StandInProxy(root, backends);
        Path dataDir = proxy.pluginsDir().resolve("leavepulse-agent");
        Files.createDirectories(dataDir);
        // yamlSections is appended verbatim after the base keys, so it must be top-level YAML text
        // ending in a newline, or an empty string.
        Files.writeString(dataDir.resolve("config.yml"), "server_id: 1\napi:\n  url: \"" + api.baseUrl()
                + "\"\n  gateway_url: \"" + api.baseUrl() + "\"\n  token: test-token\n"
                + "gateway:\n  poll_interval_seconds: 1\n" + yamlSections);
        // The config file is written before the plug-in is loaded, so it is already present when
        // the plug-in starts.
        plugin = proxy.loadPlugin(LeavePulseVerifiedVelocityPlugin.class);
        proxy.start();
    }

    public static PluginHarness start(String yamlSections) {
        try {
            return new PluginHarness(yamlSections);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Object plugin() {
        return plugin;
    }

    /**
     * Re-checks the condition every 50 ms and fails the test once more than 10 seconds pass
     * without it holding.
     */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the interruption is not lost.
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what);
            }
        }
    }

    public ApiStandIn.Request awaitRequest(String pathPrefix) {
        // The one-element array lets the lambda pass the match out. The earliest recorded request
        // with the prefix is returned, not the newest.
        ApiStandIn.Request[] found = new ApiStandIn.Request[1];
        await("request " + pathPrefix, () -> {
            found[0] = api.requests().stream().filter(r -> r.path().startsWith(pathPrefix)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    @Override
    public void close() {
        proxy.shutdown();
        api.stop();
        // Reverse path order deletes files before the folders that hold them; failed deletes are
        // ignored.
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // A leftover temp folder does not affect other tests.
        }
    }
}
