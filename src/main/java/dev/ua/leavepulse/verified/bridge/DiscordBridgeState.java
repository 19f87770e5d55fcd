package dev.ua.leavepulse.verified.bridge;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Bridge settings from the gateway, the chat filter and the rules that stop messages looping back. */
public final class DiscordBridgeState {
    private static final long ECHO_WINDOW_MS = 3_000;
    private final LoopGuard loopGuard = new LoopGuard();
    private final Map<String, Relayed> relayed = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;
    private volatile Pattern blockedWords;
    private volatile String blockMessage = "";

    public LoopGuard loopGuard() {
        return loopGuard;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // True when the same key relayed the same text within the last 3 s.
    public boolean shouldSuppressMcToDiscordEcho(String key, String message) {
        Relayed last = relayed.get(key);
        return last != null && last.message.equals(message) && System.currentTimeMillis() - last.at < ECHO_WINDOW_MS;
    }

    public void rememberRelayed(String key, String message) {
        relayed.put(key, new Relayed(message, System.currentTimeMillis()));
    }

    // True when the message contains a blocked word (whole word, any case).
    public boolean shouldBlockMinecraftChat(String message) {
        Pattern pattern = blockedWords;
        return pattern != null && message != null && pattern.matcher(message).find();
    }

    public String minecraftChatFilterBlockMessage() {
        return blockMessage;
    }

    // Payload {enabled, blocked_words, block_message}; a missing value resets to its default.
    public void applySettings(Map<String, Object> payload) {
        enabled = !Boolean.FALSE.equals(payload.get("enabled"));
        List<String> words = payload.get("blocked_words") instanceof List<?> list ? list.stream()
                .filter(String.class::isInstance).map(word -> ((String) word).trim())
                .filter(word -> !word.isEmpty()).map(Pattern::quote).toList() : List.of();
        blockedWords = words.isEmpty() ? null : Pattern.compile(
                "(?iu)(?<![\\p{L}\\p{N}_])(?:" + String.join("|", words) + ")(?![\\p{L}\\p{N}_])");
        blockMessage = payload.get("block_message") instanceof String text ? text : "";
    }

    private record Relayed(String message, long at) {
    }

    /** Chat injected from Discord as a player; every hook checks it (not consumed) for 10 s. */
    public static final class LoopGuard {
        private static final long TTL_MS = 10_000;
        private final Map<String, Long> injected = new ConcurrentHashMap<>();

        public void markInjected(UUID player, String message) {
            long now = System.currentTimeMillis();
            injected.values().removeIf(until -> until < now);
            injected.put(player + "\n" + message, now + TTL_MS);
        }

        public boolean shouldSuppress(UUID player, String message) {
            Long until = injected.get(player + "\n" + message);
            return until != null && until >= System.currentTimeMillis();
        }
    }
}
