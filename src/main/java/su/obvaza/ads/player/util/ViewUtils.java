/*
 * Static input checks that return a ValidationResult with a Russian error message on failure, plus
 * registration of the BouncyCastle provider.
 */
package su.obvaza.ads.player.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import su.obvaza.ads.player.validaton.ValidationResult;

public class ViewUtils {

    public static ValidationResult validateRequiredField(String input) {
        if (input.isBlank()) {
            return new ValidationResult(false, "Поле обязательно для заполнения");
        }
        return new ValidationResult(true, null);
    }

    public static ValidationResult validatePort(String input) {
        if (input.isBlank()) {
            return new ValidationResult(false, "Поле обязательно для заполнения");
        }

        try {
            // Example: 8080 passes, 0 or 70000 fail the range check, and abc or " 80" fail
            // parsing.
            int port = Integer.parseInt(input);
            if (port < 1 || port > 65535) {
                return new ValidationResult(false, "Порт должен быть от 1 до 65535");
            }
        } catch (NumberFormatException e) {
            return new ValidationResult(false, "Некорректный порт");
        }

        return new ValidationResult(true, null);
    }

    public static void initBC() {
        // Removing any provider named BC first lets the bundled one be added.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }
}
