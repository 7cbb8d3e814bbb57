/*
 * Holds the current TimelineManager and answers which segment plays at a given moment. rebuild
 * parses the playlist folder and fully builds a new manager for today. Only then does it publish
 * that manager atomically, so callers of at switch from the old timeline to the new one in a
 * single step.
 */
package su.obvaza.adsync.app.core;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class Timeline {

    /**
     * Starts with an empty manager, so at returns the default placeholder segment until the first
     * rebuild.
     */
    private final AtomicReference<TimelineManager> timelineManager = new AtomicReference<>(new TimelineManager());

    public void rebuild(Path folderWithPlaylistFile) {
        var playlistParser = new PlaylistParser(folderWithPlaylistFile);
        // Генерация ежедневной временной шкалы
        var timelineManager = new TimelineManager();
        timelineManager.buildForDay(
                playlistParser.getPlaylists().values()
                        .stream()
                        .collect(Collectors.toList()),
                playlistParser.getPlaceholder(),
                LocalDate.now()
        );
        // The replaced manager's scheduler is stopped, so it no longer rebuilds its stale timeline.
        this.timelineManager.getAndSet(timelineManager).shutdown();
    }

    public TimelineManager.TimelineSegment at(LocalDateTime time) {
        return this.timelineManager.get().getSegmentAt(time);
    }

}
