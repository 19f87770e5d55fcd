package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;

import java.util.UUID;

/** Platform-neutral whitelist rules: who may join, who may chat, who is kicked on reconcile. */
public abstract class AbstractWhitelistListener<P> {
    private final WhitelistService service;
    private final VerifiedConfig config;

    protected AbstractWhitelistListener(WhitelistService service, VerifiedConfig config) {
        this.service = service;
        this.config = config;
    }

    /** Null unless enabled and enforced; then the entry's state, or NOT_WHITELISTED without an entry. */
    private WhitelistAccessState access(P player) {
        WhitelistService.State state = service.state();
        if (!state.enabled() || !isScopeEnforced(state.scopeType())) return null;
        WhitelistService.Entry entry = state.find(playerId(player), playerName(player));
        return entry == null ? WhitelistAccessState.NOT_WHITELISTED : WhitelistAccessState.fromWire(entry.state());
    }

    /** Null when the player may join (allowed or restricted). */
    public WhitelistAccessState resolveJoinKickState(P player) {
        WhitelistAccessState state = access(player);
        return state == WhitelistAccessState.RESTRICTED ? null : state;
    }

    /** True (and the player is told) when a restricted player's chat must be denied. */
    public boolean handleChatRestriction(P player) {
        if (access(player) != WhitelistAccessState.RESTRICTED) return false;
        notifyRestricted(player, WhitelistAccessState.RESTRICTED);
        return true;
    }

    /** Disconnects every player who may no longer join. */
    public void reconcileOnlinePlayers(Iterable<P> players) {
        for (P player : players) {
            WhitelistAccessState state = resolveJoinKickState(player);
            if (state != null) disconnect(player, state);
        }
    }

    public String kickMessage(WhitelistAccessState state) {
        VerifiedConfig.Whitelist w = config.getWhitelist();
        return state == WhitelistAccessState.DENIED
                ? or(w == null ? null : w.getDeniedMessage(), "You are banned from this server's whitelist.")
                : or(w == null ? null : w.getKickMessage(), "You are not whitelisted on this server.");
    }

    public String restrictMessage(WhitelistAccessState state) {
        VerifiedConfig.Whitelist w = config.getWhitelist();
        return or(w == null ? null : w.getRestrictMessage(), "You are restricted and cannot chat here.");
    }

    private static String or(String text, String fallback) {
        return text == null || text.isBlank() ? fallback : text;
    }

    protected abstract boolean isScopeEnforced(String scopeType);

    protected abstract UUID playerId(P player);

    protected abstract String playerName(P player);

    protected abstract void disconnect(P player, WhitelistAccessState state);

    protected abstract void notifyRestricted(P player, WhitelistAccessState state);
}
