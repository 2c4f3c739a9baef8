package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public final class FastNewtonSolver extends Corrector {

    public FastNewtonSolver(ActiveObjectIntegrationManager man, int dim, int numberOfBlocks) {
        super(man, dim, numberOfBlocks);
    }

    @Override
    public final int integrate(double time, double time1, double[] ar2, double[] ar3, int combinatorialMonster, int numberOfEvents, double floor, double precision) {
        // combinatorialMonster of exactly 1 selects mode 0, and any other value selects mode 1.
        // Allows up to ten corrector iterations.
        if (combinatorialMonster == 1) {
            mode = 0;
        } else {
            mode = 1;
        }

        flag = 1;
        maxIter = 10;
        int numberOfActions = solve(time1, ar2, ar3, numberOfEvents, floor, precision);
        return numberOfActions;
    }

    @Override
    public final String getName() {
        return "Fast_Newton";
    }
}
