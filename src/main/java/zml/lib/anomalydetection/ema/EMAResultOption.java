package zml.lib.anomalydetection.ema;

/**
 * This enum holds options for the amount of anomaly detail returned by a query.
 */
public enum EMAResultOption {
    /**
     * Each option owns one distinct bit, so any set of options fits in one int and combining them
     * with OR never loses an option.
     */
    UPPER_THRESHOLD(1 << 0),
    LOWER_THRESHOLD(1 << 1),
    EXPECTED_VALUE(1 << 2),
    ACTUAL_VALUE(1 << 3),
    ANOMALY_SCORE(1 << 4),
    ANOMALOUS_BIN_INDEX(1 << 5);

    /**
     * The default set below is 8 | 16 | 32 = 56, which leaves out both thresholds and the expected
     * value.
     */
    private final int optVal;
    // Default data packets with the actual value, anomaly score and anomalous bin index
    static final int DEFAULT_OPTION_SET = ACTUAL_VALUE.optVal | ANOMALY_SCORE.optVal | ANOMALOUS_BIN_INDEX.optVal;

    /**
     * Constructor of the enum
     *
     * @param optVal the bit specific to the result detail
     */
    EMAResultOption(int optVal) {
        this.optVal = optVal;
    }

    /**
     * This method is used to compile several result detail data options into one
     *
     * @param options the list of result details to be compiled
     * @return the compiled result detail data options
     */
    static int compileOptions(EMAResultOption... options) {
        // With no options the result is 0, and a repeated option is harmless because OR is
        // idempotent.
        int resultOptions = 0;
        for (EMAResultOption option : options) {
            resultOptions = addResultOption(resultOptions, option);
        }
        return resultOptions;
    }

    /**
     * This method is used to check whether a result detail data option is selected in compiledOptions
     *
     * @return true if this option is selected, otherwise false
     */
    static boolean isOpted(int compiledOptions, EMAResultOption option) {
        return (compiledOptions & option.optVal) != 0;
    }

    /**
     * This method is used to add a result detail data option to compiledOptions
     *
     * @return the result of adding the option to compileOptions
     */
    static int addResultOption(int compileOptions, EMAResultOption option) {
        return (compileOptions | option.optVal);
    }

    /**
     * This method is used to remove a result detail data option from compiledOptions
     *
     * @return the result of removing the option from compileOptions
     */
    static int removeResultOption(int compileOptions, EMAResultOption option) {
        // Removing an option that is not set returns the value unchanged.
        return (compileOptions & (~option.optVal));
    }

    /**
     * @return The binary representation of the result detail data option
     */
    public int getOptVal() {
        return optVal;
    }
}
