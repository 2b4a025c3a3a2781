/*
 * Lists loss function choices and maps each to the ND4J LossFunctions.LossFunction constant of the
 * same name, with NONE meaning no loss function.
 */
package zml.lib.utils.anomaly;

import org.nd4j.linalg.lossfunctions.LossFunctions;

public enum LossFunctionType {

    MSE,
    L1,
    L2,
    XENT,
    COSINE_PROXIMITY,
    HINGE,
    KL_DIVERGENCE,
    MCXENT,
    SPARSE_MCXENT,
    SQUARED_HINGE,
    SQUARED_LOSS,
    WASSERSTEIN,
    NEGATIVELOGLIKELIHOOD,
    MEAN_ABSOLUTE_ERROR,
    MEAN_ABSOLUTE_PERCENTAGE_ERROR,
    MEAN_SQUARED_LOGARITHMIC_ERROR,
    POISSON,
    RECONSTRUCTION_CROSSENTROPY,
    NONE;

    /**
     * NONE gives null; for any other constant, valueOf throws IllegalArgumentException if
     * LossFunctions.LossFunction has no constant of that name.
     */
    public LossFunctions.LossFunction getLossFunction() {
        if (this == NONE) {
            return null;
        } else {
            return LossFunctions.LossFunction.valueOf(this.name());
        }
    }

}
