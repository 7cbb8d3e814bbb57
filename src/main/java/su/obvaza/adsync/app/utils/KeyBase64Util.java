/*
 * Converts public keys to and from Base64 text of their X.509 encoding, and returns decoding
 * failures as a value instead of throwing them.
 */
package su.obvaza.adsync.app.utils;

import io.jbock.util.Either;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Writes an EC public key as Base64 of its X.509 encoding, and reads it back.
 */
public final class KeyBase64Util {

    private KeyBase64Util() {
    }

    public static String wrapKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * @return the key, or the reason the text is not an EC public key
     */
    public static Either<Exception, PublicKey> unwrapKey(String wrapped) {
        // Bad Base64 throws IllegalArgumentException and a null input throws NullPointerException;
        // both, like key-spec errors, come back as Either.left.
        try {
            byte[] encoded = Base64.getDecoder().decode(wrapped);
            // Asks the "BC" provider for the EC KeyFactory, so that provider must already be
            // registered; otherwise getInstance throws NoSuchProviderException, which is a
            // GeneralSecurityException and is returned as the left value.
            return Either.right(KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(encoded)));
        } catch (IllegalArgumentException | NullPointerException | GeneralSecurityException e) {
            return Either.left(e);
        }
    }
}
