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

    /** Language, messages, permission and executor settings are accepted and unused; diagnostics and commands are opt-in. */
    public static final class Builder {
        private final ProxyServer proxy;
        private final Object plugin;
        private final String name;
        private final Path dataDirectory;
        private boolean commands;
        private boolean diagnostics;
        private Logger slf4j;
        private Consumer<Messages> translations = messages -> { };
        private Consumer<DiagnosticsService> diagnosticsConfigurer = service -> { };

        private Builder(ProxyServer proxy, Object plugin, String name, Path dataDirectory) {
            this.proxy = proxy;
            this.plugin = plugin;
            this.name = name;
            this.dataDirectory = dataDirectory;
        }

        public Builder slf4j(Logger logger) { slf4j = logger; return this; }
        public Builder initLanguage(boolean value) { return this; }
        public Builder bindLoggerLanguage(boolean value) { return this; }
        public Builder setMessagesManager(boolean value) { return this; }
        public Builder registerMessages(boolean value) { return this; }
        public Builder addMagicUtilsMessages(boolean value) { return this; }
        public Builder translations(Consumer<Messages> consumer) { translations = consumer; return this; }
        public Builder enableCommands() { commands = true; return this; }
        public Builder permissionPrefix(String prefix) { return this; }
        public Builder asyncExecutor(Executor executor) { return this; }
        public Builder enableDiagnostics() { diagnostics = true; return this; }
        public Builder configureDiagnostics(Consumer<DiagnosticsService> c) { diagnosticsConfigurer = c; return this; }

        public RuntimeResult buildRuntime() {
            LoggerCore logger = new LoggerCore(slf4j != null ? slf4j : LoggerFactory.getLogger(name));
            ConfigManager configManager = new ConfigManager(dataDirectory, logger);
            translations.accept(new Messages());
            DiagnosticsService service = diagnostics ? new DiagnosticsService() : null;
            if (service != null) {
                diagnosticsConfigurer.accept(service);
            }
            Platform platform = new VelocityPlatform(proxy, plugin);
            return new RuntimeResult(new MagicRuntime(platform, configManager, logger, dataDirectory), platform, configManager,
                logger, service, commands ? new CommandRegistry(proxy) : null);
        }
    }
}
