/*
 * Keeps one secret key in a password-protected BKS key store file. open either creates and writes
 * an empty store or loads the existing one. save puts the key under the fixed alias AD_SYNC and
 * rewrites the whole file, and get reads it from the in-memory store. The BC provider must already
 * be registered, as BouncyCastleInitializer.load does, or the KeyStore lookup fails.
 */
package su.obvaza.adsync.app.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossPlatformStorage {

    private static final String ALIAS = "AD_SYNC";

    private static final Logger log = LoggerFactory.getLogger(CrossPlatformStorage.class);

    private final KeyStore keyStore;

    private final File keyStoreFile;

    private final char[] password;

    public CrossPlatformStorage(KeyStore keyStore, File keyStoreFile, char[] password) {
        this.keyStore = keyStore;
        this.keyStoreFile = keyStoreFile;
        this.password = password;
    }

    @SneakyThrows
    public static CrossPlatformStorage open(Path keyStoreFile, String keyStorePassword) {
        KeyStore keyStore;
        File file = keyStoreFile.toFile();
        char[] keyStorePasswordChars = keyStorePassword.toCharArray();
        if(!file.exists()) {
            log.info("Key storage doe not exist");
            keyStore = KeyStore.getInstance("BKS", "BC");
            keyStore.load(null, null);
            try(FileOutputStream outputStream = new FileOutputStream(file)) {
                keyStore.store(outputStream, keyStorePasswordChars);
            }
            log.info("New key storage created");
        } else {
            keyStore = KeyStore.getInstance("BKS", "BC");
            try(FileInputStream inputStream = new FileInputStream(keyStoreFile.toFile())) {
                keyStore.load(inputStream, keyStorePasswordChars);
            }
            log.info("Key storage loaded");
        }
        return new CrossPlatformStorage(keyStore, keyStoreFile.toFile(), keyStorePasswordChars);
    }

    @SneakyThrows
    public void save(SecretKey key) {
        KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(key);
        // The store password also protects the entry, and because there is only one alias, each
        // save replaces the previous key.
        KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection(password);
        keyStore.setEntry(ALIAS, secretKeyEntry, protectionParameter);
        try(FileOutputStream fileOutputStream = new FileOutputStream(keyStoreFile)) {
            keyStore.store(fileOutputStream, password);
        }
        log.info("Secret is safe");
    }

    @SneakyThrows
    public SecretKey get() {
        KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection(password);
        // Before any save there is no entry, so getEntry returns null and this line fails with a
        // NullPointerException.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, protectionParameter);
        return secretKeyEntry.getSecretKey();
    }

}
