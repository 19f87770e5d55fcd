package dev.ua.leavepulse.verified.whitelist;

/** Why a player is held back by the whitelist; an allowed player has no state (null). */
public enum WhitelistAccessState {
    NOT_WHITELISTED, DENIED, RESTRICTED;

    /** Wire entry state: "denied" -> DENIED, "restricted" -> RESTRICTED, anything else (allowed) -> null. */
    public static WhitelistAccessState fromWire(String state) {
        return "denied".equalsIgnoreCase(state) ? DENIED : "restricted".equalsIgnoreCase(state) ? RESTRICTED : null;
    }
}
