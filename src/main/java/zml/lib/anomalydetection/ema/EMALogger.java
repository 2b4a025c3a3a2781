/*
 * Writes EMA statistics as CSV lines into a directory tree rooted at fileLoc/modelID.
 * createLogDirectories deletes that tree and pre-creates every subdirectory for each timeframe.
 * logStatsMinimal then appends to files inside those directories but never creates directories
 * itself, so it depends on createLogDirectories having run first. Both methods go through
 * addSubDirs to map a bin index to a subdirectory and file name, which keeps the write path and
 * the created layout in step.
 */
package zml.lib.anomalydetection.ema;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Month;
import java.util.Map;
import java.util.Set;

import zml.lib.tuples.Pair;

/**
 * Both fields are fixed at construction, so every path this logger builds shares the prefix
 * fileLoc + modelID.
 */
public class EMALogger {
    private final String fileLoc;
    private final String modelID;

    public EMALogger(String fileLoc, String modelID) {
        // Adds a trailing separator only when it is missing, so that appending modelID yields a
        // nested path rather than a joined name.
        this.fileLoc = fileLoc.endsWith(File.separator) ? fileLoc : fileLoc + File.separator;
        this.modelID = modelID;
    }

    /**
     * The casts unbox the map values, so a missing key throws NullPointerException and a value of
     * another type throws ClassCastException. One call appends one line, for example
     * "12,3.5,4.0,1.0,train".
     */
    void logStatsMinimal(Map<String, Object> properties) {
        int index = (int) properties.get("index");
        int lastPeriod = (int) properties.get("label");
        double value = (double) properties.get("value");
        double upperThreshold = (double) properties.get("upperThreshold");
        double lowerThreshold = (double) properties.get("lowerThreshold");
        PeriodType periodType = (PeriodType) properties.get("periodType");
        int aggregationInterval = (int) properties.get("aggrInterval");
        boolean isQuery = (boolean) properties.get("isQuery");

        // The folder suffix appears only when the interval is not 1440; for example, DAILY with
        // interval 60 gives ".../DAILY-60" and DAILY with 1440 gives ".../DAILY".
        StringBuilder pathStr = new StringBuilder(fileLoc + modelID + File.separator + periodType +
                ((aggregationInterval != 1440)?"-" + aggregationInterval:""));
        String fileName = addSubDirs(pathStr, periodType, index, aggregationInterval);
        File path = new File(pathStr.toString());
        // The second FileWriter argument opens the file in append mode, so earlier lines are kept;
        // the file's directory must already exist.
        try (BufferedWriter wrtr = new BufferedWriter(new FileWriter(
                path.getAbsolutePath() + File.separator +  fileName, true))) {
            wrtr.write(lastPeriod + "," + value + ","+ upperThreshold + "," + lowerThreshold +
                    "," + ((isQuery)?"query":"train") + "\n");
        } catch (IOException e) {
            // Any IOException leaves this method as an unchecked RuntimeException, so callers need
            // no throws clause.
            throw new RuntimeException();
        }
    }

    /**
     * Appends the subdirectories for an index to path in place and returns the file name; the
     * initial separator value is overwritten in every handled case. There are 1440 /
     * aggregationInterval indices per day, so DAILY with interval 60 and index 200 gives 24 per
     * day, day 8, and position 8. That yields week-2/TUESDAY/interval_9.csv.
     */
    static String addSubDirs(StringBuilder path, PeriodType periodType, int index, int aggregationInterval) {
        String fileName = File.separator;
        switch (periodType) {
            case INTERVAL:
                // Only the position within the day matters here; with interval 30 there are 48
                // positions per day, so index 50 gives interval_3.csv.
                int intervalIndex = index % (1440 / aggregationInterval);
                path.append(File.separator);
                fileName = "interval_" + (intervalIndex + 1) + ".csv";
                break;
            case DAILY:
                // Day numbers run from 1 to 7 through "% 7 + 1", so DayOfWeek.of never sees an
                // out-of-range value. Index 0 always maps to MONDAY.
                int dayOfWeek = (index / (1440 / aggregationInterval)) % 7 + 1;
                int weekNo = (index / (1440 / aggregationInterval)) / 7 + 1;
                intervalIndex = index % (1440 / aggregationInterval);
                path.append(File.separator).append("week-").append(weekNo).append(File.separator).append(DayOfWeek.of(dayOfWeek).toString())
                        .append(File.separator);
                fileName = "interval_" + (intervalIndex + 1) + ".csv";
                break;
            case DAYOFWEEK:
                dayOfWeek = (index / (1440 / aggregationInterval)) % 7 + 1;
                intervalIndex = index % (1440 / aggregationInterval);
                path.append(File.separator).append(DayOfWeek.of(dayOfWeek).toString()).append(File.separator);
                fileName = "interval_" + (intervalIndex + 1) + ".csv";
                break;
            case DAYOFMONTH:
                // Days are counted from index 0 without wrapping, so index / (1440 /
                // aggregationInterval) + 1 is the directory number.
                int dayOfMonth = (index / (1440 / aggregationInterval)) + 1;
                intervalIndex = index % (1440 / aggregationInterval);
                path.append(File.separator).append(dayOfMonth).append(File.separator);
                fileName = "interval_" + (intervalIndex + 1) + ".csv";
                break;
            case MONTHLY:
                // The index is taken as a zero-based month, so 0 gives JANUARY and 11 gives
                // DECEMBER; Month.of throws a DateTimeException for any index outside 0 to 11.
                path.append(File.separator).append(Month.of(index + 1).toString()).append(File.separator);
                fileName = "interval_1.csv";
                break;
            default:
                throw new RuntimeException("Switch case not handled for PeriodType." + periodType.name());
        }
        return fileName;
    }

    /**
     * Wipes the whole model directory first, so logs from a previous run are lost. It then creates
     * a directory for every index of every timeframe. Many indices share a directory, such as all
     * 24 positions of a DAILY-60 day, and mkdirs simply returns false for one that already exists.
     */
    void createLogDirectories(Set<Pair<EMATimeFrameID, EMASettings>> timeframeInfo) {
        File modelDir = new File(fileLoc + modelID + File.separator);
        deleteDirectory(modelDir);
        for (Pair<EMATimeFrameID, EMASettings> timeframe:timeframeInfo) {
            EMATimeFrameID timeframeID = timeframe.getValue0();
            int noOfIndices = timeframeID.getPeriodType()
                    .getNoOfIndices(timeframeID.getAggregationInterval());
            for (int i = 0; i < noOfIndices; i++) {
                StringBuilder pathStr = new StringBuilder(fileLoc + modelID + File.separator +
                        timeframeID.getPeriodType() + ((timeframeID.getAggregationInterval() != 1440)?
                        "-" + timeframeID.getAggregationInterval():""));
                addSubDirs(pathStr, timeframeID.getPeriodType(), i, timeframeID.getAggregationInterval());
                File path = new File(pathStr.toString());
                path.mkdirs();
            }
        }
    }

    /**
     * Recurses depth-first, because File.delete cannot remove a non-empty directory. listFiles
     * returns null for a plain file or a missing path, which ends the recursion. Only the outcome
     * of deleting the top-level path is returned.
     */
    boolean deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }


}
