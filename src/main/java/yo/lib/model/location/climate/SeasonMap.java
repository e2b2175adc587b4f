/*
 * Parses the text once into two parallel lists, start dates and season names, and answers lookups
 * from them. copy parses the same text again.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.List;

/**
 * The seasons of a place through the year, as text such as
 * "03.10:spring/06.01:summer/10.01:autumn/11.05:winter": each season starts on its month.day and
 * lasts until the next one. A space may stand for the colon.
 */
public final class SeasonMap {
    public static final String SEASON_SPRING = "spring";
    public static final String SEASON_SUMMER = "summer";
    public static final String SEASON_AUTUMN = "autumn";
    public static final String SEASON_WINTER = "winter";

    private final String text;
    private final List<int[]> starts = new ArrayList<>();
    private final List<String> seasons = new ArrayList<>();

    public SeasonMap(String text) {
        this.text = text;
        for (String entry : text.split("/")) {
            // Splits only at the first colon or space, so the name keeps anything after it; an
            // entry with neither is skipped.
            String[] parts = entry.trim().split("[: ]", 2);
            if (parts.length != 2) continue;
            String[] date = parts[0].split("\\.");
            if (date.length != 2) continue;
            try {
                // Both numbers are parsed before either list grows, so a bad entry leaves the two
                // lists in step.
                starts.add(new int[]{Integer.parseInt(date[0]), Integer.parseInt(date[1])});
                seasons.add(parts[1].trim());
            } catch (NumberFormatException e) {
                // an entry that is not a date is left out
            }
        }
    }

    public SeasonMap copy() {
        return new SeasonMap(text);
    }

    /**
     * The season on a day, month from 1; null when the map is empty.
     */
    public String getSeasonAt(int month, int day) {
        // The last season is the default, so the days before the first start belong to the year's
        // closing season.
        String result = seasons.isEmpty() ? null : seasons.get(seasons.size() - 1);
        int key = month * 100 + day;
        for (int i = 0; i < starts.size(); i++) {
            // Dates compare as month times 100 plus day, so 03.10 becomes 310, and the last
            // matching entry wins, which needs the entries in date order. With the example text, 2
            // February (202) matches none and stays winter, while 4 July (704) gives summer.
            if (starts.get(i)[0] * 100 + starts.get(i)[1] <= key) {
                result = seasons.get(i);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return text;
    }
}
