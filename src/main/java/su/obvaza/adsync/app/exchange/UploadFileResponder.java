/*
 * Receives a file over a request-channel stream and writes it under a root directory. process
 * reads the file name and size from the first payload's metadata. processChunks then takes an
 * instance-wide lock, opens the target through openFile, writes each payload's data at the offset
 * it carries, and sends one acknowledgement per chunk. When the stream ends, finish closes the
 * channel and releases the lock, and after a completed upload of "TF" it runs the AfterSyncAction.
 * Only one upload runs at a time per instance.
 */
package su.obvaza.adsync.app.exchange;

import io.rsocket.Payload;
import io.rsocket.util.DefaultPayload;

import java.io.File;
import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

@Slf4j
public class UploadFileResponder implements StreamResponder {

  /**
   * Shared by all streams on this instance; it is set while a channel is open and cleared only in
   * finish or when opening fails.
   */
  private AtomicBoolean isRunning = new AtomicBoolean(false);

  private final Path rootDir;
  private final AfterSyncAction afterSyncAction;

  public UploadFileResponder(Path rootDir, AfterSyncAction afterSyncAction) {
    this.rootDir = rootDir;
    this.afterSyncAction = afterSyncAction;
  }

  private AsynchronousFileChannel openFile(String filename, long fileSize) {
    log.info("File {}. Open synchronous channel", filename);
    Path destPath = resolveInRoot(filename);
    File destFile = destPath.toFile();

    // File.delete removes only an empty directory; otherwise the later open fails.
    if (destFile.exists() && destFile.isDirectory()) {
      destFile.delete();
    }

    if (destFile.exists()) {
      try (FileChannel fileChannel = FileChannel.open(destFile.toPath(), StandardOpenOption.WRITE)) {
        // A longer leftover file is cut to the announced size so no old tail remains; a shorter
        // one is left for the chunks to fill.
        if (fileChannel.size() > fileSize) {
          fileChannel.truncate(fileSize);
        }
      } catch (IOException e) {
        log.error("Can not open file {}. Check access rights", destFile.toPath());
        throw new IllegalStateException("", e);
      }
    }
    destFile.getParentFile().mkdirs();

    try {
      return AsynchronousFileChannel.open(
          destPath,
          StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.SPARSE
      );
    } catch (IOException e) {
      log.info("Can not open channel. The file was just deleted. It's bug. Contact the company developer");
      throw new IllegalStateException("", e);
    }
  }

  private Path resolveInRoot(String filename) {
    Path base = rootDir.toAbsolutePath().normalize();
    Path target = base.resolve(filename).normalize();
    if (!target.startsWith(base) || target.equals(base)) {
      throw new IllegalArgumentException("File name is outside the root directory");
    }
    return target;
  }

  @Override
  public String getRoute() {
    return "sync.upload.file";
  }

  @Override
  public Flux<Payload> process(Flux<Payload> payload) {
    return Flux.from(payload).switchOnFirst((signal, frames) -> {
      log.info("Unload file started. Extract request metadata");
      var metadata = signal.get().getMetadata().position(4).slice();
      // After four skipped bytes comes a length-prefixed transfer type, then entries of key
      // length, key, a two-byte field and a length-prefixed value.
      var transferType = new byte[metadata.get()];
      metadata.get(transferType);

      String filename = null;
      long filesize = -1;

      while (metadata.hasRemaining()) {
        // The length byte is one less than the key's size: "sync/filename" has 13 bytes and is
        // sent as 12.
        var keyBytes = new byte[metadata.get() + 1];
        metadata.get(keyBytes);
        // skip the entry length
        metadata.getShort();
        String key = new String(keyBytes, StandardCharsets.US_ASCII);

        if ("sync/filename".equals(key)) {
          var value = new byte[metadata.get()];
          metadata.get(value);
          filename = new String(value, StandardCharsets.UTF_8);
        } else if ("sync/filesize".equals(key)) {
          var value = new byte[metadata.get()];
          metadata.get(value);
          // The size arrives as ASCII decimal digits, such as "1048576"; -1 stays as the marker
          // for a missing size.
          filesize = Long.valueOf(new String(value, StandardCharsets.US_ASCII));
        }
      }

      if (filename == null || filesize == -1) {
        throw new IllegalArgumentException("Miss required metadata");
      }

      log.info("Unload file {} to {}. Content length is {} bytes", filename, rootDir.toAbsolutePath(), filesize);
      return processChunks(frames, filename, filesize);
    });
  }

  private Flux<Payload> processChunks(Flux<Payload> frames, String filename, long filesize) {
    log.info("Attempt to acquire process lock");
    // compareAndSet lets exactly one stream take the lock; a concurrent upload gets an error
    // stream instead.
    if (isRunning.compareAndSet(false, true)) {
      log.info("The process lock is captured");
      // The file is opened, and maybe truncated, only while the lock is held.
      AsynchronousFileChannel fileChannel;
      try {
        fileChannel = openFile(filename, filesize);
      } catch (RuntimeException e) {
        isRunning.set(false);
        throw e;
      }
      // frames still contains the first payload, so its data is also written as a chunk.
      return frames.doOnNext(chunkPayload -> {
            try {
              log.debug("Apply a file chunk. Extract metadata");
              var data = chunkPayload.getData().slice();
              // Each chunk starts with an eight-byte position, and the rest is written at that
              // byte offset; 4096 puts the bytes at file position 4096.
              var blockNumber = data.getLong();
              log.debug("Write the file chunk. Block number {}", blockNumber);
              var future = fileChannel.write(data, blockNumber);
              // Waiting on each write keeps writes in order and lets a failure end the stream with
              // an error.
              future.get();
            } catch (InterruptedException | ExecutionException e) {
              log.error("Can not write to file");
              throw new IllegalStateException("", e);
            } finally {
              chunkPayload.release();
            }
          })
          .map(chunkPayload -> DefaultPayload.create(new byte[]{1}))
          .doFinally(t -> finish(fileChannel, filename, t)).doOnError(e -> log.error("", e));
    }
    log.info("The process is busy");
    return Flux.error(new IllegalStateException("Unload process is currently running"));
  }

  @SneakyThrows
  private void finish(AsynchronousFileChannel fileChannel, String filename, SignalType type) {
    try {
      fileChannel.close();
      log.info("Unload file finished with signal {}", type);

      if (type == SignalType.ON_COMPLETE && "TF".equals(filename)) {
        afterSyncAction.execute(rootDir);
      }
    } finally {
      isRunning.set(false);
    }
  }
}
