package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public final class ModifiedNewtonSolver extends Corrector {

    public ModifiedNewtonSolver(ActiveObjectIntegrationManager man, int odeDim, int naeDim) {
        super(man, odeDim, naeDim);
    }

    @Override
    public final int integrate(double elapsedIn, double endTime, double[] y, double[] z, int istart, int solOut, double rtol, double atol) {
        // Same settings as the plain Newton solver but allows up to five corrector iterations.
        // elapsedIn and istart are ignored.
        mode = 0;
        flag = 1;
        maxIter = 5;
        int status = solve(endTime, y, z, solOut, rtol, atol);
        return status;
    }

    @Override
    public final String getName() {
        return "Modified_Newton";
    }
}
