package com.xj.anylogic.tests.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.AgentContinuous2D;
import com.xj.anylogic.engine.AgentContinuous3D;
import com.xj.anylogic.engine.AgentContinuousGIS;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.EnvironmentContinuous2D;
import com.xj.anylogic.engine.EnvironmentContinuous3D;
import com.xj.anylogic.engine.EnvironmentContinuousGIS;
import com.xj.anylogic.engine.Path2D;
import com.xj.anylogic.engine.presentation.ShapeGISMap;

/** Agents moving in continuous 2D and 3D space and on a GIS map, arriving at their times. */
class MovementTest {

	/**
	 * An agent in its own 100 by 100 continuous space that records the time of every arrival.
	 */
	static final class Mover extends AgentContinuous2D {
		private static final long serialVersionUID = 1L;
		final List<Double> arrivals = new ArrayList<>();

		Mover(Root root) {
			super(root.getEngine(), root, null);
			EnvironmentContinuous2D space = new EnvironmentContinuous2D(root);
			space.setupSpace(100, 100);
			setEnvironment(space);
		}

		@Override
		public void onArrival() {
			arrivals.add(time());
		}
	}

	/** A polyline through the given points (x, y pairs), placed at 0, 0. */
	static Path2D path(double... xy) {
		return new Path2D() {
			public double getX() { return 0; }
			public double getY() { return 0; }
			// An odd trailing value is ignored, since the length is halved with integer division.
			public int getNPoints() { return xy.length / 2; }
			public double getPointDx(int i) { return xy[2 * i]; }
			public double getPointDy(int i) { return xy[2 * i + 1]; }
		};
	}

	/** Schedules a look at the agent's position at the given time. */
	static void probe(Root root, double time, List<double[]> into, AgentContinuous2D a) {
		// Records the position when the event fires, so a check can see an agent part way through
		// a move.
		new DynamicEvent(root, time) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				into.add(new double[] { a.getX(), a.getY() });
			}
		};
	}

	@Test
	void movesToAPointAndArrivesAtItsTime() {
		Root root = Root.started();
		Mover a = new Mover(root);
		a.jumpTo(0, 0);
		a.setVelocity(10);
		a.moveTo(30, 40);
		assertTrue(a.isMoving());
		// The distance is 50 (a 30-40-50 triangle); at speed 10 that takes 5.
		assertEquals(5, a.timeToArrival(), 1e-9);
		List<double[]> seen = new ArrayList<>();
		probe(root, 2.5, seen, a);
		assertTrue(root.runTo(10));
		// At 2.5, halfway: (15, 20).
		assertEquals(15, seen.get(0)[0], 1e-9);
		assertEquals(20, seen.get(0)[1], 1e-9);
		assertEquals(List.of(5.0), a.arrivals);
		assertEquals(30, a.getX(), 1e-9);
		assertFalse(a.isMoving());
	}

	@Test
	void movesAlongAPath() {
		Root root = Root.started();
		Mover a = new Mover(root);
		a.jumpTo(0, 5);
		a.setVelocity(1);
		// on to the path at (0, 0), along it to (20, 0) and (20, 10), then off to (25, 10)
		a.moveTo(25, 10, path(0, 0, 20, 0, 20, 10));
		// 5 onto the path, 20 and 10 along it, 5 off it: 40 at speed 1.
		assertEquals(5 + 20 + 10 + 5, a.timeToArrival(), 1e-6);
		List<double[]> seen = new ArrayList<>();
		probe(root, 15, seen, a);
		assertTrue(root.runTo(100));
		// At 15: 5 to reach (0, 0), then 10 along the first segment, giving (10, 0).
		assertEquals(10, seen.get(0)[0], 1e-6);
		assertEquals(0, seen.get(0)[1], 1e-6);
		assertEquals(1, a.arrivals.size());
		assertEquals(40, a.arrivals.get(0), 1e-6);
		assertEquals(25, a.getX(), 1e-6);
	}

	@Test
	void stopDropsThePathAndAPathToTheCurrentPointArrivesAtOnce() {
		Root root = Root.started();
		Mover a = new Mover(root);
		a.jumpTo(0, 0);
		a.setVelocity(1);
		a.moveTo(20, 10, path(0, 0, 20, 0, 20, 10));
		a.stop();
		// a plain move after stop() arrives there instead of going on along the old path
		a.moveTo(0, 3);
		// From (0, 0) straight to (0, 3) at speed 1.
		assertEquals(3, a.timeToArrival(), 1e-9);
		assertTrue(root.runTo(100));
		assertEquals(List.of(3.0), a.arrivals);
		assertEquals(3, a.getY(), 1e-9);

		Mover b = new Mover(Root.started());
		b.jumpTo(5, 0);
		// entry, exit and destination are all the current point: no endless loop
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> b.moveTo(5, 0, path(0, 0, 20, 0, 20, 10)));
		// The arrival happens inside moveTo, before any run.
		assertEquals(1, b.arrivals.size());
		assertFalse(b.isMoving());
	}

	@Test
	void speedChangeKeepsTheRestOfThePath() {
		Root root = Root.started();
		Mover a = new Mover(root);
		a.jumpTo(0, 0);
		a.setVelocity(1);
		a.moveTo(20, 10, path(0, 0, 20, 0, 20, 10));
		new DynamicEvent(root, 10) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				a.setVelocity(2);
			}
		};
		assertTrue(root.runTo(100));
		// 10 at speed 1, then the remaining 10 + 10 at speed 2
		assertEquals(List.of(20.0), a.arrivals);
		// The final point of the path is (20, 10).
		assertEquals(10, a.getY(), 1e-6);
	}

	@Test
	void movesIn3D() {
		Root root = Root.started();
		EnvironmentContinuous3D space = new EnvironmentContinuous3D(root);
		space.setupSpace(100, 100, 100);
		List<Double> arrivals = new ArrayList<>();
		AgentContinuous3D a = new AgentContinuous3D(root.getEngine(), root, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onArrival() {
				arrivals.add(time());
			}
		};
		a.setEnvironment(space);
		a.jumpTo(0, 0, 0);
		a.setVelocity(10);
		a.moveTo(30, 0, 40);
		assertEquals(5, a.timeToArrival(), 1e-9);
		// climbing: the vertical angle is negative, 40 up over 30 along
		assertEquals(-Math.atan2(40, 30), a.getVerticalRotation(), 1e-9);
		// The two distances add up to 50 anywhere on the straight segment, here at its start.
		assertEquals(50, a.distanceTo(0, 0, 0) + a.distanceTo(30, 0, 40), 1e-9);
		assertTrue(root.runTo(10));
		assertEquals(List.of(5.0), arrivals);
		assertEquals(40, a.getZ(), 1e-6);
	}

	@Test
	void gisAgentTravelsBetweenTwoCitiesAtItsSpeed() {
		Root root = Root.started();
		ShapeGISMap map = new ShapeGISMap(0, 0, 800, 600, 8, 51, 2e-7);
		EnvironmentContinuousGIS space = new EnvironmentContinuousGIS(root);
		space.setupSpace(map);
		List<Double> arrivals = new ArrayList<>();
		AgentContinuousGIS a = new AgentContinuousGIS(root.getEngine(), root, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onArrival() {
				arrivals.add(time());
			}
		};
		a.setEnvironment(space);
		// Paris to Berlin, about 878 km, at 250 m/s
		a.jumpTo(2.3522, 48.8566);
		a.setVelocity(250);
		double distance = a.distanceTo(13.4050, 52.5200);
		assertEquals(878e3, distance, 3e3);
		a.moveTo(13.4050, 52.5200);
		// Metres over metres per second gives seconds, scaled to model time units by second().
		double trip = distance / 250 * a.second();
		// The tolerance is relative to the trip.
		assertEquals(trip, a.timeToArrival(), 1e-6 * trip);
		// a speed change keeps the destination: twice the speed, half the time
		a.setVelocity(500);
		assertEquals(trip / 2, a.timeToArrival(), 1e-6 * trip);
		a.setVelocity(250);
		// another agent crosses the date line and arrives at a longitude in range
		AgentContinuousGIS b = new AgentContinuousGIS(root.getEngine(), root, null);
		b.setEnvironment(space);
		b.jumpTo(170, 0);
		b.setVelocity(1000);
		b.moveTo(-170, 0);
		// heading north-east, measured from the north clockwise
		assertTrue(a.getGISHeading() > 0 && a.getGISHeading() < Math.PI / 2);
		assertTrue(a.isShapeVisible(0));
		assertTrue(root.runTo(2 * trip));
		// Only a records arrivals here; b's arrival is not counted.
		assertEquals(1, arrivals.size());
		assertEquals(trip, arrivals.get(0), 1e-6 * trip);
		assertEquals(13.4050, a.getX(), 1e-4);
		assertEquals(52.5200, a.getY(), 1e-4);
		// The destination comes out as -170, not 190.
		assertEquals(-170, b.getX(), 1e-4);
	}
}
