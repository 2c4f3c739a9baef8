package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A generic agent capable of connecting to other agents, sending and
 * receiving messages - used as base class for other agents.
 */
public abstract class Agent extends ActiveObject {

	private static final long serialVersionUID = 1992634843540845409L;

	// symbolic names for 8 relative geographic directions
	public static final int NORTH = 0;
	public static final int SOUTH = 1;
	public static final int EAST = 2;
	public static final int WEST = 3;
	public static final int NORTHEAST = 4;
	public static final int NORTHWEST = 5;
	public static final int SOUTHEAST = 6;
	public static final int SOUTHWEST = 7;

	/**
	 * Delivery to a single given recipient - used internally by
	 * {@link #sendDirect(Object, Agent)}
	 */
	private static final int DEFAULT_MODE = 0;	// not in public API

	public static final int ALL = 1;		 		// sender.deliver(msg, Agent.ALL)
	public static final int ALL_CONNECTED = 2; 		// sender.deliver(msg, Agent.ALL_CONNECTED)
	public static final int ALL_NEIGHBORS = 3; 		// sender.deliver(msg, Agent.ALL_NEIGHBORS)
	public static final int RANDOM = 4; 			// sender.deliver(msg, Agent.RANDOM)
	public static final int RANDOM_CONNECTED = 5; 	// sender.deliver(msg, Agent.RANDOM_CONNECTED)
	public static final int RANDOM_NEIGHBOR = 6; 	// sender.deliver(msg, Agent.RANDOM_NEIGHBOR);

	transient Environment environment;

	// Collection of connections with other agents
	transient LinkedList connections;

	/**
	 * Constructs a new agent in the given engine.
	 * 
	 * @param engine
	 *            The model engine
	 */
	public Agent(Engine engine, ActiveObject


			owner, ActiveObjectCollection<?> container) {
		super(engine, owner, container);

			
	}

	/* package */final void assignEnvironment(Environment<?> environment) {
		this.environment = environment;
	}

	/**
	 * Sets the environment for this agent.
	 * 
	 * <p>A call to onDestroy() removes the agent from the environment.
	 * 
	 * @param environment
	 *            the new environment
	 */
	public void setEnvironment(Environment<?> environment) {
		// The type check runs before the field is assigned, so an environment of the wrong type is
		// never stored or registered.
		checkEnvironment(environment);
		this.environment = environment;
		this.environment.registerAgent(this);
	}

	/**
	 * Returns the environment of this agent, or null if it has none.
	 */
	public Environment<?> getEnvironment() {
		return environment;
	}

	/**
	 * May be overridden by derived classes. {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Connections are broken before the agent leaves the environment and before the base
		// teardown, so no other agent keeps a link to a destroyed one.
		disconnectFromAll();
		if( environment != null ) {
			environment.unregisterAgent(this);
		}
		super.onDestroy();
	}

	/**
	 * Executed at each step before {@link #onStep()}. Does nothing by default,
	 * intended to be overridden.
	 */
	public void onBeforeStep() {
	}

	/**
	 * Executed at each step. Does nothing by default, intended to be
	 * overridden.
	 */
	public void onStep() {
	}

	/**
	 * Returns the list of connections to other agents, or null if the agent
	 * was never connected.
	 */
	public LinkedList<? extends Agent> getConnections() {
		return connections;
	}

	public void restoreConnections_xjal(LinkedList<?> connections) {
		this.connections = connections;
	}

	/**
	 * Returns the number of connections with other agents.
	 */
	public int getConnectionsNumber() {
		return connections == null ? 0 : connections.size();
	}

	/**
	 * Returns the i-th connected agent.
	 */
	public Agent getConnectedAgent(int i_) {
		return (Agent) connections.get(i_);
	}

	/**
	 * Creates a bi-directional connection with the given agent. Connecting an
	 * agent to itself is an error.
	 * 
	 * @param agent
	 *            agent to be connected to
	 */
	/* package */final void connect(Agent agent) {
		// Connecting an agent to itself is reported as an error.
		if( agent == this ) {
			error(Messages.CONNECT_TO_SELF);
		}
		// Both lists are always updated together, so a check on this side is enough to rule out
		// duplicate links on either side.
		if( connections != null && connections.contains(agent) )
			return;
		if( connections == null )
			connections = new LinkedList<Agent>();
		if( agent.connections == null )
			agent.connections = new LinkedList<Agent>();
		connections.add(agent);
		agent.connections.add(this);
	}

	/**
	 * Determine if this agent is connected to the given agent
	 * @param agent the other agent
	 * @return whether or not the given agent is connected to this agent
	 */
	public boolean isConnectedTo(Agent agent) {
		return connections == null ? false : connections.contains(agent);
	}

	/**
	 * Disconnects from a specific agent. Interrupts the bi-directional link
	 * with the given agent
	 * 
	 * @param agent
	 *            agent to be disconnected from
	 * @return false if the agents were not connected
	 */
	public boolean disconnectFrom(Agent agent) {
		if( connections == null )
			return false;
		if( !connections.remove(agent) )
			return false;
		// The link is symmetric, so once this side held the agent, the other side is known to hold
		// this one.
		agent.connections.remove(this);
		return true;
	}

	/**
	 * Disconnects from all agents connected to this agent, breaking the
	 * bi-directional connections
	 */
	public void disconnectFromAll() {
		if( connections == null )
			return;
		// Only the opposite lists change while iterating; this agent's own list is cleared
		// afterwards, so it is never modified during its own iteration.
		for( Iterator iter = connections.iterator(); iter.hasNext(); ) {
			Agent opposite = (Agent) iter.next();
			opposite.connections.remove(this);
		}
		connections.clear();
	}

	/**
	 * Creates a zero-delay event that delivers the message to the given
	 * recipient.
	 * 
	 * @param message
	 *            The payload of the message being sent
	 * @param recipient
	 *            The recipient of the message
	 */
	/* package */final void sendDirect(final Object message, final Agent recipient) {
		// The recipient is fixed here, and DEFAULT_MODE tells the event to pass the message to it
		// directly rather than broadcast it.
		new DeliveryEvent(DEFAULT_MODE, message, recipient);
	}

	/**
	 * Creates a zero-delay event that delivers the message to a group of
	 * recipients specified by {@code mode}.
	 * 
	 * @param message
	 *            The payload of the message
	 * @param mode
	 *            mode of delivery (group of recipients)
	 * @see #deliver(Object, int)
	 */
	public void send(Object message, int mode) {
		// With no recipient, the mode alone picks the group of recipients when the event fires.
		new DeliveryEvent(mode, message, null);
	}

	/**
	 * Passes the message to the recipient immediately, with this agent as
	 * the sender.
	 * 
	 * @param message
	 *            The payload
	 * @param recipient
	 *            The recipient of the message
	 */
	/* package */final void relayTo(Object message, Agent recipient) {
		recipient.handleMessage(message, this);
	}

	/**
	 * Immediately delivers the message to a group of recipients.
	 * @param message The payload
	 * @param mode mode of delivery (group of recipients)
	 */
	public void deliver(Object message, int mode) {
		switch( mode ) {
		case ALL:
			requireEnvironment();
			// Every agent registered in the environment gets the message.
			for( Iterator iter = environment.getAgentCollection().iterator(); iter.hasNext(); ) {
				Agent recipient = (Agent) iter.next();
				recipient.handleMessage(message, this);
			}
			return;
		case ALL_CONNECTED:
			if( connections == null )
				return;
			for( Iterator iter = connections.iterator(); iter.hasNext(); ) {
				Agent recipient = (Agent) iter.next();
				recipient.handleMessage(message, this);
			}
			return;
		case RANDOM:
			requireEnvironment();
			environment.getRandomAgent().handleMessage(message, this);
			return;
		case RANDOM_CONNECTED:
			// With no connections there is nobody to pick, so the message is dropped.
			if( connections == null || connections.size() == 0 )
				return;
			// Picks a position in the connection list, from 0 to size - 1.
			int index = uniform_discr(0, connections.size() - 1);
			int i = 0;
			// The connections are a linked list, so the chosen position is reached by walking the
			// list.
			for( Iterator iter = connections.iterator(); iter.hasNext(); i++ ) {
				Agent recipient = (Agent) iter.next();
				if( i == index ) {
					recipient.handleMessage(message, this);
					return;
				}
			}
			return;
		default:
			// Any other mode, including the neighbor modes, is reported as an error.
			error(String.format(Messages.INVALID_DELIVERY_MODE, mode));
			break;
		}
	}

	/**
	 * Receives the given message immediately, without a sender.
	 */
	public void receive(Object message) {
		handleMessage(message, null);
	}

	/**
	 * Called when a message arrives at this agent; subclasses extend it to
	 * pass the message on to user code.
	 */
	/* package */void handleMessage(Object message, Agent sender) {
		// The base handler only signals a change; subclasses call it after passing the message to
		// user code.
		onChange();
	}

	public String agentInfo() {
		StringBuilder info = new StringBuilder(Messages.INFO_ENVIRONMENT)
				.append(environment == null ? "null" : Messages.INFO_ENVIRONMENT_SET).append(EngineHelpers.lineSeparator);
		appendInfo(info);
		info.append(Messages.INFO_CONNECTIONS).append(getConnectionsNumber());
		return info.toString();
	}

	/* package */abstract void appendInfo(StringBuilder info);

	/**
	 * Checks that the current environment fits this agent type
	 */
	/* package */void validateEnvironment() {
		checkEnvironment(environment);
	}

	/**
	 * Reports an error if the given environment does not fit this agent
	 * type - implemented by subclasses
	 */
	abstract void checkEnvironment(final Environment<?> environment);

	private void requireEnvironment() {
		if( environment == null )
			error(Messages.NO_ENVIRONMENT);
	}

	@Override
	public double getShapeX(int shape, int instance) {
		if( shape == 0 ) {
			return getX2();
		} else {
			return super.getShapeX(shape, instance);
		}
	}

	@Override
	public double getShapeY(int shape, int instance) {
		if( shape == 0 ) {
			return getY2();
		} else {
			return super.getShapeY(shape, instance);
		}
	}

	/* package */abstract double getX2();

	/* package */abstract double getY2();

	private final class DeliveryEvent extends DynamicEvent {

		private static final long serialVersionUID = 5689540646762116888L;

		private int mode;
		private Object message;
		private Agent recipient;
		/**
		 * The sender is this agent at the time the event is created, and it stays fixed when the
		 * event fires.
		 */
		private Agent sender = Agent.this;

		/* package */DeliveryEvent(int mode, Object message, Agent recipient) {
			// Zero delay: the event fires at the current model time, after the code that scheduled
			// it returns.
			super(Agent.this, 0);
			this.mode = mode;
			this.message = message;
			this.recipient = recipient;
		}

		@Override
		public final void execute() {
			super.execute();
			// DEFAULT_MODE means one fixed recipient; any other mode is handed to deliver().
			if( mode == DEFAULT_MODE ) {
				sender.relayTo(message, recipient);
			} else {
				sender.deliver(message, mode);
			}
		}
	}
}
