/*
 * Tests FourierTransform, FrequencyDomainOperations, FrequencyValidation and
 * SingularSpectrumAnalysis, mostly on a 64-point series with a season of length 8 built by
 * seasonal. The tests check that the season is found and its spectral entropy, and that the
 * inverse transform rebuilds inputs of even and odd length, including the Nyquist bin. They also
 * check that a forecast carries the trend forward, that only real season lengths validate, and
 * that the SSA components sum back to the series.
 */
package zml.lib.timeseries;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;

import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.timeseries.spectralanalysis.FourierTransform;
import zml.lib.timeseries.spectralanalysis.FrequencyDomainOperations;
import zml.lib.timeseries.spectralanalysis.FrequencyValidation;
import zml.lib.timeseries.spectralanalysis.SingularSpectrumAnalysis;

class SpectralAnalysisTest {

    /** 10 + 3 sin(2 pi t / 8) plus the given slope per instant, n = 64. */
    static double[] seasonal(double slope) {
        // Without slope the values range from 7 to 13.
        return IntStream.range(0, 64).mapToDouble(t -> 10 + 3 * Math.sin(2 * Math.PI * t / 8) + slope * t).toArray();
    }

    @Test
    void fourierTransformFindsTheSeason() throws Exception {
        FourierTransform fourier = new FourierTransform(seasonal(0), false);
        // The series has 8 cycles of length 8, so these checks cannot tell a bin index from a
        // period.
        assertEquals(8, fourier.getFundamentalFrequency());
        assertEquals(8, fourier.getTopValidFrequency());
        assertEquals(8, fourier.getTopValidFrequency(4));
        assertTrue(fourier.isSeasonal());
        assertEquals(8, fourier.getSeasonalityProfile().iterator().next());
        // Power sits in DC (640^2) and the two bins of the sine (96^2 each).
        double total = 640 * 640 + 2 * 96 * 96;
        double expectedEntropy = -(640 * 640 / total) * Math.log(640 * 640 / total)
                - 2 * (96 * 96 / total) * Math.log(96 * 96 / total);
        assertEquals(expectedEntropy, fourier.getEntropy(), 1e-9);
        // DC first, then the bins by power.
        assertArrayEquals(new Integer[] {0, 8}, fourier.getHarmonics().keySet().stream().limit(2).toArray(Integer[]::new));
    }

    @Test
    void nonSeasonalSeriesHasNoTopValidFrequency() throws Exception {
        // A 7-point ramp has no repeating pattern, so every frequency getter returns 0.
        FourierTransform fourier = new FourierTransform(new double[] {1, 2, 3, 4, 5, 6, 7}, false);
        assertEquals(0, fourier.getTopValidFrequency());
        assertEquals(0, fourier.getFundamentalFrequency());
        assertEquals(0, fourier.getNextPersistentFrequency());
        assertFalse(fourier.isSeasonal());
    }

    @Test
    void fourierTransformRejectsShortSeriesAndBadInterval() {
        // Three points are too few, and null fails with the same exception type. A zero time
        // interval must throw.
        assertThrows(InputDataException.class, () -> new FourierTransform(new double[] {1, 2, 3}));
        assertThrows(InputDataException.class, () -> new FourierTransform(null));
        assertThrows(Exception.class, () -> new FourierTransform(seasonal(0), 0));
    }

    @Test
    void inverseTransformRebuildsTheSeriesWithItsDcLevel() throws Exception {
        double[] series = seasonal(0);
        // The rebuilt series must match to 1e-9, so the constant level has to be restored as well.
        assertArrayEquals(series, new FrequencyDomainOperations(series, false).ifft(), 1e-9);
        // The time interval scales the frequency axis and the instants alike.
        assertArrayEquals(series, new FrequencyDomainOperations(series, 2.0, false).ifft(), 1e-9);
        // Odd length: no Nyquist bin.
        double[] odd = IntStream.range(0, 63).mapToDouble(t -> 10 + 3 * Math.sin(2 * Math.PI * t / 7)).toArray();
        assertArrayEquals(odd, new FrequencyDomainOperations(odd, false).ifft(), 1e-9);
    }

    @Test
    void inverseTransformKeepsTheNyquistBin() throws Exception {
        // Alternating 6 and 4 puts all power other than the constant into the Nyquist bin.
        // Dropping that bin would leave a flat line at 5.
        double[] alternating = IntStream.range(0, 16).mapToDouble(t -> 5 + (t % 2 == 0 ? 1 : -1)).toArray();
        assertArrayEquals(alternating, new FrequencyDomainOperations(alternating, false).ifft(), 1e-9);
    }

    @Test
    void forecastContinuesTheSeasonAndTheTrend() throws Exception {
        double[] rising = seasonal(0.5);
        // The result holds the 64 input points plus 8 forecast points.
        double[] forecast = new FrequencyDomainOperations(rising, true).ifftForecast(8);
        assertEquals(72, forecast.length);
        // The trend taken out before the transform is added back: the rising input is rebuilt.
        for (int t = 0; t < 64; t++) {
            assertEquals(rising[t], forecast[t], 1e-6);
        }
        // Instants 56 and 64 are one season apart, so the season cancels. The slope of 0.5 adds 4
        // over those 8 steps, which clears the margin of 3 only if the trend is carried into the
        // forecast.
        assertTrue(forecast[64] > forecast[56] + 3);
    }

    @Test
    void frequencyValidationAcceptsOnlyTheTrueSeason() throws Exception {
        double[] series = seasonal(0);
        assertTrue(FrequencyValidation.isFrequencyValid(series, 8));
        // A length of 7 does not match the period-8 sine, so it must fail.
        assertFalse(FrequencyValidation.isFrequencyValid(series, 7));
        // 64 / 16 = 4 seasons of rank 1: a quarter of full rank.
        assertTrue(FrequencyValidation.isFrequencyValid(series, 16, 0.3));
        // The quarter rank ratio falls between 0.2 and 0.3, so the third argument acts as an upper
        // limit on that ratio.
        assertFalse(FrequencyValidation.isFrequencyValid(series, 16, 0.2));
    }

    @Test
    void seasonOfZeroNormIsNotValidated() throws Exception {
        // Every other season of four is all zero: rank 0, which must not count as a season.
        double[] series = IntStream.range(0, 64).mapToDouble(t -> (t / 4) % 2 == 0 ? 0 : 1 + t % 4).toArray();
        // Each block of four alternates between zeros and 1, 2, 3, 4.
        assertFalse(FrequencyValidation.isFrequencyValid(series, 4));
        FourierTransform fourier = new FourierTransform(series, false);
        assertTrue(fourier.getTopValidFrequency() != 4);
    }

    @Test
    void singularSpectrumComponentsAddUpToTheSeries() throws Exception {
        double[] series = seasonal(0);
        RealMatrix components = SingularSpectrumAnalysis.singularSpectrumDecomposition(series, 0);
        // A constant has a rank-one trajectory matrix and a sine a rank-two one, so three
        // components are expected.
        assertEquals(3, components.getColumnDimension());
        double[] sum = new double[series.length];
        for (int column = 0; column < components.getColumnDimension(); column++) {
            double[] component = components.getColumn(column);
            for (int row = 0; row < sum.length; row++) {
                sum[row] += component[row];
            }
        }
        // The components must sum back to the series to within 1e-6.
        assertArrayEquals(series, sum, 1e-6);

        // Each component averages its anti-diagonals, so a series that reads the same backwards
        // gives components that do too.
        double[] palindrome = {1, 4, 2, 8, 5, 7, 7, 5, 8, 2, 4, 1};
        RealMatrix mirrored = SingularSpectrumAnalysis.singularSpectrumDecomposition(palindrome, 0);
        for (int column = 0; column < mirrored.getColumnDimension(); column++) {
            for (int row = 0; row < palindrome.length; row++) {
                // Each row is compared with its mirror row, in every component.
                assertEquals(mirrored.getEntry(row, column), mirrored.getEntry(palindrome.length - 1 - row, column), 1e-6);
            }
        }
    }
}
