/*
 * Signs a string with an Ed25519 private key through the JCA Signature API and returns the 64-byte
 * signature as standard base64, which is 88 characters.
 */
package dev.ua.leavepulse.verified.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/** Ed25519 signatures over UTF-8 text, base64-encoded. */
public final class ProofSigner {
    private ProofSigner() {
    }

    public static String sign(String text, PrivateKey key) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        // A key that is not Ed25519 makes this throw InvalidKeyException, a
        // GeneralSecurityException.
        signer.initSign(key);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
