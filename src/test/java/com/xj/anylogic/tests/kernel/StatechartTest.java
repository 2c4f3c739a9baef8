package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.Statechart;
import com.xj.anylogic.engine.TransitionCondition;
import com.xj.anylogic.engine.TransitionMessage;
import com.xj.anylogic.engine.TransitionRate;
import com.xj.anylogic.engine.TransitionTimeout;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * A statechart's transitions: A --timeout 1--> B --rate--> C --condition--> D --message "go"--> A.
 * B's rate transition is shut (rate 0) as soon as B is entered and reopened by the tick at 1.5.
 */
class StatechartTest {

	static final short A = 0, B = 1, C = 2, D = 3;

	static final class Machine extends ActiveObject {
		final List<String> log = new ArrayList<>();
		final Statechart chart = new Statechart(this, (short) 1);
		final TransitionTimeout timeout = new TransitionTimeout(this);
		final TransitionRate rate = new TransitionRate(this);
		final TransitionCondition condition = new TransitionCondition(this);
		final TransitionMessage message = new TransitionMessage(this);
		final EventTimeout tick = new EventTimeout(this), send = new EventTimeout(this);
		int ticks;
		boolean shut;

		Machine(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			chart.start();
			tick.start();
			send.start();
		}

		@Override
		public void onChange() {
			chart.onChange();
		}

		// ticks at 0.5, 1.5, ...; the message at 5

		@Override
		public int getModeOf(EventTimeout e) {
			return e == tick ? EVENT_TIMEOUT_MODE_CYCLIC : EVENT_TIMEOUT_MODE_ONCE;
		}

		@Override
		public double getFirstOccurrenceTime(EventTimeout e) {
			return e == tick ? 0.5 : 5;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			return 1;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			if (e == tick) {
				ticks++;
				shut = false;
			} else {
				chart.receiveMessage("go");
			}
		}

		// the statechart

		@Override
		public void executeActionOf(Statechart s) {
			enterState(A, true);
		}

		@Override
		public String getNameOfState(short state) {
			return "ABCD".substring(state, state + 1);
		}

		@Override
		public void enterState(short state, boolean initialize) {
			chart.setActiveState_xjal(state);
			log.add(getNameOfState(state) + "@" + time());
			switch (state) {
			case A: timeout.start(); break;
			case B: rate.start(); shut = true; break; // B's entry action shuts the rate transition it has just started
			case C: condition.start(); break;
			default: message.start();
			}
		}

		private void fire(short from) {
			enterState((short) ((from + 1) % 4), true);
		}

		@Override
		public Statechart getStatechartOf(TransitionTimeout t) {
			return chart;
		}

		@Override
		public double evaluateTimeoutOf(TransitionTimeout t) {
			return 1;
		}

		@Override
		public void executeActionOf(TransitionTimeout t) {
			fire(A);
		}

		@Override
		public Statechart getStatechartOf(TransitionRate t) {
			return chart;
		}

		@Override
		public double evaluateRateOf(TransitionRate t) {
			return shut ? 0 : 10;
		}

		@Override
		public void executeActionOf(TransitionRate t) {
			fire(B);
		}

		@Override
		public Statechart getStatechartOf(TransitionCondition t) {
			return chart;
		}

		@Override
		public boolean testConditionOf(TransitionCondition t) {
			return ticks >= 4;
		}

		@Override
		public void executeActionOf(TransitionCondition t) {
			fire(C);
		}

		@Override
		public Statechart getStatechartOf(TransitionMessage t) {
			return chart;
		}

		@Override
		public boolean testMessageOf(TransitionMessage t, Object msg) {
			return "go".equals(msg);
		}

		@Override
		public void executeActionOf(TransitionMessage t, Object msg) {
			fire(D);
		}
	}

	@Test
	void transitionsFireByTimeoutRateConditionAndMessage() {
		final Engine engine = new Engine();
		final Machine m = new Machine(engine);
		engine.start(m);
		EngineTestSupport.runTo(engine, 6.2);

		assertEquals(6, m.log.size(), m.log.toString());
		assertEquals(List.of("A@0.0", "B@1.0"), m.log.subList(0, 2));
		final double c = Double.parseDouble(m.log.get(2).substring(2));
		assertTrue(m.log.get(2).startsWith("C@") && c > 1.5 && c < 3.5, m.log.toString());
		assertEquals(List.of("D@3.5", "A@5.0", "B@6.0"), m.log.subList(3, 6));
		assertTrue(m.chart.isStateActive(B));
	}
}
