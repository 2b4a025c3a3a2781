package zml.lib.utils.common;

/**
 * Helpers on plain double matrices.
 */
public class MatrixUtils {

    /**
     * Rows become columns, e.g. [[1,2],[3,4],[5,6]] gives [[1,3,5],[2,4,6]]. An empty matrix
     * gives an empty one.
     */
    public static double[][] transpose(double[][] matrix) {
        int columns = matrix.length == 0 ? 0 : matrix[0].length;
        double[][] transposed = new double[columns][matrix.length];
        for (int row = 0; row < matrix.length; row++) {
            for (int column = 0; column < columns; column++) {
                transposed[column][row] = matrix[row][column];
            }
        }
        return transposed;
    }
}
