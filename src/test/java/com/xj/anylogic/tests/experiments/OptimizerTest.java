package com.xj.anylogic.tests.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.opttek.optquest.COptQuestLEConstraint;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestUserControlledObjective;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.OptimizationCallback;

/**
 * The stand-alone optimizer job: {@code createOptimization} with a callback evaluates and reports every solution.
 */
class OptimizerTest {

	/**
	 * Minimise (x-3)^2 + (y+2)^2 for x, y in [-10, 10] step 0.5 with x + y <= 0, "x - y >= 4" and the requirement
	 * x <= 2 (reported by the evaluation): the optimum is (2, -2) with 1.
	 */
	@Test
	void standAloneOptimizerFindsTheConstrainedOptimum() {
		// The names are what the string constraint "x - y >= 4" refers to.
		final COptQuestVariable x = variable("x"), y = variable("y");
		final COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();
		final COptQuestRequirement requirement = new COptQuestRequirement();
		final List<COptQuestSolution> monitored = new ArrayList<>();
		final COptQuestOptimization opt = ExperimentOptimization.createOptimization(new Engine(), new OptimizationCallback() {
			@Override
			public void evaluate(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
				// Objective and requirement come from the candidate's values alone; the engine is
				// not used.
				double a = s.GetVariableValue(x), b = s.GetVariableValue(y);
				s.SetObjectiveValue(objective, (a - 3) * (a - 3) + (b + 2) * (b + 2));
				s.SetRequirementValue(requirement, a);
			}

			@Override
			public void monitorStatus(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
				monitored.add(s);
			}
		});
		opt.AddVariable(x);
		opt.AddVariable(y);
		opt.AddObjective(objective);
		COptQuestLEConstraint sum = new COptQuestLEConstraint();
		sum.AddVariable(x, 1);
		sum.AddVariable(y, 1);
		sum.SetRHS(0);
		opt.AddConstraint(sum);
		COptQuestStringConstraint diff = new COptQuestStringConstraint();
		diff.SetEquation("x - y >= 4");
		opt.AddConstraint(diff);
		requirement.SetUpperBound(2);
		opt.AddRequirement(requirement);
		// With 150 iterations, monitorStatus must report exactly 150 solutions.
		opt.SetMaximumIterations(150);
		opt.Optimize();

		assertEquals(150, monitored.size());
		COptQuestSolution best = opt.GetBestSolution();
		// (2, -2) is on the grid and meets every bound: x + y = 0, x - y = 4, x = 2. Its objective
		// is 1 + 0 = 1.
		assertEquals(2, best.GetVariableValue(x));
		assertEquals(-2, best.GetVariableValue(y));
		assertEquals(1, best.GetObjectiveValue());
		assertTrue(best.IsFeasible());
	}

	/**
	 * The step 0.5 over [-10, 10] gives 41 values per variable, including 2 and -2.
	 */
	static COptQuestVariable variable(String name) {
		COptQuestVariable v = new COptQuestVariable();
		v.SetName(name);
		v.SetLowerBound(-10);
		v.SetUpperBound(10);
		v.SetStepSize(0.5);
		return v;
	}
}
