/*
 * Runs a parameter-variation experiment: each iteration index is decoded into one value index per
 * varied parameter, the model is run for one or more replications at that point, and iterations
 * advance until the product of all value counts is reached, a stop condition fires or an error
 * aborts. Without a worker pool, runReplications drives every replication on one engine using the
 * experiment's own counters and statistics. With a pool, runModel submits one IterationRunner per
 * iteration; each runner holds its own replication counter, done flag and statistics and repeats
 * while replications remain. Accessors such as getCurrentIteration first look for the runner on
 * the calling worker thread, so subclass hooks see that runner's indices. A suspended pooled run
 * parks unfinished runners in suspendedIterations, and a later runModel(false) resubmits them.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ExperimentParamVariation<ROOT extends ActiveObject> extends ReplicatedExperiment<ROOT> {
	private static final long serialVersionUID = 3597701752984577672L;

	/**
	 * Negative means not yet computed; getMaximumIterations fills it on first call and keeps it.
	 */
	private int maxIterations = -1;
	/**
	 * Zero-based; in pooled mode this is the index of the next iteration to submit, not one being
	 * run.
	 */
	private volatile int iterationIndex;
	/**
	 * Atomic because pooled runners increment it from worker threads.
	 */
	private final AtomicInteger completedIterations = new AtomicInteger();
	/**
	 * Used only by the single-engine loop; pooled runners count replications themselves.
	 */
	private int replicationIndex;
	private boolean useReplications;
	private boolean fixedReplications;
	private int minReplications;
	private int maxReplications;
	private double precision;
	private int confidenceLevelIndex;
	private boolean lastReplication;
	private volatile boolean aborted;
	private boolean finished;
	private transient volatile Throwable error;
	/**
	 * A synchronized list when a pool exists, otherwise the shared immutable empty list, which
	 * readObject also tests to tell the two modes apart.
	 */
	private List<ExperimentParamVariation<ROOT>.IterationRunner> suspendedIterations;
	/**
	 * Created only by setVariableReplicationsNumber in non-parallel mode; while null the
	 * single-engine loop neither asks for confidence values nor adds to it.
	 */
	private StatisticsDiscrete replicationStatistics = null;
	private int[] rangeParameterValuesNumbers = null;
	/**
	 * Row 0 holds the large-sample critical values; row n holds values for n degrees of freedom. Columns
	 * follow confidenceLevelIndex 1..6, read at index confidenceLevelIndex-1.
	 */
	private static final double[][] studentTTable = new double[][]{{1.282D,1.645D,1.96D,2.326D,2.576D,3.291D}, // \frac{\alpha}{2}
		{3.078D,6.314D,12.706D,31.821D,63.657D,636.619D}, //1
		{1.886D,2.92D,4.303D,6.965D,9.925D,31.599D},
		{1.638D,2.353D,3.182D,4.541D,5.841D,12.924D},
		{1.533D,2.132D,2.776D,3.747D,4.604D,8.61D},
		{1.476D,2.015D,2.571D,3.365D,4.032D,6.869D},
		{1.44D,1.943D,2.447D,3.143D,3.707D,5.959D},
		{1.415D,1.895D,2.365D,2.998D,3.499D,5.408D},
		{1.397D,1.86D,2.306D,2.896D,3.355D,5.041D},
		{1.383D,1.833D,2.262D,2.821D,3.25D,4.781D},
		{1.372D,1.812D,2.228D,2.764D,3.169D,4.587D},
		{1.363D,1.796D,2.201D,2.718D,3.106D,4.437D},
		{1.356D,1.782D,2.179D,2.681D,3.055D,4.318D},
		{1.35D,1.771D,2.16D,2.65D,3.012D,4.221D},
		{1.345D,1.761D,2.145D,2.624D,2.977D,4.14D},
		{1.341D,1.753D,2.131D,2.602D,2.947D,4.073D},
		{1.337D,1.746D,2.12D,2.583D,2.921D,4.015D},
		{1.333D,1.74D,2.11D,2.567D,2.898D,3.965D},
		{1.33D,1.734D,2.101D,2.552D,2.878D,3.922D},
		{1.328D,1.729D,2.093D,2.539D,2.861D,3.883D},
		{1.325D,1.725D,2.086D,2.528D,2.845D,3.85D},
		{1.323D,1.721D,2.08D,2.518D,2.831D,3.819D},
		{1.321D,1.717D,2.074D,2.508D,2.819D,3.792D},
		{1.319D,1.714D,2.069D,2.5D,2.807D,3.768D},
		{1.318D,1.711D,2.064D,2.492D,2.797D,3.745D},
		{1.316D,1.708D,2.06D,2.485D,2.787D,3.725D},
		{1.315D,1.706D,2.056D,2.479D,2.779D,3.707D},
		{1.314D,1.703D,2.052D,2.473D,2.771D,3.69D},
		{1.313D,1.701D,2.048D,2.467D,2.763D,3.674D},
		{1.311D,1.699D,2.045D,2.462D,2.756D,3.659D},
		{1.31D,1.697D,2.043D,2.457D,2.75D,3.646D}};

	/**
	 * Uses a pool only when EngineHelpers.maxThreads exceeds 1; otherwise the superclass gets true
	 * and runs use the serial path.
	 */
	public ExperimentParamVariation() {
		super(EngineHelpers.maxThreads == 1);
		if (EngineHelpers.maxThreads > 1) {
			this.workerPool = new WorkerPool(this, false);
			this.suspendedIterations = Collections.synchronizedList(new ArrayList());
		} else
			this.suspendedIterations = Collections.emptyList();
	}

	/**
	 * Passing true forces the serial path even when more threads are allowed.
	 */
	public ExperimentParamVariation(boolean useSingleEngine) {
		super(useSingleEngine || EngineHelpers.maxThreads == 1);
		if (!useSingleEngine && EngineHelpers.maxThreads > 1) {
			this.workerPool = new WorkerPool(this, false);
			this.suspendedIterations = Collections.synchronizedList(new ArrayList());
		} else
			this.suspendedIterations = Collections.emptyList();
	}

	@Override
	public final double getProgress() {
		// Because && binds tighter than ||, an abort alone is enough, while a normal finish also
		// needs no parked runners; in both cases 1.0 is reported only when no worker is busy.
		if (this.aborted || this.finished && this.suspendedIterations.isEmpty()) {
				if (this.workerPool == null)
					return 1.0D;
	
				boolean busy = false;
				int workerCount = this.workerPool.workers.length;
	
				for (int index = 0; index < workerCount; ++index) {
					if (this.workerPool.workers[index].busy) {
						busy = true;
						break;
					}
				}
	
				if (!busy)
					return 1.0D;
			}
	
		return super.getProgress();
	}

	@Override
	public int getCurrentIteration() {
		IterationRunner runner;
		// One-based; on a pool worker this is the running IterationRunner's index, elsewhere the
		// experiment's own counter.
		return 1 + ((runner = this.currentRunner()) != null ? runner.iterationIndex : this.iterationIndex);
	}
	
	@Override
	public int getNumberOfCompletedIterations() {
		return completedIterations.get();
	}

	@Override
	public int getCurrentReplication() {
		IterationRunner runner;
		return 1 + ((runner = this.currentRunner()) != null ? runner.replicationIndex : this.replicationIndex);
	}

	@Override
	public final boolean isUseReplications() {
		return this.useReplications;
	}

	@Override
	public void setUseReplications(boolean useReplications) {
		this.useReplications = useReplications;
		// Dropping the statistics stops the single-engine loop from collecting confidence values.
		if(!useReplications) {
			this.replicationStatistics = null;
		}
	}

	/**
	 * Setting min and max to the same count makes the replication check end an iteration exactly
	 * when replicationIndex+1 reaches it; statistics are dropped since a fixed count never checks
	 * confidence.
	 */
	@Override
	public void setFixedReplicationsNumber(int replicationsNumber) {
		this.fixedReplications = true;
		this.minReplications = replicationsNumber;
		this.maxReplications = replicationsNumber;
		this.replicationStatistics = null;
	}

	@Override
	public void setVariableReplicationsNumber(int minReplications, int maxReplications,  
			/* int confidenceLevelIndex - 1 - confidence level 80% 
			 * 2 - confidence level 90% 
			 * 3 - confidence level 95% 
			 * 4 - confidence level 98% 
			 * 5 - confidence level 99% 
			 * 6 - confidence level 99,9% */
			int confidenceLevelIndex, 
			double precision) {
		this.fixedReplications = false;
		// Fixed mode is already cleared here, so a rejected call leaves the experiment in variable
		// mode with the previous bounds.
		if (minReplications < 1 || maxReplications < minReplications) {
			throw new RuntimeException(Messages.invalidReplicationRange);
		}
		if(confidenceLevelIndex!=CONFIDENCE_LEVEL_80 && confidenceLevelIndex!=CONFIDENCE_LEVEL_90 && confidenceLevelIndex!=CONFIDENCE_LEVEL_95 &&confidenceLevelIndex!=CONFIDENCE_LEVEL_98 &&confidenceLevelIndex!=CONFIDENCE_LEVEL_99 &&confidenceLevelIndex!=CONFIDENCE_LEVEL_99_9) 
			throw new RuntimeException(Messages.invalidConfidenceLevel);
		this.minReplications = minReplications;
		this.maxReplications = maxReplications;
		if(precision<=0 || precision>=1)
			throw new RuntimeException(Messages.invalidPrecision);
		this.precision = precision;
		this.confidenceLevelIndex = confidenceLevelIndex;
		// Only the serial path uses this shared object; pooled runners build their own per
		// iteration.
		if(!isParallel() && this.replicationStatistics == null) {
			this.replicationStatistics = new StatisticsDiscrete();
		}
	}

	/**
	 * Returns the task of the calling worker thread when it is an IterationRunner, else null so
	 * callers fall back to the experiment's fields.
	 */
	private ExperimentParamVariation<ROOT>.IterationRunner currentRunner() {
		if(isParallel()) {
			Thread thread;
			if ((thread = Thread.currentThread()) instanceof WorkerPool.Worker) {
				SequencedTask task = ((WorkerPool.Worker) thread).getCurrentTask();
				if (ExperimentParamVariation.IterationRunner.class.isInstance(task)) {
					return (ExperimentParamVariation<ROOT>.IterationRunner) task;
				}
			}
		}
		return null;
	}

	@Override
	public final boolean isLastReplication() {
		ExperimentParamVariation<ROOT>.IterationRunner runner;
		// Inside a runner this reports whether that runner's current replication ends its
		// iteration.
		return (runner = this.currentRunner()) != null ? runner.replicationDone : this.lastReplication;
	}
	
	/**
	 * Defines stop conditions.
	 * Invoked after each replication
	 */
	public boolean evaluateStopConditions(final ROOT root) {
		return false;
	}

	/**
	 * Invoked to get the actual number of variable experiment parameters.
	 * Invoked before each replication to set up these parameters.
	 */
	public int getRangeParametersNumber() {
		return 0;
	}

	/**
	 * Gets the number of possible values for the specified variable.
	 * The numbers are calculated once and cached.
	 */
	private int getRangeValuesNumber(final int rangeParameterIndex){
		// The counts are fetched once from calculateRangeParameterValuesNumbers and reused for
		// every later index.
		if(this.rangeParameterValuesNumbers == null) {
			this.rangeParameterValuesNumbers = calculateRangeParameterValuesNumbers();
		}
		return this.rangeParameterValuesNumbers[rangeParameterIndex];
	}

	/**
	 * Sets up a variable parameter.
	 * Invoked before each replication to set up variable parameters
	 */
	public void setupRangeVariedParameter(final ROOT root, final int rangeParameterIndex, final int rangeParameterValueIndex, boolean forceLoadSnapshotValue) {
		assert false;
	}

	/**
	 * Returns the length of the optimization vector.
	 * In other words, the number of cells into which the optimization "cube" is divided.
	 */
	@Override
	public int getMaximumIterations() {
		// The product of all value counts; for two parameters with 3 and 4 values this is 12, and
		// with no varied parameters it is 1. Later changes to the counts are not seen once cached.
		if(this.maxIterations<0) {
			this.maxIterations = 1;
			int rangeParametersNumber = getRangeParametersNumber();
			for (int rangeParameterIndex = 0; rangeParameterIndex < rangeParametersNumber; rangeParameterIndex++) {
				int currentIterationValuesNumber = getRangeValuesNumber(rangeParameterIndex);
				this.maxIterations *= currentIterationValuesNumber;
			}
		}
		return this.maxIterations;
	}

	/**
	 * Determines the current element of the multidimensional parametric optimization vector. 
	 * Invoked before each replication for setting up experiment parameters
	 */
	public void setupRootParameters(final ROOT root, final int iterationIndex, boolean forceLoadSnapshotValue) {
		int rangeParametersNumber = getRangeParametersNumber();
		// Uses the current iteration, not the iterationIndex argument, so a pooled runner gets its
		// own index via currentRunner.
		int currentParameterIterationIndex = getCurrentIteration() - 1;

		for (int rangeParameterIndex = 0; rangeParameterIndex < rangeParametersNumber; rangeParameterIndex++) {
			int currentIterationValuesNumber = getRangeValuesNumber(rangeParameterIndex);
			// Mixed-radix decoding with the first parameter varying fastest, where remainder holds
			// the quotient carried to the next parameter. With counts {3, 4} and zero-based
			// iteration 7: parameter 0 gets 7 - 2*3 = 1, then parameter 1 gets 2 - 0*4 = 2.
			int remainder = currentParameterIterationIndex / currentIterationValuesNumber;
			int rangeParameterValueIndex = currentParameterIterationIndex - remainder * currentIterationValuesNumber;
			setupRangeVariedParameter(root, rangeParameterIndex, rangeParameterValueIndex, forceLoadSnapshotValue);
			currentParameterIterationIndex = remainder;
		}
	}

	/**
	 * Invoked after each replication for evaluating replication results
	 */
	public double getValueForConfidenceComputation(final ROOT root) {
		assert false;
		return Double.NaN;
	}
	
	/** returns the number of values of each varied parameter; invoked once, the result is cached */
	public int[] calculateRangeParameterValuesNumbers() {
		assert false;
		return null;
	}
	
	/**
	 * For example 5 samples at confidence index 3 reads row 4, column 2, giving 2.776; 1 sample is
	 * clamped to row 1, and 32 or more samples use row 0.
	 */
	private double getTCriticalValue(int samples) {
		// The sample deviation has samples-1 degrees of freedom (row 1 at least); beyond the
		// tabulated rows the large-sample values in row 0 are used.
		if(samples-1>=ExperimentParamVariation.studentTTable.length) {
			return ExperimentParamVariation.studentTTable[0][this.confidenceLevelIndex-1];
		} else {
			return ExperimentParamVariation.studentTTable[Math.max(samples-1, 1)][this.confidenceLevelIndex-1];
		}
	}
	
	/**
	 * Half-width is t times deviation over the square root of the count; for 4 samples with
	 * deviation 2 at index 3 this is 3.182*2/2 = 3.182. An empty sample gives 0.
	 */
	private double getConfidenceHalfWidth(StatisticsDiscrete replicationStatistics) {
		int currRep = replicationStatistics.count();
		if(currRep==0) {
			return 0;
		}
		return getTCriticalValue(currRep) * replicationStatistics.deviation() / Math.sqrt(currRep);
	}

	@Override
	final String getRunThreadName() {
		return Messages.variationTypeName;
	}

	/**
	 * The pooled path; the serial path is taken whenever the experiment is not parallel.
	 */
	@Override
	final int runModel(boolean fromStart) {
		if(!isParallel()) {
			return runReplications(fromStart);
		}
		boolean needs = true;
		if(fromStart) {
			this.iterationIndex = 0;
			this.completedIterations.set(0);
			this.suspendedIterations.clear();
			this.aborted = false;
			this.finished = false;
			this.error = null;
		} else {
			// On resume, an unsuspended experiment gets all parked runners back in the pool; while
			// still suspended only the most recently parked runner is resubmitted and no new
			// iterations are started.
			synchronized(this.suspendedIterations) {
				if(!this.suspendedIterations.isEmpty()) {
					if(!this.isSuspended()) {
						for (ExperimentParamVariation<ROOT>.IterationRunner runner : this.suspendedIterations) {
							this.workerPool.submit(runner);
						}

						this.suspendedIterations.clear();
					} else {
						needs = false;
						this.workerPool.submit(this.suspendedIterations.remove(this.suspendedIterations.size() - 1));
					}
				}
			}
		}

		this.prepareRun();
		int maximumIterations = this.getMaximumIterations();
		Engine engine = this.getEngine();
		engine.checkLicense();

		// Each pass submits one runner for the next index; finished is set once the last index is
		// submitted, not when it completes, which is why the pool is waited on afterwards.
		while(needs && !this.finished) {
			this.workerPool.waitForQueueEmpty();
			if(this.aborted) {
				break;
			}

			this.workerPool.submit(new IterationRunner(this.iterationIndex));
			if(this.iterationIndex + 1 < maximumIterations) {
				++this.iterationIndex;
			} else {
				this.finished = true;
			}

			if(this.isSuspended()) {
				break;
			}
		}

		this.workerPool.waitForIdle();
		// A worker's recorded error is rethrown on this thread only after the pool is idle.
		if(this.error != null) {
			this.aborted = true;
			throw EngineHelpers.asRuntimeException(this.error);
		}

		// PAUSED means work remains: either indices not yet submitted or runners parked
		// mid-iteration.
		return !this.aborted && (!this.finished || !this.suspendedIterations.isEmpty())?PAUSED:FINISHED;
	}

	/**
	 * Each pass of the loop is one replication; iteration and replication indices persist across a
	 * pause so a call with fromStart false continues where it stopped.
	 */
	private int runReplications(boolean fromStart) {
		if(fromStart) {
			this.iterationIndex = 0;
			this.completedIterations.set(0);
			this.replicationIndex = 0;
			this.lastReplication = false;
			this.aborted = false;
			this.finished = false;
			this.error = null;
			if(this.replicationStatistics != null) {
				this.replicationStatistics.reset();
			}
		}
		this.prepareRun();
		int maximumIterations = this.getMaximumIterations();
		Engine engine = this.getEngine();
		engine.checkLicense();

		while(!this.aborted && !this.finished) {
			// Steps of the previous replication are added to the experiment total before the
			// engine counter is cleared.
			this.stepCounter.addAndGet(engine.getStep());
			engine.resetStep();
			ActiveObject root = this.prepareRoot(engine);
			this.setupRootParameters((ROOT)root, this.iterationIndex, this.isLoadRootFromSnapshot());
			this.onBeforeSimulationRun((ROOT)root);
			if(engine.getState() == Engine.IDLE) {
				engine.start(root);
			}

			try {
				engine.runFast();
				// An engine ending in ERROR or PAUSED counts as a failed iteration; the failure is
				// stored rather than thrown so the engine is still stopped and the bookkeeping
				// below still runs before the rethrow.
				if(engine.getState() == Engine.ERROR) {
					throw new RuntimeException(String.format(Messages.iterationAborted, new Object[]{Integer.valueOf(this.getCurrentIteration())}));
				}

				if(engine.getState() == Engine.PAUSED) {
					throw new RuntimeException(String.format(Messages.iterationFailed, new Object[]{Integer.valueOf(this.getCurrentIteration())}));
				}
			} catch (Throwable err) {
				EngineHelpers.rethrowIfThreadDeath(err);
				this.error = err;
				this.aborted = true;
			}

			this.aborted |= this.evaluateStopConditions((ROOT)root);
			// Stays 0 when no statistics are kept, which only matters to the confidence test that
			// then is not reached in variable mode.
			double val = 0;
			if(this.replicationStatistics != null) {
				val = this.getValueForConfidenceComputation((ROOT)root);
				this.replicationStatistics.add(val);
			}

			// The iteration ends on abort, with replications off, or when replicationIndex+1
			// equals maxReplications. In variable mode, once at least minReplications are done, it
			// also ends when the half-width is within precision times the last value or the mean;
			// with precision 0.1, mean 50 and half-width 4, 5 ≥ 4 ends it.
			if(!this.aborted && this.useReplications && this.replicationIndex + 1 != this.maxReplications) {
				if(!this.fixedReplications && this.replicationIndex + 1 >= this.minReplications) {
					double confidenceHalfWidth = this.getConfidenceHalfWidth(this.replicationStatistics);
					if(confidenceHalfWidth <= this.precision * Math.abs(val)) {
						this.lastReplication = true;
					}

					// Also stops when the half-width is within precision times the mean.
					if(!this.lastReplication && Math.abs(this.replicationStatistics.mean() * this.precision) >= confidenceHalfWidth) {
						this.lastReplication = true;
					}
				}
			} else {
				this.lastReplication = true;
			}
			try {
				engine.stop();
				if(engine.getState() == Engine.ERROR) {
					throw new RuntimeException(String.format(Messages.iterationAborted, new Object[]{Integer.valueOf(this.getCurrentIteration())}));
				}
			} catch (Throwable err) {
				EngineHelpers.rethrowIfThreadDeath(err);
				this.error = err;
				this.aborted = true;
			}

			// Advancing resets the replication counter, flag and statistics for the new parameter
			// point; after an abort the index stays on the iteration that stopped.
			if(this.lastReplication) {
				this.onAfterIteration();
				this.completedIterations.incrementAndGet();
				if(!this.aborted) {
					if(this.iterationIndex + 1 < maximumIterations) {
						++this.iterationIndex;
						this.replicationIndex = 0;
						this.lastReplication = false;
						if(this.replicationStatistics != null) {
							this.replicationStatistics.reset();
						}
					} else {
						this.finished = true;
					}
				}
			} else {
				++this.replicationIndex;
			}

			if(this.error != null) {
				this.aborted = true;
				throw EngineHelpers.asRuntimeException(this.error);
			}

			// Breaking here keeps all counters so the next runModel(false) resumes the same
			// replication sequence.
			if(this.isSuspended()) {
				break;
			}
		}

		return !this.aborted && !this.finished?PAUSED:FINISHED;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The pool is not restored from the stream and is rebuilt from the current thread limit,
		// unless the experiment was built with a single engine (its paused-runner list is the
		// fixed empty one, which a pooled run could not add to).
		if(EngineHelpers.maxThreads > 1 && this.suspendedIterations != Collections.EMPTY_LIST) {
			this.workerPool = new WorkerPool(this, false);
		}
	}

	/**
	 * Runs one iteration on a pool engine: before builds and starts the root, execute runs it,
	 * after decides whether another replication is needed, and repeat returns that decision.
	 */
	private class IterationRunner extends SequencedTask {
		private static final long serialVersionUID = 1041899025923861316L;
		private final int iterationIndex;
		private int replicationIndex = 0;
		private boolean replicationDone = false;
		private final StatisticsDiscrete statistics;
		private ROOT root;
		private boolean continueRunning;

		private IterationRunner(int iterationIndex) {
			super(true, true);
			this.iterationIndex = iterationIndex;
			// Unlike the serial path, statistics here depend only on replications being on and
			// variable.
			this.statistics = ExperimentParamVariation.this.useReplications && !ExperimentParamVariation.this.fixedReplications?new StatisticsDiscrete():null;
		}

		@Override
		final void before() {
			this.engine.notifyExperimentOnFinish = false;
			ExperimentParamVariation.this.stepCounter.addAndGet(this.engine.getStep());
			try {
				this.engine.resetStep();
				this.root = (ROOT)ExperimentParamVariation.this.prepareRoot(this.engine);
				ExperimentParamVariation.this.setupRootParameters(this.root, this.iterationIndex, isLoadRootFromSnapshot());
				
				ExperimentParamVariation.this.onBeforeSimulationRun(this.root); 
				
				// The engine is started only when prepareRoot and the hooks left it IDLE.
				if(this.engine.getState() != Engine.IDLE) {
					return;
				}

				this.engine.start(this.root);
			} catch (Throwable err) {
				EngineHelpers.rethrowIfThreadDeath(err);
				ExperimentParamVariation.this.error = err;
				ExperimentParamVariation.this.aborted = true;
			}
		}

		@Override
		final void execute() {
			try {
				this.engine.runFast();
				if(this.engine.getState() == Engine.ERROR) {
					// getCurrentIteration resolves to this runner's index because it runs on the
					// worker thread.
					throw new RuntimeException(String.format(Messages.iterationAborted, new Object[]{Integer.valueOf(ExperimentParamVariation.this.getCurrentIteration())}));
				}

				if(this.engine.getState() == Engine.PAUSED) {
					throw new RuntimeException(String.format(Messages.iterationFailed, new Object[]{Integer.valueOf(ExperimentParamVariation.this.getCurrentIteration())}));
				}
			} catch (Throwable err) {
				EngineHelpers.rethrowIfThreadDeath(err);
				ExperimentParamVariation.this.error = err;
				ExperimentParamVariation.this.aborted = true;
			}
		}

		@Override
		final void after() {
			try {
				// Failures are recorded on the experiment so runModel rethrows them once the pool
				// is idle.
				ExperimentParamVariation.this.onEngineFinished();
			} catch (Throwable err) {
				EngineHelpers.rethrowIfThreadDeath(err);
				ExperimentParamVariation.this.error = err;
				ExperimentParamVariation.this.aborted = true;
			}

			if(ExperimentParamVariation.this.evaluateStopConditions(this.root)) {
				ExperimentParamVariation.this.aborted = true;
			}

			double val = 0;
			if(this.statistics != null) {
				val = ExperimentParamVariation.this.getValueForConfidenceComputation(this.root);
				this.statistics.add(val);
			}

			// Same end-of-iteration rule as the serial loop, applied to this runner's own counter
			// and statistics.
			if(!ExperimentParamVariation.this.aborted && ExperimentParamVariation.this.useReplications && this.replicationIndex + 1 != ExperimentParamVariation.this.maxReplications) {
				if(!ExperimentParamVariation.this.fixedReplications && this.replicationIndex + 1 >= ExperimentParamVariation.this.minReplications) {
					double confidenceHalfWidth = ExperimentParamVariation.this.getConfidenceHalfWidth(this.statistics);
					if(confidenceHalfWidth <= ExperimentParamVariation.this.precision * Math.abs(val)) {
						this.replicationDone = true;
					}

					if(!this.replicationDone && Math.abs(this.statistics.mean() * ExperimentParamVariation.this.precision) >= confidenceHalfWidth) {
						this.replicationDone = true;
					}
				}
			} else {
				this.replicationDone = true;
			}

			this.engine.stop();
			this.continueRunning = !this.replicationDone;
			if(this.replicationDone) {
				ExperimentParamVariation.this.onAfterIteration();
				ExperimentParamVariation.this.completedIterations.incrementAndGet();
			} else {
				++this.replicationIndex;
			}

			// On suspension an unfinished runner stops repeating and is parked with its
			// replication state, for runModel to resubmit.
			if(ExperimentParamVariation.this.isSuspended()) {
				this.continueRunning = false;
				if(!this.replicationDone) {
					ExperimentParamVariation.this.suspendedIterations.add(this);
				}
			}

		}

		@Override
		final boolean repeat() {
			return this.continueRunning;
		}
	}
}
