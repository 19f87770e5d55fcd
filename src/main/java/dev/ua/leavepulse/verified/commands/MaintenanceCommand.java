/*
 * Admin command that switches maintenance mode through the controller and answers with a message
 * chosen by the outcome. The first argument picks the action in any case, and enabling also logs
 * the resulting message text.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;

/** {@code maintenance on [message...] | off | status}; anything else shows the usage. */
public final class MaintenanceCommand extends MagicCommand {
    private final AbstractMaintenanceController<?, ?> controller;
    private final LoggerCore logger;

    public MaintenanceCommand(Platform platform, AbstractMaintenanceController<?, ?> controller, LoggerCore logger) {
        super("maintenance");
        this.controller = controller;
        this.logger = logger;
    }

    @Override
    protected void execute(Audience sender, List<String> args) {
        // Lowercased with the root locale, so "ON" works; no arguments give "", which falls to
        // usage.
        String action = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
        switch (action) {
            case "on" -> {
                // The remaining arguments are joined with spaces: "on back soon" passes "back
                // soon", and "on" alone passes "".
                controller.enable(String.join(" ", args.subList(1, args.size())));
                // Logged after enable, so it shows the text the controller now holds.
                logger.info("Maintenance enabled: " + controller.currentMessageText());
                reply(sender, "enabled");
            }
            case "off" -> {
                controller.disable();
                logger.info("Maintenance disabled");
                reply(sender, "disabled");
            }
            case "status" -> reply(sender, controller.isEnabled() ? "status_on" : "status_off");
            default -> reply(sender, "usage");
        }
    }

    private void reply(Audience sender, String key) {
        // The key is built from the action suffix, e.g. leavepulse.maintenance.status_on.
        String text = VerifiedMessages.raw(sender, "leavepulse.maintenance." + key);
        // {message} is filled in for every reply, including usage.
        sender.sendMessage(MessageParser.parseSmart(text.replace("{message}", controller.currentMessageText())));
    }
}
