/*
 * Carries out gateway commands on a Velocity proxy. The motd command parses text into a component
 * and stores it in a MOTD override reference. The avatar command downloads an image to
 * server-icon.png and stores it as the favicon override. Discord chat can also be replayed as a
 * linked online player's own chat input. Both override references come from the caller or are
 * created when absent, are exposed through getters, and are written inside runOnMain from the base
 * class.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.Favicon;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayCommandUtils;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.reflect.ReflectiveAccess;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import net.kyori.adventure.text.Component;

public final class VelocityGatewayCommandHandler extends AbstractGatewayCommandHandler {
    private final ProxyServer proxy;
    /**
     * Holds the latest MOTD from the motd command; a reference passed in lets its other holders
     * see updates, and a null argument gets a fresh empty one.
     */
    @Getter
    private final AtomicReference<Component> motdOverride;
    @Getter
    private final AtomicReference<Favicon> faviconOverride;
    /**
     * Relative path, so the icon lands in the process working directory under the same name the
     * metrics favicon cache reads.
     */
    private final Path iconPath;
    private final MagicHttpClient httpClient;

    public VelocityGatewayCommandHandler(ProxyServer proxy, Platform platform, LoggerCore logger,
                                         DiscordBridgeState bridgeState,
                                         AtomicReference<Component> motdOverride,
                                         AtomicReference<Favicon> faviconOverride,
                                         MagicHttpClient httpClient,
                                         VelocityMaintenanceController maintenanceController) {
        super(platform, logger, bridgeState);
        this.proxy = proxy;
        this.motdOverride = motdOverride != null ? motdOverride : new AtomicReference<>();
        this.faviconOverride = faviconOverride != null ? faviconOverride : new AtomicReference<>();
        this.iconPath = Paths.get("server-icon.png");
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        setMaintenanceController(maintenanceController);
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload) {
        // Anything but a String under "motd" (missing key, number, null payload) becomes empty and
        // is rejected before any state changes.
        String motd = payload != null && payload.get("motd") instanceof String value ? value : "";
        if (motd.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("motd is empty"));
        }
        return runOnMain(() -> {
            motdOverride.set(MessageParser.parseSmart(motd));
            return GatewayCommandResult.ok(Map.of("motd", motd));
        });
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload) {
        String url = payload != null && payload.get("url") instanceof String value ? value : "";
        if (url.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("url is empty"));
        }
        // A failed download skips the compose step and reaches exceptionally, whose error result
        // carries that exception's message.
        return GatewayCommandUtils.downloadToFile(httpClient, url, iconPath)
                .thenCompose(path -> runOnMain(() -> {
                    try {
                        // A file that cannot be read or used as an icon throws here, giving "icon
                        // load failed" while the previous override stays in place.
                        Favicon icon = Favicon.create(path);
                        faviconOverride.set(icon);
                        logInfo("Server icon updated (" + path + ")");
                        return GatewayCommandResult.ok(Map.of("icon_path", path.toString()));
                    } catch (Exception e) {
                        logWarn("Failed to load favicon: " + e.getMessage());
                        return GatewayCommandResult.error("icon load failed");
                    }
                }))
                .exceptionally(error -> GatewayCommandResult.error(error.getMessage()));
    }

    @Override
    protected GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent) {
        // Null means nothing was spoofed; blank text and anything starting with "/" are refused,
        // so text shaped like a command is not replayed.
        if (spoofContent == null || spoofContent.isBlank() || spoofContent.startsWith("/")) {
            return null;
        }
        if (proxy == null || bridgeState == null || bridgeState.loopGuard() == null) {
            return null;
        }
        // Nicks are tried in the order given and matched case-insensitively against every online
        // player; the first successful spoof ends the search, so at most one message is sent.
        for (String nick : chat.linkedMinecraftNicks()) {
            if (nick == null || nick.isBlank()) {
                continue;
            }
            for (Player player : proxy.getAllPlayers()) {
                if (player == null || player.getUsername() == null) {
                    continue;
                }
                if (!player.getUsername().equalsIgnoreCase(nick)) {
                    continue;
                }
                // Marked before spoofing so that when the replayed text reaches the chat listener,
                // the loop guard recognises this player and text and suppresses it; a failed spoof
                // still leaves the mark.
                bridgeState.loopGuard().markInjected(player.getUniqueId(), spoofContent);
                if (trySpoofChatInput(player, spoofContent)) {
                    return GatewayCommandResult.ok(Map.of("status", "spoofed"));
                }
            }
        }
        return null;
    }

    private boolean trySpoofChatInput(Player player, String message) {
        if (player == null || message == null || message.isBlank()) {
            return false;
        }
        // Looked up reflectively on the player's runtime class, so a missing public
        // spoofChatInput(String) yields false instead of an error; any exception from the
        // invocation also yields false.
        Method method = ReflectiveAccess.publicMethod(player.getClass(), "spoofChatInput", String.class)
                .orElse(null);
        if (method == null) {
            return false;
        }
        try {
            method.invoke(player, message);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

}
