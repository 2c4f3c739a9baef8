package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public final class ModifiedNewtonSolver extends Corrector {

    public ModifiedNewtonSolver(ActiveObjectIntegrationManager man, int dim, int numberOfBlocks) {
        super(man, dim, numberOfBlocks);
    }

    @Override
    public final int integrate(double time, double time1, double[] ar2, double[] ar3, int combinatorialMonster, int numberOfEvents, double floor, double precision) {
        // Same settings as the plain Newton solver but allows up to five corrector iterations.
        // time and combinatorialMonster are ignored.
        mode = 0;
        flag = 1;
        maxIter = 5;
        int numberOfActions = solve(time1, ar2, ar3, numberOfEvents, floor, precision);
        return numberOfActions;
    }

    @Override
    public final String getName() {
        return "Modified_Newton";
    }
}
