/*
 * Holds the message keys the game auth flow sends and two static checks: whether a typed command
 * line is an auth command, and whether a PIN has the accepted form. All members are static, and
 * the private constructor prevents instances.
 */
package dev.ua.leavepulse.verified.auth;

import java.util.Locale;
import java.util.Set;

/** Message keys and rules of the game auth flow. */
public final class GameAuthFlow {
    public static final String REGISTER_PROMPT = "leavepulse.auth.register_prompt";
    public static final String LOGIN_PROMPT = "leavepulse.auth.login_prompt";
    public static final String REMINDER = "leavepulse.auth.reminder";
    public static final String TIMEOUT_KICK = "leavepulse.auth.timeout_kick";
    public static final String REGISTERED = "leavepulse.auth.registered";
    public static final String LOGGED_IN = "leavepulse.auth.logged_in";
    public static final String PIN_CHANGED = "leavepulse.auth.pin_changed";
    public static final String FAILED = "leavepulse.auth.failed";
    public static final String PINS_MISMATCH = "leavepulse.auth.pins_mismatch";
    public static final String PIN_INVALID = "leavepulse.auth.pin_invalid";
    public static final String PLAYERS_ONLY = "leavepulse.auth.players_only";
    public static final String USAGE_REGISTER = "leavepulse.auth.usage_register";
    public static final String USAGE_LOGIN = "leavepulse.auth.usage_login";
    public static final String USAGE_CHANGEPIN = "leavepulse.auth.usage_changepin";
    /**
     * Stored in lowercase, so isAllowedCommand lowercases input before the lookup.
     */
    private static final Set<String> ALLOWED = Set.of("register", "gameauth", "changepin");

    private GameAuthFlow() {
    }

    /** True when the line's first word (leading '/' ignored, any case) is an auth command. */
    public static boolean isAllowedCommand(String commandLine) {
        if (commandLine == null) return false;
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        // Only the first whitespace-separated word counts: "/GameAuth 1234" gives "gameauth",
        // which is true; a blank line gives "", which is false.
        return ALLOWED.contains(line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT));
    }

    /** A PIN is 4 to 8 digits. */
    public static boolean isValidPin(String pin) {
        // matches tests the whole string, so "1234" and "12345678" pass, while "123", "12a4" and
        // "123456789" fail.
        return pin != null && pin.matches("[0-9]{4,8}");
    }

    public static String timeoutKickKey() {
        return TIMEOUT_KICK;
    }
}
