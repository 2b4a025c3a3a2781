/*
 * Holds which trend-line models to fit, defaulting to BEST_FIT alone, and lists the concrete
 * models that a BEST_FIT request expands to.
 */
package zml.lib.timeseries.trendline;

public class TrendLineParameters {

	public enum TrendLineModel {
		LINEAR, LOGARITHMIC, EXPONENTIAL, POWER, POLYNOMIAL, SPECTRAL, BEST_FIT;
	}

	private TrendLineModel[] trendLineModels = new TrendLineModel[] { TrendLineModel.BEST_FIT };

	public TrendLineParameters setTrendLineModels(TrendLineModel[] trendLineModels) {
		this.trendLineModels = trendLineModels;
		return this;
	}

	public TrendLineModel[] getTrendLineModels() {
		return trendLineModels;
	}

	public static TrendLineModel[] getTrendLineModelsWithOutBestFit() {

		final TrendLineModel[] allModels = TrendLineModel.values();

		final int modelsCount = allModels.length;

		// One slot fewer than the enum, since BEST_FIT is skipped; the rest keep declaration
		// order, LINEAR through SPECTRAL.
		final TrendLineModel[] modelsRequired = new TrendLineModel[modelsCount - 1];

		int modelAdd = 0;

		for (final TrendLineModel eachModel : allModels) {
			if (!eachModel.equals(TrendLineModel.BEST_FIT)) {
				modelsRequired[modelAdd++] = eachModel;
			}
		}
		return modelsRequired;
	}
}
