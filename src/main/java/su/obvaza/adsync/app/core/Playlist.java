package su.obvaza.adsync.app.core;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * A null date or time bound means no limit on that side. Null days means every day of the week.
 */
@Data
public class Playlist {

    private String name;
    private String id;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalTime startTime;
    private LocalTime endTime;
    private Set<DayOfWeek> days;
    /**
     * Tracks play in list order and repeat in a cycle. A track with zero duration fills the whole
     * slot on its own.
     */
    private List<Track> tracks = new ArrayList<>();

    /**
     * Объект для связи с треками плейлиста. Трек имеет время длительности
     * и указатель на файл в файловой системе.
     *
     * @param playlistId указатель на ID плейлиста, для связи
     * @param id         id трека
     * @param path       путь до файла в файловой системе транслирующего компьютера
     * @param duration   длительность рекламного трека в секундах
     */
    public static record Track(String playlistId, String id, String path, long duration) {
    }

}
