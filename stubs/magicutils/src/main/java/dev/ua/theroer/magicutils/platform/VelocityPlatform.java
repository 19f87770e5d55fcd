// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.platform;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

/** Registers itself as the one listener that feeds the hooks. */
public final class VelocityPlatform implements Platform {
    private final ProxyServer proxy;
    private final Object plugin;
    private final List<PlayerHook> joins = new CopyOnWriteArrayList<>();
    private final List<PlayerHook> quits = new CopyOnWriteArrayList<>();
    private final List<ChatHook> chats = new CopyOnWriteArrayList<>();

    public VelocityPlatform(ProxyServer proxy, Object plugin) {
        this.proxy = proxy;
        this.plugin = plugin;
        proxy.getEventManager().register(plugin, this);
    }

    @Override public void runOnMain(Runnable task) { proxy.getScheduler().buildTask(plugin, task).schedule(); }
    @Override public void broadcast(Component message) { proxy.getAllPlayers().forEach(p -> p.sendMessage(message)); }
    @Override public AutoCloseable onPlayerJoin(PlayerHook hook) { return add(joins, hook); }
    @Override public AutoCloseable onPlayerQuit(PlayerHook hook) { return add(quits, hook); }
    @Override public AutoCloseable onPlayerChat(ChatHook hook) { return add(chats, hook); }

    private static <T> AutoCloseable add(List<T> hooks, T hook) {
        hooks.add(hook);
        return () -> hooks.remove(hook);
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player p = event.getPlayer();
        joins.forEach(hook -> hook.accept(p.getUniqueId(), p.getUsername()));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player p = event.getPlayer();
        quits.forEach(hook -> hook.accept(p.getUniqueId(), p.getUsername()));
    }

    @Subscribe(priority = Short.MIN_VALUE)
    public void onChat(PlayerChatEvent event) {
        Player p = event.getPlayer();
        if (event.getResult().isAllowed()) {
            chats.forEach(hook -> hook.accept(p.getUniqueId(), p.getUsername(), event.getMessage()));
        }
    }
}
