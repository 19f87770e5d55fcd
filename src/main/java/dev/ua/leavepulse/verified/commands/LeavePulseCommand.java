/*
 * Admin command with two sub-commands: status sends the status message, and reload re-reads config
 * through LeavePulseService and lists the changed sections. Running it with no sub-command also
 * shows status.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.audience.Audience;

/** /leavepulse (alias lpa): status (also with no sub-command) and reload. */
public final class LeavePulseCommand extends MagicCommand {
    private final LeavePulseService service;
    private final LoggerCore logger;

    public LeavePulseCommand(Platform platform, LeavePulseService service, LoggerCore logger) {
        super("leavepulse", "lpa");
        this.service = service;
        this.logger = logger;
        subCommand("status", (sender, args) -> status(sender));
        subCommand("reload", (sender, args) -> reload(sender));
    }

    @Override
    protected void execute(Audience sender, List<String> args) {
        status(sender);
    }

    private void status(Audience sender) {
        sender.sendMessage(MessageParser.parseSmart(VerifiedMessages.raw(sender, "leavepulse.status")));
    }

    // Re-reads config.yml and names the top-level sections that changed.
    private void reload(Audience sender) {
        String text;
        try {
            // The TreeSet sorts the names for a stable listing, so {ingest, api} prints "api,
            // ingest"; an empty set prints "none".
            Set<String> changed = new TreeSet<>(service.reload());
            text = VerifiedMessages.raw(sender, "leavepulse.reload.done")
                .replace("{sections}", changed.isEmpty() ? "none" : String.join(", ", changed));
        } catch (RuntimeException e) {
            logger.warn("Config reload failed: " + e.getMessage());
            text = VerifiedMessages.raw(sender, "leavepulse.reload.failed");
        }
        sender.sendMessage(MessageParser.parseSmart(text));
    }
}
