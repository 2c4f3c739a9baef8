package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.math.EulerNtnSolver;
import com.xj.anylogic.engine.internal.math.FastNewtonSolver;
import com.xj.anylogic.engine.internal.math.ModifiedNewtonSolver;
import com.xj.anylogic.engine.internal.math.NewtonSolver;
import com.xj.anylogic.engine.internal.math.OdeSolver;
import com.xj.anylogic.engine.internal.math.PlainEulerNtnSolver;
import com.xj.anylogic.engine.internal.math.RK45Solver;
import com.xj.anylogic.engine.internal.math.RK4Solver;
import com.xj.anylogic.engine.internal.math.WrappedRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Integrates the equations of an ActiveObject with the solver selected by its engine.
 *
 */
public class ActiveObjectIntegrationManager {

	private int odeCount = 0, naeCount = 0;
	/**
	 * Stays -1 until doStep sets the start time of a step.
	 */
	private double time = -1;
	private double absoluteTolerance	=	1e-6;			// absolute error tolerance
	private double relativeTolerance	=	1e-6;			// relative error tolerance
	private double timeTolerance	=	1e-3;				// time tolerance
	private double stepTolerance	=	1e-3;
	private double[] odeState = null;
	private double[] odeStateBackup = null;
	private double[] naeState = null;
	private double[] naeStateBackup = null;
	/**
	 * Set to 1 before each integrate call and to 0 afterwards.
	 */
	public int ISTART = 1;
	private int initFlag = 1;
	private ActiveObject activeObject;
	private boolean initialConditions;
	
	
	/**
	 * Solvers are cached by code, so switching the engine setting back and forth reuses instances.
	 * An unknown code caches null.
	 */
	private Map<Integer, OdeSolver> solvers = new HashMap<Integer, OdeSolver>();

	private OdeSolver solver =  null;
	private int solverCode = -1;
	
	/**
	 * The state arrays exist only for a nonzero count. With no ODEs or no NAEs, the matching
	 * arrays stay null.
	 */
	public ActiveObjectIntegrationManager(int odeCount, int naeCount, int dof_control_) {
		super();
		this.odeCount = odeCount;     
		this.naeCount = naeCount;
		
		if (odeCount > 0) {
			odeState = new double[odeCount];
			odeStateBackup = new double[odeCount];
		}
		if (naeCount > 0) {
			naeState = new double[naeCount];
			naeStateBackup = new double[naeCount];
		}
	}
	
	private void selectSolver(final Engine engine) { 
        int solverCode_;
        // ODE-only systems use the ODE solver setting, NAE-only ones the NAE setting, mixed ones
        // the DAE setting, and no equations means no solver (-1).
        if (odeCount > 0 && naeCount == 0) { // just ODE
            solverCode_ = engine.getSolverODE();
        } else if (odeCount == 0 && naeCount > 0) {
            solverCode_ = engine.getSolverNAE();
        } else if (odeCount == 0 && naeCount == 0) {
            solverCode_ = -1; // no equations to solve
        } else {
            solverCode_ = engine.getSolverDAE();
        }
        if (solverCode_ >= 0) {
            // The code has not changed, so the current solver is kept.
            if (solverCode_ == solverCode) return;
            OdeSolver solver_ = solvers.get(solverCode_);
            if (solver_ == null) {
            	solver_ = createSolver(solverCode_);
            	solvers.put(solverCode_, solver_);
            }
            solver = solver_;
            solverCode = solverCode_;
        } else {
            solver = null;
            solverCode = -1;
        }
	}
	
    private OdeSolver createSolver(int solverCode_) {
        // Only codes 0, 1 and 101 receive the step tolerance at construction. Any other code
        // yields null.
        switch (solverCode_) {
            case Engine.SOLVER_ODE_EULER: return new PlainEulerNtnSolver(this, odeCount, naeCount, getHTOL());
            case Engine.SOLVER_ODE_RK4: return new RK4Solver(this, odeCount, naeCount, getHTOL());
            case Engine.SOLVER_NAE_MODIFIED_NEWTON: return new ModifiedNewtonSolver(this, odeCount, naeCount);
            case Engine.SOLVER_NAE_FAST_NEWTON: return new FastNewtonSolver(this, odeCount, naeCount);
            case Engine.SOLVER_NAE_CLASSIC_NEWTON: return new NewtonSolver(this, odeCount, naeCount);
            case Engine.SOLVER_DAE_RK45_NEWTON: return new RK45Solver(this, odeCount, naeCount);
            case Engine.SOLVER_DAE_EULER_NEWTON: return new EulerNtnSolver(this, odeCount, naeCount, getHTOL());
            default:
            	return null; 
        }
    }
	
	public int FEX(double time, double state_ode[], double state_nae[], double ode_rhs[], double nae_rhs[]) {
		
		try {
			// Callback from the solver: it pushes the trial state into the object, evaluates, and
			// reads back the right-hand sides. It uses the fields set by doStep.
			if (initialConditions) {
				activeObject.putScalarPhaseVectorForInitialConditions_xjal(state_ode, state_nae);
				activeObject.assignInitialConditions_xjal();
				activeObject.getScalarRightPartForInitialConditions_xjal(ode_rhs, nae_rhs);
			} else {			
				activeObject.putScalarPhaseVector_xjal(state_ode, state_nae);
				activeObject.formulasExecute_xjal();
				activeObject.getScalarRightPart_xjal(ode_rhs, nae_rhs);
			}
		} catch (RuntimeException e) {
			// Any RuntimeException from model code is wrapped in WrappedRuntimeException before it
			// leaves the callback.
			throw new WrappedRuntimeException(e);
		}
        return 0;
	}

	public int SOLOUT(double time, double state_ode[], double state_nae[]) {
		// Always returns 1.
		return 1;
	}
	
	public double getATOL() {
		return absoluteTolerance;
	}

	public double getRTOL() {
		return relativeTolerance;
	}
	
	
	public double getTTOL() {
		return timeTolerance;
	}
	
	public double getHTOL() {
		return stepTolerance;
	}
	
	public void setATOL(double value){
		absoluteTolerance = value;
	}

	public void setHTOL(double value){
		stepTolerance = value;
	}
	
	public void setRTOL(double value){
		relativeTolerance = value;
	}
	
	public void setTTOL(double value){
		timeTolerance = value;
	}
	
	/**
	 * Synchronized because FEX reads activeObject and initialConditions from fields that this call
	 * sets and clears.
	 */
	public synchronized int doStep(ActiveObject activeObject, double time, double XFIN, boolean initialConditions) {
		this.time = time;
		Engine engine = activeObject.getEngine();
		
		// obtain tolerances from engine
		setATOL(engine.getATOL());
		// Tolerances are reread from the engine on every step, so changes made between steps take
		// effect.
		setRTOL(engine.getRTOL());
		setTTOL(engine.getTTOL());
		setHTOL(engine.getHTOL());

        int solverCode_;
        if (odeCount > 0 && naeCount == 0) { // just ODE
            solverCode_ = engine.getSolverODE();
        } else if (odeCount == 0 && naeCount > 0) {
            solverCode_ = engine.getSolverNAE();
        } else if (odeCount == 0 && naeCount == 0) {
            solverCode_ = -1; // no equations to solve
        } else {
            solverCode_ = engine.getSolverDAE();
        }
        if (solverCode_ >= 0) {
        	if (solverCode_ != solverCode) {
	        	OdeSolver solver_ = solvers.get(solverCode_);
	        	if (solver_ == null) {
		          	solver_ = createSolver(solverCode_);
		          	solvers.put(solverCode_, solver_);
	        	}
	        	solver = solver_;
	        	solverCode = solverCode_;
	        } 
        } else {
        	solver = null;
        	solverCode = -1;
        }
        // Cached fixed-step solvers were built with an earlier step tolerance, so the current
        // value is pushed to them on each step.
        if (solver instanceof RK4Solver) {
        	((RK4Solver)solver).setStepSize(getHTOL());
        }
        if (solver instanceof EulerNtnSolver) {
        	((EulerNtnSolver)solver).setStepSize(getHTOL());
        }
        this.activeObject = activeObject;
        // With no solver there is only formula evaluation. Initial conditions must not be
        // requested here, as the assert checks.
        if (solver == null) {
        	assert(!initialConditions);
        	activeObject.formulasExecute_xjal();
        	this.activeObject = null;
        	return 0;
        }
        // The phase vector is read from the object before integration; FEX then works on copies
        // supplied by the solver.
        this.initialConditions = initialConditions;
		// obtain initial conditions from activeObject
		if (initialConditions) {
			activeObject.getScalarPhaseVectorForInitialConditions_xjal(odeState, naeState);
		} else {
			activeObject.getScalarPhaseVector_xjal(odeState, naeState);
		}
		// backup phase vector
		for (int i = 0; i < odeCount; i++) {
			odeStateBackup[i] = odeState[i];
		}
		for (int i = 0; i < naeCount; i++) {
			naeStateBackup[i] = naeState[i];
		}
		
		// integrate
		solver.elapsed = getTime();
		// Integrates from the time passed to this call up to XFIN.
		double x = getTime();
		ISTART =  1;
		initFlag = 1;
		solver.integrate(x, XFIN, odeState, naeState, ISTART, initFlag, relativeTolerance, absoluteTolerance);
		
		// restore phase vector and populate initial conditions if necessary	
		if (initialConditions) {
			// Writes the integrated state back. In initial-condition mode it also assigns the
			// initial conditions again.
			this.activeObject.putScalarPhaseVectorForInitialConditions_xjal(odeState, naeState);
			this.activeObject.assignInitialConditions_xjal();
		} else {
			this.activeObject.putScalarPhaseVector_xjal(odeState, naeState);
		}
		
		// activeObject is cleared, so FEX outside doStep would use a null object.
		ISTART = 0;
		this.activeObject = null;
		return 0;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}
	
}
