package zml.lib.timeseries.spectralanalysis;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;

import zml.lib.exception.ZMLException;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.utils.timeseries.TransformationUtils;

/**
 * ZML class for associated operations in the Fourier space.
 * 
 * <p>
 * This class satisfies the requirements of frequency-domain signal processing,
 * including the inverse transform and its forecast.
 *
 */
public class FrequencyDomainOperations extends FourierTransform{

	/**
	 * Constructor for the Fourier transform class.
	 * 
	 * @param timeseries
	 *            input time series for which the Fourier Transform has to
	 *            be found.
	 * @throws ZMLException 
	 */
	public FrequencyDomainOperations(double[] timeseries) throws ZMLException {

		super(timeseries);
	}

	/**
	 * Constructor for the Fourier transform class.
	 * 
	 * @param timeseries
	 * @param timeInterval
	 *            time intervals for the input data points of the given
	 *            time series.
	 * @throws ZMLException 
	 */
	public FrequencyDomainOperations(double[] timeseries, double timeInterval) throws ZMLException {

		super(timeseries, timeInterval);
	}

	/**
	 * Constructor for the Fourier transform class.
	 * 
	 * @param timeSeries
	 *            input time series for which the Fourier Transform
	 *            has to be computed.
	 * @param detrend
	 *            set to <code>true</code> to remove the linear trend
	 *            from the given series; set to <code>false</code> to
	 *            consider original coefficients.
	 * @throws ZMLException 
	 */
	public FrequencyDomainOperations(double[] timeSeries, boolean detrend) throws ZMLException {

		super(timeSeries, detrend);
	}

	/**
	 * Constructor for the Fourier transform class.
	 * 
	 * @param timeSeries
	 *            input time series for which the Fourier Transform
	 *            has to be computed.
	 * @param timeInterval
	 *            time intervals for the input data points of the given
	 *            time series.
	 * @param detrend
	 *            set to <code>true</code> to remove the linear trend
	 *            from the given series; set to <code>false</code> to
	 *            consider original coefficients.
	 * @throws ZMLException 
	 */
	public FrequencyDomainOperations(double[] timeSeries, double timeInterval, boolean detrend) throws ZMLException {

		super(timeSeries, timeInterval, detrend);
	}
	
	/**
	 * Computes the inverse Fourier transform of the time series from its harmonics,
	 * reconstructing the original input length.
	 * 
	 * @return inversely transformed time series of length equal to the original time series
	 * @throws ZMLException
	 */
	public double[] ifft() throws ZMLException {

		// Zero forecast points reconstruct exactly seriesDuration values.
		return ifftForecast(0);
	}

	/**
	 * Method to compute the inverse Fourier transform of the given time series containing multiple seasons,
	 * extended by the given number of forecast points.
	 * 
	 * <p>
	 * The stored harmonics are summed as sinusoids over the original length plus
	 * the forecast length.
	 * 
	 * @param forecastPoints
	 * 			required forecast length
	 * @return inversely transformed time series for forecast
	 * @throws ZMLException
	 */
	public double[] ifftForecast(int forecastPoints) throws ZMLException {
		
		int frequency = getFundamentalFrequency();
		if(frequency == 0)
			frequency = seriesDuration;	// no seasonality present in the given series, hence considering the original series as the
										// fundamental frequency.

		int totalInstants = seriesDuration + forecastPoints;
		// A forecastPoints below -seriesDuration gives a negative length, and the allocation
		// throws.
		double[] forecast = new double[totalInstants];
		Arrays.fill(forecast, 0.0);

		double reconstruct = 0d;	// signal component at each instant
		// Covers all n bins; the harmonic keys run from 0 to floor(n / 2), so every key has an
		// entry.
		double[] frequencyAxis = generateFrequencyAxis();

		/*
		 * Harmonic components of the inverse time series transformation:
		 * x(t) = Σ c(k)*|f(k)|*cos(2π*w(k)*t + p(k)) / n, c(k) = 1 for DC and Nyquist, else 2
		 * where w(k) is the frequency of the k-th bin on the frequency axis, in cycles per time unit,
		 * t the instant's index times the time interval, and p(k) the phase shift of the k-th harmonic.
		 */

		for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++) {

			reconstruct = 0d;
			// Performing the summation for each instant 't' in the given forecast range
			for(int eachFrequencyBin : harmonics.keySet()) {
				// Only the bins kept by arrangeHarmonics contribute. Instants past the original
				// length continue the same sinusoids, and that continuation forms the forecast.
				Complex eachHarmonic = harmonics.get(eachFrequencyBin);
				double amplitude = TransformationUtils.amplitude(eachHarmonic);
				double phase = TransformationUtils.phase(eachHarmonic);
				// The negative frequency and positive frequency produce the sinusoids for same frequencies,
				// so the amplitude is doubled, except for DC and (for even n) the Nyquist bin, which have no twin.
				double weight = (eachFrequencyBin == 0 || 2 * eachFrequencyBin == seriesDuration) ? 1 : 2;
				reconstruct += weight * amplitude * Math.cos((2*Math.PI*frequencyAxis[eachFrequencyBin]*eachInstant*timeInterval)+phase);
			}
			// Dividing by n matches the unscaled forward transform computed by complexForward.
			forecast[eachInstant] = (reconstruct / seriesDuration);
		}

		// Handling the deviation (trend) removed during transformation
		if (detrend) {
			// Uses the trend stored at construction; forecast points go through the same call as
			// the reconstructed range.
			return TrendHandler.retrend(forecast, trend);
		}
		return forecast;
	}
}
