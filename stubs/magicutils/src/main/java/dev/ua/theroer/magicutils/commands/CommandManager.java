// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.commands;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The commands registered through a CommandRegistry, in registration order. */
public final class CommandManager {
    final List<MagicCommand> commands = new CopyOnWriteArrayList<>();

    CommandManager() { }

    public Collection<MagicCommand> commands() { return List.copyOf(commands); }
}
