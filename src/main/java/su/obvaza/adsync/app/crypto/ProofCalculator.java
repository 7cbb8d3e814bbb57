/*
 * Turns a challenge into a proof by AES-GCM encryption under the given secret key's bytes.
 */
package su.obvaza.adsync.app.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class ProofCalculator {

    private static final int GCM_TAG_LENGTH = 16;

    private static final byte[] FIXED_IV = new byte[12];
    /**
     * The tag length is given in bits: 16 << 3 = 128.
     */
    private static final GCMParameterSpec IV = new GCMParameterSpec(GCM_TAG_LENGTH<<3, FIXED_IV);

    private final SecretKey secretKey;

    public ProofCalculator(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    @SneakyThrows
    public byte[] calculate(byte[] inputHash) {
        Cipher encryptCipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getEncoded(), "AES"), IV);
        // The output is the ciphertext followed by the 16-byte tag, so a 32-byte input gives 48
        // bytes.
        return encryptCipher.doFinal(inputHash);
    }

}
