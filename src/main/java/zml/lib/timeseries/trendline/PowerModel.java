/*
 * Power trend: the log of the series is fitted linearly against TimeSeriesUtils.ln of each
 * instant, then exponentiated back.
 */
package zml.lib.timeseries.trendline;

import zml.lib.utils.timeseries.TimeSeriesUtils;

public class PowerModel extends ModelSeries {

    @Override
    protected double[] timeDependence(double instant) {
        double[] tdm = { TimeSeriesUtils.ln(instant) };

        return tdm;
    }

    @Override
    protected final boolean useLogSeries() {
        return true;
    }

}
