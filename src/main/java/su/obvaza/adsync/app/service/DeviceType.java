/*
 * Kinds of device passed to server registration.
 */
package su.obvaza.adsync.app.service;

public enum DeviceType {

    DESKTOP, ANDROID
}
