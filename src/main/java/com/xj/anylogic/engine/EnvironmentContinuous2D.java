/*
 * Keeps a bounded rectangular continuous space for 2D agents and places the agents in it.
 * setupSpace clears the agents before storing the new width and height, and initAgent gives each
 * new agent a random position from owner.uniform over those bounds. applyLayout moves every
 * current agent according to the layout type: a random scatter, a grid, a ring of radius half the
 * shorter side, or that ring relaxed by spring forces along connections and then rescaled to fill
 * the space.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

public class EnvironmentContinuous2D extends EnvironmentContinuous<AgentContinuous2D> {
	private static final long serialVersionUID = 2909965707337454967L;

	public EnvironmentContinuous2D(ActiveObject owner) {
		super(owner);
	}

	@Deprecated
	public void setSpaceContinuous(double width, double height) {
		setupSpace(width, height);
	}

	public void setupSpace(double width, double height) {
		// Agents are cleared before the size check, so a call with a negative size still leaves
		// the space empty.
		clearAgents();
		if ((width < 0) || (height < 0)) {
			throw new RuntimeException(Messages.INVALID_SPACE_SIZE);
		}
		this.width = width;
		this.height = height;
	}

	public void setLayoutType(int type) {
		layoutType = type;
	}

	public int getLayoutType() {
		return layoutType;
	}

	public void applyLayout() {
		int n = size();
		// The ring layouts center on (radius, radius), so the circle touches the edges of the
		// shorter side; e.g. width 200 and height 100 give radius 50 centered at (50, 50).
		double radius = Math.min(width, height) / 2.0D;
		double x0;
		double y0;
		switch (layoutType) {
		case LAYOUT_USER_DEFINED: // none
			return;
		case LAYOUT_RANDOM: // random
			owner.prepareRandom();
			for (AgentContinuous2D agent : agents) {
				agent.stop();
				agent.positionX = owner.uniform(width);
				agent.positionY = owner.uniform(height);
			}
			return;
		case LAYOUT_ARRANGED: { // grid
			// Rows and columns follow the aspect ratio so cells come out roughly square; e.g. n =
			// 10, width 200, height 100 gives rows = (int) sqrt(5) = 2 and cols = (int) sqrt(20) =
			// 4.
			int rows = (int) Math.sqrt(n * (height / width));
			int cols = (int) Math.sqrt(n * (width / height));
			// When rows*cols is short of n, the code grows the one dimension that alone suffices,
			// or the one with the smaller product if both suffice, or else both; in the example
			// 2*4 = 8 < 10, both 3*4 = 12 and 2*5 = 10 suffice, and 12 is not less than 10, so
			// cols becomes 5.
			if (rows * cols < n) {
				if (((rows + 1) * cols >= n) && (rows * (cols + 1) < n)) {
					rows++;
				} else if (((rows + 1) * cols < n) && (rows * (cols + 1) >= n)) {
					cols++;
				} else if (((rows + 1) * cols >= n) && (rows * (cols + 1) >= n)) {
					if ((rows + 1) * cols < rows * (cols + 1)) {
						rows++;
					} else {
						cols++;
					}
				} else {
					rows++;
					cols++;
				}
			}
			// Spacing puts the first and last columns and rows on the space edges, e.g. width 200
			// with 5 columns gives dx = 50; a single column or row gets spacing 0 rather than a
			// division by zero.
			double dx = cols == 1 ? 0.0D : width / (cols - 1);
			double dy = rows == 1 ? 0.0D : height / (rows - 1);
			int i = 0;
			for (AgentContinuous2D agent : agents) {
				agent.stop();
				// Agents fill the grid row by row in iteration order, with index i in column i %
				// cols and row i / cols.
				agent.positionX = i % cols * dx;
				agent.positionY = i / cols * dy;
				i++;
			}
			return;
		}
		case LAYOUT_RING: { // circle
			x0 = radius;
			y0 = radius;
			int i = 0;
			for (AgentContinuous2D agent : agents) {
				agent.stop();
				// Agent i sits at angle 2*pi*i/n, so the n agents are spaced evenly around the
				// full circle.
				agent.positionX = (x0 + radius * Math.cos(2 * i * Math.PI / n));
				agent.positionY = (y0 + radius * Math.sin(2 * i * Math.PI / n));
				i++;
			}
			return;
		}
		case LAYOUT_SPRING_MASS: { // spring force, starting from a circle
			x0 = radius;
			y0 = radius;
			int i = 0;
			for (AgentContinuous2D agent : agents) {
				agent.stop();
				agent.positionX = (x0 + radius * Math.cos(2 * i * Math.PI / n));
				agent.positionY = (y0 + radius * Math.sin(2 * i * Math.PI / n));
				i++;
			}
			// Force and velocity slots are indexed by each agent's place in iteration order, so
			// every loop below must walk the agents in that same order.
			double[] fx = new double[n];
			double[] fy = new double[n];
			double[] vx = new double[n];
			double[] vy = new double[n];
			// Rest length and repulsion range scale with the radius; e.g. radius 50 gives rest
			// length 6.25 and repulsion only within 3.125.
			double recomLen = radius / 8.0D;
			double epsilon = radius / 16.0D;
			double springCoeff = 0.03D;
			double repulsionCoeff = 0.08D;
			double damping = 0.5D;
			int iterations = 10;
			double minx = Double.POSITIVE_INFINITY, maxx = Double.NEGATIVE_INFINITY, miny = Double.POSITIVE_INFINITY, maxy = Double.NEGATIVE_INFINITY;
			for (int iteration = 0; iteration < iterations; iteration++) {
				// spring forces along connections
				int springIndex = 0;
				for (AgentContinuous2D agent : agents) {
					fx[springIndex] = 0.0D;
					fy[springIndex] = 0.0D;
					if (agent.getConnectionsNumber() > 0) {
						for (Agent an : agent.getConnections()) {
							if ((an instanceof AgentContinuous2D)) {
								AgentContinuous2D aspring = (AgentContinuous2D) an;
								double xd = agent.positionX - aspring.positionX;
								double yd = agent.positionY - aspring.positionY;
								double d = agent.distanceTo(an);
								// hd is positive when the pair is closer than the rest length,
								// which pushes the agent away from its neighbor along (xd/d,
								// yd/d), and negative when farther, which pulls it in.
								double hd = recomLen - d;
								double F = springCoeff * hd;
								fx[springIndex] += xd * F / d;
								fy[springIndex] += yd * F / d;
							}
						}
					}
					springIndex++;
				}
				// repulsion between agents that are close to each other
				int repulsionIndex = 0;
				for (AgentContinuous2D agent1 : agents) {
					for (AgentContinuous2D agent2 : agents) {
						if (agent1 != agent2) {
							double xd = agent1.positionX - agent2.positionX;
							double yd = agent1.positionY - agent2.positionY;
							double d = agent1.distanceTo(agent2);
							// Only pairs within epsilon repel; the force stays at repulsionCoeff
							// while d is at most 1 and falls with d squared beyond that.
							if (d > epsilon) {
								continue;
							}
							double F = repulsionCoeff / Math.max(1.0D, d * d);
							fx[repulsionIndex] += xd * F / d;
							fy[repulsionIndex] += yd * F / d;
						}
					}
					repulsionIndex++;
				}
				for (int q = 0; q < n; q++) {
					// With damping 0.5, each step keeps half of the previous velocity and adds the
					// current force.
					vx[q] += fx[q] - vx[q] * damping;
					vy[q] += fy[q] - vy[q] * damping;
				}
				// The bounds are reset on each iteration, so after the loop they hold the extent
				// of the final positions only.
				minx = Double.POSITIVE_INFINITY;
				maxx = Double.NEGATIVE_INFINITY;
				miny = Double.POSITIVE_INFINITY;
				maxy = Double.NEGATIVE_INFINITY;
				int moveIndex = 0;
				for (AgentContinuous2D agent1 : agents) {
					double x = agent1.positionX + vx[moveIndex];
					double y = agent1.positionY + vy[moveIndex];
					agent1.positionX = x;
					agent1.positionY = y;
					if (x < minx)
						minx = x;
					if (x > maxx)
						maxx = x;
					if (y < miny)
						miny = y;
					if (y > maxy)
						maxy = y;
					moveIndex++;
				}
			}
			// scale the result into the space bounds
			double wd = maxx == minx ? 0.0D : width / (maxx - minx);
			double hd = maxy == miny ? 0.0D : height / (maxy - miny);
			// Each axis is stretched linearly so that the extreme agents land on 0 and on the full
			// width or height; if all agents share a coordinate, the scale is 0 and they all land
			// on 0.
			for (AgentContinuous2D agent1 : agents) {
				agent1.positionX = ((agent1.positionX - minx) * wd);
				agent1.positionY = ((agent1.positionY - miny) * hd);
			}
			return;
		}
		}
		// This is reached only when layoutType matches no case, since every case returns.
		owner.error(Messages.UNKNOWN_LAYOUT_TYPE);
	}

	@Override
	public String formatSpaceType() {
		return Messages.SPACE_TYPE_2D;
	}

	@Override
	final void appendDescription(StringBuilder sb) {
		super.appendDescription(sb);
		// The layout type line is appended after the base class's description.
		sb.append(Messages.LAYOUT_TYPE_LABEL).append(layoutTypeToString(layoutType)).append(EngineHelpers.lineSeparator);
	}

	@Override
	final void initAgent(Agent agent) {
		AgentContinuous2D agent2D = (AgentContinuous2D) agent;
		super.initAgent(agent2D);

		agent2D.positionX = owner.uniform(width);
		agent2D.positionY = owner.uniform(height);
	}

	private void placeAgentRandomly(AgentContinuous2D agent2D) {
		super.initAgent(agent2D);

		agent2D.positionX = owner.uniform(width);
		agent2D.positionY = owner.uniform(height);
	}
}
