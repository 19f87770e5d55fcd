/*
 * Checks that a team_sync gateway command makes the plug-in read the team list from the API and
 * grant each member's group in the permissions store. A later sync takes the group away again once
 * the member is gone from the list.
 */
package dev.ua.leavepulse.verified.team;

import dev.ua.leavepulse.standin.proxy.StandInLuckPerms;
import dev.ua.leavepulse.verified.PluginHarness;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamSyncTest {
    @Test
    void syncGivesAndTakesBackGroups() {
        try (PluginHarness h = PluginHarness.start("")) {
            // Built the same way as offline-mode player ids, so the test knows the id without any
            // player joining.
            UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
            h.api.setTeam(List.of(Map.of("uuid", alice.toString(), "name", "Alice", "group", "admin")));
            String id = h.api.queueCommand("team_sync", Map.of());
            // The group can appear before the result is posted, so each is awaited separately.
            PluginHarness.await("admin given", () -> StandInLuckPerms.groupsOf(alice).contains("admin"));
            PluginHarness.await("result", () -> h.api.commandResults().containsKey(id));
            assertTrue(h.api.commandResults().get(id).contains("\"synced\":1"));
            h.api.setTeam(List.of());
            h.api.queueCommand("team_sync", Map.of());
            // The second sync's result is not read; only the removal of the group is awaited.
            PluginHarness.await("admin removed", () -> StandInLuckPerms.groupsOf(alice).isEmpty());
        }
    }
}
