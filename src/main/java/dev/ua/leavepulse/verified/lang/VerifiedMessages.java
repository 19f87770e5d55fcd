/*
 * Holds the plug-in's message texts: a static table of default MiniMessage strings filled when the
 * class loads, plus an optional Messages instance set by register. A lookup uses the registered
 * instance's text, then the default, then the key itself, and always passes the result through
 * MagicPlaceholders.apply so %...% placeholders resolve. Callers replace the remaining
 * {name}-style tokens themselves, e.g. "{names}" in the whitelist list.
 */
package dev.ua.leavepulse.verified.lang;

import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.audience.Audience;

/** The plug-in's message keys with their default MiniMessage texts; {x} tokens are replaced by callers. */
public final class VerifiedMessages {
    /**
     * Insertion order is kept, so register hands the defaults over in the order they are listed
     * here; the map is written only in the static block.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    /**
     * Volatile, so an instance registered on one thread is seen by lookups on any other.
     */
    private static volatile Messages messages;

    static {
        put("leavepulse.default.maintenance_message", "<red>The server is under maintenance. Please come back later.");
        put("leavepulse.not_configured", "LeavePulse is not configured: set api.url and api.token in config.yml, then reload.");
        // These %leavepulse_...% placeholders are resolved by MagicPlaceholders.apply inside raw,
        // unlike the {x} tokens.
        put("leavepulse.status", "<gray>LeavePulse <white>%leavepulse_version%</white> on <white>%leavepulse_platform%</white>"
            + " | state: <white>%leavepulse_state%</white> | server id: <white>%leavepulse_server_id%</white>");
        put("leavepulse.reload.done", "<green>Config reloaded. Changed sections: {sections}");
        put("leavepulse.reload.failed", "<red>Config reload failed, see the console.");
        put("leavepulse.help.header", "<gold>LeavePulse commands:");
        put("leavepulse.diagnostics.header", "<gold>LeavePulse diagnostics:");
        put("leavepulse.maintenance.enabled", "<yellow>Maintenance enabled: {message}");
        put("leavepulse.maintenance.disabled", "<green>Maintenance disabled.");
        put("leavepulse.maintenance.status_on", "<yellow>Maintenance is on: {message}");
        put("leavepulse.maintenance.status_off", "<green>Maintenance is off.");
        put("leavepulse.maintenance.usage", "<gray>Usage: /maintenancevelocity on [message] | off | status");
        put("leavepulse.whitelist.usage", "<gray>Usage: /whitelistvelocity add <name> | remove <name> | list");
        put("leavepulse.whitelist.unavailable", "<red>The whitelist is not available (plug-in not configured).");
        put("leavepulse.whitelist.added", "<green>{name} was added to the whitelist.");
        put("leavepulse.whitelist.removed", "<green>{name} was removed from the whitelist.");
        put("leavepulse.whitelist.list", "<gray>Whitelist: <white>{names}");
        put("leavepulse.whitelist.failed", "<red>Whitelist update failed: {error}");
        put("leavepulse.auth.register_prompt", "<yellow>Register with /register <pin> <pin>");
        put("leavepulse.auth.login_prompt", "<yellow>Log in with /gameauth <pin>");
        put("leavepulse.auth.reminder", "<red>Log in first: /gameauth <pin> (or /register <pin> <pin>).");
        put("leavepulse.auth.timeout_kick", "<red>You did not log in in time.");
        put("leavepulse.auth.registered", "<green>You are registered and logged in.");
        put("leavepulse.auth.logged_in", "<green>You are logged in.");
        put("leavepulse.auth.pin_changed", "<green>Your PIN was changed.");
        put("leavepulse.auth.failed", "<red>Failed: {error}");
        put("leavepulse.auth.pins_mismatch", "<red>The two PINs do not match.");
        put("leavepulse.auth.pin_invalid", "<red>A PIN is 4 to 8 digits.");
        put("leavepulse.auth.players_only", "<red>Only players can use this command.");
        put("leavepulse.auth.usage_register", "<gray>Usage: /register <pin> <pin>");
        put("leavepulse.auth.usage_login", "<gray>Usage: /gameauth <pin>");
        put("leavepulse.auth.usage_changepin", "<gray>Usage: /changepin <old> <new>");
        put("leavepulse.bridge.discord_format", "<blue>[Discord]</blue> <white>{author}</white>: {content}");
    }

    private VerifiedMessages() {
    }

    private static void put(String key, String text) {
        DEFAULTS.put(key, text);
    }

    /** Keeps the instance and registers every default text in it. */
    public static void register(Messages target) {
        // The instance is stored before the defaults are pushed into it.
        messages = target;
        DEFAULTS.forEach(target::register);
    }

    /** The text with placeholders applied; the default before registration, the key itself when unknown. */
    public static String raw(String key) {
        Messages current = messages;
        // A null text from the instance falls back to the default table.
        String text = current != null ? current.get(key) : null;
        // E.g. raw("missing.key") with no registered text and no default returns "missing.key",
        // after placeholders are applied.
        return MagicPlaceholders.apply(text != null ? text : DEFAULTS.getOrDefault(key, key));
    }

    /** Same as {@link #raw(String)}: there is no per-player locale. */
    public static String raw(Audience audience, String key) {
        return raw(key);
    }
}
