/*
 * Registers a fixed, ordered list of array types, JDK collections, time-zone classes and the
 * library's statistics and analysis types with a Kryo instance, passing each one to register. The
 * class comment requires the same sequence when reading as when writing, so new classes belong at
 * the end, and existing lines must not be reordered or removed. If a class looked up by name
 * cannot be found, registration stops with ClassNotFoundException. The completion message is
 * logged only after every register call has returned.
 */
package zml.lib.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

import zml.lib.statistics.BasicStatistics;
import zml.lib.statistics.PercentileSketch;
import zml.lib.tuples.Pair;
import zml.lib.tuples.Triplet;
import zml.lib.utils.anomaly.AnomalyThresholdEvaluator;
import zml.lib.utils.anomaly.ConceptDriftTracker;
import zml.lib.utils.common.DifferencingFlag;
import zml.lib.utils.common.MovingWindow;
import zml.lib.utils.common.PreProcessor;
import zml.lib.utils.mca.MultipleCorrespondenceAnalysis;

/**
 * Registers the classes of the common module with Kryo.
 * As per Kryo specifications, classes should be registered in the same sequence in which they have been registered while writing the serialized object.
 */
public class CommonModuleRegistrar implements KryoRegistrar{
	
	public void registerClasses(Kryo kryo) throws ClassNotFoundException {

		//Arrays
		register(boolean[].class,kryo);
		register(int[].class,kryo);
		register(double[].class,kryo);
		register(double[][].class,kryo);
		register(Long[].class,kryo);
		register(String[].class,kryo);
		register(String[][].class,kryo);
		register(Class.class,kryo);
		
		//Classes and collections
		register(Class[].class,kryo);
		register(Object.class,kryo);
		register(Object[].class,kryo);
		register(ArrayList.class,kryo);
		register(LinkedList.class,kryo);
		register(HashMap.class,kryo);
		register(LinkedHashMap.class,kryo);
		register(HashSet.class,kryo);
		register(Vector.class,kryo);
		register(TreeSet.class,kryo);
		// ZoneRegion is not a public class, so it cannot be written as a class literal and is
		// loaded by its name instead.
		register(Class.forName("java.time.ZoneRegion"),kryo);
		register(Class.forName("java.time.ZoneOffset"),kryo);
		register(Class.forName("java.util.AbstractMap$SimpleEntry"),kryo);

		//zml.lib.statistics and zml.lib.utils
		register(BasicStatistics.class,kryo);
		register(ConceptDriftTracker.class,kryo);
		register(DifferencingFlag.class,kryo);
		register(MovingWindow.class, kryo);
		register(Pair.class,kryo);
		register(Triplet.class,kryo);
		register(PreProcessor.class,kryo);
		register(MultipleCorrespondenceAnalysis.class,kryo);
		register(Array2DRowRealMatrix.class,kryo);
		register(AnomalyThresholdEvaluator.class, kryo);
		// The nested ThresholdMethod type is a separate class, so it needs its own registration
		// alongside its enclosing class.
		register(AnomalyThresholdEvaluator.ThresholdMethod.class, kryo);
		register(PercentileSketch.class, kryo);
		LOGGER.log(Level.INFO, "Kryo registration completed for module: {0}", CommonModuleRegistrar.class.getName());
	}    
}
