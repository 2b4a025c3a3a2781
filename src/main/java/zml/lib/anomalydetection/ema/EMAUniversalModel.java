package zml.lib.anomalydetection.ema;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InvalidAccessException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.Utils;

/**
 * This class represents the EMAModel Cluster when the data points must be aggregated from different users.
 */
public class EMAUniversalModel extends EMAModel {
    /**
     * Running total per user for the interval currently open. It persists across calls and is
     * shared by update and query.
     */
    private final Map<String, Double> userAggregate = new HashMap<>();
    private String timestampPattern;
    /**
     * End of the interval still open in userAggregate, in epoch milliseconds; Long.MIN_VALUE while
     * none is open.
     */
    @VersionFieldSerializer.Since(1)
    private long openIntervalEnd = Long.MIN_VALUE;

    /**
     * Private default constructor.
     */
    private EMAUniversalModel() {
    }

    /**
     * Constructor for EMAUniversalModel cluster
     *
     * @param builder builder that contains the user defined parameters
     * @throws ZMLException Inherits all the exceptions from the super class.
     */
    EMAUniversalModel(EMAModelBuilder builder) throws ZMLException {
        //Creates EMAModel cluster and stores timestamp pattern for use in aggregation.
        super(new EMAModelBuilder(builder).setTimestampPattern(null));
        // The super model is built without a pattern because the points it receives are the
        // epoch-millisecond strings produced here; this class keeps the pattern to parse raw
        // input.
        this.timestampPattern = builder.getTimestampPattern();
    }

    /**
     * Update method for EMAUniversalModel to update the model with a new data points before performing a query.
     * Update will aggregate several data points based on the minimum aggregation interval and insert the aggregated value
     * into the model.
     *
     * @param updatePoints List of data points.
     * @param users List of users corresponding to each data point;
     * @throws ZMLException inherits all the exceptions from aggregating or updating the series.
     */
    public void update(List<String> updatePoints, List<String> users) throws ZMLException {
        Utils.validateCollection(updatePoints, "updatePoints");
        Utils.validateCollection(users, "users");

        // Points and users are paired by index, so the two lists must match in length.
        if (updatePoints.size() != users.size()) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "User List is not equal in size to data list!!");
        }

        // The last open interval is never flushed here. Its totals stay in userAggregate and are
        // closed by a later call.
        List<String> aggregatedPoints = new ArrayList<>();
        // This is the end of the interval left open by the last call. It is null when none is open,
        // and then the first point only opens an interval.
        LocalDateTime firstDate = getOpenIntervalEnd();
        // Points are taken in list order. A point earlier than the boundary never closes an
        // interval and is counted into the open one.
        for (int i = 0; i < updatePoints.size(); i++) {
            //Store the timestamp and count of each data point.
            String[] values = updatePoints.get(i).split(",");

            //Convert the string timestamp into a local date time, then find the starting time in the next interval.
            LocalDateTime date = EMAUtils.getDate(values[0], timestampPattern, zoneId);

            //Should only aggregate if within the same minimum interval, after which, write the aggregated value to the update.
            if (firstDate == null || !date.isBefore(firstDate)) {
                // A point at or past the boundary closes the open interval. Only one aggregated
                // point is written per close, so intervals with no data produce none.
                if (firstDate != null) {
                    //Aggregate into a single average.
                    double avg = userAggregate.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);

                    //Aggregated data point goes one minute before the next interval.
                    long dataTimestamp = EMAUtils.localDateTimeToTimestamp(firstDate.minusMinutes(1), zoneId);
                    // The value is the mean of per-user totals: user a sends 3 and 2, user b sends
                    // 1, giving (5 + 1) / 2 = 3.0. An empty map yields 0. It is stamped one minute
                    // before the boundary, e.g. 10:14 for a 10:15 boundary.
                    aggregatedPoints.add(dataTimestamp + "," + avg);

                    //Clear value for new interval.
                    userAggregate.clear();
                }

                //Update next interval.
                firstDate = EMAUtils.getFirstDateOfNextInterval(date, minAggregationInterval);
            }

            //Count the data point for the user.
            String currentUser = users.get(i);
            // Each point must be "timestamp,count". A missing comma throws
            // ArrayIndexOutOfBoundsException and a non-numeric count throws NumberFormatException,
            // after earlier points have already changed userAggregate.
            double count = Double.parseDouble(values[1]);
            if (userAggregate.containsKey(currentUser)) {
                count += userAggregate.get(currentUser);
            }
            userAggregate.put(currentUser, count);
        }

        openIntervalEnd = EMAUtils.localDateTimeToTimestamp(firstDate, zoneId);
        //If data points were aggregated, then perform the update.
        if (!aggregatedPoints.isEmpty()) {
            //Aggregate the averages by the specified period and update the EMA values for all the Timeframes.
            super.update(aggregatedPoints);
        }
    }

    /**
     * Query method for EMAUniversalModel to perform a query by aggregating data points
     * based on the user, then updating the series/performing a query.
     *
     * @param queryPoints The list of query points.
     * @param users The list of users related to each data point.
     * @return The query result.
     * @throws InputDataException does not meet the constraints.
     * @throws ParameterException Missing required arguments.
     */
    public EMAResult query(List<String> queryPoints, List<String> users) throws InputDataException, ParameterException {
        Utils.validateCollection(queryPoints, "queryPoints");
        Utils.validateCollection(users, "users");

        if (queryPoints.size() != users.size()) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "User List is not equal in size to data list!!");
        }

        //To perform query, will use same logic as update, aggregating by the same minimum intervals.
        List<String> aggregatedPoints = new ArrayList<>();
        // Query flushes and averages exactly like update and mutates the same userAggregate, so
        // querying also consumes pending counts.
        LocalDateTime firstDate = getOpenIntervalEnd();
        for (int i = 0; i < queryPoints.size(); i++) {
            //Store the timestamp and count of each data point.
            String[] values = queryPoints.get(i).split(",");

            //Convert the string timestamp into a local date time, then find the starting time in the next interval.
            LocalDateTime date = EMAUtils.getDate(values[0], timestampPattern, zoneId);

            //Should only aggregate if within the same minimum interval, after which, write the aggregated value to the update.
            if (firstDate == null || !date.isBefore(firstDate)) {
                if (firstDate != null) {
                    //Aggregate into a single average.
                    double avg = userAggregate.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);

                    //Aggregated data point goes one minute before the next interval.
                    long dataTimestamp = EMAUtils.localDateTimeToTimestamp(firstDate.minusMinutes(1), zoneId);
                    aggregatedPoints.add(dataTimestamp + "," + avg);

                    //Clear value for new interval.
                    userAggregate.clear();
                }

                //Update next interval.
                firstDate = EMAUtils.getFirstDateOfNextInterval(date, minAggregationInterval);
            }

            //Count the data point for the user.
            String currentUser = users.get(i);
            double count = Double.parseDouble(values[1]);
            if (userAggregate.containsKey(currentUser)) {
                count += userAggregate.get(currentUser);
            }
            userAggregate.put(currentUser, count);
        }

        openIntervalEnd = EMAUtils.localDateTimeToTimestamp(firstDate, zoneId);
        //Perform the query and get EMAResult.
        if (aggregatedPoints.isEmpty()) {
            // Returns null, not an empty result, when no interval closed during this call.
            return null;
        }
        return super.query(aggregatedPoints);
    }

    private LocalDateTime getOpenIntervalEnd() {
        return openIntervalEnd == Long.MIN_VALUE ? null : EMAUtils.timestampToLocalDateTime(openIntervalEnd, zoneId);
    }

    /**
     * This was included to clean the interface from the super class, but it must not be accessible from the universal model.
     *
     * @param updatePoints The List of date,value strings
     */
    @Override
    public void update(List<String> updatePoints) {
        // These overrides throw, so callers must use the user-aware overloads that aggregate
        // first.
        throw new InvalidAccessException("Cannot access EMAModel's update method from here.");
    }

    /**
     * This was included to clean the interface from the super class, but it must not be accessible from the universal model.
     *
     * @param queryPoints The list of date,value strings to query
     * @return EMAResult representing the result of the query.
     */
    @Override
    public EMAResult query(List<String> queryPoints) {
        throw new InvalidAccessException("Cannot access EMAModel's query method from here.");
    }
}
