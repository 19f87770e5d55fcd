/*
 * Builds a callback that registers five named checks on a DiagnosticsService. Each check reads its
 * supplier only when it runs, so it reports the component as it is at that moment. A null
 * component yields a status string such as "not started", "off" or "unavailable" instead of an
 * exception.
 */
package dev.ua.leavepulse.verified.diagnostics;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** One diagnostics check per part of the plug-in; suppliers are read at check time. */
public final class VerifiedDiagnosticsSupport {
    private VerifiedDiagnosticsSupport() {
    }

    public static Consumer<DiagnosticsService> registryConfigurer(Supplier<LeavePulseService> service,
                                                                  Supplier<WhitelistService> whitelist,
                                                                  Supplier<GameAuthService> gameAuth,
                                                                  Supplier<AbstractMaintenanceController<?, ?>> maintenance,
                                                                  Supplier<BackendRelay> relay) {
        return diagnostics -> {
            diagnostics.register("service", () -> {
                LeavePulseService current = service.get();
                if (current == null) {
                    return "not started";
                }
                VerifiedConfig config = current.getConfig();
                // Gives e.g. "<state>, server_id 42, api not set" when isConfigured is false, and
                // the api URL otherwise; a null config replaces both with "config unreadable".
                return current.describeState() + (config == null ? ", config unreadable"
                    : ", server_id " + config.getServerId() + ", api " + (current.isConfigured() ? config.getApi().getUrl() : "not set"));
            });
            // Reports only whether a whitelist service exists, not its contents.
            diagnostics.register("whitelist", () -> whitelist.get() != null ? "active" : "off");
            diagnostics.register("game_auth", () -> gameAuth.get() != null ? "on" : "off");
            diagnostics.register("maintenance", () -> {
                AbstractMaintenanceController<?, ?> current = maintenance.get();
                // A null controller is "unavailable", which is distinct from an existing
                // controller that is switched off.
                return current == null ? "unavailable" : current.isEnabled() ? "on" : "off";
            });
            diagnostics.register("backend_relay", () -> {
                BackendRelay current = relay.get();
                // E.g. "3 backend(s) mapped"; with no relay the check reports "off".
                return current == null ? "off" : current.mappedCount() + " backend(s) mapped";
            });
        };
    }
}
