package zml.lib.utils.mca;

/**
 * Stand-in for multiple correspondence analysis, which is not part of this library: the class
 * exists only so that CommonModuleRegistrar can register its Kryo id. It has no behaviour.
 */
public class MultipleCorrespondenceAnalysis {
}
