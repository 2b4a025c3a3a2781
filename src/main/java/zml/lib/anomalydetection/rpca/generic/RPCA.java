package zml.lib.anomalydetection.rpca.generic;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import zml.lib.exception.InputDataException;
import zml.lib.utils.common.MathUtils;

/**
 * Robust PCA by stable principal component pursuit: splits X into a low-rank matrix L, a sparse
 * matrix S and a small error E = X - L - S, minimising
 * ||E||²/2 + lpenalty * (nuclear norm of L) + spenalty * (sum of |S|).
 * The two penalties are scaled by mu = rows * columns / (4 * sum of |X|).
 */
public class RPCA {

    private static final int MAX_ITERATIONS = 1000;
    private static final double TOLERANCE = 1e-8;

    private final RealMatrix lowRankMatrix;
    private final RealMatrix sparseMatrix;
    private final RealMatrix errorMatrix;
    private int iterations = 0;

    public RPCA(double[][] X, double lpenalty, double spenalty) throws InputDataException {
        RealMatrix data = MatrixUtils.createRealMatrix(X);
        int rows = data.getRowDimension();
        int columns = data.getColumnDimension();
        RealMatrix lowRank = MatrixUtils.createRealMatrix(rows, columns);
        RealMatrix sparse = MatrixUtils.createRealMatrix(rows, columns);
        RealMatrix error = MatrixUtils.createRealMatrix(rows, columns);

        double absoluteSum = MathUtils.l1Norm(X);
        // An all-zero X is its own decomposition: every part stays zero.
        if (absoluteSum > 0) {
            double mu = rows * columns / (4 * absoluteSum);
            double objective = 0.5 * Math.pow(data.getFrobeniusNorm(), 2);
            double tolerance = TOLERANCE * objective;
            double difference = 2 * tolerance;
            while (difference > tolerance && iterations < MAX_ITERATIONS) {
                sparse = shrink(data.subtract(lowRank), spenalty * mu);
                SingularValueDecomposition svd = new SingularValueDecomposition(data.subtract(sparse));
                double[] singularValues = svd.getSingularValues();
                double nuclearNorm = 0;
                for (int index = 0; index < singularValues.length; index++) {
                    singularValues[index] = Math.max(singularValues[index] - lpenalty * mu, 0);
                    nuclearNorm += singularValues[index];
                }
                lowRank = svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues)).multiply(svd.getVT());
                error = data.subtract(lowRank).subtract(sparse);
                double nextObjective = 0.5 * Math.pow(error.getFrobeniusNorm(), 2) + lpenalty * nuclearNorm
                        + spenalty * MathUtils.l1Norm(sparse.getData());
                difference = Math.abs(objective - nextObjective);
                objective = nextObjective;
                iterations++;
            }
        }
        this.lowRankMatrix = lowRank;
        this.sparseMatrix = sparse;
        this.errorMatrix = error;
    }

    /**
     * Soft thresholding: each entry moves toward 0 by penalty, and stops at 0.
     */
    private static RealMatrix shrink(RealMatrix matrix, double penalty) {
        RealMatrix shrunk = matrix.copy();
        for (int row = 0; row < shrunk.getRowDimension(); row++) {
            for (int column = 0; column < shrunk.getColumnDimension(); column++) {
                double value = shrunk.getEntry(row, column);
                shrunk.setEntry(row, column, Math.signum(value) * Math.max(Math.abs(value) - penalty, 0));
            }
        }
        return shrunk;
    }

    public RealMatrix getLowRankMatrix() {
        return lowRankMatrix;
    }

    public RealMatrix getSparseMatrix() {
        return sparseMatrix;
    }

    public RealMatrix getErrorMatrix() {
        return errorMatrix;
    }

    public int iterations() {
        return iterations;
    }
}
