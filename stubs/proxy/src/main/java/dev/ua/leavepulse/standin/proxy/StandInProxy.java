// Stand-in Velocity proxy (host part only): loads plug-ins, fires events, runs tasks, reads console lines from stdin.
package dev.ua.leavepulse.standin.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.*;
import com.velocitypowered.api.event.*;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.*;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.*;
import com.velocitypowered.api.scheduler.*;
import com.velocitypowered.api.util.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.*;

import net.kyori.adventure.audience.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.*;

/** Sending a message to the proxy broadcasts it to every player and the console. */
public final class StandInProxy implements ProxyServer, ForwardingAudience, EventManager, Scheduler, ProxyConfig, PluginManager {
    private static final Logger LOG = LoggerFactory.getLogger("proxy");
    private final Path root;
    private final Map<String, Backend> servers = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<String> chatLog = new CopyOnWriteArrayList<>();
    private final List<Container> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final StandInSource console = new StandInSource("console");
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "proxy-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final CommandManager commandManager = (alias, command, others) -> {
        commands.put(alias.toLowerCase(), command);
        Arrays.stream(others).forEach(a -> commands.put(a.toLowerCase(), command));
    };

    /** backends: name -> version text, in order; players join the first. Also registers the LuckPerms stand-in. */
    public StandInProxy(Path root, Map<String, String> backends) {
        this.root = root;
        backends.forEach((name, ver) -> servers.put(name.toLowerCase(), new Backend(new ServerInfo(name, null), ver)));
        StandInLuckPerms.install();
    }

    /** Args: backends as name=version text (default lobby=Paper 1.20.4). Stdin lines as in the usage text; EOF = stop. */
    public static void main(String[] args) throws IOException {
        Map<String, String> backends = new LinkedHashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            backends.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (backends.isEmpty()) {
            backends.put("lobby", "Paper 1.20.4");
        }
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath(), backends);
        proxy.loadPluginJars();
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] p = (line.trim() + "  ").split(" +", 3);
            try {
                switch (p[0]) {
                    case "join" -> proxy.join(p[1]);
                    case "chat" -> proxy.chat(p[1], p[2].trim());
                    case "cmd" -> proxy.command(p[1], p[2]);
                    case "quit" -> proxy.quit(p[1]);
                    case "ping" -> proxy.ping();
                    case "" -> { }
                    default -> out("usage: join <name> | chat <name> <text> | cmd <name|console> <line> | quit <name> | ping | stop");
                }
            } catch (RuntimeException e) {
                LOG.error(line, e);
            }
        }
        proxy.shutdown();
        System.exit(0);
    }

    static void out(String line) {
        System.out.println(line);
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    public Path pluginsDir() {
        return root.resolve("plugins");
    }

    /** Builds the plug-in with Guice and registers it as a listener; its data directory is pluginsDir/<id>. */
    public Object loadPlugin(Class<?> mainClass) {
        Plugin meta = mainClass.getAnnotation(Plugin.class);
        String name = meta.name().isEmpty() ? meta.id() : meta.name();
        Path dataDir = pluginsDir().resolve(meta.id());
        try {
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only these three bindings exist here. A plug-in that injects other Velocity types, such
        // as PluginContainer or EventManager, cannot be built, unlike under Velocity.
        Object instance = Guice.createInjector(b -> {
            b.bind(ProxyServer.class).toInstance(this);
            b.bind(Logger.class).toInstance(LoggerFactory.getLogger(name));
            b.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDir);
        }).getInstance(mainClass);
        plugins.add(new Container(meta, instance));
        register(instance, instance);
        return instance;
    }

    /** Loads, from each jar in plugins/, the class annotated with @Plugin (own class loader, parent = the proxy's). */
    public void loadPluginJars() throws IOException {
        File[] jars = pluginsDir().toFile().listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            try (JarFile file = new JarFile(jar)) {
                for (JarEntry e : Collections.list(file.entries())) {
                    String n = e.getName();
                    // Velocity finds the main class through the jar's velocity-plugin.json. Here
                    // each class file is searched for the @Plugin descriptor, and the first
                    // annotated class found is loaded.
                    if (n.endsWith(".class") && new String(file.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1)
                            .contains("Lcom/velocitypowered/api/plugin/Plugin;")) {
                        Class<?> type = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), true, loader);
                        if (type.isAnnotationPresent(Plugin.class)) {
                            loadPlugin(type);
                            break;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    }

    public void start() {
        fire(new ProxyInitializeEvent());
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
    }

    /** A denied login prints "[denied] name: reason" and returns an inactive player with kickReason() set. */
    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name);
        // Only LoginEvent and PostLoginEvent fire here. Velocity also fires PreLoginEvent and the
        // initial-server events. Here the player is placed on the first backend with no event.
        ResultedEvent.ComponentResult result = fire(new LoginEvent(player)).join().getResult();
        if (!result.isAllowed()) {
            player.kickReason = plain(result.getReasonComponent().orElse(null));
            out("[denied] " + name + ": " + player.kickReason);
            return player;
        }
        player.active = true;
        player.server = servers.values().iterator().next();
        players.add(player);
        out("[join] " + name + " -> " + player.server.getServerInfo().getName());
        fire(new PostLoginEvent(player));
        return player;
    }

    /** True if allowed; allowed chat is printed "[chat] name: text" and kept in chatLog() as "name: text". */
    public boolean chat(String name, String text) {
        StandInPlayer player = online(name);
        if (player == null || !fire(new PlayerChatEvent(player, text)).join().getResult().isAllowed() || !player.active) {
            return false;
        }
        chatLog.add(name + ": " + text);
        out("[chat] " + name + ": " + text);
        return true;
    }

    /** Runs a command line (leading '/' optional) as a player or "console"; true if a command ran. */
    public boolean command(String source, String line) {
        CommandSource src = "console".equalsIgnoreCase(source) ? console : online(source);
        String cmd = line.trim().replaceFirst("^/", "");
        if (src == null || !fire(new CommandExecuteEvent(src, cmd)).join().getResult().isAllowed()) {
            return false;
        }
        String[] parts = cmd.split(" +");
        // Only SimpleCommand is run here. Velocity also runs RawCommand and BrigadierCommand
        // registrations, which here answer "Unknown command."
        if (!(commands.get(parts[0].toLowerCase()) instanceof SimpleCommand command)) {
            src.sendMessage(Component.text("Unknown command."));
            return false;
        }
        command.execute(new Invocation(src, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
        return true;
    }

    public void quit(String name) {
        StandInPlayer player = online(name);
        if (player != null && leave(player)) {
            out("[quit] " + name);
        }
    }

    /** Fires ProxyPingEvent over the proxy's own ping, prints "[ping] description=<text> favicon=yes|no". */
    public ServerPing ping() {
        ServerPing ping = fire(new ProxyPingEvent(new ServerPing(new ServerPing.Version(765, "Velocity 3.3.0"),
            new ServerPing.Players(players.size(), 500), getMotd(), null))).join().getPing();
        out("[ping] description=" + plain(ping.getDescriptionComponent()) + " favicon=" + (ping.getFavicon().isPresent() ? "yes" : "no"));
        return ping;
    }

    public StandInPlayer player(String name) {
        return players.stream().filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A StandInSource (messages()). */
    public CommandSource console() {
        return console;
    }

    public List<String> chatLog() {
        return chatLog;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            out("[error] " + name + " is not online");
        }
        return player;
    }

    /** Removes an online player and fires DisconnectEvent; false if it was not online. */
    boolean leave(StandInPlayer player) {
        if (!players.remove(player)) {
            return false;
        }
        player.active = false;
        fire(new DisconnectEvent(player));
        return true;
    }

    /** Listeners: @Subscribe methods with one parameter; higher priority first, then registration order. */
    @Override
    public synchronized void register(Object plugin, Object listener) {
        for (Class<?> c = listener.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    handlers.add(new Handler(listener, m, m.getAnnotation(Subscribe.class).priority()));
                }
            }
        }
        handlers.sort(Comparator.comparingInt(h -> -h.priority()));
    }

    @Override
    public void unregisterListener(Object plugin, Object listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    /** Synchronous, on the caller's thread; a failing listener is logged and the rest still run. */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Handlers finish before an already completed future is returned. Velocity fires events
        // asynchronously, so code there cannot rely on the event being handled when fire returns.
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException e) {
                    LOG.error("Listener " + h.method() + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return CompletableFuture.completedFuture(event);
    }

    /** Tasks run on two daemon threads; a failing run is logged and a repeating task keeps its schedule. */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        long[] delayAndRepeat = new long[2];
        return new TaskBuilder() {
            @Override public TaskBuilder delay(long time, TimeUnit unit) { delayAndRepeat[0] = unit.toMillis(time); return this; }
            @Override public TaskBuilder repeat(long time, TimeUnit unit) { delayAndRepeat[1] = unit.toMillis(time); return this; }
            @Override
            public ScheduledTask schedule() {
                Runnable safe = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        LOG.error("Scheduled task failed", e);
                    }
                };
                long[] t = delayAndRepeat;
                Future<?> f = t[1] > 0 ? executor.scheduleAtFixedRate(safe, t[0], t[1], TimeUnit.MILLISECONDS)
                    : executor.schedule(safe, t[0], TimeUnit.MILLISECONDS);
                return () -> f.cancel(false);
            }
        };
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(players);
        all.add(console);
        return all;
    }

    @Override public Scheduler getScheduler() { return this; }
    @Override public EventManager getEventManager() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public CommandManager getCommandManager() { return commandManager; }
    @Override public ProxyConfig getConfiguration() { return this; }
    @Override public Optional<Player> getPlayer(UUID id) { return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().map(p -> p); }
    @Override public Optional<Player> getPlayer(String name) { return Optional.ofNullable(player(name)); }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players); }
    @Override public Collection<RegisteredServer> getAllServers() { return List.copyOf(servers.values()); }
    @Override public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name.toLowerCase())); }
    @Override public int getPlayerCount() { return players.size(); }
    @Override public ProxyVersion getVersion() { return new ProxyVersion("Velocity", "stand-in", "3.3.0"); }
    /**
     * These are fixed values here. Velocity takes the MOTD, the shown player limit and the favicon
     * from its configuration file.
     */
    @Override public int getShowMaxPlayers() { return 500; }
    @Override public Component getMotd() { return Component.text("A Velocity Server"); }
    @Override public Optional<Favicon> getFavicon() { return Optional.empty(); }
    @Override public Optional<PluginContainer> fromInstance(Object o) { return plugins.stream().filter(c -> c.instance() == o).findFirst().map(c -> c); }

    private record Handler(Object listener, Method method, short priority) { }

    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation { }

    private record Container(Plugin meta, Object instance) implements PluginContainer, PluginDescription {
        @Override public PluginDescription getDescription() { return this; }
        @Override public Optional<?> getInstance() { return Optional.of(instance); }
        @Override public String getId() { return meta.id(); }
        @Override public Optional<String> getName() { return Optional.of(meta.name()); }
        @Override public Optional<String> getVersion() { return Optional.of(meta.version()); }
    }

    /** A backend: ping() answers Version(765, version text), Players(connected, 100), "<name> backend". */
    final class Backend implements RegisteredServer {
        private final ServerInfo info;
        private final String version;

        Backend(ServerInfo info, String version) {
            this.info = info;
            this.version = version;
        }

        @Override public ServerInfo getServerInfo() { return info; }
        @Override public Collection<Player> getPlayersConnected() { return List.copyOf(players.stream().filter(p -> p.server == this).toList()); }
        @Override
        public CompletableFuture<ServerPing> ping() {
            // This is answered at once from fixed values and the proxy's player list. Velocity's
            // RegisteredServer.ping contacts the backend server.
            return CompletableFuture.completedFuture(new ServerPing(new ServerPing.Version(765, version),
                new ServerPing.Players(getPlayersConnected().size(), 100), Component.text(info.getName() + " backend"), null));
        }
    }
}
