package dev.ua.leavepulse.verified.relay;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Reports backend servers behind a proxy as their own LeavePulse servers. */
public interface BackendRelay {
    /** One snapshot per mapped backend. */
    CompletableFuture<List<BackendSnapshot>> collect();

    /** Re-resolves which backend belongs to which LeavePulse server id. */
    CompletableFuture<Void> refreshMapping();

    int mappedCount();
}
