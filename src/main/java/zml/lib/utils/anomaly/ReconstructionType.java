/*
 * Lists reconstruction distribution choices for a Deeplearning4j variational layer and builds the
 * matching ReconstructionDistribution, with NONE meaning none.
 */
package zml.lib.utils.anomaly;

import org.deeplearning4j.nn.conf.layers.variational.BernoulliReconstructionDistribution;
import org.deeplearning4j.nn.conf.layers.variational.ExponentialReconstructionDistribution;
import org.deeplearning4j.nn.conf.layers.variational.GaussianReconstructionDistribution;
import org.deeplearning4j.nn.conf.layers.variational.ReconstructionDistribution;
import org.nd4j.linalg.activations.Activation;

public enum ReconstructionType {
    BERNOULLI,
    EXPONENTIAL,
    GAUSSIAN,
    NONE;
    
    /**
     * Each call builds a new distribution. Bernoulli gets a sigmoid activation, which keeps its
     * probability between 0 and 1, while exponential and Gaussian use identity; NONE falls to the
     * default branch and returns null.
     */
    public ReconstructionDistribution getDistribution(){
        switch(this){
            case BERNOULLI:
                return new BernoulliReconstructionDistribution(Activation.SIGMOID);
            case EXPONENTIAL:
                return new ExponentialReconstructionDistribution(Activation.IDENTITY);
            case GAUSSIAN:
                return new GaussianReconstructionDistribution(Activation.IDENTITY);
            default:
                return null;                
        }
    }

   
}
