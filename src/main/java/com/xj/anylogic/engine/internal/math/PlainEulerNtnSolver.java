/*
 * Euler solver whose constructor switches the corrector off after the parent may have built one,
 * so every step only calls FEX.
 */
package com.xj.anylogic.engine.internal.math;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 * 
 * EulerNtn solver without the corrector.
 *
 */

public final class PlainEulerNtnSolver
extends EulerNtnSolver 
{
	public PlainEulerNtnSolver(ActiveObjectIntegrationManager parent, int dim, int aux, double step){
		super(parent, dim, aux, step);
		this.useCorrector = false;
		this.corrector = null;
	}
}
