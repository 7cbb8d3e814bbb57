/*
 * Builds an in-memory schedule for a calendar day that maps each start instant to the segment, a
 * time range plus track, playing from then. buildForDay keeps the playlists active on the date and
 * walks the day from midnight. At each point it picks the first covering playlist in start-time
 * order, or the placeholder when none covers, and fills that stretch with the chosen playlist's
 * tracks in rotation. It then uses its single-thread scheduler to build the next day at 23:00 and
 * trim older entries, repeating daily until shutdown. getSegmentAt reads the concurrent map with
 * floorEntry, so lookups can run while the scheduler rebuilds.
 */
package su.obvaza.adsync.app.core;

import io.netty.util.internal.StringUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Управляет построением и хранением временной шкалы на основе плейлистов.
 */
@Slf4j
public class TimelineManager {

    /**
     * Computed once at class load: the bundled logo is copied into the system temp directory if
     * absent, and that path is shared by every instance.
     */
    private static final Path DEFAULT_PLACEHOLDER = DefaultPlaceholderLoader.load(Paths.get(System.getProperty("java.io.tmpdir"))).toAbsolutePath();
    private static final Playlist.Track DEFAULT_TRACK = new Playlist.Track("placeholder", "placeholder-track", DEFAULT_PLACEHOLDER.toString(), 0);
    /**
     * Spans LocalDateTime.MIN to MAX and is returned when no segment starts at or before the
     * requested time, e.g. before the first build.
     */
    private static final TimelineSegment DEFAULT_SEGMENT = new TimelineSegment(
            LocalDateTime.MIN,
            LocalDateTime.MAX,
            DEFAULT_TRACK
    );

    /**
     * Сегмент временной шкалы: какой трек играет в заданном промежутке времени.
     *
     * @param startTime время начала трансляции
     * @param endTime   время окончания транслирования
     * @param track     трек, полученный из плейлиста
     */
    public static record TimelineSegment(
            LocalDateTime startTime,
            LocalDateTime endTime,
            Playlist.Track track
    ) {
    }

    @Getter
    private final NavigableMap<LocalDateTime, TimelineSegment> timeline = new ConcurrentSkipListMap<>();

    /**
     * One thread per manager, so this manager's next-day builds run one at a time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public void buildForDay(final List<Playlist> playlists, final String placeholder, final LocalDate onDate) {
        var beginOfDay = onDate.atTime(LocalTime.MIN);
        // LocalTime.MAX is one nanosecond before midnight, so the walk stops just short of the
        // next day.
        LocalDateTime endOfDay = onDate.atTime(LocalTime.MAX);
        var currentDate = beginOfDay;

        log.info("Build timeline. From {} to {}", currentDate, endOfDay);

        // Отбор активных на дату плейлистов и сортировка по времени начала.
        var activePlaylists = playlists.stream()
                .filter(p -> p.getStartDate() == null || !p.getStartDate().isAfter(beginOfDay.toLocalDate()))
                .filter(p -> p.getEndDate() == null || !p.getEndDate().isBefore(beginOfDay.toLocalDate()))
                .filter(p -> p.getDays() == null || p.getDays().contains(beginOfDay.toLocalDate().getDayOfWeek()))
                .sorted(Comparator.comparing((Playlist p) -> p.getStartTime() == null ? LocalTime.MAX : p.getStartTime())
                        .thenComparing(Playlist::getId))
                .collect(Collectors.toList());

        // Заглушка на случай отсутствия рекламы
        String placeholderPath;
        if (StringUtil.isNullOrEmpty(placeholder)) {
            log.info("Placeholder not found, default value will be used {}", DEFAULT_PLACEHOLDER);
            placeholderPath = DEFAULT_PLACEHOLDER.toString();
        } else {
            placeholderPath = placeholder;
        }

        // The placeholder is wrapped as a one-track playlist so gaps are filled by the same
        // buildTimeline as real playlists; its zero duration makes one segment span the whole gap.
        var placeholderPlaylist = new Playlist();
        placeholderPlaylist.setName("placeholder");
        placeholderPlaylist.setId("placeholder");
        var playlistTrack = new Playlist.Track("placeholder", "placeholder-track", placeholderPath, 0L);
        placeholderPlaylist.getTracks().add(playlistTrack);

        // Генерация временной шкалы
        while (currentDate.isBefore(endOfDay)) {
            final var currentTime = currentDate.toLocalTime();
            // A playlist covers a moment when its start is at or before it and its end strictly
            // after it, with null meaning open-ended; because activePlaylists is sorted, get(0)
            // below is the earliest starter, ties broken by id.
            var playlistsAtTime = activePlaylists.stream()
                    .filter(p -> p.getStartTime() == null || !p.getStartTime().isAfter(currentTime))
                    .filter(p -> p.getEndTime() == null || p.getEndTime().isAfter(currentTime))
                    .collect(Collectors.toList());

            Playlist currentPlaylist;
            LocalDateTime nextChange;
            if (playlistsAtTime.isEmpty()) {
                // В промежутке без плейлистов играет заглушка до начала следующего плейлиста.
                nextChange = findNextEventTime(currentDate, activePlaylists);
                currentPlaylist = placeholderPlaylist;
            } else {
                currentPlaylist = playlistsAtTime.get(0);
                // Алгоритм определения времени окончания вещения.
                nextChange = findNextChange(currentDate, currentPlaylist, activePlaylists);
            }
            // Null means no later start or end was found that day, e.g. a playlist from 08:00 with
            // an unlimited end, reached at 08:00, fills the rest of the day.
            nextChange = nextChange != null ? nextChange : endOfDay;

            buildTimeline(currentPlaylist, currentDate, nextChange);
            // nextChange is either endOfDay or a time strictly after currentDate, since both
            // finders return only later times, so each pass advances the loop.
            currentDate = nextChange;
        }
        // Шкала на следующий день строится сразу, если уже позже 23:00, иначе по расписанию в 23:00.
        if (LocalDateTime.now().isAfter(onDate.atTime(LocalTime.of(23, 0)))) {
            clearAndBuildNextDay(playlists, placeholder, onDate);
            return;
        }
        // Long.max keeps the delay at least one millisecond when now is exactly 23:00; the run at
        // 23:00 on day D builds D+1 and schedules the next run about 24 hours later.
        long delayTillNextBuild = Long.max(1, Duration.between(LocalDateTime.now(), onDate.atTime(LocalTime.of(23, 0))).toMillis());
        // The task captures the same playlists and placeholder, so later days repeat this schedule
        // until rebuild replaces the manager.
        scheduler.schedule(() -> clearAndBuildNextDay(playlists, placeholder, onDate), delayTillNextBuild, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        // shutdownNow drops the pending next-day task and interrupts a running one; the timeline
        // map stays readable.
        scheduler.shutdownNow();
    }

    private void clearAndBuildNextDay(final List<Playlist> playlists, final String placeholder, final LocalDate onDate) {
        buildForDay(playlists, placeholder, onDate.plusDays(1));
        // Runs after the next day is built and removes entries starting before 22:00 of the
        // finished day, keeping its last hours for lookups near midnight.
        timeline.headMap(onDate.atTime(LocalTime.of(22, 0))).clear();
    }

    public TimelineSegment getSegmentAt(final LocalDateTime time) {
        // floorEntry finds the segment with the greatest start at or before time; that segment's
        // end is not checked.
        if (this.timeline.floorEntry(time) == null) return DEFAULT_SEGMENT;
        return this.timeline.floorEntry(time).getValue();
    }

    // Генерирует сегменты для плейлиста
    private void buildTimeline(Playlist playlist, LocalDateTime start, LocalDateTime end) {
        int trackIndex = 0;
        while (start.isBefore(end)) {
            // Tracks rotate by modulo, e.g. three 30-second tracks from 10:00 start at 10:00,
            // 10:00:30 and 10:01:00, then the first repeats; the last may run past end, but the
            // next stretch is keyed at end, and an empty track list makes the modulo throw
            // ArithmeticException.
            Playlist.Track track = playlist.getTracks().get(trackIndex % playlist.getTracks().size());
            var endTime = track.duration() > 0 ? start.plusSeconds(track.duration()) : end;
            var segment = new TimelineSegment(start, endTime, track);
            log.trace("Timeline segment created. Play from {} to {}. File {}", segment.startTime(), segment.endTime(), segment.track().path());
            timeline.put(start, segment);
            start = endTime;
            trackIndex++;
        }
    }

    // Находит следующее время события (начало плейлиста)
    private LocalDateTime findNextEventTime(LocalDateTime current, List<Playlist> playlists) {
        for (Playlist p : playlists) {
            // with() keeps the date and swaps in the start time; because the list is sorted, the
            // first later start found is the earliest one.
            if (p.getStartTime() != null && current.isBefore(current.with(p.getStartTime()))) {
                return current.with(p.getStartTime());
            }
        }
        return null;
    }

    // Находит время следующего изменения (конец или новый плейлист)
    private LocalDateTime findNextChange(LocalDateTime current, Playlist currentPlaylist, List<Playlist> playlists) {
        // Begins with the current playlist's end on the same date, or null if it has no end time.
        LocalDateTime nextChange = Optional.ofNullable(currentPlaylist.getEndTime())
                .map(end -> current.with(end))
                .orElse(null);
        for (Playlist p : playlists) {
            // Only the first later start is taken, and it cuts the current stretch if it comes
            // earlier; e.g. A from 08:00 to 12:00 and B from 10:00 to 14:00 change at 10:00, where
            // A still wins by earlier start and runs to 12:00 with its track rotation restarted.
            if (p.getStartTime() != null && current.with(p.getStartTime()).isAfter(current)) {
                LocalDateTime start = current.with(p.getStartTime());
                if (nextChange == null || start.isBefore(nextChange)) {
                    nextChange = start;
                }
                break;
            }
        }
        return nextChange;
    }
}
