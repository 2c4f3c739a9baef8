package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;

/**
 * Base class for continuous space environments.<br><br>
 * It is not possible to create an object of this class directly.
 * @param <T> type of agents, should be subclass of {@link AgentContinuous}
 */
public abstract class EnvironmentContinuous<T extends AgentContinuous> extends Environment<T> {

    private static final long serialVersionUID = 5861010054496576406L;
    private double connectionRange = 50.;

    EnvironmentContinuous(ActiveObject owner) {
        super(owner);
    }

    @Override
    @Deprecated
    public int getSpaceType() {
        return SPACE_CONTINUOUS_2D;
    }

    public void setNetworkAllInRange(double connectionRange) {
        if (connectionRange < 0)
            throw new RuntimeException(Messages.NEGATIVE_CONNECTION_RANGE);
        networkType = NETWORK_ALL_IN_RANGE;
        this.connectionRange = connectionRange;
    }

    public double getConnectionRange() {
        return connectionRange;
    }

    @Override
    void connectInRange() {
        int i = 0;
        // Comparing squared distances avoids a square root; the default range of 50 gives 2500.
        double sqrRange = connectionRange * connectionRange;
        for (T a1 : agents) {
            // connect the agent to all agents lying in range it
            Iterator<T> iter = agents.iterator();
            // skip agents up to and including the current one
            for (int j = 0; j <= i; j++)
                iter.next();
            // Only agents after a1 are tested, so each pair is checked once.
            while (iter.hasNext()) {
                T a2 = iter.next();
	            double distance = a1.distanceSquaredTo(a2);
                // Strict comparison: agents exactly at the range are not linked, and a zero range
                // links none.
                if (distance < sqrRange) {
                    a1.connect(a2);
                }
            }
            ++i;
        }
    }

    @Override
    final String describeNetwork() {
        if (networkType == NETWORK_ALL_IN_RANGE)
            return String.format(Messages.NETWORK_ALL_IN_RANGE_FORMAT, Utilities.format(connectionRange) + (this instanceof EnvironmentContinuousGIS ? Messages.GIS_RANGE_SUFFIX : ""));
        else
            return super.describeNetwork();
    }
}
