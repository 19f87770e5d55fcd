/*
 * Collects challenge, scope, key and player identity values through chained setters; buildAndSign
 * then copies them into a fresh ProofSubmitRequest, stamps it with the current time and a random
 * nonce, and signs a canonical JSON string built from it. canonicalize produces that string by
 * placing the request's non-null fields in a key-sorted map and serializing it, so equal field
 * values always give identical bytes. The signature is computed last and is not itself part of the
 * canonical string, so every field meant to be covered must be assigned before canonicalize runs.
 */
package dev.ua.leavepulse.verified.crypto;

import dev.ua.leavepulse.verified.http.ProofSubmitRequest;
import dev.ua.leavepulse.verified.identity.IdentityObservation;
import dev.ua.theroer.magicutils.libs.jackson.databind.ObjectMapper;
import dev.ua.theroer.magicutils.libs.jackson.databind.SerializationFeature;

import java.security.PrivateKey;
import java.time.Instant;
import java.util.TreeMap;
import java.util.UUID;

public final class ProofEnvelopeBuilder {
    private static final String PROOF_SCHEMA_VERSION = "1";
    private static final String SIGNATURE_ALGORITHM = "Ed25519";
    /**
     * ORDER_MAP_ENTRIES_BY_KEYS also sorts the entries of any Map values nested in the envelope,
     * so their serialized order does not depend on the Map implementation handed in.
     */
    private static final ObjectMapper CANONICAL_MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    private String challengeId;
    /**
     * projectId and environmentId are primitives, so an unset one is 0 and is still written and
     * signed; domainId is boxed, so leaving it null drops the key from the canonical string.
     */
    private long projectId;
    private Long domainId;
    private long environmentId;
    private String keyId;

    /**
     * When null, the provider, namespace, track and name fields of the request stay unassigned,
     * and displayName has no fallback.
     */
    private IdentityObservation observation;
    private String canonicalPlayerId;
    private String displayName;
    private String sessionMode;

    public ProofEnvelopeBuilder challengeId(String challengeId) {
        this.challengeId = challengeId;
        return this;
    }

    public ProofEnvelopeBuilder projectId(long projectId) {
        this.projectId = projectId;
        return this;
    }

    public ProofEnvelopeBuilder domainId(Long domainId) {
        this.domainId = domainId;
        return this;
    }

    public ProofEnvelopeBuilder environmentId(long environmentId) {
        this.environmentId = environmentId;
        return this;
    }

    public ProofEnvelopeBuilder keyId(String keyId) {
        this.keyId = keyId;
        return this;
    }

    public ProofEnvelopeBuilder observation(IdentityObservation observation) {
        this.observation = observation;
        return this;
    }

    public ProofEnvelopeBuilder canonicalPlayerId(String canonicalPlayerId) {
        this.canonicalPlayerId = canonicalPlayerId;
        return this;
    }

    public ProofEnvelopeBuilder displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ProofEnvelopeBuilder sessionMode(String sessionMode) {
        this.sessionMode = sessionMode;
        return this;
    }

    /**
     * Each call builds a new request with its own timestamp and nonce, so repeated calls on one
     * builder yield different signatures; exceptions from canonicalize or ProofSigner.sign
     * propagate to the caller.
     */
    public ProofSubmitRequest buildAndSign(PrivateKey privateKey) throws Exception {
        ProofSubmitRequest request = new ProofSubmitRequest();
        request.challenge_id = challengeId;
        request.project_id = projectId;
        request.domain_id = domainId;
        request.environment_id = environmentId;
        request.key_id = keyId;
        request.proof_schema_version = PROOF_SCHEMA_VERSION;
        request.signature_algorithm = SIGNATURE_ALGORITHM;

        // Copy from observation
        if (observation != null) {
            request.identity_provider = observation.identityProvider();
            request.identity_namespace = observation.identityNamespace();
            request.identity_track = observation.identityTrack();
            request.raw_observed_name = observation.rawObservedName();
            request.logical_player_name = observation.logicalPlayerName();
            request.name_decoration_mode = observation.nameDecorationMode();
        }

        request.canonical_player_id = canonicalPlayerId;
        // An explicit displayName wins; otherwise the observation's logical name is used, e.g.
        // displayName unset and logicalPlayerName "Alex" gives display_name "Alex"; with neither,
        // it stays null and is left out of the signed form.
        request.display_name = displayName != null ? displayName
                : (observation != null ? observation.logicalPlayerName() : null);
        request.session_mode = sessionMode;

        // Timestamp and nonce
        request.observed_at = Instant.now().toString();
        // Both the ISO-8601 UTC timestamp on the previous line and this random UUID string are set
        // before canonicalize, so they are covered by the signature.
        request.nonce = UUID.randomUUID().toString();

        // Canonicalize and sign
        String canonical = canonicalize(request);
        // The canonical string was built before this assignment and canonicalize never adds a
        // signature key, so storing the result here does not change what was signed.
        request.signature = ProofSigner.sign(canonical, privateKey);

        return request;
    }

    /**
     * Canonicalize the proof envelope for signing.
     * Fields are sorted alphabetically and null values are excluded.
     */
    static String canonicalize(ProofSubmitRequest request) throws Exception {
        // The TreeMap orders keys by natural String order whatever the insertion order, e.g.
        // challenge_id "c1", environment_id 7 and project_id 3 serialize as
        // {"challenge_id":"c1","environment_id":7,"project_id":3}.
        TreeMap<String, Object> ordered = new TreeMap<>();

        // Only include non-null fields in sorted order
        putIfNotNull(ordered, "bridge_identity_metadata", request.bridge_identity_metadata);
        putIfNotNull(ordered, "canonical_player_id", request.canonical_player_id);
        putIfNotNull(ordered, "challenge_id", request.challenge_id);
        putIfNotNull(ordered, "display_name", request.display_name);
        putIfNotNull(ordered, "domain_id", request.domain_id);
        putIfNotNull(ordered, "environment_claims_version", request.environment_claims_version);
        ordered.put("environment_id", request.environment_id);
        putIfNotNull(ordered, "identity_namespace", request.identity_namespace);
        putIfNotNull(ordered, "identity_provider", request.identity_provider);
        putIfNotNull(ordered, "identity_track", request.identity_track);
        putIfNotNull(ordered, "key_id", request.key_id);
        putIfNotNull(ordered, "logical_player_name", request.logical_player_name);
        putIfNotNull(ordered, "name_decoration_mode", request.name_decoration_mode);
        putIfNotNull(ordered, "nonce", request.nonce);
        putIfNotNull(ordered, "observed_at", request.observed_at);
        ordered.put("project_id", request.project_id);
        putIfNotNull(ordered, "proof_schema_version", request.proof_schema_version);
        putIfNotNull(ordered, "provider_assertion_level", request.provider_assertion_level);
        putIfNotNull(ordered, "provider_claims", request.provider_claims);
        putIfNotNull(ordered, "provider_claims_normalized", request.provider_claims_normalized);
        putIfNotNull(ordered, "provider_claims_schema", request.provider_claims_schema);
        putIfNotNull(ordered, "raw_observed_name", request.raw_observed_name);
        putIfNotNull(ordered, "session_mode", request.session_mode);
        putIfNotNull(ordered, "signature_algorithm", request.signature_algorithm);

        // A default ObjectMapper writes compact JSON without whitespace; any change to this
        // mapper's settings changes the signed bytes.
        return CANONICAL_MAPPER.writeValueAsString(ordered);
    }

    private static void putIfNotNull(TreeMap<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
