package zml.lib.anomalydetection.ema;

/**
 * This class hold the ModelFlag enum which specify whether updates are done immediately for between queries or later
 * It also holds IntervalHandling enum which decides whether EMA to be calculated with empty intervals
 */
public class EMASettings {

    private final ModelFlag modelFlag;
    private final IntervalHandling intervalHandling;

    /**
     * No-arg constructor that leaves both settings null
     */
    public EMASettings() {
        // Both getters return null for instances built here, so callers must treat a null setting
        // as unset.
        modelFlag = null;
        intervalHandling = null;
    }

    /**
     * Constructor of EMASettings
     *
     * @param modelFlag                  The ModelFlag option enum that denotes whether updates are held off or not.
     * @param intervalHandling           The IntervalHandling option enum that denotes how empty intervals are treated.
     */
    public EMASettings(ModelFlag modelFlag, IntervalHandling intervalHandling) {
        // Arguments are stored as given, including null, and nothing is checked.
        this.modelFlag = modelFlag;
        this.intervalHandling = intervalHandling;
    }

    /**
     * Getter method for ModelFlag
     *
     * @return The ModelFlag
     */
    public ModelFlag getModelFlag(){
        return modelFlag;
    }


    /**
     * Getter method for IntervalHandling
     *
     * @return The IntervalHandling
     */
    public IntervalHandling getIntervalHandling(){
        return intervalHandling;
    }

}
