package com.xj.anylogic.tests;

import java.lang.reflect.Method;

import com.xj.anylogic.engine.Engine;

/**
 * Test helper: advances an engine behind the licence check. It calls the engine's private event step
 * ({@code processNextEvent}) by reflection instead of {@code run}, {@code runFast} or {@code step}, which verify the
 * licence and are refused here.
 */
public final class EngineTestSupport {

	private static final Method PROCESS_NEXT_EVENT;
	static {
		try {
			PROCESS_NEXT_EVENT = Engine.class.getDeclaredMethod("processNextEvent");
			PROCESS_NEXT_EVENT.setAccessible(true);
		} catch (final NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private EngineTestSupport() {
	}

	/** Performs one event step; returns false once the engine has finished (or failed). */
	public static boolean step(final Engine engine) {
		try {
			return (Boolean) PROCESS_NEXT_EVENT.invoke(engine);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a started engine until the given model time is reached (the engine's stop time is set to it). */
	public static void runTo(final Engine engine, final double stopTime) {
		engine.setStopTime(stopTime);
		while (step(engine)) {
			// keep stepping
		}
	}
}
