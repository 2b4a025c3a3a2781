/*
 * Flags values outside a band of ema ± noOfStds standard deviations, where the mean and variance
 * are exponentially weighted. The constructor seeds the mean with the first training point, then
 * feeds every training point through update. Each query compares a point with the current band and
 * then folds it into the model, so results depend on the order of queried points.
 */
package zml.lib.anomalydetection.ema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

public class SimpleEMAModel implements AnomalyDetectionModel {
	private final int noOfStds;
	private final double weight;

	private double ema;
	/**
	 * -1 marks a variance never updated, and the first update resets it to 0; the constructor
	 * always runs at least one update, so emv is non-negative before any query.
	 */
	private double emv = -1d;

	private SimpleEMAModel() {
		this.noOfStds = 0;
		this.weight = 0.0;
	}

	public SimpleEMAModel(List<Double> dataPoints) throws InputDataException, ParameterException {
		this(dataPoints, 1, 2);
	}

	public SimpleEMAModel(List<Double> trainPoints, int noOfStds, int noOfPoints) throws InputDataException, ParameterException {
		if (trainPoints == null || trainPoints.isEmpty())
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "trainingPoints can't be null or empty");

		if (noOfStds < 1)
			throw new ParameterException(6000, "Number of Standard Deviations should be greater than 0");

		if (noOfPoints < 2)
			throw new ParameterException(6001, "Number of Points should be greater than 1");

		// The default noOfPoints of 2 gives a weight of 2/3; larger values give history more
		// weight.
		this.weight = (2d / (noOfPoints + 1));
		this.noOfStds = noOfStds;
		
		// Initialize model with first initial starting point
		this.ema = trainPoints.get(0);
		
		this.update(trainPoints);
	}
	
	public void update(List<Double> updatePoints) {
		updatePoints.forEach(this::update);
	}
	
	public List<Map<String, String>> query(List<Double> queryPoints) {
		// Elements are null for normal points, and each query updates the model, so list order
		// matters.
		return queryPoints.stream()
				.map(this::query)
				.collect(Collectors.toList());
	}

	public Map<String, String> query(double queryPoint) {
		// Because emv is non-negative, upper is at least lower, and at most one branch below fills
		// the map.
		double threshold = this.ema + this.noOfStds * Math.sqrt(this.emv);
		double lowerThreshold = this.ema - this.noOfStds * Math.sqrt(this.emv);
        
        Map<String, String> anomaly = null;

		if (queryPoint > threshold) {
			// Relative distance past the band, capped at 1: an upper of 100 and a point of 105
			// score 0.05 and are reported, while 100.5 scores 0.005 and is not.
			double score = Math.abs((threshold - queryPoint) / threshold);
			if (score > 1.0) {
				score = 1.0;
			}
			if (score > .00999) {
				anomaly = new HashMap<>();
				anomaly.put("THRESHOLD", String.valueOf(threshold));
				anomaly.put("ACTUAL", String.valueOf(queryPoint));
				anomaly.put("SCORE", String.valueOf(score));
			}
		}

		if (queryPoint < lowerThreshold) {
			double score = Math.abs((lowerThreshold - queryPoint) / lowerThreshold);
			if (score > 1.0) {
				score = 1.0;
			}
			if (score > .00999) {
				anomaly = new HashMap<>();
				anomaly.put("LOWER_THRESHOLD", String.valueOf(lowerThreshold));
				anomaly.put("ACTUAL", String.valueOf(queryPoint));
				anomaly.put("SCORE", String.valueOf(score));
			}
		}

		// Updating after the comparison keeps a point from widening the band it is judged against.
		this.update(queryPoint);
		
		// null when the point lies inside the band or its score is too small.
		return anomaly;
	}
	
	public double getEma() {
		return ema;
	}

	public double getEmv() {
		return emv;
	}
	
	public void update(double data) {
        // The mean moves first, and the variance uses the deviation from the new mean: with weight
        // 2/3, ema 10 and data 13, ema becomes 12 and emv goes from 0 to 1/3 * (2/3 * 1) = 2/9.
        this.ema = this.weight * data + (1.0 - this.weight) * this.ema;
        if (this.emv == -1) {
            this.emv = 0.0;
        }
        this.emv = (1.0 - this.weight) * (this.emv + this.weight * Math.pow(data - this.ema, 2));
	}
	
	public HashMap<String, Double> getThresholds() {
		// Same band as query uses, computed without updating the model.
		double threshold = this.ema + this.noOfStds * Math.sqrt(this.emv);
		double lowerThreshold = this.ema - this.noOfStds * Math.sqrt(this.emv);
		// Build map
		HashMap<String, Double> map = new HashMap<String, Double>();
		map.put("LOWER", lowerThreshold);
		map.put("UPPER", threshold);
		return map;
	}
}
