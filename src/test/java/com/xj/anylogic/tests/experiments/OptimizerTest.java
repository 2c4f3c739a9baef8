package com.xj.anylogic.tests.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.opttek.optquest.COptQuestException;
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
 * The stand-alone optimizer ({@code createOptimization} with a callback) and the rules of the optimizer replacement
 * in stubs/: a known constrained optimum, sequential and parallel evaluation, replications, limits and stops.
 */
class OptimizerTest {

	/**
	 * Minimise (x-3)^2 + (y+2)^2 for x, y in [-10, 10] step 0.5 with x + y <= 0, "x - y >= 4" and the requirement
	 * x <= 2 (reported by the evaluation): the optimum is (2, -2) with 1. With an executor the evaluation is parallel.
	 */
	static final class Problem implements OptimizationCallback {
		final COptQuestVariable x = variable("x", -10, 10, 0.5), y = variable("y", -10, 10, 0.5);
		final COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();
		final COptQuestRequirement requirement = new COptQuestRequirement();
		final List<double[]> evaluated = new ArrayList<>();
		final List<COptQuestSolution> monitored = new ArrayList<>();
		final ExecutorService executor;
		final COptQuestOptimization opt;

		Problem(int maxIterations, ExecutorService executor) {
			this.executor = executor;
			opt = ExperimentOptimization.createOptimization(new Engine(), this);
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
			COptQuestSolution suggested = opt.CreateSolution();
			suggested.SetVariableValue(x, 1);
			suggested.SetVariableValue(y, -3);
			opt.AddSuggestedSolution(suggested);
			opt.SetMaximumIterations(maxIterations);
			if (executor != null) {
				opt.SetEvaluate(3);
			}
		}

		@Override
		public void evaluate(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
			if (executor == null) {
				report(s);
			} else if (s != null) { // null: the optimizer waits; returning at once is allowed
				executor.execute(() -> {
					report(s);
					o.EvaluateComplete(s);
				});
			}
		}

		void report(COptQuestSolution s) {
			double a = s.GetVariableValue(x), b = s.GetVariableValue(y);
			synchronized (evaluated) {
				evaluated.add(new double[] { a, b });
			}
			s.SetObjectiveValue(objective, (a - 3) * (a - 3) + (b + 2) * (b + 2));
			s.SetRequirementValue(requirement, a);
		}

		@Override
		public void monitorStatus(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
			monitored.add(s);
		}

		/** Best (2, -2); every point kept bounds, grid and constraints, none came twice; ranking by feasibility and objective. */
		void check(int iterations) {
			assertEquals(iterations, evaluated.size());
			assertEquals(iterations, opt.GetNumberofCompletedIterations());
			COptQuestSolution best = opt.GetBestSolution();
			assertEquals(2, best.GetVariableValue(x));
			assertEquals(-2, best.GetVariableValue(y));
			assertEquals(1, best.GetObjectiveValue());
			assertTrue(best.IsFeasible());
			assertTrue(monitored.contains(best), "the best is an object handed to MonitorStatus");
			for (COptQuestSolution s : monitored) {
				if (s.GetIteration() == 1) {
					assertEquals(1, s.GetVariableValue(x), "the suggested solution comes first");
				}
			}
			Set<String> seen = new HashSet<>();
			for (double[] p : evaluated) {
				assertTrue(seen.add(p[0] + "," + p[1]), "evaluated twice: " + p[0] + "," + p[1]);
				assertTrue(p[0] + p[1] <= 0 && p[0] - p[1] >= 4 && Math.abs(p[0]) <= 10 && Math.abs(p[1]) <= 10);
				assertTrue(p[0] * 2 % 1.0 == 0 && p[1] * 2 % 1.0 == 0, "on the step grid");
			}
			boolean feasible = true;
			double last = Double.NEGATIVE_INFINITY;
			for (int n = 1; n <= iterations; n++) {
				COptQuestSolution s = opt.GetNthBestSolution(n);
				if (feasible != s.IsFeasible()) {
					assertTrue(feasible, "feasible ones come first");
					feasible = false;
					last = Double.NEGATIVE_INFINITY;
				}
				assertTrue(s.GetObjectiveValue() >= last);
				last = s.GetObjectiveValue();
			}
			assertNull(opt.GetNthBestSolution(iterations + 1));
		}
	}

	static COptQuestVariable variable(String name, double lower, double upper, double step) {
		COptQuestVariable v = new COptQuestVariable();
		v.SetName(name);
		v.SetLowerBound(lower);
		v.SetUpperBound(upper);
		v.SetStepSize(step);
		return v;
	}

	@Test
	void sequentialSearchFindsTheConstrainedOptimum() {
		Problem p = new Problem(150, null);
		p.opt.Optimize();
		p.check(150);
	}

	@Test
	void parallelSearchTakesCompletionsFromOtherThreads() {
		ExecutorService executor = Executors.newFixedThreadPool(3);
		try {
			Problem p = new Problem(150, executor);
			p.opt.Optimize();
			p.check(150);
		} finally {
			executor.shutdown();
		}
	}

	/** Fixed: every candidate gets the maximum; confidence-driven: between min and max, more for noisier ones. */
	@Test
	void replicationsFixedAndConfidenceDriven() {
		COptQuestVariable x = variable("x", 0, 4, 1);
		COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();
		List<COptQuestSolution> monitored = new ArrayList<>();
		COptQuestOptimization opt = ExperimentOptimization.createOptimization(new Engine(), new OptimizationCallback() {
			@Override
			public void evaluate(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
				// value 10 + x, noise +-x alternating by replication: x = 0 has none
				double v = s.GetVariableValue(x), noise = s.GetReplication() % 2 == 0 ? v : -v;
				s.SetObjectiveValue(objective, 10 + v + noise);
			}

			@Override
			public void monitorStatus(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
				monitored.add(s);
			}
		});
		opt.AddVariable(x);
		opt.AddObjective(objective);
		opt.SetUseReplications(true);
		objective.SetReplicationConfidence(0, 1, 0);
		opt.SetMinimumReplications(3);
		opt.SetMaximumReplications(3);
		opt.Optimize();
		assertEquals(5, opt.GetNumberofCompletedIterations(), "the grid of 5 points is exhausted");
		assertEquals(15, monitored.size());
		for (COptQuestSolution s : monitored) {
			assertEquals(s.GetReplication() == 3, s.IsLastReplication());
		}
		assertEquals(0, opt.GetBestSolution().GetVariableValue(x));
		assertEquals(3, opt.GetBestSolution().GetReplication());
		assertEquals(10 + 2 / 3.0, opt.GetNthBestSolution(2).GetObjectiveValue(), 1e-12, "x = 1: mean of 10, 12, 10");

		monitored.clear();
		opt.SearchRestart();
		objective.SetReplicationConfidence(1, 3, 0.05); // 95 %, half-width within 5 % of the mean
		opt.SetMinimumReplications(2);
		opt.SetMaximumReplications(8);
		opt.Optimize();
		int[] replications = new int[5];
		for (COptQuestSolution s : monitored) {
			if (s.IsLastReplication()) {
				replications[(int) s.GetVariableValue(x)] = s.GetReplication();
			}
		}
		assertEquals(2, replications[0], "no noise: the minimum");
		assertEquals(8, replications[4], "+-4 around 14 never gets within 5 %: the maximum");
		assertTrue(replications[1] > 2 && replications[1] <= replications[4]);
	}

	/** Non-linear refused when asked; iteration limit, user-controlled and auto stop; stop and resume keep the state. */
	@Test
	void limitsStopsAndNonLinearRefusal() {
		COptQuestVariable x = variable("x", 0, 100, 0), y = variable("y", 0, 100, 0);
		COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();
		objective.SetMaximize();
		AtomicInteger evaluations = new AtomicInteger();
		int[] stopAt = { 0 };
		COptQuestOptimization opt = ExperimentOptimization.createOptimization(new Engine(), new OptimizationCallback() {
			@Override
			public void evaluate(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
				evaluations.incrementAndGet();
				s.SetObjectiveValue(objective, Math.min(s.GetVariableValue(x), 50) + s.GetVariableValue(y) / 1000);
			}

			@Override
			public void monitorStatus(COptQuestOptimization o, COptQuestSolution s, Engine engine) {
				if (evaluations.get() == stopAt[0]) {
					o.StopOptimization();
				}
			}
		});
		opt.AddVariable(x);
		opt.AddVariable(y);
		opt.AddObjective(objective);
		COptQuestStringConstraint circle = new COptQuestStringConstraint();
		circle.SetEquation("sqrt(x^2 + y^2) <= 100");
		opt.SetRejectNonLinear(true);
		COptQuestException refused = assertThrows(COptQuestException.class, () -> opt.AddConstraint(circle));
		assertTrue(refused.Description().contains("Non-linear"));
		opt.SetRejectNonLinear(false);
		opt.AddConstraint(circle);

		opt.SetMaximumIterations(40);
		stopAt[0] = 15;
		opt.Optimize();
		assertEquals(15, opt.GetNumberofCompletedIterations(), "stopped");
		opt.OptimizeAdditional();
		assertEquals(40, opt.GetNumberofCompletedIterations(), "resumed up to the limit");
		double best = opt.GetBestSolution().GetObjectiveValue();
		assertTrue(best > 45, "maximised: " + best);
		assertTrue(Math.hypot(opt.GetBestSolution().GetVariableValue(x), opt.GetBestSolution().GetVariableValue(y)) <= 100);

		opt.SetUserControlledStop(true);
		stopAt[0] = 300;
		opt.OptimizeAdditional();
		assertEquals(300, evaluations.get(), "past the limit until stopped by the user");

		opt.SetUserControlledStop(false);
		opt.SetAutoStop(true);
		opt.SetMaximumIterations(100000);
		stopAt[0] = -1;
		opt.SearchRestart();
		evaluations.set(0);
		opt.Optimize();
		assertTrue(evaluations.get() < 5000, "auto stop after no improvement: " + evaluations.get());
	}
}
