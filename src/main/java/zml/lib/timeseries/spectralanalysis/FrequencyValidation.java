package zml.lib.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import zml.lib.exception.ZMLException;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/**
 * Tests a candidate period by cutting the series into whole seasons, scaling each to unit length
 * and reading the rank of the stacked matrix.
 */
public class FrequencyValidation {

    /**
     * validateProfile drops any frequency whose trajectory rank exceeds this.
     */
    private static final int RANK_THRESHOLD = 7;

    /**
     * True only when all seasons are proportional to one another. A season of zero norm leaves the
     * matrix all zero, which gives rank 0 and so false. Frequency must be positive and at most the
     * series length.
     */
    public static final boolean isFrequencyValid(double[] timeSeries, int frequency) throws ZMLException {
        TimeSeriesUtils.preCheckTimeSeries(timeSeries);

        RealMatrix trajectory = trajectory(timeSeries, frequency);
        if (trajectory == null) {
            return false;
        }

        SingularValueDecomposition svd = new SingularValueDecomposition(trajectory);

        // A rank one trajectory means every season repeats the same shape
        if (svd.getRank() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isFrequencyValid(double[] timeSeries, int frequency, double sigmaAllowance)
            throws ZMLException {
        TimeSeriesUtils.preCheckTimeSeries(timeSeries);

        RealMatrix trajectory = trajectory(timeSeries, frequency);
        if (trajectory == null) {
            return false;
        }

        SingularValueDecomposition svd = new SingularValueDecomposition(trajectory);

        // Rank relative to the number of seasons in the trajectory
        if ((double) svd.getRank() / (timeSeries.length / frequency) > sigmaAllowance) {
            return false;
        }
        return true;
    }

    /**
     * Orders the given seasonality profiles by the rank of their trajectory and
     * keeps at most the three lowest ranked ones.
     * 
     * @param timeSeries
     * @param seasonalityProfileTopN : This is list of seasonality profiles which can exist. Ensure these are top <i>n</i> i.e. maximum <i>n</i> profiles
     * @return validated frequencies, lowest rank first
     */
    protected static final int[] validateProfile(double[] timeSeries, List<Integer> seasonalityProfileTopN) {
        ArrayList<Integer> seasons = new ArrayList<Integer>(RANK_THRESHOLD);
        ArrayList<Integer> ranks = new ArrayList<Integer>(RANK_THRESHOLD);
        ArrayList<Double> traces = new ArrayList<Double>(RANK_THRESHOLD);
        int currentRank = 0;
        SingularValueDecomposition svd = null;

        for (Integer integer : seasonalityProfileTopN) {
            int eachSeason = integer;

            RealMatrix trajectory = trajectory(timeSeries, eachSeason);
            // A single season forms no trajectory, so it is not a valid frequency
            if (trajectory == null) {
                continue;
            }
            svd = new SingularValueDecomposition(trajectory);

            currentRank = svd.getRank();

            // Rank 0 is a season of zero norm, which isFrequencyValid treats as invalid
            if (currentRank >= 1 && currentRank <= RANK_THRESHOLD) {
                // $INFO : Insert profile at appropriate rank so that we can use minimum rank
                // profiles first

                if (ranks.size() == 0) {
                    ranks.add(currentRank);
                    seasons.add(eachSeason);
                    traces.add(svd.getS().getTrace());
                } else {
                    boolean inserted = false;

                    for (int eachIndex = 0; eachIndex < ranks.size(); eachIndex++) {
                        // Strict comparison keeps equal ranks in input order: ranks [2, 3] plus a
                        // new 3 become [2, 3, 3].
                        if (currentRank < ranks.get(eachIndex)) {
                            ranks.add(eachIndex, currentRank);
                            seasons.add(eachIndex, eachSeason);
                            traces.add(eachIndex, svd.getS().getTrace());
                            inserted = true;
                            break;
                        }
                    }

                    // Highest rank so far : append at the end
                    if (!inserted) {
                        ranks.add(currentRank);
                        seasons.add(eachSeason);
                        traces.add(svd.getS().getTrace());
                    }
                }

            }
        }

        if (seasons.isEmpty()) {
            return new int[0];
        }

        // At most FINAL_TOP_N_VALIDATED_FREQUENCIES (3) frequencies are returned.
        int netValidatedFrequencies = seasons.size() < FourierTransform.FINAL_TOP_N_VALIDATED_FREQUENCIES
                ? seasons.size() : FourierTransform.FINAL_TOP_N_VALIDATED_FREQUENCIES;

        int[] finalValidations = new int[netValidatedFrequencies];
        for (int eachFinalValidation = 0; eachFinalValidation < netValidatedFrequencies; eachFinalValidation++) {
            finalValidations[eachFinalValidation] = seasons.get(eachFinalValidation);
        }

        return finalValidations;

    }

    /**
     * Builds a seasons x frequency matrix. Row i holds points i*frequency up to (i+1)*frequency,
     * scaled to unit Euclidean norm. Leftover points are dropped: length 10 with frequency 4 gives
     * 2 rows and ignores the last 2 points. If any season has zero norm, every row stays zero.
     */
    private static final RealMatrix trajectory(double[] timeSeries, int frequency) {
        int seasons = timeSeries.length / frequency;
        if (seasons == 1) {
            // A single season cannot form a trajectory
            return null;
        }

        // Trajectory
        RealMatrix trajectory = MatrixUtils.createRealMatrix(seasons, frequency);

        RealVector eachSeason = null;

        List<Double> seasonNorms = new ArrayList<Double>();

        // Pre-check on time series to avoid division by zero at later step
        for (int season = 0; season < seasons; season++) {
            eachSeason = MatrixUtils.createRealVector(
                    Arrays.copyOfRange(timeSeries, season * frequency, (season * frequency) + frequency));

            seasonNorms.add(eachSeason.getNorm());
        }

        // To manage 'Division by zero'
        if (!seasonNorms.contains(0d)) {
            double seasonNorm = 0;

            for (int season = 0; season < seasons; season++) {
                eachSeason = MatrixUtils.createRealVector(
                        Arrays.copyOfRange(timeSeries, season * frequency, (season * frequency) + frequency));

                // Each row is the season normalised by its norm (s x f)
                seasonNorm = seasonNorms.get(season);
                // The row is a fresh copy, so dividing in place leaves timeSeries untouched.
                trajectory.setRowVector(season, eachSeason.mapDivideToSelf(seasonNorm));
            }
        }

        return trajectory;
    }

}
