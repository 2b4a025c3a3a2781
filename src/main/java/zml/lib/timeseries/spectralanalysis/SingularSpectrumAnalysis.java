package zml.lib.timeseries.spectralanalysis;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import zml.lib.exception.ZMLException;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/**
 * Singular spectrum analysis splits a series into additive components, one per nonzero singular
 * value of the trajectory.
 */
public class SingularSpectrumAnalysis {

    /**
     * Decomposes the time series through the SVD of WW<sup>T</sup>, W being the
     * trajectory matrix; each column of the result is one reconstructed component
     * 
     * @param timeSeries
     * @param embeddingDimension 0 uses half of the series length
     * @return matrix of (series length x rank) components
     * @throws ZMLException
     */
    public static RealMatrix singularSpectrumDecomposition(double[] timeSeries, int embeddingDimension)
            throws ZMLException {
        int timeSeriesLength = timeSeries.length;

        if (embeddingDimension == 0) {
            // With length 10 this gives L = 5.
            embeddingDimension = timeSeriesLength / 2;
        }

        // K = N - L + 1, e.g. 10 - 5 + 1 = 6.
        int dimensionCounterpart = timeSeriesLength - embeddingDimension + 1;

        // W is L x K: column j holds the lagged window starting at instant j.
        RealMatrix trajectoryMatrix = TimeSeriesUtils.embedding(timeSeries, embeddingDimension);

        /**
         * When the trajectory matrix W is constructed from a noiseless signal X,
         * the rank of W is equal to the dimension of the space spanned by the
         * lag-vector X<sup>(M)</sup>
         */
        RealMatrix trajectoryTranspose = trajectoryMatrix.transpose();

        // WW<sup>T</sup> is symmetric positive semidefinite. Its singular values are therefore the
        // eigenvalues, and their square roots are the singular values of W.
        SingularValueDecomposition svd = new SingularValueDecomposition(trajectoryMatrix.multiply(trajectoryTranspose));

        // Capped at L because each kept component becomes one column of the result.
        int rank = Math.min(svd.getRank(), embeddingDimension);

        // Singular vectors are the columns of the left matrix U
        double[] singularValues = svd.getSingularValues();
        RealMatrix U = svd.getU();
        double eigenValue = 0;

        RealMatrix singularSpectrum = MatrixUtils.createRealMatrix(timeSeriesLength, rank);

        RealMatrix Vi = MatrixUtils.createRealMatrix(embeddingDimension, 1);
        RealMatrix Xi = MatrixUtils.createRealMatrix(dimensionCounterpart, embeddingDimension);

        for (int eachSingularValue = 0; eachSingularValue < rank; eachSingularValue++) {
            // getSingularValues is in descending order and getRank counts only those above
            // tolerance, so this root is nonzero for every index below rank.
            eigenValue = Math.sqrt(singularValues[eachSingularValue]);

            /**
             * Since Eigen vectors and Singular vectors represents the same linear
             * transformation :
             * <blockquote><code>Vi = W<sup>T</sup> U<sub>i</sub> / sqrt(&lambda;)</code>
             * </blockquote>
             * 
             * <blockquote><code>Xi = sqrt(&lambda;) U<sub>i</sub> V<sub>i</sub><sup>T</sup>
             * = sqrt(&lambda;) U<sub>i</sub> U<sub>i</sub><sup>T</sup> W / sqrt(&lambda;) =
             * U<sub>i</sub> U<sub>i</sub><sup>T</sup> W
             * </code></blockquote>
             */
            Vi = trajectoryTranspose.multiply(U.getColumnMatrix(eachSingularValue)).scalarMultiply(1 / eigenValue);

            Xi = U.getColumnMatrix(eachSingularValue).multiply(Vi.transpose()).scalarMultiply(eigenValue);
            singularSpectrum.setColumn(eachSingularValue, reconstruct(Xi));
        }

        return singularSpectrum;
    }

    private static double[] reconstruct(RealMatrix elementaryMatrix) {
        int embeddingDimension = elementaryMatrix.getColumnDimension();;
        int dimensionCounterpart = elementaryMatrix.getRowDimension();

        // With 5 rows and 6 columns the anti-diagonals give 10 points.
        int timeSeriesLength = (embeddingDimension + dimensionCounterpart) - 1;

        double[] diagonalAverages = new double[timeSeriesLength];
        int[] diagonalSizes = new int[timeSeriesLength];

        // Point t is the average of the anti-diagonal whose cells have row + column = t
        for (int row = 0; row < dimensionCounterpart; row++) {
            for (int column = 0; column < embeddingDimension; column++) {
                diagonalAverages[row + column] += elementaryMatrix.getEntry(row, column);
                diagonalSizes[row + column]++;
            }
        }
        for (int instant = 0; instant < timeSeriesLength; instant++) {
            diagonalAverages[instant] /= diagonalSizes[instant];
        }

        return diagonalAverages;
    }

}
