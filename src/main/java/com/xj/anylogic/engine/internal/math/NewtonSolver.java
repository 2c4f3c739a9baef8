package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public final class NewtonSolver extends Corrector {

    public NewtonSolver(ActiveObjectIntegrationManager man, int dim, int numberOfBlocks) {
        super(man, dim, numberOfBlocks);
    }

    @Override
    public final int integrate(double time, double time1, double[] ar2, double[] ar3, int combinatorialMonster, int numberOfEvents, double floor, double precision) {
        // Allows a single corrector iteration. Only time1 is passed on; time and
        // combinatorialMonster are ignored.
        mode = 0;
        flag = 1;
        maxIter = 1;
        int numberOfActions = solve(time1, ar2, ar3, numberOfEvents, floor, precision);
        return numberOfActions;
    }
}
