/*
 * Carries bStats' enabled flag and server UUID from BStatsConfigReader into
 * MetricsExtras.appendBStats.
 */
package dev.ua.leavepulse.verified.metrics;

public record BStatsSnapshot(boolean enabled, String serverUuid) {
}
