package zml.lib.anomalydetection.vae;

/**
 * Stand-in for the variational autoencoder model, which is not part of this library: the class
 * exists only so that AnomalyModuleRegistrar can register its Kryo id. It has no behaviour.
 */
public class VAEModel {
}
