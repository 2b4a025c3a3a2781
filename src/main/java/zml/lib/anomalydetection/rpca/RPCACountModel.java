package zml.lib.anomalydetection.rpca;

import java.util.List;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.DifferencingFlag;

/**
 * RPCA model of counts per interval: expected values are reported as whole, non-negative counts.
 */
public class RPCACountModel extends RPCAModel {

    protected RPCACountModel() {
    }

    public RPCACountModel(List<Double> points, DifferencingFlag differencingFlag, double threshold, int window, int nRows,
            double filterBelow) throws InputDataException, ParameterException {
        super(points, differencingFlag, threshold, window, nRows, filterBelow);
    }

    @Override
    protected boolean isCount() {
        return true;
    }
}
