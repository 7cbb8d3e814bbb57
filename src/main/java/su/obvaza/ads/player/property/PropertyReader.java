/*
 * Loads a properties file from the app's assets into the single Properties object held by the
 * reader and returns it.
 */
package su.obvaza.ads.player.property;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyReader {

    private static final Logger log = LoggerFactory.getLogger(PropertyReader.class);

    private final Context context;
    private final Properties properties;

    public PropertyReader(Context context) {
        this.context = context;
        this.properties = new Properties();
    }

    public Properties getProperties(String fileName) {
        // Each call loads into the same object, so keys from earlier files stay. After an
        // IOException the error is logged and whatever was already loaded is returned.
        try (InputStream input = context.getAssets().open(fileName)) {
            properties.load(input);
        } catch (IOException e) {
            log.error("Failed to load properties from {}", fileName, e);
        }
        return properties;
    }
}
