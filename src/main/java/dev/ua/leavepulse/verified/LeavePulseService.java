/*
 * Connects the server to a remote API. It builds two authorized HTTP clients from the api config
 * section, then runs two self-rescheduling loops on a managed scheduler: one posts a metrics
 * batch, the other fetches gateway commands and answers them. The constructor subscribes to config
 * changes so the clients are rebuilt when the api section changes, and start must be called before
 * any loop runs. Clients, handler, metrics provider and state live in volatile fields that each
 * loop run reads once, so a rebuild between runs takes effect on the next run. The state string
 * becomes connected on a successful answer and an error text on a failed loop run.
 */
package dev.ua.leavepulse.verified;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestBatch;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestPoint;
import dev.ua.leavepulse.verified.metrics.VerifiedIngestResponse;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.relay.BackendSnapshot;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import lombok.Getter;

/**
 * The platform-neutral core: config, the two API clients, the metrics ingest loop, the gateway
 * command poll loop and bridge events.
 */
public final class LeavePulseService implements AutoCloseable {
    private final Platform platformHooks;
    private final ConfigManager configManager;
    private final LoggerCore logger;
    @Getter private final VerifiedConfig config;
    /**
     * Handle for the config change callback; close() closes it first so no rebuild can follow
     * shutdown.
     */
    private final AutoCloseable subscription;
    /**
     * Null while the api url is blank; a rebuild replaces it without closing the previous
     * instance.
     */
    @Getter private volatile MagicHttpClient serverClient;
    /**
     * Uses the same base url as serverClient unless a separate gateway url is configured.
     */
    @Getter private volatile MagicHttpClient gatewayClient;
    @Getter private volatile String version = "";
    @Getter private volatile String platform = "";
    private volatile BackendRelay backendRelay;
    private volatile MetricsProvider metrics;
    private volatile AbstractGatewayCommandHandler handler;
    private volatile ManagedScheduler scheduler;
    /**
     * Reset to connecting on each rebuild, set to connected after a successful ingest or poll, and
     * set to an error text after a failed loop run; describeState reports it.
     */
    private volatile String state = "connecting";
    /**
     * Makes the not-configured warning appear once per service, however many rebuilds see a blank
     * url.
     */
    private boolean notConfiguredLogged;

    public LeavePulseService(MagicRuntime runtime, LoggerCore logger) {
        this.platformHooks = runtime.platform();
        this.configManager = runtime.configManager();
        this.logger = logger;
        this.config = configManager.register(VerifiedConfig.class, "config.yml");
        // Subscribed before anyone else, so the clients are rebuilt before other subscribers run.
        this.subscription = configManager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
            // A null section set is treated as a change to everything, so the clients rebuild; a
            // set without api leaves them as they are.
            if (sections == null || sections.contains("api")) {
                rebuildClients();
            }
        });
        // Initial build, because the subscription only reacts to later changes.
        rebuildClients();
    }

    /** Starts the ingest loop and the gateway command poll loop (first runs after 1 s). */
    public synchronized void start(MetricsProvider metrics, AbstractGatewayCommandHandler handler, String version, String platform) {
        this.metrics = metrics;
        this.handler = handler;
        this.version = version;
        this.platform = platform;
        // A second start call updates metrics, handler, version and platform but starts no second
        // pair of loops; the running loops pick up the new values on their next run.
        if (scheduler == null) {
            scheduler = TaskSchedulers.newManagedScheduler("leavepulse-service");
            loop(1, c -> c.getIngest().getIntervalSeconds(), this::ingest);
            loop(1, c -> c.getGateway().getPollIntervalSeconds(), this::pollCommands);
        }
    }

    public void setBackendRelay(BackendRelay relay) {
        this.backendRelay = relay;
    }

    public boolean isConfigured() {
        // True only if the api url was non-blank at the last rebuild and close has not run since.
        return serverClient != null;
    }

    /** Re-reads config.yml; returns the changed top-level sections. */
    public Set<String> reload() {
        return configManager.reload(VerifiedConfig.class);
    }

    public String describeState() {
        // Checks run in order: unreadable config, then missing url, then the live state.
        return config == null ? "config unreadable" : isConfigured() ? state : "not configured";
    }

    /** POST /bridge/events; a non-2xx answer fails the future, no gateway completes it at once. */
    public CompletableFuture<Void> sendBridgeEvent(Map<String, Object> event) {
        MagicHttpClient gateway = gatewayClient;
        // With no gateway the event is dropped and callers see an already successful future.
        if (gateway == null) {
            return CompletableFuture.completedFuture(null);
        }
        return gateway.postJsonAsync("/bridge/events", event).thenAccept(response -> {
            // Integer division keeps only the status class: 204 gives 2 and passes, 404 gives 4
            // and fails.
            if (response.statusCode() / 100 != 2) {
                // Wrapped so the future fails with the IOException as its cause, which message()
                // unwraps for logs.
                throw new CompletionException(new IOException("HTTP " + response.statusCode() + ": " + response.body()));
            }
        });
    }

    /** Sends {type, platform} and waits up to 3 s, so power_off lands before the clients close. */
    public void notifyBridgePowerEvent(String type, String platform) {
        try {
            // Blocks the caller for up to 3 s; a timeout, interruption or HTTP failure is logged
            // and swallowed.
            sendBridgeEvent(Map.of("type", type, "platform", platform)).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("Bridge event " + type + " failed: " + message(e));
        }
    }

    @Override
    public synchronized void close() {
        try {
            subscription.close();
        } catch (Exception ignored) {
            // Nothing to undo.
        }
        if (scheduler != null) {
            // Once the scheduler is closed, the next schedule call in loop() is rejected, which
            // ends both loops.
            scheduler.close();
            scheduler = null;
        }
        closeClients();
    }

    // Builds both clients from the api section; an empty url leaves them null (logged once). Old
    // clients stay open for the parts that captured them at start (game auth, backend relay).
    private synchronized void rebuildClients() {
        // Cleared before validation so a blank url leaves the service unconfigured instead of
        // keeping the old clients.
        serverClient = null;
        gatewayClient = null;
        state = "connecting";
        VerifiedConfig.Api api = config != null ? config.getApi() : null;
        if (api == null || blank(api.getUrl())) {
            if (!notConfiguredLogged) {
                notConfiguredLogged = true;
                logger.warn(VerifiedMessages.raw("leavepulse.not_configured"));
            }
            return;
        }
        serverClient = client(api.getUrl(), api.getToken());
        gatewayClient = client(blank(api.getGatewayUrl()) ? api.getUrl() : api.getGatewayUrl(), api.getToken());
    }

    private MagicHttpClient client(String url, String token) {
        return MagicHttpClient.builder(platformHooks, configManager)
            .baseUrl(url.trim().replaceAll("/+$", ""))
            .header("Authorization", "Bearer " + (token == null ? "" : token.trim()))
            .build();
    }

    private synchronized void closeClients() {
        if (serverClient != null) {
            serverClient.close();
        }
        if (gatewayClient != null) {
            gatewayClient.close();
        }
        serverClient = null;
        gatewayClient = null;
    }

    // Runs task after delaySeconds, then again after the interval read from the config when it ends.
    private void loop(long delaySeconds, ToIntFunction<VerifiedConfig> interval, Supplier<CompletableFuture<?>> task) {
        // Reads the scheduler once; null means not started or already closed, and the loop stops.
        ManagedScheduler current = scheduler;
        if (current == null) {
            return;
        }
        try {
            current.executor().schedule(() -> {
                CompletableFuture<?> run;
                try {
                    // With no config the task is skipped, but the loop keeps ticking.
                    run = config != null ? task.get() : CompletableFuture.completedFuture(null);
                } catch (RuntimeException e) {
                    // A synchronous throw from the task becomes a failed future, so it takes the
                    // same failure and reschedule path as an asynchronous failure.
                    run = CompletableFuture.failedFuture(e);
                }
                // A run not finished within 30 s counts as failed with a TimeoutException, and the
                // next run is still scheduled.
                run.orTimeout(30, TimeUnit.SECONDS).whenComplete((ignored, error) -> {
                    if (error != null) {
                        fail(error);
                    }
                    // The next run is scheduled only after this one completes, so runs of one loop
                    // never overlap. The interval is at least 1 s (a configured 0 or -5 gives 1)
                    // and is 60 s when config is null.
                    loop(config != null ? Math.max(1, interval.applyAsInt(config)) : 60, interval, task);
                });
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {
            // Closed: the loop ends.
        }
    }

    // One batch: the proxy point plus one point per backend snapshot from the relay.
    private CompletableFuture<?> ingest() {
        MagicHttpClient client = serverClient;
        MetricsProvider provider = metrics;
        if (client == null || provider == null) {
            return CompletableFuture.completedFuture(null);
        }
        MetricsSnapshot proxy = provider.snapshot();
        // Every point in a batch shares one ISO-8601 timestamp, taken before backend collection
        // starts.
        String now = Instant.now().toString();
        // The favicon is sent only when the config enables it and the proxy has a non-blank one;
        // otherwise it is null.
        String favicon = config.getIngest().isIncludeFavicon() && !blank(proxy.favicon()) ? proxy.favicon() : null;
        List<VerifiedIngestPoint> points = new ArrayList<>();
        points.add(new VerifiedIngestPoint(config.getServerId(), now, proxy.online(), proxy.maxPlayers(),
            proxy.version(), proxy.motd(), favicon, null, null, proxy.extras()));
        BackendRelay relay = backendRelay;
        // Without a relay the list is empty, so the batch holds only the proxy point.
        CompletableFuture<List<BackendSnapshot>> backends = relay != null ? relay.collect() : CompletableFuture.completedFuture(List.of());
        return backends.thenCompose(snapshots -> {
            for (BackendSnapshot backend : snapshots) {
                points.add(new VerifiedIngestPoint(backend.serverId(), now, backend.online(), backend.maxPlayers(),
                    backend.version(), backend.motd(), null, null, null, backend.extra()));
            }
            return client.postJsonAsync("/servers/plugin/ingest", new VerifiedIngestBatch(points), VerifiedIngestResponse.class);
        }).thenAccept(response -> {
            // Set only after the ingest POST succeeds; a failure reaches fail() through loop().
            state = "connected";
            // A null response body is logged as 0 points accepted.
            logger.info("Metrics ingest: " + (response != null ? response.accepted() : 0) + " point(s) accepted");
        });
    }

    // GET /commands, then each command's result to POST /commands/{id}/result.
    private CompletableFuture<?> pollCommands() {
        MagicHttpClient gateway = gatewayClient;
        AbstractGatewayCommandHandler current = handler;
        if (gateway == null || current == null) {
            return CompletableFuture.completedFuture(null);
        }
        return gateway.getJsonAsync("/commands", GatewayCommand[].class).thenAccept(commands -> {
            // Set once the command list arrives, before any command is handled.
            state = "connected";
            // A null answer is treated as an empty command list.
            for (GatewayCommand command : commands != null ? commands : new GatewayCommand[0]) {
                // Each command is handled and its result posted on its own. The poll future
                // completes without waiting for them, so a later poll can start while earlier
                // commands still run, and their failures are only logged, never passed to fail().
                current.handle(command.type(), command.payload())
                    .thenCompose(result -> gateway.postJsonAsync("/commands/" + command.id() + "/result", result))
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            logger.warn("Gateway command " + command.type() + " (" + command.id() + ") failed: " + message(error));
                        }
                    });
            }
        });
    }

    // Logs a loop failure when it differs from the last state.
    private void fail(Throwable error) {
        String next = "error: " + message(error);
        // Consecutive identical errors produce one warning. After a success sets connected, the
        // same error logs again.
        if (!next.equals(state)) {
            logger.warn("LeavePulse API " + next);
        }
        state = next;
    }

    private static String message(Throwable error) {
        Throwable cause = error;
        // Unwraps nested CompletionException and ExecutionException layers so the log shows the
        // root text, e.g. "HTTP 500: ...".
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // A cause with no message logs its class name, e.g. TimeoutException from orTimeout.
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    /**
     * Shape of one element of the /commands answer; the id is put into the result path.
     */
    record GatewayCommand(String id, String type, Map<String, Object> payload) {
    }
}
