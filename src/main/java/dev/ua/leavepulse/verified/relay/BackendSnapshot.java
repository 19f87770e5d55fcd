/*
 * One backend's reading from BackendRelay.collect, keyed by the LeavePulse server id the relay
 * maps it to, with its player names, status texts and free-form extras.
 */
package dev.ua.leavepulse.verified.relay;

import java.util.List;
import java.util.Map;

public record BackendSnapshot(long serverId, int online, Integer maxPlayers, String version, String motd,
                              List<String> playerNames, boolean reachable, Map<String, Object> extra) {
}
