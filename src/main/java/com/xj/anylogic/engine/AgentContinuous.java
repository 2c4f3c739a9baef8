package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * An agent capable of moving between points in environments of different
 * dimensions - used as a base class for agents moving in 2D and 3D
 * environments. Objects of this class cannot be created directly, use
 * {@link AgentContinuous2D} or {@link AgentContinuous3D} instead.
 */

public abstract class AgentContinuous extends Agent {

	private static final long serialVersionUID = 807353306778768137L;

	// target coordinates of the current movement, or the position when not moving
	double positionX;
	double positionY;

	MotionState motion;

	/**
	 * Constructs a new continuous agent in the given engine.
	 * 
	 * @param engine
	 *            The model engine
	 */
	/* package */AgentContinuous(Engine engine, ActiveObject owner, ActiveObjectCollection<?> container) {
		super(engine, owner, container);
	}

	@Override
	public void onDestroy() {
		// Stopping first freezes the position at the current point, before the base teardown runs.
		stop();
		super.onDestroy();
		// The arrival event is destroyed only if one already exists, so teardown never creates it
		// just to destroy it.
		if( motion != null && motion.arrivalEvent != null ) { // avoid instantiation in onDestroy()
			motion.arrivalEvent.onDestroy();
		}
	}

	/**
	 * Returns the current X coordinate of the agent
	 * 
	 * @return X coordinate
	 * @see #setXY(double, double)
	 */
	public double getX() {
		validateEnvironment();
		// While moving, positionX holds the target, so the current point is found by stepping back
		// along the velocity for the remaining time. Example: target 100, velocityX 10, 3 time
		// units left gives 70.
		return motion == null || motion.arrivalEvent == null || !motion.arrivalEvent.isActive() ? positionX
				: positionX - (motion.arrivalEvent.getRest() * motion.velocityX);
	}

	/**
	 * Returns the current Y coordinate of the agent
	 * 
	 * @return Y coordinate
	 * @see #setXY(double, double)
	 */
	public double getY() {
		validateEnvironment();
		return motion == null || motion.arrivalEvent == null || !motion.arrivalEvent.isActive() ? positionY
				: positionY - (motion.arrivalEvent.getRest() * motion.velocityY);
	}

	/**
	 * Calculates the Euclidean distance between this agent and the given agent
	 * 
	 * @param b
	 *            the other agent
	 * @return distance from this agent to b
	 */
	public abstract double distanceTo(final Agent b);

	/* package */abstract double distanceSquaredTo(final Agent b);

	/* package */double distanceTo(final double x, final double y) {
		validateEnvironment();
		return (Math.hypot(x - getX(), y - getY()));
	}

	
	/**
	 * Stops the agent at its current position.
	 * @see #isMoving()
	 * @see #moveTo(double, double)
	 */
	public void stop() {
		if( motion != null && motion.isMoving2() ) {
			// The current coordinates are taken before the reset; once the event is inactive,
			// getX() would return the target instead.
			positionX = getX();
			positionY = getY();
			motion.arrivalEvent.reset();
		}
		// the rest of a path is dropped, so a later move arrives instead of resuming it
		if( motion != null )
			motion.waypoints = null;
	}

	/**
	 * Sets the agent coordinates directly, without stopping the current
	 * movement.
	 * 
	 * @param newX
	 *            the new x coordinate
	 * @param newY
	 *            the new y coordinate
	 * @see #getX()
	 * @see #getY()
	 * @see #stop()
	 */
	void setXY(double newX, double newY) {// made public in subclasses
		validateEnvironment();
		this.positionX = newX;
		this.positionY = newY;
	}

	/**
	 * Stops the agent and places it instantly at the given coordinates.
	 * 
	 * @param newX
	 *            the new x coordinate
	 * @param newY
	 *            the new y coordinate
	 * @see #moveTo(double, double)
	 * @see #getX()
	 * @see #getY()
	 */
	void jumpTo(double newX, double newY) {// made public in subclasses
		validateEnvironment();
		stop();
		this.positionX = newX;
		this.positionY = newY;
	}

	/**
	 * Starts agent movement to the given coordinates with the current agent
	 * velocity. Returns immediately; {@link #onArrival() onArrival()} is
	 * called when the agent arrives. Does nothing if the velocity is zero.
	 * 
	 * @param newX
	 *            the x coordinate of destination point
	 * @param newY
	 *            the y coordinate of destination point
	 * @see #moveToNearestAgent(Iterable)
	 * @see #onArrival()
	 */
	void moveTo(final double newX, final double newY) {// made public in subclasses
		validateEnvironment();
		stop();
		ensureMotionState();
		// With zero speed the delay would be a division by zero, so the call does nothing.
		if( motion.speed == 0 )
			return; // can't move with zero speed
		// Travel time is distance over speed. Example: from (0,0) to (3,4) at speed 10 takes 0.5.
		final double delay = Math.hypot(newX - positionX, newY - positionY) / motion.speed;
		startMove(newX, newY, delay);
	}

	/**
	 * Starts agent movement to the nearest agent from the given collection.
	 * The given collection may contain the current agent itself, but if so,
	 * it will be ignored, so that the current agent doesn't move to itself.
	 * 
	 * @param agentCollection
	 *            the collection of agents to consider approaching
	 * @see #onArrival()
	 * @see #moveTo(double, double)
	 */
	public void moveToNearestAgent(
			Iterable<? extends AgentContinuous> agentCollection) {
		validateEnvironment();
		stop();
		final AgentContinuous nearest = getNearestAgent(agentCollection);
		if( nearest != null ) {
			moveTo(nearest.getX(), nearest.getY());
		}
	}

	/**
	 * Returns a nearest agent from the given collection of agents
	 * 
	 * @param agentCollection
	 *            the collection of agents to search
	 * @return a reference to the nearest agent or null if there was no agent
	 */
	public final AgentContinuous getNearestAgent(
			Iterable<? extends AgentContinuous> agentCollection) {
		AgentContinuous nearest = null;
		// squared distance to the nearest agent
		double ndist = Double.POSITIVE_INFINITY;
		for( AgentContinuous agent : agentCollection ) {
			// Squared distances are compared to avoid square roots; they give the same order. On a
			// tie the earlier agent is kept.
			double dist = distanceSquaredTo(agent);
			// The agent itself is skipped, so it never picks itself as the nearest.
			if( dist < ndist && agent != this ) {
				nearest = agent;
				ndist = dist;
			}
		}
		return nearest;
	}

	/* package */void ensureMotionState() {
		if( motion == null )
			motion = new MotionState();
	}

	/**
	 * Starts movement to the next waypoint of the current path.
	 * @return false if there are no waypoints left
	 */
	/* package */boolean advanceWaypoint() {
		// waypoints[0] is the count of waypoints already used; point k sits at indices 2k+1 and
		// 2k+2. Example: counter 0 reads indices 1 and 2, counter 1 reads 3 and 4.
		int ip = 2 * (int) motion.waypoints[0] + 1;
		// The counter moves on even when no waypoints are left.
		motion.waypoints[0]++;
		if( ip < motion.waypoints.length ) {
			final double delay = Math.hypot(motion.waypoints[ip]
					- positionX, motion.waypoints[ip + 1] - positionY) / motion.speed;
			startMove(motion.waypoints[ip], motion.waypoints[ip + 1], delay);
			return true;
		}
		return false;
	}

	/* package */void startMove(final double x, final double y, double delay) {
		double dx = x - positionX;
		double dy = y - positionY;
		// The position is set to the target at the start of the move; getX() and getY() derive the
		// current point from the time left.
		positionX = x;
		positionY = y;
		// A zero-length leg arrives at once: the next leg of a path is started, or onArrival() is
		// called directly after the last point, and no event is scheduled, so no velocity is set.
		if( delay == 0 ) {
			if( motion.waypoints != null ) {
				if( advanceWaypoint() )
					return;
				motion.waypoints = null;
			}
			onArrival();
			return;
		}
		// Velocity per time unit. Example: dx 3, dy 4, delay 0.5 gives (6, 8).
		motion.velocityX = dx / delay;
		motion.velocityY = dy / delay;
		// A frozen rotation keeps its angle; otherwise the agent turns to face the direction of
		// travel.
		if( !motion.rotationFrozen )
			motion.rotation = Math.atan2(motion.velocityY, motion.velocityX);
		if( motion.arrivalEvent == null ) {
			// The event is created once and then restarted for every later leg.
			motion.arrivalEvent = new ArrivalEvent(this);
		}
		motion.arrivalEvent.restart(delay);
	}

	/**
	 * Determine if the agent is currently moving.
	 * @return true if the agent is moving.
	 * @see #stop()
	 */
	public boolean isMoving() {
		return motion == null || !motion.isMoving2() ? false : true;
	}

	/**
	 * Sets the agent moving speed to the given speed
	 * 
	 * @param vm
	 *            speed to be set
	 * @exception ErrorException
	 *                if speed is negative
	 */
	public void setVelocity(double vm) {
		validateEnvironment();
		if( vm < 0 )
			error(Messages.NEGATIVE_VELOCITY);
		ensureMotionState();
		motion.speed = vm;
		replan();
	}
	
	/* package */void replan() {
		if( motion.arrivalEvent != null && motion.arrivalEvent.isActive() ) {
			// The target is saved first, because stop() overwrites the position with the current
			// point.
			double x = positionX;
			double y = positionY;
			float[] path = motion.waypoints;
			stop();
			// Restarting from the current point recomputes the travel time at the new speed.
			moveTo(x, y);
			// the rest of a path is kept
			if( motion.isMoving2() && motion.waypoints == null )
				motion.waypoints = path;
		}
	}

	/**
	 * Returns the agent moving speed it was set to
	 * 
	 * @return moving speed
	 */
	public double getVelocity() {
		validateEnvironment();
		// 10 matches the default speed in MotionState, so the value is the same before and after
		// motion state is created.
		return motion == null ? 10 : motion.speed;
	}

	/* package */void setRotation(final double rotation, final boolean freeze) {// freeze keeps the rotation while moving
		validateEnvironment();
		ensureMotionState();
		motion.rotation = rotation;
		motion.rotationFrozen = freeze;
	}

	/**
	 * Returns the agent current rotation in radians
	 * @see #setRotation(double, boolean)
	 */
	public double getRotation() {
		validateEnvironment();
		return motion == null ? 0 : motion.rotation;
	}

	/**
	 * Determines whether the agent will keep its rotation fixed when agent
	 * motion {@link #moveTo(double, double)} is used
	 */
	public boolean isRotationFrozen() {
		validateEnvironment();
		return motion != null && motion.rotationFrozen;
	}

	public double getTargetX() {
		validateEnvironment();
		return positionX;
	}

	public double getTargetY() {
		validateEnvironment();
		return positionY;
	}

	/**
	 * Calculates and returns time left to arrival at the final destination,
	 * including the remaining waypoints of the current path.
	 * 
	 * @return time to arrival, or 0 if the agent is not moving
	 */
	public final double timeToArrival() {
		validateEnvironment();
		return motion == null ? 0 : motion.timeToArrival2();
	}

	/**
	 * Called when the agent arrives at its destination. Does nothing by
	 * default, intended to be overridden by subclasses.
	 */
	public void onArrival() {
	}

	/**
	 * {@inheritDoc}	
	*/
	@Override
	public EnvironmentContinuous<?> getEnvironment() {
		return (EnvironmentContinuous<?>) environment;
	}

	@Override
	public AgentContinuous getConnectedAgent(int index) {
		return (AgentContinuous) super.getConnectedAgent(index);
	}

	@Override
	public LinkedList<? extends AgentContinuous> getConnections() {
		// Unchecked cast: the list is only as typed as the agents that were connected.
		return (LinkedList<? extends AgentContinuous>) connections;
	}

	@Override
	/* package */double getX2() {
		return getX();
	}

	@Override
	/* package */double getY2() {
		return getY();
	}

	@Override
	public double getShapeRotation(int shape, int instance) {
		if( shape == 0 ) {
			return getRotation();
		} else {
			return super.getShapeRotation(shape, instance);
		}
	}

	@Override
	/* package */void appendInfo(StringBuilder info) {
		info.append(Messages.INFO_X).append(format(getX())).append(EngineHelpers.lineSeparator);
		info.append(Messages.INFO_Y).append(format(getY())).append(EngineHelpers.lineSeparator);
		info.append(Messages.INFO_ROTATION).append(format(getRotation())).append(EngineHelpers.lineSeparator);
		info.append(Messages.INFO_VELOCITY).append(getVelocity());
		info.append(EngineHelpers.lineSeparator);
		info.append(Messages.INFO_MOVEMENT);
		if( motion != null && motion.arrivalEvent != null && motion.arrivalEvent.isActive() ) {
			// final destination: last waypoint of the path, or the current target
			info.append(String.format(Messages.INFO_MOVING_TO,
					motion.waypoints != null ? format(motion.waypoints[motion.waypoints.length - 2]) : format(positionX),
					motion.waypoints != null ? format(motion.waypoints[motion.waypoints.length - 1]) : format(positionY)));
		} else {
			info.append(Messages.INFO_NOT_MOVING);
		}
		info.append(EngineHelpers.lineSeparator);
	}

	/**
	 * Created on first need, so agents that never move or rotate do not carry motion data.
	 */
	static class MotionState implements Serializable {

		private static final long serialVersionUID = -2062558423429540314L;

		// x-, y-components of agent velocity, set on each move
		double velocityX, velocityY;
		// moving speed
		double speed = 10;
		// current rotation angle
		double rotation;
		
		// index of the next waypoint followed by x,y pairs of the path points
		float[] waypoints;
		MotionState() {
		}
		// restoring from object stream
		private void bindOwner(AgentContinuous owner) {
			// The arrival event is tied to its owning agent again once the agent has been read
			// back from a stream.
			if( arrivalEvent != null )
				arrivalEvent.restoreOwner(owner);
		}
		boolean rotationFrozen = false;

		// created on the first movement
		ArrivalEvent arrivalEvent;

		public final double timeToArrival2() {
			double time = 0;
			if( waypoints != null ) {
				// The time for path segments not yet started is added to the time left on the
				// current leg.
				time += remainingPathTime();
			}
			if( isMoving2() ) {
				time += arrivalEvent.getRest();
			}
			return time;
		}

		// only valid when waypoints != null; returns the time to pass the remaining segments
		/* package */double remainingPathTime() {
			double distance = 0;
			// Number of stored points. Example: 7 entries (count plus 3 points) gives 3.
			int last = (waypoints.length - 1) / 2;
			int first;
			// waypoints[0] holds the index of the next waypoint
			if( (first = (int) waypoints[0]) < last ) {
				for( int i = first; i < last; i++ ) {
					// ip indexes point i; ip - 2 and ip - 1 are point i - 1, so each step adds the
					// segment ending at point i.
					int ip = (i << 1) + 1;
					distance += Math.hypot(waypoints[ip] - waypoints[ip - 2],
							waypoints[ip + 1] - waypoints[ip - 1]);
				}
			}
			// Dividing by speed turns path length into time, so the result is a duration, not a
			// distance.
			return distance / speed;
		}

		public final boolean isMoving2() {
			return arrivalEvent != null && arrivalEvent.isActive();
		}
	}
	static final class ArrivalEvent extends EventTimeout {

		private static final long serialVersionUID = -3160661886590153426L;

		ArrivalEvent(Agent agent) {
			super(agent);
		}

		@Override
		public final String getName() {
			return Messages.ARRIVAL_EVENT_NAME;
		}

		@Override
		public final void execute() {
			super.execute();
			AgentContinuous agent = (AgentContinuous) getActiveObject();
			if( agent.motion != null && agent.motion.waypoints != null ) {
				// Each arrival starts the next leg if one is left; onArrival() runs only once,
				// after the last point.
				if( agent.advanceWaypoint() )
					return;
				// Clearing the path makes later arrivals and timeToArrival() treat the agent as
				// having no path.
				agent.motion.waypoints = null;
			}
			agent.onArrival();
		}
	}
	private void readObject(ObjectInputStream objectinputstream)
			throws IOException, ClassNotFoundException {
		// The default fields are read first, so the motion state exists before it is tied back to
		// this agent.
		objectinputstream.defaultReadObject();
		if( motion != null ) {
			motion.bindOwner(this);
		}
	}
}
