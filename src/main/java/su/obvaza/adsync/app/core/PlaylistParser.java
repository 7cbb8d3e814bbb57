/*
 * Turns the sections of playlist.ini in the given folder into Playlist objects keyed by playlist
 * id, plus a placeholder file path. A section named placeholder, in any letter case, sets that
 * path. A section name without a dot carries a playlist's schedule, and a name such as id.track
 * appends one track to that playlist in file order. Playlists are created on first mention through
 * computeIfAbsent, so schedule and track sections of one playlist share the same object. Every url
 * value is resolved against the playlists folder and stored as an absolute path string.
 */
package su.obvaza.adsync.app.core;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Парсит файл плейлиста playlist.ini из файловой системы.
 * Файл содержит расписание показов (время, дата, день недели),
 * время показа рекламного трека, путь к рекламному файлу.
 */
@Slf4j
public class PlaylistParser {

    /**
     * Dates are two-digit day, two-digit month and four-digit year separated by dots; any other
     * layout makes LocalDate.parse throw.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Keys are three-letter English abbreviations matched case-sensitively; Map.of makes the table
     * immutable.
     */
    private static final Map<String, DayOfWeek> DAYS_MAPPER = Map.of(
            "Mon", DayOfWeek.MONDAY,
            "Tue", DayOfWeek.TUESDAY,
            "Wed", DayOfWeek.WEDNESDAY,
            "Thu", DayOfWeek.THURSDAY,
            "Fri", DayOfWeek.FRIDAY,
            "Sat", DayOfWeek.SATURDAY,
            "Sun", DayOfWeek.SUNDAY
    );

    @Getter
    private Map<String, Playlist> playlists = new HashMap<>();
    @Getter
    private String placeholder;

    public PlaylistParser(Path playlistsFolder) {
        log.info("Playlist parsing");
        final var iniFile = new IniFile(playlistsFolder.resolve("playlist.ini"));
        for (var section : iniFile.getSections()) {
            var sectionKey = section.getKey();
            var sectionValues = section.getValue();
            if ("placeholder".equals(sectionKey.toLowerCase())) {
                // Only the url key is read; Path.resolve keeps an absolute url unchanged and
                // otherwise joins it to the playlists folder.
                this.placeholder = playlistsFolder.resolve(sectionValues.get("url")).toAbsolutePath().toString();
                continue;
            }
            // Splits at the first dot, e.g. section 7.2 gives playlist 7 and track 2, while
            // section 7 gives playlist 7 and an empty track id.
            int sectionSeparator = sectionKey.indexOf('.');
            String playlistId;
            String trackId;
            if (sectionSeparator == -1) {
                playlistId = sectionKey;
            } else {
                playlistId = sectionKey.substring(0, sectionSeparator);
            }
            trackId = sectionSeparator != -1 ? sectionKey.substring(sectionSeparator + 1) : "";
            var playlist = playlists.computeIfAbsent(playlistId, key -> new Playlist());
            if (sectionSeparator == -1) {
                log.debug("Found playlist {}", sectionValues.get("name"));
                playlist.setName(sectionValues.get("name"));
                playlist.setId(playlistId);
                // Only the literal unlimited becomes null, which the timeline treats as no bound;
                // a missing key is not treated as unlimited and is passed to the parser.
                playlist.setStartDate("unlimited".equals(sectionValues.get("startDate")) ? null : LocalDate.parse(sectionValues.get("startDate"), DATE_FORMATTER));
                playlist.setEndDate("unlimited".equals(sectionValues.get("endDate")) ? null : LocalDate.parse(sectionValues.get("endDate"), DATE_FORMATTER));
                // Times use the ISO form, such as 08:30 or 08:30:15.
                playlist.setStartTime("unlimited".equals(sectionValues.get("startTime")) ? null : LocalTime.parse(sectionValues.get("startTime")));
                playlist.setEndTime("unlimited".equals(sectionValues.get("endTime")) ? null : LocalTime.parse(sectionValues.get("endTime")));
                playlist.setDays(parseDays(sectionValues.get("days")));
            } else {
                log.debug("Found track {} from playlist {}", sectionValues.get("url"), playlist.getName());
                // timeplay is the track duration in seconds; a value of zero or less makes the
                // timeline stretch that track over the rest of its slot.
                playlist.getTracks().add(new Playlist.Track(playlist.getId(), trackId, playlistsFolder.resolve(sectionValues.get("url")).toAbsolutePath().toString(), Long.valueOf(sectionValues.get("timeplay"))));
            }
            log.info("Playlists parsing finished");
        }
    }

    private static Set<DayOfWeek> parseDays(String days) {
        // A section without days gives null, which means every day.
        if (days == null) {
            return null;
        }
        var parsedDays = new HashSet<DayOfWeek>();
        for (String day : days.split(",")) {
            // Each comma-separated token is looked up exactly as written, with no trimming, and a
            // token not in DAYS_MAPPER adds null to the set.
            parsedDays.add(DAYS_MAPPER.get(day));
        }
        return parsedDays;
    }

}
