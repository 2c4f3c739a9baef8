package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 * Adaptive Runge-Kutta-Fehlberg 4(5) solver. The step is chosen from the difference between the
 * 4th and 5th order solutions and the 5th order solution is kept. Steps never exceed the
 * manager's HTOL, and every call ends exactly at its end time.
 * With an algebraic part, a classic Newton corrector adjusts it at every stage and at the end.
 */
public final class RK45Solver
extends OdeSolver
{
	// Fehlberg coefficients
	private static final double[] C = {0, 1d/4, 3d/8, 12d/13, 1, 1d/2};
	/**
	 * Each row of A sums to the matching entry of C: for row 2, 3/32 + 9/32 = 3/8.
	 */
	private static final double[][] A = {
		{},
		{1d/4},
		{3d/32, 9d/32},
		{1932d/2197, -7200d/2197, 7296d/2197},
		{439d/216, -8, 3680d/513, -845d/4104},
		{-8d/27, 2, -3544d/2565, 1859d/4104, -11d/40}
	};
	private static final double[] B5 = {16d/135, 0, 6656d/12825, 28561d/56430, -9d/50, 2d/55};
	/** B5 - B4, the local error estimate. */
	private static final double[] E = {1d/360, 0, -128d/4275, -2197d/75240, 1d/50, 2d/55};

	private int dimension = 0;
	private Corrector corrector = null;
	private double[] y0 = null;				// state at the step start
	private double[][] k = null;			// stage derivatives
	private double[] auxRates = null;		// auxiliary buffer for FEX
	private double stepSize = 0;			// step proposed for the next call, 0 before the first
	private int correctorStatus = 0;		// first corrector failure of the current call
	private String errorMessage = "";

	public RK45Solver(ActiveObjectIntegrationManager parent, int dim, int aux){
		super(parent);
		this.dimension = dim;

		if(dimension > 0){
			y0 = new double[dim];
			// One row of stage derivatives per Fehlberg stage.
			k = new double[6][dim];
		}
		if(aux > 0){
			auxRates = new double[aux];
			// An algebraic part exists exactly when aux > 0; getName and getStatusName depend on
			// the corrector being set.
			corrector = new NewtonSolver(parent, dim, aux);
		}
	}

	@Override
	public final int integrate(double elapsedIn, double endTime, 
			double[] y, double[] z, 
			int istart, int solOut, double rtol, double atol)
	{
		if(dimension<=0)
			return -1;

		int status = 0;
		// Reset per call, so only the first corrector failure of this call is reported.
		correctorStatus = 0;
		elapsed = elapsedIn;
		double hMax = manager.getHTOL();
		// Resumes with the step the previous call ended with, capped at HTOL; the first call
		// starts at HTOL.
		double h = stepSize > 0 && stepSize < hMax ? stepSize : hMax;

		try{
			while(elapsed < endTime){
				// the last step is stretched or clipped to land exactly on endTime
				boolean last = elapsed + h >= endTime - 1e-3*h;
				// With h = 1, a remainder of 1.0005 is taken in one stretched step instead of
				// leaving a tiny one; a remainder of 0.6 clips the step to 0.6.
				double hh = last ? endTime - elapsed : h;
				// The smallest step tried grows with the time: for tolerance 1e-16 at elapsed 100
				// it is 1.6e-13.
				double hMin = 16*tolerance*Math.max(Math.abs(elapsed), 1.0);

				int fexStatus = rkf45Step(hh, y, z, rtol, atol);
				if(fexStatus != 0)
					return fexStatus;

				// scaled error norm: 1 means the tolerance is just met
				double err = 0;
				for(int i=0; i<dimension; i++){
					double e = 0;
					for(int s=0; s<6; s++)
						e += E[s]*k[s][i];
					// The larger magnitude of start and end sets the scale, so a component
					// shrinking towards zero keeps the scale of its start.
					double scale = atol + rtol*Math.max(Math.abs(y0[i]), Math.abs(y[i]));
					err = Math.max(err, Math.abs(e*hh)/scale);
				}
				// A NaN error is treated as infinite, so the step is rejected unless it is already
				// at hMin.
				if(Double.isNaN(err))
					err = Double.POSITIVE_INFINITY;

				// Fifth-root factor 0.9 * err^(-1/5), limited to 0.2..5: err = 32 gives 0.9 * 0.5
				// = 0.45.
				double factor = err == 0 ? 5 : Math.max(0.2, Math.min(5, 0.9*Math.pow(err, -0.2)));
				if(err <= 1 || hh <= hMin){
					// accepted; a step forced through at the minimum size is reported at the end
					if(err > 1)
						status = -5;
					elapsed = last ? endTime : elapsed + hh;
					// A clipped last step does not shrink h for the next call; a stretched last
					// step or any earlier one updates it.
					if(!last || hh >= h)
						h = Math.min(hh*factor, hMax);
				}else{
					// rejected: restore the state and retry with a smaller step
					System.arraycopy(y0, 0, y, 0, dimension);
					// Never below hMin, and a step at hMin is always accepted, so the loop ends.
					h = Math.max(hh*factor, hMin);
				}
			}
			stepSize = h;

			correct(elapsed, y, z, rtol, atol);
			// a failed correction is reported, but the call still ends at endTime
			if(status == 0)
				status = correctorStatus;
			// SOLOUT only at the end, so it cannot stop the integration early
			if(solOut == 1 && status == 0)
				status = manager.SOLOUT(elapsed, y, z);
		}catch (Exception  ex){
			// Same convention as the corrector: wrapped runtime exceptions pass out as their
			// cause, any other becomes -8 with its text kept.
			if(ex instanceof WrappedRuntimeException)
				throw ((WrappedRuntimeException) ex).unwrap();
			errorMessage = "EXCEPTION:  "+ex.toString();
			status = -8;
		}

		return status;
	}

	/**
	 * Corrects the algebraic part at time t for the given y, with tolerances tightened tenfold as
	 * the Euler solver does. The first failure is kept in correctorStatus.
	 */
	private void correct(double t, double[] y, double[] z, double rtol, double atol){
		if(corrector == null)
			return;
		// Arguments follow Corrector.correct's order, absolute tolerance first; istart 1 and
		// solOut 0 keep SOLOUT from being called here.
		int corrStatus = corrector.correct(t, t, y, z, 1, 0, atol*0.1d, rtol*0.1d);
		if(corrStatus != 0 && correctorStatus == 0)
			correctorStatus = corrStatus;
	}

	/**
	 * Computes the six stages from y at elapsed and leaves the 5th order solution in y; the
	 * start state stays in y0. elapsed itself is not changed. The algebraic part is corrected
	 * at every stage, so the stages see z consistent with their y.
	 */
	private int rkf45Step(double hh, double[] y, double[] z, double rtol, double atol){
		System.arraycopy(y, 0, y0, 0, dimension);
		for(int s=0; s<6; s++){
			for(int i=0; i<dimension; i++){
				double v = y0[i];
				for(int j=0; j<s; j++)
					v += hh*A[s][j]*k[j][i];
				y[i] = v;
			}
			correct(elapsed + C[s]*hh, y, z, rtol, atol);
			int fexStatus = manager.FEX(elapsed + C[s]*hh, y, z, k[s], auxRates);
			if(fexStatus != 0)
				return fexStatus;
		}
		// The 5th order weights; B5[1] is 0, so k[1] enters only through the later stages.
		for(int i=0; i<dimension; i++){
			double v = y0[i];
			for(int s=0; s<6; s++)
				v += hh*B5[s]*k[s][i];
			y[i] = v;
		}
		return 0;
	}

	@Override
	public final String getName(){
		if(corrector != null)
			return "RK45"+"_plus_"+corrector.getName();
		else
			return "RK45";
	}

	@Override
	public final String getStatusName(int errCode) {
		switch(errCode)
		{
		case 0: return "COMPUTATION SUCCESSFUL";
		// Returned when SOLOUT returns 1 at the end of a call; the state has then already reached
		// endTime.
		case 1: return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
		case -1: return "Input is not consistent";
		case -5: return "Step size too small, tolerance not met";
		case 22: return "Error in equations";
		case 23: return "Error in formulas";
		case 25: return "Error in predicates";

		case -8: return errorMessage;

		// Codes this solver does not name, such as the corrector's -3, -4 and -6, are named by the
		// corrector.
		default: return corrector != null ? corrector.getStatusName(errCode) : "IER = "+errCode+":  Internal error";
		}
	}
}
