/*
 * Handles the login command: exactly one argument is passed to GameAuthService.login, and any
 * other count gets the usage message.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.audience.Audience;

/** {@code /gameauth <pin>}: logs the player in. */
public final class GameAuthCommand extends AuthCommand {
    public GameAuthCommand(Platform platform, GameAuthService service, LoggerCore logger) {
        super("gameauth", service, GameAuthFlow.LOGGED_IN);
    }

    @Override
    protected CompletableFuture<Void> run(Audience sender, UUID id, String name, List<String> args) {
        // No local PIN format check is made here, so any single argument reaches the gateway.
        return args.size() != 1 ? refuse(sender, GameAuthFlow.USAGE_LOGIN) : service.login(id, name, args.get(0));
    }
}
