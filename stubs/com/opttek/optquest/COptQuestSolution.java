/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

import java.util.HashMap;
import java.util.Map;

/**
 * One replication of a candidate point (made by the optimizer and handed to Evaluate), or a free-standing point made
 * by {@link COptQuestOptimization#CreateSolution()} to be suggested. The evaluation reports the objective and the
 * requirement values of its replication on it; the getters of the objective, requirements and feasibility give the
 * mean over the replications of the candidate reported so far. Thread-safe: in parallel evaluation each replication
 * has its own object.
 */
public class COptQuestSolution {

	final COptQuestOptimization owner;
	/** The candidate this replication belongs to; null for a free-standing solution. */
	final COptQuestOptimization.Trial trial;
	volatile int replication;
	volatile boolean last;
	/** Set when the evaluation of this replication has been reported to the optimizer. */
	boolean reported;
	private double objective = Double.NaN;
	private boolean objectiveSet;
	private final Map<COptQuestRequirement, Double> requirementValues = new HashMap<>();
	private final Map<COptQuestVariable, Double> values;

	/** A free-standing solution (all values to be set). */
	COptQuestSolution(COptQuestOptimization owner) {
		this.owner = owner;
		this.trial = null;
		this.values = new HashMap<>();
	}

	/** Replication number replication (1-based) of the candidate. */
	COptQuestSolution(COptQuestOptimization owner, COptQuestOptimization.Trial trial, int replication) {
		this.owner = owner;
		this.trial = trial;
		this.replication = replication;
		this.values = null;
	}

	/** The candidate's iteration number (1-based, in the order the candidates were made); 0 if free-standing. */
	public int GetIteration() {
		return trial != null ? trial.iteration : 0;
	}

	/**
	 * This replication's number (1-based). The replication that completed its candidate reports the number of
	 * replications the candidate got.
	 */
	public int GetReplication() {
		return replication;
	}

	/** Whether this is the replication that completed its candidate (for fixed replications: the last one). */
	public boolean IsLastReplication() {
		return last;
	}

	/** The mean objective over the candidate's replications reported so far (NaN if none). */
	public double GetObjectiveValue() {
		synchronized (owner.lock) {
			return trial != null ? trial.meanObjective() : objective;
		}
	}

	public double GetVariableValue(COptQuestVariable variable) {
		if (trial != null) {
			Integer i = owner.variableIndex(variable);
			if (i == null) {
				throw new COptQuestException(-60, "Variable " + variable + " is not part of the optimization");
			}
			return trial.x[i];
		}
		synchronized (owner.lock) {
			Double v = values.get(variable);
			if (v == null) {
				throw new COptQuestException(-60, "Variable " + variable + " has no value in this solution");
			}
			return v;
		}
	}

	/** Sets a value of a free-standing solution; the optimizer's own candidates cannot be changed. */
	public void SetVariableValue(COptQuestVariable variable, double value) {
		if (trial != null) {
			throw new COptQuestException(-61, "The values of a candidate made by the optimizer cannot be changed");
		}
		if (variable == null) {
			throw new COptQuestException(-60, "Variable is null");
		}
		synchronized (owner.lock) {
			values.put(variable, value);
		}
	}

	/** Reports this replication's objective value. */
	public void SetObjectiveValue(COptQuestUserControlledObjective objective, double value) {
		if (objective == null || objective != owner.objective()) {
			throw new COptQuestException(-62, "The objective is not the one of this optimization");
		}
		synchronized (owner.lock) {
			this.objective = value;
			this.objectiveSet = true;
		}
	}

	/** Reports this replication's value of a requirement. */
	public void SetRequirementValue(COptQuestRequirement requirement, double value) {
		if (!owner.hasRequirement(requirement)) {
			throw new COptQuestException(-63, "The requirement is not part of this optimization");
		}
		synchronized (owner.lock) {
			requirementValues.put(requirement, value);
		}
	}

	/**
	 * Whether the candidate keeps the constraints and the mean reported value of every requirement is within its
	 * bounds (a requirement never reported fails).
	 */
	public boolean IsFeasible() {
		synchronized (owner.lock) {
			return owner.isFeasible(this);
		}
	}

	// ---- used by the optimizer under owner.lock ----

	boolean objectiveSet() {
		return objectiveSet;
	}

	double objective() {
		return objective;
	}

	Double requirementValue(COptQuestRequirement requirement) {
		return requirementValues.get(requirement);
	}

	Double freeValue(COptQuestVariable variable) {
		return values.get(variable);
	}
}
