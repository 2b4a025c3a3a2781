/*
 * Registers the model, settings and enum types of the EMA, RPCA, Markov chain, Constream
 * clustering, VAE and Stats code by passing each to the register helper inherited from
 * KryoRegistrar for the supplied Kryo instance. It then logs completion once every call has
 * returned. No state is kept between calls.
 */
package zml.lib.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import java.util.logging.Level;

import zml.lib.anomalydetection.ema.AggregationType;
import zml.lib.anomalydetection.ema.EMAModel;
import zml.lib.anomalydetection.ema.EMASettings;
import zml.lib.anomalydetection.ema.EMATimeFrameID;
import zml.lib.anomalydetection.ema.EMAUniversalModel;
import zml.lib.anomalydetection.ema.EMAverage;
import zml.lib.anomalydetection.ema.ExponentialMovingAverage;
import zml.lib.anomalydetection.ema.IntervalHandling;
import zml.lib.anomalydetection.ema.ModelFlag;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.anomalydetection.ema.SimpleEMAModel;
import zml.lib.anomalydetection.rpca.RPCACountModel;
import zml.lib.anomalydetection.rpca.RPCAModel;
import zml.lib.anomalydetection.rpca.RPCATimeModel;
import zml.lib.anomalydetection.vae.VAEModel;
import zml.lib.clustering.constream.ClusterDroplet;
import zml.lib.clustering.constream.ConstreamModel;
import zml.lib.clustering.constream.GroupConstreamModel;
import zml.lib.clustering.constream.GroupDroplet;
import zml.lib.clustering.constream.StaticConstreamModel;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.sequencemining.markovchain.WordHistogram;
import zml.lib.ueba.model.Stats;

/**
 * Kryo registrations for the anomaly-detection module (EMA, RPCA, Markov chain, clustering, VAE).
 */
public class AnomalyModuleRegistrar implements KryoRegistrar {

    /**
     * A ClassNotFoundException from any register call propagates at once, so the classes after the
     * failing one are not registered and the completion message is not logged.
     */
    @Override
    public void registerClasses(Kryo kryo) throws ClassNotFoundException {
        // Kryo numbers classes registered without an explicit id in call order, so if the helper
        // registers that way, inserting or reordering lines here changes the ids that already
        // written data was encoded with.
        register(EMAModel.class, kryo);
        register(EMAUniversalModel.class, kryo);
        register(RPCAModel.class, kryo);
        register(RPCACountModel.class, kryo);
        register(RPCATimeModel.class, kryo);
        register(SimpleEMAModel.class, kryo);
        register(ModelFlag.class, kryo);
        register(ThresholdType.class, kryo);

        register(MarkovChainModel.class, kryo);
        register(ConstreamModel.class, kryo);
        register(ClusterDroplet.class, kryo);
        register(StaticConstreamModel.class, kryo);
        register(GroupConstreamModel.class, kryo);
        register(GroupDroplet.class, kryo);
        register(WordHistogram.class, kryo);

        register(PeriodType.class, kryo);
        register(EMAverage.class, kryo);
        register(ExponentialMovingAverage.class, kryo);
        register(IntervalHandling.class, kryo);
        register(EMATimeFrameID.class, kryo);
        register(EMASettings.class, kryo);
        register(Stats.class, kryo);
        register(AggregationType.class, kryo);

        register(VAEModel.class, kryo);

        // The {0} placeholder of java.util.logging is filled with this class's fully qualified
        // name.
        LOGGER.log(Level.INFO, "Kryo registration completed for module: {0}",
                AnomalyModuleRegistrar.class.getName());
    }
}
