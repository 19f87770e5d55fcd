/*
 * Links platform join and quit events to the playtime tracker and to bridge events. start
 * subscribes once to each event kind and keeps the returned handles. Each event updates playtime
 * and, only while DiscordBridgeState is enabled, sends a map of type, platform, player UUID and
 * name through LeavePulseService. close releases the handles and clears the list.
 */
package dev.ua.leavepulse.verified.lifecycle;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Feeds joins and quits to the playtime tracker and, while the bridge is on, to the gateway. */
public final class PlatformPlayerLifecycleRelay implements AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final PlaytimeTracker playtime;
    private final DiscordBridgeState state;
    private final List<AutoCloseable> hooks = new ArrayList<>();

    public PlatformPlayerLifecycleRelay(Platform platform, LeavePulseService service, PlaytimeTracker playtime,
                                        DiscordBridgeState state) {
        this.platform = platform;
        this.service = service;
        this.playtime = playtime;
        this.state = state;
    }

    /**
     * Each call adds new subscriptions, so calling start twice without close would handle every
     * event twice.
     */
    public void start() {
        hooks.add(platform.onPlayerJoin((id, name) -> {
            playtime.onJoin(id);
            send("join", id, name);
        }));
        hooks.add(platform.onPlayerQuit((id, name) -> {
            playtime.onQuit(id);
            send("quit", id, name);
        }));
    }

    private void send(String type, UUID id, String name) {
        if (state.isEnabled()) {
            // Map.of rejects null values, so a null name or platform would throw here instead of
            // sending.
            service.sendBridgeEvent(Map.of("type", type, "platform", service.getPlatform(),
                    "player_uuid", id.toString(), "player_name", name));
        }
    }

    @Override
    public void close() throws Exception {
        // If one hook's close throws, the later hooks stay open and the list is not cleared.
        for (AutoCloseable hook : hooks) {
            hook.close();
        }
        hooks.clear();
    }
}
