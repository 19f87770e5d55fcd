/*
 * Checks that envelopes from ProofEnvelopeBuilder verify with Ed25519 over the canonical JSON of
 * the request. It also checks that canonicalize writes a sorted, compact form that leaves out
 * nulls and the signature. The verifies helper rebuilds the canonical text from the request's
 * current fields, so any edit made after signing changes the bytes being checked.
 */
package dev.ua.leavepulse.verified.crypto;

import dev.ua.leavepulse.verified.http.ProofSubmitRequest;
import dev.ua.leavepulse.verified.identity.IdentityObservation;
import dev.ua.leavepulse.verified.verification.*;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class ProofEnvelopeBuilderTest {
    /**
     * Rebuilds the canonical string from the request as it stands now and checks the stored base64
     * signature against those UTF-8 bytes; content that differs from what was signed makes verify
     * return false.
     */
    static boolean verifies(ProofSubmitRequest r, PublicKey key) throws Exception {
        Signature v = Signature.getInstance("Ed25519");
        v.initVerify(key);
        v.update(ProofEnvelopeBuilder.canonicalize(r).getBytes(StandardCharsets.UTF_8));
        return v.verify(Base64.getDecoder().decode(r.signature));
    }

    @Test
    void signedEnvelopeVerifiesUntilASignedFieldChanges() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Each edit touches a different field, and every one must be covered by the signature.
        // Each loop pass signs a fresh envelope first, so one edit cannot carry over into the next
        // check.
        List<Consumer<ProofSubmitRequest>> edits = List.of(r -> r.display_name = "Mallory", r -> r.project_id++,
                r -> r.identity_provider = IdentityProvider.OFFLINE, r -> r.nonce = "n", r -> r.domain_id = 9L);
        for (Consumer<ProofSubmitRequest> edit : edits) {
            ProofSubmitRequest r = new ProofEnvelopeBuilder().challengeId("c").projectId(3).environmentId(4).keyId("k")
                    .observation(new IdentityObservation(IdentityProvider.MOJANG, IdentityNamespace.JAVA_UUID,
                            IdentityTrack.JAVA_TRACK, "Alice", "Alice", NameDecorationMode.NONE))
                    .buildAndSign(keys.getPrivate());
            assertTrue(verifies(r, keys.getPublic()));
            edit.accept(r);
            assertFalse(verifies(r, keys.getPublic()));
        }
    }

    @Test
    void canonicalizeSortsKeysDropsNullsAndWritesWireEnums() throws Exception {
        ProofSubmitRequest r = new ProofSubmitRequest();
        r.key_id = "k";
        r.identity_provider = IdentityProvider.XBOX_LIVE;
        r.name_decoration_mode = NameDecorationMode.FLOODGATE_PREFIX;
        r.provider_claims = new LinkedHashMap<>();
        r.provider_claims.put("b", 1);
        r.provider_claims.put("a", 2);
        r.signature = "ignored";
        // Traces the rules: keys are in alphabetical order, fields left null are absent, unset
        // numbers are written as 0, and enums use their lower-case wire form. Nested map keys are
        // sorted too, so b then a becomes a then b, and the signature is dropped even though it is
        // set.
        assertEquals("{\"environment_id\":0,\"identity_provider\":\"xbox_live\",\"key_id\":\"k\","
                + "\"name_decoration_mode\":\"floodgate_prefix\",\"project_id\":0,\"provider_claims\":{\"a\":2,\"b\":1}}",
                ProofEnvelopeBuilder.canonicalize(r));
    }
}
