package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public final class FastNewtonSolver extends Corrector {

    public FastNewtonSolver(ActiveObjectIntegrationManager man, int odeDim, int naeDim) {
        super(man, odeDim, naeDim);
    }

    @Override
    public final int integrate(double elapsedIn, double endTime, double[] y, double[] z, int istart, int solOut, double rtol, double atol) {
        // istart of exactly 1 selects mode 0, and any other value selects mode 1.
        // Allows up to ten corrector iterations.
        if (istart == 1) {
            mode = 0;
        } else {
            mode = 1;
        }

        flag = 1;
        maxIter = 10;
        int status = solve(endTime, y, z, solOut, rtol, atol);
        return status;
    }

    @Override
    public final String getName() {
        return "Fast_Newton";
    }
}
