package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Utilities;

/** Model time and calendar dates, with a time unit of one minute and the start on 31 May 2024, 10:00. */
class TimeAndDateTest {

	@Test
	void modelTimeConvertsToDatesAndDateUnits() {
		final Engine engine = new Engine();
		// Every time value below is in minutes.
		engine.setTimeUnit(Utilities.TIME_UNIT_MINUTE);
		// The month is zero-based: 4 is May.
		final Date start = Utilities.toDate(2024, 4, 31, 10, 0, 0);
		engine.setStartDate(start);
		final ActiveObject model = new ActiveObject(engine, null, null) {
			private static final long serialVersionUID = 1L;
		};
		engine.start(model);

		// A second is 1/60 of the one-minute unit.
		assertEquals(1.0 / 60, model.second(), 1e-15);
		assertEquals(60, model.hour(), 0);
		assertEquals(7 * 24 * 60, model.week(), 0);
		assertEquals(start, model.timeToDate(0));
		// 11:30 is 90 minutes after the 10:00 start.
		assertEquals(90, model.dateToTime(Utilities.toDate(2024, 4, 31, 11, 30, 0)), 1e-9);
		// Month 5 is June; one day is 1440 minutes after the start.
		assertEquals(Utilities.toDate(2024, 5, 1, 10, 0, 0), model.timeToDate(model.day()));
		// one month from 31 May is 30 June; half a month more is half of the 30 days to 30 July
		assertEquals(30 * model.day(), model.toTimeout(Utilities.MONTH, 1), 1e-9);
		assertEquals(45 * model.day(), model.toTimeout(Utilities.MONTH, 1.5), 1e-9);
		// 30 s is half a minute.
		assertEquals(0.5, model.toTimeout(Utilities.SECOND, 30), 1e-12);
		assertEquals(1.5, model.differenceInDateUnits(Utilities.HOUR, 0, 90), 1e-12);
		// 1440 + 120 + 3 + 0.5 minutes.
		assertEquals("1 day(s) 2h 3'30\"", model.formatTimeInterval(model.day() + 2 * model.hour() + 3 + 30 * model.second()));
		assertEquals("-1'30\"", model.formatTimeInterval(-90 * model.second()));
		// 10 + 30/60 + 36/3600 = 10.51. false negates: -(20 + 15/60) = -20.25.
		assertEquals(10.51, Utilities.toLatitude(10, 30, 36, true), 1e-12);
		assertEquals(-20.25, Utilities.toLongitude(20, 15, 0, false), 1e-12);
	}
}
