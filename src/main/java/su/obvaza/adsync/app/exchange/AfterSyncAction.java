/*
 * A single-method callback that acts on the directory path it is given.
 */
package su.obvaza.adsync.app.exchange;

import java.nio.file.Path;

public interface AfterSyncAction {

    void execute(Path syncDir);

}
