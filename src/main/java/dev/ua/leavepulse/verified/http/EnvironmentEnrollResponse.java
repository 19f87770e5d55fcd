package dev.ua.leavepulse.verified.http;

/** The environment id to put into proofs signed with the enrolled key. */
public final class EnvironmentEnrollResponse {
    public long environment_id;
    public String key_id;
}
