// Velocity API stand-in (called members only).
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {
    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }
    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    @Override public ChatResult getResult() { return result; }
    @Override public void setResult(ChatResult result) { this.result = result; }

    /**
     * Only allowed and denied exist here. Velocity's result can also carry a replacement message.
     */
    public record ChatResult(boolean isAllowed) implements ResultedEvent.Result {
        public static ChatResult allowed() { return new ChatResult(true); }
        public static ChatResult denied() { return new ChatResult(false); }
    }
}
