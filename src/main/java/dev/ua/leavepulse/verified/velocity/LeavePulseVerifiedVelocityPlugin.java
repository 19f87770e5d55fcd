/*
 * Velocity entry point that builds a MagicRuntime on proxy start, then wires the LeavePulse
 * service, gateway command handler, listeners, optional LuckPerms team sync, whitelist, game auth
 * and backend relay around it. Most components are registered with runtime.manage so that one
 * runtime.close() at shutdown tears them down. The few pieces that are not managed (the game auth
 * service and the relay refresh task) are stopped by hand first. Startup order matters: the
 * service must be started before anything reads its gateway or server client, and commands are
 * registered last so the optional services they use already exist. A config-change subscription
 * later refreshes the favicon flag, maintenance text, whitelist and backend relay in place.
 */
package dev.ua.leavepulse.verified.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.util.Favicon;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.bridge.MinecraftToDiscordBridgeRelay;
import dev.ua.leavepulse.verified.commands.ChangePinCommand;
import dev.ua.leavepulse.verified.commands.GameAuthCommand;
import dev.ua.leavepulse.verified.commands.LeavePulseCommand;
import dev.ua.leavepulse.verified.commands.MaintenanceCommand;
import dev.ua.leavepulse.verified.commands.RegisterCommand;
import dev.ua.leavepulse.verified.commands.VerifiedCommandSupport;
import dev.ua.leavepulse.verified.commands.WhitelistCommand;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.diagnostics.VerifiedDiagnosticsSupport;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.lifecycle.PlatformPlayerLifecycleRelay;
import dev.ua.leavepulse.verified.metrics.BStatsConfigReader;
import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.leavepulse.verified.placeholders.VerifiedPlaceholders;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.bootstrap.VelocityBootstrap;
import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version declared here is the same literal that resolveVersion falls back to.
 */
@Plugin(
    id = "leavepulse-agent",
    name = "LeavePulseAgent",
    version = "0.12.2",
    description = "Server agent for LeavePulse.",
    authors = {"LeavePulse"}
)
public final class LeavePulseVerifiedVelocityPlugin {
    private final ProxyServer proxy;
    private final Logger slf4j;
    private final Path dataDirectory;
    // Read through a method reference by the metrics provider and rewritten by the config-change
    // callback, so it is held atomically rather than as a plain boolean.
    private final AtomicBoolean includeFavicon = new AtomicBoolean(false);
    // Handed to the gateway command handler; the ping listener and metrics provider reach the
    // overrides through the handler's getters, not through these fields.
    private final AtomicReference<Component> motdOverride = new AtomicReference<>();
    private final AtomicReference<Favicon> faviconOverride = new AtomicReference<>();
    // Shared between the metrics provider and the player lifecycle relay.
    private final PlaytimeTracker playtime = new PlaytimeTracker();
    // One instance shared by the command handler, the Discord bridge relay, the lifecycle relay
    // and the player listener.
    private final DiscordBridgeState bridgeState = new DiscordBridgeState();
    // Null before proxy initialization and again after shutdown; it owns every component passed to
    // manage().
    private MagicRuntime runtime;
    private ConfigManager configManager;
    private LoggerCore magicLogger;
    private LeavePulseService service;
    // Stays null when the service has no config at startup.
    private WhitelistService whitelistService;
    // Non-null only when game auth is enabled in config; it decides whether the auth commands are
    // registered.
    private GameAuthService gameAuthService;
    private ManagedScheduler authScheduler;
    private VelocityMaintenanceController maintenanceController;
    private MinecraftToDiscordBridgeRelay minecraftToDiscordBridgeRelay;
    private Platform platform;
    // Null while the backend relay is disabled or could not be built; initBackendRelay creates it,
    // replaces its timer or clears it.
    private VelocityBackendRelay backendRelay;
    private ScheduledTask backendRelayRefreshTask;
    private DiagnosticsService diagnosticsService;

    @Inject
    public LeavePulseVerifiedVelocityPlugin(ProxyServer proxy, Logger slf4j, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        // Falls back to a named SLF4J logger when none is injected.
        this.slf4j = slf4j != null ? slf4j : LoggerFactory.getLogger("LeavePulseAgent");
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The diagnostics configurer receives suppliers instead of values because none of these
        // fields is assigned yet. Each lambda reads the field when diagnostics run. Async work is
        // run as one-off tasks on Velocity's scheduler.
        VelocityBootstrap.RuntimeResult bootstrap = VelocityBootstrap.forPlugin(proxy, this, "LeavePulseAgent", dataDirectory)
            .slf4j(slf4j)
            .initLanguage(true)
            .bindLoggerLanguage(true)
            .setMessagesManager(true)
            .registerMessages(true)
            .addMagicUtilsMessages(true)
            .translations(VerifiedMessages::register)
            .enableCommands()
            .permissionPrefix("leavepulse")
            .asyncExecutor(runnable -> proxy.getScheduler().buildTask(this, runnable).schedule())
            .enableDiagnostics()
            .configureDiagnostics(VerifiedDiagnosticsSupport.registryConfigurer(
                () -> service,
                () -> whitelistService,
                () -> gameAuthService,
                () -> maintenanceController,
                () -> backendRelay
            ))
            .buildRuntime();
        runtime = bootstrap.runtime();
        platform = bootstrap.platform();
        configManager = bootstrap.configManager();
        magicLogger = bootstrap.logger();
        diagnosticsService = bootstrap.diagnosticsService();
        // Managed so the runtime closes the maintenance controller on shutdown.
        maintenanceController = runtime.manage("leavepulse.maintenance", new VelocityMaintenanceController(platform, proxy));

        MagicHttpClient gatewayCommandClient = runtime.resource(
            "leavepulse.http.gatewayCommands",
            MagicHttpClient.builder(platform, configManager).build()
        ).require();
        VelocityGatewayCommandHandler commandHandler = new VelocityGatewayCommandHandler(
            proxy,
            platform,
            magicLogger,
            bridgeState,
            motdOverride,
            faviconOverride,
            gatewayCommandClient,
            maintenanceController
        );
        // The listener gets the override holders plus a supplier for the maintenance ping text, so
        // each ping reads current state.
        proxy.getEventManager().register(this, new VelocityPingListener(
            commandHandler.getMotdOverride(),
            commandHandler.getFaviconOverride(),
            maintenanceController::currentPingDescription
        ));

        // Resolved once and reused for service start and placeholder registration.
        String pluginVersion = resolveVersion();
        service = runtime.manage("leavepulse.service", new LeavePulseService(runtime, magicLogger));
        // Look for the bStats config next to this plugin first, then relative to the working directory.
        Supplier<BStatsSnapshot> bStatsSupplier = () -> {
            // The data directory sits inside the plugins folder, so its parent is the plugins
            // directory. For example, .../plugins/leavepulse-agent gives
            // .../plugins/bStats/config.yml. A root path with no parent is used as is, and both
            // capitalizations are tried before the working-directory paths.
            Path pluginDir = dataDirectory.toAbsolutePath();
            Path pluginsDir = pluginDir.getParent() != null ? pluginDir.getParent() : pluginDir;
            return BStatsConfigReader.readFromCandidates(List.of(
                pluginsDir.resolve("bStats").resolve("config.yml"),
                pluginsDir.resolve("bstats").resolve("config.yml"),
                Path.of("plugins", "bStats", "config.yml"),
                Path.of("plugins", "bstats", "config.yml")
            ));
        };

        // Starting the service here is what makes getGatewayClient and getServerClient usable by
        // the code below. The "velocity" tag identifies the platform to the service.
        service.start(
            new VelocityMetricsProvider(
                proxy,
                includeFavicon::get,
                commandHandler.getMotdOverride()::get,
                commandHandler.getFaviconOverride()::get,
                playtime,
                bStatsSupplier,
                maintenanceController::isEnabled,
                maintenanceController::currentMessageText
            ),
            commandHandler,
            pluginVersion,
            "velocity"
        );

        // Team sync is set up only when the LuckPerms API class is on the classpath. It gets the
        // gateway client through a method reference, so each use reads the service's current
        // client.
        if (isLuckPermsAvailable()) {
            LuckPermsTeamSyncService teamSyncService = runtime.manage(
                "leavepulse.teamSync",
                new LuckPermsTeamSyncService(magicLogger, service::getGatewayClient, this)
            );
            commandHandler.setTeamSyncService(teamSyncService);
            teamSyncService.start();
        }
        minecraftToDiscordBridgeRelay = runtime.manage(
            "leavepulse.bridgeRelay",
            new MinecraftToDiscordBridgeRelay(platform, service, bridgeState)
        );
        minecraftToDiscordBridgeRelay.start();
        // The lifecycle relay shares playtime and bridgeState, so joins and quits feed both
        // metrics and the Discord bridge.
        runtime
            .manage("leavepulse.playerLifecycle", new PlatformPlayerLifecycleRelay(platform, service, playtime, bridgeState))
            .start();

        proxy.getEventManager().register(this, new VelocityMaintenanceListener(maintenanceController));
        proxy.getEventManager().register(this, new VelocityPlayerListener(bridgeState));
        VerifiedPlaceholders.register(service, pluginVersion);
        // Placeholders are static registrations, so an onClose hook removes them when the runtime
        // closes.
        runtime.onClose("leavepulse.placeholders", VerifiedPlaceholders::unregister);

        // With no config, the whitelist, game auth and backend relay are all skipped, and those
        // fields stay null.
        VerifiedConfig config = service.getConfig();
        if (config != null) {
            includeFavicon.set(config.getIngest().isIncludeFavicon());
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
            whitelistService = runtime.manage(
                "leavepulse.whitelistService",
                new WhitelistService(magicLogger, config, service::getGatewayClient)
            );
            VelocityWhitelistListener whitelistListener = new VelocityWhitelistListener(proxy, this, whitelistService, config);
            // A whitelist state change makes the listener re-check players who are already online.
            whitelistService.setStateChangeListener(whitelistListener::reconcileOnlinePlayers);
            whitelistService.start();
            commandHandler.setWhitelistService(whitelistService);
            proxy.getEventManager().register(this, whitelistListener);

            if (config.getGameAuth() != null && config.getGameAuth().isEnabled()) {
                // A dedicated managed scheduler runs auth timeouts and is closed with the runtime.
                // GameAuthService itself is not managed, so onProxyShutdown calls its shutdown()
                // explicitly. The gateway client is read eagerly here, which works only because
                // the service was started above.
                authScheduler = runtime.manage(
                    "leavepulse.authScheduler",
                    TaskSchedulers.newManagedScheduler("leavepulse-auth-timeout")
                );
                gameAuthService = new GameAuthService(magicLogger, service.getGatewayClient(), config, authScheduler.executor());
                VelocityGameAuthListener authListener = new VelocityGameAuthListener(proxy, this, gameAuthService);
                proxy.getEventManager().register(this, authListener);
            }

            // Runs only with a non-null config.
            initBackendRelay(config);
        }

        // Managed so the subscription ends when the runtime closes. A null or empty section set is
        // treated as "everything changed", so the backend relay is then reinitialized as well.
        runtime.manage(
            "leavepulse.configSubscription",
            configManager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
                includeFavicon.set(updated.getIngest().isIncludeFavicon());
                maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
                if (whitelistService != null) {
                    whitelistService.restart();
                }
                if (sections == null || sections.isEmpty() || sections.contains("backend_relay")) {
                    initBackendRelay(updated);
                }
            })
        );

        // Runs last so whitelistService and gameAuthService already hold their final values when
        // commands are built.
        registerCommands(bootstrap.commandRegistry());
        service.notifyBridgePowerEvent("power_on", "velocity");
        magicLogger.info("LeavePulseAgent enabled.");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Sent before the runtime closes, while the service can still reach the bridge.
        service.notifyBridgePowerEvent("power_off", "velocity");
        if (gameAuthService != null) {
            gameAuthService.shutdown();
        }
        // The refresh task lives on Velocity's scheduler rather than in the runtime, so it must be
        // cancelled here.
        if (backendRelayRefreshTask != null) {
            backendRelayRefreshTask.cancel();
            backendRelayRefreshTask = null;
        }
        backendRelay = null;
        if (runtime != null) {
            // Closes every component and resource registered with the runtime.
            runtime.close();
            runtime = null;
        }
        diagnosticsService = null;
        if (magicLogger != null) {
            magicLogger.info("LeavePulseAgent disabled.");
        }
    }

    // Called at startup and on each relevant config change. The previous refresh task is always
    // cancelled first so repeated calls never stack timers. An existing relay instance is kept and
    // only its mapping refreshed; a new one is built only when none exists.
    private void initBackendRelay(VerifiedConfig config) {
        if (backendRelayRefreshTask != null) {
            backendRelayRefreshTask.cancel();
            backendRelayRefreshTask = null;
        }
        VerifiedConfig.BackendRelay relayConfig = config.getBackendRelay();
        // A disabled or missing relay section detaches any existing relay from the service, and no
        // timer is scheduled.
        if (relayConfig == null || !relayConfig.isEnabled()) {
            if (backendRelay != null) {
                service.setBackendRelay(null);
                backendRelay = null;
            }
            return;
        }
        if (backendRelay == null) {
            MagicHttpClient serverClient = service.getServerClient();
            // Without a server client the relay stays null and no refresh timer is created. A
            // later config change will retry.
            if (serverClient == null) {
                magicLogger.warn("Backend relay: server HTTP client not available, skipping");
                return;
            }
            backendRelay = new VelocityBackendRelay(proxy, magicLogger, config, serverClient);
            service.setBackendRelay(backendRelay);
        }
        // Refresh failures are only logged, so a gateway error never aborts startup or the config
        // callback.
        backendRelay.refreshMapping().exceptionally(error -> {
            magicLogger.warn("Backend relay initial mapping refresh failed: " + error.getMessage());
            return null;
        });
        // A value of zero or less means only the one refresh above. For 30, the first repeat runs
        // 30 seconds after this call and then every 30 seconds.
        int intervalSeconds = relayConfig.getRefreshIntervalSeconds();
        if (intervalSeconds > 0) {
            backendRelayRefreshTask = proxy.getScheduler()
                .buildTask(this, () -> {
                    // The field is re-read on each run because a config change or shutdown may
                    // have cleared it.
                    if (backendRelay != null) {
                        backendRelay.refreshMapping().exceptionally(error -> {
                            magicLogger.warn("Backend relay mapping refresh failed: " + error.getMessage());
                            return null;
                        });
                    }
                })
                .repeat(intervalSeconds, TimeUnit.SECONDS)
                .delay(intervalSeconds, TimeUnit.SECONDS)
                .schedule();
        }
    }

    private void registerCommands(CommandRegistry commandRegistry) {
        // Without a registry, logger or platform, no commands are registered.
        if (commandRegistry == null || magicLogger == null || platform == null) {
            return;
        }
        LeavePulseCommand command = new LeavePulseCommand(platform, service, magicLogger);
        // The root command gets Velocity-specific names: leavepulsevelocity, with alias lpav in
        // place of lpa.
        command.withName("leavepulsevelocity").removeAlias("lpa").addAlias("lpav");
        // Diagnostics are passed as a supplier, so subcommands see the field's current value,
        // which becomes null after shutdown.
        VerifiedCommandSupport.attachRootUtilitySubCommands(command, magicLogger, commandRegistry::commandManager, () -> diagnosticsService);
        commandRegistry.registerCommand(command, "leavepulsevelocity");

        MaintenanceCommand maintenanceCommand = new MaintenanceCommand(platform, maintenanceController, magicLogger);
        maintenanceCommand.withName("maintenancevelocity");
        commandRegistry.registerCommand(maintenanceCommand, "maintenancevelocity");

        WhitelistCommand whitelistCommand = new WhitelistCommand(platform, whitelistService, magicLogger);
        // The whitelist command likewise drops wl for wlv.
        whitelistCommand.withName("whitelistvelocity").removeAlias("wl").addAlias("wlv");
        commandRegistry.registerCommand(whitelistCommand, "whitelistvelocity", "wlv");

        // The auth, register and change-PIN commands exist only when game auth was enabled at
        // startup.
        if (gameAuthService != null) {
            commandRegistry.registerCommand(new GameAuthCommand(platform, gameAuthService, magicLogger));
            commandRegistry.registerCommand(new RegisterCommand(platform, gameAuthService, magicLogger));
            commandRegistry.registerCommand(new ChangePinCommand(platform, gameAuthService, magicLogger));
        }
    }

    // Reads the version Velocity recorded for this plugin's container. It falls back to the same
    // literal as the @Plugin annotation when there is no proxy, no container or no declared
    // version.
    private String resolveVersion() {
        if (proxy == null) {
            return "0.12.2";
        }
        return proxy.getPluginManager()
            .fromInstance(this)
            .flatMap(container -> container.getDescription().getVersion())
            .map(Object::toString)
            .orElse("0.12.2");
    }

    private boolean isLuckPermsAvailable() {
        try {
            // Passing false loads nothing into static initialization; the check only tests whether
            // the class is visible to this plugin's class loader.
            Class.forName("net.luckperms.api.LuckPermsProvider", false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
