package com.xj.anylogic.tests.presentation;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

/**
 * A tiny model as generated code builds it: the root's presentation (shape 0) is a group of a
 * button "Go" (1), a red rectangle (2), radio buttons "slow"/"fast" (3) and a slider 0..1 (4),
 * all described through the getShape methods.
 */
public final class TinyModel {

	private TinyModel() {
	}

	public static final class Root extends ActiveObject {
		private static final long serialVersionUID = 1L;
		/**
		 * Indexed by shape index; entry 0 is the group holding 1..4.
		 */
		private static final int[] TYPES = { SHAPE_GROUP, SHAPE_BUTTON, SHAPE_RECTANGLE, SHAPE_RADIOBUTTONS, SHAPE_SLIDER };
		/** x, y, width, height of shapes 1..4 */
		private static final double[][] BOUNDS = { { 0, 0, 0, 0 }, { 20, 20, 100, 30 }, { 200, 150, 60, 40 }, { 20, 70, 100, 50 },
				{ 20, 140, 150, 30 } };

		/** "index/replica[=value] thread" of each control action the model ran; "index/replica x,y" of each click. */
		public final List<String> actions = new CopyOnWriteArrayList<>(), clicks = new CopyOnWriteArrayList<>();
		/** When set, the button's action fails with this message. */
		public volatile String failure;

		public Root(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public int getShapeType(int index) {
			// Index 0 and any negative index give a group.
			return index > 0 ? TYPES[index] : SHAPE_GROUP;
		}

		@Override
		public int[] getShapeGroupContent(int index) {
			// Only shape 0 has content; later members draw on top.
			return index == 0 ? new int[] { 1, 2, 3, 4 } : super.getShapeGroupContent(index);
		}

		@Override
		public double getShapeX(int index, int replica) {
			// Math.max maps a negative index to the origin row. Width and height take only indices
			// 0..4.
			return BOUNDS[Math.max(index, 0)][0];
		}

		@Override
		public double getShapeY(int index, int replica) {
			return BOUNDS[Math.max(index, 0)][1];
		}

		@Override
		public double getShapeWidth(int index, int replica) {
			return BOUNDS[index][2];
		}

		@Override
		public double getShapeHeight(int index, int replica) {
			return BOUNDS[index][3];
		}

		@Override
		public Color getShapeFillColor(int index, int replica) {
			// Only shape 2 is red, which the tests look for at (230,170).
			return index == 2 ? Color.RED : UtilitiesColor.CONTROL_DEFAULT;
		}

		@Override
		public Object getShapeText(int index, int replica) {
			return "Go";
		}

		@Override
		public String[] getShapeControlTexts(int index, int replica) {
			return new String[] { "slow", "fast" };
		}

		@Override
		public int getShapeControlValueType(int index, int replica) {
			return 0; // double
		}

		@Override
		public double getShapeControlMinimum(int index, int replica) {
			return 0;
		}

		@Override
		public double getShapeControlMaximum(int index, int replica) {
			// A 0..1 range, so the slider's 75 arrives as 0.75.
			return 1;
		}

		@Override
		public void executeShapeControlAction(int index, int replica) {
			// A failing action throws before logging, so it adds no entry.
			if (failure != null)
				throw new IllegalStateException(failure);
			actions.add(index + "/" + replica + " " + Thread.currentThread().getName());
		}

		@Override
		public void executeShapeControlAction(int index, int replica, int value) {
			actions.add(index + "/" + replica + "=" + value + " " + Thread.currentThread().getName());
		}

		@Override
		public void executeShapeControlAction(int index, int replica, double value) {
			actions.add(index + "/" + replica + "=" + value + " " + Thread.currentThread().getName());
		}

		@Override
		public boolean onShapeClick(int index, int replica, double x, double y) {
			clicks.add(index + "/" + replica + " " + x + "," + y);
			// Every click is taken.
			return true;
		}
	}

	public static final class Experiment extends ExperimentSimulation<Root> {
		private static final long serialVersionUID = 1L;

		@Override
		public Root createRoot(Engine engine) {
			return new Root(engine);
		}

		@Override
		public void setupRootParameters(Root root, boolean forceLoadSnapshotValue) {
		}

		@Override
		public int getShapeType(int index) {
			return SHAPE_GROUP;
		}
	}
}
