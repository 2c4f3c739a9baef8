package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public final class NewtonSolver extends Corrector {

    public NewtonSolver(ActiveObjectIntegrationManager man, int odeDim, int naeDim) {
        super(man, odeDim, naeDim);
    }

    @Override
    public final int integrate(double elapsedIn, double endTime, double[] y, double[] z, int istart, int solOut, double rtol, double atol) {
        // Allows a single corrector iteration. Only endTime is passed on; elapsedIn and
        // istart are ignored.
        mode = 0;
        flag = 1;
        maxIter = 1;
        int status = solve(endTime, y, z, solOut, rtol, atol);
        return status;
    }
}
