/*
 * Builds the objects the player shares: asset properties, a home directory under the app files
 * directory, a crypto context over its key storage, an exchange service and a timeline. connect
 * either reuses the stored settings or connects through the exchange service, saving the settings
 * only on success.
 */
package su.obvaza.ads.player.connect;

import android.content.Context;

import io.jbock.util.Either;

import java.io.File;
import java.util.Properties;

import su.obvaza.ads.player.property.PropertyReader;
import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.exchange.CommunicationChannel;
import su.obvaza.adsync.app.model.HomeDirectory;
import su.obvaza.adsync.app.service.DeviceType;
import su.obvaza.adsync.app.service.ExchangeService;

public class AdSyncHandler {

    private final HomeDirectory homeDirectory;
    private final ExchangeService exchangeService;
    private final Properties properties;
    private final Timeline timeline;

    public AdSyncHandler(Context context) {
        PropertyReader propertyReader = new PropertyReader(context);
        // Properties must load first because the key storage password is read from them.
        properties = propertyReader.getProperties("app.properties");

        homeDirectory = new HomeDirectory(new File(context.getFilesDir(), "player-ads").toPath());
        var cryptoContext = new CryptoContext(CrossPlatformStorage.open(homeDirectory.getKeyStorageFile(), properties.getProperty("keyStorePassword")));
        exchangeService = new ExchangeService(cryptoContext, homeDirectory);
        timeline = new Timeline();
    }

    /**
     * Returns Right(deviceId) without contacting anything when an ID is given and the host and
     * REST port match the stored ones; alias and password are not compared. Otherwise it parses
     * restPort, which throws NumberFormatException for non-numeric text, and connects as an
     * Android device.
     */
    public Either<ExchangeService.ConnectionError, String> connect(String deviceId, String host, String restPort, String password, String alias) {
        // Check if we already have a connection state - reuse existing
        if (deviceId != null && homeDirectory.getProperties().getCsHost().equals(host)
                && homeDirectory.getProperties().getRestPort().equals(restPort)) {
            return Either.right(deviceId);
        }
        
        Either<ExchangeService.ConnectionError, String> res = exchangeService.afterSync(timeline::rebuild)
                .connect(deviceId, host, Integer.parseInt(restPort), alias, DeviceType.ANDROID);
        // A failed connect stores nothing, leaving the previous settings in place.
        if (res.isRight()) {
            homeDirectory.getProperties().setMenuPassword(password);
            homeDirectory.getProperties().setRestPort(restPort);
            homeDirectory.getProperties().setName(alias);
            homeDirectory.getProperties().setCsHost(host);
        }
        return res;
    }

    public HomeDirectory getHomeDirectory() {
        return homeDirectory;
    }

    public ExchangeService getExchangeService() {
        return exchangeService;
    }

    public Timeline getTimeline() {
        return timeline;
    }

    public CommunicationChannel.ConnectionState getExchangeState() {
        return exchangeService.connectionState();
    }
}
