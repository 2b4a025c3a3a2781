/*
 * Models the active hours within each day with plain RPCAModel behaviour. isCount stays false, so
 * unlike RPCACountModel its expected values are not forced to whole, non-negative counts.
 */
package zml.lib.anomalydetection.rpca;

import java.util.List;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.DifferencingFlag;

/**
 * RPCA model of the active interval within each day.
 */
public class RPCATimeModel extends RPCAModel {

    protected RPCATimeModel() {
    }

    public RPCATimeModel(List<Double> points, DifferencingFlag differencingFlag, double threshold, int window, int nRows,
            double filterBelow) throws InputDataException, ParameterException {
        super(points, differencingFlag, threshold, window, nRows, filterBelow);
    }
}
