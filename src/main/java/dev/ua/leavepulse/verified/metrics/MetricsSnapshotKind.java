/*
 * Lists the snapshot kinds. MetricsExtras.base writes the lower-cased name, so FULL becomes
 * "full".
 */
package dev.ua.leavepulse.verified.metrics;

public enum MetricsSnapshotKind { FULL }
