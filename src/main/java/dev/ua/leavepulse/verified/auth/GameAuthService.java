/*
 * Keeps per-player restriction flags and timeout tasks in memory and sends auth requests to the
 * gateway as JSON POSTs. register, login and changePin all go through authenticate, which clears
 * the player's restriction and timeout only on an ok answer, so a restricted player stays
 * restricted until one succeeds. isRegistered only reads status and never changes the restriction.
 * scheduleTimeout, clear and shutdown share the timeouts map, which holds at most one pending task
 * per player.
 */
package dev.ua.leavepulse.verified.auth;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Tracks players restricted until they authenticate; PINs are checked by the gateway. */
public final class GameAuthService {
    private final LoggerCore logger;
    private final MagicHttpClient gateway;
    private final VerifiedConfig config;
    private final ScheduledExecutorService scheduler;
    /**
     * Concurrent collections let join, quit and future callbacks update the state without outside
     * locking.
     */
    private final Set<UUID> restricted = ConcurrentHashMap.newKeySet();
    private final Map<UUID, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<>();

    public GameAuthService(LoggerCore logger, MagicHttpClient gateway, VerifiedConfig config,
                           ScheduledExecutorService scheduler) {
        this.logger = logger;
        this.gateway = gateway;
        this.config = config;
        this.scheduler = scheduler;
    }

    /** Asks the gateway; a failure (no gateway, HTTP error) fails the future and is logged. */
    public CompletableFuture<Boolean> isRegistered(UUID id, String name, String ip) {
        Map<String, Object> body = body(id, name);
        // Only the status call carries the server id and ip; the other calls send uuid, name and
        // PINs.
        body.put("server_id", config.getServerId());
        body.put("ip", ip);
        // Anything but a literal true under registered reads as false, including a missing key.
        return call("/auth/status", body).thenApply(answer -> Boolean.TRUE.equals(answer.get("registered")))
                .whenComplete((registered, error) -> {
                    // The failure is logged here and still passed on in the returned future.
                    if (error != null) logger.warn("Game auth status check failed for " + name + ": " + error.getMessage());
                });
    }

    public CompletableFuture<Void> register(UUID id, String name, String pin) {
        Map<String, Object> body = body(id, name);
        body.put("pin", pin);
        return authenticate(id, "/auth/register", body);
    }

    public CompletableFuture<Void> login(UUID id, String name, String pin) {
        Map<String, Object> body = body(id, name);
        body.put("pin", pin);
        return authenticate(id, "/auth/login", body);
    }

    public CompletableFuture<Void> changePin(UUID id, String name, String oldPin, String newPin) {
        Map<String, Object> body = body(id, name);
        body.put("old_pin", oldPin);
        body.put("new_pin", newPin);
        return authenticate(id, "/auth/change-pin", body);
    }

    public void restrict(UUID id) {
        restricted.add(id);
    }

    public boolean isRestricted(UUID id) {
        // A null id answers false without touching the set.
        return id != null && restricted.contains(id);
    }

    /** Runs the task after game_auth.timeout_seconds unless cleared first; replaces an earlier one. */
    public void scheduleTimeout(UUID id, Runnable task) {
        // put returns the earlier task, which is cancelled only after the new one is stored;
        // cancel(false) does not interrupt a task that is already running.
        ScheduledFuture<?> old = timeouts.put(id,
                scheduler.schedule(task, config.getGameAuth().getTimeoutSeconds(), TimeUnit.SECONDS));
        if (old != null) old.cancel(false);
    }

    /** Lifts the restriction and cancels the timeout. */
    public void clear(UUID id) {
        restricted.remove(id);
        ScheduledFuture<?> timeout = timeouts.remove(id);
        if (timeout != null) timeout.cancel(false);
    }

    /**
     * Cancels every pending timeout and forgets every restriction; no player is told.
     */
    public void shutdown() {
        timeouts.values().forEach(timeout -> timeout.cancel(false));
        timeouts.clear();
        restricted.clear();
    }

    // Answer {ok, error}: ok lifts the restriction, else the future fails with the error.
    private CompletableFuture<Void> authenticate(UUID id, String path, Map<String, Object> body) {
        return call(path, body).thenAccept(answer -> {
            // A missing or non-true ok fails the call with the error value as text, or "null" if
            // there is none. AuthCommand.reply unwraps the CompletionException that carries it.
            if (!Boolean.TRUE.equals(answer.get("ok"))) throw new IllegalStateException(String.valueOf(answer.get("error")));
            clear(id);
        });
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Map<String, Object>> call(String path, Map<String, Object> body) {
        // With no gateway every auth call fails at once, so the commands answer with the failure
        // message.
        if (gateway == null) return CompletableFuture.failedFuture(new IllegalStateException("gateway not configured"));
        // The answer is decoded as a raw Map and cast, and callers read it by string keys.
        return gateway.postJsonAsync(path, body, Map.class).thenApply(answer -> (Map<String, Object>) answer);
    }

    private static Map<String, Object> body(UUID id, String name) {
        Map<String, Object> body = new HashMap<>();
        body.put("uuid", id.toString());
        body.put("name", name);
        return body;
    }
}
