/*
 * Base of the PIN commands. execute resolves the sender's UUID and hands off to the subclass's
 * run; when run returns a future, the sender gets the success key or the failure key once it
 * completes. Subclasses return refuse(...) to answer at once without a gateway call.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.MessageParser;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.identity.Identity;

/** Shared part of the PIN commands: players only; the gateway call's outcome is answered. */
abstract class AuthCommand extends MagicCommand {
    protected final GameAuthService service;
    private final String successKey;

    AuthCommand(String name, GameAuthService service, String successKey) {
        super(name);
        this.service = service;
        this.successKey = successKey;
    }

    /** Starts the gateway call, or answers (usage / invalid PIN) and returns null. */
    protected abstract CompletableFuture<Void> run(Audience sender, UUID id, String name, List<String> args);

    @Override
    protected final void execute(Audience sender, List<String> args) {
        // Senders without a UUID identity get the players-only message.
        UUID id = sender.get(Identity.UUID).orElse(null);
        if (id == null) {
            reply(sender, GameAuthFlow.PLAYERS_ONLY, null);
            return;
        }
        // A sender without a name identity is passed as "".
        CompletableFuture<Void> call = run(sender, id, sender.get(Identity.NAME).orElse(""), args);
        if (call != null) call.whenComplete((ok, error) -> reply(sender, error == null ? successKey : GameAuthFlow.FAILED, error));
    }

    protected static CompletableFuture<Void> refuse(Audience sender, String key) {
        reply(sender, key, null);
        // Null tells execute that the sender has already been answered.
        return null;
    }

    /** Sends the message; {error} becomes the (unwrapped) failure's message. */
    static void reply(Audience sender, String key, Throwable error) {
        // Unwraps one CompletionException layer: an IllegalStateException("bad pin") inside one
        // yields "bad pin".
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        // A cause with a null message is shown as "null" through String.valueOf.
        String text = VerifiedMessages.raw(key).replace("{error}", cause == null ? "" : String.valueOf(cause.getMessage()));
        sender.sendMessage(MessageParser.parseSmart(text));
    }
}
