/*
 * Screens player chat on the proxy for the Discord bridge. Chat already denied by another handler
 * is ignored, and messages the bridge reports as injected or as echoes are let through unfiltered.
 * Anything the bridge's chat filter matches is denied, with an optional plain-text notice sent to
 * the sender.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.theroer.magicutils.reflect.ReflectiveAccess;

public final class VelocityPlayerListener {
    private final DiscordBridgeState bridgeState;

    public VelocityPlayerListener(DiscordBridgeState bridgeState) {
        this.bridgeState = bridgeState;
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        if (this.bridgeState == null) {
            return;
        }
        Object result = null;
        // The result is read defensively; a failure leaves it null and the message is processed as
        // allowed.
        try {
            result = event.getResult();
        } catch (Exception ignored) {
            // Ignore if getResult is unavailable.
        }
        if (result != null) {
            Object chatResult = result;
            // isAllowed is read reflectively; only an explicit false stops processing, while a
            // missing method or a non-Boolean value counts as allowed.
            Boolean allowed = ReflectiveAccess.publicMethod(chatResult.getClass(), "isAllowed")
                    .flatMap(method -> ReflectiveAccess.invoke(method, chatResult))
                    .flatMap(value -> ReflectiveAccess.cast(value, Boolean.class))
                    .orElse(null);
            if (Boolean.FALSE.equals(allowed)) {
                return;
            }
        }
        String message;
        try {
            message = event.getMessage();
        } catch (Exception ignored) {
            return;
        }
        if (message == null || message.isBlank()) {
            return;
        }
        // Both suppression checks run before the filter, so text replayed from Discord through the
        // loop guard is never blocked here.
        if (this.bridgeState.loopGuard().shouldSuppress(event.getPlayer().getUniqueId(), message)) {
            return;
        }
        if (this.bridgeState.shouldSuppressMcToDiscordEcho(event.getPlayer().getUniqueId().toString(), message)) {
            return;
        }
        if (this.bridgeState.shouldBlockMinecraftChat(message)) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String blockMessage = this.bridgeState.minecraftChatFilterBlockMessage();
            if (blockMessage != null && !blockMessage.isBlank()) {
                event.getPlayer().sendMessage(net.kyori.adventure.text.Component.text(blockMessage));
            }
        }
    }
}
