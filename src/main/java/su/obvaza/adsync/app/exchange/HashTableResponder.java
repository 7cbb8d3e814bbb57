/*
 * Answers the sync.hashtable route with a binary listing of every regular file under the root
 * directory and its xxHash string; the request data is ignored. calcXXHashSum walks the tree in
 * sorted path order and makes two passes. The first pass sums the encoded size so the array can be
 * allocated exactly, and the second writes the entries, hashing each file again.
 */
package su.obvaza.adsync.app.exchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashTableResponder implements RequestResponder {

    private static final Logger log = LoggerFactory.getLogger(HashTableResponder.class);

    private final Path rootDirectory;

    public HashTableResponder(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @Override
    public String getRoute() {
        return "sync.hashtable";
    }

    @Override
    public byte[] process(ByteBuffer data) {
        log.info("The calculation of the directory {} hash table begins.", rootDirectory);
        return calcXXHashSum(rootDirectory);
    }

    /**
     * Paths are relative to the root and use '/' separators on every platform. An empty tree
     * yields an empty array, and an unreadable root becomes an IllegalStateException.
     */
    private byte[] calcXXHashSum(Path path) {
        List<Path> paths;
        try(Stream<Path> pathStream = Files.walk(path)) {
            paths = pathStream.filter(Files::isRegularFile)
                    .sorted()
                    .collect(Collectors.toList());
        } catch(IOException e) {
            log.error("There is a problem accessing directory {}, it may have been deleted, moved, or the access rights have been changed.", path);
            throw new IllegalStateException("", e);
        }
        int fillLength = 0;
        for(Path file : paths) {
            String relativePath = FilenameUtils.separatorsToUnix(path.relativize(file).toString());
            String fileHash = XXHashCalculator.getXXHash(file.toFile());
            fillLength += relativePath.getBytes(StandardCharsets.UTF_8).length + 2 +
                    fileHash.getBytes(StandardCharsets.UTF_8).length + 2;
        }
        // Each entry: 2-byte path length, path, 2-byte hash length, hash
        byte[] array = new byte[fillLength];
        int offset = 0;
        for(Path file : paths) {
            String relativePath = path.relativize(file).toString();
            byte[] pathBytes = FilenameUtils.separatorsToUnix(relativePath)
                    .getBytes(StandardCharsets.UTF_8);
            String fileHash = XXHashCalculator.getXXHash(file.toFile());
            byte[] hashBytes = fileHash.getBytes(StandardCharsets.UTF_8);
            // Lengths are written big-endian in two bytes, so a value above 65535 keeps only its
            // low 16 bits. For example, the path a/b.mp4 (7 bytes) with a 16-byte hash is written
            // as 00 07, the path, 00 10, then the hash: 27 bytes in all.
            array[offset++] = (byte) (pathBytes.length >> 8);
            array[offset++] = (byte) (pathBytes.length);
            System.arraycopy(pathBytes, 0, array, offset, pathBytes.length);
            offset += pathBytes.length;
            array[offset++] = (byte) (hashBytes.length >> 8);
            array[offset++] = (byte) (hashBytes.length);
            System.arraycopy(hashBytes, 0, array, offset, hashBytes.length);
            offset += hashBytes.length;
        }
        return array;
    }

}
