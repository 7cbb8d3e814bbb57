/*
 * Runs ECDH between the local private key and a peer's public key and saves the agreement result
 * as a key in CrossPlatformStorage, from which extractKey later reads it back. generateKeyPair
 * supplies 256-bit EC key pairs from the BC provider for this exchange. createSharedSecret must
 * have run, in this or an earlier session with the same store, before extractKey returns anything.
 */
package su.obvaza.adsync.app.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoContext {

    private static final Logger log = LoggerFactory.getLogger(CryptoContext.class);

    private final CrossPlatformStorage store;

    public CryptoContext(CrossPlatformStorage store) {
        this.store = store;
    }

    @SneakyThrows
    public void createSharedSecret(PrivateKey privateKey, PublicKey publicKey) {
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "BC");
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);
        byte[] sharedSecret = keyAgreement.generateSecret();
        SecretKey secretKey = new SecretKeySpec(sharedSecret, 0, sharedSecret.length, "EC");
        store.save(secretKey);
    }

    @SneakyThrows
    public KeyPair generateKeyPair() {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
        keyPairGenerator.initialize(256);
        return keyPairGenerator.generateKeyPair();
    }

    public SecretKey extractKey() {
        return this.store.get();
    }

}
