package com.xj.anylogic.tests.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentCompareRuns;
import com.xj.anylogic.engine.ExperimentCustom;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.tests.EngineTestSupport;
import com.xj.anylogic.tests.experiments.ParamVariationTest.Grid;
import com.xj.anylogic.tests.experiments.ParamVariationTest.Variation;

/** The licence refusals of the experiments, compare runs and the custom experiment. */
class OtherExperimentsTest {

	static class Compare extends ExperimentCompareRuns<Grid> {
		private static final long serialVersionUID = 1L;
		StringBuilder log;
		double a;

		@Override
		public void setupRootParameters(Grid root, boolean afterSnapshotLoad) {
			root.a = a;
			log.append("setup ");
		}

		@Override
		public void initModelState() {
			log.append("init ");
		}

		@Override
		public Grid createRoot(Engine engine) {
			log.append("create ");
			return new Grid(engine);
		}

		@Override
		public void onBeforeSimulationRun(Grid root) {
			log.append("run a=" + root.a + " ");
			root.getEngine().start(root);
			EngineTestSupport.runTo(root.getEngine(), 1);
		}

		@Override
		public void onEngineFinished() {
			log.append("finished ");
		}
	}

	static final class Custom extends ExperimentCustom {
		private static final long serialVersionUID = 1L;
		Engine engine;
		final List<Throwable> errors = new ArrayList<>();

		Custom(Object largs) {
			super(largs);
		}

		@Override
		public void setupEngine_xjal(Engine engine) {
			this.engine = engine;
		}

		@Override
		public void run() {
		}

		@Override
		public void onError(Throwable t) {
			errors.add(t);
		}
	}

	static Object runThread(Experiment<?> e) throws Exception {
		Field f = Class.forName("com.xj.anylogic.engine.ExperimentRunner").getDeclaredField("runThread");
		f.setAccessible(true);
		for (long end = System.currentTimeMillis() + 10000; f.get(e) != null && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		return f.get(e);
	}

	/** Runs, compare runs and custom experiments are refused here; a refused run ends cleanly without a window. */
	@Test
	void licenceChecksRefuse() throws Exception {
		Variation variation = new Variation(false);
		variation.run();
		OptimizationExperimentTest.awaitState(variation, Experiment.ERROR);
		assertNull(runThread(variation), "the run thread ended (no window to refresh)");
		assertEquals(0, variation.getNumberOfCompletedIterations());

		RuntimeException refused = assertThrows(RuntimeException.class, Compare::new);
		assertEquals(Messages.experimentNotAllowed, refused.getMessage());
		refused = assertThrows(RuntimeException.class, () -> new Custom(null));
		assertEquals(Messages.customExperimentNotAllowed, refused.getMessage());
	}

	/**
	 * Compare runs: an instance made behind the constructor's edition check (its superclass constructor only) makes
	 * the one run with the current parameters; the engine's licence check then refuses it after the model ran.
	 */
	@Test
	void compareRunsMakesOneRunWithTheCurrentParameters() throws Exception {
		Constructor<?> runner = Class.forName("com.xj.anylogic.engine.ExperimentRunner").getDeclaredConstructor(boolean.class);
		Compare compare = (Compare) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(Compare.class, runner).newInstance(true);
		compare.log = new StringBuilder();
		compare.a = 7;
		assertFalse(compare.isCommandEnabled(Experiment.STEP) || compare.isCommandEnabled(Experiment.PAUSE)
				|| compare.isCommandEnabled(Experiment.STOP));
		compare.run();
		OptimizationExperimentTest.awaitState(compare, Experiment.ERROR);
		assertTrue(compare.log.toString().matches("init create setup .*run a=7.0 finished "), compare.log.toString());
		assertNull(runThread(compare));
		assertEquals(1.0, compare.getProgress());
	}

	/** The custom experiment's engine is bound to it before the edition refuses it; the engine reports to it. */
	@Test
	void customExperimentCreatesItsEngine() {
		Custom custom = new Custom(new Variation(false));
		RuntimeException refused = assertThrows(RuntimeException.class, custom::createEngine);
		assertEquals(Messages.engineCreationNotAllowed, refused.getMessage());
		Engine engine = custom.engine;
		assertNotNull(engine, "handed to setupEngine_xjal");
		assertNull(engine.getExperiment());

		Grid root = new Grid(engine);
		engine.start(root);
		RuntimeException fault = new IllegalStateException("model fault");
		new DynamicEvent(root, 1) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				throw fault;
			}
		};
		EngineTestSupport.runTo(engine, 5);
		assertEquals(Engine.ERROR, engine.getState());
		assertEquals(1, custom.errors.size());
		assertSame(fault, custom.errors.get(0));
	}
}
