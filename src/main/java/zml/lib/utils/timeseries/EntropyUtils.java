package zml.lib.utils.timeseries;

/**
 * Entropy of a distribution given by non-negative weights.
 */
public class EntropyUtils {

	/**
	 * Shannon entropy (natural log) of p_i = v_i / sum(v). Zero weights add nothing, and an
	 * all-zero input gives 0. Example: [1, 1] gives ln 2.
	 */
	public static double entropy(double[] values) {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		double entropy = 0;
		for (double value : values) {
			if (value > 0) {
				double p = value / sum;
				entropy -= p * Math.log(p);
			}
		}
		return entropy;
	}
}
