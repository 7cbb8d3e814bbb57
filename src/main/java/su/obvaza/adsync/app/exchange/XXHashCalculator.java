/*
 * Computes a whole-file 64-bit xxHash with seed 0 by streaming the file through a 10 KiB buffer
 * into an incremental hasher. Returns 16 zero-padded lowercase hex digits, or the literal "0x0"
 * when the file cannot be opened or read, so callers must treat that string as a failure marker
 * and not as a hash.
 */
package su.obvaza.adsync.app.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.jpountz.xxhash.XXHashFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Вычисляет хеш для файла
 */
public final class XXHashCalculator {

    private final static Logger log = LoggerFactory.getLogger(XXHashCalculator.class);
    /**
     * Shared by all calls; fastestInstance picks the quickest available implementation once, when
     * the class loads.
     */
    private static XXHashFactory factory = XXHashFactory.fastestInstance();
    private static int seed = 0;
    private static int BLOCK_SIZE = 10*(1<<10);

    private XXHashCalculator() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Потоковое вычисление хеша из файла.
     * При I/O Exception возвращает хеш 0x0.
     */
    public static String getXXHash(File file) {
        try (var fis = new FileInputStream(file)){
            long start = System.nanoTime();
            byte[] buffer = new byte[BLOCK_SIZE];
            var hash64 = factory.newStreamingHash64(seed);
            
            int bytesRead;
            // Only the first bytesRead bytes are fed to the hasher, since the final read usually
            // fills the buffer only partly; for an empty file the hasher keeps its initial state.
            while ((bytesRead = fis.read(buffer)) != -1) {
                hash64.update(buffer, 0, bytesRead);
            }
            long outValue = hash64.getValue();
            long end = System.nanoTime();
            log.info("File: {} Hash: {} Block size: {} bytes. Execution time {}",
                    file.getName(), outValue, BLOCK_SIZE, end - start);
            // "%016x" pads to 16 digits, unlike the block responder's Long.toHexString, so the two
            // hex forms differ for values that start with zero nibbles.
            return String.format("%016x", outValue);
        } catch (IOException e) {
            log.error("Can't calculate xxHash for {}", file.getAbsoluteFile().toPath(), e);
        }
        return "0x0";
    }
}
