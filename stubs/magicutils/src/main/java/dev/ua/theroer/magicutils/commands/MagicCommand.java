// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.commands;

import java.util.*;
import java.util.function.BiConsumer;

import net.kyori.adventure.audience.Audience;

/** Command base: name, aliases and sub-commands (set up at start, matched case-insensitively). */
public abstract class MagicCommand {
    private String name;
    private final List<String> aliases = new ArrayList<>();
    private final Map<String, BiConsumer<Audience, List<String>>> subCommands = new LinkedHashMap<>();

    protected MagicCommand(String name, String... aliases) {
        this.name = name;
        Arrays.stream(aliases).forEach(this::addAlias);
    }

    public MagicCommand withName(String name) { this.name = name; return this; }

    public MagicCommand addAlias(String alias) {
        if (!aliases.contains(alias)) {
            aliases.add(alias);
        }
        return this;
    }

    public MagicCommand removeAlias(String alias) { aliases.remove(alias); return this; }

    public String name() { return name; }

    public List<String> aliases() { return List.copyOf(aliases); }

    /** The handler gets the arguments after the sub-command name. */
    public MagicCommand subCommand(String name, BiConsumer<Audience, List<String>> handler) {
        subCommands.put(name.toLowerCase(Locale.ROOT), handler);
        return this;
    }

    public Set<String> subCommandNames() { return new LinkedHashSet<>(subCommands.keySet()); }

    /** Runs the sub-command named by the first argument, else execute(...). */
    public void dispatch(Audience sender, List<String> args) {
        var sub = args.isEmpty() ? null : subCommands.get(args.get(0).toLowerCase(Locale.ROOT));
        if (sub != null) {
            sub.accept(sender, args.subList(1, args.size()));
        } else {
            execute(sender, args);
        }
    }

    protected abstract void execute(Audience sender, List<String> args);
}
