package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.VariableDelay;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.example.Simulation;

/** The example in the default edition: Run in its window builds the root, then the licence refuses and an error dialog says so. */
class LicenceTest {

	@Test
	void runIsRefusedByTheLicenceAndReportedInTheWindow() throws InterruptedException {
		final Simulation experiment = new Simulation();
		final CountDownLatch shown = new CountDownLatch(1);
		final List<String> dialogs = new CopyOnWriteArrayList<>();
		final Presentation window = new Presentation(experiment) {
			@Override
			public void showErrorDialog(String message, String title) {
				dialogs.add(title + ": " + message);
				shown.countDown();
			}
		};
		window.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Run"));
		assertTrue(shown.await(20, TimeUnit.SECONDS));
		assertTrue(dialogs.get(0).startsWith(Messages.errorDialogTitle + ": ") && dialogs.get(0).contains(Messages.LICENSE_CHECK_FAILED), dialogs.toString());

		final Engine engine = experiment.getEngine();
		assertNotNull(engine.getRoot());
		assertEquals(Engine.PAUSED, engine.getState());
		assertEquals(0, engine.time());
		final VariableDelay delay = new VariableDelay(VariableDelay.Type.EXACT_DELAY, engine.getRoot()) {
			private static final long serialVersionUID = 1L;

			@Override
			public double getDelayTime() {
				return 1;
			}
		};
		for (Executable refused : new Executable[] {engine::step, engine::run, engine::runFast, () -> engine.registerDelay(delay)}) {
			assertEquals(Messages.LICENSE_CHECK_FAILED, assertThrows(RuntimeException.class, refused).getMessage());
			assertEquals(Engine.PAUSED, engine.getState());
		}
		assertTrue(engine.stop()); // cleanly: the refused calls left nothing behind
		assertEquals(Engine.IDLE, engine.getState());
		assertEquals(1, dialogs.size(), dialogs.toString());
	}
}
