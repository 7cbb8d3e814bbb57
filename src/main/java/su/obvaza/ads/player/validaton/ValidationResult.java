/*
 * Pairs a pass or fail flag with an error message, which is null on success.
 */
package su.obvaza.ads.player.validaton;

public record ValidationResult(boolean result, String error) {
}
