/*
 * Attaches help and diagnostics sub-commands to a given root command. Both handlers call their
 * suppliers each time they run, so the command manager and diagnostics service may be created
 * after this method is called. Each handler first sends a translated header, then gives up without
 * output if its supplier yields null. Help lists one line per registered command, and diagnostics
 * one line per check result.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.CommandManager;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;

import java.util.TreeSet;
import java.util.function.Supplier;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Adds the utility sub-commands help and diagnostics to a root command. */
public final class VerifiedCommandSupport {
    private VerifiedCommandSupport() {
    }

    public static void attachRootUtilitySubCommands(MagicCommand command, LoggerCore logger,
                                                    Supplier<CommandManager> commands,
                                                    Supplier<DiagnosticsService> diagnostics) {
        // One line per registered command: "/name [sub|sub] (aliases)".
        command.subCommand("help", (sender, args) -> {
            header(sender, "leavepulse.help.header");
            CommandManager manager = commands.get();
            // The header has already gone out, so with no manager the sender sees only the header.
            if (manager == null) {
                return;
            }
            for (MagicCommand registered : manager.commands()) {
                // The TreeSet sorts the names and drops duplicates, e.g. {"reload", "help"}
                // becomes "help|reload".
                String subs = String.join("|", new TreeSet<>(registered.subCommandNames()));
                String aliases = String.join(", ", registered.aliases());
                // Empty parts are left out, e.g. a command with no sub-commands and alias wl
                // prints "/whitelist (wl)".
                sender.sendMessage(Component.text("/" + registered.name() + (subs.isEmpty() ? "" : " [" + subs + "]")
                    + (aliases.isEmpty() ? "" : " (" + aliases + ")")));
            }
        });
        // One line per check: "name: result".
        command.subCommand("diagnostics", (sender, args) -> {
            header(sender, "leavepulse.diagnostics.header");
            DiagnosticsService service = diagnostics.get();
            if (service == null) {
                // The warning goes to the log only, and the sender sees just the header.
                logger.warn("Diagnostics are not available");
                return;
            }
            service.run().forEach((name, result) -> sender.sendMessage(Component.text(name + ": " + result)));
        });
    }

    private static void header(Audience sender, String key) {
        // The sender does not change the text: raw(sender, key) returns raw(key).
        sender.sendMessage(MessageParser.parseSmart(VerifiedMessages.raw(sender, key)));
    }
}
