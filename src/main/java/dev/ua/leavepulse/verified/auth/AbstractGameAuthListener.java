package dev.ua.leavepulse.verified.auth;

import java.util.UUID;

/** Platform-neutral join / quit handling of the game auth flow. */
public abstract class AbstractGameAuthListener<P> {
    private final GameAuthService service;

    protected AbstractGameAuthListener(GameAuthService service) {
        this.service = service;
    }

    /**
     * Restricts the player at once and arms the timeout (onAuthTimeout while still restricted), then
     * sends the register or login prompt once the gateway answers; a failed check only keeps the restriction.
     */
    protected void handleJoin(P player, UUID id, String name, String ip) {
        service.restrict(id);
        service.scheduleTimeout(id, () -> {
            if (service.isRestricted(id)) onAuthTimeout(id);
        });
        service.isRegistered(id, name, ip).thenAccept(registered -> schedulePlayerTask(player, () -> {
            if (isPlayerActive(player)) sendKey(player, registered ? GameAuthFlow.LOGIN_PROMPT : GameAuthFlow.REGISTER_PROMPT);
        }));
    }

    protected void handleQuit(UUID id) {
        service.clear(id);
    }

    protected boolean shouldRestrict(P player) {
        return service.isRestricted(playerId(player));
    }

    protected void sendAuthReminder(P player) {
        sendKey(player, GameAuthFlow.REMINDER);
    }

    /** Called on the auth scheduler when a still-restricted player's time is up. */
    public abstract void onAuthTimeout(UUID playerId);

    protected abstract UUID playerId(P player);

    protected abstract void schedulePlayerTask(P player, Runnable task);

    protected abstract boolean isPlayerActive(P player);

    protected abstract void sendKey(P player, String key);
}
