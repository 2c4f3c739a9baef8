package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.tests.EngineTestSupport;

/** The rules events rest on: simultaneous-event order, cancelling, the stop time, and errors reported by the engine. */
class EngineRulesTest {

	/** A model of named marks: dynamic events that log "name@time" and fail when named "fail". */
	static final class Marks extends ActiveObject {
		final List<String> log = new ArrayList<>();
		final EventTimeout timeout = new EventTimeout(this);

		Marks(Engine engine) {
			super(engine, null, null);
		}

		DynamicEvent mark(String name, double dt) {
			return new DynamicEvent(this, dt) {
				private static final long serialVersionUID = 1L;

				@Override
				public void execute() {
					super.execute();
					if (name.equals("fail"))
						throw new IllegalStateException("mark failed");
					log.add(name + "@" + time());
				}
			};
		}

		@Override
		public String getNameOf(EventTimeout e) {
			return "timeout";
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return EVENT_TIMEOUT_MODE_USER;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			log.add("timeout@" + time());
		}
	}

	private static Marks started() {
		final Engine engine = new Engine();
		final Marks marks = new Marks(engine);
		engine.start(marks);
		return marks;
	}

	@Test
	void simultaneousEventsRunNewestFirstAfterEarlierOnes() {
		final Marks m = started();
		m.mark("a", 1);
		m.mark("b", 1);
		m.mark("early", 0.5);
		m.mark("c", 1);
		EngineTestSupport.runTo(m.getEngine(), 2);
		assertEquals(List.of("early@0.5", "c@1.0", "b@1.0", "a@1.0"), m.log);
	}

	@Test
	void cancelledEventsDoNotRun() {
		final Marks m = started();
		m.mark("kept", 1);
		m.mark("cancelled", 1).reset();
		m.timeout.restart(2);
		m.timeout.suspend();
		m.mark("resume", 1.5);
		EngineTestSupport.runTo(m.getEngine(), 1.5);
		m.timeout.resume();
		assertEquals(2, m.timeout.getRest());
		m.timeout.restart(3); // replaces the resumed occurrence at 3.5
		m.mark("late", 10).reset();
		EngineTestSupport.runTo(m.getEngine(), 20);
		assertEquals(List.of("kept@1.0", "resume@1.5", "timeout@4.5"), m.log);
		assertTrue(m.getDynamicEvents().isEmpty());
	}

	@Test
	void engineStopsAtTheStopTimeAndReportsLeftoversOnStop() {
		final Recorder recorder = new Recorder();
		final Marks m = recorder.marks;
		m.mark("before", 2);
		m.mark("at", 2.5);
		m.timeout.restart(3); // the model leaves it pending: onDestroy does not reset it
		EngineTestSupport.runTo(m.getEngine(), 2.5);
		assertEquals(List.of("before@2.0", "at@2.5"), m.log);
		assertEquals(2.5, m.time());
		assertEquals(Engine.FINISHED, m.getEngine().getState());

		assertTrue(m.getEngine().stop());
		assertEquals(Engine.IDLE, m.getEngine().getState());
		assertEquals(Messages.UNCLEAN_STOP, recorder.title);
		assertTrue(recorder.message.contains(String.format(Messages.LEFTOVER_EVENTS, 1, "").trim()), recorder.message);
	}

	@Test
	void eventErrorIsReportedAndStopsTheEngine() {
		final Recorder recorder = new Recorder();
		final Marks m = recorder.marks;
		m.mark("fail", 1);
		m.mark("never", 2);
		EngineTestSupport.runTo(m.getEngine(), 5);
		assertEquals(Engine.ERROR, m.getEngine().getState());
		assertTrue(m.log.isEmpty());
		assertEquals(Messages.EVENT_ERROR, recorder.title);
		assertTrue(recorder.message.contains("mark failed"), recorder.message);
		assertNotNull(recorder.experimentError);
	}

	/** An experiment on a Marks root, shown in a window that records its error dialogs. */
	static final class Recorder extends ExperimentSimulation<Marks> {
		private static final long serialVersionUID = 1L;
		String title, message;
		Throwable experimentError;
		final Marks marks;

		Recorder() {
			new Presentation(this) {
				@Override
				public void showErrorDialog(String text, String dialogTitle) {
					message = text;
					title = dialogTitle;
				}
			};
			step(); // from the idle state a step creates and starts the root
			marks = (Marks) getEngine().getRoot();
		}

		@Override
		public Marks createRoot(Engine engine) {
			return new Marks(engine);
		}

		@Override
		public void setupRootParameters(Marks root, boolean callback) {
		}

		@Override
		public void onError(Throwable error) {
			experimentError = error;
		}
	}
}
