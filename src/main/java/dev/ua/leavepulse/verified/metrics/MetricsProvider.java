package dev.ua.leavepulse.verified.metrics;

/** Source of the proxy's own metrics point. */
public interface MetricsProvider {
    MetricsSnapshot snapshot();

    MetricsSnapshot snapshot(MetricsSnapshotKind kind);
}
