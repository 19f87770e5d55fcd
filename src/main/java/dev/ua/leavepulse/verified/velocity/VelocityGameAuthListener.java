/*
 * Connects Velocity's player events to the shared game-auth logic in the base class. Joins and
 * disconnects are passed on, and while shouldRestrict holds for a player, chat and any command
 * outside GameAuthFlow's allowed list are denied with a reminder. The remaining overrides supply
 * the platform hooks the base class calls: scheduling tasks, checking activity, sending
 * MiniMessage texts and kicking on auth timeout.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.ua.leavepulse.verified.auth.AbstractGameAuthListener;
import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

public final class VelocityGameAuthListener extends AbstractGameAuthListener<Player> {

    /** Event priority shared by the auth-restricting listeners. */
    private static final short EARLY_EVENT_PRIORITY = 10;

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final ProxyServer proxy;
    private final Object plugin;
    public VelocityGameAuthListener(ProxyServer proxy, Object plugin, GameAuthService gameAuthService) {
        super(gameAuthService);
        this.proxy = proxy;
        this.plugin = plugin;
    }

    /**
     * In Velocity a higher priority runs earlier, so this join, chat and command handling acts
     * before lower-priority listeners.
     */
    @Subscribe(priority = EARLY_EVENT_PRIORITY)
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        // The IP is passed as null when the proxy reports no remote address.
        handleJoin(player, player.getUniqueId(), player.getUsername(), resolveIpAddress(player));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Runs at default priority, and the guards skip an event that carries no player.
        if (event == null || event.getPlayer() == null) return;
        handleQuit(event.getPlayer().getUniqueId());
    }

    @Subscribe(priority = EARLY_EVENT_PRIORITY)
    public void onChat(PlayerChatEvent event) {
        if (shouldRestrict(event.getPlayer())) {
            // Denying the result stops the chat message from going further, and every blocked
            // attempt sends another reminder.
            event.setResult(PlayerChatEvent.ChatResult.denied());
            sendAuthReminder(event.getPlayer());
        }
    }

    @Subscribe(priority = EARLY_EVENT_PRIORITY)
    public void onCommand(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player player)) {
            return;
        }
        if (!shouldRestrict(player)) {
            return;
        }
        // Commands allowed by GameAuthFlow, checked on the raw command string, still run while the
        // player is restricted.
        if (GameAuthFlow.isAllowedCommand(event.getCommand())) {
            return;
        }
        event.setResult(CommandExecuteEvent.CommandResult.denied());
        sendAuthReminder(player);
    }

    @Override
    public void onAuthTimeout(UUID playerId) {
        // Kicks only a player still connected to the proxy; the kick text is the timeout message
        // key rendered through MiniMessage.
        proxy.getPlayer(playerId).ifPresent(player ->
                player.disconnect(MINI.deserialize(VerifiedMessages.raw(player, GameAuthFlow.timeoutKickKey()))));
    }

    @Override
    protected UUID playerId(Player player) {
        return player != null ? player.getUniqueId() : null;
    }

    @Override
    protected void schedulePlayerTask(Player player, Runnable runnable) {
        // Runs the task once on the proxy scheduler with no delay; the player argument is not
        // used.
        if (runnable == null) return;
        proxy.getScheduler().buildTask(plugin, runnable).schedule();
    }

    @Override
    protected boolean isPlayerActive(Player player) {
        return player != null && player.isActive();
    }

    @Override
    protected void sendKey(Player player, String spec) {
        if (player == null || spec == null) return;
        // The spec is resolved to raw MiniMessage text for this player before it is deserialized
        // into a component.
        player.sendMessage(MINI.deserialize(VerifiedMessages.raw(player, spec)));
    }

    /**
     * Returns the textual IP of the remote socket address, or null when Velocity reports none.
     */
    private String resolveIpAddress(Player player) {
        return player.getRemoteAddress() != null
                ? player.getRemoteAddress().getAddress().getHostAddress()
                : null;
    }
}
