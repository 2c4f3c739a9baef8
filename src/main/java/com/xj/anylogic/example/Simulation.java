package com.xj.anylogic.example;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.stubs.render.StandInRenderer;

import java.awt.Color;
import java.awt.Font;

/**
 * The simulation experiment of the example model, and the program's start: opens the model
 * window on it.
 */
public class Simulation extends ExperimentSimulation<Main> {
	private static final long serialVersionUID = 1L;

	private final ShapeGroup presentation = new ShapeGroup(this, false, 0, 0, 0,
			new ShapeText(false, 40, 60, 0, Color.BLACK, "Tank example: press Run", new Font("Dialog", Font.PLAIN, 16), ALIGNMENT_LEFT));
	private final ShapeGroup icon = new ShapeGroup(this);

	@Override
	public void setupEngine(Engine engine) {
		engine.setStopTime(100);
		engine.setRealTimeMode(true);
		engine.setSolverODE(Engine.SOLVER_ODE_RK4);
	}

	@Override
	public Main createRoot(Engine engine) {
		return new Main(engine, null, null);
	}

	@Override
	public void setupRootParameters(Main root, boolean callback) {
		root.setParametersToDefaultValues();
	}

	@Override
	public Object getPersistentShape(int index) {
		return index == 0 ? presentation : index == -1 ? icon : null;
	}

	public static void main(String[] args) {
		StandInRenderer.install();
		final Simulation experiment = new Simulation();
		experiment.setName("Tank");
		experiment.setCommandLineArguments_xjal(args);
		new Presentation(experiment).start();
	}
}
