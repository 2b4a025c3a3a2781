/*
 * Gives each serializable class name a fixed numeric ID and a versioned flag, counting up from 9
 * in the order the static block registers names. All registration happens once, during class
 * initialization, through the private register method, which rejects names from a built-in
 * primitive set and rejects duplicates. Callers look entries up by Class through getIdForClass,
 * which matches on Class.getName(), so array and nested types have to be registered under their
 * JVM names such as "[D" or "Outer$Inner". The returned KryoId feeds KryoRegistrar.register, which
 * turns the versioned flag into a choice of serializer.
 */
package zml.lib.serialization;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class KryoIdRegistry {

  /**
   * First ID handed out: the first registered name, java.util.HashMap, gets 9,
   * java.util.LinkedHashMap gets 10, and each later call adds one.
   */
  private static final int KRYO_START_SEQUENCE = 9;
  /**
   * Maps class name to KryoId; register writes to it only during static initialization and
   * getIdForClass reads it. Java class initialization makes other threads wait until the static
   * block has finished, so readers see the completed map.
   */
  private static final Map<String, KryoId> IDS = new HashMap<>();

  /**
   * Must stay declared above the static block, as must KRYO_SEQUENCE: Java runs static
   * initializers in textual order, so moving the block above these fields would leave them null
   * when register runs and initialization would fail.
   */
  private static final HashSet<String> PRIMITIVE_CLASS_NAMES = getPrimitiveClassnames();

  /**
   * getAndIncrement returns the current value and then advances it, so each accepted name gets a
   * distinct, consecutive ID.
   */
  private static final AtomicInteger KRYO_SEQUENCE = new AtomicInteger(KRYO_START_SEQUENCE);

  /**
   * Builds the names that register refuses: bare primitive names such as "int", which is what
   * int.class.getName() returns, plus java.lang-qualified names such as "java.lang.Integer" and
   * "java.lang.String".
   */
  private static HashSet<String> getPrimitiveClassnames() {
    HashSet<String> primitivesClassNames = new HashSet<>();
    // Prepended so the boxed and String entries take the fully qualified form that Class.getName()
    // uses.
    String PREFIX = "java.lang.";
    
    primitivesClassNames.add("int");
    primitivesClassNames.add(PREFIX + "Integer");
    primitivesClassNames.add(PREFIX + "String");

    primitivesClassNames.add("float");
    primitivesClassNames.add(PREFIX + "Float");

    primitivesClassNames.add("boolean");
    primitivesClassNames.add(PREFIX + "Boolean");

    primitivesClassNames.add("byte");
    primitivesClassNames.add(PREFIX + "Byte");

    primitivesClassNames.add("char");
    primitivesClassNames.add(PREFIX + "Char");

    primitivesClassNames.add("short");
    primitivesClassNames.add(PREFIX + "Short");

    primitivesClassNames.add("long");
    primitivesClassNames.add(PREFIX + "Long");

    primitivesClassNames.add("double");
    primitivesClassNames.add(PREFIX + "Double");
    
    return primitivesClassNames;
  }

  static {
    // Each name's ID is 9 plus its position in this list, so the order is part of the serialized
    // format. Kryo writes registered IDs into its output, so inserting, removing or reordering a
    // line shifts every later ID, and bytes written before the change would then resolve to
    // different classes. Appending at the end keeps all existing IDs.
    register("java.util.HashMap", false);
    register("java.util.LinkedHashMap", false);
    // This name is under a whitelisted prefix but registered unversioned, so
    // KryoRegistrar.register accepts it only if the class is an enum. The same holds for every
    // other zml.lib or causalai entry passed false.
    register("zml.lib.sequencemining.markovchain.ThresholdType", false);
    register("zml.lib.sequencemining.markovchain.MarkovChainModel", true);
    register("zml.lib.statistics.BasicStatistics", true);
    register("zml.lib.sequencemining.markovchain.WordHistogram", true);
    // Array classes use their Class.getName() form: "[D" is double[], "[I" is int[],
    // "[Ljava.lang.String;" is String[], and each extra leading "[" adds a dimension.
    register("[D", false);
    register("[I", false);
    register("java.util.TreeSet", false);
    register("java.util.ArrayList", false);
    register("java.time.ZoneRegion", false);
    register("java.time.ZoneOffset", false);
    register("zml.lib.anomalydetection.ema.EMAModel", true);
    register("zml.lib.anomalydetection.ema.EMAUniversalModel", true);
    register("zml.lib.anomalydetection.rpca.RPCAModel", true);
    register("zml.lib.anomalydetection.rpca.RPCACountModel", true);
    register("zml.lib.anomalydetection.rpca.RPCATimeModel", true);
    register("zml.lib.causalai.knowledgegraph.KnowledgeGraphModel", true);
    register("[B", false);
    register("[Ljava.lang.String;", false);
    register("[[Ljava.lang.String;", false);
    register("zml.lib.tuples.Triplet", true);
    register("[Ljava.lang.Long;", false);
    register("[Z", false);
    register("java.lang.Class", false);
    register("[Ljava.lang.Class;", false);
    register("zml.lib.causalai.janusgraph.JanusGraphSchemaData", true);
    register("zml.lib.causalai.janusgraph.JanusGraphData", true);
    register("zml.lib.clustering.constream.ConstreamModel", true);
    register("zml.lib.clustering.constream.ClusterDroplet", true);
    register("zml.lib.clustering.constream.StaticConstreamModel", true);
    register("zml.lib.pipeline.automl.AutoMLModel", true);
    register("[[D", false);
    register("zml.lib.regression.ols.OLSRegressionResult", true);
    // Nested classes are keyed by their binary name with "$", which is what getName() returns for
    // them.
    register("zml.lib.regression.ols.ModelDesign$RegressionModel", false);
    register("zml.lib.learning.decisiontree.DecisionTree", true);
    register("zml.lib.learning.decisiontree.DecisionTreeLeaf", true);
    register("zml.lib.learning.decisiontree.TreeNode", true);
    register("java.util.Vector", false);
    register("java.lang.Object", false);
    register("[Ljava.lang.Object;", false);
    register("zml.lib.learning.decisiontree.ContinuousNode", true);
    register("zml.lib.learning.decisiontree.TargetType", false);
    register("zml.lib.learning.decisiontree.OrdinalNode", true);
    register("zml.lib.learning.randomforest.RandomForestRegression", true);
    register("zml.lib.learning.randomforest.RandomForestClassification", true);
    register("zml.lib.utils.performance.PerformanceMetrics", true);
    register("zml.lib.regression.lasso.LassoModel", true);
    register("smile.regression.LinearModel", false);
    register("zml.lib.regression.ridge.RidgeRegressionModel", true);
    register("smile.data.DataFrameImpl", false);
    register("smile.data.vector.DoubleVectorImpl", false);
    register("smile.data.formula.Dot", false);
    register("zml.lib.regression.gradientboosting.GradientTreeBoostRegressionModel", true);
    register("zml.lib.classification.gradientboosting.GradientBoostingModel", true);
    register("smile.regression.GradientTreeBoost", false);
    register("smile.classification.GradientTreeBoost", false);
    register("smile.data.formula.Formula", false);
    register("smile.data.formula.Term", false);
    register("[Lsmile.data.formula.Term;", false);
    register("smile.data.type.StructField", false);
    register("[Lsmile.data.type.StructField;", false);
    register("smile.data.type.DoubleType", false);
    register("smile.base.cart.OrdinalNode", false);
    register("smile.data.type.StructType", false);
    register("[Lsmile.data.type.StructType;", false);
    register("smile.base.cart.RegressionNode", false);
    register("smile.regression.RegressionTree", false);
    register("[Lsmile.regression.RegressionTree;", false);
    register("[[Lsmile.regression.RegressionTree;", false);
    register("smile.data.formula.Variable", false);
    register("zml.lib.regression.supportvectormachine.SVMRegressionModel", true);
    register("smile.regression.Regression", false);
    // Registered under the "$1" binary name exactly as getName() reports it for that runtime
    // class, so a lookup on the instance's class finds this entry.
    register("smile.regression.SVM$1", false);
    register("zml.lib.classification.supportvectormachine.SupportVectorModel", true);
    register("smile.classification.SVM", false);
    register("smile.math.kernel.GaussianKernel", false);
    register("smile.classification.PlattScaling", false);
    register("[Lsmile.classification.PlattScaling;", false);
    register("smile.classification.OneVersusRest", false);
    register("smile.classification.Classifier", false);
    register("[Lsmile.classification.Classifier;", false);
    register("smile.classification.SVM$1", false);
    register("smile.base.svm.LinearKernelMachine", false);
    register("zml.lib.regression.xgradientboosting.XGBoostRegressionModel", true);
    register("ml.dmlc.xgboost4j.java.Booster", false);
    register("zml.lib.classification.xgradientboosting.XGBoostClassificationModel", true);
    register("zml.lib.classification.adaptiveboosting.AdaptiveBoostingModel", true);
    register("smile.classification.AdaBoost", false);
    register("smile.util.IntSet", false);
    register("smile.classification.DecisionTree", false);
    register("[Lsmile.classification.DecisionTree;", false);
    register("smile.data.type.IntegerType", false);
    register("smile.base.cart.DecisionNode", false);
    register("smile.base.cart.SplitRule", false);
    register("zml.lib.classification.lineardiscriminantanalysis.LinearDiscriminantAnalysisModel", true);
    register("smile.classification.LDA", false);
    register("smile.math.matrix.Matrix", false);
    register("smile.math.blas.Diag", false);
    register("smile.math.blas.UPLO", false);
    register("zml.lib.classification.logisticregression.LogisticRegressionModel", true);
    register("smile.classification.LogisticRegression", false);
    register("smile.classification.LogisticRegression$Multinomial", false);
    register("smile.classification.LogisticRegression$Binomial", false);
    register("zml.lib.classification.maxentropy.MaxEntropyModel", true);
    register("smile.classification.Maxent", false);
    register("smile.classification.Maxent$Binomial", false);
    register("smile.classification.Maxent$Multinomial", false);
    register("zml.lib.anomalydetection.ema.SimpleEMAModel", true);
    register("zml.lib.anomalydetection.ema.ModelFlag", false);
    // Duplicate detection compares full names only, so this entry and
    // zml.lib.causalai.knowledgegraph.KnowledgeGraphModel are separate entries with separate IDs.
    register("causalai.knowledgegraph.KnowledgeGraphModel", true);
    register("causalai.graph.janusgraph.JanusGraphTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$CreateKeyspaceTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$CreateSchemaTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$AddVerticesTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$AddEdgesTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$UpdateEdgesTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$DeleteVerticesTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$DeleteEdgesTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$KGUpdateEdgesTask", true);
    register("causalai.knowledgegraph.graph.janusgraph.JanusGraphDriver$KGPostExecutionTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$DeleteJanusGraphTenantTask", true);
    register("causalai.graph.janusgraph.JanusGraphTask$DeleteKnowledgeGraphTask", true);
    register("causalai.graph.janusgraph.JanusGraphJob", true);
    register("zml.lib.clustering.constream.GroupConstreamModel", true);
    register("zml.lib.clustering.constream.GroupDroplet", true);
    register("causalai.graph.janusgraph.JanusGraphTask$DeleteJanusGraphHostTask", true);
    register("causalai.knowledgegraph.EntityGroup", true);
    register("causalai.knowledgegraph.EntityGroup$Entity", true);
    register("java.util.HashSet", false);
    register("causalai.knowledgegraph.KnowledgeGraph", true);
    register("causalai.knowledgegraph.KnowledgeGraph$KnowledgeGraphData", true);
    register("zml.lib.anomalydetection.isolationforest.IsolationForestModel", true);
    register("smile.anomaly.IsolationForest", false);
    register("smile.anomaly.IsolationTree", false);
    register("[Lsmile.anomaly.IsolationTree;", false);
    register("smile.anomaly.IsolationTree$Node", false);
    register("zml.lib.utils.anomaly.ConceptDriftTracker", true);
    register("java.util.LinkedList", false);
    register("zml.lib.anomalydetection.ema.PeriodType", false);
    register("java.util.AbstractMap$SimpleEntry", false);
    register("zml.lib.anomalydetection.ema.EMAverage", true);
    register("zml.lib.anomalydetection.ema.ExponentialMovingAverage", true);
    register("org.apache.tinkerpop.gremlin.process.traversal.P", false);
    register("org.janusgraph.graphdb.tinkerpop.io.JanusGraphP", false);
    register("org.apache.tinkerpop.gremlin.process.traversal.Compare", false);
    register("org.janusgraph.core.attribute.Text", false);
    register("zml.lib.anomalydetection.ema.IntervalHandling", false);
    register("zml.lib.utils.common.DifferencingFlag", false);
    register("zml.lib.utils.common.MovingWindow", true);
    register("causalai.graph.jgrapht.JGraphtData", true);
    register("causalai.graph.jgrapht.elements.JGraphtVertex", true);
    register("causalai.graph.jgrapht.elements.JGraphtEdge", true);
    register("causalai.knowledgegraph.graph.jgrapht.EntityVertex", true);
    register("causalai.knowledgegraph.graph.jgrapht.FeatureVertex", true);
    register("causalai.knowledgegraph.graph.jgrapht.EntityEdge", true);
    register("causalai.knowledgegraph.graph.jgrapht.DomainEdge", true);
    register("causalai.knowledgegraph.graph.jgrapht.MLEdge", true);
    register("zml.lib.tuples.Pair", true);
    register("com.zlabs.ml.uebacloud.models.AiopsMarkovChainModel", true);
    register("com.zlabs.ml.uebacloud.models.AiopsRpcaCountModel", true);
    register("com.zlabs.ml.uebacloud.models.AiopsRpcaTimeModel", true);
    register("com.zlabs.ml.uebacloud.models.Stats", true);
    register("com.zlabs.ml.uebacloud.models.AiopsEmaModel", true);
    register("zml.lib.utils.common.PreProcessor", true);
    register("zml.lib.utils.mca.MultipleCorrespondenceAnalysis", true);
    register("org.apache.commons.math3.linear.Array2DRowRealMatrix", false);
    register("zml.lib.anomalydetection.ema.EMATimeFrameID", true);
    register("zml.lib.anomalydetection.ema.EMASettings", true);
    register("zml.lib.ueba.model.Stats", true);
    register("zml.lib.anomalydetection.ema.AggregationType", false);
    register("smile.math.kernel.PolynomialKernel", false);
    register("smile.math.kernel.MaternKernel", false);
    register("smile.math.kernel.LaplacianKernel", false);
    register("smile.math.kernel.HyperbolicTangentKernel", false);
    register("smile.math.kernel.ThinPlateSplineKernel", false);
    register("smile.math.kernel.PearsonKernel", false);
    register("smile.math.kernel.HellingerKernel", false);
    register("zml.lib.anomalydetection.vae.VAEModel", true);
    register("smile.neighbor.KDTree", false);
    register("smile.neighbor.KDTree$Node", false);
    register("zml.lib.utils.anomaly.AnomalyThresholdEvaluator", true);
    register("zml.lib.utils.anomaly.AnomalyThresholdEvaluator$ThresholdMethod", false);
    register("zml.lib.anomalydetection.abod.ABODModel", true);
    register("zml.lib.statistics.PercentileSketch", true);
    register("zml.lib.ueba.model.UEBAEmaModel", true);
    register("zml.lib.ueba.model.UEBARpcaCountModel", true);
    register("zml.lib.ueba.model.UEBARpcaTimeModel", true);
    register("zml.lib.ueba.model.UEBAMarkovChainModel", true);
    register("org.json.JSONArray", false);
    register("org.json.JSONObject", false);
  }

  /**
   * Assigns the next sequence value to className after two checks that throw
   * IllegalArgumentException: the name is in the primitive set, for example "java.lang.String", or
   * it is already in IDS. Because this method is private and called only from the static block, a
   * throw here aborts class initialization with ExceptionInInitializerError. Later uses of the
   * class then fail with NoClassDefFoundError, so one bad line breaks every lookup, not just one
   * type.
   */
  private static synchronized void register(String className, boolean isVersioned) throws IllegalArgumentException {
    // Checked before the duplicate test, so a primitive name is reported as a default registration
    // even when it appears only once.
    if (PRIMITIVE_CLASS_NAMES.contains(className)) {
      throw new IllegalArgumentException(className + " is already registered by default. Duplicate registrations are not allowed.");
    }
    if (IDS.containsKey(className)) {
      throw new IllegalArgumentException(className + " is already present in the registry. Duplicate registrations are not allowed.");  
    }
    // The sequence advances only after both checks pass, so a rejected name never uses up an ID.
    IDS.put(className, KryoId.getInstance(KRYO_SEQUENCE.getAndIncrement(), isVersioned));
  }

  /**
   * Looks up by clazz.getName(), so int[] is found under "[I" and a nested class under
   * "Outer$Inner". An unregistered class, including a primitive such as int.class whose name
   * register never accepts, throws IllegalArgumentException instead of returning null.
   */
  public static KryoId getIdForClass(Class<?> clazz) {
    KryoId id = IDS.get(clazz.getName());
    if (id == null) {
      throw new IllegalArgumentException("No ID found for class: " + clazz.getName());
    }
    return id;
  }
}
