package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.LinkedList;

/**
 * Agent that can move in a 2D GIS continuous environment.
 * <p>
 * Agent records its current location and heading.
 * Agent can move along a trajectory calculated by the GIS map.
 * <p>
 * Agents of this class are associated with an environment, as implemented by {@link EnvironmentContinuousGIS} class,
 * and can connect, communicate, and interact with each other - see {@link Agent} for more information.
 */
public class AgentContinuousGIS extends AgentContinuous {

	private static final long serialVersionUID = 1962427400006501820L;

	public AgentContinuousGIS(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnvironmentContinuousGIS getEnvironment() {
		return (EnvironmentContinuousGIS)environment;
	}

	public void connectTo(AgentContinuousGIS agent) {
		super.connect(agent);
	}

	@Override
	public AgentContinuousGIS getConnectedAgent(int i) {
		return (AgentContinuousGIS)super.getConnectedAgent(i);
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedList<AgentContinuousGIS> getConnections() {
		return (LinkedList<AgentContinuousGIS>)connections;
	}

	/**
	 * Delivers a message instantly to another agent, to whom this agent is not necessarily connected.<br>
	 * The receiving agent's {@link #onReceive(Object, AgentContinuousGIS)} is called with this agent as the sender.
	 * 
	 * @param message The message object.
	 * @param agent Destination agent.
	 */
	public void deliver(Object message, AgentContinuousGIS agent) {
		agent.handleMessage(message, this);
	}

	/**
	 * Sends a message to another agent.
	 * 
	 * @param message The message object.
	 * @param dest Destination agent.
	 * @see #onReceive(Object, AgentContinuousGIS)
	 */
	public void send(Object message, AgentContinuousGIS dest) {
		super.sendDirect(message, dest);
	}

	@Override
	final void handleMessage(Object message, Agent sender) {
		onReceive(message, (AgentContinuousGIS)sender);
		super.handleMessage(message, sender);
	}

	/**
	 * Invoked when a message is sent from another agent to this agent.
	 * By default, nothing is done inside this method, but it can be overridden.
	 * 
	 * @param message The message object.
	 * @param sender The agent that sent the message.
	 * @see #connectTo(AgentContinuousGIS)
	 * @see #send(Object, AgentContinuousGIS)
	 */
	public void onReceive(Object message, AgentContinuousGIS sender) {}

	/**
	 * Returns the geographic heading of the agent, in radians.
	 * The angles are 0 for the North, PI/2 for the East, PI for the South, and -PI/2 for the West.<br>
	 * Returns 0 if the agent has never moved.
	 */
	public double getGISHeading() {
		validateEnvironment();
		// Before the first move there is no motion state, so the heading is reported as 0 (North).
		if (motion==null) return 0;
		return ((MovementGIS)motion).geoHeading;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getX() {
		validateEnvironment();
		if (motion != null && motion.isMoving2()) {
			double dl0 = motion.arrivalEvent.getRest();
			double lon = positionX - dl0*motion.velocityX;
			// Stepping back from the target can cross the antimeridian, so the longitude is
			// wrapped into range again.
			lon = AbstractShapeGISMap.normalizeLongitude(lon);
			return lon;
		}
		return AbstractShapeGISMap.normalizeLongitude(positionX);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getY() {
		return super.getY();
	}

    /**
	 * {@inheritDoc}
	 * The distance is calculated by the GIS map.
	 */
	@Override
	public double distanceTo(Agent subject) {
		// Distances come from the GIS map and make sense only between GIS agents. This assumes
		// error() throws, since otherwise the cast fails.
		if (!(subject instanceof AgentContinuousGIS)) {
			error(Messages.AGENT_NOT_GIS);
		}
		AgentContinuousGIS subj = (AgentContinuousGIS)subject;
		return getGISEnvironment().gisMap.getDistance(getX(), getY(), subj.getX(), subj.getY());
	}
    
    @Override
    final double distanceSquaredTo(Agent subject) {
        // Squares the map distance, because there is no cheaper squared form for GIS distances.
        final double d = distanceTo(subject);
        return d*d;
    }

	/**
	 * {@inheritDoc}
	 * The distance is calculated by the GIS map.
	 */
	@Override
	public double distanceTo(double x, double y) {
		return getGISEnvironment().gisMap.getDistance(getX(), getY(), x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}

	@Override
	final void ensureMotionState() {
		// Creates the GIS motion state on first use; the casts to MovementGIS rely on this.
		if (motion==null) motion = new MovementGIS();
	}

	/**
	 * Sets destination for the new move operation of this agent. Lon/lat coordinates are specified as <code>x/y</code> parameters.
	 * <p>
	 * If the agent is currently moving, that move is stopped instantly.
	 * Then a new move operation is begun towards the specified location along the trajectory created by the GIS map.
	 * <p>
	 * The movement takes the distance to the specified (x, y) point divided by this agent's speed.
	 * <p>
	 * If agent speed is 0, the call has no effect.
	 *
	 * @param x Destination X coordinate.
	 * @param y Destination Y coordinate.
	 * @see #moveToNearestAgent(Iterable)
	 */
	@Override
	public void moveTo(double x, double y) {
		validateEnvironment();
		stop();
		ensureMotionState();
		if (motion.speed == 0) return;
		float[] waypoints = getGISEnvironment().gisMap.createTrajectory(this.positionX, this.positionY, x, y);
		// Overwrites slot 0 of the trajectory with the segment cursor.
		waypoints[0] = 0;	// the first element holds the index of the current segment
		double dl = getGISEnvironment().gisMap.getDistance(this.positionX, this.positionY, x, y);
		if (dl==0) {
			onArrival();
			return;
		}
		// Speed is converted to units per model time unit by dividing by second().
		double speed = motion.speed/second();
		// the second element holds the time per segment, the same for all segments
		waypoints[1] = (float)((dl / (waypoints.length/2-1)) / speed);
		motion.waypoints = waypoints;
		advanceWaypoint();
	}

	@Override
	final void replan() {
		// a speed change keeps the destination: the route is planned again to its last point
		if (motion.isMoving2())
			moveTo(motion.waypoints[motion.waypoints.length - 2], motion.waypoints[motion.waypoints.length - 1]);
	}

	@Override
	final boolean advanceWaypoint() {
		float[] wp = motion.waypoints;
		// Points start at index 2, because slots 0 and 1 hold the cursor and the time per segment.
		int ip = 2*(int)wp[0] + 2;
		wp[0] += 1;
		if (ip >= wp.length) {
			return false;
		}
		// time dt to complete the movement
		double dt = wp[1];
		startMove(wp[ip], wp[ip+1], dt);
		return true;
	}

	@Override
	final void startMove(double x2, double y2, double dt) {
		double x0 = this.positionX;
		double y0 = this.positionY;
		double dx = x2 - x0;
		double dy = y2 - y0;

		this.positionX = x2;
		this.positionY = y2;

		// time dt to complete the movement
		if (dt == 0.0) {
			onArrival();
			return;
		}

		motion.velocityX = dx / dt;
		motion.velocityY = dy / dt;

		if (!motion.rotationFrozen) {
			// geographic heading is measured from North clockwise
			double mathRotation = Math.atan2(motion.velocityY, motion.velocityX);
			((MovementGIS)motion).geoHeading = Math.PI / 2 - mathRotation;
			// convert the angle to the map projection
			motion.rotation = getGISEnvironment().gisMap.convertRotationAngleForward(x0, y0, mathRotation);
		}

		if (motion.arrivalEvent == null) {
			motion.arrivalEvent = new ArrivalEvent(this);
		}

		motion.arrivalEvent.restart(dt);
	}

	/**
	 * Sets rotation for this agent; rotation is not frozen.
	 * 
	 * @param a Angle to set the rotation to.
	 * @see #setRotation(double, boolean) 
	 */
	public void setRotation(double a) {
		super.setRotation(a, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRotation(double a, boolean p) {
		super.setRotation(a, p);
	}

	// projected map coordinates of the agent
	@Override
	final double getX2() {
		return getGISEnvironment().gisMap.convertXForward(getX(), getY());
	}

	@Override
	final double getY2() {
		return getGISEnvironment().gisMap.convertYForward(getX(), getY());
	}

	@Override
	public boolean isShapeVisible(int shape) {
		// Shape 0 is drawn only while the agent's lon/lat lies within the map projection.
		return shape==0 ? getGISEnvironment().gisMap.projectionContains(getX(), getY()) : super.isShapeVisible(shape);
	}

	private EnvironmentContinuousGIS getGISEnvironment() {
		validateEnvironment();
		return (EnvironmentContinuousGIS)environment;
	}

	@Override
	final void checkEnvironment(Environment<?> env) {
		// Unlike the 3D agent, null is rejected here too.
		if (!(env instanceof EnvironmentContinuousGIS)) {
			error(Messages.ENVIRONMENT_NOT_GIS);
		}
	}

	@Override
	final void appendInfo(StringBuilder builder) {
		builder.append(Messages.X_LABEL).append(formatLongitude(getX())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.Y_LABEL).append(formatLatitude(getY())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.GIS_ROTATION_LABEL).append(format(getRotation())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.GIS_HEADING_LABEL).append(formatGeoHeading(getGISHeading())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.VELOCITY_LABEL).append(getVelocity()).append(Messages.GIS_VELOCITY_UNITS).append(EngineHelpers.lineSeparator);
		builder.append(Messages.TARGET_LABEL);

		if (motion != null && motion.isMoving2()) {
			builder.append(String.format(Messages.TARGET_GIS_FORMAT,
					formatLongitude(motion.waypoints[motion.waypoints.length - 2]),
					formatLatitude(motion.waypoints[motion.waypoints.length - 1])));
		} else {
			builder.append(Messages.NO_TARGET);
		}
		builder.append(EngineHelpers.lineSeparator);
	}

	static final class MovementGIS extends MotionState {
		private static final long serialVersionUID = 8851333553152499127L;

		double geoHeading;

		MovementGIS() {}

		@Override
		final double remainingPathTime() {
			// Counts x/y pairs after the two header slots.
			int nPoints = (waypoints.length-2)/2;
			int cp;
			if ((cp = (int)waypoints[0]) < nPoints) {
				// Remaining time equals the number of segments left times the time per segment.
				return (nPoints-cp)*waypoints[1];
			}
			return 0.0;
		}
	}
}
