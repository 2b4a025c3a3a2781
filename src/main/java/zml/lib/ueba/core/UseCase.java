/*
 * Lists each use case together with the algorithms it accepts for its event types.
 */
package zml.lib.ueba.core;

public enum UseCase {
    /**
     * Order matters: EventType.getAlgorithm takes the first entry, so this case defaults to
     * MARKOV.
     */
    PATTERN_BASED_ANOMALY_DETECTION(Algorithm.MARKOV, Algorithm.STATIC_CONSTREAM),
    COUNT_BASED_ANOMALY_DETECTION(Algorithm.RPCA_COUNT, Algorithm.EMA),
    TIME_BASED_ANOMALY_DETECTION(Algorithm.RPCA_TIME),
    DYNAMIC_PEER_GROUPING(Algorithm.CONSTREAM), 
    STATIC_PEER_GROUPING(Algorithm.STATIC_CONSTREAM);

    final Algorithm[] internalAlgorithms;

    UseCase(Algorithm... internalAlgorithms) {
        this.internalAlgorithms = internalAlgorithms;
    }

    public Algorithm[] getInternalAlgorithms() {
        return this.internalAlgorithms;
    }
}
