package com.xj.anylogic.engine.internal.math;

/**
 * Sign helpers; unlike Math.signum, sign returns 0 for NaN inputs
 */
public final class SignUtil {    
    /**
     * Returns exactly 1, -1 or 0; NaN fails both comparisons and gives 0.
     */
    public static double sign(double val) {
        return (val>0 ? 1 : (val < 0 ? -1 : 0));
    }
    
    /**
     * A sign of -0.0 counts as non-negative here and gives a positive result.
     */
    public static double copySign(double magnitude, double sign) {
    	return (sign >= 0.0) ? Math.abs(magnitude) : -Math.abs(magnitude);
    }
}
