/*
 * Polls the shared timeline every 100 ms on the main thread and publishes a TimelineEvent through
 * LiveData whenever the segment at the current time differs from the last one seen. start and stop
 * toggle a running flag and the repeating callback. Observers receive the track and how far into
 * the segment playback should begin.
 */
package su.obvaza.ads.player.core;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import su.obvaza.adsync.app.core.Playlist;
import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.core.TimelineManager;

public class TimelineEngine {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Timeline timeline;
    private final MutableLiveData<TimelineEvent> eventLiveData = new MutableLiveData<>();

    private boolean running = false;
    private TimelineManager.TimelineSegment currentSegment;
    private Runnable updateRunnable;

    public TimelineEngine(Timeline timeline) {
        this.timeline = timeline;
    }

    public LiveData<TimelineEvent> getEventLiveData() {
        return eventLiveData;
    }

    public void start() {
        // Repeat calls are ignored, so only one polling chain runs.
        if (running) return;
        running = true;
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                update();
                handler.postDelayed(this, 100);
            }
        };
        handler.post(updateRunnable);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(updateRunnable);
    }

    private void update() {
        LocalDateTime now = LocalDateTime.now();
        TimelineManager.TimelineSegment segment = timeline.at(now);
        // With no segment at this moment nothing is posted, and currentSegment keeps its old
        // value.
        if (segment == null) return;
        if (!segment.equals(currentSegment)) {
            currentSegment = segment;
            Playlist.Track track = segment.track();
            // Example: a segment from 10:00:00 to 10:00:30 checked at 10:00:12.5 gives a duration
            // of 30000 and an offset of 12500. A start still in the future leaves the offset at 0,
            // and the offset is capped at the duration.
            long duration = ChronoUnit.MILLIS.between(segment.startTime(), segment.endTime());
            long offset = 0;
            if (now.isAfter(segment.startTime())) {
                offset = ChronoUnit.MILLIS.between(segment.startTime(), now);
                if (offset > duration) {
                    offset = duration;
                }
            }

            eventLiveData.postValue(new TimelineEvent(track, offset, duration));
        }
    }
}
