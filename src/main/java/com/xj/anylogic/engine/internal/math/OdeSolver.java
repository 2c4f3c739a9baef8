/*
 * Base type for the engine's ODE solvers. It keeps the integration manager passed to the
 * constructor and declares integrate, getName and getStatusName for subclasses to provide. It also
 * holds static mode, iteration-limit, flag and negative error-code constants, which the static
 * initializer fills in once.
 */
package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public abstract class OdeSolver {

    public double elapsed = 0.0D;
    public static final double tolerance;
    private static int modeNewton;
    private static int modeNone;
    private static int maxIterDefault;
    private static int maxIterReduced;
    private static int maxIterMinimum;
    private static int flagSet;
    private static int flagClear;
    private static int errorNoProgress;
    private static int errorBadInput;
    private static int errorSingular;
    private static int errorLimit;
    private static int errorStep;
    private static int errorOverflow;
    private static int errorTimeout;
    private static int errorAborted;
    protected ActiveObjectIntegrationManager manager = null;

    public OdeSolver(ActiveObjectIntegrationManager mngr) {
        manager = mngr;
    }

    /**
     * The default does no work and reports status 0; subclasses override it to run their own step.
     */
    public int integrate(double elapsedIn, double endTime, double[] y, double[] z, int istart, int solOut, double rtol, double atol) {
        return 0;
    }

    public abstract String getName();

    public abstract String getStatusName(int status);

    private static double defaultTolerance() {
        return MachineConstants.epsilon;
    }

    static {
        // The shared tolerance equals the machine epsilon, the same value defaultTolerance
        // returns.
        tolerance = MachineConstants.epsilon;
        modeNewton = 1;
        modeNone = 0;
        maxIterDefault = 25;
        maxIterReduced = 23;
        maxIterMinimum = 22;
        flagSet = 1;
        flagClear = 0;
        errorNoProgress = -1;
        errorBadInput = -2;
        errorSingular = -3;
        errorLimit = -4;
        errorStep = -5;
        errorOverflow = -6;
        errorTimeout = -7;
        errorAborted = -8;
    }
}
