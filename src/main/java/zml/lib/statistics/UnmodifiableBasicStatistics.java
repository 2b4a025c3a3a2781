package zml.lib.statistics;

/**
 * Read-only BasicStatistics: it reports the source's statistics as they stand when it is made,
 * and refuses every update.
 */
public class UnmodifiableBasicStatistics extends BasicStatistics {

    public UnmodifiableBasicStatistics(BasicStatistics source) {
        super(source.population, source.mean, source.variance, source.standardDeviation);
        this.percentileSketch = source.percentileSketch;
    }

    @Override
    public void updateStatistics(double currentValue) {
        throw new UnsupportedOperationException("These statistics are read-only");
    }

    @Override
    public void updateStatistics(double[] newdata) {
        throw new UnsupportedOperationException("These statistics are read-only");
    }
}
