// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.commands;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.*;

public final class CommandRegistry {
    private final ProxyServer proxy;
    private final CommandManager commandManager = new CommandManager();

    public CommandRegistry(ProxyServer proxy) { this.proxy = proxy; }

    /** Registers the name with the command's aliases and the given ones (deduplicated, name not repeated). */
    public void registerCommand(MagicCommand command, String... aliases) {
        Set<String> others = new LinkedHashSet<>(command.aliases());
        others.addAll(List.of(aliases));
        others.remove(command.name());
        proxy.getCommandManager().register(command.name(),
            (SimpleCommand) invocation -> command.dispatch(invocation.source(), List.of(invocation.arguments())),
            others.toArray(String[]::new));
        commandManager.commands.add(command);
    }

    public CommandManager commandManager() { return commandManager; }
}
