/*
 * Exponential trend: the log of the series is fitted linearly against the raw instant, then
 * exponentiated back.
 */
package zml.lib.timeseries.trendline;

public class ExponentialModel extends ModelSeries {

    @Override
    protected double[] timeDependence(double instant) {
        double[] tdm = { instant };

        return tdm;
    }

    @Override
    protected final boolean useLogSeries() {
        return true;
    }

}
