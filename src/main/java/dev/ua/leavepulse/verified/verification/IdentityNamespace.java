package dev.ua.leavepulse.verified.verification;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonCreator;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonValue;

/**
 * Canonical identity-namespace label used to scope a subject identifier.
 *
 * <p>Examples: {@code JAVA_UUID}, {@code BEDROCK_XUID}, {@code FLOODGATE_PLAYER_ID}.
 */
public enum IdentityNamespace {
    /**
     * The wire string, not the constant name, is what is serialized and parsed; keep each string
     * stable when renaming a constant.
     */
    JAVA_UUID("java_uuid"),
    BEDROCK_XUID("bedrock_xuid"),
    OFFLINE_UUID("offline_uuid"),
    FLOODGATE_PLAYER_ID("floodgate_player_id"),
    LOCAL_SUBJECT("local_subject"),
    UNKNOWN("unknown");

    private final String value;

    IdentityNamespace(String value) {
        this.value = value;
    }

    /** Returns the canonical wire / JSON string. */
    @JsonValue
    public String value() {
        return value;
    }

    /** Parses a wire string. Null or unknown strings map to {@link #UNKNOWN} rather than throwing. */
    @JsonCreator
    public static IdentityNamespace fromValue(String value) {
        if (value == null) return UNKNOWN;
        for (IdentityNamespace v : values()) {
            // The string "unknown" also matches UNKNOWN in this scan, so UNKNOWN round-trips
            // unchanged.
            if (v.value.equals(value)) return v;
        }
        return UNKNOWN;
    }
}
