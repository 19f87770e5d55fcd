/*
 * Checks a register request and passes it on: exactly two PIN arguments, both equal, and the first
 * accepted by GameAuthFlow.isValidPin, then GameAuthService.register receives the player's id,
 * name and PIN; each failed check answers with its own refusal message.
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

/** {@code /register <pin> <pin>}: both PINs equal, 4 to 8 digits. */
public final class RegisterCommand extends AuthCommand {
    public RegisterCommand(Platform platform, GameAuthService service, LoggerCore logger) {
        super("register", service, GameAuthFlow.REGISTERED);
    }

    @Override
    protected CompletableFuture<Void> run(Audience sender, UUID id, String name, List<String> args) {
        if (args.size() != 2) return refuse(sender, GameAuthFlow.USAGE_REGISTER);
        // Equality is checked before format, so "1234 12345" is reported as a mismatch, not as an
        // invalid PIN.
        if (!args.get(0).equals(args.get(1))) return refuse(sender, GameAuthFlow.PINS_MISMATCH);
        // Only the first PIN is validated, since the line above has already made both the same
        // string.
        if (!GameAuthFlow.isValidPin(args.get(0))) return refuse(sender, GameAuthFlow.PIN_INVALID);
        return service.register(id, name, args.get(0));
    }
}
