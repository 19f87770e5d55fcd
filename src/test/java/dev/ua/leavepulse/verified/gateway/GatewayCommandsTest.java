/*
 * Drives gateway commands end to end. A command queued on the API server is picked up by the
 * plug-in running in PluginHarness, which applies it to the proxy and posts a JSON result under
 * the command id. The tests then check that result body and the proxy's ping answer.
 */
package dev.ua.leavepulse.verified.gateway;

import com.sun.net.httpserver.HttpServer;

import dev.ua.leavepulse.verified.PluginHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GatewayCommandsTest {
    /**
     * Waits through PluginHarness.await until a result for the id exists, so callers never read
     * before the plug-in's fetch-and-post round trip has finished.
     */
    private static String result(PluginHarness h, String id) {
        PluginHarness.await("result of " + id, () -> h.api.commandResults().containsKey(id));
        return h.api.commandResults().get(id);
    }

    @Test
    void motdCommandChangesPingAndPostsResult() {
        try (PluginHarness h = PluginHarness.start("")) {
            assertTrue(result(h, h.api.queueCommand("motd", Map.of("motd", "<green>Hello there"))).contains("\"ok\":true"));
            // The MOTD is sent as tag markup; plain serialization drops the colour tag, so only
            // the text is compared.
            assertEquals("Hello there", PlainTextComponentSerializer.plainText().serialize(h.proxy.ping().getDescriptionComponent()));
        }
    }

    @Test
    void avatarCommandSetsFavicon() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 64 ARGB image is enough, because only the presence of a favicon is
        // checked, not its pixels.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try (PluginHarness h = PluginHarness.start("")) {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            String body = result(h, h.api.queueCommand("avatar", Map.of("url", url)));
            // The result body is passed as the assertion message, so a missing favicon reports
            // what the plug-in answered.
            assertTrue(h.proxy.ping().getFavicon().isPresent(), body);
        } finally {
            server.stop(0);
            // Removed after the run so that a leftover icon file in the working directory cannot
            // carry into other tests.
            Files.deleteIfExists(Path.of("server-icon.png"));
        }
    }

    @Test
    void emptyMotdAndUnknownTypeGetErrors() {
        try (PluginHarness h = PluginHarness.start("")) {
            // A motd made only of whitespace counts as empty, and an unknown type is answered with
            // an error naming it rather than being ignored.
            assertTrue(result(h, h.api.queueCommand("motd", Map.of("motd", " "))).contains("\"error\":\"motd is empty\""));
            assertTrue(result(h, h.api.queueCommand("fly", Map.of())).contains("\"error\":\"unknown command type: fly\""));
        }
    }
}
