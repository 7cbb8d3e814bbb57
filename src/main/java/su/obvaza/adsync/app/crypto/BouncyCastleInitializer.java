/*
 * Registers the BouncyCastle provider in a static block; calling the empty load() makes sure that
 * block has run.
 */
package su.obvaza.adsync.app.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleInitializer {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void load() {}

}
