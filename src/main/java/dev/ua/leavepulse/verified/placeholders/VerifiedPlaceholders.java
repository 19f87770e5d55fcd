/*
 * Registers four placeholders under the leavepulse namespace with MagicPlaceholders, each backed
 * by a supplier. Version is a fixed value, while platform, state and server id read the service
 * whenever their supplier runs. unregister removes them all at once by namespace rather than key
 * by key.
 */
package dev.ua.leavepulse.verified.placeholders;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;

/** %leavepulse_version%, %leavepulse_platform%, %leavepulse_state% and %leavepulse_server_id%. */
public final class VerifiedPlaceholders {
    private static final String NAMESPACE = "leavepulse";

    private VerifiedPlaceholders() {
    }

    /**
     * The version string is captured once here; the other three lambdas call the service each time
     * they are asked.
     */
    public static void register(LeavePulseService service, String version) {
        MagicPlaceholders.register(NAMESPACE, "version", () -> version);
        MagicPlaceholders.register(NAMESPACE, "platform", service::getPlatform);
        MagicPlaceholders.register(NAMESPACE, "state", service::describeState);
        MagicPlaceholders.register(NAMESPACE, "server_id", () -> {
            VerifiedConfig config = service.getConfig();
            // Yields an empty string while the service has no config, rather than failing on null.
            return config != null ? String.valueOf(config.getServerId()) : "";
        });
    }

    /**
     * Removes by namespace, so there is no need to list the four keys again.
     */
    public static void unregister() {
        MagicPlaceholders.unregisterAll(NAMESPACE);
    }
}
