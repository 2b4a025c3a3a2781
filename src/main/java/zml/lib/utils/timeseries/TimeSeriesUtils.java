package zml.lib.utils.timeseries;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.exception.ZMLException;

/**
 * Static checks and transforms shared by the time-series code.
 */
public class TimeSeriesUtils {
	
	
	/**
	 * Checks all values of any given series for infinite and not a number values
	 * 
	 * @param timeSeries
	 * @param fillWith - Any number to replace infinite values
	 * @throws ZMLException if infinite values exist in series whereas {@code fillWith} is {@code null}
	 */
	public static final void preCheckFiniteness(double[] timeSeries, Double fillWith) throws ZMLException {
		// Replaces NaN and infinities in place. With fillWith null, the first such entry throws.
		int dimension = timeSeries.length;
		for (int each=0; each<dimension; each++) {
			if (!Double.isFinite(timeSeries[each])) {
				if (fillWith == null) {
					throw new ZMLException(3042, "All entries have to be finite !", null);
				}
				timeSeries[each] = fillWith;
			}
		}
	}

	
	/**
	 * Checks the given series status. Throws exception if the series does not respect the prerequisites of sample size and isn't valid.
	 * @param series
	 * @param minimumSampleSize
	 * @return true - if the given series respects the specifications i.e., values & size
	 * @throws InputDataException
	 */
	public static final boolean preCheckSeries(double[] series, int minimumSampleSize) throws ZMLException {
		// Returns true or throws; never returns false.
		if (series == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given series cannot be null ! ");
		}
		
		if (series.length == 0) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Given series does not have any instants recorded ! ");
		}

		if (series.length < minimumSampleSize) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "A series must have atleast " + minimumSampleSize + " instants recorded ! ");
		}
		
		return true;
	}
	

	/**
	 * Checks the given series status. Throws exception if the series does not respect the prerequisites of sample size and isn't valid.
	 * @param timeSeries
	 * @return true - if the given series respects the specifications i.e., values & size
	 * @throws InputDataException
	 */
	public static final boolean preCheckTimeSeries(double[] timeSeries) throws ZMLException {
		if (timeSeries == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given time series cannot be null ! ");
		}
		
		if (timeSeries.length == 0) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Given time series does not have any instants recorded ! ");
		}

		// The array and list forms share a fixed minimum of five instants.
		if (timeSeries.length < 5) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "A time series must have atleast 5 instants recorded ! ");
		}
		
		return true;
	}
	

	/**
	 * Checks the given series status. Throws exception if the series does not respect the prerequisites of sample size and isn't valid.
	 * @param timeSeries
	 * @return true - if the given time series respect the specifications i.e., values & size
	 * @throws InputDataException
	 */
	public static final boolean preCheckTimeSeries(List<Double> timeSeries) throws ZMLException {
		if (timeSeries == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given time series cannot be null !");
		}

		// Unlike the array form, an empty list is reported as invalid rather than insufficient.
		if (timeSeries.isEmpty()) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given time series does not have any instants recorded !");
		}
		
		if (timeSeries.size() < 5) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, " A time series must have atleast 5 instants recorded ! ");
		}
		
		return true;
	}
	

	/**
	 * Checks the given timestamps and time series status. Throws exception if either of the series does not respect the prerequisites of sample size and isn't valid. Also, if the dimensions mismatch.
	 * @param timestamps
	 * @param timeSeries
	 * @param minimumSampleSize
	 * @return true - if the given time series respect the specifications i.e., values & size
	 * @throws InputDataException
	 */
	public static final boolean preCheckTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, int minimumSampleSize) throws ZMLException {
		if (timestamps == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given timestamps cannot be null ! ");
		}

		if (timeSeries == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, " Given timeSeries cannot be null ! ");
		}

		if (timestamps.isEmpty()) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given timestamps does not have any instants recorded ! ");
		}

		if (timeSeries.isEmpty()) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Given timeSeries does not have any samples recorded ! ");
		}
		
		// Only the values list is checked against the minimum. A length mismatch is reported as
		// insufficient data.
		if (timeSeries.size() < minimumSampleSize) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Given timeSeries must have atleast " + minimumSampleSize + " instants recorded ! ");
		}

		if (timestamps.size() != timeSeries.size()) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Dimension mismatch, timestamps vs timeseries ! ");
		}

		return true;
	}


	/**
	 * Compares lengths only.
	 */
	public static final void checkTotalInstants(double[] series1, double[] series2) throws ZMLException {
		if (series1.length != series2.length) {
			throw new ZMLException(500, "Incompatible series pair !");
		}
	}
	

	/**
	 * The last forecastPoints entries of estimate are forecasts; the rest is the fitted training
	 * part. Pass k is stamped lastTimestamp + (k + skips so far) × interval. A skipped pass leaves
	 * no entry, so the map can hold fewer than forecastPoints entries. Example: with a one-hour
	 * interval and a skip at pass 2, pass 3 lands four hours after lastTimestamp.
	 */
	public static HashMap<String, Double> businessHourHolidayOperations(Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes, int forecastPoints, long lastTimestamp, long interval, double[] estimate) {

		int trainLength = estimate.length - forecastPoints;
		int pointsSkipped = 0;
		int minutes = 0;
		long timestamp = 0;
		LocalDateTime date = null;
		// Keys are timestamps as strings, so iteration order is not chronological.
		HashMap<String, Double> forecast = new HashMap<String, Double>();
		
		for (int eachForecastPoint=1; eachForecastPoint<=forecastPoints; eachForecastPoint++) {
			timestamp = lastTimestamp + (eachForecastPoint + pointsSkipped) * interval;
			// Timestamps are epoch milliseconds read in the given zone.
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);
			
			if (holidays != null) {
				DayOfWeek day = date.getDayOfWeek();
				if (holidays.contains(day)) {
					pointsSkipped++;
					continue;
				}
			}
			
			if (businessMinutes != null) {
				minutes = date.getHour() * 60 + date.getMinute();
				// Both bounds are inclusive, in minutes since midnight.
				if (minutes < businessMinutes[0] || minutes > businessMinutes[1]) {
					pointsSkipped++;
					continue;
				}
			}
			
			// Pass k always reads the k-th forecast, whether or not earlier passes were skipped.
			forecast.put(String.valueOf(timestamp), estimate[trainLength + eachForecastPoint - 1]);
		}
		
		return forecast;
	}


	public static HashMap<String, Double> businessHourHolidayOperations(String holidaysString, ZoneId zoneId, String businessHoursString, int forecastPoints, long lastTimestamp, long interval, double[] estimate) {

		HashSet<DayOfWeek> holidays = new HashSet<DayOfWeek>();
		int[] businessMinutes = null; // No business hours restriction unless given

		if (zoneId != null) {
			// Holidays are comma-separated day names in any case, e.g. "saturday,sunday".
			// Whitespace is not trimmed, and an unknown name makes DayOfWeek.valueOf throw.
			// Holidays and hours are parsed only when zoneId is given.
			if (holidaysString != null) {
				String[] days = holidaysString.split(",");
				IntStream.range(0, days.length).forEach(n -> holidays.add(DayOfWeek.valueOf(days[n].toUpperCase())));
			}
	
			if (businessHoursString != null) {
				businessMinutes = new int[2];
				// Business hours come as "HHMM-HHMM", so "0930-1730" gives 570 and 1050.
				// Characters after the fourth in each part are ignored.
				String[] hours = businessHoursString.split("-");
				int hour = 0;
				int minutes = 0;
				for (int eachHour=0; eachHour<2; eachHour++) {
					hour = Integer.parseInt(hours[eachHour].substring(0, 2));
					minutes = Integer.parseInt(hours[eachHour].substring(2, 4));
					businessMinutes[eachHour] = (hour * 60) + minutes;
				}
			}
		}
		
		// Without a zone nothing is filtered, so any zone serves to read the dates.
		return businessHourHolidayOperations(holidays, zoneId == null ? ZoneOffset.UTC : zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, estimate);
	}

	
	public static final RealMatrix embedding(double[] timeSeries, int embeddingDimension) throws ZMLException {
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);

		// A series shorter than the dimension comes back as a single row.
		if (timeSeries.length < embeddingDimension) {
			return MatrixUtils.createRowRealMatrix(timeSeries);
		}
		
		// Each column holds one lagged window of embeddingDimension consecutive instants
		int dimensionCounterPart = timeSeries.length - embeddingDimension + 1;
		// Example: 6 instants and dimension 3 give a 3 × 4 matrix whose column j is x[j..j+2].
		RealMatrix embedding = MatrixUtils.createRealMatrix(embeddingDimension, dimensionCounterPart);

		for (int eachDimension=0; eachDimension<dimensionCounterPart; eachDimension++) {
			embedding.setColumnVector(eachDimension, MatrixUtils.createRealVector(Arrays.copyOfRange(timeSeries, eachDimension, eachDimension+embeddingDimension)));
		}
		
		return embedding;
	}
	
	
	/**
	 * Scale all given entries within 0-1 range
	 * @param timeSeries
	 * @return scaled entries, all zero if every entry is the same
	 */
	public static final double[] minMaxScaling(double[] timeSeries) throws ZMLException {

		preCheckTimeSeries(timeSeries);

		int timeSeriesLength = timeSeries.length;
		// Sorting a copy finds min and max and leaves the input untouched.
		double[] sortedEvents = new double[timeSeriesLength];
		System.arraycopy(timeSeries, 0, sortedEvents, 0, timeSeriesLength);

		Arrays.sort(sortedEvents);	
		double min = sortedEvents[0];
		double max = sortedEvents[timeSeriesLength-1];
		double range = max - min;
		double[] scaledEvents = new double[timeSeriesLength];
        System.arraycopy(timeSeries, 0, scaledEvents, 0, timeSeriesLength);
        
        if(range == 0) {    // When all the values in time series are same
        	Arrays.fill(scaledEvents, 0);
        	return scaledEvents;
        }

        // Example: [2, 4, 6] scales to [0, 0.5, 1].
        return DoubleStream.of(scaledEvents).map(rawValue -> ((rawValue-min)/range)).toArray();
	}
	
	

	/**
	 * Performs simple linear regression on a given series
	 */
	public static final double[] simpleRegression(double[] series) throws ZMLException {
		preCheckTimeSeries(series);

		return simpleRegressionWOprecheck(series);
	}
	
	
	/**
	 * Performs simple linear regression on a given series
	 */
	public static final double[] simpleRegressionWOprecheck(double[] series) throws ZMLException {

		int instants = series.length;
		
		SimpleRegression simpleRegression = new SimpleRegression(true);
		for (int eachInstant=0; eachInstant<instants; eachInstant++) {
			// x runs 1..n, matching detrend and retrend, so the intercept is the value at x = 0.
			// Returns {intercept, slope, R²}.
			simpleRegression.addData(eachInstant+1, series[eachInstant]);
		}

		return new double[] {simpleRegression.getIntercept(), simpleRegression.getSlope(), simpleRegression.getRSquare()};
	}
	
	
	/**
	 * Performs simple linear regression on a given series (through origin)
	 */
	public static final double simpleRegressionWithoutIntercept(double[] series) throws ZMLException {
		preCheckTimeSeries(series);

		int instants = series.length;
		
		// The line is forced through 0 at x = 0, with x again running 1..n.
		SimpleRegression simpleRegression = new SimpleRegression(false);
		for (int eachInstant=0; eachInstant<instants; eachInstant++) {
			simpleRegression.addData(eachInstant+1, series[eachInstant]);
		}

		return simpleRegression.getSlope();
	}
	

	/**
	 * Detrend the given series with the given beta
	 * @param timeSeries
	 * @param slope
	 * @return detrended series
	 */
	public static final double[] detrend(double[] timeSeries, double slope) {
		
		// Instant k (1-based) loses slope × k, and retrend adds it back, so the pair undo each
		// other up to rounding. Example: [5, 7] with slope 2 gives [3, 3].
		return IntStream.rangeClosed(1, timeSeries.length).mapToDouble(each -> (timeSeries[each-1] - (slope*each))).toArray();
	}
	

	/**
	 * Re-trend the given series with the given beta
	 * @param detrendedSeries
	 * @param slope
	 * @return re-trended series
	 */
	public static final double[] retrend (double[] detrendedSeries, double slope) {
		return IntStream.rangeClosed(1, detrendedSeries.length).mapToDouble(each -> (detrendedSeries[each-1] + (slope*each))).toArray();
	}
	
	
	/**
	 * Calculates log for every value of the input
	 * @param data - The array of doubles whose log has to be calculated
	 * @return Array of log's
	 */
	public static final double[] findLog(double []data) {
		double[] logData = new double[data.length];
		for (int eachValue=0; eachValue<data.length; eachValue++) {
			// Uses ln, so zero and negative values get substitutes instead of NaN.
			logData[eachValue] = ln(data[eachValue]);
		}
		return logData;
	}
	

	public static double[][] getRandomErrorMatrix(int rows, int columns) {
	
		double[][] error = new double[rows][columns];

		for (int eachRow=0; eachRow<rows; eachRow++) {
			for (int eachColumn=0; eachColumn<columns; eachColumn++) {
				// Entries lie in [0, 0.00001) and differ on each call.
				error[eachRow][eachColumn] = Math.random()*0.00001;
			}
		}
	
		return error;
	}


	/**
	 * Returns the natural log of positive numbers; negative numbers and zero are mapped to substitute values
	 */
	public final static double ln(double number) {
	    if (number > 0.0) {
	    	return Math.log(number);
	    }
	    else if (number < 0.0) {
	    	// Example: −1 gives log 1 / log 2 = 0. At −0.5 the denominator is log 1 = 0, so the
	    	// result is infinite.
	    	return  Math.log(-1*number) / Math.log(-2*number);
	    }
	    // About −234.86. Zero and NaN both fail the tests above and end here.
	    return Math.log(1e-102);
	}
}
