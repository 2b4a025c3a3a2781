package zml.lib.anomalydetection.rpca;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-day weekend histories capped at five weeks and, per month, a 35-slot grid flagging the
 * days that got an entry.
 */
public class Stats {
    /**
     * Presently captures only weekend data.
     * <p>
     * Cumulative count for an entire weekend. This stores a list of lists
     * (where, 0th position must contain saturday/sunday, etc). Each list
     * contains the total anomalies for that day for past 5 weeks.
     */
    private List<List<Integer>> weekendCount;

    private int noOfWeeks;

    /**
     * Zero never matches a day of the month, so the first incrementWeeks call always counts a
     * week.
     */
    private int incrementDate = 0;

    //Map<month, int[] of size 35. (0th index represents Monday on first week, 1st index represents Tuesday on first week, etc. Hence 35 - 5 weeks)>
    private final Map<Integer, int[]> dailyCount;

    //0th index represents monday
    //will be set at runtime.
    private int dayIndex = -1;

    private Stats() {
        dailyCount = null;
    }

    public Stats(int daysInWeekend) {
        if (daysInWeekend > 0) {
            weekendCount = new ArrayList<>();
            for (int i = 0; i < daysInWeekend; i++) {
                List<Integer> list = new LinkedList<>();
                weekendCount.add(list);
            }
        }

        noOfWeeks = 0;

        dailyCount = new HashMap<>();
    }

    public List<List<Integer>> getWeekendCount() {
        return weekendCount;
    }

    public Map<Integer, int[]> getDailyCount() {
        return dailyCount;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    /**
     * @param index 0 represents saturday.
     * @param value value that needs to be added to the history. The most recent value is appended to the end of the list,
     *              unless it equals the last stored value.
     */
    public void addEntry(int index, int value) {
        // Needs a positive daysInWeekend in the constructor, since weekendCount is null otherwise,
        // and an index below that count.
        List<Integer> list = weekendCount.get(index);

        // A value equal to the last stored one is not appended, so consecutive duplicates are
        // recorded once.
        if (!list.isEmpty() && list.get(list.size() - 1) == value) {
            return;
        }

        list.add(value);
    }

    /**
     * @param day        : Day of week from 'java.time.DayOfWeek'
     * @param dayOfMonth : dayOfMonth
     * @param month      : month (1 = Jan ... 12)
     */
    public void addDailyEntry(DayOfWeek day, int dayOfMonth, int month) {

        // Week-of-month slot times seven plus weekday, with Monday as 0. Wednesday the 15th gives
        // 2 * 7 + 2 = 16, and a Sunday the 31st gives the maximum, 34.
        dayIndex = ((dayOfMonth - 1) / 7) * 7 + day.getValue() - 1;

        if (dailyCount.containsKey(month)) {
            int[] count = dailyCount.get(month);
            count[dayIndex] = 1;
        } else {
            int[] count = new int[35];
            count[dayIndex] = 1;
            dailyCount.put(month, count);

            // keep only the latest four months
            if (dailyCount.size() > 4) {
                if (month > 4) {
                    dailyCount.remove(month - 4);
                } else {
                    dailyCount.remove(month + 8);
                }
            }
        }
    }

    public void incrementWeeks(int dayOfMonth) {
        if (dayOfMonth == incrementDate) {
            return;
        }

        incrementDate = dayOfMonth;

        noOfWeeks++;

        for (List<Integer> list : weekendCount) {
            // Pads with 0 so each list holds one entry per counted week.
            if (list.size() < noOfWeeks) {
                list.add(0);
            }

            // Drops the oldest entries beyond five. noOfWeeks is capped only after this loop, so
            // at most one entry goes per call.
            for (int j = noOfWeeks; j > 5; j--) {
                list.remove(0);
            }
        }

        if (noOfWeeks > 5) {
            noOfWeeks = 5;
        }
    }
}
