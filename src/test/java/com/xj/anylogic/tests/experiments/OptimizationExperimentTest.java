package com.xj.anylogic.tests.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestLEConstraint;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * The optimization experiment on a model, sequential and parallel, and the run control of a multi-run experiment.
 * Each replication's model runs behind the licence check: the model's own hook runs it to its end with
 * {@link EngineTestSupport}, so the experiment's {@code runFast} finds nothing left to run and the experiment's own
 * logic (candidates, parameters, objective, requirement, best solutions, pause and resume) carries on.
 */
class OptimizationExperimentTest {

	/** Root of the model: two parameters. */
	public static final class Model extends ActiveObject {
		private static final long serialVersionUID = 1L;
		/**
		 * Set from the current candidate in setupRootParameters and read back in onEngineFinished.
		 */
		double x, y;

		public Model(Engine engine) {
			super(engine, null, null);
		}
	}

	/**
	 * Minimise (x-3)^2 + (y+2)^2, x, y in [-10, 10] step 0.5, x + y <= 0, "x - y >= 4", requirement x <= 2, as
	 * generated code sets it up in reset(): the optimum is (2, -2).
	 */
	static class Optimization extends ExperimentOptimization<Model> {
		private static final long serialVersionUID = 1L;
		final COptQuestVariable x = new COptQuestVariable(), y = new COptQuestVariable();
		final COptQuestRequirement requirement = new COptQuestRequirement();
		/**
		 * Atomic because the test thread reads it while the experiment runs on another thread.
		 */
		final AtomicInteger afterIteration = new AtomicInteger();
		/**
		 * A field, so reset() and checkOptimum use the same iteration count.
		 */
		int maxIterations = 60;

		Optimization(boolean concurrent) {
			super(concurrent);
		}

		@Override
		public void reset() {
			setObjectiveMinimize();
			for (COptQuestVariable v : new COptQuestVariable[] { x, y }) {
				setParameterVariableName(v, v == x ? "x" : "y");
				setParameterVariableLowerBound(v, -10);
				setParameterVariableUpperBound(v, 10);
				setParameterVariableStepSize(v, 0.5);
				addParameterVariable(v);
			}
			COptQuestLEConstraint sum = new COptQuestLEConstraint();
			addLinearConstraintVariable(sum, x, 1);
			addLinearConstraintVariable(sum, y, 1);
			setLinearConstraintRHS(sum, 0);
			addConstraint(sum);
			COptQuestStringConstraint diff = new COptQuestStringConstraint();
			setConstraintEquation(diff, "x - y >= 4");
			addConstraint(diff);
			setRequirementUpperBound(requirement, 2);
			addRequirement(requirement);
			// Suggested start (1, -3) meets every bound: x + y = -2, x - y = 4, x <= 2. Its
			// objective is 4 + 1 = 5.
			setParameterVariableSuggestedValue(x, 1);
			setParameterVariableSuggestedValue(y, -3);
			addSuggestedSolution();
			setMaximumIterations(maxIterations);
		}

		@Override
		public Model createRoot(Engine engine) {
			return new Model(engine);
		}

		@Override
		public void setupRootParameters(Model root, boolean load) {
			root.x = getCurrentParamValue(x);
			root.y = getCurrentParamValue(y);
		}

		@Override
		public void onBeforeSimulationRun(Model root) {
			// The model is run to time 1 here, so runFast finds nothing left to run.
			root.getEngine().start(root);
			EngineTestSupport.runTo(root.getEngine(), 1);
		}

		@Override
		public void onEngineFinished() {
			Model m = (Model) getEngine().getRoot();
			// At (2, -2) this gives (2 - 3)^2 + 0 = 1, the expected best value.
			setCurrentObjectiveValue((m.x - 3) * (m.x - 3) + (m.y + 2) * (m.y + 2));
			// The requirement value is x itself, so any candidate with x > 2 is infeasible.
			setCurrentRequirementValue_xjal(requirement, m.x);
		}

		@Override
		public void onAfterIteration() {
			afterIteration.incrementAndGet();
		}
	}

	static void awaitState(Experiment<?> e, int state) throws InterruptedException {
		// Polls every 5 ms for up to 30 s. The final assertEquals reports the state actually
		// reached on a timeout.
		for (long end = System.currentTimeMillis() + 30000; e.getState() != state && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		assertEquals(state, e.getState());
	}

	static void checkOptimum(Optimization o) {
		assertEquals(2, o.getBestParamValue(o.x));
		assertEquals(-2, o.getBestParamValue(o.y));
		assertEquals(1, o.getBestObjectiveValue());
		assertTrue(o.isBestSolutionFeasible());
		assertEquals(o.maxIterations, o.getNumberOfCompletedIterations());
		assertEquals(o.maxIterations, o.afterIteration.get(), "onAfterIteration once per iteration");
		assertEquals(1.0, o.getProgress());
		// The second best can never beat the best, which is 1.
		o.selectNthBestSolution(2);
		assertTrue(o.getSelectedNthBestObjectiveValue() >= 1);
	}

	@Test
	void sequentialOptimizationFindsTheOptimum() throws Exception {
		Optimization o = new Optimization(false);
		o.run();
		awaitState(o, Experiment.FINISHED);
		checkOptimum(o);
		assertEquals(1, o.getParallelEvaluatorsCount());

		// without the constraints the optimum (2, -2) lies on the requirement's bound x <= 2: reached by moving y alone
		Optimization free = new Optimization(false) {
			private static final long serialVersionUID = 1L;

			// Both overloads do nothing, so neither the linear nor the string constraint reaches
			// the optimizer; only the requirement remains.
			@Override
			public void addConstraint(COptQuestConstraint constraint) {
			}

			@Override
			public void addConstraint(COptQuestStringConstraint constraint) {
			}
		};
		free.run();
		awaitState(free, Experiment.FINISHED);
		assertEquals(1, free.getBestObjectiveValue());
	}

	@Test
	void parallelOptimizationFindsTheOptimum() throws Exception {
		assumeTrue(EngineHelpers.maxThreads > 1, "needs more than one processor");
		Optimization o = new Optimization(true);
		o.run();
		awaitState(o, Experiment.FINISHED);
		checkOptimum(o);
		// The parallel run uses one evaluator per thread allowed.
		assertEquals(EngineHelpers.maxThreads, o.getParallelEvaluatorsCount());
	}

	/** Step runs one candidate; a pause ends the run after the candidate in progress; run resumes; stop goes idle. */
	@Test
	void runControl() throws Exception {
		CountDownLatch reached = new CountDownLatch(1);
		Optimization o = new Optimization(false) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onAfterIteration() {
				super.onAfterIteration();
				// The count check holds the run only once. After stop and a fresh run the hook
				// passes 5 again without waiting.
				if (afterIteration.get() == 5 && reached.getCount() > 0) {
					reached.countDown();
					// hold the run until the pause has been asked for
					for (long end = System.currentTimeMillis() + 10000; getState() != Experiment.PLEASE_WAIT
							&& System.currentTimeMillis() < end;) {
						Thread.yield();
					}
				}
			}
		};
		// One step completes one candidate and leaves the experiment PAUSED.
		o.step();
		assertEquals(Experiment.PAUSED, o.getState());
		assertEquals(1, o.getNumberOfCompletedIterations());
		assertEquals(1, o.getCurrentIteration());
		o.step();
		assertEquals(2, o.getNumberOfCompletedIterations());

		o.run();
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		o.pause();
		assertEquals(Experiment.PAUSED, o.getState());
		assertEquals(6, o.getNumberOfCompletedIterations(), "the candidate in progress is finished");
		// Progress is completed over maximum iterations: 6 / 60 = 0.1.
		assertEquals(6.0 / o.maxIterations, o.getProgress(), 1e-12);

		o.run();
		awaitState(o, Experiment.FINISHED);
		checkOptimum(o);
		assertTrue(o.getRunTimeSeconds() > 0);

		o.stop();
		assertEquals(Experiment.IDLE, o.getState());
		// stop resets the progress, so the next run starts over.
		assertEquals(0.0, o.getProgress());
		// Reset so checkOptimum again expects exactly 60 hook calls for the new run.
		o.afterIteration.set(0);
		o.run();
		awaitState(o, Experiment.FINISHED);
		checkOptimum(o);
	}
}
