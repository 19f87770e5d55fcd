/*
 * Fetches team members from the gateway and mirrors each member's group into LuckPerms as an
 * inheritance node. sync posts to /team/members, and apply diffs the answer against the groups
 * this service granted before: it removes stale groups, adds current ones and remembers the new
 * map in given. given lives only in memory, so after a restart this service does not take back
 * groups it granted earlier. start runs a single sync and only logs a failure.
 */
package dev.ua.leavepulse.verified.team;

import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.types.InheritanceNode;

/** Gives team members (from the gateway) their group in LuckPerms; takes it back when they leave. */
public final class LuckPermsTeamSyncService implements AutoCloseable {
    record Member(String uuid, String name, String group) {}

    record Team(List<Member> members) {}

    private final LoggerCore logger;
    private final Supplier<MagicHttpClient> gateway;
    private final Map<UUID, String> given = new HashMap<>(); // group this service added, per member

    public LuckPermsTeamSyncService(LoggerCore logger, Supplier<MagicHttpClient> gateway, Object plugin) {
        this.logger = logger;
        this.gateway = gateway;
    }

    public void start() {
        sync().exceptionally(e -> {
            logger.warn("Team sync failed: " + e.getMessage());
            return 0;
        });
    }

    /** Completes with the number of members applied. */
    public CompletableFuture<Integer> sync() {
        MagicHttpClient client = gateway.get();
        // Returns a failed future instead of throwing, so start's exceptionally handler logs the
        // problem.
        if (client == null) return CompletableFuture.failedFuture(new IllegalStateException("gateway not configured"));
        return client.postJsonAsync("/team/members", Map.of(), Team.class).thenCompose(this::apply);
    }

    /**
     * synchronized keeps overlapping syncs from interleaving their reads and writes of given. The
     * lock covers building the diff and replacing given, not the completion of the LuckPerms
     * changes.
     */
    private synchronized CompletableFuture<Integer> apply(Team team) {
        UserManager users = LuckPermsProvider.get().getUserManager();
        Map<UUID, String> next = new HashMap<>();
        for (Member m : team.members() == null ? List.<Member>of() : team.members()) {
            // Members with no uuid or a blank group are skipped. A malformed uuid makes
            // UUID.fromString throw, which fails the sync before any change is queued. If a uuid
            // appears twice, the later group wins.
            if (m.uuid() != null && m.group() != null && !m.group().isBlank()) next.put(UUID.fromString(m.uuid()), m.group());
        }
        List<CompletableFuture<Void>> changes = new ArrayList<>();
        given.forEach((id, group) -> {
            // A group is removed only when the member is gone or now has a different group. For
            // example, given {A: vip} and next {A: staff}, vip is removed from A here and staff is
            // added below.
            if (!group.equals(next.get(id))) changes.add(users.modifyUser(id, u -> u.data().remove(node(group))));
        });
        // Every current member gets their group added on every sync, even when it is unchanged.
        next.forEach((id, group) -> changes.add(users.modifyUser(id, u -> u.data().add(node(group)))));
        // given is replaced right away, before the queued LuckPerms changes complete.
        given.clear();
        given.putAll(next);
        logger.info("Team sync: " + next.size() + " member(s)");
        // Completes with the member count once every change finishes. Any failed change fails the
        // returned future.
        return CompletableFuture.allOf(changes.toArray(CompletableFuture[]::new)).thenApply(v -> next.size());
    }

    private static InheritanceNode node(String group) {
        return InheritanceNode.builder(group).build();
    }

    @Override
    public void close() {
        // Nothing held open; granted groups stay in LuckPerms.
    }
}
