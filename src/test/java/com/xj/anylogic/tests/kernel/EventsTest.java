package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.EventRate;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.tests.EngineTestSupport;

/** A model's events (timeout cyclic and once, rate, condition, dynamic) run at their times, in time order. */
class EventsTest {

	/** Cyclic timeout at 1, 3, 5; once at 2.5 (starting a dynamic event for 3.5); a condition on two ticks; a rate. */
	static final class Clock extends ActiveObject {
		final List<String> log = new ArrayList<>();
		final List<Double> times = new ArrayList<>();
		int ticks, rateCount;
		final EventTimeout cyclic = new EventTimeout(this), once = new EventTimeout(this);
		final EventRate rate = new EventRate(this);
		final EventCondition condition = new EventCondition(this);

		Clock(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			cyclic.start();
			once.start();
			rate.start();
			condition.start();
		}

		void record(String name) {
			times.add(time());
			if (name != null)
				log.add(time() + " " + name);
		}

		@Override
		public void onChange() {
			condition.onChange();
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return e == cyclic ? EVENT_TIMEOUT_MODE_CYCLIC : EVENT_TIMEOUT_MODE_ONCE;
		}

		@Override
		public double getFirstOccurrenceTime(EventTimeout e) {
			return e == cyclic ? 1 : 2.5;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			return 2;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			if (e == cyclic) {
				ticks++;
				record("cyclic");
			} else {
				record("once");
				new DynamicEvent(this, 1) {
					private static final long serialVersionUID = 1L;

					@Override
					public void execute() {
						super.execute();
						record("dynamic");
					}
				};
			}
		}

		@Override
		public double evaluateRateOf(EventRate e) {
			return 2;
		}

		@Override
		public void executeActionOf(EventRate e) {
			rateCount++;
			record(null);
		}

		@Override
		public boolean testConditionOf(EventCondition e) {
			return ticks >= 2;
		}

		@Override
		public void executeActionOf(EventCondition e) {
			record("condition");
		}
	}

	@Test
	void eventsRunAtTheirTimesInTimeOrder() {
		final Engine engine = new Engine();
		final Clock clock = new Clock(engine);
		engine.start(clock);
		EngineTestSupport.runTo(engine, 6);

		assertEquals(List.of("1.0 cyclic", "2.5 once", "3.0 cyclic", "3.0 condition", "3.5 dynamic", "5.0 cyclic"), clock.log);
		assertTrue(clock.rateCount > 0, "the rate event fired");
		for (int i = 1; i < clock.times.size(); i++)
			assertTrue(clock.times.get(i - 1) <= clock.times.get(i), "time order at " + i + ": " + clock.times);
		assertEquals(clock.times.size(), engine.getEventCount());
		assertEquals(Engine.FINISHED, engine.getState());
	}
}
