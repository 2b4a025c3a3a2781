/*
 * Picks the trend-line model that best fits a series. fitModel turns a list of strings into a
 * refined series and its time axis, and expands a lone BEST_FIT request into every concrete model.
 * bestFitModel then fits each requested model through fitTrendLineModel, ranks the fits by
 * positive adjusted R squared and keeps the highest. A spectral model is fitted last and wins only
 * when its RMSE beats the RMSE of the top-ranked model.
 */
package zml.lib.timeseries.trendline;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.trendline.TrendLineParameters.TrendLineModel;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.RefineTimeSeries;

public class TrendLineBestFit {

	public double[] fitEstimate(List<String> timeSeries) throws ZMLException {
		return fitEstimate(timeSeries, new TrendLineParameters());
	}

	public double[] fitEstimate(List<String> timeSeries, TrendLineParameters trendLinePrameters) throws ZMLException {
		return fitModel(timeSeries, trendLinePrameters).getEstimate();
	}

	public ModelSeries fitModel(List<String> timeSeries) throws ZMLException {
		return fitModel(timeSeries, new TrendLineParameters());
	}

	public ModelSeries fitModel(List<String> timeSeries, TrendLineParameters trendLineParameters)
			throws ZMLException {

		TrendLineModel[] trendLineModels = trendLineParameters.getTrendLineModels();

		// BEST_FIT is expanded only when it is the sole entry; mixed with other models, it falls
		// to the default branch of fitTrendLineModel, which runs a full nested best fit.
		if (trendLineModels.length == 1 && trendLineModels[0].equals(TrendLineModel.BEST_FIT))
			trendLineModels = TrendLineParameters.getTrendLineModelsWithOutBestFit();

		final RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(new ArrayList<>(timeSeries));

		return bestFitModel(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries(), trendLineModels);
	}

	public ModelSeries bestFitModel(final double[] time, final double[] series) throws ZMLException {
		return bestFitModel(time, series, TrendLineParameters.getTrendLineModelsWithOutBestFit());
	}

	public ModelSeries bestFitModel(final double[] time, final double[] series,
			TrendLineModel[] trendLineModels) throws ZMLException {

		final BasicStatistics basicStatistics = new BasicStatistics(series);

		// A constant series gets a degree-1 polynomial fit with no ranking and no model label set.
		if (basicStatistics.isZeroVariance()) {
			return new PolynomialModel().model(time, series, 1);
		} else {

			// Keyed by goodness of fit, so lastKey holds the best score; when two models score the
			// same, only the later one is kept.
			final TreeMap<Double, ModelSeries> goodnessOfFits = new TreeMap<>();

			ModelSeries modelSeries = null;
			boolean enableSpectralModel = false;

			for (final TrendLineModel eachModel : trendLineModels) {

				// Spectral is deferred because it is judged by RMSE against the winner, not by the
				// adjusted R squared used as the map key.
				if (eachModel.equals(TrendLineModel.SPECTRAL)) {
					enableSpectralModel = true;
				} else {
					modelSeries = fitTrendLineModel(time, series, eachModel);
					goodnessOfFits.put(modelSeries.positiveAdjustedRSquared(), modelSeries);
				}
			}

			if (enableSpectralModel) {

				modelSeries = new SpectralModel().model(series).setModel(TrendLineModel.SPECTRAL);

				// With no other model to compare against, the spectral model is the best fit
				if (goodnessOfFits.isEmpty() || ((SpectralModel) modelSeries).getRMSE() < PerformanceIndicators
						.computeRMSE(series, goodnessOfFits.get(goodnessOfFits.lastKey()).getEstimate())) {
					return modelSeries;
				}
			}

			if (!goodnessOfFits.isEmpty()) {
				return goodnessOfFits.get(goodnessOfFits.lastKey());
			} else {
				// Reached only when the model array held nothing but spectral or nothing at all,
				// and spectral did not return first.
				throw new ZMLException(500, "Could not generate appropriate trendline ", null);
			}
		}
	}

	protected ModelSeries fitTrendLineModel(final double[] time, final double[] series,
			TrendLineModel trendLineModel) throws ZMLException {

		switch (trendLineModel) {

		case LINEAR:
			return new PolynomialModel().model(time, series, 1).setModel(TrendLineModel.LINEAR);
		case LOGARITHMIC:
			return new LogarithmicModel().model(time, series).setModel(TrendLineModel.LOGARITHMIC);
		case EXPONENTIAL:
			return new ExponentialModel().model(time, series).setModel(TrendLineModel.EXPONENTIAL);
		case POWER:
			return new PowerModel().model(time, series).setModel(TrendLineModel.POWER);
		case POLYNOMIAL:
			return new PolynomialModel().model(time, series).setModel(TrendLineModel.POLYNOMIAL);
		case SPECTRAL:
			return new SpectralModel().model(series).setModel(TrendLineModel.SPECTRAL);

		default:
			return bestFitModel(time, series, TrendLineParameters.getTrendLineModelsWithOutBestFit());
		}
	}
}
