/*
 * Runs the whitelist sub-commands add, remove and list against WhitelistService. The first
 * argument is lower-cased, so "ADD" matches add. List answers at once from listNames, while add
 * and remove reply only when the service's future completes, on whichever thread completes it.
 * Every reply is a VerifiedMessages text with at most one token replaced.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.audience.Audience;

/** {@code /whitelist add <name> | remove <name> | list} through the gateway. */
public final class WhitelistCommand extends MagicCommand {
    private final WhitelistService service;
    private final LoggerCore logger;

    public WhitelistCommand(Platform platform, WhitelistService service, LoggerCore logger) {
        super("whitelist", "wl");
        this.service = service;
        this.logger = logger;
    }

    @Override
    protected void execute(Audience sender, List<String> args) {
        String sub = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
        boolean change = sub.equals("add") || sub.equals("remove");
        // && binds tighter than ||, so usage is shown for anything other than list, or for
        // add/remove with no name, e.g. "add", "" or "clear"; extra words after list are ignored.
        if (!(sub.equals("list") || change && args.size() > 1)) {
            reply(sender, "leavepulse.whitelist.usage", "", "");
        } else if (service == null) {
            reply(sender, "leavepulse.whitelist.unavailable", "", "");
        } else if (!change) {
            reply(sender, "leavepulse.whitelist.list", "{names}", String.join(", ", service.listNames()));
        } else {
            // Only the second argument is used: "add Steve extra" adds "Steve".
            String name = args.get(1);
            (sub.equals("add") ? service.add(name) : service.remove(name)).whenComplete((ok, error) -> {
                if (error == null) {
                    reply(sender, "leavepulse.whitelist." + (sub.equals("add") ? "added" : "removed"), "{name}", name);
                    return;
                }
                // One CompletionException layer is unwrapped so the real failure's message is
                // shown, e.g. a wrapped IOException("timeout") reports "timeout".
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                logger.warn("Whitelist " + sub + " " + name + " failed: " + cause.getMessage());
                // String.valueOf prints "null" when the cause has no message.
                reply(sender, "leavepulse.whitelist.failed", "{error}", String.valueOf(cause.getMessage()));
            });
        }
    }

    /**
     * An empty token means no substitution; otherwise every occurrence of the token is replaced.
     */
    private static void reply(Audience sender, String key, String token, String value) {
        String text = VerifiedMessages.raw(key);
        sender.sendMessage(MessageParser.parseSmart(token.isEmpty() ? text : text.replace(token, value)));
    }
}
