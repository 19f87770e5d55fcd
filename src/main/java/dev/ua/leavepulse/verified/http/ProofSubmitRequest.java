/*
 * The proof envelope that is posted to the API. Fields are declared in alphabetical order of their
 * keys, and Jackson writes each one under its own name.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.leavepulse.verified.verification.IdentityNamespace;
import dev.ua.leavepulse.verified.verification.IdentityProvider;
import dev.ua.leavepulse.verified.verification.IdentityTrack;
import dev.ua.leavepulse.verified.verification.NameDecorationMode;
import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonInclude;

import java.util.Map;

/** Signed proof envelope; every field but signature is signed (see ProofEnvelopeBuilder.canonicalize). Nulls are not sent. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ProofSubmitRequest {
    /**
     * Both provider_claims maps and the bridge metadata are nested JSON objects and are left out
     * when null.
     */
    public Map<String, Object> bridge_identity_metadata;
    public String canonical_player_id;
    public String challenge_id;
    public String display_name;
    /**
     * domain_id is a boxed Long and is dropped when null, whereas environment_id and project_id
     * are primitives, so they are always sent and are 0 when never set.
     */
    public Long domain_id;
    public String environment_claims_version;
    public long environment_id;
    public IdentityNamespace identity_namespace;
    public IdentityProvider identity_provider;
    public IdentityTrack identity_track;
    public String key_id;
    public String logical_player_name;
    public NameDecorationMode name_decoration_mode;
    public String nonce;
    public String observed_at;
    public long project_id;
    public String proof_schema_version;
    public String provider_assertion_level;
    public Map<String, Object> provider_claims;
    public Map<String, Object> provider_claims_normalized;
    public String provider_claims_schema;
    public String raw_observed_name;
    public String session_mode;
    public String signature_algorithm;
    public String signature;
}
