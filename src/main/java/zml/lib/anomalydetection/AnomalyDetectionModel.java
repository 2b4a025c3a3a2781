/*
 * Declares an empty marker interface with no methods for anomaly detection models.
 */
package zml.lib.anomalydetection;

public interface AnomalyDetectionModel {}
