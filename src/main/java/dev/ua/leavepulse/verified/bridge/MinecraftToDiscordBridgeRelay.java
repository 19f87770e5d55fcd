/*
 * Subscribes to player chat on start and forwards each line to LeavePulseService as a chat bridge
 * event. The loop guard, the echo check and the enabled flag all come from one shared
 * DiscordBridgeState, so lines injected from Discord and quick repeats are dropped before sending.
 */
package dev.ua.leavepulse.verified.bridge;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Map;
import java.util.UUID;

/** Sends allowed Minecraft chat to the gateway as bridge events, skipping injected and echoed lines. */
public final class MinecraftToDiscordBridgeRelay implements AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final DiscordBridgeState state;
    private AutoCloseable subscription;

    public MinecraftToDiscordBridgeRelay(Platform platform, LeavePulseService service, DiscordBridgeState state) {
        this.platform = platform;
        this.service = service;
        this.state = state;
    }

    public void start() {
        subscription = platform.onPlayerChat(this::onChat);
    }

    private void onChat(UUID id, String name, String message) {
        String key = id.toString();
        // Checked in order: bridge disabled, line injected from Discord within the guard's TTL, or
        // the same text from the same player within the echo window.
        if (!state.isEnabled() || state.loopGuard().shouldSuppress(id, message)
                || state.shouldSuppressMcToDiscordEcho(key, message)) {
            return;
        }
        // Remembered before sending, so a quick repeat is suppressed even if this send fails.
        state.rememberRelayed(key, message);
        // The returned future is not awaited, so a failed send is not reported here.
        service.sendBridgeEvent(Map.of("type", "chat", "platform", service.getPlatform(),
                "player_uuid", key, "player_name", name, "message", message));
    }

    @Override
    public void close() throws Exception {
        if (subscription != null) {
            subscription.close();
        }
    }
}
