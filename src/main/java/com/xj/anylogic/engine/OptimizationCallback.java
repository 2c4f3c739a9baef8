package com.xj.anylogic.engine;

import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestSolution;

/**
 * The user's side of a stand-alone optimizer made by
 * {@link ExperimentOptimization#createOptimization(Engine, OptimizationCallback)}: the optimizer's Evaluate and
 * MonitorStatus calls are passed on here together with the engine given there.
 */
public interface OptimizationCallback {
	/** Evaluates the solution: typically runs the engine and sets the objective value on the solution. */
	public void evaluate(COptQuestOptimization optimization, COptQuestSolution solution, Engine engine);

	/** Called after each evaluated solution, e.g. to trace the progress or stop the optimization. */
	public void monitorStatus(COptQuestOptimization optimization, COptQuestSolution solution, Engine engine);
}
