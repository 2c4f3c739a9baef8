package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 * A plain 4th order Runge-Kutta method solver.
 *
 */
public final class RK4Solver 
extends OdeSolver 
{
	private boolean running = false;
	private double stepSize = 0;
	private int dimension = 0;
	private double[] rates = null;			// derivatives
	private double[] auxRates = null;		// temp array for computing derivatives
	private String errorMessage = "";
	/**
	 * Holds y at the step start, plus k1..k3, because y is overwritten with each intermediate
	 * state before the next FEX call.
	 */
	private StageState[] stages = null;		// per-component stage values

	private final class StageState{
		double y=0, k1=0, k2=0, k3=0;
	}

	public RK4Solver(ActiveObjectIntegrationManager parent, int dim, int aux, double step){
		super(parent);
		this.dimension = dim;
		this.stepSize = step;

		if(dimension > 0){
			rates = new double[dim];
			// Stage objects are allocated once and reused on every step.
			stages = new StageState[dim];
			for(int i=0; i<dim; i++)
				stages[i] = new StageState();
		}
		if(aux > 0)
			auxRates = new double[aux];

	}

	@Override
	public final int integrate(double elapsedIn, double endTime, 
			double[] y, double[] z, 
			int istart, int solOut, double rtol, double atol)
	{
		// A zero or negative dimension means the buffers were never allocated, so this returns -1.
		if(dimension<=0)
			return -1;

		int stepStatus = 0;

		elapsed = elapsedIn;
		running = true;

		try{
			// run fixed steps until the end time is reached
			while(running){
				// get actual time prepared for next step.
				double hh = limitStep(endTime);

				// run one step of RK4 method
				stepStatus = rk4Step(hh, y, z);
				if(stepStatus != 0)
					break;	// error

				// run through SOLOUT
				if( solOut == 1){
					stepStatus = manager.SOLOUT(elapsed, y, z);
					if(stepStatus != 0)
						break;
				}
			}
		}catch (Exception  ex){
			// Same exception handling as the Euler solver: wrapped exceptions rethrow their cause,
			// others become -8.
			if(ex instanceof WrappedRuntimeException)
				throw ((WrappedRuntimeException) ex).unwrap();
			errorMessage = "EXCEPTION:  "+ex.toString();
			stepStatus = -8;
		}

		return stepStatus;
	}

	//get next step size.
	//just return stepSize if end step not reached. in other case just limit end step.
	private double limitStep(double endTime){
		double hh = stepSize;
		// When the time left is no more than tolerance, hh is 0. The loop ends after a final
		// zero-length step that still calls FEX and SOLOUT. With step 0.1 from 0 to 0.25, the
		// steps are 0.1, 0.1, 0.05.
		if(endTime > (elapsed + stepSize))
			hh = stepSize;
		else if(endTime > (elapsed + tolerance)){
			hh = endTime - elapsed;
			running = false;
		}else{
			hh = 0;
			running = false;
		}
		return hh;
	}

	private int rk4Step(double hh, double[] y, double[] z){
		int fexStatus = 0;

		// 1-st calculate the intermediate value:
		//		y1 = y + k1/2.0
		//		where
		//		k1 = h*fex(t, y)
		for(int i=0; i<dimension; i++)
			stages[i].y = y[i];

		// call FEX for k1
		fexStatus = manager.FEX(elapsed, y, z, rates, auxRates);
		// If an FEX call fails mid-step, y and elapsed keep the stage values reached so far. The
		// start state then survives only in stages.
		if(fexStatus != 0)
			return fexStatus;

		for(int i=0; i<dimension; i++){
			double k = rates[i]*hh;
			// Each stage rebuilds y from the saved start value, not from the previous stage.
			y[i] = stages[i].y+k*0.5d;
			stages[i].k1 = k;
		}
		// Time moves to the step midpoint for k2 and k3, and to the full step before k4.
		elapsed += hh*0.5d;


		// 2-nd calculate the intermediate value:
		//		y2 = y + k2/2.0
		//		where
		//		k2 = h*fex(t1, y1)
		// call FEX for k2
		fexStatus = manager.FEX(elapsed, y, z, rates, auxRates);
		if(fexStatus != 0)
			return fexStatus;

		for(int i=0; i<dimension; i++){
			double k = rates[i]*hh;
			y[i] = stages[i].y+k*0.5d;
			stages[i].k2 = k;
		}


		// 3-rd calculate the intermediate value:
		//		y3 = y + k3
		//		where
		//		k3 = h*fex(t1, y2)
		// call FEX for k3
		fexStatus = manager.FEX(elapsed, y, z, rates, auxRates);
		if(fexStatus != 0)
			return fexStatus;

		for(int i=0; i<dimension; i++){
			double k = rates[i]*hh;
			y[i] = stages[i].y+k;
			stages[i].k3 = k;
		}
		elapsed += hh*0.5d;

		// 4-th calculate the intermediate value:
		// 		integrate y with h/6*(k1+2k2+2k3+k4)
		//		where
		//		k4 = h*fex(t1, y3)
		// call FEX for k4
		fexStatus = manager.FEX(elapsed, y, z, rates, auxRates);
		if(fexStatus != 0)
			return fexStatus;

		for(int i=0; i<dimension; i++){
			double k4 = rates[i]*hh;

			// calc integrated y
			y[i] = stages[i].y + (stages[i].k1 + 2.0*stages[i].k2 + 2.0*stages[i].k3 + k4)/6d;
		}

		return fexStatus;
	}

	@Override
	public final String getName(){
		return "RK4";
	}

	@Override
	public final String getStatusName(int errCode) {
		switch(errCode)
		{
		case 0: return "COMPUTATION SUCCESSFUL";
		case 1: return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
		case -1: return "Input is not consistent";
		case 22: return "Error in equations";
		case 23: return "Error in formulas";
		case 25: return "Error in predicates";

		case -8: return errorMessage;

		default: return "IER = "+errCode+":  Something wrong";
		}
	}

	public final void setStepSize(double h){
		this.stepSize = h;
	}
}
