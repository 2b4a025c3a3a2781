package zml.lib.anomalydetection.ema;

public enum AggregationType {
    SUM,
    MEAN,
    MIN,
    MAX;

    /**
     * Folds the finished bin into the EMA and then resets it for the next period. Order matters:
     * resetting first would feed the cleared value into updateEMAV.
     */
    void updatePreviousAggregate(EMABin bin, double weight) {
        double finalAggregate = switch (this) {
            case SUM:
                yield bin.aggregate;
            case MEAN:
            case MIN:
            case MAX:
                // An empty MIN/MAX bin still holds the infinity sentinel from resetBin, so it
                // yields 0 instead of letting infinity into the EMA; an empty MEAN bin holds 0.
                if (bin.count < 1) yield 0;
                else yield bin.aggregate;
            default:
                throw new RuntimeException("Switch case not handled for AggregationType." + name());
        };
        bin.updateEMAV(weight, finalAggregate);
        resetBin(bin);
    }

    void updateCurrentAggregate(double data, EMABin bin) {
        switch (this) {
            case SUM:
                bin.aggregate += data;
                break;
            case MEAN:
                // MEAN keeps the running mean, so queries and logs compare the same value that is
                // folded.
                bin.aggregate += (data - bin.aggregate) / (bin.count + 1);
                break;
            case MIN:
                bin.aggregate = Double.min(data, bin.aggregate);
                break;
            case MAX:
                bin.aggregate = Double.max(data, bin.aggregate);
                break;
            default:
                throw new RuntimeException("Switch case not handled for AggregationType." + name());
        }
        bin.count++;
    }

    void resetBin(EMABin bin) {
        switch (this) {
            case SUM:
            case MEAN:
                bin.aggregate = 0;
                break;
            case MIN:
                // Infinity sentinels make the first datum always win Double.min/Double.max.
                bin.aggregate = Double.POSITIVE_INFINITY;
                break;
            case MAX:
                bin.aggregate = Double.NEGATIVE_INFINITY;
                break;
            default:
                throw new RuntimeException("Switch case not handled for AggregationType." + name());
        }
        bin.count = 0;
    }
}
