/*
 * Checks how the player decides what plays when, through its real timeline classes.
 * TimelineManager turns playlists into a day of segments: a playlist's tracks loop inside its time
 * window, overlaps go to the earlier playlist until it ends, expired or off-day playlists are
 * skipped, and gaps show the placeholder. Another test covers a query past the built day, which
 * must build the next one. The rest checks that Timeline.rebuild leaves one scheduler thread
 * running and that PlaylistParser maps each playlist.ini setting to its field.
 */
package su.obvaza.adsync.app;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import su.obvaza.adsync.app.core.Playlist;
import su.obvaza.adsync.app.core.PlaylistParser;
import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.core.TimelineManager;

public class TimelineRulesTest {

    /**
     * A fixed Monday makes the end-date and day-of-week filters independent of the real clock.
     */
    private static final LocalDate MONDAY = LocalDate.of(2030, 1, 7);

    /**
     * A null time means the bound is unset. Track ids are the playlist id plus the index, and
     * paths add ".png", so "a1.png" is playlist a's second track. Durations are seconds.
     */
    private static Playlist playlist(String id, String start, String end, long... durations) {
        Playlist playlist = new Playlist();
        playlist.setId(id);
        playlist.setName(id);
        playlist.setStartTime(start == null ? null : LocalTime.parse(start));
        playlist.setEndTime(end == null ? null : LocalTime.parse(end));
        for (int i = 0; i < durations.length; i++) {
            playlist.getTracks().add(new Playlist.Track(id, id + i, id + i + ".png", durations[i]));
        }
        return playlist;
    }

    private static String at(TimelineManager manager, LocalDate day, String time) {
        // Returns the path of the track whose segment covers the given instant.
        return manager.getSegmentAt(day.atTime(LocalTime.parse(time))).track().path();
    }

    @Test
    public void dayOfSegmentsFollowsThePlaylistRules() {
        // a loops 30 s + 45 s, a 75 s cycle. b overlaps a from 10:00 to 12:00. c ended the day
        // before and d plays only at weekends. The list is deliberately out of start order.
        Playlist morning = playlist("a", "08:00", "12:00", 30, 45);
        Playlist noon = playlist("b", "10:00", "14:00", 60);
        Playlist expired = playlist("c", "00:00", null, 10);
        expired.setEndDate(MONDAY.minusDays(1));
        Playlist weekend = playlist("d", "06:00", null, 10);
        weekend.setDays(Set.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
        TimelineManager manager = new TimelineManager();
        manager.buildForDay(List.of(noon, expired, weekend, morning), "ph.png", MONDAY);

        assertEquals("ph.png", at(manager, MONDAY, "07:59"));
        assertEquals("a0.png", at(manager, MONDAY, "08:00"));
        assertEquals("a1.png", at(manager, MONDAY, "08:00:30"));
        // 08:01:15 is 75 s after the start, so the loop is back at a0.
        assertEquals("a0.png", at(manager, MONDAY, "08:01:15"));
        // 10:30:40 is 9,040 s after 08:00, and 9,040 mod 75 = 40 ≥ 30, so a1. a keeps the overlap
        // rather than b, which starts at 10:00.
        assertEquals("a1.png", at(manager, MONDAY, "10:30:40"));
        // b takes over only when a ends at 12:00.
        assertEquals("b0.png", at(manager, MONDAY, "12:00"));
        assertEquals("ph.png", at(manager, MONDAY, "14:00"));
        // d's open-ended 06:00 window would cover 23:59 on a weekend day, so the placeholder here
        // shows d was skipped on a Monday, as c was for being past its end date.
        assertEquals("ph.png", at(manager, MONDAY, "23:59"));

        TimelineManager noPlaceholder = new TimelineManager();
        noPlaceholder.buildForDay(List.of(morning), null, MONDAY);
        // With no placeholder, gaps fall back to a built-in path ending in obvaza_logo.png.
        assertTrue(at(noPlaceholder, MONDAY, "13:00").endsWith("obvaza_logo.png"));
    }

    @Test
    public void pastElevenTheNextDayIsBuiltAndTheOldOneDropped() {
        // Relative to the real clock, so the query below lands on a day that was never built.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        TimelineManager manager = new TimelineManager();
        manager.buildForDay(List.of(playlist("a", "08:00", "09:00", 60)), "ph.png", yesterday);
        // Asking about today's 08:00:30 must build today from the same playlists and find a0.
        assertEquals("a0.png", at(manager, yesterday.plusDays(1), "08:00:30"));
        // The timeline is a sorted map keyed by segment start. Nothing before yesterday at 22:00
        // may remain.
        assertFalse(manager.getTimeline().firstKey().isBefore(yesterday.atTime(22, 0)));
    }

    @Test
    public void aRebuildStopsTheSchedulerOfTheTimelineItReplaces() throws Exception {
        Path folder = Files.createTempDirectory("playlist");
        Files.writeString(folder.resolve("playlist.ini"), "[Placeholder]\nurl=idle.png\n");
        // Threads alive before the rebuilds, so that only new ones are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Timeline timeline = new Timeline();
        for (int i = 0; i < 3; i++) {
            timeline.rebuild(folder);
        }
        int running = 0;
        // Each new thread gets up to a second to finish. Exactly one must still be alive, so each
        // rebuild stops the scheduler it replaces.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(1000);
                running += thread.isAlive() ? 1 : 0;
            }
        }
        assertEquals(1, running);
    }

    @Test
    public void playlistIniIsParsedIntoPlaylistsAndTracks() throws Exception {
        Path folder = Files.createTempDirectory("playlist");
        // "name=Shop = open" splits at the first '=' only. "unlimited" yields null, dates are
        // day.month.year, and days are comma-separated three-letter names. In a track section the
        // text before the first '.' is the playlist id, so "p1.t.2" gives track "t.2".
        Files.writeString(folder.resolve("playlist.ini"), String.join("\n",
                "[Placeholder]", "url=idle.png",
                "[p1]", "name=Shop = open", "startDate=01.02.2030", "endDate=unlimited",
                "startTime=08:30", "endTime=unlimited", "days=Mon,Wed",
                "[p1.t1]", "url=media/a.png", "timeplay=15",
                "[p1.t.2]", "url=b.mp4", "timeplay=40", ""));
        PlaylistParser parser = new PlaylistParser(folder);
        // The placeholder url is resolved against the folder to an absolute path string, as track
        // urls are.
        assertEquals(folder.resolve("idle.png").toAbsolutePath().toString(), parser.getPlaceholder());
        Playlist playlist = parser.getPlaylists().get("p1");
        assertEquals("Shop = open", playlist.getName());
        assertEquals(LocalDate.of(2030, 2, 1), playlist.getStartDate());
        assertNull(playlist.getEndDate());
        assertEquals(LocalTime.of(8, 30), playlist.getStartTime());
        assertNull(playlist.getEndTime());
        assertEquals(Set.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), playlist.getDays());
        // Tracks keep file order and compare by playlist id, track id, resolved path and seconds.
        assertEquals(List.of(
                new Playlist.Track("p1", "t1", folder.resolve("media/a.png").toAbsolutePath().toString(), 15),
                new Playlist.Track("p1", "t.2", folder.resolve("b.mp4").toAbsolutePath().toString(), 40)),
                playlist.getTracks());
    }
}
