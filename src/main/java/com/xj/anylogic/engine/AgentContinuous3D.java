package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.LinkedList;

/**
 * Agent that can move in a 3D continuous environment.
 * <p>
 * Agent records its 3D location and heading, as well as vertical rotation angle.
 * Agent can move in 3D, either directly or along a path.
 * <p>
 * Agents of this class are associated with an environment,
 * implemented as an instance of {@link EnvironmentContinuous3D}
 * and can connect, communicate and interact with each other - see {@link Agent} for more information.
 *
 * <h3>Agent movement</h3>
 * <p>
 * See {@link #moveTo(double, double, double)} and {@link #moveTo(double, double, double, Path3D)} methods.
 * </p>
 */
public class AgentContinuous3D extends AgentContinuous {

	private static final long serialVersionUID = -6734899824545507968L;

	// Z coordinate of the agent; while moving, the Z coordinate of the current target point
	double z;

	public AgentContinuous3D(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnvironmentContinuous3D getEnvironment() {
		return (EnvironmentContinuous3D)environment;
	}

	public void connectTo(AgentContinuous3D agent) {
		super.connect(agent);
	}

	@Override
	public AgentContinuous3D getConnectedAgent(int i) {
		return (AgentContinuous3D)super.getConnectedAgent(i);
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedList<AgentContinuous3D> getConnections() {
		return (LinkedList<AgentContinuous3D>)connections;
	}

	/**
	 * Delivers a message instantly to another agent, to whom this agent is not necessarily connected.<br>
	 * The receiving agent's {@link #onReceive(Object, AgentContinuous3D)} is called with this agent as the sender.
	 * 
	 * @param message	Custom message object.
	 * @param agent		Destination agent.
	 */
	public void deliver(Object message, AgentContinuous3D agent) {
		agent.handleMessage(message, this);
	}

	/**
	 * Sends a message to another agent.
	 * 
	 * @param message	Custom message object.
	 * @param dest		Destination agent.
	 * @see #onReceive(Object, AgentContinuous3D)
	 */
	public void send(Object message, AgentContinuous3D dest) {
		super.sendDirect(message, dest);
	}

	@Override
	final void handleMessage(Object message, Agent sender) {
		onReceive(message, (AgentContinuous3D)sender);
		super.handleMessage(message, sender);
	}

	/**
	 * Invoked when a message is sent from another agent to this agent.
	 * By default, nothing is done inside this method, but it can be overridden.
	 * 
	 * @param message The message object.
	 * @param sender The agent that sent the message.
	 * @see #connectTo(AgentContinuous3D) 
	 * @see #send(Object, AgentContinuous3D)
	 */
	public void onReceive(Object message, AgentContinuous3D sender) {}

	/**
	 * Returns the (projected, current) Z coordinate of the agent's position.
	 * <p>
	 * When the agent is moving, the coordinate accounts for its current rate of movement in 3D.
	 */
	public double getZ() {
		validateEnvironment();
		// While moving, z already holds the target; the current height is found by stepping back
		// along the Z speed for the time still remaining. Example: target z 10, zSpeed 2, rest 3
		// gives 4.
		if (motion == null || !motion.isMoving2()) return this.z;
		return z - motion.arrivalEvent.getRest() * ((Movement3D)motion).zSpeed;
	}

	@Override
	public void stop() {
		if (motion != null && motion.isMoving2()) {
			// Reads the interpolated position before the arrival event is reset, because after
			// reset the fields would be taken as the final position and the agent would jump to
			// the target.
			this.positionX = getX();
			this.positionY = getY();
			this.z = getZ();
			motion.arrivalEvent.reset();
		}
		// the rest of a path is dropped, so a later move arrives instead of resuming it
		if (motion != null)
			motion.waypoints = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}
	
	/**
	 * Places this agent instantly into a new position, stopping any current movement.
	 * @param x Target X coordinate.
	 * @param y Target Y coordinate.
	 * @param z Target Z coordinate.
	 * @see #setXY(double, double)
	 * @see #moveTo(double, double, double)
	 */
	public void jumpTo(double x, double y, double z) {
		validateEnvironment();
		// Stopping first freezes the position, so a pending arrival event cannot fire later for
		// the old move.
		stop();
		this.positionX = x;
		this.positionY = y;
		this.z = z;
	}

	@Override
	final void ensureMotionState() {
		// Creates the 3D motion state on first use; the casts to Movement3D elsewhere rely on this
		// class being the only one created here.
		if (motion==null) motion = new Movement3D();
	}

	/**
	 * {@inheritDoc}
	 * <p>Note that the destination's Z coordinate is assumed to be the agent's current Z position.</p> 
	 * @param x Destination X coordinate.
	 * @param y Destination Y coordinate.
	 * @see #moveTo(double, double, double)
	 */
	@Override
	@Deprecated
	public void moveTo(double x, double y) {
		moveTo(x, y, getZ());
	}
	
	/**
	 * Sets destination for the new move operation of this agent in 3D.
	 * <p>
	 * If the agent is currently moving, that move is stopped instantly.
	 * Then a new move operation is begun towards the specified location.
	 * <p>
	 * The movement takes the distance to the specified (x, y, z) point
	 * divided by this agent's speed.
	 * <p>
	 * If agent speed is 0, the call has no effect.
	 *
	 * @param x Destination X coordinate.
	 * @param y Destination Y coordinate.
	 * @param z Destination Z coordinate.
	 * @see #moveTo(double, double, double, Path3D)
	 * @see #moveTo(double, double)
	 * @see #moveToNearestAgent(Iterable)
	 */
	public void moveTo(double x, double y, double z) {
		validateEnvironment();
		stop();
		ensureMotionState();
		// With zero speed the duration would be infinite, so the call stops the agent and leaves
		// it where it is.
		if (motion.speed == 0) return;
		double distance = EngineHelpers.vectorLength3(x - positionX, y - positionY, z - this.z);
		double duration = distance / motion.speed;
		moveLinear(x, y, z, duration);
	}

	/**
	 * Sets destination and path for the new move operation of this agent.
	 * The destination's Z coordinate is the agent's current Z position.
	 * <p>
	 * If the agent is currently moving, that move is stopped instantly.
	 * Then the agent moves to the point of the path closest to it, along the path
	 * to the point of the path closest to the destination, and then to the destination.
	 * <p>
	 * If agent speed is 0, the call has no effect.
	 * 
	 * @param x Destination X coordinate.
	 * @param y Destination Y coordinate.
	 * @param path Path to follow
	 * 
	 * @see #moveTo(double, double, double, Path3D)
	 * @see #moveTo(double, double, double)
	 * @see #moveToNearestAgent(Iterable)
	 */
	@Deprecated
	public void moveTo(double x, double y, Path2D path) {
		moveAlongPath(x, y, getZ(), path);
	}
	
	/**
	 * Sets destination and path for the new move operation of this agent in 3D.
	 * <p>
	 * If the agent is currently moving, that move is stopped instantly.
	 * Then the agent moves to the point of the path closest to it, along the path
	 * to the point of the path closest to the destination, and then to the destination.
	 * <p>
	 * If agent speed is 0, the call has no effect.
	 * 
	 * @param x Destination X coordinate.
	 * @param y Destination Y coordinate.
	 * @param z Destination Z coordinate.
	 * @param path Path to follow
	 * @see #moveTo(double, double, double)
	 * @see #moveToNearestAgent(Iterable)
	 */
	public void moveTo(double x, double y, double z, Path3D path) {
		moveAlongPath(x, y, z, path);
	}

	@Override
	public void moveToNearestAgent(Iterable<? extends AgentContinuous> agents) {
		validateEnvironment();
		stop();
		AgentContinuous a = getNearestAgent(agents);
		if (a != null) {
			// A non-3D agent has no Z coordinate and is taken to lie at height 0.
			moveTo(a.getX(), a.getY(), a instanceof AgentContinuous3D ? ((AgentContinuous3D)a).getZ() : 0);
		}
	}
	
	private static final class ClosestPoint {
		double x;
		double y;
		double z;
		
		private ClosestPoint() {}
	}
	
	private void moveAlongPath(double x2, double y2, double z2, Path2D path) {
		validateEnvironment();
		stop();
		ensureMotionState();
		if (motion.speed == 0) return;

		// Find the closest point for every line
		final Path3D path3d = path instanceof Path3D ? (Path3D)path : null;

		final double x = path.getX();
		final double y = path.getY();
		final double z = path3d != null ? path3d.getZ() : z2;
		double min1 = Double.POSITIVE_INFINITY;
		double min2 = Double.POSITIVE_INFINITY;
		// Both indices stay -1 when the path has fewer than two points, and the waypoint building
		// below then reads point -1.
		int vid1 = -1;	// segment closest to the agent
		int vid2 = -1;	// segment closest to the destination
		final ClosestPoint cp = new ClosestPoint();
		for (int i = 0; i < path.getNPoints()-1; ++i) {
			nearestPointOnSegment(cp,
					x+path.getPointDx(i),
					y+path.getPointDy(i),
					z+(path3d != null ? path3d.getPointDz(i):0),
					x+path.getPointDx(i+1),
					y+path.getPointDy(i+1),
					z+(path3d != null ? path3d.getPointDz(i+1):0),
					this.positionX, this.positionY, this.z);

			final double d1;
			if ((d1 = EngineHelpers.vectorLength3(this.positionX-cp.x, this.positionY-cp.y, this.z-cp.z)) < min1) {
				min1 = d1;
				vid1 = i;
			}

			nearestPointOnSegment(cp,
					x+path.getPointDx(i),
					y+path.getPointDy(i),
					z+(path3d != null ? path3d.getPointDz(i):0),
					x+path.getPointDx(i+1),
					y+path.getPointDy(i+1),
					z+(path3d != null ? path3d.getPointDz(i+1):0),
					x2, y2, z2);

			final double d2;
			if ((d2 = EngineHelpers.vectorLength3(x2-cp.x, y2-cp.y, z2-cp.z)) < min2) {
				min2 = d2;
				vid2 = i;
			}
		}

		// Layout: the nearest point on the agent's segment, the path vertices lying between the
		// two segments, the nearest point on the destination's segment, then the destination.
		// Example: vid1 2 and vid2 5 give 6 points.
		final int nPoints = Math.abs(vid2-vid1) + 3;
		// Slot 0 holds the index of the next waypoint, followed by three floats (x, y, z) per
		// point.
		float[] waypoints = new float[1 + nPoints*3];

		// First point: the point of the path closest to the agent
		nearestPointOnSegment(cp, x+path.getPointDx(vid1), y+path.getPointDy(vid1), z+(path3d != null ? path3d.getPointDz(vid1):0),
				x+path.getPointDx(vid1+1), y+path.getPointDy(vid1+1), z+(path3d != null ? path3d.getPointDz(vid1+1):0), positionX, positionY, this.z);
		waypoints[1] = (float) cp.x;
		waypoints[2] = (float) cp.y;
		waypoints[3] = (float) cp.z;
		for (int i = 1; i < nPoints - 2; ++i) {
			final int i3 = i*3+1;
			// Walking forward takes vertices vid1+1 onward; walking backward starts at vid1
			// itself, because the segment's start vertex is the one nearer the destination.
			if (vid1 < vid2) {
				waypoints[i3] = (float)(x + path.getPointDx(vid1 + i));
				waypoints[i3+1] = (float)(y + path.getPointDy(vid1 + i));
				waypoints[i3+2] = (float)(z + (path3d != null ? path3d.getPointDz(vid1 + i) : 0));
			} else {
				waypoints[i3] = (float)(x + path.getPointDx(vid1 - i + 1));
				waypoints[i3+1] = (float)(y + path.getPointDy(vid1 - i + 1));
				waypoints[i3+2] = (float)(z + (path3d != null ? path3d.getPointDz(vid1 - i + 1) : 0));
			}
		}
		// Last points: the point of the path closest to the destination, then the destination itself
		nearestPointOnSegment(cp,
				x+path.getPointDx(vid2), y+path.getPointDy(vid2), z+(path3d != null ? path3d.getPointDz(vid2):0),
				x+path.getPointDx(vid2+1), y+path.getPointDy(vid2+1), z+(path3d != null ? path3d.getPointDz(vid2+1):0),
				x2, y2, z2);
		waypoints[waypoints.length-6] = (float) cp.x;
		waypoints[waypoints.length-5] = (float) cp.y;
		waypoints[waypoints.length-4] = (float) cp.z;
		waypoints[waypoints.length-3] = (float) x2;
		waypoints[waypoints.length-2] = (float) y2;
		waypoints[waypoints.length-1] = (float) z2;

		// Remove first point from waypoints if agent is already there
		// at most n - 1 shifts: when every point is the current one, the destination is kept
		for (int n = 1; n < nPoints && positionX == waypoints[1] && positionY == waypoints[2] && this.z == waypoints[3]; n++) {
			System.arraycopy(waypoints, 4, waypoints, 1, waypoints.length - 4);
		}

		// Count coincided points
		int coinc = 0;
		// Only consecutive equal points are counted; each duplicate removes three floats.
		for (int i = 0; i < nPoints - 1; ++i) {
			final int p = i*3+1;
			final int q = p + 3;
			if (waypoints[p] == waypoints[q] && waypoints[p+1] == waypoints[q+1]
					&& waypoints[p+2] == waypoints[q+2]) {
				++coinc;
			}
		}
		// Remove coincided points
		if (coinc > 0) {
			float[] temp = new float[waypoints.length - coinc*3];
			int count = 0;
			// Of each run of equal points the last one is kept, so the final destination always
			// survives.
			for (int i = 0; i < nPoints; ++i) {
				final int p = i*3+1;
				final int q = p + 3;
				if (i < nPoints - 1 && waypoints[p] == waypoints[q] && waypoints[p+1] == waypoints[q+1]
						&& waypoints[p+2] == waypoints[q+2]) {
					continue;
				}
				temp[count*3+1] = waypoints[p];
				temp[count*3+2] = waypoints[p+1];
				temp[count*3+3] = waypoints[p+2];
				++count;
			}
			waypoints = temp;
		}

		// Resets the cursor so that advanceWaypoint starts at the first point.
		waypoints[0] = 0;
		motion.waypoints = waypoints;
		advanceWaypoint();
	}

	private static ClosestPoint nearestPointOnSegment(ClosestPoint cp, double x0, double y0, double z0,
			double x1, double y1, double z1, double x, double y, double z) {
		final double dx = x1 - x0;
		final double dy = y1 - y0;
		final double dz = z1 - z0;
		final double dx0 = x - x0;
		final double dy0 = y - y0;
		final double dz0 = z - z0;
		// A zero-length segment gives NaN here; every comparison with d is then false, and the
		// result coordinates become NaN.
		final double segment = EngineHelpers.vectorLength3(dx, dy, dz);
		final double ux = dx / segment;
		final double uy = dy / segment;
		final double uz = dz / segment;
		// d is the projection of the point onto the segment direction, measured from (x0, y0, z0).
		// It is clamped to the segment ends below.
		final double d = dx0*ux + dy0*uy + dz0*uz;

		if (d <= 0) {
			cp.x = x0;
			cp.y = y0;
			cp.z = z0;
		} else if (d >= segment) {
			cp.x = x1;
			cp.y = y1;
			cp.z = z1;
		} else {
			cp.x = x0 + ux*d;
			cp.y = y0 + uy*d;
			cp.z = z0 + uz*d;
		}
		return cp;
	}

	@Override
	final boolean advanceWaypoint() {
		float[] wp = motion.waypoints;
		// Reads the cursor, then moves it past this point, so the next arrival goes on to the
		// following point. Example: cursor 2 gives index 7.
		int ip = 3*(int)wp[0] + 1;
		wp[0] += 1;

		// Past the last point: returns false to signal that the path is finished.
		if (ip >= wp.length) {
			return false;
		}

		double dt = EngineHelpers.vectorLength3(wp[ip] - positionX, wp[ip + 1] - positionY, wp[ip + 2] - this.z) / motion.speed;

		moveLinear(wp[ip], wp[ip + 1], wp[ip + 2], dt);
		return true;
	}

	private void moveLinear(double x, double y, double z, double dt) {
		final double dx = x - this.positionX;
		final double dy = y - this.positionY;
		final double dz = z - this.z;

		// The position fields take the target at once, and getX, getY and getZ interpolate back
		// from it using the remaining event time.
		this.positionX = x;
		this.positionY = y;
		this.z = z;

		// time dt to complete the movement
		if (dt == 0.0) {
			onArrival();
			return;
		}

		motion.velocityX = dx / dt;
		motion.velocityY = dy / dt;
		((Movement3D)motion).zSpeed = dz / dt;

		if (!motion.rotationFrozen) {
			motion.rotation = Math.atan2(motion.velocityY, motion.velocityX);

			double xy_dist = Math.hypot(motion.velocityX, motion.velocityY);
			((Movement3D)motion).verticalRotation = -Math.atan2(((Movement3D)motion).zSpeed, xy_dist);
		}

		if (motion.arrivalEvent == null) {
			motion.arrivalEvent = new ArrivalEvent(this);
		}

		motion.arrivalEvent.restart(dt);
	}

	/**
	 * Sets heading for this agent (rotation around Z axis); rotation is not frozen.
	 * 
	 * @param a Angle in <em>radians</em> to set the heading to.
	 * @see #setRotation(double, boolean) 
	 * @see #setRotation(double, double)
	 * @see #setRotation(double, double, boolean)
	 */
	public void setRotation(double a) {
		super.setRotation(a, false);
	}

	@Override
	public void setRotation(double rotation, boolean freeze) {
		super.setRotation(rotation, freeze);
	}

	/**
	 * Sets the heading and the vertical rotation angle of the agent; rotation is not frozen.
	 * 
	 * @param rotation Heading in radians
	 * @param verticalRotation Vertical angle in radians
	 * 
	 * @see #setRotation(double)
	 * @see #setRotation(double, boolean)
	 * @see #setRotation(double, double, boolean)
	 */
	public void setRotation(double rotation, double verticalRotation) {
		setRotation(rotation, verticalRotation, false);
	}
	
	/**
	 * Sets the heading and the vertical rotation angle of the agent, along with the "frozen" flag.
	 * 
	 * @param rotation Heading in radians
	 * @param verticalRotation Vertical angle in radians
	 * @param frozen Whether the rotation should not be changed automatically by movement.
	 * 
	 * @see #setRotation(double)
	 * @see #setRotation(double, boolean)
	 * @see #setRotation(double, double)
	 */
	public void setRotation(double rotation, double verticalRotation, boolean frozen) {
		setRotation(rotation, frozen);
		((Movement3D)motion).verticalRotation = verticalRotation;
	}

	@Override
	public double getRotation() {
		return super.getRotation();
	}

	public double getVerticalRotation() {
		validateEnvironment();
		if (motion == null)
			return 0.0;

		return ((Movement3D)motion).verticalRotation;
	}

	@Override
	final void replan() {
		if (motion.arrivalEvent != null && motion.arrivalEvent.isActive()) {
			double x = this.positionX;
			double y = this.positionY;
			double z = this.z;
			float[] path = motion.waypoints;
			// Re-issues the current target as a new move, so duration and velocity are recomputed
			// (for example after a speed change); the rest of a path is kept.
			stop();
			moveTo(x, y, z);
			if (motion.isMoving2() && motion.waypoints == null)
				motion.waypoints = path;
		}
	}

	public double getTargetZ() {
		this.validateEnvironment();
		return this.z;
	}

	/**
	 * Sets a new position for the agent in 3D.
	 *
	 * @param x new agent's X coordinate
	 * @param y new agent's Y coordinate
	 * @param z new agent's Z coordinate
	 *
	 * @see #jumpTo(double, double, double)
	 * @see #moveTo(double, double, double)
	 */
	public void setXYZ(double x, double y, double z) {
		validateEnvironment();
		this.positionX = x;
		this.positionY = y;
		this.z = z;
	}

	/**
	 * {@inheritDoc}
	 * <p>Note that in a {@link EnvironmentContinuous3D} environment,
	 * the resulting distance accounts for all 3 coordinates.</p>
	 */
	@Override
	public double distanceTo(Agent subject) {
		validateEnvironment();
		if (subject instanceof AgentContinuousGIS) {
			error(Messages.GIS_AGENT_NOT_ALLOWED);
		}
		return EngineHelpers.vectorLength3(((AgentContinuous)subject).getX()-getX(),
				((AgentContinuous)subject).getY()-getY(),
				(subject instanceof AgentContinuous3D ? ((AgentContinuous3D)subject).getZ() : 0)-getZ());
	}

	@Override
	final double distanceSquaredTo(Agent subject) {
		validateEnvironment();
		if (subject instanceof AgentContinuousGIS) {
			error(Messages.GIS_AGENT_NOT_ALLOWED);
		}
		final double dx = ((AgentContinuous)subject).getX()-getX();
		final double dy = ((AgentContinuous)subject).getY()-getY();
		final double dz = (subject instanceof AgentContinuous3D ? ((AgentContinuous3D)subject).getZ() : 0)-getZ();
		return dx*dx + dy*dy + dz*dz;
	}

	/**
	 * {@inheritDoc}<p>Note that the distance is calculated as a 2-dimensional distance and the elevation difference is not taken into consideration.</p>
	 */
	@Override
	@Deprecated
	public double distanceTo(double x, double y) {
		return super.distanceTo(x, y);
	}

	/**
	 * Returns the distance from this agent to the specified arbitrary 3D location.
	 * @param x x coordinate of the location.
	 * @param y y coordinate of the location.
	 * @param z z coordinate of the location.
	 */
	public double distanceTo(double x, double y, double z) {
		validateEnvironment();
		return EngineHelpers.vectorLength3(x-getX(), y-getY(), z-getZ());
	}

	@Override
	final void checkEnvironment(Environment<?> env) {
		if (env!=null && !(env instanceof EnvironmentContinuous3D)) {
			error(Messages.ENVIRONMENT_NOT_3D);
		}
	}

	@Override
	final void appendInfo(StringBuilder builder) {
		builder.append(Messages.X_LABEL).append(format(getX())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.Y_LABEL).append(format(getY())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.Z_LABEL).append(format(getZ())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.ROTATION_LABEL).append(format(getRotation())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.VERTICAL_ROTATION_LABEL).append(format(getVerticalRotation())).append(EngineHelpers.lineSeparator);
		builder.append(Messages.VELOCITY_LABEL).append(getVelocity()).append(EngineHelpers.lineSeparator);
		builder.append(Messages.TARGET_LABEL);

		if (motion != null && motion.isMoving2()) {
			builder.append(String.format(Messages.TARGET_3D_FORMAT,
					(motion.waypoints != null) ? format(motion.waypoints[motion.waypoints.length - 3]) : format(positionX),
					(motion.waypoints != null) ? format(motion.waypoints[motion.waypoints.length - 2]) : format(positionY),
					(motion.waypoints != null) ? format(motion.waypoints[motion.waypoints.length - 1]) : format(z)
					));
		} else {
			builder.append(Messages.NO_TARGET);
		}
		builder.append(EngineHelpers.lineSeparator);
	}

	static final class Movement3D extends AgentContinuous.MotionState {
		private static final long serialVersionUID = 249537222233597411L;

		double zSpeed;
		double verticalRotation;

		Movement3D() {}

		@Override
		final double remainingPathTime() {
			double len = 0.0;
			// Number of points stored after the cursor slot.
			int nPoints = (waypoints.length-1)/3;
			int cp;
			if ((cp = (int)waypoints[0]) < nPoints) {
				for (int i = cp; i < nPoints; ++i) {
					final int vi = i*3+1;
					// Adds each remaining leg from the previous point to this one, so the first
					// term covers the leg currently in progress. The result is divided by speed,
					// so it is a time rather than a length.
					len += EngineHelpers.vectorLength3(waypoints[vi]-waypoints[vi-3], waypoints[vi+1]-waypoints[vi-2], waypoints[vi+2]-waypoints[vi-1]);
				}
			}
			return len / speed;
		}
	}
}
