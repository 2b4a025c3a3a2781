/*
 * Tracks anomaly flags in a moving window and reports concept drift when too many are set. Each
 * update appends flags, calls resizeData, then recounts the true flags into currentCount for
 * isDriftIdentified.
 */
package zml.lib.utils.anomaly;

import java.util.List;

import zml.lib.utils.common.MovingWindow;

public class ConceptDriftTracker {

	private int currentCount = 0;
	private double conceptDriftTolerance = 0.75;

	private final MovingWindow<Boolean> anomalyChronology;

	private ConceptDriftTracker() {
		anomalyChronology = new MovingWindow<>(0); // default
	}

	public ConceptDriftTracker(int cdIdentificationWindow, double conceptDriftTolerance) {
		this.conceptDriftTolerance = conceptDriftTolerance;
		this.anomalyChronology = new MovingWindow<>(cdIdentificationWindow);
	}

	public boolean isDriftIdentified() {
		// With window 20 and tolerance 0.75, drift needs 16 anomalies, since 15 is not above 15.
		return currentCount > conceptDriftTolerance * getCDIdentificationWindow();
	}

	public int getCDIdentificationWindow() {
		return anomalyChronology.getWindowSize();
	}

	public double getConceptDriftTolerance() {
		return conceptDriftTolerance;
	}

	public void update(List<Boolean> anomalies) {

		if (anomalies == null || anomalies.isEmpty())
			return;

		anomalyChronology.addAll(anomalies);

		anomalyChronology.resizeData();

		this.currentCount = (int) anomalyChronology.getData().stream().filter(Boolean::booleanValue).count();
	}

	/**
	 * Falses fill the gap up to each index, a true marks it, then falses pad to sampleSize; a
	 * repeated or smaller index just adds another true.
	 */
	public void update(List<Integer> anomalyIndices, int sampleSize) {

		int index = 0;

		if (anomalyIndices != null)
			for (int anomalyIndex : anomalyIndices) {

				for (; index < anomalyIndex; index++) {

					anomalyChronology.add(false);
				}

				anomalyChronology.add(true);
				index++;
			}

		for (; index < sampleSize; index++) {
			anomalyChronology.add(false);
		}

		anomalyChronology.resizeData();

		this.currentCount = (int) anomalyChronology.getData().stream().filter(Boolean::booleanValue).count();
	}

	/**
	 * currentCount is not recomputed here, so isDriftIdentified compares the old count with the
	 * new size until the next update.
	 */
	public void updateCDIdentificationWindow(int windowSize) {
		anomalyChronology.setWindowSize(windowSize);
	}

	public void restartConceptDriftTracking() {
		currentCount = 0;
		anomalyChronology.clear();
	}
}
