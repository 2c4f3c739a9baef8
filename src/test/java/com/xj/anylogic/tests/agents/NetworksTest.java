package com.xj.anylogic.tests.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectArrayList;
import com.xj.anylogic.engine.ActiveObjectLinkedHashSet;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentContinuous2D;
import com.xj.anylogic.engine.Environment;
import com.xj.anylogic.engine.EnvironmentContinuous2D;
import com.xj.anylogic.engine.Port;

/**
 * Links and messages, ports, network topologies, layouts, synchronous steps and proximity of agents in 2D space, and
 * collections of agents with their aggregates.
 */
class NetworksTest {

	/**
	 * Writes messages and step phases, tagged with its id, into a shared log so that order across
	 * agents can be checked.
	 */
	static final class Node extends AgentContinuous2D {
		private static final long serialVersionUID = 1L;
		final List<String> log;
		final int id;

		Node(Root root, EnvironmentContinuous2D space, List<String> log, int id) {
			super(root.getEngine(), root, null);
			this.log = log;
			this.id = id;
			setEnvironment(space);
		}

		@Override
		public void onReceive(Object message, AgentContinuous2D sender) {
			log.add(id + " got " + message + " at " + time());
		}

		@Override
		public void onBeforeStep() {
			log.add(id + " before");
		}

		@Override
		public void onStep() {
			log.add(id + " step");
		}
	}

	static List<Node> nodes(Root root, EnvironmentContinuous2D space, int n, List<String> log) {
		List<Node> nodes = new ArrayList<>();
		for (int i = 0; i < n; i++)
			nodes.add(new Node(root, space, log, i));
		return nodes;
	}

	static EnvironmentContinuous2D space(Root root, double width, double height) {
		EnvironmentContinuous2D space = new EnvironmentContinuous2D(root);
		space.setupSpace(width, height);
		return space;
	}

	static double meanDegree(List<Node> nodes) {
		// An empty list gives 0.
		return nodes.stream().mapToInt(Agent::getConnectionsNumber).average().orElse(0);
	}

	@Test
	void linksCarryMessagesDeliveredAtOnceOrSentThroughAZeroDelayEvent() {
		Root root = Root.started();
		List<String> log = new ArrayList<>();
		List<Node> n = nodes(root, space(root, 100, 100), 3, log);
		n.get(0).connectTo(n.get(1));
		n.get(0).connectTo(n.get(2));
		assertTrue(n.get(2).isConnectedTo(n.get(0)));
		n.get(0).disconnectFrom(n.get(2));
		assertFalse(n.get(2).isConnectedTo(n.get(0)));
		n.get(0).deliver("hello", Agent.ALL_CONNECTED);
		// deliver calls the receiver at once, still at time 0.
		assertEquals(List.of("1 got hello at 0.0"), log);
		n.get(1).send("later", n.get(2));
		// send does not reach the receiver yet; it goes through a zero-delay event.
		assertEquals(1, log.size());
		// Running to time 0 executes the events scheduled at 0.
		assertTrue(root.runTo(0));
		assertEquals("2 got later at 0.0", log.get(1));
	}

	/** Ports of two active objects: a send reaches the linked port's receive action, and a consumed message goes down to the mapped port. */
	@Test
	void portsCarryMessagesBetweenActiveObjects() {
		Root root = Root.started();
		List<String> log = new ArrayList<>();
		// The receive action logs which port got the message; false for "keep" stops it from going
		// on to the mapped port.
		class Unit extends ActiveObject {
			private static final long serialVersionUID = 1L;
			final Port<String, String> port = new Port<>(this), inner = new Port<>(this);

			Unit() {
				super(root.getEngine(), root, null);
			}

			@Override
			public boolean executeOnReceiveActionOf(Port<?, ?> p, Object message) {
				log.add((p == port ? "port " : "inner ") + message);
				return !"keep".equals(message);
			}
		}
		Unit a = new Unit(), b = new Unit();
		a.port.connect(b.port);
		b.port.map(b.inner);
		a.port.send("hello");
		a.port.send("keep");
		b.port.send("back");
		// "hello" passes b.port and then inner; "keep" stops at b.port; "back" reaches a.port,
		// which maps nowhere.
		assertEquals(List.of("port hello", "inner hello", "port keep", "port back"), log);
	}

	@Test
	void networksOfEachType() {
		Root root = Root.started();
		EnvironmentContinuous2D space = space(root, 100, 100);
		List<Node> n = nodes(root, space, 200, new ArrayList<>());
		// random: each pair is drawn for once, so the mean degree is the one asked for
		space.setNetworkRandom(4);
		space.applyNetwork();
		// Random links, so the mean degree is only checked to within 0.5.
		assertEquals(4, meanDegree(n), 0.5);
		// small world: kept lattice links plus random ones make up the same mean
		space.setNetworkSmallWorld(4, 0.5);
		space.applyNetwork();
		assertEquals(4, meanDegree(n), 0.5);
		// scale free: every agent after the first m links to m earlier ones, preferring the well linked
		space.setNetworkScaleFree(2);
		space.applyNetwork();
		// 198 agents each add 2 links: 2 * 2 * 198 / 200 = 3.96, an exact figure.
		assertEquals(2 * 2 * (200 - 2) / 200.0, meanDegree(n), 1e-9);
		// Preferential attachment gives at least one hub with 10 or more links.
		assertTrue(n.stream().mapToInt(Agent::getConnectionsNumber).max().getAsInt() >= 10);
		// ring lattice: the K nearest in the order of the agents, K/2 on each side
		space.setNetworkRingLattice(4);
		space.applyNetwork();
		assertTrue(n.stream().allMatch(a -> a.getConnectionsNumber() == 4));
		Node first = n.get(0);
		// The ring wraps: agent 0's neighbours are 1, 2, 198 and 199.
		assertTrue(first.isConnectedTo(n.get(1)) && first.isConnectedTo(n.get(2)) && first.isConnectedTo(n.get(198)) && first.isConnectedTo(n.get(199)));
		// all in range: only agents nearer than the range
		for (int i = 0; i < n.size(); i++)
			n.get(i).jumpTo(i * 10, 0);
		space.setNetworkAllInRange(15);
		space.applyNetwork();
		// Only 2 links: the ring lattice links from before are gone.
		assertEquals(2, n.get(5).getConnectionsNumber());
		assertTrue(n.get(5).isConnectedTo(n.get(4)) && n.get(5).isConnectedTo(n.get(6)));
	}

	@Test
	void layoutsOfEachType() {
		Root root = Root.started();
		EnvironmentContinuous2D space = space(root, 200, 100);
		List<Node> n = nodes(root, space, 10, new ArrayList<>());
		space.setLayoutType(Environment.LAYOUT_RANDOM);
		space.applyLayout();
		assertTrue(n.stream().allMatch(a -> a.getX() >= 0 && a.getX() < 200 && a.getY() >= 0 && a.getY() < 100));
		// arranged: 2 rows of 5 spread over the space
		space.setLayoutType(Environment.LAYOUT_ARRANGED);
		space.applyLayout();
		// Agent 7 is in the second row, third column.
		assertEquals(100, n.get(7).getX(), 1e-9);
		assertEquals(100, n.get(7).getY(), 1e-9);
		// ring: on the circle inscribed in the smaller side
		space.setLayoutType(Environment.LAYOUT_RING);
		space.applyLayout();
		// Centre (50, 50), radius 50, half of the smaller side 100.
		assertTrue(n.stream().allMatch(a -> Math.abs(a.distanceTo(50, 50) - 50) < 1e-9));
		// spring mass: pulled along the links, then stretched to fill the space
		space.setNetworkRingLattice(2);
		space.applyNetwork();
		space.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		space.applyLayout();
		// After stretching, the agents reach both ends in x and the top edge in y.
		assertEquals(0, n.stream().mapToDouble(Node::getX).min().getAsDouble(), 1e-9);
		assertEquals(200, n.stream().mapToDouble(Node::getX).max().getAsDouble(), 1e-9);
		assertEquals(100, n.stream().mapToDouble(Node::getY).max().getAsDouble(), 1e-9);
		// a single agent has no extent to stretch
		EnvironmentContinuous2D alone = space(root, 200, 100);
		Node one = nodes(root, alone, 1, new ArrayList<>()).get(0);
		alone.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		alone.applyLayout();
		// With zero extent, stretching must not divide by it.
		assertFalse(Double.isNaN(one.getX()));
	}

	@Test
	void stepsRunEveryBeforeStepThenEveryStep() {
		Root root = Root.started();
		List<String> log = new ArrayList<>();
		EnvironmentContinuous2D space = new EnvironmentContinuous2D(root) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onBeforeStep() {
				log.add("env before");
			}

			@Override
			public void onAfterStep() {
				log.add("env after");
			}
		};
		space.setupSpace(100, 100);
		nodes(root, space, 2, log);
		space.enableSteps(1);
		// Steps at 0 and 1 before 1.5: two rounds of 6 entries each.
		assertTrue(root.runTo(1.5));
		List<String> step = List.of("env before", "0 before", "1 before", "0 step", "1 step", "env after");
		assertEquals(step, log.subList(0, 6));
		assertEquals(step, log.subList(6, 12));
		assertEquals(12, log.size());

		// steps disabled during a step stop after it
		Root other = Root.started();
		EnvironmentContinuous2D once = new EnvironmentContinuous2D(other) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onAfterStep() {
				disableSteps();
			}
		};
		once.setupSpace(10, 10);
		List<String> steps = new ArrayList<>();
		nodes(other, once, 1, steps);
		once.enableSteps(1);
		assertTrue(other.runTo(3));
		// Disabled in its first onAfterStep, so only the step at 0 ran.
		assertEquals(List.of("0 before", "0 step"), steps);
	}

	@Test
	void distanceAndNearestAgent() {
		Root root = Root.started();
		EnvironmentContinuous2D space = space(root, 100, 100);
		List<Node> n = nodes(root, space, 3, new ArrayList<>());
		n.get(0).jumpTo(0, 0);
		n.get(1).jumpTo(3, 4);
		n.get(2).jumpTo(10, 0);
		assertEquals(5, n.get(0).distanceTo(n.get(1)), 1e-12);
		// the agent itself is not its nearest
		assertSame(n.get(1), n.get(0).getNearestAgent(space.getAgentCollection()));
		// The list holds n.get(2) itself, which is still not its own nearest.
		assertSame(n.get(1), n.get(2).getNearestAgent(n));
	}

	/** A model's replicated agents: the fields that the aggregates read must be public. */
	public static final class Person extends AgentContinuous2D {
		private static final long serialVersionUID = 1L;
		public double age;
		public boolean senior;
		final ActiveObjectList<Person> people;
		int steps;

		Person(Root root, ActiveObjectList<Person> people, double age) {
			// Only passing the collection does not add the agent; the test adds it with _add.
			super(root.getEngine(), root, people);
			this.people = people;
			this.age = age;
			this.senior = age >= 60;
		}

		/** The youngest leaves the collection in its first step. */
		@Override
		public void onStep() {
			steps++;
			// The agent removes itself while the collection is being stepped.
			if (age < 30)
				people._remove(this);
		}
	}

	@Test
	void collectionsKeepTheirAgentsInOrderAndAggregateTheirFields() {
		Root root = Root.started();
		ActiveObjectArrayList<Person> people = new ActiveObjectArrayList<>();
		for (double age : new double[] { 20, 35, 60, 70 })
			people._add(new Person(root, people, age));
		// Removes the 35-year-old.
		assertTrue(people._remove(people.get(1)));
		List<Double> ages = new ArrayList<>();
		for (Person p : people)
			ages.add(p.age);
		assertEquals(List.of(20.0, 60.0, 70.0), ages);
		// Indices close up after a removal: the 70-year-old moves to index 2.
		assertEquals(2, people.get(2).getIndex());
		assertEquals(2, people.count("senior"));
		// The seniors are 60 and 70: a count of 2 and a mean of 65.
		assertEquals(65, people.average("age", "senior"), 1e-9);
		// an agent looked up before it was added is found after
		Person late = new Person(root, people, 80);
		assertEquals(-1, late.getIndex());
		people._add(late);
		assertTrue(people._remove(late));

		// the first agent of a set leaves it in its own step, and the next one still steps
		ActiveObjectLinkedHashSet<Person> set = new ActiveObjectLinkedHashSet<>();
		EnvironmentContinuous2D space = space(root, 10, 10);
		for (double age : new double[] { 20, 35 }) {
			Person p = new Person(root, set, age);
			set._add(p);
			p.setEnvironment(space);
		}
		space.enableSteps(1);
		assertTrue(root.runTo(0.5));
		// The 20-year-old left; the 35-year-old remains and stepped once.
		assertEquals(1, set.size());
		assertEquals(1, set.get(0).steps);
	}
}
