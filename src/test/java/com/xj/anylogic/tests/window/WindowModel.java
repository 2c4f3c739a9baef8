package com.xj.anylogic.tests.window;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.StatusBar;
import com.xj.anylogic.engine.presentation.ViewArea;

/**
 * The model of the window tests: a root with a cyclic event (count), a level shown by an
 * index-built progress bar (shape 1), the last control value, a view area and model-view
 * elements; and its simulation experiment.
 */
final class WindowModel {

	private WindowModel() {
	}

	/** The first number whose engine flags allow the features behind the edition check. */
	static int edition() {
		// Tries 0, 1, 2, ... and keeps the first value with a masked flag set.
		int value = 0;
		while (new IntFlags(value).getMaskedFlags() == 0)
			value++;
		return value;
	}

	static Exp experiment(boolean edition) {
		final Exp experiment = new Exp();
		// Without an edition the engine keeps its default flags.
		if (edition)
			experiment.getEngine().setVMethods(edition());
		return experiment;
	}

	/** Builds the root and starts the engine on it (paused); no licence check stands here. */
	static Root start(Exp experiment) {
		final Root root = new Root(experiment.getEngine());
		// start calls Root.start, which schedules the tick at time 1.
		experiment.getEngine().start(root);
		return root;
	}

	/** Waits until everything queued so far on the experiment's model action queue has run. */
	static void awaitActions(Exp experiment) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The queue runs in order, so the countdown follows everything queued before it. await
		// gives up after 10 seconds without failing, which leaves a timeout to the assertions that
		// follow.
		experiment.mutexModelActionQueue.enqueue(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	static void awaitCommands(Exp experiment) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		experiment.modelExecutionCommandQueue.submit(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	static void onEdt(Runnable task) throws Exception {
		// invokeAndWait cannot be called from the event dispatch thread itself. An exception
		// thrown by the task comes back wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(task);
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// Only fields declared by the owner's runtime class are found, not those of its
		// superclasses.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A model window whose error dialogs are recorded instead of shown. */
	static final class Window extends Presentation {
		final List<String> errors = new ArrayList<String>();

		Window(Exp experiment) throws Exception {
			super(experiment);
			// Waits for the work the constructor queued on the event dispatch thread.
			onEdt(() -> { });
		}

		@Override
		public void showErrorDialog(String message, String title) {
			// Messages can arrive from threads other than the test's.
			synchronized (errors) {
				errors.add(message);
			}
		}

		/** The status bar, found among the frame's components. */
		StatusBar statusBar() {
			for (Component part : getFrame().getContentPane().getComponents())
				if (part instanceof StatusBar)
					return (StatusBar) part;
			// Returns null when the frame holds no status bar.
			return null;
		}
	}

	public static class Root extends ActiveObject {
		private static final long serialVersionUID = 1L;

		/**
		 * The tick first fires at 1 and then every 1, adding one to count each time, so count
		 * equals the model time.
		 */
		public final EventTimeout tick = new EventTimeout(this);
		public int count;
		public double level = 40;
		public String choice;
		public String[] picks;
		/** The persistent presentation (shape 0) when set, else the index-built progress bar. */
		public transient Shape shapes;
		public transient ViewArea area;

		public Root(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			tick.start();
		}

		@Override
		public void onDestroy() {
			tick.reset();
			super.onDestroy();
		}

		@Override
		public String getNameOf(EventTimeout event) {
			return "tick";
		}

		@Override
		public int getModeOf(EventTimeout event) {
			return 1;
		}

		@Override
		public double getFirstOccurrenceTime(EventTimeout event) {
			return 1;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout event) {
			return 1;
		}

		@Override
		public void executeActionOf(EventTimeout event) {
			count++;
		}

		@Override
		public void executeShapeControlAction(int index, int offset, String text) {
			choice = text;
		}

		@Override
		public void executeShapeControlAction(int index, int offset, String text, String[] selection) {
			choice = text;
			picks = selection;
		}

		@Override
		public Object getPersistentShape(int index) {
			return index == 0 ? shapes : null;
		}

		@Override
		public int getShapeType(int index) {
			// Shape 0 is a group whose only content is shape 1, the progress bar.
			return index == 1 ? SHAPE_PROGRESSBAR : SHAPE_GROUP;
		}

		@Override
		public int[] getShapeGroupContent(int index) {
			return index == 0 ? new int[] { 1 } : null;
		}

		@Override
		public double getShapeHeight(int index, int replica) {
			return 20;
		}

		@Override
		public Color getShapeFillColor(int index, int replica) {
			return Color.WHITE;
		}

		@Override
		public double getShapeControlMinimum(int index, int replica) {
			return 0;
		}

		@Override
		public double getShapeControlMaximum(int index, int replica) {
			return 100;
		}

		@Override
		public double getShapeControlDefaultValueDouble(int index, int replica) {
			// The bar reads level on every frame, so a change to level shows in the next frame.
			return level;
		}

		@Override
		public boolean getShapeControlDefaultValueBoolean(int index, int replica) {
			return true;
		}

		@Override
		public int getViewAreas(Map<String, ViewArea> areas) {
			if (areas != null && area != null)
				areas.put("area", area);
			// The count of view areas is returned even when areas is null.
			return area != null ? 1 : 0;
		}

		/** The model view: an event, a parameter, a stock, a plain variable and a collection. */
		@Override
		public void drawModelElements(Panel panel, Graphics2D g, boolean publicOnly) {
			drawEvent(panel, g, 10, 10, 30, 30, "tick", tick);
			drawParameter(panel, g, 70, 10, 30, 30, "rate", 2.0, 0);
			drawStock(panel, g, 130, 10, 30, 30, 20, 0, "stock", 40.0, null, 0);
			drawPlainVariable(panel, g, 190, 10, 30, 30, "level", level, false);
			drawCollection(panel, g, 250, 10, 30, 30, "items", new ArrayList<Object>());
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// The tick's owner link is restored once the default fields have been read.
			tick.restoreOwner(this);
		}
	}

	public static class Exp extends ExperimentSimulation<Root> {
		private static final long serialVersionUID = 1L;

		@Override
		public Root createRoot(Engine engine) {
			return new Root(engine);
		}

		@Override
		public void setupRootParameters(Root root, boolean snapshot) {
		}

		/** The experiment's own view: an empty group. */
		@Override
		public int getShapeType(int index) {
			// The experiment's own view is a group with no content.
			return SHAPE_GROUP;
		}
	}
}
