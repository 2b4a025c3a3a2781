package zml.lib.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.math3.complex.Complex;
import org.jtransforms.fft.DoubleFFT_1D;

import zml.lib.exception.ZMLException;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.utils.timeseries.EntropyUtils;
import zml.lib.utils.timeseries.TimeSeriesUtils;
import zml.lib.utils.timeseries.TransformationUtils;

/**
 * ZML class for Fast Fourier Transform
 * 
 * This class satisfies the requirements of
 * frequency-domain signal processing
 *
 */
public class FourierTransform {
	
	/**
	 * CONFIGURATION: Number of Top Frequencies to finally deliver
	 */
	protected static final int FINAL_TOP_N_VALIDATED_FREQUENCIES = 3;
	
	/**
	 * CONFIGURATION: Number of Top N Harmonics to go for validation 
	 */
	protected static final int TOP_N_HARMONICS = 7;
	
	/**
	 * Whether a linear trend should be removed from
	 * the given series prior to computing its Fourier
	 * transform. Default is <code>true</code>.
	 * Set to <code>false</code> to consider the original
	 * coefficients from the Fourier space.
	 */
	protected boolean detrend = true;
	
	/**
	 * Duration (in data points) of the given input
	 * time series.
	 */
	protected int seriesDuration = 0;
	
	/**
	 * Trend of given input time series. Only computed if
	 * the flag {@link #detrend} is true.
	 */
	protected double trend = 1.0;
	
	/**
	 * Entropy estimate of the Fourier transform of the input
	 * time series
	 */
	protected double entropy = Double.POSITIVE_INFINITY;
	
	/**
	 * The Fourier coefficients for the time series.
	 */
	protected Map<Integer,Complex> harmonics = null;
	
	/**
	 * The time interval values passed for the input time series
	 */
	protected double timeInterval = 1d;	//initialized to the unit interval.

	/**
	 * Shorlisted top N frequencies as a result of validation
	 */
	private int[] topNValidatedFrequencies = new int[FINAL_TOP_N_VALIDATED_FREQUENCIES];
	
	/**
	 * Frequency profile of the season length of the input time series, if any.
	 */
	private Set<Integer> seasonalityProfile = null;
		
	/**
	 * Constructor for the Fourier transform class. The data points are
	 * then assumed to be adhere the unit intervals.
	 * 
	 * @param timeSeries
	 *            input time series for which the Fourier Transform has to
	 *            be found.
	 * @throws ZMLException
	 */
	public FourierTransform(double[] timeSeries) throws ZMLException{

		//Precheck time series
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		// seriesDuration must be set before the transform, which sizes the FFT and both frequency
		// axes from it.
		this.seriesDuration = timeSeries.length;

		// Compute Fourier coefficients (and entropy)
		// ------------------------------------------------------------------------------
		computeFourierTransform(timeSeries);
	}

	/**
	 * Constructor for the Fourier transform class, this
	 * allows the factoring of time intervals for the
	 * input data points of the time series.
	 * 
	 * @param timeSeries
	 * @param timeInterval
	 *            time intervals for the input data points of the given
	 *            time series.
	 * @throws ZMLException
	 */
	public FourierTransform(double[] timeSeries, double timeInterval) throws ZMLException{
		
		//Precheck time series
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		this.seriesDuration = timeSeries.length;

		// Checked before the transform; zero would make every frequency infinite and a negative
		// value would flip the frequency signs.
		if (timeInterval <= 0)
			throw new ZMLException(3033, "Time interval should be greater than zero !", null);
		else
			this.timeInterval = timeInterval;

		computeFourierTransform(timeSeries);
	}

	/**
	 * Constructor for the Fourier transform class together
	 * with the option to turn off the detrending steps (also
	 * called deviationalization steps) prior to the execution
	 * of the actual transform.
	 * 
	 * @param timeSeries
	 * 			input time series for which the Fourier Transform
	 * 			has to be computed.
	 * @param detrend
	 * 			set to <code>true</code> to remove the linear trend
	 * 			from the given series; set to <code>false</code> to
	 * 			consider original coefficients. If set to true, shall be 
	 * 			adding back the trend value after performing the 
	 * 			inverse fourier transform.
	 * @throws ZMLException
	 */
	public FourierTransform(double[] timeSeries, boolean detrend) throws ZMLException{

		//Precheck time series
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		this.seriesDuration = timeSeries.length;
		// detrend is read inside computeFourierTransform, so it has to be assigned first.
		this.detrend = detrend;

		// Compute Fourier coefficients (and entropy)
		// ------------------------------------------------------------------------------
		computeFourierTransform(timeSeries);
	}

	/**
	 * Constructor for the Fourier transform class allowing the factoring of time intervals
	 * for the input data points of the time series, together with the option to turn
	 * off the detrending steps (also called deviationalization steps) prior to
	 * the execution of the actual transform.
	 * 
	 * @param timeSeries
	 * 			input time series for which the Fourier Transform
	 * 			has to be computed.
	 * @param timeInterval
	 * 			time intervals for the input data points of the given
	 * 			time series.
	 * @param detrend
	 * 			set to <code>true</code> to remove the linear trend
	 * 			from the given series; set to <code>false</code> to
	 * 			consider original coefficients. If set to true, shall be 
	 * 			adding back the trend value after performing the 
	 * 			inverse fourier transform.
	 * @throws ZMLException
	 */
	public FourierTransform(double[] timeSeries, double timeInterval, boolean detrend) throws ZMLException{

		//Precheck time series
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		this.seriesDuration = timeSeries.length;

		if (timeInterval <= 0)
			throw new ZMLException(3033, "Time interval should be greater than zero !", null);
		else
			this.timeInterval = timeInterval;

		this.detrend = detrend;

		computeFourierTransform(timeSeries);
	}

	/**
	 * @return duration (in data points) of the given input time series
	 */
	public int getSeriesDuration() {

		return seriesDuration;
	}

	/**
	 * @return the entropy estimate of the Fourier transform of the 
	 * 			input time series
	 */
	public double getEntropy() {

		return entropy;
	}

	/**
	 * Returns the fundamental frequency of the input time series.
	 * The fundamental frequency denotes the repetition of the most
	 * significant seasonal/periodic cycles of the given series. The
	 * corresponding harmonic is the (0, W0).
	 * 
	 * @return integer value of the fundamental frequency of the given
	 *            input time series; if none, returns 0.
	 */
	public int getFundamentalFrequency() {

		// seasonalityProfile is set during construction, so it is non-null on any constructed
		// instance.
		if(seasonalityProfile.isEmpty())
			return 0;	// none

		// The set keeps insertion order, which is descending power, so the first element is the
		// strongest season.
		int fundamentalFrequency = (int)seasonalityProfile.toArray()[0];
		if(fundamentalFrequency == seriesDuration)
			return 0;	// none
		else
			return fundamentalFrequency;
	}
	
	/**
	 * Returns the fundamental frequency of the input time series.
	 * The fundamental frequency denotes the repetition of the most
	 * significant seasonal/periodic cycles of the given series. The
	 * corresponding harmonic is the (0, W0).
	 * 
	 * @param minimumFrequency the minimum frequency index (included).
	 * 
	 * @return integer value of the fundamental frequency of the given
	 *            input time series; if none, returns 0.
	 */
	public int getFundamentalFrequency(int minimumFrequency) {

		if(seasonalityProfile.isEmpty())
			return 0;	// none
		
		// Returns the strongest season at or above the minimum, scanning in power order.
		for(int eachF : seasonalityProfile) {
			if(eachF >= minimumFrequency)
				return eachF;
		}

		return 0;
	}

	/**
	 * Returns an integer value of the frequency just above and
	 * at a predominance close to the fundamental frequency of the
	 * input time series. If none, returns 0.
	 * 
	 * @return integer value of the sub-frequency of the given
	 *            time series.
	 */
	public int getNextPersistentFrequency() {

		// Second-strongest season by power.
		if(seasonalityProfile.size() > 1)
			return (int)seasonalityProfile.toArray()[1];
		else
			return 0;
	}
	
	/**
	 * Returns an integer value of the frequency just above and
	 * at a predominance close to the fundamental frequency of the
	 * input time series. If none, returns 0.
	 * 
	 * @param minimumFrequency the minimum frequency index (included).
	 * @param maximumFreqeuncy the maxiumum frequency index (included).
	 * 
	 * @return integer value of the sub-frequency of the given
	 *            time series.
	 */
	public int getNextPersistentFrequency(int minimumFrequency, int maximumFreqeuncy) {

		if(seasonalityProfile.isEmpty() || seasonalityProfile.size() == 1)
			return 0;
		else {
			// work on a copy so the stored profile stays intact
			Set<Integer> seasonalFrequencies = new CopyOnWriteArraySet<>(seasonalityProfile);
			// Drops the season returned for the same minimum; when that is 0 nothing is removed,
			// because every stored season is above 1.
			seasonalFrequencies.remove(getFundamentalFrequency(minimumFrequency));
			
			// First remaining season in power order inside [minimumFrequency, maximumFreqeuncy].
			for(int eachF : seasonalFrequencies) {
				if(eachF >= minimumFrequency && eachF <= maximumFreqeuncy)
					return eachF;
			}
			return 0;
		}
	}


	/**
	 * Get the top most validated and relevant frequency of the
	 * time series from its Fourier transform.
	 * 
	 * If none, returns 0.
	 * 
	 * @return top N frequency of the given time series from validation.
	 */
	public int getTopValidFrequency() {
		
		return topNValidatedFrequencies.length == 0 ? 0 : topNValidatedFrequencies[0];
	}

	/**
	 * Get the top most validated and relevant frequency of the
	 * time series from its Fourier transform.
	 * 
	 * If none, returns 0.
	 * 
	 * @param minimumFrequency the minimum frequency index (included).
	 * 
	 * @return top N frequency of the given time series from validation.
	 */
	public int getTopValidFrequency(int minimumFrequency) {
		
		// Validated frequencies are tried first; the full seasonality profile is the fallback.
		for(int eachF : topNValidatedFrequencies) {
			if(eachF >= minimumFrequency)
				return eachF;
		}
		
		if(!seasonalityProfile.isEmpty()) {
			for(int eachF : seasonalityProfile) {
				if(eachF >= minimumFrequency)
					return eachF;
			}
		}

		return 0;
	}
	
	/**
	 * @return true, if there is some seasonal behavior v/s false
	 */
	public boolean isSeasonal() {
		
		// Only the presence and length of the validation result are checked, not its values.
		if(topNValidatedFrequencies == null || topNValidatedFrequencies.length == 0)
			return false;
		else
			return true;
	}

	/**
	 * Method to get the profile of the seasons of the input
	 * time series.
	 * 
	 * @return the profile of seasons (length of each season) for the
	 * original time series, ordered by their power. If no seasonality
	 * is detected, returns an empty set.
	 */
	public Set<Integer> getSeasonalityProfile() {
		
		return seasonalityProfile;
	}
	
	/**
	 * @return the computed Fourier coefficients in rectangular form, keyed
	 * 			by their frequency bin.
	 */
	public Map<Integer,Complex> getHarmonics() {
		
		return harmonics;
	}

	/**
	 * @return the estimated number of parameters, i.e. the series duration.
	 */
	public int getEstimatedParametersCount() {

		return seriesDuration;
	}
	
	/**
	 * Method to generate a symmetrical array of frequencies 
	 * equidistant from zero, but split into 
	 * positive and negative frequencies. Using the formula :
	 * ( ( (0,1,2, ⋯,n/2-1,-n/2,⋯,-1 ) , for n even) or
	 * ( ( (0,1,2, ⋯,(n-1)/2,-(n-1)/2,⋯,-1 ) , for n odd)
	 * / (Time Interval * population) )
	 * 
	 * @return
	 * 		Corresponding frequencies for each coefficient in the FFT array.
	 */
	public double[] generateFrequencyAxis() {

		// E.g. n = 4 and interval 1 give [0, 0.25, -0.5, -0.25]; n = 5 gives [0, 0.2, 0.4, -0.4,
		// -0.2].
		double frequencyFactor = seriesDuration * timeInterval;
		int desymmetrizedCenter = 0;
		double[] frequencies = new double[seriesDuration];

		if (seriesDuration % 2 == 0)
			desymmetrizedCenter = (seriesDuration/2 - 1);
		else
			desymmetrizedCenter = (seriesDuration-1)/2;

		// positive and negative frequencies are equidistant from center
		// swap the positive harmonics with negative ones depending on its position
		for (int eachSample = 1; eachSample <= desymmetrizedCenter; eachSample++) {

			// One assignment writes the positive frequency at i and its negative mirror at n - i.
			frequencies[seriesDuration - eachSample] = -(frequencies[eachSample] = eachSample/frequencyFactor);
		}

		// For even n the middle bin has no mirror and is stored as the negative Nyquist frequency.
		if (seriesDuration % 2 == 0) // the Nyquist frequency has a negative sign for even 'n'
			frequencies[desymmetrizedCenter+1] = - (desymmetrizedCenter+1)/frequencyFactor;

		return frequencies;
	}

	/**
	 * Method to compute the Fourier transform of the given input
	 * time series. Extracts the harmonics, the seasonality profile
	 * and the validated top frequencies.
	 * 
	 * @param timeSeries
	 * 			the input time series for which the Fourier transform
	 * 			has to be computed.
	 * @throws ZMLException
	 */
	private void computeFourierTransform(double[] timeSeries) throws ZMLException {

		// Removing deviation (trend) from the raw series
		//------------------------------------------------------------------------------
		if (detrend) {
			// Updates the global variable 'trend' as reference
			trend = TimeSeriesUtils.simpleRegression(timeSeries)[1];
			// Index 1 of the regression result is stored in trend and reused by ifftForecast, so
			// the same value is applied to the reconstruction.
			timeSeries = TrendHandler.detrend(timeSeries, trend);
		}

		/*
		 * The rectangular representation of the signal.
		 */
		double[] frequencyDomain = TransformationUtils.rectangularForm(timeSeries);

		/*
		 * Compute the Fourier transform of the input time series
		 * using the library, using DFT, so using 'n' number of data points.
		 */
		DoubleFFT_1D fft = new DoubleFFT_1D(seriesDuration);
		// complexForward works in place on 2n values: bin k has its real part at 2k and its
		// imaginary part at 2k + 1. rectangularForm must therefore return 2 * seriesDuration
		// values.
		fft.complexForward(frequencyDomain);
		// now, the frequencyDomain array contains the rectangular form
		// with real components as the sinusoid coefficients.
		// for more details, check the documentation of the complexForward()
		// method in DoubleFFT_1D class.
		
		// Computing the related power series of the FFT for all
		// the frequencies (based on the actual input series length).
		//------------------------------------------------------------------------------
		computeFourierEntropy(frequencyDomain);
		// The axis drops the DC bin, so entry i of the axis and of the power series belongs to FFT
		// bin i + 1.
		double[] frequencyAxis = desymmetrizedFrequencyAxis();
		// Rebuilds harmonics from the FFT; it must run after computeFourierEntropy, which resets
		// harmonics, and before arrangeHarmonics, which reads it.
		double[] desymmetrizedPowerSeries = desymmetrizedPowerSeries(frequencyDomain, frequencyAxis);

		/*
		 * Sort the frequencies using the power series of each frequency.
		 * Most dominant frequencies (with their indexes, i.e. the positions)
		 * are sorted according to their highest power with sorted indices.
		 * The power series is already desymmetrized and basically contains the
		 * distribution power wrt the frequency of recurrence.
		 */
		int[] sortedIndices = TransformationUtils.getIndicesOfSortedArray(desymmetrizedPowerSeries);
		// Replaces harmonics with an insertion-ordered map: DC first, then bins in sortedIndices
		// order.
		harmonics = arrangeHarmonics(sortedIndices);

		// Compute the initially shortlisted seasons !!
		// Computing the dominant seasons by taking the reciprocal of frequencies.
		//------------------------------------------------------------------------------
		seasonalityProfile = new CopyOnWriteArraySet<>();	// keeps the insertion order and drops duplicates.
		int persistentSeason = 0;
		// Seasons must be above 1 and below n / 2 - 1, e.g. n = 24 keeps seasons 2 to 10.
		int higherSeasonBound = seriesDuration / 2 - 1;
		// Half the series length coincides with the Nyquist rate.
		// The persistent season lengths are taken as the inversion of the most dominant frequencies.
		for(int index : sortedIndices) {

			// The season is the rounded reciprocal of the frequency, n * interval / k; e.g. n =
			// 24, interval 1, bin 4 gives 6. The negative Nyquist entry for even n gives a
			// negative season, which the range check drops.
			persistentSeason = Long.valueOf(Math.round((1/frequencyAxis[index]))).intValue();	// if there is any change in the order, 
																								// indexes would have got shuffled.
			if(persistentSeason > 1 && persistentSeason < higherSeasonBound) {
				seasonalityProfile.add(Long.valueOf(Math.round(persistentSeason)).intValue());
			}
		}
		
		/*
		 * The seasonalityProfile set is already ordered by power.
		 * Picking the top N frequencies for validation.
		 */
		ArrayList<Integer> topNSeasons = new ArrayList<>(TOP_N_HARMONICS);
		// At most TOP_N_HARMONICS (7) seasons, taken in power order, go to validation.
		int netHarmonics = (seasonalityProfile.size() < TOP_N_HARMONICS) ? seasonalityProfile.size() : TOP_N_HARMONICS;
		int currentHarmonicCount = 0;
		for(int eachSeason : seasonalityProfile) {

			if(currentHarmonicCount == netHarmonics)
				break;

			topNSeasons.add(eachSeason);
			currentHarmonicCount++;
		}

		/*
		 * Validating the top N Frequencies and
		 * shortlisting the most validated ones.
		 */
		topNValidatedFrequencies = FrequencyValidation.validateProfile(timeSeries, topNSeasons);
	}

	/**
	 * Method to generate an array of the non-negative frequencies
	 * in the Fourier space (plus the Nyquist frequency for an even
	 * series length). The zero frequency (the DC component) is discarded,
	 * as it carries no information about the oscillation around the mean.
	 *   
	 * @return
	 * 		Non-repeating frequencies for each coefficient in the FFT arary.
	 */
	private double[] desymmetrizedFrequencyAxis() {

		double[] frequencies = null;
		// E.g. n = 6 gives [1/6, 1/3, -1/2] after dropping DC, and n = 5 gives [0.2, 0.4]; the
		// length is floor(n / 2).
		double frequencyFactor = seriesDuration*timeInterval;
		int desymmetrizedCenter = 0;
		if (seriesDuration % 2 == 0) {
			desymmetrizedCenter = (seriesDuration/2 - 1);
			frequencies = new double[desymmetrizedCenter+2];
		} else {
			desymmetrizedCenter = (seriesDuration-1)/2;
			frequencies = new double[desymmetrizedCenter+1];
		}

		for (int eachSample = 0; eachSample <= desymmetrizedCenter; eachSample++) {

			frequencies[eachSample] = eachSample/frequencyFactor;
		}

		// the Nyquist frequency has a negative sign for even 'n'.
		// the zeroth frequency has no sign (DC component), so it is naturally positive and it is inherently added in frequencies array
		if (seriesDuration % 2 == 0)
			frequencies[desymmetrizedCenter+1] = - (desymmetrizedCenter+1) / frequencyFactor;

		// Dropping index 0 removes the DC frequency, shifting every entry down by one bin.
		return Arrays.copyOfRange(frequencies, 1, frequencies.length);
	}

	/**
	 * Method to generate a desymmetrized power series for the Fourier transform
	 * of the input series. Where there's a pair occurrence in the power series,
	 * consider only the one corresponding to the positive frequency.
	 * The desymmetrization step has been implemented because of repeating values
	 * of power series signal.
	 * Frequency axis and power series signal may have a mismatch if the same
	 * harmonic with different signs maps onto a power series. For eg. if the
	 * input series is 23 samples long, the 11th frequency of positive side
	 * is the same as the 12 in negative side.
	 * Both the values have the same amplitude and they correspond to the same
	 * distribution of that frequency into sine and cosine waves.
	 * Also collects the non-zero harmonics into {@link #harmonics}.
	 * 
	 * @param frequencyDomain
	 * 		the FFT transform array in rectangular form
	 * @param frequencyAxis
	 * 		the corresponding desymmetrized frequencies
	 * @return
	 * 		a desymmetrized power series of the signal
	 */
	private double[] desymmetrizedPowerSeries(double[] frequencyDomain, double[] frequencyAxis) {

		int desymmetrizingIndex = frequencyAxis.length;
		double[] desymmetrizedPowerSeries = new double[desymmetrizingIndex];
		// Slot i - 1 receives the power of bin i for bins 1 to L - 1, and for odd n of bin L too.
		// For even n the last slot, the Nyquist bin's, is never written and stays 0.
		Arrays.fill(desymmetrizedPowerSeries, 0.0);
		double real = 0;
		double imaginary = 0;
		double powerEquivalent = 0;
		harmonics = new HashMap<>();

		// Reads bins 0 to L inclusive, L = floor(n / 2), which stays within the 2n interleaved
		// values.
		for (int index = 0; index <= desymmetrizingIndex; index++) {

			real = frequencyDomain[2*index];
			imaginary = frequencyDomain[2*index+1];
			powerEquivalent = Math.pow(real, 2) + Math.pow(imaginary, 2);
			// leaving the zeroth placed power (the DC component)
			// and, for even n, the last one (the Nyquist frequency)
			if (index > 0 && (index < desymmetrizingIndex || seriesDuration % 2 != 0))
				desymmetrizedPowerSeries[index-1] = powerEquivalent;

			// corresponding harmonics
			if(powerEquivalent!=0.0) harmonics.put(index, new Complex(real, imaginary));
		}

		return desymmetrizedPowerSeries;
	}

	/**
	 * Method to compute the Fourier <em>power series</em> in order to obtain the Fourier
	 * entropy of the time series.
	 * 
	 * @param frequencyDomain
	 * 		the Fourier transform array for the input time series
	 * @throws ZMLException
	 */
	private void computeFourierEntropy(double[] frequencyDomain) throws ZMLException {

		// All n bins are used here, both the positive and the negative halves.
		int powerSeriesLength = frequencyDomain.length / 2;	// one value per complex coefficient
		double[] powerSeries = new double[powerSeriesLength];
		double real = 0;
		double imaginary = 0;

		// Cleared here and refilled by desymmetrizedPowerSeries.
		harmonics = new HashMap<>();

		for (int index = 0; index < powerSeriesLength; index++) {

			real = frequencyDomain[2*index];
			imaginary = frequencyDomain[2*index+1];
			powerSeries[index] = Math.pow(real, 2) + Math.pow(imaginary, 2);
		}

		// Calculating the Fourier entropy of the time series
		// from its Fourier power series
		entropy = EntropyUtils.entropy(powerSeries);
	}
	
	/**
	 * Method to put the sorted harmonics in a sequence
	 * according to the sorted indices.
	 * 
	 * @param sortedIndices
	 * 			the sorted indices over the original harmonics
	 * @return
	 * 			sorted dominant harmonics keyed by their indices
	 */
	private Map<Integer,Complex> arrangeHarmonics(int[] sortedIndices) {

		Map<Integer,Complex> arrangedHarmonics = new LinkedHashMap<>();

		// The DC component
		if (harmonics.containsKey(0))
			arrangedHarmonics.put(0, harmonics.get(0));

		// Sorted indices point into the power series, which starts at bin 1, hence the + 1 when
		// looking up bins.
		for (int eachIndex : sortedIndices) {

			// Only positive frequencies are considered here
			if (harmonics.containsKey(eachIndex+1))
				arrangedHarmonics.put(eachIndex+1, harmonics.get(eachIndex+1));
		}

		return arrangedHarmonics;
	}
}
