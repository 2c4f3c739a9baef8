/*
 * Keeps a continuous space for GIS agents tied to a map, with width 360 and height 180 fixed at
 * construction. setupSpace clears the agents before storing the map, initAgent places new agents
 * with x in -180..180 and y in -70..70, and connectInRange links each pair closer than the
 * connection range.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;

public class EnvironmentContinuousGIS extends EnvironmentContinuous<AgentContinuousGIS> {
	private static final long serialVersionUID = 99493685254965271L;

	AbstractShapeGISMap gisMap = null;

	public EnvironmentContinuousGIS(ActiveObject owner) {
		super(owner);

		this.width = 360.0D;
		this.height = 180.0D;
	}

	@Deprecated
	public void setSpaceContinuous(AbstractShapeGISMap map) {
		setupSpace(map);
	}

	public void setupSpace(AbstractShapeGISMap map) {
		// The null test comes before clearAgents, so a rejected call leaves the agents in place.
		if (map == null) {
			throw new IllegalArgumentException(Messages.NULL_GIS_MAP);
		}

		clearAgents();
		this.gisMap = map;
	}

	public AbstractShapeGISMap getGISMap() {
		return this.gisMap;
	}

	@Override
	public String formatSpaceType() {
		return Messages.SPACE_TYPE_GIS;
	}

	@Override
	final void connectInRange() {
		int i = 0;
		double connRange = getConnectionRange();
		for (AgentContinuousGIS agent1 : this.agents) {
			// only look at agents after the current one
			Iterator<AgentContinuousGIS> iter2 = this.agents.iterator();
			// This skips past agent1 itself, so each unordered pair is tested once: with A, B and
			// C, A is tested against B and C, and B against C.
			for (int j = 0; j <= i; j++) {
				iter2.next();
			}
			while (iter2.hasNext()) {
				AgentContinuousGIS agent2 = iter2.next();
				if (agent1.distanceTo(agent2) < connRange) {
					agent1.connectTo(agent2);
				}
			}
			i++;
		}
	}

	@Override
	final void initAgent(Agent agent) {
		AgentContinuousGIS agentGIS = (AgentContinuousGIS) agent;
		super.initAgent(agentGIS);

		agentGIS.positionX = owner.uniform(-180.0D, 180.0D);
		agentGIS.positionY = owner.uniform(-70.0D, 70.0D);
	}

	private void placeAgentRandomly(AgentContinuousGIS agentGIS) {
		super.initAgent(agentGIS);

		agentGIS.positionX = owner.uniform(-180.0D, 180.0D);
		agentGIS.positionY = owner.uniform(-70.0D, 70.0D);
	}
}
