/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

/**
 * The objective, whose value the user's evaluation reports for each replication (see
 * {@link COptQuestSolution#SetObjectiveValue}). Minimised unless {@link #SetMaximize()} is called. It also holds how
 * the number of replications is chosen.
 */
public class COptQuestUserControlledObjective {

	private boolean maximize;
	private int confidenceMode;
	private int confidenceLevel = 1;
	private double accuracy;

	public void SetMinimize() {
		maximize = false;
	}

	public void SetMaximize() {
		maximize = true;
	}

	public boolean IsMaximize() {
		return maximize;
	}

	/**
	 * Sets how many replications a solution gets (within the optimizer's minimum and maximum).
	 * @param mode 0: always the maximum number; 1: from the minimum on, stop once the confidence interval of the
	 *        mean objective is narrow enough
	 * @param level confidence level 1..6 = 80, 90, 95, 98, 99, 99.9 %
	 * @param accuracy the half-width of the interval allowed, as a fraction of the mean's magnitude (0.05 = 5 %)
	 */
	public void SetReplicationConfidence(int mode, int level, double accuracy) {
		if (mode != 0 && mode != 1) {
			throw new COptQuestException(-20, "Replication confidence mode must be 0 or 1: " + mode);
		}
		if (level < 1 || level > 6) {
			throw new COptQuestException(-21, "Confidence level must be 1..6: " + level);
		}
		if (!(accuracy >= 0) || Double.isInfinite(accuracy)) {
			throw new COptQuestException(-22, "Accuracy must be a finite number >= 0: " + accuracy);
		}
		this.confidenceMode = mode;
		this.confidenceLevel = level;
		this.accuracy = accuracy;
	}

	int getConfidenceMode() {
		return confidenceMode;
	}

	int getConfidenceLevel() {
		return confidenceLevel;
	}

	double getAccuracy() {
		return accuracy;
	}
}
