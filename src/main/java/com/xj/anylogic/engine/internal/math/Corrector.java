package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 * Newton corrector for the algebraic part of a system. With the ODE state y fixed, it adjusts the
 * NAE state z in place until the residuals that FEX returns in its nae_rhs buffer vanish.
 * The Jacobian is built by forward differences and solved by LU decomposition with partial
 * pivoting.
 * 
 * The subclasses set these fields before calling solve:
 * maxIter	- iterations per Jacobian evaluation: 1 is classic Newton (a fresh Jacobian at every
 * 			  iteration), more reuse it as modified Newton does
 * mode		- 0 evaluates a fresh Jacobian at the start of a solve, 1 starts with the Jacobian
 * 			  left by the previous successful solve
 * flag		- 1 allows a failed solve to be retried from the same start with fresher Jacobians
 * 			  (modified, then classic Newton)
 */
public abstract class Corrector extends OdeSolver {

	/** Overall iteration limit of one Newton run. */
	private static final int ITERATION_LIMIT = 25;

	/**
	 * Defaults give classic Newton with a fresh Jacobian at every solve and retries allowed.
	 */
	protected int mode = 0;
	protected int flag = 1;
	protected int maxIter = 1;

	private final int naeDim;
	private double[] odeRhs = null;			// ODE right-hand sides, not used here
	private double[] residual = null;		// NAE residuals at z
	private double[] trialResidual = null;	// NAE residuals at a perturbed z
	private double[] start = null;			// z at the start of a solve, for retries
	private double[] delta = null;			// Newton step
	private double[][] jacobian = null;		// LU factors of the Jacobian
	private int[] pivots = null;
	/**
	 * True once jacobian holds LU factors from a completed decomposition; newton clears it on
	 * non-finite residuals, a singular matrix and the iteration limit.
	 */
	private boolean jacobianValid = false;
	/**
	 * Text of the last caught exception, returned by getStatusName for status -8.
	 */
	private String errorMessage = "";

	public Corrector(ActiveObjectIntegrationManager man, int odeDim, int naeDim) {
		super(man);
		this.naeDim = naeDim;
		// Buffers exist only for positive dimensions; with naeDim 0, solve returns -1 before using
		// any of them.
		if (odeDim > 0)
			odeRhs = new double[odeDim];
		if (naeDim > 0) {
			residual = new double[naeDim];
			trialResidual = new double[naeDim];
			start = new double[naeDim];
			delta = new double[naeDim];
			jacobian = new double[naeDim][naeDim];
			pivots = new int[naeDim];
		}
	}

	/**
	 * Corrects z at time t1 for the given y (t0 is not used). Returns 0 on success.
	 * Note the tolerance order: absolute first, then relative, unlike integrate.
	 */
	public int correct(double t0, double t1, double[] y, double[] z, int istart, int solOut, double atol, double rtol) {
		return integrate(t0, t1, y, z, istart, solOut, rtol, atol);
	}

	/**
	 * Runs the Newton iteration at time t with the settings in mode, flag and maxIter.
	 * On success z holds the solution, the object has been evaluated at it, and SOLOUT is called
	 * if solOut is 1. Returns 0 on success, or a negative status (see getStatusName).
	 */
	protected int solve(double t, double[] y, double[] z, int solOut, double rtol, double atol) {
		// Without an algebraic part there is nothing to correct; -1 reads "Input is not
		// consistent".
		if (naeDim <= 0)
			return -1;

		int status;
		try {
			// Saves the start so each retry restarts from it, not from wherever the failed run
			// left z.
			System.arraycopy(z, 0, start, 0, naeDim);
			// Reuse is asked for only when a previous decomposition is still valid.
			status = newton(t, y, z, rtol, atol, mode == 1 && jacobianValid, maxIter);
			// fall back to modified, then classic Newton, each from the original start
			if (status != 0 && flag == 1) {
				// Only settings that refresh the Jacobian more often than the first run are tried:
				// with maxIter 10 both 5 and 1 run, with maxIter 3 only 1, with maxIter 1 none.
				for (int perJacobian = 5; perJacobian >= 1 && status != 0; perJacobian -= 4) {
					if (perJacobian >= maxIter)
						continue;
					System.arraycopy(start, 0, z, 0, naeDim);
					status = newton(t, y, z, rtol, atol, false, perJacobian);
				}
			}
			if (status == 0 && solOut == 1)
				manager.SOLOUT(t, y, z);
		} catch (Exception ex) {
			// Same convention as the other solvers: wrapped exceptions pass out as their cause, any
			// other becomes -8 with its text kept for getStatusName.
			if (ex instanceof WrappedRuntimeException)
				throw ((WrappedRuntimeException) ex).unwrap();
			errorMessage = "EXCEPTION:  " + ex.toString();
			status = -8;
		}
		return status;
	}

	/**
	 * One Newton run. The Jacobian is evaluated at the first iteration (unless reuse is set) and
	 * then every perJacobian iterations.
	 */
	private int newton(double t, double[] y, double[] z, double rtol, double atol, boolean reuse, int perJacobian) {
		// Starting the counter at perJacobian forces an evaluation at the first iteration; 0 keeps
		// the previous factors until perJacobian iterations have passed.
		int sinceJacobian = reuse ? 0 : perJacobian;
		for (int iter = 0; iter < ITERATION_LIMIT; iter++) {
			int fexStatus = manager.FEX(t, y, z, odeRhs, residual);
			if (fexStatus != 0)
				return fexStatus;
			for (int i = 0; i < naeDim; i++) {
				if (Double.isNaN(residual[i]) || Double.isInfinite(residual[i])) {
					jacobianValid = false;
					return -6;
				}
			}

			if (sinceJacobian >= perJacobian) {
				fexStatus = evaluateJacobian(t, y, z);
				if (fexStatus != 0)
					return fexStatus;
				if (!decompose()) {
					jacobianValid = false;
					return -3;
				}
				jacobianValid = true;
				sinceJacobian = 0;
			}

			// solve J * delta = -residual
			for (int i = 0; i < naeDim; i++)
				delta[i] = -residual[i];
			// backSubstitute applies the recorded row exchanges itself, so delta comes back in the
			// original row order.
			backSubstitute(delta);

			boolean converged = true;
			for (int i = 0; i < naeDim; i++) {
				z[i] += delta[i];
				// Written as a negated <= so that a NaN step or a NaN z counts as not converged.
				if (!(Math.abs(delta[i]) <= atol + rtol * Math.abs(z[i])))
					converged = false;
			}
			sinceJacobian++;

			if (converged) {
				// evaluate once more so that the object's formulas match the solution
				return manager.FEX(t, y, z, odeRhs, residual);
			}
		}
		// The iteration limit also invalidates the Jacobian, so a later solve in mode 1 starts
		// with a fresh one.
		jacobianValid = false;
		return -4;
	}

	/** Forward-difference Jacobian at z; residual must hold the residuals at z. */
	private int evaluateJacobian(double t, double[] y, double[] z) {
		// The step is the square root of tolerance times max(|z|, 1): for tolerance 1e-16 it is
		// 2e-6 at z = 200 and 1e-8 at z = 0.5.
		final double sqrtEps = Math.sqrt(tolerance);
		for (int j = 0; j < naeDim; j++) {
			double zj = z[j];
			z[j] = zj + sqrtEps * Math.max(Math.abs(zj), 1.0);
			double h = z[j] - zj; // the step actually taken
			int fexStatus = manager.FEX(t, y, z, odeRhs, trialResidual);
			// z is restored before the status is checked, so a failed FEX still leaves z
			// unchanged.
			z[j] = zj;
			if (fexStatus != 0)
				return fexStatus;
			for (int i = 0; i < naeDim; i++)
				jacobian[i][j] = (trialResidual[i] - residual[i]) / h;
		}
		return 0;
	}

	/** LU decomposition of jacobian in place with partial pivoting; false if singular. */
	private boolean decompose() {
		for (int k = 0; k < naeDim; k++) {
			int p = k;
			for (int i = k + 1; i < naeDim; i++)
				if (Math.abs(jacobian[i][k]) > Math.abs(jacobian[p][k]))
					p = i;
			pivots[k] = p;
			// Only an exactly zero or NaN pivot counts as singular.
			if (jacobian[p][k] == 0.0 || Double.isNaN(jacobian[p][k]))
				return false;
			if (p != k) {
				// Rows are swapped by reference; pivots records the exchange for backSubstitute.
				double[] row = jacobian[p];
				jacobian[p] = jacobian[k];
				jacobian[k] = row;
			}
			for (int i = k + 1; i < naeDim; i++) {
				// The multiplier is stored below the diagonal, which then holds L with an implied
				// unit diagonal.
				double m = jacobian[i][k] /= jacobian[k][k];
				for (int j = k + 1; j < naeDim; j++)
					jacobian[i][j] -= m * jacobian[k][j];
			}
		}
		return true;
	}

	/** Solves L*U*x = P*b in place, P being the row exchanges recorded by decompose. */
	private void backSubstitute(double[] b) {
		// Exchanges are applied in the order decompose made them, matching its row swaps.
		for (int k = 0; k < naeDim; k++) {
			int p = pivots[k];
			if (p != k) {
				double tmp = b[p];
				b[p] = b[k];
				b[k] = tmp;
			}
		}
		// Forward substitution with the unit lower triangle.
		for (int k = 0; k < naeDim; k++) {
			for (int i = k + 1; i < naeDim; i++)
				b[i] -= jacobian[i][k] * b[k];
		}
		// Back substitution with the upper triangle, dividing by the stored pivots.
		for (int k = naeDim - 1; k >= 0; k--) {
			for (int j = k + 1; j < naeDim; j++)
				b[k] -= jacobian[k][j] * b[j];
			b[k] /= jacobian[k][k];
		}
	}

	@Override
	public String getName() {
		return "Newton";
	}

	@Override
	public String getStatusName(int errCode) {
		switch (errCode)
		{
		case 0: return "COMPUTATION SUCCESSFUL";
		case -1: return "Input is not consistent";
		case -3: return "Singular Jacobian matrix";
		case -4: return "No convergence within the iteration limit";
		case -6: return "Residual is not a finite number";
		case 22: return "Error in equations";
		case 23: return "Error in formulas";
		case 25: return "Error in predicates";

		case -8: return errorMessage;

		// Codes not listed, such as an unnamed non-zero FEX status, are shown as internal errors.
		default: return "IER = " + errCode + ":  Internal error";
		}
	}
}
