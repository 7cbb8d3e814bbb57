/*
 * Holds the application's working paths: a root directory, its sync subdirectory, the key storage
 * file path and the settings loaded from the root's properties file. The single-path constructor
 * builds this layout on disk, creating missing directories and the properties file. The
 * four-argument constructor stores the given values as they are and does not touch the disk.
 */
package su.obvaza.adsync.app.model;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Содержит относительный путь к рабочим файлам
 */
public class HomeDirectory {

    private final static Logger log = LoggerFactory.getLogger(HomeDirectory.class);
    /**
     * rootPath
     */
    private final Path rootDir;
    /**
     * Каталог синхронизации rootPath/syncDir
     */
    private final Path syncDir;
    /**
     * rootPath/keyStorage
     */
    private final Path keyStorageFile;
    /**
     * rootPath/properties
     */
    private final DsProperties properties;

    /**
     * The argument order puts syncDir before rootDir.
     */
    public HomeDirectory(Path syncDir, Path rootDir, Path keyStorageFile, DsProperties properties) {
        this.syncDir = syncDir;
        this.rootDir = rootDir;
        this.keyStorageFile = keyStorageFile;
        this.properties = properties;
    }

    /**
     * @return каталог синхронизации файлов rootPath/syncDir
     */
    public Path getSyncDir() {
        return syncDir;
    }

    /**
     * @return корневой каталог rootPath
     */
    public Path getRootDir() {
        return rootDir;
    }

    public Path getKeyStorageFile() {
        return keyStorageFile;
    }

    public DsProperties getProperties() {
        return properties;
    }

    /**
     * Конструктор
     * @param rootPath корневой путь. Может отсутствовать
     */
    public HomeDirectory(Path rootPath) {
        // mkdirs also creates any missing parent directories of the root.
        if (!rootPath.toFile().exists()) {
            log.info("Create home directory {}", rootPath.toAbsolutePath());
            rootPath.toFile().mkdirs();
        }
        File syncDir = rootPath.resolve("syncDir").toFile();
        if (!syncDir.exists()) {
            log.info("Create sync directory {}", syncDir.getAbsolutePath());
            syncDir.mkdirs();
        }

        this.rootDir = rootPath;
        this.syncDir = syncDir.toPath();
        // Only the path is computed here; the key storage file itself is not created.
        this.keyStorageFile = rootPath.resolve("keyStorage");
        // Creates the properties file if it is absent and loads it, throwing IllegalStateException
        // if that fails.
        this.properties = new DsProperties(rootPath.resolve("properties"));
    }
}
