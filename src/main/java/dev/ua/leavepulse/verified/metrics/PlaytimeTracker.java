package dev.ua.leavepulse.verified.metrics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts play sessions and their time since start-up. */
public final class PlaytimeTracker {
    private final Map<UUID, Long> active = new ConcurrentHashMap<>();
    private final AtomicLong sessions = new AtomicLong();
    private final AtomicLong finishedMillis = new AtomicLong();

    /** Starts a session; a second join without a quit is ignored. */
    public void onJoin(UUID id) {
        if (active.putIfAbsent(id, System.currentTimeMillis()) == null) {
            sessions.incrementAndGet();
        }
    }

    public void onQuit(UUID id) {
        Long start = active.remove(id);
        if (start != null) {
            finishedMillis.addAndGet(System.currentTimeMillis() - start);
        }
    }

    /** Sessions started, total seconds played (open sessions included) and open sessions. */
    public void appendExtras(Map<String, Object> extras) {
        long now = System.currentTimeMillis();
        long millis = finishedMillis.get() + active.values().stream().mapToLong(start -> now - start).sum();
        extras.put("playtime_sessions_total", sessions.get());
        extras.put("playtime_seconds_total", millis / 1000);
        extras.put("playtime_active_sessions", active.size());
    }
}
