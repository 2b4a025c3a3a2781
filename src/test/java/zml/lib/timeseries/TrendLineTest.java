/*
 * Tests TrendLineBestFit as it picks and fits trend models, and TrendHandler as it removes and
 * restores a trend. The series helper builds "timestamp,value" lines one minute apart for
 * fitModel, while bestFitModel takes time and value arrays directly. Each test checks the chosen
 * model, its fitted estimate and its predictions against closed-form values.
 */
package zml.lib.timeseries;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.timeseries.trendline.ModelSeries;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.timeseries.trendline.TrendLineBestFit;
import zml.lib.timeseries.trendline.TrendLineParameters;
import zml.lib.timeseries.trendline.TrendLineParameters.TrendLineModel;

class TrendLineTest {

    /** "timestamp,value" lines one minute apart, value f(i) for i = 1..n. */
    static List<String> series(int n, IntToDoubleFunction f) {
        // Timestamps are 60000 ms times i, so they start one minute in.
        return IntStream.rangeClosed(1, n).mapToObj(i -> (60000L * i) + "," + f.applyAsDouble(i)).collect(Collectors.toList());
    }

    @Test
    void straightLineIsFittedAndExtended() throws Exception {
        // The series is y = 2i + 1, from 3 to 41, and the linear model must win over the other two
        // candidates.
        ModelSeries model = new TrendLineBestFit().fitModel(series(20, i -> 2 * i + 1), new TrendLineParameters()
                .setTrendLineModels(new TrendLineModel[] {TrendLineModel.LINEAR, TrendLineModel.LOGARITHMIC, TrendLineModel.EXPONENTIAL}));
        assertEquals(TrendLineModel.LINEAR, model.getModel());
        assertEquals(2.0, model.getSlope(), 1e-9);
        assertArrayEquals(IntStream.rangeClosed(1, 20).mapToDouble(i -> 2 * i + 1).toArray(), model.getEstimate(), 1e-9);
        // The forecast array continues after the 20 fitted points: index 20 is 2 * 21 + 1 = 43 and
        // index 21 is 45. A single predict at 50 gives 2 * 50 + 1, so x is measured in the units
        // of i.
        double[] forecast = model.predict(2);
        assertEquals(43.0, forecast[20], 1e-9);
        assertEquals(45.0, forecast[21], 1e-9);
        assertEquals(101.0, model.predict(50.0), 1e-9);
    }

    @Test
    void curvedSeriesPicksAPolynomial() throws Exception {
        double[] time = IntStream.rangeClosed(1, 20).asDoubleStream().toArray();
        // The series is the quadratic i^2 - 5i + 3, so at 21 the prediction is 441 - 105 + 3 =
        // 339.
        ModelSeries model = new TrendLineBestFit().bestFitModel(time, IntStream.rangeClosed(1, 20).mapToDouble(i -> i * i - 5 * i + 3).toArray(),
                new TrendLineModel[] {TrendLineModel.LINEAR, TrendLineModel.POLYNOMIAL, TrendLineModel.POWER});
        assertEquals(TrendLineModel.POLYNOMIAL, model.getModel());
        assertEquals(21 * 21 - 5 * 21 + 3, model.predict(21.0), 1e-6);
    }

    @Test
    void exponentialSeriesIsRoundedOnlyAfterExp() throws Exception {
        ModelSeries model = new TrendLineBestFit().bestFitModel(IntStream.rangeClosed(1, 20).asDoubleStream().toArray(),
                IntStream.rangeClosed(1, 20).mapToDouble(i -> 1000 * Math.exp(0.3 * i)).toArray(), new TrendLineModel[] {TrendLineModel.EXPONENTIAL});
        // 1000 * e^0.3 is 1349.8588..., expected as 1349.86. This means the value is rounded after
        // the exponential is taken.
        assertEquals(1349.86, model.predict(2)[0], 1e-9);
        // One step past 20 fitted points is x = 21, so both overloads must agree there.
        assertEquals(model.predict(21.0), model.predict(1)[20], 1e-9);
    }

    @Test
    void spectralModelAloneIsLabelled() throws Exception {
        ModelSeries model = new TrendLineBestFit().fitModel(series(32, i -> 10 + 3 * Math.sin(2 * Math.PI * i / 8)),
                new TrendLineParameters().setTrendLineModels(new TrendLineModel[] {TrendLineModel.SPECTRAL}));
        assertEquals(TrendLineModel.SPECTRAL, model.getModel());
        // Index 4 of the estimate is the point with i = 5, because the series starts at i = 1. The
        // prediction at 4.0 must equal that same estimate.
        assertEquals(10 + 3 * Math.sin(2 * Math.PI * 5 / 8), model.getEstimate()[4], 1e-6);
        assertEquals(model.getEstimate()[4], model.predict(4.0), 1e-6);
    }

    @Test
    void constantSeriesGetsAFlatLine() throws Exception {
        // Identical values must give a slope of 0 and a flat prediction of 7.
        ModelSeries model = new TrendLineBestFit().bestFitModel(new double[] {1, 2, 3, 4, 5}, new double[] {7, 7, 7, 7, 7});
        assertEquals(0.0, model.getSlope(), 1e-9);
        assertEquals(7.0, model.predict(9.0), 1e-9);
    }

    @Test
    void trendHandlerDetrendsAndRetrends() throws Exception {
        // The points 3, 6, ..., 30 lie on a perfect line, so the trend strength is 1.0.
        double[] rising = IntStream.rangeClosed(1, 10).mapToDouble(i -> 3 * i).toArray();
        TrendHandler handler = new TrendHandler(rising, true);
        assertTrue(handler.isTrendDetected());
        assertTrue(handler.getTrendDirection() > 0);
        assertEquals(1.0, handler.getTrendStrength(), 1e-9);
        double[] detrended = handler.detrend(rising);
        // Scaled to [0, 1] and the slope removed: a flat line.
        assertEquals(detrended[0], detrended[9], 1e-9);
        // Retrending must exactly undo the scaling and the removed slope.
        assertArrayEquals(rising, handler.retrend(detrended), 1e-9);

        // With false as the second argument, no trend is reported even for this falling line, and
        // detrendWithoutScaling leaves the values as they are.
        TrendHandler falling = new TrendHandler(new double[] {9, 7, 5, 3, 1}, false);
        assertFalse(falling.isTrendDetected());
        assertArrayEquals(new double[] {9, 7, 5, 3, 1}, falling.detrendWithoutScaling(new double[] {9, 7, 5, 3, 1}), 0);
    }

    @Test
    void trendHandlerRejectsTooShortSeries() {
        // A single point is rejected.
        assertThrows(InputDataException.class, () -> new TrendHandler(new double[] {1}, true));
    }
}
