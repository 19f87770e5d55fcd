// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.bootstrap;

import com.velocitypowered.api.proxy.ProxyServer;

import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.*;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityBootstrap {
    private VelocityBootstrap() { }

    public static Builder forPlugin(ProxyServer proxy, Object plugin, String name, Path dataDirectory) {
        return new Builder(proxy, plugin, name, dataDirectory);
    }

    public record RuntimeResult(MagicRuntime runtime, Platform platform, ConfigManager configManager, LoggerCore logger,
                                DiagnosticsService diagnosticsService, CommandRegistry commandRegistry) { }

    /** Language, messages, permission and executor settings are only stored; diagnostics and commands are opt-in. */
    public static final class Builder {
        private final ProxyServer proxy;
        private final Object plugin;
        private final String name;
        private final Path dataDirectory;
        private final Map<String, Object> settings = new HashMap<>();
        private Logger slf4j;
        private Consumer<Messages> translations = messages -> { };
        private Consumer<DiagnosticsService> diagnosticsConfigurer = service -> { };

        private Builder(ProxyServer proxy, Object plugin, String name, Path dataDirectory) {
            this.proxy = proxy;
            this.plugin = plugin;
            this.name = name;
            this.dataDirectory = dataDirectory;
        }

        private Builder set(String key, Object value) {
            settings.put(key, value);
            return this;
        }

        public Builder slf4j(Logger logger) { slf4j = logger; return this; }
        public Builder initLanguage(boolean value) { return set("initLanguage", value); }
        public Builder bindLoggerLanguage(boolean value) { return set("bindLoggerLanguage", value); }
        public Builder setMessagesManager(boolean value) { return set("setMessagesManager", value); }
        public Builder registerMessages(boolean value) { return set("registerMessages", value); }
        public Builder addMagicUtilsMessages(boolean value) { return set("addMagicUtilsMessages", value); }
        public Builder translations(Consumer<Messages> consumer) { translations = consumer; return this; }
        public Builder enableCommands() { return set("commands", true); }
        public Builder permissionPrefix(String prefix) { return set("permissionPrefix", prefix); }
        public Builder asyncExecutor(Executor executor) { return set("asyncExecutor", executor); }
        public Builder enableDiagnostics() { return set("diagnostics", true); }
        public Builder configureDiagnostics(Consumer<DiagnosticsService> c) { diagnosticsConfigurer = c; return this; }

        public RuntimeResult buildRuntime() {
            LoggerCore logger = new LoggerCore(slf4j != null ? slf4j : LoggerFactory.getLogger(name));
            ConfigManager configManager = new ConfigManager(dataDirectory, logger);
            translations.accept(new Messages());
            DiagnosticsService diagnostics = settings.containsKey("diagnostics") ? new DiagnosticsService() : null;
            if (diagnostics != null) {
                diagnosticsConfigurer.accept(diagnostics);
            }
            Platform platform = new VelocityPlatform(proxy, plugin);
            return new RuntimeResult(new MagicRuntime(platform, configManager, logger, dataDirectory), platform, configManager,
                logger, diagnostics, settings.containsKey("commands") ? new CommandRegistry(proxy) : null);
        }
    }
}
