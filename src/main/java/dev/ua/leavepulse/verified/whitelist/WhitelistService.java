/*
 * Keeps the latest whitelist State from the gateway in a volatile field that readers such as
 * AbstractWhitelistListener consult. refresh, add and remove all post server_id, plus a name for
 * add and remove. The answer is read as a full State and replaces the stored one, and the change
 * listener runs only when the new state differs. Without a gateway client, refresh completes false
 * while add and remove fail.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonProperty;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/** Holds the whitelist state fetched from the gateway and changes it through the gateway. */
public final class WhitelistService implements AutoCloseable {
    /** One whitelist entry; {@code state} is allowed, restricted or denied. */
    public record Entry(String name, String uuid, String state) {}

    /** The whitelist as the gateway reports it. */
    public record State(boolean enabled, @JsonProperty("scope_type") String scopeType, List<Entry> entries) {
        /**
         * Turns a null list into an empty one and copies the entries. Equality of two states then
         * rests on entry values, which apply uses to detect changes.
         */
        public State {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /** The entry matching the UUID, else the one matching the name ignoring case, else null. */
        public Entry find(UUID id, String name) {
            // A UUID match wins over any name match. For example, with entries [Alice without
            // uuid, Bob with uuid X], find(X, "Alice") returns Bob.
            for (Entry e : entries) if (id != null && id.toString().equalsIgnoreCase(e.uuid())) return e;
            for (Entry e : entries) if (name != null && name.equalsIgnoreCase(e.name())) return e;
            return null;
        }
    }

    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final Supplier<MagicHttpClient> gateway;
    /**
     * Limits the missing-gateway warning to one log line for the service's lifetime.
     */
    private final AtomicBoolean warnedNoGateway = new AtomicBoolean();
    /**
     * Starts disabled with no entries, so the whitelist enforces nothing until the first fetch
     * succeeds.
     */
    private volatile State state = new State(false, null, null);
    /**
     * volatile because it is set by callers and read in apply on the thread that completes the
     * request.
     */
    private volatile Runnable listener;

    public WhitelistService(LoggerCore logger, VerifiedConfig config, Supplier<MagicHttpClient> gateway) {
        this.logger = logger;
        this.config = config;
        this.gateway = gateway;
    }

    public void start() {
        refresh().exceptionally(e -> {
            logger.warn("Whitelist state fetch failed: " + e.getMessage());
            return false;
        });
    }

    /**
     * Behaves exactly like start: one more fetch. Nothing is reset, and the once-only warning
     * stays spent.
     */
    public void restart() {
        start();
    }

    /** Fetches the state; true when it changed. Without a gateway client completes false (logged once). */
    public CompletableFuture<Boolean> refresh() {
        return post("/whitelist/state", null);
    }

    public CompletableFuture<Void> add(String name) {
        // The changed flag is dropped here; callers learn only whether the request succeeded.
        return post("/whitelist/add", name).thenApply(changed -> null);
    }

    public CompletableFuture<Void> remove(String name) {
        return post("/whitelist/remove", name).thenApply(changed -> null);
    }

    public List<String> listNames() {
        return state.entries().stream().map(Entry::name).toList();
    }

    public State state() {
        return state;
    }

    /** Called (on the HTTP thread) after each change of the state. */
    public void setStateChangeListener(Runnable listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Stops notifications only; requests already in flight still replace state.
        listener = null;
    }

    private CompletableFuture<Boolean> post(String path, String name) {
        MagicHttpClient client = gateway.get();
        if (client == null) {
            if (warnedNoGateway.compareAndSet(false, true)) logger.warn("Whitelist: gateway client not configured");
            // A null name marks a refresh, which completes false quietly. add and remove fail
            // instead, so their callers see the error.
            return name == null ? CompletableFuture.completedFuture(false)
                    : CompletableFuture.failedFuture(new IllegalStateException("gateway not configured"));
        }
        Map<String, Object> body = new HashMap<>();
        body.put("server_id", config.getServerId());
        if (name != null) body.put("name", name);
        // The response to every path is parsed as a full State, so add and remove also update the
        // stored state.
        return client.postJsonAsync(path, body, State.class).thenApply(this::apply);
    }

    private boolean apply(State next) {
        // Record equality compares enabled, scopeType and the entry list, so a fetch that returns
        // identical data does not fire the listener.
        boolean changed = !next.equals(state);
        state = next;
        // Reads the listener once, so a concurrent close cannot null it between the check and the
        // call.
        Runnable current = listener;
        if (changed && current != null) current.run();
        return changed;
    }
}
