package com.xj.anylogic.tests.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentParamVariation;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.EngineInputStream;
import com.xj.anylogic.engine.internal.support.Version;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * Parameter variation over a two-parameter grid (3 x 2 points) with fixed and with confidence-driven replications.
 * Its runs start with the licence check, so the test does what runModel does after it: it submits one iteration
 * runner per grid point to the worker pool; each replication's model runs itself to its end behind the check.
 */
class ParamVariationTest {

	public static final class Grid extends ActiveObject {
		private static final long serialVersionUID = 1L;
		double a, b;

		public Grid(Engine engine) {
			super(engine, null, null);
		}
	}

	/** a in {0, 1, 2} (noise), b in {21, 50} (level); replication r gives b - a (r odd) or b + a (r even). */
	static class Variation extends ExperimentParamVariation<Grid> {
		private static final long serialVersionUID = 1L;
		static final double[] A = { 0, 1, 2 }, B = { 21, 50 };
		final Map<Integer, String> points = new ConcurrentHashMap<>();
		final Map<Integer, Integer> replications = new ConcurrentHashMap<>();

		Variation() {
		}

		Variation(boolean flag) {
			super(flag);
		}

		@Override
		public int getRangeParametersNumber() {
			return 2;
		}

		@Override
		public int[] calculateRangeParameterValuesNumbers() {
			return new int[] { 3, 2 };
		}

		@Override
		public void setupRangeVariedParameter(Grid root, int parameter, int value, boolean load) {
			if (parameter == 0) {
				root.a = A[value];
			} else {
				root.b = B[value];
			}
		}

		@Override
		public Grid createRoot(Engine engine) {
			return new Grid(engine);
		}

		@Override
		public void onBeforeSimulationRun(Grid root) {
			root.getEngine().start(root);
			EngineTestSupport.runTo(root.getEngine(), 1);
		}

		@Override
		public void onEngineFinished() {
			Grid g = (Grid) getEngine().getRoot();
			points.put(getCurrentIteration(), g.a + "/" + g.b);
		}

		@Override
		public double getValueForConfidenceComputation(Grid root) {
			return root.b + (getCurrentReplication() % 2 == 0 ? root.a : -root.a);
		}

		@Override
		public void onAfterIteration() {
			replications.put(getCurrentIteration(), getCurrentReplication());
		}
	}

	/** What runModel does after its licence check: one runner per grid point into the pool, then wait for it. */
	static void runBehindTheCheck(ExperimentParamVariation<?> v) throws Exception {
		Method restore = Class.forName("com.xj.anylogic.engine.ReplicatedExperiment").getDeclaredMethod("restoreShapeOwners");
		restore.setAccessible(true);
		restore.invoke(v); // starts the workers
		Field poolField = Class.forName("com.xj.anylogic.engine.ReplicatedExperiment").getDeclaredField("workerPool");
		poolField.setAccessible(true);
		Object pool = poolField.get(v);
		Method submit = pool.getClass().getDeclaredMethod("submit", Class.forName("com.xj.anylogic.engine.SequencedTask"));
		submit.setAccessible(true);
		Constructor<?> runner = Class.forName("com.xj.anylogic.engine.ExperimentParamVariation$IterationRunner")
				.getDeclaredConstructor(ExperimentParamVariation.class, int.class);
		runner.setAccessible(true);
		for (int i = 0; i < v.getMaximumIterations(); i++) {
			submit.invoke(pool, runner.newInstance(v, i));
		}
		Method idle = pool.getClass().getDeclaredMethod("waitForIdle");
		idle.setAccessible(true);
		idle.invoke(pool);
	}

	@Test
	void gridWithFixedAndVariableReplications() throws Exception {
		assumeTrue(EngineHelpers.maxThreads > 1, "the pool needs more than one processor");
		Variation fixed = new Variation();
		fixed.setUseReplications(true);
		fixed.setFixedReplicationsNumber(3);
		runBehindTheCheck(fixed);
		assertEquals(6, fixed.getMaximumIterations());
		assertEquals(6, fixed.getNumberOfCompletedIterations());
		// mixed radix, the first parameter fastest
		assertEquals("{1=0.0/21.0, 2=1.0/21.0, 3=2.0/21.0, 4=0.0/50.0, 5=1.0/50.0, 6=2.0/50.0}",
				new TreeMap<>(fixed.points).toString());
		assertEquals("{1=3, 2=3, 3=3, 4=3, 5=3, 6=3}", new TreeMap<>(fixed.replications).toString());

		// 95 %, half-width within 5 % of the value or of the mean, 2..10 replications; the t value has n-1 degrees
		// of freedom; point 3 (19/23) never gets there, so it runs all 10
		Variation variable = new Variation();
		variable.setUseReplications(true);
		variable.setVariableReplicationsNumber(2, 10, 3, 0.05);
		runBehindTheCheck(variable);
		assertEquals(6, variable.getNumberOfCompletedIterations());
		assertEquals("{1=2, 2=7, 3=10, 4=2, 5=4, 6=6}", new TreeMap<>(variable.replications).toString());
	}

	/** Deserialised, a variation keeps the kind it was built as: a single engine gets no worker pool. */
	@Test
	void deserialisedVariationKeepsItsKind() throws Exception {
		assumeTrue(EngineHelpers.maxThreads > 1, "a pool needs more than one processor");
		for (Variation built : new Variation[] { new Variation(false), new Variation() }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(built);
			}
			EngineInputStream in = new EngineInputStream(new ByteArrayInputStream(bytes.toByteArray()), Version.DEFAULT);
			in.setEngine(new Engine());
			Variation read = (Variation) in.readObject();
			assertEquals(built.getParallelEvaluatorsCount(), read.getParallelEvaluatorsCount());
		}
	}
}
