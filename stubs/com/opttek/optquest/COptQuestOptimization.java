/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The optimizer. Set it up with variables (bounds, step), linear and string constraints, requirements and one
 * objective, then call {@link #Optimize()}: it evaluates the suggested solutions first, then searches inside the
 * bounds on the variables' step grid, keeping the constraints: random points and, more and more, moves around the
 * best solution found, with a step radius that grows on success and shrinks on failure. No point is evaluated
 * twice; a finite grid is enumerated once all else fails, and the search ends when it is exhausted.
 * <p>
 * Subclasses evaluate a candidate in {@link #Evaluate(COptQuestSolution)} by reporting the objective (and the
 * requirements) on it, and are told of each finished replication in {@link #MonitorStatus(COptQuestSolution)}.
 * Without {@link #SetEvaluate(int)} the evaluation is sequential: the result is taken when Evaluate returns. With it,
 * up to n replications are in evaluation at once: Evaluate only starts one, the evaluator reports each result with
 * {@link #EvaluateComplete(COptQuestSolution)} (from any thread), and Evaluate(null) is called when the optimizer has
 * to wait; it should block until some evaluation completes (a return without one is harmless).
 * <p>
 * The search stops at the iteration limit (unless the stop is user-controlled), after 100 completed iterations
 * without improvement when auto-stop is on, on {@link #StopOptimization()}, or when no new point can be found. Its
 * state is kept, so {@link #OptimizeAdditional()} carries on. Solutions are ranked feasible ones first, then by
 * objective; {@link #GetBestSolution()} and {@link #GetNthBestSolution(int)} return the replication object that
 * completed the candidate, which is the object last given to MonitorStatus for it.
 */
public class COptQuestOptimization {

	/** Completed iterations without improvement after which auto-stop ends the search. */
	static final int AUTO_STOP_ITERATIONS = 100;
	/** Attempts to find a new point before a finite grid is scanned. */
	private static final int ATTEMPTS = 1000;
	/** Largest finite grid that is scanned point by point. */
	private static final long SCAN_LIMIT = 200000;
	/** Two-sided Student t quantiles, rows: confidence level 80, 90, 95, 98, 99, 99.9 %; columns: 1..9 degrees of freedom. */
	private static final double[][] T = {
		{3.078, 1.886, 1.638, 1.533, 1.476, 1.440, 1.415, 1.397, 1.383},
		{6.314, 2.920, 2.353, 2.132, 2.015, 1.943, 1.895, 1.860, 1.833},
		{12.706, 4.303, 3.182, 2.776, 2.571, 2.447, 2.365, 2.306, 2.262},
		{31.821, 6.965, 4.541, 3.747, 3.365, 3.143, 2.998, 2.896, 2.821},
		{63.657, 9.925, 5.841, 4.604, 4.032, 3.707, 3.499, 3.355, 3.250},
		{636.619, 31.599, 12.924, 8.610, 6.869, 5.959, 5.408, 5.041, 4.781}};
	/** Normal quantiles of the same levels. */
	private static final double[] Z = {1.2816, 1.6449, 1.9600, 2.3263, 2.5758, 3.2905};

	final Object lock = new Object();

	// ---- settings ----
	private final List<COptQuestVariable> variables = new ArrayList<>();
	private final Map<COptQuestVariable, Integer> variableIndex = new HashMap<>();
	private final List<COptQuestConstraint> constraints = new ArrayList<>();
	private final List<COptQuestStringConstraint> stringConstraints = new ArrayList<>();
	private final List<COptQuestRequirement> requirements = new ArrayList<>();
	private final List<COptQuestSolution> suggested = new ArrayList<>();
	private volatile COptQuestUserControlledObjective objective;
	private boolean rejectNonLinear;
	private boolean useReplications;
	private int minReplications = 1;
	private int maxReplications = 1;
	private volatile int maxIterations = 100;
	private boolean autoStop;
	private boolean userControlledStop;
	/** Replications in evaluation at once; 0 for sequential evaluation. */
	private int evaluateSlots;
	private volatile boolean stopRequested;

	// ---- set up by prepare() ----
	private boolean prepared;
	private double[] lower, upper, step;
	/** Number of grid values of each discrete variable, 0 for a continuous one. */
	private long[] gridCount;
	private final List<Linear> linear = new ArrayList<>();
	private final List<Expression> formulas = new ArrayList<>();

	// ---- search state, kept across stops ----
	private final List<Trial> trials = new ArrayList<>();
	private final Map<String, Trial> visited = new HashMap<>();
	private final List<Trial> ranked = new ArrayList<>();
	/** Candidates whose replications are not all done. */
	private final List<Trial> active = new ArrayList<>();
	private int nextSuggested;
	private int completedIterations;
	private int sinceImprovement;
	private double radius = 0.25;
	private boolean exhausted;
	private Random random = new Random(1);
	private final Set<COptQuestSolution> outstanding = new HashSet<>();
	private final ConcurrentLinkedQueue<COptQuestSolution> completions = new ConcurrentLinkedQueue<>();

	public COptQuestOptimization() {
	}

	/**
	 * The key selects an edition of the commercial optimizer; this replacement has one edition and accepts and
	 * ignores any key.
	 */
	public COptQuestOptimization(int key) {
	}

	// ---------------------------------------------------------------- set-up

	public void AddVariable(COptQuestVariable variable) {
		if (variable == null) {
			throw new COptQuestException(-1, "Variable is null");
		}
		synchronized (lock) {
			if (variableIndex.containsKey(variable)) {
				throw new COptQuestException(-2, "Variable " + variable + " is already added");
			}
			if (!trials.isEmpty()) {
				throw new COptQuestException(-5, "Variables cannot be added after the search has started; call SearchRestart() first");
			}
			variableIndex.put(variable, variables.size());
			variables.add(variable);
			prepared = false;
		}
	}

	public void AddConstraint(COptQuestConstraint constraint) {
		if (constraint == null) {
			throw new COptQuestException(-30, "Constraint is null");
		}
		synchronized (lock) {
			constraints.add(constraint);
			prepared = false;
		}
	}

	/** Adds a string constraint; its syntax is checked now, its names when the search starts. */
	public void AddConstraint(COptQuestStringConstraint constraint) {
		if (constraint == null) {
			throw new COptQuestException(-30, "Constraint is null");
		}
		Expression e = new Expression(constraint.GetEquation(), null);
		synchronized (lock) {
			if (!e.linear && rejectNonLinear) {
				throw nonLinear(constraint);
			}
			stringConstraints.add(constraint);
			prepared = false;
		}
	}

	public void AddRequirement(COptQuestRequirement requirement) {
		if (requirement == null) {
			throw new COptQuestException(-70, "Requirement is null");
		}
		synchronized (lock) {
			requirements.add(requirement);
		}
	}

	/** Sets the objective; there is one. */
	public void AddObjective(COptQuestUserControlledObjective objective) {
		if (objective == null) {
			throw new COptQuestException(-10, "Objective is null");
		}
		if (this.objective != null && this.objective != objective) {
			throw new COptQuestException(-10, "The optimization already has an objective");
		}
		this.objective = objective;
	}

	/** Makes an empty free-standing solution, e.g. to be filled and suggested. */
	public COptQuestSolution CreateSolution() {
		return new COptQuestSolution(this);
	}

	/**
	 * Suggests a point to be evaluated before the search. Variables without a value take the middle of their range;
	 * a point breaking a constraint is skipped.
	 */
	public void AddSuggestedSolution(COptQuestSolution solution) {
		if (solution == null || solution.owner != this) {
			throw new COptQuestException(-80, "The suggested solution was not created by this optimization");
		}
		synchronized (lock) {
			suggested.add(solution);
		}
	}

	/** With true, string constraints that are not linear in the variables are refused. */
	public void SetRejectNonLinear(boolean reject) {
		rejectNonLinear = reject;
	}

	public void SetUseReplications(boolean use) {
		useReplications = use;
	}

	public boolean GetUseReplications() {
		return useReplications;
	}

	public void SetMinimumReplications(int n) {
		if (n < 1) {
			throw new COptQuestException(-13, "Minimum replications must be >= 1: " + n);
		}
		minReplications = n;
	}

	public void SetMaximumReplications(int n) {
		if (n < 1) {
			throw new COptQuestException(-13, "Maximum replications must be >= 1: " + n);
		}
		maxReplications = n;
	}

	public void SetMaximumIterations(int n) {
		if (n < 1) {
			throw new COptQuestException(-16, "Maximum iterations must be >= 1: " + n);
		}
		maxIterations = n;
	}

	public int GetMaximumIterations() {
		return maxIterations;
	}

	/** With true, the search ends after {@value #AUTO_STOP_ITERATIONS} completed iterations without improvement. */
	public void SetAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}

	/** With true, the iteration limit is ignored: the search runs until StopOptimization() (or exhaustion). */
	public void SetUserControlledStop(boolean userStop) {
		this.userControlledStop = userStop;
	}

	/** Switches to parallel evaluation with up to n replications in evaluation at once (see the class comment). */
	public void SetEvaluate(int n) {
		if (n < 1) {
			throw new COptQuestException(-17, "The number of parallel evaluations must be >= 1: " + n);
		}
		evaluateSlots = n;
	}

	/** Makes the running search stop as soon as the evaluations in progress are done; it may be resumed. */
	public void StopOptimization() {
		stopRequested = true;
		synchronized (completions) {
			completions.notifyAll();
		}
	}

	// ---------------------------------------------------------------- evaluation (overridden by the user)

	/** Evaluates a replication of a candidate (reports its objective and requirements on it). Does nothing here. */
	public void Evaluate(COptQuestSolution solution) {
	}

	/** Called after each finished replication, on the thread that runs the search. Does nothing here. */
	public void MonitorStatus(COptQuestSolution solution) {
	}

	/** Reports the end of an evaluation started in parallel mode; may be called from any thread. */
	public void EvaluateComplete(COptQuestSolution solution) {
		if (evaluateSlots == 0) {
			return; // sequential: the result is taken when Evaluate returns
		}
		synchronized (lock) {
			if (solution == null || !outstanding.contains(solution) || solution.reported) {
				throw new COptQuestException(-50, "EvaluateComplete for a solution that is not in evaluation");
			}
			solution.reported = true;
		}
		synchronized (completions) {
			completions.add(solution);
			completions.notifyAll();
		}
	}

	// ---------------------------------------------------------------- running

	/** Runs the search (set up on the first call) until it stops. */
	public void Optimize() {
		search();
	}

	/** Carries on a stopped search, or one that reached a limit that was raised since. */
	public void OptimizeAdditional() {
		search();
	}

	/** Ranks the evaluated solutions again, e.g. after requirement bounds or the objective's sense changed. */
	public void Recalculate() {
		synchronized (lock) {
			rank();
		}
	}

	/** Forgets the search (evaluated solutions, best ones, history); settings and suggested solutions are kept. */
	public void SearchRestart() {
		synchronized (lock) {
			if (!outstanding.isEmpty()) {
				throw new COptQuestException(-90, "The search cannot restart while evaluations are in progress");
			}
			trials.clear();
			visited.clear();
			ranked.clear();
			active.clear();
			completions.clear();
			nextSuggested = 0;
			completedIterations = 0;
			sinceImprovement = 0;
			radius = 0.25;
			exhausted = false;
			random = new Random(1);
			prepared = false;
		}
	}

	public int GetNumberofCompletedIterations() {
		synchronized (lock) {
			return completedIterations;
		}
	}

	/** The best solution found (feasible ones first), or null before the first completed iteration. */
	public COptQuestSolution GetBestSolution() {
		synchronized (lock) {
			return ranked.isEmpty() ? null : ranked.get(0).latest;
		}
	}

	/** The n-th best solution (1-based), or null if fewer were completed. */
	public COptQuestSolution GetNthBestSolution(int n) {
		if (n < 1) {
			throw new COptQuestException(-100, "N must be >= 1: " + n);
		}
		synchronized (lock) {
			return n > ranked.size() ? null : ranked.get(n - 1).latest;
		}
	}

	private void search() {
		stopRequested = false;
		synchronized (lock) {
			if (!prepared) {
				prepare();
			}
		}
		final boolean parallel = evaluateSlots > 0;
		while (true) {
			for (COptQuestSolution s; (s = completions.poll()) != null;) {
				complete(s);
			}
			COptQuestSolution next = null;
			synchronized (lock) {
				if (!stopRequested && outstanding.size() < Math.max(1, evaluateSlots)) {
					next = nextSolution();
					if (next != null) {
						outstanding.add(next);
					}
				}
				if (next == null && outstanding.isEmpty()) {
					return;
				}
			}
			if (next != null && !parallel) {
				boolean done = false;
				try {
					Evaluate(next);
					done = true;
				} finally {
					if (!done) {
						withdraw(next);
					}
				}
				complete(next);
			} else if (next != null) {
				try {
					Evaluate(next);
				} catch (RuntimeException | Error e) {
					withdraw(next);
					throw e;
				}
			} else {
				Evaluate(null);
				synchronized (completions) {
					if (completions.isEmpty()) {
						try {
							completions.wait(50);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new COptQuestException(-91, "Interrupted while waiting for evaluations");
						}
					}
				}
			}
		}
	}

	/** Takes back a replication whose evaluation failed to start, so that it is made again later. */
	private void withdraw(COptQuestSolution s) {
		synchronized (lock) {
			outstanding.remove(s);
			s.trial.solutions.remove(s);
			s.trial.created--;
		}
	}

	/** Records a finished replication and tells MonitorStatus. */
	private void complete(COptQuestSolution s) {
		synchronized (lock) {
			outstanding.remove(s);
			Trial t = s.trial;
			t.done++;
			t.latest = s;
			s.last = false;
			if (t.done == t.target) {
				if (needsMoreReplications(t)) {
					t.target++;
				} else {
					t.complete = true;
					s.last = true;
					s.replication = t.done;
					completedIterations++;
					active.remove(t);
					Trial before = ranked.isEmpty() ? null : ranked.get(0);
					int at = 0;
					for (int hi = ranked.size(); at < hi;) { // binary search for t's place
						int mid = (at + hi) >>> 1;
						if (compare(ranked.get(mid), t) < 0) {
							at = mid + 1;
						} else {
							hi = mid;
						}
					}
					ranked.add(at, t);
					if (at == 0) {
						radius = Math.min(0.5, radius * 1.5);
					} else {
						radius = Math.max(1e-9, radius * 0.9);
					}
					// for auto-stop only a clear gain counts: feasibility, or 0.01 % of the objective
					boolean gain = at == 0 && (before == null || isFeasible(t.latest) != isFeasible(before.latest)
							|| !(Math.abs(t.meanObjective() - before.meanObjective()) <= 1e-4 * Math.max(1, Math.abs(before.meanObjective()))));
					sinceImprovement = gain ? 0 : sinceImprovement + 1;
				}
			}
		}
		MonitorStatus(s);
	}

	/** The next replication to evaluate: a pending one of an unfinished candidate, else one of a new candidate. */
	private COptQuestSolution nextSolution() {
		for (Trial t : active) {
			if (t.created < t.target) {
				return t.add(this);
			}
		}
		if (exhausted || (!userControlledStop && trials.size() >= maxIterations)
				|| (autoStop && sinceImprovement >= AUTO_STOP_ITERATIONS)) {
			return null;
		}
		double[] x = nextPoint();
		if (x == null) {
			exhausted = true;
			return null;
		}
		Trial t = new Trial(trials.size() + 1, x,
				!useReplications ? 1 : objective.getConfidenceMode() == 0 ? maxReplications : minReplications);
		trials.add(t);
		active.add(t);
		visited.put(key(x), t);
		return t.add(this);
	}

	// ---------------------------------------------------------------- candidates

	private double[] nextPoint() {
		final int n = variables.size();
		while (nextSuggested < suggested.size()) {
			COptQuestSolution s = suggested.get(nextSuggested++);
			double[] x = new double[n];
			for (int i = 0; i < n; i++) {
				Double v = s.freeValue(variables.get(i));
				x[i] = v != null ? v : (lower[i] + upper[i]) / 2;
			}
			snap(x);
			if (holds(x) && !visited.containsKey(key(x))) {
				return x;
			}
		}
		long size = gridSize();
		if (size >= 0 && visited.size() >= size) {
			return null;
		}
		Trial base = ranked.isEmpty() ? null : ranked.get(0); // the best, feasible if any is
		for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
			double[] x = new double[n];
			if (trials.isEmpty() && attempt == 0) {
				for (int i = 0; i < n; i++) {
					x[i] = (lower[i] + upper[i]) / 2;
				}
			} else if (base == null || random.nextDouble() < 0.2) {
				for (int i = 0; i < n; i++) {
					x[i] = lower[i] + random.nextDouble() * (upper[i] - lower[i]);
				}
			} else {
				neighbour(base.x, x, radius * (1 + attempt / 20.0));
			}
			snap(x);
			repair(x);
			if (holds(x) && !visited.containsKey(key(x))) {
				return x;
			}
		}
		return size >= 0 && size <= SCAN_LIMIT ? scan(size) : null;
	}

	/** A move from base: some variables shifted by a normal step of the given fraction of their range. */
	private void neighbour(double[] base, double[] x, double r) {
		final int n = base.length;
		System.arraycopy(base, 0, x, 0, n);
		double p = Math.min(0.5, 2.0 / n);
		boolean moved = false;
		while (!moved) {
			for (int i = 0; i < n; i++) {
				if (random.nextDouble() < p) {
					double d = random.nextGaussian() * r * (upper[i] - lower[i]);
					if (step[i] > 0 && Math.abs(d) < step[i]) {
						d = d < 0 ? -step[i] : step[i]; // at least one step on the grid
					}
					x[i] += d;
					moved = true;
				}
			}
		}
	}

	/** Every point of a finite grid, from a random start, until an unvisited one that keeps the constraints. */
	private double[] scan(long size) {
		final int n = variables.size();
		long start = (long)(random.nextDouble() * size);
		double[] x = new double[n];
		for (long k = 0; k < size; k++) {
			long index = (start + k) % size;
			for (int i = 0; i < n; i++) {
				x[i] = lower[i] + (index % gridCount[i]) * step[i];
				index /= gridCount[i];
			}
			if (holds(x) && !visited.containsKey(key(x))) {
				return x;
			}
		}
		return null;
	}

	/** Number of points of the grid, or -1 if a variable is continuous (or the grid is too big to count). */
	private long gridSize() {
		long size = 1;
		for (long c : gridCount) {
			if (c == 0 || size > Long.MAX_VALUE / c) {
				return -1;
			}
			size *= c;
		}
		return size;
	}

	/** Clamps into the bounds and rounds to the step grid. */
	private void snap(double[] x) {
		for (int i = 0; i < x.length; i++) {
			double v = Math.max(lower[i], Math.min(upper[i], x[i]));
			if (step[i] > 0) {
				long k = Math.max(0, Math.min(gridCount[i] - 1, Math.round((v - lower[i]) / step[i])));
				v = lower[i] + k * step[i];
			}
			x[i] = v;
		}
	}

	/** Moves variables of violated linear constraints (one at a time) onto the side that keeps them. */
	private void repair(double[] x) {
		for (int round = 0; round < 20; round++) {
			Linear c = null;
			for (Linear l : linear) {
				if (!l.holds(x)) {
					c = l;
					break;
				}
			}
			if (c == null) {
				return;
			}
			int count = 0;
			for (double a : c.a) {
				count += a != 0 ? 1 : 0;
			}
			int pick = random.nextInt(count), j = -1;
			for (int i = 0; i < c.a.length; i++) {
				if (c.a[i] != 0 && pick-- == 0) {
					j = i;
					break;
				}
			}
			double target = x[j] + (c.rhs - c.lhs(x)) / c.a[j];
			// for <= with a positive coefficient x[j] must not exceed the target, and so on
			int dir = c.sense == 0 ? 0 : (c.sense < 0) == (c.a[j] > 0) ? -1 : 1;
			double v = Math.max(lower[j], Math.min(upper[j], target));
			if (step[j] > 0) {
				double k = (v - lower[j]) / step[j];
				long r = dir < 0 ? (long)Math.floor(k + 1e-9) : dir > 0 ? (long)Math.ceil(k - 1e-9) : Math.round(k);
				v = lower[j] + Math.max(0, Math.min(gridCount[j] - 1, r)) * step[j];
			}
			x[j] = v;
		}
	}

	/** Whether x keeps every linear and string constraint. */
	private boolean holds(double[] x) {
		for (Linear l : linear) {
			if (l.own && !l.holds(x)) {
				return false;
			}
		}
		for (Expression e : formulas) {
			if (!e.holds(x)) {
				return false;
			}
		}
		return true;
	}

	private String key(double[] x) {
		long[] k = new long[x.length];
		for (int i = 0; i < x.length; i++) {
			k[i] = step[i] > 0 ? Math.round((x[i] - lower[i]) / step[i]) : Double.doubleToLongBits(x[i]);
		}
		return Arrays.toString(k);
	}

	// ---------------------------------------------------------------- set-up check

	/** Checks the settings and reads the constraints over the variables. */
	private void prepare() {
		if (objective == null) {
			throw new COptQuestException(-10, "The optimization has no objective");
		}
		final int n = variables.size();
		if (n == 0) {
			throw new COptQuestException(-11, "The optimization has no variables");
		}
		if (useReplications && minReplications > maxReplications) {
			throw new COptQuestException(-13, "Minimum replications " + minReplications + " exceed the maximum " + maxReplications);
		}
		lower = new double[n];
		upper = new double[n];
		step = new double[n];
		gridCount = new long[n];
		Map<String, Integer> names = new HashMap<>();
		for (int i = 0; i < n; i++) {
			COptQuestVariable v = variables.get(i);
			lower[i] = v.GetLowerBound();
			upper[i] = v.GetUpperBound();
			step[i] = v.GetStepSize();
			if (Double.isNaN(lower[i]) || Double.isNaN(upper[i]) || lower[i] > upper[i]) {
				throw new COptQuestException(-12, "Variable " + v + " needs bounds with lower <= upper");
			}
			gridCount[i] = step[i] > 0 ? (long)Math.floor((upper[i] - lower[i]) / step[i] + 1e-9) + 1 : 0;
			if (v.GetName() != null) {
				names.put(v.GetName(), i);
			}
		}
		linear.clear();
		formulas.clear();
		for (COptQuestConstraint c : constraints) {
			double[] a = new double[n];
			for (Map.Entry<COptQuestVariable, Double> e : c.terms.entrySet()) {
				Integer i = variableIndex.get(e.getKey());
				if (i == null) {
					throw new COptQuestException(-14, "Constraint variable " + e.getKey() + " is not part of the optimization");
				}
				a[i] += e.getValue();
			}
			linear.add(new Linear(a, c.GetRHS(), c.sense, true));
		}
		for (COptQuestStringConstraint c : stringConstraints) {
			Expression e = new Expression(c.GetEquation(), names);
			if (!e.linear && rejectNonLinear) {
				throw nonLinear(c);
			}
			formulas.add(e);
			if (e.linear) {
				// its coefficients, read off the formula, serve the repair of candidates; the formula is the check
				double[] zero = new double[n], a = new double[n];
				double c0 = e.difference(zero);
				for (int i = 0; i < n; i++) {
					zero[i] = 1;
					a[i] = e.difference(zero) - c0;
					zero[i] = 0;
				}
				linear.add(new Linear(a, -c0, Integer.signum(e.op), false));
			}
		}
		prepared = true;
	}

	private static COptQuestException nonLinear(COptQuestStringConstraint c) {
		return new COptQuestException(-15, "Non-linear constraint refused: " + c.GetEquation());
	}

	// ---------------------------------------------------------------- ranking and replications

	/** Better first: feasible before infeasible, then by objective in the objective's sense (NaN last), then older. */
	private int compare(Trial a, Trial b) {
		boolean fa = isFeasible(a.latest), fb = isFeasible(b.latest);
		if (fa != fb) {
			return fa ? -1 : 1;
		}
		double va = a.meanObjective(), vb = b.meanObjective();
		if (Double.isNaN(va) != Double.isNaN(vb)) {
			return Double.isNaN(va) ? 1 : -1;
		}
		int c = objective.IsMaximize() ? Double.compare(vb, va) : Double.compare(va, vb);
		return c != 0 ? c : Integer.compare(a.iteration, b.iteration);
	}

	private void rank() {
		ranked.clear();
		for (Trial t : trials) {
			if (t.complete) {
				ranked.add(t);
			}
		}
		ranked.sort(this::compare);
	}

	/** Confidence-driven replications: more while the interval of the mean is wider than the accuracy allows. */
	private boolean needsMoreReplications(Trial t) {
		if (!useReplications || objective.getConfidenceMode() == 0 || t.done >= maxReplications) {
			return false;
		}
		if (t.done < minReplications) {
			return true;
		}
		double sum = 0, sum2 = 0;
		int count = 0;
		for (COptQuestSolution s : t.solutions) {
			if (s.objectiveSet() && !Double.isNaN(s.objective())) {
				sum += s.objective();
				count++;
			}
		}
		if (count < 2) {
			return count == t.done; // no interval yet: one more, unless a replication reported nothing
		}
		double mean = sum / count;
		for (COptQuestSolution s : t.solutions) {
			if (s.objectiveSet() && !Double.isNaN(s.objective())) {
				sum2 += (s.objective() - mean) * (s.objective() - mean);
			}
		}
		double halfWidth = studentT(objective.getConfidenceLevel(), count - 1) * Math.sqrt(sum2 / (count - 1) / count);
		return halfWidth > objective.getAccuracy() * Math.abs(mean);
	}

	/** Two-sided Student t quantile: table up to 9 degrees of freedom, then the Cornish-Fisher expansion. */
	static double studentT(int level, int df) {
		if (df <= T[level - 1].length) {
			return T[level - 1][df - 1];
		}
		double z = Z[level - 1], z3 = z * z * z, z5 = z3 * z * z, z7 = z5 * z * z;
		return z + (z3 + z) / (4.0 * df) + (5 * z5 + 16 * z3 + 3 * z) / (96.0 * df * df)
				+ (3 * z7 + 19 * z5 + 17 * z3 - 15 * z) / (384.0 * df * df * df);
	}

	// ---------------------------------------------------------------- used by COptQuestSolution (under lock)

	Integer variableIndex(COptQuestVariable variable) {
		synchronized (lock) {
			return variableIndex.get(variable);
		}
	}

	COptQuestUserControlledObjective objective() {
		return objective;
	}

	boolean hasRequirement(COptQuestRequirement requirement) {
		synchronized (lock) {
			return requirements.contains(requirement);
		}
	}

	/** Feasibility of a candidate (mean requirement values) or of a free-standing solution (its own values). */
	boolean isFeasible(COptQuestSolution s) {
		if (s.trial == null) {
			if (!prepared) {
				return false;
			}
			double[] x = new double[variables.size()];
			for (int i = 0; i < x.length; i++) {
				Double v = s.freeValue(variables.get(i));
				if (v == null) {
					return false;
				}
				x[i] = v;
			}
			if (!holds(x)) {
				return false;
			}
		}
		for (COptQuestRequirement r : requirements) {
			double sum = 0;
			int count = 0;
			for (COptQuestSolution each : s.trial != null ? s.trial.solutions : List.of(s)) {
				Double v = each.requirementValue(r);
				if (v != null) {
					sum += v;
					count++;
				}
			}
			if (count == 0 || !r.isMet(sum / count)) {
				return false;
			}
		}
		return true;
	}

	/** A candidate point and its replications. */
	static final class Trial {
		final int iteration;
		final double[] x;
		final List<COptQuestSolution> solutions = new ArrayList<>();
		int target;
		int created;
		int done;
		boolean complete;
		/** The replication object that finished last. */
		COptQuestSolution latest;

		Trial(int iteration, double[] x, int target) {
			this.iteration = iteration;
			this.x = x;
			this.target = target;
		}

		COptQuestSolution add(COptQuestOptimization o) {
			COptQuestSolution s = new COptQuestSolution(o, this, ++created);
			// known in advance with a fixed number; otherwise set when the candidate completes
			s.last = created == target && (!o.useReplications || o.objective.getConfidenceMode() == 0);
			solutions.add(s);
			return s;
		}

		/** Mean objective over the replications that reported one (NaN if none). */
		double meanObjective() {
			double sum = 0;
			int count = 0;
			for (COptQuestSolution s : solutions) {
				if (s.objectiveSet()) {
					sum += s.objective();
					count++;
				}
			}
			return count == 0 ? Double.NaN : sum / count;
		}
	}

	/** A linear constraint over the variable indices: sum a[i]*x[i] (sense) rhs; own ones are checked directly. */
	private static final class Linear {
		final double[] a;
		final double rhs;
		final int sense;
		final boolean own;

		Linear(double[] a, double rhs, int sense, boolean own) {
			this.a = a;
			this.rhs = rhs;
			this.sense = sense;
			this.own = own;
		}

		double lhs(double[] x) {
			double s = 0;
			for (int i = 0; i < a.length; i++) {
				s += a[i] * x[i];
			}
			return s;
		}

		boolean holds(double[] x) {
			double l = lhs(x), tol = 1e-9 * (1 + Math.abs(l) + Math.abs(rhs));
			return sense < 0 ? l <= rhs + tol : sense > 0 ? l >= rhs - tol : Math.abs(l - rhs) <= tol;
		}
	}
}
