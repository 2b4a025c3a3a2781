/*
 * Collects the configuration for an EMA model through chained setters; build() then creates an
 * EMAModel or an EMAUniversalModel and feeds it any training data. periodType,
 * aggregationInterval, aggregationType, modelFlag and intervalHandling are only staged values.
 * addTimeframe, addTimeframes and addPeriodTypes copy them into (EMATimeFrameID, EMASettings)
 * pairs at the moment of the call, so each setter affects only timeframes added after it. Order
 * rules apply: universal() must come before any timeframe, and training data given as List<String>
 * excludes data given as long[]. Data given as long[] also excludes a timestamp pattern.
 */
package zml.lib.anomalydetection.ema;

import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE;
import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT;

import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InvalidAccessException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Pair;
import zml.lib.utils.common.Utils;

public class EMAModelBuilder {

    /**
     * Selects which model class build() constructs; only universal() changes it.
     */
    ModelType modelType = ModelType.NORMAL;
    String timestampPattern;
    ZoneId zoneId = null;

    //    Optional Parameters
    Integer noOfStds = 1;
    /**
     * This flag and intervalHandling are copied into a new EMASettings each time a timeframe is
     * added, not read at build time.
     */
    ModelFlag modelFlag = ModelFlag.UPDATE_IMMEDIATELY;
    IntervalHandling intervalHandling = IntervalHandling.COUNT_EMPTY_INTERVALS;
    AggregationType aggregationType = AggregationType.SUM;

    /**
     * Holds (id, settings) pairs; validateTimeFrame may replace the settings half of a pair before
     * it is stored.
     */
    Set<Pair<EMATimeFrameID, EMASettings>> timeframes = new HashSet<>();
    EMALogger logger;
    List<String> trainingPoints;
    List<String> users;
    long[] trainingPointsLongArray;
    /**
     * Defaults to 2, the smallest value setNoOfPoints accepts.
     */
    Integer noOfPoints = 2;
    PeriodType periodType = PeriodType.INTERVAL;
    /**
     * The value -1 marks the interval as unset; validateAggregationInterval rejects it, so adding
     * a timeframe before addAggregationInterval fails with INPUT_DATA_INSUFFICIENT.
     */
    int aggregationInterval = -1;
    /**
     * Starts at 0 and holds the compiled EMAResultOption selection; addResultOptions replaces it
     * and addResultOption merges into it.
     */
    int resultOptions = 0;

    /**
     * Switches the builder to universal mode through universal(), so it throws
     * InvalidAccessException once any timeframe has been added.
     */
    public EMAModelBuilder setUsers(List<String> users) {
        if (!modelType.equals(ModelType.UNIVERSAL))
            universal();
        this.users = users;
        return this;
    }

    List<String> getUsers() {
        return users;
    }

    EMAModelBuilder() {}

    // Copy constructor; collections and arrays are shared with the original builder.
    EMAModelBuilder(EMAModelBuilder other) {
        this.modelType = other.modelType;
        this.timestampPattern = other.timestampPattern;
        this.zoneId = other.zoneId;
        this.noOfStds = other.noOfStds;
        this.modelFlag = other.modelFlag;
        this.intervalHandling = other.intervalHandling;
        this.timeframes = other.timeframes;
        this.logger = other.logger;
        this.trainingPoints = other.trainingPoints;
        this.users = other.users;
        this.trainingPointsLongArray = other.trainingPointsLongArray;
        this.noOfPoints = other.noOfPoints;
        this.periodType = other.periodType;
        this.aggregationInterval = other.aggregationInterval;
        this.resultOptions = other.resultOptions;
        this.aggregationType = other.aggregationType;
    }

    /**
     * Must precede every timeframe addition, because the mode cannot change once timeframes exist.
     */
    public EMAModelBuilder universal() {
        if (!this.timeframes.isEmpty())
            throw new InvalidAccessException("universal must be called before adding timeframes");
        this.modelType = ModelType.UNIVERSAL;
        return this;
    }

    /**
     * Goes through addResultOptions, so it overwrites any options chosen earlier rather than
     * merging with them.
     */
    public EMAModelBuilder addAllResultOptions(){
        return addResultOptions(EMAResultOption.UPPER_THRESHOLD, EMAResultOption.LOWER_THRESHOLD,
                EMAResultOption.ACTUAL_VALUE, EMAResultOption.EXPECTED_VALUE, EMAResultOption.ANOMALY_SCORE,
                EMAResultOption.ANOMALOUS_BIN_INDEX);
    }

    public EMAModelBuilder addResultOptions(EMAResultOption... resultOptions) {
        this.resultOptions = EMAResultOption.compileOptions(resultOptions);
        return this;
    }

    public EMAModelBuilder addResultOption(EMAResultOption resultOption) {
        this.resultOptions = EMAResultOption.addResultOption(this.resultOptions, resultOption);
        return this;
    }

    public int getResultOptions() {
        return this.resultOptions;
    }

    /**
     * In universal mode the interval is fixed after the first timeframe. In normal mode it can
     * change between adds, which gives different timeframes different intervals. For example, 60
     * is accepted, while 7 is rejected because 1440 % 7 is 5.
     */
    public EMAModelBuilder addAggregationInterval(int aggregationInterval) throws ParameterException, InputDataException {
        if (this.modelType.equals(ModelType.UNIVERSAL)) {
            if (!this.timeframes.isEmpty()) throw new InvalidAccessException("Cannot set aggregationInterval multiple times " +
                    "for EMAUniversalModel");
        }
        this.aggregationInterval = validateAggregationInterval(aggregationInterval);
        return this;
    }

    /**
     * No null check is made here; the value only takes effect in the next timeframe addition.
     */
    public EMAModelBuilder addPeriodType(PeriodType periodType) {
        this.periodType = periodType;
        return this;
    }
    public EMAModelBuilder addAggregationType(AggregationType aggregationType) {
        this.aggregationType = aggregationType;
        return this;
    }

    public EMAModelBuilder setIntervalHandling(IntervalHandling intervalHandling) throws ParameterException {
        Utils.requireNonNullParameter(intervalHandling, 10000, "intervalHandling");
        this.intervalHandling = intervalHandling;
        return this;
    }

    public EMAModelBuilder setModelFlag(ModelFlag modelFlag) throws ParameterException {
        Utils.requireNonNullParameter(modelFlag, 10000, "modelFlag");
        this.modelFlag = modelFlag;
        return this;
    }

    public EMAModelBuilder setNoOfStds(int noOfStds) throws ParameterException {
        // The predicate flags values below 1, matching the error message; the validated value is
        // what gets stored.
        this.noOfStds = Utils.validateParameter(noOfStds, n-> n < 1, 6903,
                "Number of Standard Deviations should be greater than 0");
        return this;
    }

    public Integer getNoOfStds(){
        return this.noOfStds;
    }

    public EMAModelBuilder setZoneId(ZoneId zoneId) throws ParameterException {
        Utils.requireNonNullParameter(zoneId, 10000, "zoneID");
        this.zoneId = zoneId;
        return this;
    }

    public ZoneId getZoneId(){
        return this.zoneId;
    }

    /**
     * A null pattern is always accepted; a non-null pattern is refused only when long[] training
     * data is already set.
     */
    public EMAModelBuilder setTimestampPattern(String timestampPattern) throws InputDataException {
        if (this.trainingPointsLongArray != null && timestampPattern != null)
            throw new InputDataException(INPUT_DATA_INCOMPATIBLE, "Cannot Set non-null TimestampPattern if " +
                    "Training data of type long[] is given.");
        else
            this.timestampPattern = timestampPattern;
        return this;
    }

    public String getTimestampPattern() {
        return this.timestampPattern;
    }

    /**
     * Refused in universal mode, and only checked against the mode that is current at the time of
     * the call.
     */
    @Deprecated
    public EMAModelBuilder setLogger(EMALogger logger) {
        if (this.modelType.equals(ModelType.UNIVERSAL)) {
            throw new InvalidAccessException("Cannot set logger for EMAUniversalModel");
        } else
            this.logger = logger;
        return this;
    }

    public EMALogger getLogger() {
        return this.logger;
    }

    /**
     * Validation runs before the add, so a rejected timeframe leaves the set unchanged. A
     * timeframe with a single index is stored with UPDATE_LATER whatever modelFlag is staged.
     */
    public EMAModelBuilder addTimeframe() throws InputDataException, ParameterException {
        EMASettings settings = getEMASettings();
        Pair<EMATimeFrameID, EMASettings> timeframe = new Pair<>(
                new EMATimeFrameID(periodType,
                        aggregationInterval, aggregationType), settings);
            validateTimeFrame(timeframe);
            timeframes.add(timeframe);
        return this;
    }

    public EMASettings getEMASettings() {
        // A new instance is built on every call, so pairs never share a settings object.
        return new EMASettings(modelFlag, intervalHandling);
    }

    public Set<Pair<EMATimeFrameID, EMASettings>> getTimeframes() {
        // Returns the live set, so changes made through it change the builder's state.
        return this.timeframes;
    }

    /**
     * Each given id keeps its own period type, interval and aggregation type but takes the
     * currently staged modelFlag and intervalHandling. All ids are validated before any is added,
     * so one invalid id leaves the builder's set unchanged.
     */
    public EMAModelBuilder addTimeframes(Set<EMATimeFrameID> timeframes) throws InputDataException, ParameterException {
        Set<Pair<EMATimeFrameID, EMASettings>> modifiedSet = new HashSet<>();
        for (EMATimeFrameID id:timeframes) {
            modifiedSet.add(new Pair<>(id, getEMASettings()));
        }
        validateTimeFrames(modifiedSet);
        this.timeframes.addAll(modifiedSet);
        return this;
    }

    /**
     * Each period type is combined with the currently staged aggregationInterval and
     * aggregationType, so those must be set first; as with addTimeframes, nothing is added unless
     * every entry passes validation.
     */
    public EMAModelBuilder addPeriodTypes(Set<PeriodType> timeframes) throws InputDataException, ParameterException {
        Set<Pair<EMATimeFrameID, EMASettings>> modifiedSet = new HashSet<>();
        for (PeriodType id:timeframes) {
            modifiedSet.add(new Pair<>(new EMATimeFrameID(id, aggregationInterval, aggregationType), getEMASettings()));
        }
        validateTimeFrames(modifiedSet);
        this.timeframes.addAll(modifiedSet);
        return this;
    }

    /**
     * Refused only when long[] data exists; unlike the long[] overload, it does not check the
     * timestamp pattern.
     */
    public EMAModelBuilder setTrainingPoints(List<String> trainingPoints) throws InputDataException {
        if (trainingPointsLongArray != null)
            throw new InputDataException(INPUT_DATA_INCOMPATIBLE, "Cannot set trainingPoints as Training data of type long[] already given.");
        this.trainingPoints = trainingPoints;
        return this;
    }

    /**
     * Refused when list data or a timestamp pattern is already present, so the two forms of
     * training data stay mutually exclusive.
     */
    public EMAModelBuilder setTrainingPoints(long[] trainingPoints) throws InputDataException {
        if (this.trainingPoints != null)
            throw new InputDataException(INPUT_DATA_INCOMPATIBLE, "Cannot set trainingPoints as Training data of type List<String> already given.");
        if (this.timestampPattern != null)
            throw new InputDataException(INPUT_DATA_INCOMPATIBLE, "Cannot Set training data of type long[] " +
                    "if TimestampPattern is set.");
        this.trainingPointsLongArray = trainingPoints;
        return this;
    }

    public EMAModelBuilder setNoOfPoints(int noOfPoints) throws ParameterException {
        this.noOfPoints = Utils.validateParameter(noOfPoints, n-> n < 2, 6906,
                "Number of Points should be greater than 1");
        return this;
    }

    public Integer getNoOfPoints(){
        return this.noOfPoints;
    }

    /**
     * The model is constructed before the training data is validated, so a validation failure is
     * thrown after construction and nothing is returned. In universal mode only list data,
     * together with users, is used for training; long[] data is not read in that branch.
     */
    public EMAModel build() throws ZMLException {
        switch (modelType) {
            case NORMAL:
                EMAModel model = new EMAModel(this);
                if (this.trainingPoints != null) {
                    Utils.validateCollection(this.trainingPoints, "trainingPoints");
                    model.update(this.trainingPoints);
                } else if (this.trainingPointsLongArray != null) {
                    Utils.validateArray(trainingPointsLongArray, "trainingPointsLongArray");
                    model.update(this.trainingPointsLongArray);
                }
                return model;
            case UNIVERSAL:
                EMAUniversalModel universalModel = new EMAUniversalModel(this);
                if (this.trainingPoints != null) {
                    Utils.validateCollection(this.trainingPoints, "trainingPoints");
                    Utils.validateCollection(this.users, "users");
                    universalModel.update(this.trainingPoints, this.users);
                }
                return universalModel;
            default:
                throw new RuntimeException("Switch case not handled for ModelType." + modelType.name());
        }
    }

    private static void validateTimeFrames(Set<Pair<EMATimeFrameID, EMASettings>> timeFramesInfo) throws ParameterException, InputDataException {
        Utils.validateCollection(timeFramesInfo, "timeFrames");
        for (Pair<EMATimeFrameID, EMASettings> entry:timeFramesInfo) {
            validateTimeFrame(entry);
        }
    }

    /**
     * MONTHLY is checked first and requires an interval of exactly 1440; any other interval is
     * rejected as INPUT_DATA_INCOMPATIBLE.
     */
    private static void validateTimeFrame(Pair<EMATimeFrameID, EMASettings> timeframeInfo) throws InputDataException, ParameterException {
        EMATimeFrameID timeframeID = timeframeInfo.getValue0();
        if (timeframeID.getPeriodType() == PeriodType.MONTHLY &&
                timeframeID.getAggregationInterval() != 1440) {
            throw new InputDataException(INPUT_DATA_INCOMPATIBLE,
                    "Monthly aggregation can only take 1440 as its aggregation interval");
        }
        //        A timeframe with a single index is always updated later
        if(timeframeID.getPeriodType().getNoOfIndices(timeframeID.getAggregationInterval()) == 1) {
            IntervalHandling handling = timeframeInfo.getValue1().getIntervalHandling();
            // setValue1 changes the pair in place, so the caller's pair, and later the stored
            // timeframe, carries UPDATE_LATER and keeps the original intervalHandling.
            timeframeInfo.setValue1(new EMASettings(ModelFlag.UPDATE_LATER, handling));
        }
        validateAggregationInterval(timeframeID.getAggregationInterval());
    }
    /**
     * The check "aggregationInterval > 0" runs first, so 0 is rejected before "1440 % 0" could
     * throw ArithmeticException. For example, 15 (96 bins) and 1440 (one bin) pass, while 0,
     * negative values other than -1, and 7 fail with code 6901.
     */
    private static int validateAggregationInterval(int aggregationInterval) throws InputDataException, ParameterException {
        if (aggregationInterval == -1)
            throw new InputDataException(INPUT_DATA_INSUFFICIENT, "aggregationInterval must be set");
        if (aggregationInterval > 0 && 1440 % aggregationInterval == 0)
            return aggregationInterval;
        else throw new ParameterException(6901, "Aggregation Interval must be a proper divisor of 1440");
    }
}
