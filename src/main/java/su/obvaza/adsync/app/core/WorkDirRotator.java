/*
 * Keeps two work directories and flips between them, so one holds the last validated copy of a
 * sync directory while the other is rebuilt. onSync hashes the sync directory's files and checks
 * them against its TF properties file. It then copies the directory into the non-current work
 * directory and only after that flips the workDirCurrent property. Which directory is current
 * lives only in the shared DsProperties, with work_dir_a as the default when unset, and
 * getCurrentWorkDir, workPathDirty and swapWorkDir all derive their answer from it.
 */
package su.obvaza.adsync.app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.adsync.app.exchange.XXHashCalculator;
import su.obvaza.adsync.app.model.DsProperties;
import su.obvaza.adsync.app.model.HomeDirectory;

public class WorkDirRotator {

    private static final String LINK_TO_A = "work_dir_a";
    private static final String LINK_TO_B = "work_dir_b";
    private static final String WORK_DIR_LINK = "workDirCurrent";

    private static final Logger log = LoggerFactory.getLogger(WorkDirRotator.class);

    private final Path workDirA;

    private final Path workDirB;

    private final Path supportDir;

    private final DsProperties properties;

    public WorkDirRotator(Path workDirA, Path workDirB, Path supportDir, DsProperties properties) {
        this.workDirA = workDirA;
        this.workDirB = workDirB;
        this.supportDir = supportDir;
        this.properties = properties;
    }

    /**
     * Places the three directories under the home root and creates the missing ones; the result of
     * mkdirs is not checked.
     */
    public WorkDirRotator(HomeDirectory homeDirectory) {
        this.workDirA = homeDirectory.getRootDir().resolve("workDirA");
        if(!workDirA.toFile().exists()) {
            workDirA.toFile().mkdirs();
        }
        this.workDirB = homeDirectory.getRootDir().resolve("workDirB");
        if(!workDirB.toFile().exists()) {
            workDirB.toFile().mkdirs();
        }
        this.supportDir = homeDirectory.getRootDir().resolve("supportDir");
        if(!supportDir.toFile().exists()) {
            supportDir.toFile().mkdirs();
        }
        this.properties = homeDirectory.getProperties();
    }

    /**
     * Returns the current work directory after the attempt: the new copy on success, or the
     * previous one after a failed check or an IOException.
     */
    public Path onSync(Path directory) {
        log.info("Starting a snapshot syncdir -> workdir");
        try {
            Map<String, String> currentHashTable = xxHash(directory);
            Properties transactionFile = new Properties();
            // TF keys must match the keys from xxHash exactly: paths relative to the sync
            // directory, written with the platform's separator.
            try(BufferedReader reader = Files.newBufferedReader(directory.resolve("TF"))) {
                transactionFile.load(reader);
            }
            // Snapshot only when every file hash matches the transaction file and no listed file is
            // missing
            if (currentHashTable.keySet().containsAll(transactionFile.stringPropertyNames()) && currentHashTable
                    .entrySet()
                    .parallelStream()
                    .noneMatch(entry -> {
                        // A file missing from TF gets a null hash here, which never matches, so an
                        // extra file blocks the snapshot just as a listed but missing file fails
                        // the containsAll check.
                        String tfHash = transactionFile.getProperty(entry.getKey(), null);
                        return !entry.getValue().equals(tfHash);
                    })) {
                // The flip comes only after the copy finishes, so if deleting or copying throws,
                // the current directory still points at the last good snapshot.
                Path dirty = workPathDirty();
                FileUtils.deleteDirectory(dirty.toFile());
                FileUtils.copyDirectory(directory.toFile(), dirty.toFile());
                swapWorkDir();
                log.info("Snapshot finished. Current workdir is " + getCurrentWorkDir().toAbsolutePath());
            } else {
                log.info("The sync directory is corrupted. There may have been an error during server sync. " +
                        "Snapshot creation has been delayed");
            }
        } catch(IOException e) {
            log.error("Aborted a snapshot. Can not read transaction file. Details: ", e);
        }
        return getCurrentWorkDir();
    }

    /**
     * Skips every file named TF at any depth; relative paths are unique, so toMap never meets a
     * duplicate key.
     */
    private Map<String, String> xxHash(Path directory) throws IOException {
        try (Stream<Path> pathStream = Files.walk(directory)) {
            return pathStream.filter(Files::isRegularFile)
                    .sorted()
                    .parallel()
                    .map(Path::toFile)
                    .filter(file -> !Objects.equals("TF", file.getName()))
                    .collect(Collectors.toMap(
                            file -> directory.relativize(file.toPath()).toString(),
                            XXHashCalculator::getXXHash
                    ));
        }
    }

    private Path workPathDirty() throws IOException {
        String property = properties.getProperty(WORK_DIR_LINK, LINK_TO_A);
        if(LINK_TO_A.equals(property)) {
            return workDirB;
        }
        return workDirA;
    }

    /**
     * Any value other than work_dir_a, even an unknown one, flips to work_dir_a.
     */
    private void swapWorkDir() throws IOException {
        String currentWorkDir = properties.getProperty(WORK_DIR_LINK, LINK_TO_A);
        properties.setProperty(WORK_DIR_LINK, LINK_TO_A.equals(currentWorkDir) ? LINK_TO_B : LINK_TO_A);
    }

    public Path getCurrentWorkDir() {
        String currentWorkDir = properties.getProperty(WORK_DIR_LINK, LINK_TO_A);
        if(LINK_TO_A.equals(currentWorkDir)) {
            return workDirA;
        }
        return workDirB;
    }

}
