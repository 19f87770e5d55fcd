// Velocity API stand-in (called members only).
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
