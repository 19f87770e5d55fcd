/*
 * Enforces whitelist rules on a Velocity proxy by turning the shared whitelist decisions into
 * login denials, chat denials and disconnects. Login and chat handlers ask the base class for a
 * verdict, and a re-check of everyone online is queued on the proxy scheduler. Players are
 * identified to the base class by UUID and username, and every message is sent as a plain text
 * component.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.whitelist.AbstractWhitelistListener;
import dev.ua.leavepulse.verified.whitelist.WhitelistAccessState;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;

import net.kyori.adventure.text.Component;

public final class VelocityWhitelistListener extends AbstractWhitelistListener<Player> {
    private final ProxyServer proxy;
    private final Object plugin;

    public VelocityWhitelistListener(ProxyServer proxy, Object plugin,
                                     WhitelistService whitelistService,
                                     VerifiedConfig config) {
        super(whitelistService, config);
        this.proxy = proxy;
        this.plugin = plugin;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        // A null state means the player may join; any other state denies the login with its
        // matching kick message.
        WhitelistAccessState accessState = resolveJoinKickState(event.getPlayer());
        if (accessState == null) {
            return;
        }
        event.setResult(ResultedEvent.ComponentResult.denied(Component.text(kickMessage(accessState))));
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        if (handleChatRestriction(event.getPlayer())) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
        }
    }

    /**
     * Reconcile whitelist state for all online players.
     */
    public void reconcileOnlinePlayers() {
        if (proxy == null || plugin == null) {
            return;
        }
        // Queued as a scheduler task instead of run inline, which needs the plugin instance; with
        // no proxy or plugin the request is silently dropped.
        proxy.getScheduler().buildTask(plugin, this::reconcileOnlinePlayersNow).schedule();
    }

    private void reconcileOnlinePlayersNow() {
        if (proxy == null) {
            return;
        }
        reconcileOnlinePlayers(proxy.getAllPlayers());
    }

    @Override
    protected boolean isScopeEnforced(String scopeType) {
        // Only scopes whose type starts with "network" are left unenforced; null and any other
        // type are enforced, so "server" gives true and "network" gives false.
        return scopeType == null || !scopeType.startsWith("network");
    }

    @Override
    protected java.util.UUID playerId(Player player) {
        return player != null ? player.getUniqueId() : null;
    }

    @Override
    protected String playerName(Player player) {
        return player != null ? player.getUsername() : null;
    }

    @Override
    protected void disconnect(Player player, WhitelistAccessState accessState) {
        if (player != null) {
            player.disconnect(Component.text(kickMessage(accessState)));
        }
    }

    @Override
    protected void notifyRestricted(Player player, WhitelistAccessState accessState) {
        if (player != null) {
            player.sendMessage(Component.text(restrictMessage(accessState)));
        }
    }
}
