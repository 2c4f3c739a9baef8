package com.xj.anylogic.tests.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.HistogramSimpleData;
import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;

/** The model window's results files: the experiment's analysis objects saved as text and opened again. */
class ResultsFileTest {

	@TempDir
	Path dir;

	/** An experiment with analysis objects in public fields, as generated code declares them. */
	public static final class Results extends ExperimentSimulation<ChartModel.Root> {
		private static final long serialVersionUID = 1L;

		/**
		 * Results files name these fields, so they must stay public and keep their names.
		 */
		public final DataSet data = new DataSet(10);
		public final DataItem item = new DataItem();
		public final StatisticsDiscrete statistics = new StatisticsDiscrete();
		public final HistogramSimpleData histogram = new HistogramSimpleData(4, 0, 1, true, true, 0.1, 0.9);

		@Override
		public ChartModel.Root createRoot(Engine engine) {
			return new ChartModel.Root(engine);
		}

		@Override
		public void setupRootParameters(ChartModel.Root root, boolean forceLoadSnapshotValue) {
		}

		@Override
		public int getShapeType(int index) {
			return SHAPE_GROUP;
		}
	}

	@Test
	void resultsSavedFromTheWindowOpenIntoAnotherExperiment() throws Exception {
		Results first = new Results();
		for (double v : new double[] { 0.15, 0.4, 0.45, 0.9, 1.3 }) {
			first.data.add(v, v * v);
			first.statistics.add(v);
			first.histogram.add(v);
		}
		first.item.setValue(2.5);
		String path = dir.resolve("results.txt").toString();
		// An empty error list means the save ran without an error dialog.
		assertEquals(List.of(), command(first, "saveResults", path));

		Results second = new Results();
		assertEquals(List.of(), command(second, "openResults", path));
		assertEquals(first.data.toString(), second.data.toString());
		assertEquals(2.5, second.item.getValue());
		assertEquals(first.statistics.toString(), second.statistics.toString());
		assertEquals(first.histogram.toString(), second.histogram.toString());

		// a name that is no analysis field of the experiment
		Files.writeString(Path.of(path), "\"history\"" + System.lineSeparator());
		List<String> errors = command(second, "openResults", path);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains(String.format(Messages.fieldNotFound, path, "history")), errors.get(0));
	}

	/** Runs the window's private command on the file as its button does once the file is chosen; returns the errors shown. */
	private static List<String> command(Results experiment, String name, String path) throws Exception {
		// Errors may be added from the model's command thread while this thread reads them.
		List<String> errors = new CopyOnWriteArrayList<String>();
		Presentation[] window = new Presentation[1];
		// Overridden so errors are collected instead of shown in a dialog.
		SwingUtilities.invokeAndWait(() -> window[0] = new Presentation(experiment) {
			@Override
			public void showErrorDialog(String message, String title) {
				errors.add(message);
			}
		});
		try {
			// The commands are private, reached by reflection with the chosen path as their only
			// argument.
			Method method = Presentation.class.getDeclaredMethod(name, String.class);
			method.setAccessible(true);
			method.invoke(window[0], path);
			CountDownLatch done = new CountDownLatch(1);
			// Saving and opening run on the command queue. Waiting for a task submitted after them
			// lets the caller read their errors once, with tasks run in order, they have finished.
			experiment.modelExecutionCommandQueue.submit(done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} finally {
			window[0].close();
		}
		return errors;
	}
}
