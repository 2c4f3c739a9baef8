package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectIntegrationManager;
import com.xj.anylogic.engine.Dimension;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.VariableDelay;
import com.xj.anylogic.tests.EngineTestSupport;

/** Continuous time: each solver against the exact value, a variable delay, and arrays. */
class SystemDynamicsTest {

	/**
	 * A stock s draining at the rate f. With an ODE only f = s; with an algebraic part f is the
	 * root of f^3 + f = s^3 + s (that is f = s); with the algebraic loop alone f^3 + f = 10 (f = 2).
	 */
	static final class Tank extends ActiveObject {
		final int odes, naes;
		final ActiveObjectIntegrationManager manager;
		double s = 1, f = 1;

		Tank(Engine engine, int odes, int naes) {
			super(engine, null, null);
			this.odes = odes;
			this.naes = naes;
			manager = new ActiveObjectIntegrationManager(odes, naes, 0);
		}

		@Override
		public void start() {
			getEngine().registerActiveObjectWithEquations(this);
		}

		@Override
		public ActiveObjectIntegrationManager getIntegrationManager_xjal() {
			return manager;
		}

		@Override
		public void getScalarPhaseVector_xjal(double[] stocks, double[] algebraic) {
			if (odes > 0)
				stocks[0] = s;
			if (naes > 0)
				algebraic[0] = f;
		}

		@Override
		public void putScalarPhaseVector_xjal(double[] stocks, double[] algebraic) {
			if (odes > 0)
				s = stocks[0];
			if (naes > 0)
				f = algebraic[0];
		}

		@Override
		public void getScalarRightPart_xjal(double[] rates, double[] residuals) {
			if (odes > 0)
				rates[0] = naes > 0 ? -f : -s;
			if (naes > 0)
				residuals[0] = f * f * f + f - (odes > 0 ? s * s * s + s : 10);
		}
	}

	private static Tank run(int odes, int naes, int solver) {
		final Engine engine = new Engine();
		if (odes > 0 && naes > 0)
			engine.setSolverDAE(solver);
		else if (odes > 0)
			engine.setSolverODE(solver);
		else
			engine.setSolverNAE(solver);
		final Tank tank = new Tank(engine, odes, naes);
		engine.start(tank);
		EngineTestSupport.runTo(engine, 1);
		assertEquals(Engine.FINISHED, engine.getState());
		assertEquals(1, engine.time(), 1e-9);
		return tank;
	}

	@ParameterizedTest
	@CsvSource({"0, 2e-3", "1, 1e-9"}) // Euler, RK4
	void stockAndFlowByEachOdeSolver(int solver, double tolerance) {
		assertEquals(Math.exp(-1), run(1, 0, solver).s, tolerance);
	}

	@ParameterizedTest
	@CsvSource({"100, 1e-6", "101, 2e-3"}) // RK45 with Newton, Euler with Newton
	void stockWithAlgebraicFlowByEachDaeSolver(int solver, double tolerance) {
		final Tank tank = run(1, 1, solver);
		assertEquals(Math.exp(-1), tank.s, tolerance);
		assertEquals(tank.s, tank.f, 10 * tolerance); // Euler corrects f at the start of a step
	}

	@ParameterizedTest
	@CsvSource({"50", "51", "52"}) // modified, fast, classic Newton
	void algebraicLoopByEachNewtonCorrector(int solver) {
		assertEquals(2, run(0, 1, solver).f, 1e-6);
	}

	/** Samples time() through an exact delay of 1, stored every 0.1 from 0.1 on (a step after the delay's creation). */
	static final class Delayed extends ActiveObject {
		final List<double[]> outputs = new ArrayList<>();
		final EventTimeout sample = new EventTimeout(this);
		VariableDelay delay;

		Delayed(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			delay = new VariableDelay(VariableDelay.Type.EXACT_DELAY, this) {
				private static final long serialVersionUID = 1L;

				@Override
				public double getDelayTime() {
					return 1;
				}

				@Override
				public double getInput() {
					return time();
				}
			};
			sample.start();
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return EVENT_TIMEOUT_MODE_CYCLIC;
		}

		@Override
		public double getFirstOccurrenceTime(EventTimeout e) {
			return 0.1;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			return 0.1;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			delay.storeSample(); // what the engine does for a registered delay after each step
			outputs.add(new double[] {time(), delay.getScalar()});
		}
	}

	@Test
	void variableDelayGivesTheInputOfOneTimeUnitBefore() {
		final Engine engine = new Engine();
		engine.setHTOL(0.1);
		final Delayed model = new Delayed(engine);
		engine.start(model);
		EngineTestSupport.runTo(engine, 3);
		assertEquals(29, model.outputs.size(), 1);
		for (double[] o : model.outputs)
			assertEquals(Math.max(0, o[0] - 1), o[1], 0.1 + 1e-9, "at " + o[0]);
	}

	@Test
	void arraysGiveTheSampleDeviationAndNameAMissingIndex() {
		final HyperArray a = new HyperArray(new double[] {1, 2, 3}, new Dimension("tests", "D", 2, 5, 6));
		assertEquals(1, a.stddev(), 1e-12);
		assertEquals("Dimension D has no index 7", assertThrows(RuntimeException.class, () -> a.get(7)).getMessage());
	}
}
