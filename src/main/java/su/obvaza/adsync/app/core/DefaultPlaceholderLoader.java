package su.obvaza.adsync.app.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

/**
 * It loads the default playback that will be played during periods of empty broadcasting.
 *
 */
@Slf4j
public class DefaultPlaceholderLoader {

    /**
     * It copies the placeholder file from the build into the given folder, unless it is already there.
     *
     * @param placeholder the root folder for the default placeholder to be stored, must be a directory.
     * @return the full path of the file creation.
     */
    public static Path load(Path placeholder) {
        var path = placeholder.resolve("obvaza_logo.png");
        // A file already at this path is kept as is and never overwritten, so it can be replaced
        // on disk by hand.
        if (!path.toFile().exists()) {
            try (var placeholderIn = DefaultPlaceholderLoader.class.getResourceAsStream("/images/obvaza_logo.png")) {
                // Создаем файл, перезаписывая его если он существует.
                path.toFile().createNewFile();
                // REPLACE_EXISTING is needed because the line above has just created the empty
                // target; without it the copy would throw FileAlreadyExistsException.
                Files.copy(placeholderIn, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("The build is missing a default placeholder. Contact the developer", e);
            }
        }
        // The path is returned even when the copy failed.
        return path;
    }

}
