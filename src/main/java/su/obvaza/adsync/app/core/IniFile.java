/*
 * Parses an INI-style text file into an ordered list of named sections, each holding its key/value
 * pairs. All parsing happens in the constructor, which reads the whole file at once. The result is
 * exposed only through the generated getter.
 */
package su.obvaza.adsync.app.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class IniFile {

    /**
     * A list of entries rather than a map, so sections keep file order and a repeated section name
     * gives a second entry instead of merging.
     */
    private ArrayList<Map.Entry<String, Map<String, String>>> sections = new ArrayList<>();

    public IniFile(Path path) {
        Map.Entry<String, Map<String, String>> currentSection = null;
        try {
            log.info("Read new ini file {}", path.toAbsolutePath());
            var iterator = Files.readAllLines(path).iterator();
            while (iterator.hasNext()) {
                var line = iterator.next().trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Map.entry fixes the name, but its HashMap value stays mutable, so the key
                    // lines that follow are added through currentSection.
                    currentSection = Map.entry(line.substring(1, line.length() - 1), new HashMap<>());
                    sections.add(currentSection);
                }
                // Splits at the first '=', so a value may itself contain '='. A repeated key
                // overwrites the earlier one, and lines without '=' or before the first section are
                // skipped.
                int divider = line.indexOf('=');
                if (divider != -1 && currentSection != null) {
                    String key = line.substring(0, divider).trim();
                    String value = line.substring(divider + 1).trim();
                    currentSection.getValue().put(key, value);
                }
            }
            log.info("Ini file {} red", path.toAbsolutePath());
        } catch (IOException e) {
            log.info("Can not read {} init file", path.toAbsolutePath());
            log.debug("", e);
        }
    }

}
