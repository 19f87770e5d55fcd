// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.platform;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/** Host services; each hook registration returns a handle that removes the hook. */
public interface Platform {
    void runOnMain(Runnable task);
    void broadcast(Component message);
    AutoCloseable onPlayerJoin(PlayerHook hook);
    AutoCloseable onPlayerQuit(PlayerHook hook);
    /** Runs after every other chat listener, only while the chat is still allowed. */
    AutoCloseable onPlayerChat(ChatHook hook);

    interface PlayerHook { void accept(UUID id, String name); }

    interface ChatHook { void accept(UUID id, String name, String message); }
}
