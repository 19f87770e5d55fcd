/*
 * Executes commands that arrive from the gateway, chosen by a type string, and returns each result
 * as a future GatewayCommandResult. The handle method normalises type and payload, dispatches on
 * the type, and turns thrown exceptions and failed futures into error results. MOTD, avatar and
 * chat spoofing as a linked player are left to platform subclasses. Maintenance, whitelist and
 * team-sync services are injected through setters after construction and may stay null; their
 * commands then answer with an "unavailable" error. Any work that must run on the server thread
 * goes through runOnMain.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Runs gateway commands by type; platform bindings supply MOTD, icon and chat spoofing. */
public abstract class AbstractGatewayCommandHandler {
    protected final DiscordBridgeState bridgeState;
    private final Platform platform;
    private final LoggerCore logger;
    /**
     * These fields are volatile so that setters called from one thread are seen by commands
     * handled on another.
     */
    private volatile AbstractMaintenanceController<?, ?> maintenanceController;
    private volatile WhitelistService whitelistService;
    private volatile LuckPermsTeamSyncService teamSyncService;

    protected AbstractGatewayCommandHandler(Platform platform, LoggerCore logger, DiscordBridgeState bridgeState) {
        this.platform = platform;
        this.logger = logger;
        this.bridgeState = bridgeState;
    }

    public void setMaintenanceController(AbstractMaintenanceController<?, ?> controller) {
        this.maintenanceController = controller;
    }

    public void setWhitelistService(WhitelistService service) {
        this.whitelistService = service;
    }

    public void setTeamSyncService(LuckPermsTeamSyncService service) {
        this.teamSyncService = service;
    }

    // Every throw or failed future becomes an error result with the root cause's message.
    public CompletableFuture<GatewayCommandResult> handle(String type, Map<String, Object> payload) {
        CompletableFuture<GatewayCommandResult> result;
        try {
            // A null type becomes "null" and falls to the unknown-type branch; a null payload
            // becomes an empty map, so handlers never see null.
            result = dispatch(String.valueOf(type), payload != null ? payload : Map.of());
        } catch (Exception e) {
            // Exceptions thrown synchronously, e.g. by a subclass handler, go through the same
            // conversion as asynchronous failures.
            result = CompletableFuture.failedFuture(e);
        }
        return result.exceptionally(error -> {
            Throwable cause = error;
            // Walks to the deepest cause, e.g. CompletionException → ExecutionException →
            // IllegalStateException("x") reports "x".
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // With no message the cause's toString is used, e.g. "java.lang.NullPointerException".
            return GatewayCommandResult.error(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        });
    }

    private CompletableFuture<GatewayCommandResult> dispatch(String type, Map<String, Object> payload) {
        // Each volatile field is read once into a local, so the null check and the call use the
        // same instance even if a setter runs in between.
        WhitelistService whitelist = whitelistService;
        LuckPermsTeamSyncService teamSync = teamSyncService;
        return switch (type) {
            case "motd" -> handleMotdCommand(payload);
            case "avatar" -> handleAvatarCommand(payload);
            case "maintenance" -> done(maintenance(payload));
            case "discord_chat" -> discordChat(DiscordBridgeChatMessage.fromPayload(payload));
            case "bridge_settings" -> {
                bridgeState.applySettings(payload);
                // The reply carries the enabled flag as it stands after the settings are applied.
                yield done(GatewayCommandResult.ok(Map.of("enabled", bridgeState.isEnabled())));
            }
            // singletonMap accepts a null value, whereas Map.of does not.
            case "whitelist_refresh" -> whitelist == null ? done(GatewayCommandResult.error("whitelist unavailable"))
                    : whitelist.refresh().thenApply(changed -> GatewayCommandResult.ok(Collections.singletonMap("changed", changed)));
            case "team_sync" -> teamSync == null ? done(GatewayCommandResult.error("team sync unavailable"))
                    : teamSync.sync().thenApply(count -> GatewayCommandResult.ok(Collections.singletonMap("synced", count)));
            default -> done(GatewayCommandResult.error("unknown command type: " + type));
        };
    }

    // {enabled: bool, message?}: turns maintenance on (kicking players) or off.
    private GatewayCommandResult maintenance(Map<String, Object> payload) {
        // A local copy keeps the null check and the calls below on one instance.
        AbstractMaintenanceController<?, ?> controller = maintenanceController;
        if (controller == null) {
            return GatewayCommandResult.error("maintenance unavailable");
        }
        // Only a real Boolean is accepted: the string "true" or a missing key both give "enabled
        // is missing".
        if (!(payload.get("enabled") instanceof Boolean enabled)) {
            return GatewayCommandResult.error("enabled is missing");
        }
        if (enabled) {
            // A non-string or absent message is passed as null, which the controller treats as
            // "use the default message".
            controller.enable(payload.get("message") instanceof String message ? message : null);
        } else {
            controller.disable();
        }
        return GatewayCommandResult.ok(Map.of("enabled", enabled));
    }

    // Spoofed as a linked online player when possible, else broadcast as a Discord line.
    private CompletableFuture<GatewayCommandResult> discordChat(DiscordBridgeChatMessage chat) {
        // Trimming first means whitespace-only content is rejected as empty.
        String content = chat.content().trim();
        if (content.isEmpty()) {
            return done(GatewayCommandResult.error("content is empty"));
        }
        // Spoofing is tried first, and any non-null result ends the command without a broadcast.
        GatewayCommandResult spoofed = trySpoofLinkedPlayer(chat, content);
        if (spoofed != null) {
            return done(spoofed);
        }
        String line = VerifiedMessages.raw("leavepulse.bridge.discord_format")
                .replace("{author}", chat.author()).replace("{content}", content);
        // The returned future completes only after the broadcast has run on the main thread.
        return runOnMain(() -> {
            platform.broadcast(MessageParser.parseSmart(line));
            return GatewayCommandResult.ok(Map.of("status", "broadcast"));
        });
    }

    protected abstract CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload);

    protected abstract CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload);

    // Returns null when no linked player took the message.
    protected abstract GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent);

    /**
     * Turns a main-thread task into a future. Throwable is caught so that errors also complete it
     * exceptionally, and the future stays pending until the platform runs the task.
     */
    protected <T> CompletableFuture<T> runOnMain(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        platform.runOnMain(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    protected void logInfo(String message) {
        logger.info(message);
    }

    protected void logWarn(String message) {
        logger.warn(message);
    }

    /**
     * Wraps a result that is already known in a future that is already completed.
     */
    private static CompletableFuture<GatewayCommandResult> done(GatewayCommandResult result) {
        return CompletableFuture.completedFuture(result);
    }
}
