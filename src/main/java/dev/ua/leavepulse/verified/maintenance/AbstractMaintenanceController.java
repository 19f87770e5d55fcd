package dev.ua.leavepulse.verified.maintenance;

import dev.ua.theroer.magicutils.platform.Platform;

/** Maintenance state: while on, logins are blocked and the kick message is shown. */
public abstract class AbstractMaintenanceController<P, C> implements AutoCloseable {
    private final Platform platform;
    private volatile boolean enabled;
    private volatile String defaultText = "";
    private volatile C defaultKick;
    private volatile String customText;
    private volatile C customKick;

    protected AbstractMaintenanceController(Platform platform, C defaultKick) {
        this.platform = platform;
        this.defaultKick = defaultKick;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // The message given to enable, else the default one.
    public C currentKickMessage() {
        C custom = customKick;
        return custom != null ? custom : defaultKick;
    }

    // Text of the active message; "" while off.
    public String currentMessageText() {
        String custom = customText;
        return !enabled ? "" : custom != null ? custom : defaultText;
    }

    // Replaces the message used when maintenance is enabled without one.
    public void updateDefaultMessage(String text) {
        defaultText = text;
        defaultKick = renderMessage(text);
    }

    public boolean shouldBlock(P player) {
        return enabled;
    }

    // Turns maintenance on (a blank message means the default) and kicks online players on main.
    public void enable(String message) {
        boolean custom = message != null && !message.isBlank();
        customKick = custom ? renderMessage(message) : null;
        customText = custom ? message : null;
        enabled = true;
        C kick = currentKickMessage();
        platform.runOnMain(() -> onlinePlayers().forEach(player -> disconnect(player, kick)));
    }

    public void disable() {
        enabled = false;
        customText = null;
        customKick = null;
    }

    @Override
    public void close() {
    }

    protected abstract C renderMessage(String message);

    protected abstract Iterable<P> onlinePlayers();

    protected abstract void disconnect(P player, C message);
}
