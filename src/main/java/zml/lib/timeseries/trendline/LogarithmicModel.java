/*
 * Logarithmic trend: the raw series is fitted linearly against TimeSeriesUtils.ln of each instant,
 * with no log of the series.
 */
package zml.lib.timeseries.trendline;

import zml.lib.utils.timeseries.TimeSeriesUtils;

public class LogarithmicModel extends ModelSeries {

    @Override
    protected double[] timeDependence(double instant) {
        double[] tdm = { TimeSeriesUtils.ln(instant) };

        return tdm;
    }

    @Override
    protected final boolean useLogSeries() {
        return false;
    }

}
