/*
 * Runs the enrollment and proof-submit HTTP clients against an in-process API server on a free
 * local port. The server and client are shared by all tests through static fields, set up once and
 * closed once. One test enrolls a fresh Ed25519 key, signs a proof with it and checks both
 * acceptance and the rejection that follows tampering. The other checks that error bodies from the
 * server reach the caller as the failure's message.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.leavepulse.standin.api.ApiStandIn;
import dev.ua.leavepulse.verified.crypto.ProofEnvelopeBuilder;
import dev.ua.leavepulse.verified.verification.*;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

class VerificationClientsTest {
    static ApiStandIn api;
    static MagicHttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // A null token means the server asks for no Authorization header.
        api = new ApiStandIn(null);
        api.start(0);
        client = MagicHttpClient.builder(null, null).baseUrl(api.baseUrl()).build();
    }

    @AfterAll
    static void stop() {
        client.close();
        api.stop();
    }

    /**
     * join wraps the client's failure in a CompletionException; the message compared is the
     * cause's, which carries the server's error text.
     */
    static String failure(CompletableFuture<?> future) {
        return assertThrows(CompletionException.class, future::join).getCause().getMessage();
    }

    @Test
    void enrolledKeySignsProofsTheApiAccepts() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        EnvironmentEnrollRequest enroll = new EnvironmentEnrollRequest();
        enroll.key_id = "k1";
        // The server decodes this base64 as an X.509 key spec, which is the format getEncoded
        // returns for a public key.
        enroll.public_key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        enroll.environment_kind = EnvironmentKind.INGRESS;
        EnvironmentEnrollResponse enrolled = new EnvironmentEnrollClient(client).enroll(enroll).join();
        assertTrue(enrolled.environment_id > 0);
        // Checks that the enum went on the wire in its lower-case form, not as the Java constant
        // name.
        assertTrue(api.requests().stream().anyMatch(r -> r.body().contains("\"environment_kind\":\"ingress\"")));

        ProofSubmitClient submit = new ProofSubmitClient(client);
        ProofSubmitRequest proof = new ProofEnvelopeBuilder().keyId("k1").projectId(7)
                .environmentId(enrolled.environment_id).displayName("Ålice").buildAndSign(keys.getPrivate());
        ProofSubmitResponse accepted = submit.submit(proof).join();
        assertEquals(DecisionOutcome.ACCEPT_PROJECT_POSSESSION, accepted.outcome);
        assertEquals(ProofState.POSSESSION_PROVEN, accepted.proof_state);
        // Changing a signed field after signing must make the server reject the same envelope with
        // a signature mismatch.
        proof.display_name = "Mallory";
        assertEquals("signature mismatch", failure(submit.submit(proof)));
    }

    @Test
    void errorBodiesBecomeTheFailureMessage() {
        // An empty request has no public key, so the server's 422 detail text becomes the failure
        // message.
        assertEquals("public_key is required", failure(new EnvironmentEnrollClient(client).enroll(new EnvironmentEnrollRequest())));
        ProofSubmitRequest proof = new ProofSubmitRequest();
        proof.key_id = "unknown";
        // A signature must be present for the server to reach the key lookup; with a key id that
        // was never enrolled, it answers 404 with the title Unknown key.
        proof.signature = "AA==";
        assertEquals("Unknown key", failure(new ProofSubmitClient(client).submit(proof)));
    }
}
