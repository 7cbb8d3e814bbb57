/*
 * Checks the sync side of the player through its real responders and the work-dir rotator, each
 * test in fresh temp directories. The hash-table and block-metadata answers are read back field by
 * field with the same length-prefixed layout the removal request is built in. Other tests confirm
 * that names leaving the sync root are refused, that removal and parallel uploads behave as
 * required, and that a sync swaps work dirs only when the transaction file matches the synced
 * files. The upload frames come from chunk, which builds the composite metadata an upload channel
 * opens with.
 */
package su.obvaza.adsync.app;

import static org.junit.Assert.*;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.rsocket.Payload;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.util.DefaultPayload;

import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.jpountz.xxhash.XXHashFactory;

import org.junit.Test;

import reactor.core.publisher.Flux;

import su.obvaza.adsync.app.core.WorkDirRotator;
import su.obvaza.adsync.app.exchange.HashTableResponder;
import su.obvaza.adsync.app.exchange.RemoveFsResponder;
import su.obvaza.adsync.app.exchange.UploadFileResponder;
import su.obvaza.adsync.app.exchange.UploadMetadataResponder;
import su.obvaza.adsync.app.exchange.XXHashCalculator;
import su.obvaza.adsync.app.model.HomeDirectory;

public class SyncRulesTest {

    /**
     * Reads one field: a 16-bit big-endian byte count, then that many bytes decoded as UTF-8. The
     * buffer's position advances past the field, so repeated calls walk consecutive fields in
     * order. The count is read as a signed short, so a field must stay under 32,768 bytes; the
     * names and hashes here are far shorter.
     */
    private static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Builds a removal request in the same layout that string reads back. The prefix is the char
     * count, which equals the UTF-8 byte count only for ASCII names, as every name passed here is.
     * More than 256 bytes of fields would overflow the buffer. flip sets the limit to the bytes
     * written, so the responder sees only these fields.
     */
    private static ByteBuffer names(String... names) {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        for (String name : names) {
            buffer.putShort((short) name.length()).put(name.getBytes(StandardCharsets.UTF_8));
        }
        return buffer.flip();
    }

    /** The first frame of an upload: its metadata, then block 0 holding the byte 1. */
    private static Payload chunk(String name, long size) {
        // The composite metadata holds three entries: the routing tag "sync.upload.file", then the
        // custom types "sync/filename" and "sync/filesize". The size is sent as ASCII decimal
        // text.
        CompositeByteBuf metadata = ByteBufAllocator.DEFAULT.compositeBuffer();
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT, WellKnownMimeType.MESSAGE_RSOCKET_ROUTING,
                TaggingMetadataCodec.createTaggingContent(ByteBufAllocator.DEFAULT, List.of("sync.upload.file")));
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT, "sync/filename",
                Unpooled.wrappedBuffer(name.getBytes(StandardCharsets.UTF_8)));
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT, "sync/filesize",
                Unpooled.wrappedBuffer(String.valueOf(size).getBytes(StandardCharsets.US_ASCII)));
        // The data is an 8-byte offset of 0, then one byte. The announced size need not match the
        // bytes sent: chunk("a.bin", 100) announces 100 bytes but carries only 1.
        return DefaultPayload.create(Unpooled.buffer().writeLong(0).writeByte(1), metadata);
    }

    private static void writeTransactionFile(Path syncDir, Properties tf) throws Exception {
        // Properties.store writes key=value lines, escaping as it needs, into a file named TF in
        // the sync dir.
        try (var writer = new FileWriter(syncDir.resolve("TF").toFile())) {
            tf.store(writer, null);
        }
    }

    @Test
    public void respondersWriteTheWireFormats() throws Exception {
        Path root = Files.createTempDirectory("sync");
        Files.createDirectories(root.resolve("media"));
        // 25,000 bytes split into blocks at 0, 10,240 and 20,480. The lone nonzero byte is the
        // first byte of the short third block, so that block's hash differs from a zero block's.
        byte[] video = new byte[25_000];
        video[20_480] = 7;
        Files.write(root.resolve("media/видео.mp4"), video);
        Files.writeString(root.resolve("a.txt"), "a");

        // The hash-table request is empty. The answer is a run of (path, hash) field pairs, and
        // paths use "/" even inside the subfolder.
        ByteBuffer table = ByteBuffer.wrap(new HashTableResponder(root).process(ByteBuffer.allocate(0)));
        assertEquals("a.txt", string(table));
        // The table's hash for a.txt must equal XXHashCalculator's whole-file hash.
        assertEquals(XXHashCalculator.getXXHash(root.resolve("a.txt").toFile()), string(table));
        assertEquals("media/видео.mp4", string(table));
        // The video's file hash is only checked to be 16 characters. A 64-bit value in hex is at
        // most 16 digits, so leading zeros must be kept.
        assertEquals(16, string(table).length());
        // Exactly two entries; no stray bytes after the last hash.
        assertFalse(table.hasRemaining());

        // The request is the bare UTF-8 path with no length prefix. The answer echoes the name as
        // a field, then gives each block an 8-byte offset and a hash field.
        ByteBuffer meta = ByteBuffer.wrap(new UploadMetadataResponder(root)
                .process(ByteBuffer.wrap("media/видео.mp4".getBytes(StandardCharsets.UTF_8))));
        assertEquals("media/видео.mp4", string(meta));
        var xxhash = XXHashFactory.fastestInstance().hash64();
        for (int offset : new int[]{0, 10_240, 20_480}) {
            assertEquals(offset, meta.getLong());
            // The last block is shorter: min(10,240, 25,000 − 20,480) = 4,520 bytes.
            int length = Math.min(10_240, video.length - offset);
            // Block hashes use seed 0 and Long.toHexString, so unlike the file hash they carry no
            // leading zeros.
            assertEquals(Long.toHexString(xxhash.hash(video, offset, length, 0)), string(meta));
        }
        assertFalse(meta.hasRemaining());
    }

    @Test
    public void respondersRefuseNamesOutsideTheRoot() throws Exception {
        // base holds outside.txt as a sibling of root, so "../outside.txt" names a real file
        // beyond the root.
        Path base = Files.createTempDirectory("base");
        Path root = Files.createDirectories(base.resolve("root"));
        Files.writeString(base.resolve("outside.txt"), "keep");
        Files.createDirectories(root.resolve("d"));
        Files.writeString(root.resolve("d/f.txt"), "gone");
        Files.writeString(root.resolve("stay.txt"), "stay");

        // The escaping name comes first. The responder must skip it and still go on to remove
        // d/f.txt.
        new RemoveFsResponder(root).process(names("../outside.txt", "d/f.txt"));
        assertTrue(Files.exists(base.resolve("outside.txt")));
        // Removing d/f.txt also removes its emptied parent d, while stay.txt, which was not named,
        // stays.
        assertFalse(Files.exists(root.resolve("d")));
        assertTrue(Files.exists(root.resolve("stay.txt")));

        // fragment rejects an escaping name with IllegalStateException before any file is touched.
        assertThrows(IllegalStateException.class, () -> new UploadMetadataResponder(root).fragment("../outside.txt"));

        // Calling the sync-end callback fails the test, so no upload here may report a finished
        // sync. process only builds the Flux; blockLast subscribes to it and rethrows the
        // IllegalArgumentException.
        var upload = new UploadFileResponder(root, dir -> fail("no sync may end")).process(Flux.just(chunk("../evil.txt", 1)));
        assertThrows(IllegalArgumentException.class, upload::blockLast);
        assertFalse(Files.exists(base.resolve("evil.txt")));
    }

    @Test
    public void removalGoesOnPastAMissingFileAndKeepsTheRoot() throws Exception {
        Path root = Files.createTempDirectory("root");
        Files.writeString(root.resolve("last.txt"), "last");
        // The missing first name must not stop the run. last.txt is still removed, and the emptied
        // root itself is kept, unlike the emptied d above.
        new RemoveFsResponder(root).process(names("missing.txt", "last.txt"));
        assertFalse(Files.exists(root.resolve("last.txt")));
        assertTrue(Files.isDirectory(root));
    }

    @Test
    public void anUploadWhileAnotherRunsIsRefusedAndLeavesItsFile() throws Exception {
        Path root = Files.createTempDirectory("root");
        Files.write(root.resolve("a.bin"), new byte[100]);
        var responder = new UploadFileResponder(root, dir -> fail("no sync may end"));
        // An upload refused first must not leave the responder busy, since the upload below must
        // still be taken.
        assertThrows(IllegalArgumentException.class, responder.process(Flux.just(chunk("../evil.txt", 1)))::blockLast);

        // Flux.never keeps the channel open after its first frame, so this upload stays in
        // progress. subscribe returns without blocking.
        var running = responder.process(Flux.concat(Flux.just(chunk("a.bin", 100)), Flux.never())).subscribe();
        // The first frame is already on disk: byte 1 at offset 0 of the 100-byte file.
        assertEquals(1, Files.readAllBytes(root.resolve("a.bin"))[0]);
        // A second upload of the same file while the first is open is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, responder.process(Flux.just(chunk("a.bin", 1)))::blockLast);
        // The refused upload announced size 1, yet the file keeps its 100 bytes, so refusal must
        // come before any truncation.
        assertEquals(100, Files.size(root.resolve("a.bin")));
        // Cancels the open channel so it does not outlive the test.
        running.dispose();
    }

    @Test
    public void rotatorSwapsOnlyWhenTheTransactionFileMatches() throws Exception {
        // HomeDirectory must create the sync dir, since the file is written into it directly.
        HomeDirectory home = new HomeDirectory(Files.createTempDirectory("home"));
        Path syncDir = home.getSyncDir();
        Files.writeString(syncDir.resolve("playlist.ini"), "[p]");
        Properties tf = new Properties();
        // TF records the whole-file hash of the one synced file, so the transaction matches.
        tf.setProperty("playlist.ini", XXHashCalculator.getXXHash(syncDir.resolve("playlist.ini").toFile()));
        writeTransactionFile(syncDir, tf);
        WorkDirRotator rotator = new WorkDirRotator(home);
        assertEquals(home.getRootDir().resolve("workDirA"), rotator.getCurrentWorkDir());

        // A matching TF swaps from workDirA to workDirB, copies the file there, and stores
        // "work_dir_b" under workDirCurrent in the home properties.
        assertEquals(home.getRootDir().resolve("workDirB"), rotator.onSync(syncDir));
        assertEquals("[p]", Files.readString(home.getRootDir().resolve("workDirB/playlist.ini")));
        assertEquals("work_dir_b", home.getProperties().getProperty("workDirCurrent"));

        // Content no longer matches its TF hash. The work dir stays B, and A is never filled.
        Files.writeString(syncDir.resolve("playlist.ini"), "[changed]");
        assertEquals(home.getRootDir().resolve("workDirB"), rotator.onSync(syncDir));
        assertFalse(Files.exists(home.getRootDir().resolve("workDirA/playlist.ini")));
        // With no TF at all there is no swap either.
        Files.delete(syncDir.resolve("TF"));
        assertEquals(home.getRootDir().resolve("workDirB"), rotator.onSync(syncDir));

        // TF now matches playlist.ini but also lists a file absent from the sync dir. Every entry
        // must be present, so the work dir still stays B.
        tf.setProperty("playlist.ini", XXHashCalculator.getXXHash(syncDir.resolve("playlist.ini").toFile()));
        tf.setProperty("media/not-yet-synced.png", "0");
        writeTransactionFile(syncDir, tf);
        assertEquals(home.getRootDir().resolve("workDirB"), rotator.onSync(syncDir));
    }
}
