/*
 * Holds the key names looked up in the JSON parameter objects and in the result maps shared across
 * classes; each constant's value is the key string itself.
 */
package zml.lib.ueba.utils;

/**
 * Contains string literals used across multiple classes for parameters and keys
 *
 */
public class StringLiterals {

    // ------ commonly used params keys
    public static final String AGGREGATION_FIELD = "AGGREGATION_FIELD";

    /**
     * TIME_FIELD names the event attribute holding the timestamp; when TIMESTAMP_PATTERN is
     * absent, TimeEncoder reads that attribute as epoch milliseconds in ZONE_ID.
     */
    public static final String FIELD_LIST = "FIELD_LIST";
    public static final String TIME_FIELD = "TIME_FIELD";
    public static final String TIMESTAMP_PATTERN = "TIMESTAMP_PATTERN";
    public static final String ZONE_ID = "ZONE_ID";
    public static final String HOLIDAYS = "HOLIDAYS";
    /**
     * Bucket width in minutes. TimeEncoder floors each timestamp to a multiple of it within the
     * day, and 1440 gives one bucket per day.
     */
    public static final String AGGREGATION_INTERVAL = "AGGREGATION_INTERVAL";
    public static final String WINDOW = "WINDOW";

    public static final String LAST_DAY = "LAST_DAY";

    public static final String SCORE = "SCORE";
    public static final String TOP_N_EVENTS = "TOP_N_EVENTS";

    public static final String SAMPLE_EVENT = "SAMPLE_EVENT";

    // ------ ema
    public static final String TIME_FRAMES = "TIME_FRAMES";
    public static final String PERIOD_TYPE = "PERIOD_TYPE";
    public static final String AGGREGATION_TYPE = "AGGREGATION_TYPE";
    public static final String NO_OF_STDS = "NO_OF_STDS";
    public static final String NO_OF_POINTS = "NO_OF_POINTS";
    public static final String EXPECTED = "EXPECTED";
    public static final String ACTUAL = "ACTUAL";
    public static final String INTERVAL = "INTERVAL";
    /**
     * DATA and INDEX are also the keys of encodeCount's result: the summed value per bucket and
     * the index of each bucket's first event.
     */
    public static final String DATA = "DATA";
    public static final String INDEX = "INDEX";
    /**
     * Keys of encodeTime's result for buckets on non-holiday and holiday days.
     */
    public static final String WEEKDAY = "WEEKDAY";
    public static final String WEEKEND = "WEEKEND";


    // ------ rpca-count
    public static final String QUERY_TYPE = "QUERY_TYPE";
    public static final String MODEL_TYPE = "MODEL_TYPE";
    public static final String INTERVAL_HANDLING = "INTERVAL_HANDLING";
    public static final String DIFFERENCING_FLAG = "DIFFERENCING_FLAG";
    public static final String THRESHOLD = "THRESHOLD";
    public static final String N_ROWS = "N_ROWS";
    public static final String FILTER_BELOW = "FILTER_BELOW";


    // ------ rpca-time
    public static final String NO_OF_FILEDS = "NO_OF_FIELDS";
    public static final String THRESHOLD_TYPE = "THRESHOLD_TYPE";
    public static final String EXCLUDE_FIELDS = "EXCLUDE_FIELDS";


    public static final String SIMILARITY_THRESHOLD = "SIMILARITY_THRESHOLD";
    public static final String PRIORITIES = "PRIORITIES";


    public static final String LAMBDA = "LAMBDA";

    public static final String MAX_CLUSTERS = "MAX_CLUSTERS";


    // ----- query
    public static final String IS_QUERY = "IS_QUERY";
    public static final String QUERY_TIMESTAMP = "QUERY_TIMESTAMP";
}
