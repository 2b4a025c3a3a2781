package zml.lib.timeseries.trendline;

import java.util.Map;

import org.apache.commons.math3.complex.Complex;

import zml.lib.exception.ZMLException;
import zml.lib.timeseries.spectralanalysis.FrequencyDomainOperations;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.TransformationUtils;

/**
 * Trend built from the Fourier harmonics of the series rather than from a regression.
 */
public class SpectralModel extends ModelSeries {

    /**
     * Infinite until model has run.
     */
    private double rmse = Double.POSITIVE_INFINITY;

    private FrequencyDomainOperations fft = null;

    protected double getRMSE() {
        return this.rmse;
    }

    /**
     * Must run before either predict, which reads fft.
     */
    protected ModelSeries model(double[] series) throws ZMLException {
        // Fourier transform of the series
        fft = (new FrequencyDomainOperations(series, false));

        // Estimate is set as inverse of fft
        this.setEstimate(fft.ifft());

        this.setAdjustedRSquared(PerformanceIndicators.computeAdjustedRSquared(series, this.getEstimate(), 
            fft.getEstimatedParametersCount()));

        // Coefficients only carry the count of estimated parameters
        this.setCoefficients(new double[fft.getEstimatedParametersCount()]);

        // Root mean square error
        rmse = PerformanceIndicators.computeRMSE(series, this.getEstimate());

        return this;
    }

    @Override
    public double predict(double instant) throws ZMLException {
        int seriesDuration = fft.getSeriesDuration();
        Map<Integer, Complex> harmonics = fft.getHarmonics();

        double reconstruct = 0.0;

        // Frequency axis
        double[] frequencyAxis = fft.generateFrequencyAxis();

        // Add contribution from each frequency bin
        for (Integer eachFrequencyBin : harmonics.keySet()) {
            Complex eachHarmonic = harmonics.get(eachFrequencyBin);

            // Amplitude or magnitude
            double amplitude = TransformationUtils.amplitude(eachHarmonic);

            // Phase angle
            double phase = TransformationUtils.phase(eachHarmonic);

            // Inverse fourier transform: DC and (for even n) the Nyquist bin have no negative twin
            double weight = (eachFrequencyBin == 0 || 2 * eachFrequencyBin == seriesDuration) ? 1 : 2;
            reconstruct += (weight * amplitude
                    * Math.cos(2 * Math.PI * frequencyAxis[eachFrequencyBin] * instant + phase));
        }

        return reconstruct /= seriesDuration;
    }

    @Override
    public double[] predict(int instants) throws ZMLException {
        // The forecast comes straight from fft, not from the coefficients.
        return fft.ifftForecast(instants);
    }

    @Override
    protected double[] timeDependence(double instant) {
        // Only the base regression methods read this, since prediction here uses the harmonics.
        return new double[] { instant };
    }

    @Override
    protected boolean useLogSeries() {
        return false;
    }

}
