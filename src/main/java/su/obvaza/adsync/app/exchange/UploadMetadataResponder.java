/*
 * Answers a routed request whose body is a UTF-8 file name. It reads that file under the root
 * directory in fixed 10 KiB blocks and returns, for each block, its offset and the hex xxHash64 of
 * its bytes. process decodes the request and hands the name to fragment. fragment checks that the
 * resolved path stays inside the root, writes the name header, then writes one record per block in
 * file order, hashing each block with calculateXXHash. Calls share no state apart from the root
 * path, so one instance can serve repeated requests.
 */
package su.obvaza.adsync.app.exchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.jpountz.xxhash.XXHashFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик запроса дайджеста файла.
 * Генерирует хеш каждого блока размера BLOCK_SIZE из файла. Все хеши записываются в ответ в формате:
 * <br>
 * <br>длина названия файла 2 байта</br>
 * <br>названия файла</br>
 * <br>следует структура {@code Block}</br>
 *
 * {@code Block}:
 * <br>смещение блока от начала файла 8 байт</br>
 * <br>длина Хеша блока 2 байта</br>
 * <br>хеш блока</br>
 *
 */
public class UploadMetadataResponder implements RequestResponder {

    private final static Logger log = LoggerFactory.getLogger(UploadMetadataResponder.class);
    /**
     * 10 * 1024 = 10240 bytes per block; the last block of a file may be shorter.
     */
    private static final int BLOCK_SIZE = 10*(1<<10);

    /**
     * Корневая директория рабочего каталога
     */
    private final Path rootDirectory;

    public UploadMetadataResponder(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @Override
    public String getRoute() {
        return "sync.upload.meta";
    }

    @Override
    public byte[] process(ByteBuffer request) {
        // Takes every remaining byte of the request as the file name, which moves the buffer's
        // position to its limit.
        var bytes = new byte[request.remaining()];
        request.get(bytes);
        return fragment(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Генератор хешей блоков файла
     * @param fileName имя файла
     * @return байты в формате {@code [длина имени файла][имя файла][смещение блока][длина хеша][хеш]}
     */
    public byte[] fragment(String fileName) {
        log.info("Calculating the hash of file {} block by block", fileName);
        // Both the base and the target are normalized before the prefix check, so ".." segments
        // are resolved first; a name such as "../x" normalizes to a sibling of the root and is
        // rejected with IllegalStateException.
        var baseDirectory = rootDirectory.toAbsolutePath().normalize();
        var file = baseDirectory.resolve(fileName).normalize();
        if (!file.startsWith(baseDirectory)) {
            log.error("File {} is outside the root directory {}", fileName, baseDirectory);
            throw new IllegalStateException("File is outside the root directory");
        }
        try (
                FileChannel fileChannel = FileChannel.open(file, StandardOpenOption.READ);
                var bytesOut = new ByteArrayOutputStream();
                var os = new DataOutputStream(bytesOut)
        ) {
            long start = System.nanoTime();
            // The length header is the UTF-8 byte count, not the character count, so a reader can
            // take exactly that many bytes for the name.
            os.writeShort(fileName.getBytes(StandardCharsets.UTF_8).length);
            os.write(fileName.getBytes(StandardCharsets.UTF_8));
            long fileSize = fileChannel.size();
            // Rounds up so a partial tail gets its own block: a 25000-byte file gives 25000/10240
            // = 2.44, which becomes 3 blocks at offsets 0, 10240 and 20480. An empty file gives 0
            // blocks and a response holding only the name header.
            var blockCount = (int) Math.ceil((double)fileSize/BLOCK_SIZE);
            log.info("File name {}. File size {} bytes. Block size {} bytes. Number of blocks {}",
                    fileName, fileSize, BLOCK_SIZE, blockCount);

            for (int i=0; i<blockCount; i++) {
                long offset = (long) i *BLOCK_SIZE;
                long remainingBytes = fileSize - offset;
                // The last buffer is sized to the bytes left, 25000 - 20480 = 4520 in that
                // example, so its hash covers only file data.
                ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(BLOCK_SIZE, remainingBytes));
                // Each read continues from the channel's current position, which advances with
                // every read, so blocks are taken in order without explicit seeking.
                fileChannel.read(buffer);
                String hash = calculateXXHash(buffer.array());
                os.writeLong(offset);
                // Long.toHexString drops leading zeros, so the hash string length can differ from
                // block to block, which is why each record carries its own length.
                os.writeShort(hash.length());
                os.write(hash.getBytes(StandardCharsets.UTF_8));
            }
            long end = System.nanoTime();
            log.info("File {}. Block hash calculation finished. The execution time was {} nano.", fileName, end - start);
            return bytesOut.toByteArray();
        } catch (IOException e) {
            log.error("Problem accessing the resource {}. Check the root directory and its access rights.",
                    file.toAbsolutePath());
            // Any I/O failure, including a missing file, reaches the caller as
            // IllegalStateException wrapping the cause.
            throw new IllegalStateException("", e);
        }
    }

    /**
     * Hashes a whole block with 64-bit xxHash and seed 0, the same seed XXHashCalculator uses, and
     * returns lowercase hex without leading zeros.
     */
    private String calculateXXHash(byte[] data) {
        XXHashFactory factory = XXHashFactory.fastestInstance();
        int seed = 0;
        var hashObj = factory.hash64();
        long hash = hashObj.hash(data, 0, data.length, seed);
        return Long.toHexString(hash);
    }
}
