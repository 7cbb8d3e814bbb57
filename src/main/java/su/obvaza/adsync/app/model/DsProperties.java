/*
 * Keeps key/value settings in a file. The constructor creates the file if it is absent and loads
 * it, and every setProperty call writes the whole property set back to that file at once. The
 * typed getters and setters use fixed keys, some with defaults that apply when the key is absent;
 * these defaults are never written to the file.
 */
package su.obvaza.adsync.app.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsProperties extends Properties {

    private final static Logger log = LoggerFactory.getLogger(DsProperties.class);

    private final File configFile;

    /**
     * Loading finishes before configFile is assigned; any I/O failure while creating or reading
     * the file aborts construction with IllegalStateException.
     */
    public DsProperties(Path propertiesFile) {
        try {
            File file = propertiesFile.toFile();
            if (!file.exists()) {
                file.createNewFile();
            }
            try (BufferedReader r = Files.newBufferedReader(propertiesFile)) {
                load(r);
            }
            this.configFile = file;
        } catch (IOException e) {
            log.error("Can not open or create property file by path {}. Check the access rights of the parent directory", propertiesFile.toAbsolutePath());
            throw new IllegalStateException("", e);
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        var out = super.setProperty(key, value);
        try (FileOutputStream os = new FileOutputStream(configFile)) {
            super.store(os, "Ad properties autosave");
            log.info("Property {} saved. New value {}", key, value);
            return out;
        } catch (IOException e) {
            log.error("Can not write to {}. Check the file existence and access rights", configFile.getAbsolutePath());
            throw new IllegalStateException("", e);
        }
    }

    public String getDeviceId() {
        return getProperty("deviceId");
    }

    public void setDeviceId(String deviceId) {
        setProperty("deviceId", deviceId);
    }

    public String getCsHost() {
        return getProperty("csHost");
    }

    public void setCsHost(String csHost) {
        setProperty("csHost", csHost);
    }

    public String getSyncPort() {
        // Falls back to "7000" when the key is missing; the value stays a string and callers parse
        // it.
        return getProperty("syncPort", "7000");
    }

    public void setSyncPort(String syncPort) {
        setProperty("syncPort", syncPort);
    }

    public String getMenuPassword() {
        // Returns an empty string, not null, when no password is stored.
        return getProperty("menuPassword", "");
    }

    public void setMenuPassword(String password) {
        setProperty("menuPassword", password);
    }

    public String getName() {
        // This getter and setter pair uses the key "deviceName", with "player-ads" as the default.
        return getProperty("deviceName", "player-ads");
    }

    public void setName(String name) {
        setProperty("deviceName", name);
    }

    public String getRestPort() {
        return getProperty("restPort");
    }

    public void setRestPort(String restPort) {
        setProperty("restPort", restPort);
    }
}
