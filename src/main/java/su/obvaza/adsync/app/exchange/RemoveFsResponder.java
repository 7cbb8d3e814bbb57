/*
 * Deletes files named in a request under a fixed root directory, then removes a parent directory
 * that is left empty.
 */
package su.obvaza.adsync.app.exchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class RemoveFsResponder implements FireAndForgetResponder {

  private final Path rootDirectory;

  public RemoveFsResponder(Path rootDirectory) {
    this.rootDirectory = rootDirectory;
  }

  @Override
  public String getRoute() {
    return "sync.fs.remove";
  }

  @Override
  public byte[] process(ByteBuffer metadata) {
    // Entries follow each other: a two-byte length, then that many UTF-8 name bytes; length 7 with
    // "a/b.txt" removes root/a/b.txt.
    while (metadata.hasRemaining()) {
      int size = metadata.getShort();
      byte[] filenameBytes = new byte[size];
      metadata.get(filenameBytes);
      var base = rootDirectory.toAbsolutePath().normalize();
      var fileForRemove = base.resolve(new String(filenameBytes, StandardCharsets.UTF_8)).normalize();
      // "../x" normalizes outside the root and "." to the root itself; both are skipped and the
      // loop goes on.
      if (!fileForRemove.startsWith(base) || fileForRemove.equals(base)) {
        log.error("File name is outside the root directory. Skipped");
        continue;
      }
      try {
        log.info("Remove file {}", fileForRemove.toAbsolutePath());
        Files.delete(fileForRemove);

        // The root directory itself stays, even when its last file is removed.
        if (!fileForRemove.getParent().equals(base) && FileUtils.isEmptyDirectory(fileForRemove.getParent().toFile())) {
          log.info("Deleting an empty directory {}", fileForRemove.getParent().toAbsolutePath());
          // Only the immediate parent is checked; emptied grandparents stay.
          FileUtils.deleteDirectory(fileForRemove.getParent().toFile());
        }
      } catch (IOException e) {
        // A missing file or a non-empty directory makes delete throw; the entry is logged and the
        // next one is processed.
        log.error("Can not delete file. Possibly already removed");
      }
    }
    return new byte[0];
  }
}
