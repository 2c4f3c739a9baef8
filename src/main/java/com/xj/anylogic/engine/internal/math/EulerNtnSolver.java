package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 * Fixed-step Euler solver, optionally preceded by a Newton corrector
 * at the start of each step.
 * 
 * This class use following Solver class fields:
 * useCorrector		- flag to use corrector
 * corrector		- corrector to use
 * stepSize 		- size for one step.
 * 
 */
public class EulerNtnSolver 
extends OdeSolver
{
	private boolean running = false;
	private double stepSize = 0;
	private int dimension = 0;
	protected boolean useCorrector = true;
	protected Corrector corrector = null;
	private double[] rates = null;		// derivatives
	private double[] auxRates = null;	// auxiliary buffer for FEX
	private int stepCount = 0;
	private int maxSteps;
	private int minSteps;
	private int maxIter;
	private String errorMessage = "";

	public EulerNtnSolver(ActiveObjectIntegrationManager parent, int dim, int aux, double step){
		super(parent);
		this.dimension = dim;
		this.stepSize = step;

		if(dimension > 0)
			rates = new double[dim];

		if(aux > 0){
			auxRates = new double[aux];
			// The field initializer has already set useCorrector to true here, so a corrector is
			// built whenever aux > 0, even for subclasses that clear it afterwards. With aux of 0
			// there is never a corrector.
			if(useCorrector)
				corrector = new FastNewtonSolver(parent, dim, aux);
		}
	}

	@Override
	public final int integrate(double elapsedIn, double endTime, 
			double[] y, double[] z, 
			int istart, int solOut, double rtol, double atol)
	{
		// A zero or negative dimension means rates was never allocated, so this returns -1 ("Input
		// is not consistent") before touching it.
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

				// run one step of Euler method
				stepStatus = eulerStep(hh, y, z, rtol, atol);
				if(stepStatus != 0)
					break;	// error

				// run through SOLOUT
				if( solOut == 1){
					stepStatus = manager.SOLOUT(elapsed, y, z);
					if(stepStatus != 0)
						break;	// requested stop
				}
			}
		}catch (Exception  ex){
			// Wrapped exceptions from FEX or SOLOUT pass out as their cause. Any other exception
			// becomes status -8, and its text is kept for getStatusName.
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
		// With step 0.1 from 0 to 0.25, the steps are 0.1, 0.1 and then a clipped 0.05, which also
		// stops the loop.
		if(endTime >= (elapsed + stepSize))
			hh = stepSize;
		else{
			hh = endTime - elapsed;
			running = false;
		}
		return hh;
    }

	private int eulerStep(double hh, double[] y, double[] z, double rtol, double atol){
		int fexStatus = 0;

		// correct the state first when a corrector is present
		if( useCorrector && corrector != null){
			// Start and end time are both elapsed, so the corrector only adjusts the current
			// state. Tolerances are tightened tenfold for it. A nonzero status ends the step
			// before the time moves.
			fexStatus = corrector.correct(elapsed, elapsed, y, z, 1, 0, atol*0.1d, rtol*0.1d);
			if(fexStatus != 0)
				return fexStatus;
		}

		// call FEX
		fexStatus = manager.FEX(elapsed, y, z, rates, auxRates);
		if(fexStatus != 0)
			return fexStatus;

		// calculate the intermediate value:
		//		y += h*rates
		for(int i=0; i<dimension; i++){
			// Explicit Euler: y(t+h) = y(t) + h*f(t, y(t)).
			y[i] += rates[i]*hh;
		}
		stepCount++;
		elapsed += hh;
		
		return fexStatus;
	}

	public final void setStepSize(double h){
		this.stepSize = h;
	}

	@Override
	public final String getName(){
		if( useCorrector && corrector != null)
			return "EulerNtn"+"_plus_"+corrector.getName();
		else
			return "EulerNtn";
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

		// Only meaningful after an exception set errorMessage in integrate.
		case -8: return errorMessage;

		default: return "IER = "+errCode+":  Internal error";
		}
	}
}
