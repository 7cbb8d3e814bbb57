/*
 * Immutable value holding a track, the millisecond offset at which to begin it and the length of
 * its timeline segment, as built by TimelineEngine.update.
 */
package su.obvaza.ads.player.core;

import su.obvaza.adsync.app.core.Playlist;

public class TimelineEvent {
    private final long offsetMs;
    private final long segmentDurationMs;
    private final Playlist.Track track;

    public TimelineEvent(Playlist.Track track, long offsetMs, long segmentDuration) {
        this.track = track;
        this.offsetMs = offsetMs;
        this.segmentDurationMs = segmentDuration;
    }

    public long getOffsetMs() {
        return offsetMs;
    }

    public long getSegmentDurationMs() {
        return segmentDurationMs;
    }

    public Playlist.Track getTrack() {
        return track;
    }
}
