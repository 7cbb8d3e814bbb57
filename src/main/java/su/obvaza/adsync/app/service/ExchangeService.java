/*
 * Manages the device's sync connection. connect registers with the server and stores the returned
 * identity; start builds a CommunicationChannel with responders for hash tables, file removal,
 * block metadata and file upload, all rooted at the sync directory. The channel field is the
 * shared state and is non-null only while running: start does nothing when a channel exists or
 * when the device id or host is unset, and stop closes and clears it. connect calls stop first and
 * start in a finally block, so the service resumes with whatever settings are stored by then. The
 * after-sync action runs at start and after each uploaded file.
 */
package su.obvaza.adsync.app.service;

import io.jbock.util.Either;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.adsync.app.core.WorkDirRotator;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.crypto.ProofCalculator;
import su.obvaza.adsync.app.exchange.AfterSyncAction;
import su.obvaza.adsync.app.exchange.CommunicationChannel;
import su.obvaza.adsync.app.exchange.HashTableResponder;
import su.obvaza.adsync.app.exchange.Registrator;
import su.obvaza.adsync.app.exchange.RemoveFsResponder;
import su.obvaza.adsync.app.exchange.RouterMatcher;
import su.obvaza.adsync.app.exchange.UploadFileResponder;
import su.obvaza.adsync.app.exchange.UploadMetadataResponder;
import su.obvaza.adsync.app.model.HomeDirectory;

public class ExchangeService {

    private final static Logger log = LoggerFactory.getLogger(ExchangeService.class);

    /**
     * Контекст шифрования для коммуникатора
     */
    private final CryptoContext cryptoContext;
    /**
     * Рабочая папка приложения
     */
    private final HomeDirectory homeDirectory;

    /**
     * Действие после синхронизации
     */
    private volatile AfterSyncAction afterSyncAction;

    /**
     * Управляет синхронизацией файлов
     */
    private volatile CommunicationChannel channel;

    public ExchangeService(CryptoContext cryptoContext, HomeDirectory homeDirectory) {
        this.cryptoContext = cryptoContext;
        this.homeDirectory = homeDirectory;
    }

    /**
     * Регистрация на сервере. Рабочий процесс приложения останавливается до завершения.
     * @return идентификатор устройства или ошибка подключения
     */
    public Either<ConnectionError, String> connect(String deviceId, String host, int port, String devName, DeviceType deviceType) {
        try {
            // Stopping first means registration never runs while an old channel is open; the
            // finally block restarts the service even when registration fails or throws.
            stop();
            var reg = new Registrator(cryptoContext);
            var result = reg.registration(deviceId, host, port, "/ads/api", devName, deviceType);
            // Maps each registration error to a ConnectionError; an error of any kind not listed
            // here becomes UnknownError.
            return result.fold(err -> {
                if (err instanceof Registrator.RegistrationError.ServerAccessError) {
                    return Either.left(new ConnectionError.ServerNoAvailable());
                } else if (err instanceof Registrator.RegistrationError.SecretExchangeError) {
                    return Either.left(new ConnectionError.KeyError());
                } else if (err instanceof Registrator.RegistrationError.AlreadyExistError) {
                    // On AlreadyExistError the given device id is returned, and no properties are
                    // stored.
                    return Either.right(deviceId);
                } else if (err instanceof Registrator.RegistrationError.LicenceRestrict) {
                    return Either.left(new ConnectionError.LicenceLimit());
                }
                return Either.left(new ConnectionError.UnknownError());
            }, id -> {
                // Stored before the start in the finally block runs, so after a first successful
                // registration start finds both the id and the host and opens a channel. The port
                // is not stored here; start reads the sync port from the settings.
                homeDirectory.getProperties().setDeviceId(id);
                homeDirectory.getProperties().setCsHost(host);
                // Writes the "deviceName" key directly, the same key that setName in DsProperties
                // uses.
                homeDirectory.getProperties().setProperty("deviceName", devName);
                return Either.right(id);
            });
        } finally {
            start();
        }
    }

    /**
     * Запускает сервис обмена файлами
     */
    public ExchangeService start() {
        // Makes start idempotent: a second call while a channel exists returns without building
        // another one.
        if (channel != null) {
            return this;
        }
        String devId = homeDirectory.getProperties().getDeviceId();
        String host = homeDirectory.getProperties().getCsHost();
        // Without a stored id and host the device is not registered, so the service stays stopped
        // and connectionState keeps reporting CLOSED.
        if (devId == null || host == null) {
            return this;
        }
        WorkDirRotator workDirRotator = new WorkDirRotator(homeDirectory);
        // The action runs once against the current work directory before the channel opens, so the
        // state from an earlier sync is applied at startup.
        if (this.afterSyncAction != null) {
            this.afterSyncAction.execute(workDirRotator.getCurrentWorkDir());
        }

        var responders = new RouterMatcher();
        responders.registrationResponder(new HashTableResponder(homeDirectory.getSyncDir()));
        responders.registrationResponder(new RemoveFsResponder(homeDirectory.getSyncDir()));
        responders.registrationResponder(new UploadMetadataResponder(homeDirectory.getSyncDir()));
        // After each upload the rotator learns the synced path before the action runs, so the
        // action sees the work directory as onSync left it. afterSyncAction is read when the
        // callback runs, so a later afterSync call takes effect without a restart.
        responders.registrationResponder(new UploadFileResponder(homeDirectory.getSyncDir(), (syncPath) -> {
            workDirRotator.onSync(syncPath);

            if (afterSyncAction != null) {
                afterSyncAction.execute(workDirRotator.getCurrentWorkDir());
            }
        }));
        channel = new CommunicationChannel(devId,
                new ProofCalculator(cryptoContext.extractKey()), responders);
        int port;
        try {
            // A non-numeric sync port such as "70a0" is logged and replaced by 7000, the same
            // value the getter returns when the key is absent.
            port = Integer.valueOf(homeDirectory.getProperties().getSyncPort());
        } catch (NumberFormatException e) {
            log.error("Sync port incorrect {}. Use 7000", homeDirectory.getProperties().getSyncPort());
            port = 7000;
        }
        channel.connect(host, port);
        return this;
    }

    /**
     * Останавливает сервис обмена файлами
     */
    public ExchangeService stop() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        return this;
    }

    /**
     * Перезапуск коммуникатора с текущим контекста крпитографии
     */
    public ExchangeService restart() {
        // Stop then start rebuilds the responders, the rotator and the channel from the current
        // settings and crypto context.
        stop();
        start();
        return this;
    }

    /**
     * @return текущее состояние соединения с сервером синхронизации.
     * Если коммуникатор не инициализирован или закрыт, то возвращает CLOSED.
     */
    public CommunicationChannel.ConnectionState connectionState() {
        // CLOSED also covers a service that was never started and one whose start found no stored
        // id or host.
        if (channel == null) {
            return CommunicationChannel.ConnectionState.CLOSED;
        } else {
            return channel.getState();
        }
    }

    /**
     * Устанавливает действие, выполняемое после закрузки каждого файла на устройство
     */
    public ExchangeService afterSync(AfterSyncAction afterSyncAction) {
        // Takes effect at the next start and at the next upload callback of a running channel.
        this.afterSyncAction = afterSyncAction;
        return this;
    }

    /**
     * Свойство ошибки подключения
     */
    @FunctionalInterface
    public interface ConnectionError {
        /**
         * Returns the user-facing message, in Russian; each nested class is one fixed error kind
         * that connect returns on its left side.
         */
        String ruMsg();
        class ServerNoAvailable implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Сервер не доступен";
            }
        }
        class KeyError implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Не удалось согласовать ключи";
            }
        }
        class UnknownError implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Не удалось подключить";
            }
        }
        class LicenceLimit  implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Подключение отклонено\nПроверьте лицензию сервера";
            }
        }
    }
}
