package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * An agent capable of moving between points in 2D environments
 *
 */
public class AgentContinuous2D extends AgentContinuous {

	private static final long serialVersionUID = -6898122175452511809L;

	/**
	 * Constructs a new agent in the given engine.
	 * 
	 * @param engine
	 *            The model engine
	 */
	public AgentContinuous2D(Engine engine, ActiveObject xjalObject, ActiveObjectCollection<?> container) {
		super(engine, xjalObject, container);
	}

	@Override
	final void validateEnvironment() {
	}

	@Override
	final void checkEnvironment(Environment<?> environment) {
		// A null environment is accepted; any environment that is not 2D is an error.
		if( environment != null && !(environment instanceof EnvironmentContinuous2D) )
			error(Messages.WRONG_ENVIRONMENT_TYPE);
	}

	@Override
	public EnvironmentContinuous2D getEnvironment() {
		return (EnvironmentContinuous2D) super.getEnvironment();
	}

	public void connectTo(final AgentContinuous2D agent) {
		super.connect(agent);
	}

	@Override
	public AgentContinuous2D getConnectedAgent(int index) {
		return (AgentContinuous2D) super.getConnectedAgent(index);
	}

	@Override
	public LinkedList<AgentContinuous2D> getConnections() {
		return (LinkedList<com.xj.anylogic.engine.AgentContinuous2D>) super
				.getConnections();
	}

	/**
	 * Delivers the given message to the recipient immediately, no scheduling
	 * of future event
	 * 
	 * @param message
	 *            the message to send
	 * @param recipient
	 *            the recipient of the message
	 * @see #onReceive(Object, AgentContinuous2D)
	 */
	public void deliver(final Object message, final AgentContinuous2D recipient) {
		recipient.handleMessage(message, this);
	}

	/**
	 * Creates a zero-delay event that delivers the message to the recipient,
	 * whose {@link #onReceive(Object, AgentContinuous2D) onReceive()} is
	 * called at the event.
	 * 
	 * @param message
	 *            The payload of the message being sent
	 * @param recipient
	 *            The recipient of the message
	 * @see #onReceive(Object, AgentContinuous2D)
	 */
	public void send(final Object message, final AgentContinuous2D recipient) {
		super.sendDirect(message, recipient);
	}

	@Override
	final void handleMessage(Object message, Agent sender) {
		// The sender is cast to the 2D type; receive() passes null, which reaches onReceive as
		// null.
		onReceive(message, (AgentContinuous2D) sender);
		super.handleMessage(message, sender);
	}

	public void onReceive(Object message, AgentContinuous2D sender) {
	}

	@Override
	public double distanceTo(Agent agent) {
		// Mixed 2D/3D distances are handled by the 3D side.
		if( agent instanceof AgentContinuous3D )
			return ((AgentContinuous3D) agent).distanceTo(this);
		if( !(agent instanceof AgentContinuous2D) )
			error(Messages.WRONG_AGENT_TYPE);
		return (Math.hypot(((AgentContinuous2D) agent).getX() - getX(),
				((AgentContinuous2D) agent).getY() - getY()));
	}

	@Override
	/* package */double distanceSquaredTo(Agent agent) {
		if( agent instanceof AgentContinuous3D )
			return ((AgentContinuous3D) agent).distanceSquaredTo(this);
		if( !(agent instanceof AgentContinuous2D) )
			error(Messages.WRONG_AGENT_TYPE);
		final double dx = ((AgentContinuous2D) agent).getX() - getX();
		final double dy = ((AgentContinuous2D) agent).getY() - getY();
		return dx * dx + dy * dy;
	}

	/**
	 * Returns the Euclidean distance between this agent and the given
	 * coordinates
	 * 
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @return distance from this agent to the point
	 */
	@Override
	public double distanceTo(final double x, final double y) {
		return super.distanceTo(x, y);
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
	 * @see #moveTo(double, double)
	 */
	@Override
	public void setXY(double newX, double newY) {
		super.setXY(newX, newY);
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
	@Override
	public void jumpTo(double newX, double newY) {
		super.jumpTo(newX, newY);
	}

	/**
	 * Starts agent movement to the given coordinates with the current agent
	 * velocity. Returns immediately; {@link #onArrival() onArrival()} is
	 * called when the agent arrives.
	 * 
	 * @param newX
	 *            the x coordinate of destination point
	 * @param newY
	 *            the y coordinate of destination point
	 * @see #moveToNearestAgent(Iterable)
	 * @see #onArrival()
	 */
	@Override
	public void moveTo(final double newX, final double newY) {
		super.moveTo(newX, newY);
	}

	/**
	 * Moves the agent to the given coordinates following the given path: the
	 * agent first goes to the nearest point of the path, follows the path to
	 * the point nearest to the destination and then goes to the destination.
	 * 
	 * @param newX
	 *            x coordinate of destination point
	 * @param newY
	 *            y coordinate of destination point
	 * @param path
	 *            the path to follow
	 * @see #stop()
	 */
	public void moveTo(double newX,	double newY, final Path2D path) {
		stop();
		ensureMotionState();
		if( motion.speed == 0 )
			return;// can't move with zero speed
		double pathX = path.getX();
		double pathY = path.getY();
		double distToPath;
		// distance to the path elements from the current and desired location
		double minDistCurrentPath = Double.POSITIVE_INFINITY;
		double minDistDesiredPath = Double.POSITIVE_INFINITY;
		// path element indexes closest to current location and desired location
		int currPathElementIndex = -1;
		int desPathElementIndex = -1;
		// local auxiliary variables
		Point2D.Double p = new Point2D.Double();
		// A path with n points has n - 1 segments.
		int nPathElements = path.getNPoints() - 1;
		// Finds the segment nearest to the agent and the segment nearest to the destination. On a
		// tie the earlier segment is kept.
		for( int i = 0; i < nPathElements; i++ ) {
			// find the path segment closest to the current point of the agent
			closestPointOnSegment(p, pathX + path.getPointDx(i), pathY
					+ path.getPointDy(i), pathX + path.getPointDx(i + 1), pathY
					+ path.getPointDy(i + 1), positionX, positionY); // closest_to_me
			if( (distToPath = Math.hypot(positionX - p.x, positionY
					- p.y)) < minDistCurrentPath ) {
				minDistCurrentPath = distToPath;
				currPathElementIndex = i;
			}
			// now, do the same for the desired point
			closestPointOnSegment(p, pathX + path.getPointDx(i), pathY
					+ path.getPointDy(i), pathX + path.getPointDx(i + 1), pathY
					+ path.getPointDy(i + 1), newX, newY); // closest_to_desired
			if( (distToPath = Math.hypot(newX - p.x, newY
					- p.y)) < minDistDesiredPath ) {
				minDistDesiredPath = distToPath;
				desPathElementIndex = i;
			}
		}
		// The route consists of the entry point on the path, the path vertices
		// between the two closest segments, the exit point on the path and the
		// final destination
		int nPathWaypoints = Math.abs(desPathElementIndex - currPathElementIndex) + 3;
		float[] waypoints = new float[2 * nPathWaypoints + 1];
		/*
		 * store the entry point on the path
		 */
		Point2D.Double cur = p;
		closestPointOnSegment(cur, pathX + path.getPointDx(currPathElementIndex), 
				pathY + path.getPointDy(currPathElementIndex),
				pathX + path.getPointDx(currPathElementIndex + 1), 
				pathY + path.getPointDy(currPathElementIndex + 1),
				positionX, positionY);
		waypoints[1] = (float) cur.x;
		waypoints[2] = (float) cur.y;
		/*
		 * store all the path vertex points
		 */
		for( int w = 1; w < nPathWaypoints - 2; w++ ) {
			// Going forward, the vertices are the end points of the segments that follow. Going
			// backward, they are the start points of the current segment and the segments before
			// it.
			if( currPathElementIndex < desPathElementIndex ) {
				waypoints[1 + 2 * w] = (float) (pathX + path.getPointDx(currPathElementIndex + w));
				waypoints[2 + 2 * w] = (float) (pathY + path.getPointDy(currPathElementIndex + w));
			} else {
				waypoints[1 + 2 * w] = (float) (pathX + path.getPointDx(currPathElementIndex - w + 1));
				waypoints[2 + 2 * w] = (float) (pathY + path.getPointDy(currPathElementIndex - w + 1));
			}
		}
		/*
		 * store the exit point on the path and the final destination point
		 */
		Point2D.Double dest = p;
		closestPointOnSegment(dest, pathX + path.getPointDx(desPathElementIndex), 
				pathY + path.getPointDy(desPathElementIndex),
				pathX + path.getPointDx(desPathElementIndex + 1), 
				pathY + path.getPointDy(desPathElementIndex + 1),
				newX, newY);
		waypoints[waypoints.length - 4] = (float) dest.x;
		waypoints[waypoints.length - 3] = (float) dest.y;
		waypoints[waypoints.length - 2] = (float) newX;
		waypoints[waypoints.length - 1] = (float) newY;
		/*
		 * 	Remove duplicate points 
		 */
		// at most n - 1 shifts: when every point is the current one, the destination is kept
		for( int n = 1; n < nPathWaypoints && positionX == waypoints[1] && positionY == waypoints[2]; n++ ) {
			System.arraycopy(waypoints, 3, waypoints, 1, waypoints.length - 3);
		}
		int duplicates = 0;
		// Counts pairs of equal neighbors, such as an entry point that falls on a vertex.
		for( int w = 0; w < nPathWaypoints - 1; w++ )
			if( waypoints[1 + 2 * w] == waypoints[1 + 2 * (w 
					+ 1)] && waypoints[1 + 2 * w + 1] == waypoints[1 + 2
					* (w + 1) + 1]) 
				duplicates++;

		if( duplicates > 0 ) {
			float[] cleanedWaypoints = new float[waypoints.length - 2 * duplicates];
			int w2 = 0;
			for( int w = 0; w < nPathWaypoints; w++ )
				if( w == nPathWaypoints - 1 || waypoints[1 + 2 * w] != waypoints[1 + 2 * (w 
						+ 1)] || waypoints[1 + 2 * w + 1] != waypoints[1 + 2 * (w + 1)
						+ 1]) {
					cleanedWaypoints[1 + 2 * w2] = waypoints[1 + 2 * w];
					cleanedWaypoints[1 + 2 * w2 + 1] = waypoints[1 + 2 * w + 1];
					w2++;
				}
			waypoints = cleanedWaypoints;
		}
		// set waypoints and start moving
		waypoints[0] = 0;
		motion.waypoints = waypoints;
		advanceWaypoint();
	}

	/**
	 * Sets an absolute rotation angle for the agent
	 * 
	 * @param deg
	 *            rotation angle to be set
	 * @see #getRotation()
	 */
	public void setRotation(double deg) {
		super.setRotation(deg, false);
	}

	@Override
	public void setRotation(double deg, boolean freeze) {
		super.setRotation(deg, freeze);
	}

	/**
	 * Calculates the nearest point on the infinite line which passes two
	 * points denoted by (x0, y0), (x1, y1), from the point denoted by (x2, y2).
	 * The result is stored in the given point, which is returned.
	 */
	private static Point2D.Double projectOntoLine(Point2D.Double ret, double x0, double y0, double x1,
	          double y1, double x2, double y2)
	  {
	 
	    // The line is written as ky*x + kx*y + m0 = 0. The foot of the perpendicular from (x2, y2)
	    // comes from solving this with the perpendicular line through that point.
	    double ky = y1 - y0;
	    double kx = x0 - x1;
	    double m0 = x1*y0 - x0*y1;
	    double m1 = ky*y2 - kx*x2;
	 
	    // If the two points are equal, the sum is zero and the result is not finite.
	    double inv_k = 1.0 / (
	      ky*ky + kx*kx);
	 
	    ret.x = -( ky*m0 + kx*m1) * inv_k;
	    ret.y = (-kx*m0 + ky*m1) * inv_k;
	 
	    return ret;
	  }
	
	/**
	 * Checks whether the given point of the line through (x0, y0), (x1, y1)
	 * lies between these two points
	 */
	private static boolean isWithinSegment(Point2D.Double p, double x0, double y0, double x1,
	          double y1)
	  {
	    // The point is tested along the axis with the larger extent, so a segment that is almost
	    // vertical or horizontal is still judged on its longer side.
	    if( Math.abs(x1 - x0) > Math.abs(y1 - y0) )// case with horizontal line
	    {
	      if( x1 >= x0 && x1 >= p.x && p.x >= x0 )
	        return true;
	      if( x1 < x0 && x0 >= p.x && p.x >= x1 )
	        return true;
	      return false;
	    } else // case with vertical line
	    {
	      if( y1 >= y0 && y1 >= p.y && p.y >= y0 )
	        return true;
	      if( y1 < y0 && y0 >= p.y && p.y >= y1 )
	        return true;
	      return false;
	    }
	  }

	/**
	 * Return the nearest point on the segment (x0, y0) - (x1, y1) to the point
	 * (x2, y2). The result is stored in the given point, which is returned.
	 */
	private static Point2D.Double closestPointOnSegment(Point2D.Double ret, double x0, double y0, double x1,
	          double y1, double x2, double y2)
	  {
	    projectOntoLine(ret, x0, y0, x1, y1, x2, y2);// nearest point on infinite line

	    // A projection that falls outside the segment is replaced by the nearer endpoint.
	    if( !isWithinSegment(ret, x0, y0, x1, y1) ) {
	      if( Math.hypot(x0 - x2, y0 - y2) < Math.hypot(x1 - x2, y1 - y2) ) {
	        ret.x = x0;
	        ret.y = y0;
	      } else {
	        ret.x = x1;
	        ret.y = y1;
	      }
	    }
	    return ret;
	  }
}
