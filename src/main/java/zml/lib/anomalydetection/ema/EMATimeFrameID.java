package zml.lib.anomalydetection.ema;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * This class holds information about a time frame specified, like the period, aggregation interval and the aggregation type.
 */
public class EMATimeFrameID {
    private final PeriodType periodType;
    private final int aggregationInterval;
    private final AggregationType aggregationType;

    /**
     * Private no arg constructor leaving all fields unset.
     */
    private EMATimeFrameID() {
        // Only reachable from inside this class; the public constructors set every field.
        periodType = null;
        aggregationInterval = 0;
        aggregationType = null;
    }

    /**
     * Constructor for EMATimeFrameID.
     *
     * @param periodType          The period type
     * @param aggregationInterval The aggregation interval
     */
    public EMATimeFrameID(PeriodType periodType, int aggregationInterval) {
        this.periodType = periodType;
        this.aggregationInterval = aggregationInterval;
        // The two-argument form always uses SUM, so it equals a three-argument ID only when that
        // one also uses SUM.
        aggregationType = AggregationType.SUM;

    }

    /**
     * Constructor for EMATimeFrameID.
     *
     * @param periodType          The period type
     * @param aggregationInterval The aggregation interval
     * @param aggregationType     The aggregation type
     */
    public EMATimeFrameID(PeriodType periodType, int aggregationInterval, AggregationType aggregationType) {
        this.periodType = periodType;
        this.aggregationInterval = aggregationInterval;
        this.aggregationType = aggregationType;
    }

    /**
     * Getter method for AggregationType
     *
     * @return The aggregation type
     */

    public AggregationType getAggregationType() {
        return aggregationType;
    }

    /**
     * Getter method for aggregationInterval.
     *
     * @return The aggregation interval
     */
    public int getAggregationInterval() {
        return aggregationInterval;
    }

    /**
     * Getter method for periodType.
     *
     * @return The period type
     */
    public PeriodType getPeriodType() {
        return periodType;
    }

    /**
     * Generates hashcode based on periodType and aggregationInterval
     *
     * @return The hashcode based on periodType and aggregationInterval
     */
    @Override
    public int hashCode() {
        // aggregationType is left out of the hash, so IDs that differ only in aggregation type
        // share a hash code but stay unequal; equal IDs still always hash alike.
        return Objects.hash(periodType, aggregationInterval);
    }

    /**
     * Compares the periodType, the aggregationInterval and the aggregationType for equality
     *
     * @return True if the periodType, the aggregationInterval and the aggregationType are equal, false otherwise.
     */
    @Override
    public boolean equals(Object other) {

        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof EMATimeFrameID)) {
            return false;
        }

        EMATimeFrameID otherTimeFrameID = (EMATimeFrameID) other;

        // aggregationType is an enum, so an identity comparison is enough for it.
        return periodType.equals(otherTimeFrameID.getPeriodType())
                && aggregationInterval == otherTimeFrameID.getAggregationInterval() && aggregationType == otherTimeFrameID.getAggregationType();
    }

    /**
     * Returns the string representation combining periodType, aggregationInterval and aggregationType for logging purposes
     *
     * @return The string representation combining periodType, aggregationInterval and aggregationType for logging purposes
     */
    @Override
    public String toString() {
        // The format is period#interval#type, so a 15-minute summed frame ends in "#15#SUM".
        return periodType + "#" + aggregationInterval + "#" + aggregationType;
    }


    /**
     * Provides a comparator of the aggregationIntervals of two EMATimeFrameIDs
     *
     * @return The comparator for comparing with respect to aggregationInterval
     */
    public static Comparator<EMATimeFrameID> comparingByAggregationInterval() {
        // The intersection cast makes the lambda serializable, so collections ordered by it can be
        // serialized. Ties on interval compare as equal regardless of period or type.
        return (Comparator<EMATimeFrameID> & Serializable) (c1, c2) -> Integer.compare(c1.getAggregationInterval(),
                c2.getAggregationInterval());
    }
}
