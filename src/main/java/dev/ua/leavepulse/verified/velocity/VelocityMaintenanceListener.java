/*
 * Refuses logins while maintenance applies to the joining player, giving the controller's current
 * kick message as the denial reason.
 */
package dev.ua.leavepulse.verified.velocity;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;

public final class VelocityMaintenanceListener {
    private final VelocityMaintenanceController maintenanceController;

    public VelocityMaintenanceListener(VelocityMaintenanceController maintenanceController) {
        this.maintenanceController = maintenanceController;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // A null controller makes the listener do nothing, so every login passes.
        if (event == null || event.getPlayer() == null || maintenanceController == null) {
            return;
        }
        if (!maintenanceController.shouldBlock(event.getPlayer())) {
            return;
        }
        event.setResult(ResultedEvent.ComponentResult.denied(maintenanceController.currentKickMessage()));
    }
}
