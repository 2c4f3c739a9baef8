/*
 * Keeps a continuous box-shaped space for 3D agents. setupSpace clears the agents and stores
 * width, height and a vertical extent, and initAgent places each new agent at random coordinates
 * across all three, drawing z over zHeight.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

public class EnvironmentContinuous3D extends EnvironmentContinuous<AgentContinuous3D> {
	private static final long serialVersionUID = 2909965707337454967L;
	private double zHeight;

	public EnvironmentContinuous3D(ActiveObject owner) {
		super(owner);
	}

	public void setupSpace(double width, double height, double zHeight) {
		clearAgents();
		// Only width and height are tested for negative values; zHeight is stored as given.
		if ((width < 0) || (height < 0)) {
			throw new RuntimeException(Messages.INVALID_SPACE_SIZE);
		}
		this.width = width;
		this.height = height;
		this.zHeight = zHeight;
	}

	public double getZHeight() {
		return this.zHeight;
	}

	@Override
	public String formatSpaceType() {
		return Messages.SPACE_TYPE_3D;
	}

	@Override
	final void initAgent(Agent agent) {
		AgentContinuous3D agent3D = (AgentContinuous3D) agent;
		super.initAgent(agent3D);

		agent3D.positionX = owner.uniform(width);
		agent3D.positionY = owner.uniform(height);
		agent3D.z = owner.uniform(this.zHeight);
	}

	private void placeAgentRandomly(AgentContinuous3D agent3D) {
		super.initAgent(agent3D);

		agent3D.positionX = owner.uniform(width);
		agent3D.positionY = owner.uniform(height);
		agent3D.z = owner.uniform(this.zHeight);
	}
}
