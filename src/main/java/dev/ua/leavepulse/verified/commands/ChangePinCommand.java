/*
 * Handles the change-PIN command: it checks the argument count and the new PIN's form locally,
 * then asks GameAuthService to make the change.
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

/** {@code /changepin <old> <new>}: the new PIN must be 4 to 8 digits. */
public final class ChangePinCommand extends AuthCommand {
    public ChangePinCommand(Platform platform, GameAuthService service, LoggerCore logger) {
        super("changepin", service, GameAuthFlow.PIN_CHANGED);
    }

    @Override
    protected CompletableFuture<Void> run(Audience sender, UUID id, String name, List<String> args) {
        if (args.size() != 2) return refuse(sender, GameAuthFlow.USAGE_CHANGEPIN);
        // Only the new PIN is format-checked; the old one is sent as typed, and the gateway judges
        // it.
        if (!GameAuthFlow.isValidPin(args.get(1))) return refuse(sender, GameAuthFlow.PIN_INVALID);
        return service.changePin(id, name, args.get(0), args.get(1));
    }
}
