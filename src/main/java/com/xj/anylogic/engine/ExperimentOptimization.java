package com.xj.anylogic.engine;

import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestUserControlledObjective;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.internal.support.BooleanHolder;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Experiment class that provides control over optimization experiment.
 * 
 * @param <ROOT> The ActiveObject class of the root element of a model being run
 */
public abstract class ExperimentOptimization<ROOT extends ActiveObject> extends ReplicatedExperiment<ROOT> {

  private static final boolean DEBUG = false;
  
  private static final long serialVersionUID = 1742924454996294018L;
  
  private final static long BUILD_TAG = 0xc31f;
  private final static long FLAGS_EXPECTED = 0x110;

  private transient Optimization optimization;
  private transient volatile Throwable failure;

  private transient COptQuestUserControlledObjective objective;
  
  public ExperimentOptimization() {
    this(true);
  }
  
  public ExperimentOptimization(boolean concurrent) {
    // The superclass gets true, which means sequential, when concurrency is off or only one thread
    // is allowed. workerPool is created only in the opposite case, so it is null whenever
    // isParallel() is false.
    super(!concurrent || EngineHelpers.maxThreads == 1);
    workerPool = concurrent && EngineHelpers.maxThreads > 1 ? new WorkerPool(this, false) : null;
  }
  
  @Override
  public boolean isCommandEnabled(int type) {
    // Command types 2 and 3 are always disabled for this experiment.
    switch (type) {
      case OPEN_SNAPSHOT :
      case SAVE_SNAPSHOT :
        return false;
    }
    return super.isCommandEnabled(type);
  }
  
  @Override
  public final double getProgress() {
    // Capped at 1.0, because the progress reported by the superclass can go above it.
    return Math.min(super.getProgress(), 1.0d);
  }
  
  public boolean doesOptimizationExist() {
    return optimization != null;
  }
  
  /**
   * Returns maximum iteration of running optimization.
   * If optimization does not exist, returns -1.
   *
   * @return integer
   */
  @Override
  public int getMaximumIterations() {
	if (optimization != null) {
      return optimization.GetMaximumIterations();
    } else {
      return -1;
    }
  }
  
  /**
   * Returns current iteration of running optimization.
   * If optimization is not running, returns -1.
   *
   * @return integer
   */
  @Override
  public int getCurrentIteration() {
    if (optimization == null) {
      return -1;
    }
    // Without a worker solution, falls back to the last monitored one, then to -1.
    COptQuestSolution sln = isParallel() ? optimization.currentSolution() : null;
    if (sln != null) {
      return sln.GetIteration();
    }
    if (optimization.lastMonitored != null) {
      return optimization.lastMonitored.GetIteration();
    }
    return -1;
  }
  
  /**
   * Returns number of completed iterations during running optimization.
   * If optimization does not exist, returns 0.
   *
   * @return integer
   */
  @Override
  public int getNumberOfCompletedIterations() {
    if (optimization != null) {
      return optimization.GetNumberofCompletedIterations();
    } else {
      return 0;
    }
  }
  
  /**
   * Returns is current iteration in optimization is the best.
   *
   * @return boolean
   */
  public boolean isCurrentSolutionBest() {
    // Compares identities, so this is true only if the optimizer returns the very object last
    // passed to MonitorStatus.
    if (optimization.lastMonitored != null && optimization.lastMonitored == optimization.GetBestSolution()) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the number of started [in this iteration] replications.
   * If optimization is not running, returns -1.
   *
   * @return integer
   */
  @Override
  public int getCurrentReplication() {
    try {
      if (optimization == null) {
        return -1;
      }
      COptQuestSolution sln = isParallel() ? optimization.currentSolution() : null;
      if (sln != null) {
        return sln.GetReplication();
      }
      if (optimization.lastMonitored != null) {
        return optimization.lastMonitored.GetReplication();
      }
      return -1;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns objective value of current iteration of running optimization.
   *
   * @return double
   */
  public double getCurrentObjectiveValue() {
    try {
      if (optimization == null) {
        return Double.NaN;
      }
      COptQuestSolution sln = isParallel() ? optimization.currentSolution() : null;
      if (sln != null) {
        return sln.GetObjectiveValue();
      }
      if (optimization.lastMonitored != null) {
        return optimization.lastMonitored.GetObjectiveValue();
      }
      return Double.NaN;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns parameter value of current iteration of running optimization.
   *
   * @param variable
   * 
   * @return double
   */
  public double getCurrentParamValue(COptQuestVariable variable) {
    // Unlike the other current-value getters, this calls currentSolution() without the
    // isParallel() guard. That gives the same result, since currentSolution() checks the mode
    // itself.
    if (optimization == null) {
      return Double.NaN;
    }
    try {
      COptQuestSolution sln = optimization.currentSolution();
      if (sln != null) {
        return sln.GetVariableValue(variable);
      }
      if (optimization.lastMonitored != null) {
        return optimization.lastMonitored.GetVariableValue(variable);
      }
      return Double.NaN;
    } catch (COptQuestException ex) {
      throw toRuntimeException(ex);
    }
  }
  
  /**
   * Returns feasibility of constraints for current feasible solution.
   *
   * @return boolean
   */
  public boolean isCurrentSolutionFeasible() {
    try {
      if (optimization.lastMonitored != null && optimization.lastMonitored.IsFeasible()) {
        return true;
      }
      return false;
    } catch (NullPointerException e) {
      // The assertion fires only with assertions enabled; otherwise the result is false.
      assert false : "Optimizer hasn't found any solution yet"; //Should not occur.
      return false;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Returns the iteration number when the best solution happened.
   * 
   * If there is no best solution yet, returns -1.
   *
   * @return integer
   */
  public int getBestIteration() {
    if (optimization.GetBestSolution() != null) {
      return optimization.GetBestSolution().GetIteration();
    } else {
      return -1;
    }
  }
  
  /**
   * Returns the number of completed replications in the iteration where the best solution happened.
   * 
   * If there is no best solution yet, returns -1.
   *
   * @return integer
   */
  public int getBestReplicationsNumber() {
    try {
      if (optimization.GetBestSolution() != null) {
        return optimization.GetBestSolution().GetReplication();
      }
      return -1;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns the best objective value.
   * 
   * Returns {@link Double#NaN} if solution not exists.
   *
   * @return double
   */
  public double getBestObjectiveValue() {
    try {
      if (optimization.GetBestSolution() != null) {
        return optimization.GetBestSolution().GetObjectiveValue();
      } else {
        return Double.NaN;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns the best parameter value.
   * 
   * Returns {@link Double#NaN} if solution not exists.
   *
   * @param variable
   * 
   * @return double
   */
  public double getBestParamValue(COptQuestVariable variable) {
    try {
      if (optimization.GetBestSolution() != null) {
        return optimization.GetBestSolution().GetVariableValue(variable);
      } else {
        return Double.NaN;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
    
  /**
   * Returns feasibility of best solution.
   *
   * @return boolean
   */
  public boolean isBestSolutionFeasible() {
    try {
      if (optimization.GetBestSolution() != null && optimization.GetBestSolution().IsFeasible()) {
        return true;
      }
      return false;
    } catch (NullPointerException e) {
      assert false : "Optimizer hasn't found any solution yet"; //Should not occur.
      return false;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * @deprecated returns -1 if the best solution is infeasible
   */
  @Deprecated
  public int getBestFeasibleIteration() {
    if (isBestSolutionFeasible()) {
      return optimization.GetBestSolution().GetIteration();
    } else {
      return -1;
    }
  }
  
  /**
   * Wraps the exception as unchecked, keeping only its description.
   */
  private RuntimeException toRuntimeException(COptQuestException e) {
    return toRuntimeException(e.Description(), e);
  }
  
  /**
   * The four error numbers from -15203 to -15200 get an extra hint added to the message. The
   * original exception is not chained; only its text is kept.
   */
  private static RuntimeException toRuntimeException(String message, COptQuestException e) {
    int n = e.ErrorNumber();
    if (n == -15203 || n == -15202 || n == -15201 || n == -15200) {
      message = String.format(Messages.OPTQUEST_ERROR_DETAILS_FORMAT, message, Messages.OPTQUEST_ERROR_HINT,
          Messages.OPTQUEST_ERROR_HINT_DETAIL);
    }
    return new RuntimeException(message);
  }
  
  /**
   * @deprecated returns -1 if the best solution is infeasible
   */
  @Deprecated
  public int getBestFeasibleReplicationsNumber() {
    try {
      if (isBestSolutionFeasible()) {
        return optimization.GetBestSolution().GetReplication();
      } else {
        return -1;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * @deprecated returns NaN if the best solution is infeasible
   */
  @Deprecated
  public double getBestFeasibleObjectiveValue() {
    try {
      if (isBestSolutionFeasible()) {
        return optimization.GetBestSolution().GetObjectiveValue();
      } else {
        return Double.NaN;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
    
  /**
   * @deprecated returns NaN if the best solution is infeasible
   */
  @Deprecated
  public double getBestFeasibleParamValue(COptQuestVariable variable) {
    try {
      if (isBestSolutionFeasible()) {
        return optimization.GetBestSolution().GetVariableValue(variable);
      } else {
        return Double.NaN;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Selects Nth best solution for further output through methods implemented for that.
   * 
   * @param nth N as integer
   */
  public void selectNthBestSolution(int nth) {
    try {
      optimization.selectedNthBest = optimization.GetNthBestSolution(nth);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns the iteration number of selected Nth best solution.
   * 
   * If selected solution is null, returns -1.
   *
   * @return integer
   */
  public int getSelectedNthBestIteration() {
    if (optimization.selectedNthBest != null) {
      return optimization.selectedNthBest.GetIteration();
    } else {
      return -1;
    }
  }
  
  /**
   * Returns the number of replications for selected Nth best solution.
   * 
   * If selected solution is null, returns -1.
   *
   * @return integer
   */
  public int getSelectedNthBestReplicationsNumber() {
    try {
      if (optimization.selectedNthBest != null) {
        return optimization.selectedNthBest.GetReplication();
      } else {
        return -1;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns objective value for selected Nth best solution.
   * 
   * If selected solution is null, returns {@link Double#NaN}.
   *
   * @return double
   */
  public double getSelectedNthBestObjectiveValue() {
    try {
      if (optimization.selectedNthBest != null) {
        return optimization.selectedNthBest.GetObjectiveValue();
      } else {
        return Double.NaN;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns parameter value for selected Nth best solution.
   * 
   * If selected solution is null, returns {@link Double#NaN}.
   *
   * @param variable
   * 
   * @return double
   */
  public double getSelectedNthBestParamValue(COptQuestVariable variable) {
    try {
      if (optimization.selectedNthBest != null) {
        return optimization.selectedNthBest.GetVariableValue(variable);
      } else {
        return Double.NaN;
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Returns feasibility of Nth best solution.
   * 
   * If selected solution is null, returns false.
   *
   * @return boolean
   */
  public boolean isSelectedNthBestSolutionFeasible() {
    try {
      if (optimization.selectedNthBest != null && optimization.selectedNthBest.IsFeasible()) {
        return true;
      }
      return false;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  //Settings of objectives, variables, constraints, and requirements: optimization.COptQuest...

  public void setObjectiveMinimize() {
    objective.SetMinimize();
  }
  
  public void setObjectiveMaximize() {
    objective.SetMaximize();
  }
  
  /**
   * Sets the name of specified parameter variable.
   *
   * @param variable
   * @param name     REQUIRED
   */
  public void setParameterVariableName(COptQuestVariable variable, String name) {
    variable.SetName(name);
  }

  /**
   * Sets the lower bound of specified parameter variable.
   *
   * @param variable
   * @param lower    REQUIRED
   */
  public void setParameterVariableLowerBound(COptQuestVariable variable, double lower) {
    try {
      variable.SetLowerBound(lower);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Sets the upper bound of specified parameter variable.
   *
   * @param variable
   * @param upper    REQUIRED
   */
  public void setParameterVariableUpperBound(COptQuestVariable variable, double upper) {
    try {
      variable.SetUpperBound(upper);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Sets value for specified parameter variable in a "user-given solution". xjal property.
   *
   * @param variable
   * @param value    REQUIRED
   */
  public void setParameterVariableSuggestedValue(COptQuestVariable variable, double value) {
    try {
      // The suggested solution is created lazily on the first value set, then filled variable by
      // variable until addSuggestedSolution().
      if (optimization.suggestedSolution == null) {
        optimization.suggestedSolution = optimization.CreateSolution();
      }
      optimization.suggestedSolution.SetVariableValue(variable, value);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Sets the step size of specified parameter variable.
   *
   * @param variable
   * @param step     REQUIRED
   */
  public void setParameterVariableStepSize(COptQuestVariable variable, double step) {
    try {
      variable.SetStepSize(step);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Adds parameter variable "variable" to the array of parameter variables that laying out for further optimization.
   *
   * @param variable
   */
  public void addParameterVariable(COptQuestVariable variable) {
    try {
      optimization.AddVariable(variable);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Adds suggested solution of current optimization. xjal property.
   */
  public void addSuggestedSolution() {
    try {
      optimization.AddSuggestedSolution(optimization.suggestedSolution);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    } finally {
      // Cleared even when adding fails, so the next suggestion starts from an empty solution.
      optimization.suggestedSolution = null;
    }
  }

  /**
   * Sets RHS value for specified linear constraint [COptQuestLinearConstraint]. xjal property.
   *
   * @param constraint
   * @param rhs        REQUIRED
   */
  public void setLinearConstraintRHS(COptQuestConstraint constraint, double rhs) {
    constraint.SetRHS(rhs);
  }

  /**
   * Initializes link of linear constraint and specified variable with coefficient multiplier. xjal property.
   *
   * @param constraint
   * @param variable
   * @param coeff      REQUIRED
   */
  public void addLinearConstraintVariable(COptQuestConstraint constraint, COptQuestVariable variable, double coeff) {
    try {
      constraint.AddVariable(variable, coeff);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Adds initialized before linear constraint to the belt of list of already saved constraints
   * that laying out for futher optimization. xjal property.
   *
   * @param constraint COptQuestLinearConstraint
   */
  public void addConstraint(COptQuestConstraint constraint) {
    optimization.AddConstraint(constraint);
  }
  
  /**
   * Sets constraint equation of string constraint [COptQuestStringConstraint].
   *
   * @param constraint
   * @param equation   is String value which may contain variable names and mathematical functions.
   */
  public void setConstraintEquation(COptQuestStringConstraint constraint, String equation) {
    constraint.SetEquation(equation);
  }

  /**
   * Adds initialized before string constraint [COptQuestStringConstraint] to the belt of list of already
   * saved constraints that laying out for futher optimization. xjal property.
   *
   * @param constraint COptQuestStringConstraint
   */
  public void addConstraint(COptQuestStringConstraint constraint) {
    try {
      optimization.AddConstraint(constraint);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Sets lower bound to the defined requirement.
   *
   * @param requirement
   * @param lower       REQUIRED
   */
  public void setRequirementLowerBound(COptQuestRequirement requirement, double lower) {
    // Setting one bound resets the other to infinity, which makes a requirement one-sided; the
    // last call wins.
    requirement.SetLowerBound(lower);
    requirement.SetUpperBound(Double.POSITIVE_INFINITY);
  }

  /**
   * Sets upper bound to the defined requirement.
   *
   * @param requirement
   * @param upper       REQUIRED
   */
  public void setRequirementUpperBound(COptQuestRequirement requirement, double upper) {
    // Same as above: the lower bound is cleared, so only the upper bound applies.
    requirement.SetLowerBound(Double.NEGATIVE_INFINITY);
    requirement.SetUpperBound(upper);
  }

  /**
   * Adds initialized before requirement to the belt of link of already saved requirements that laying out for further
   * optimization. xjal property.
   *
   * @param requirement COptQuestRequirement
   */
  public void addRequirement(COptQuestRequirement requirement) {
    try {
      optimization.AddRequirement(requirement);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Method sets the objective function value of the "current" solution object [COptQuestSolution] for OptQuest.
   *
   * @param value MUST BE
   */
  public void setCurrentObjectiveValue(double value) {
    // Throws NullPointerException when there is no current solution, for example when called off a
    // worker thread in concurrent mode.
    COptQuestSolution sln = optimization.currentSolution();
    sln.SetObjectiveValue(objective, value);
  }

  /**
   * Method sets the value of defined by user requirement for the "current" solution object [COptQuestSolution] for
   * OptQuest.
   *
   * @param requirement COptQuestRequirement
   * @param value       Double
   */
  public void setCurrentRequirementValue_xjal(COptQuestRequirement requirement, double value) {
    try {
      COptQuestSolution sln = optimization.currentSolution();
      sln.SetRequirementValue(requirement, value);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Stops running optimization.
   */
  public void stopOptimization() {
    optimization.StopOptimization();
  }

  /**
   * If rejectNonLinear is true, then reject nonlinear formulas, if false do not reject nonlinear formulas.
   *
   * @param rejectNonLinear
   */
  public void setRejectNonLinear(boolean rejectNonLinear) {
    optimization.SetRejectNonLinear(rejectNonLinear);
  }

  /**
   * Overridden. Defines propert for stochastic experiments.
   *
   * @param use is boolean value
   */
  @Override
  public void setUseReplications(boolean use) {
    try {
      optimization.SetUseReplications(use);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Defines propert for stochastic experiments.
   *
   * @return boolean
   */
  @Override
  public final boolean isUseReplications() {
    try {
      return optimization.GetUseReplications();
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Sets fixed replications number.
   *
   * @param reps int
   */
  @Override
  public void setFixedReplicationsNumber(int reps) {
    try {
      // With a fixed count, the confidence test is switched off and the minimum equals the
      // maximum, so every iteration runs exactly reps replications.
      objective.SetReplicationConfidence(0, 1, 0.0);
      optimization.SetMinimumReplications(reps);
      optimization.SetMaximumReplications(reps);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }

  /**
   * Sets variable replications number.
   *
   * @param min        int
   * @param max        int
   * @param confidence int
   * @param accuracy   double
   */
  @Override
  public void setVariableReplicationsNumber(int min, int max, int confidence, double accuracy) {
    try {
      // Enables the confidence test, so replications stop between min and max once the accuracy is
      // reached.
      objective.SetReplicationConfidence(1, confidence, accuracy);
      optimization.SetMinimumReplications(min);
      optimization.SetMaximumReplications(max);
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Defines the maximum iterations for further optimization.
   *
   * @param newValue
   */
  public void setMaximumIterations(int newValue) {
    optimization.SetMaximumIterations(newValue);
  }
  
  /**
   * Defines the parameter for further optimization. Property for advanced user.
   *
   * @param autoStop
   */
  public void setAutoStop(boolean autoStop) {
    optimization.SetAutoStop(autoStop);
  }
  
  public void setUserControlledStop(boolean userStop) {
    optimization.SetUserControlledStop(userStop);
  }
  
  /**
   * Returns the last replication status as a boolean value. If current number of replications is the
   * last, method will return "true", otherwise - "false".
   *
   * @return isLast
   */
  @Override
  public boolean isLastReplication() {
    try {
      if (optimization == null) {
        return false;
      }
      // Same fallback order as getCurrentIteration(); false when nothing has been evaluated.
      final COptQuestSolution sln = isParallel() ? optimization.currentSolution() : null;
      if (sln != null) {
        return sln.IsLastReplication();
      }
      if (optimization.lastMonitored != null && optimization.lastMonitored.IsLastReplication()) {
        return true;
      }
      return false;
    } catch (COptQuestException e) {
      throw toRuntimeException(e);
    }
  }
  
  /**
   * Defines simulation run parameters.
   *
   * @param root ROOT
   * @param load boolean
   */
  public abstract void setupRootParameters(ROOT root, boolean load);
  
  /**
   * Sequential counterpart of SolutionTask before/execute/after. The step count is collected
   * before resetStep(), so steps from earlier replications are not lost.
   */
  private void runReplication(int iteration) {
    Engine eng = getEngine();
    stepCounter.addAndGet(eng.getStep());
    eng.resetStep();
    ActiveObject rootElement = prepareRoot(eng);
    setupRootParameters((ROOT) rootElement, isLoadRootFromSnapshot());
    onBeforeSimulationRun((ROOT) rootElement);
    // The engine is started only when it is in state 0, as in SolutionTask.before().
    if (eng.getState() == Engine.IDLE) {
      eng.start(rootElement);
    }
    eng.runFast();
    if (eng.getState() == Engine.ERROR) {
      throw new RuntimeException(String.format(Messages.ITERATION_ERROR_FORMAT, iteration));
    }
    if (eng.getState() == Engine.PAUSED) {
      throw new RuntimeException(String.format(Messages.ITERATION_INCOMPLETE_FORMAT, iteration));
    }
    // The engine is stopped only on success; the thrown exceptions above leave it as it is and end
    // up in failure through Evaluate.
    eng.stop();
  }
  
  /**
   * Decides whether onAfterIteration() fires for the solution just monitored.
   */
  private void notifyIfIterationDone() {
    /* onAfterIteration() runs after the last replication of an iteration, or every time when replications are not used */
    if (
      !isUseReplications() || isLastReplication()
    ) {
      onAfterIteration();
    }
  }
  
  /**
   * Creates a fresh optimizer and objective on every restore, and registers the objective before
   * super runs so the setters below have something to act on. A failure to add the objective is
   * only traced.
   */
  @Override
  final void restoreShapeOwners() {
    optimization = new Optimization();
    objective = new COptQuestUserControlledObjective();
    try {
      optimization.AddObjective(objective);
    } catch (COptQuestException e) {
      traceln(e.Description());
    }
    super.restoreShapeOwners();
  }
  
  @Override
  final String getRunThreadName() {
    return Messages.OPTIMIZATION_EXPERIMENT_LABEL;
  }
  
  /**
   * Returns 1 when a stop was requested and 4 otherwise. When not restarting and something was
   * already evaluated, the search continues where it left off. Otherwise the state is reset, and a
   * previous search is recalculated and restarted before optimizing again.
   */
  @Override
  final int runModel(boolean restart) {
    // Cleared first, so a failure from an earlier run is not reported for this one.
    failure = null;
    try {
      if (!restart && optimization.evaluating) {
        optimization.OptimizeAdditional();
      } else {
        prepareRun();
        if (optimization.evaluating) {
          optimization.Recalculate();
          optimization.SearchRestart();
        }
        optimization.Optimize();
      }

      // Optimize() can return while submitted tasks are still running. Waiting for the queue to
      // empty and then for the workers to go idle makes the results and failure final before they
      // are read.
      if (isParallel()) {
        workerPool.waitForQueueEmpty();
        workerPool.waitForIdle();
      }
    } catch (COptQuestException e) {
      throw toRuntimeException(String.format(Messages.OPTIMIZATION_ERROR_FORMAT, e.Description()), e);
    }
    // Checked after the optimizer returns, so a failure in a worker or callback surfaces here as a
    // single exception.
    if (failure != null) {
      throw EngineHelpers.asRuntimeException(failure);
    }

    if (isSuspended()) {
      return PAUSED;
    } else {
      return FINISHED;
    }
  }

  /**
   * Works only for the kinds accepted by the check below. Every exception is swallowed, so in all
   * other cases the call does nothing.
   */
  public void setLogBufferLength(int log) {
    try {
      switch(kind) {
      case 1:
        break;
      case 2:
        final Long asf = LicenseManager.getInstance().readValue(true);
        if (asf == null || (asf & 0xc31fL) != FLAGS_EXPECTED) {
          return;
        }
        break;
      default:
        return;
      }
      int mode = getEngine().getVMethodsInternal().getMode();
      int flags = getEngine().getVMethodsInternal().getFlags();
      int modeHint = 82 + 3564874 * (flags & 0x830e);
      if (mode == 8) {
        modeHint = 118 + 3483854 * (flags & 0x830e);
      } else if (mode == 4) {
        modeHint = 54 + 3537452 * (flags & 0x830e);
      } else if (mode == 32768) {
        modeHint = 19174 + 27850 * (flags & 0x830e);
      } else if (mode == 512) {
        modeHint = 742 + 1197574 * (flags & 0x830e);
      }
      final Class<?> clazz = Optimization.class;
      final Method setLogBufferLength = clazz.getMethod(new PackedString(new long[]{5167759378630785915L, -3097016962919321463L, -1229271258451640738L}).toString(), Integer.TYPE);
      setLogBufferLength.invoke(optimization, log + modeHint);
    } catch(Exception re) {
      // ignored
    }
  }
  
  public static COptQuestOptimization createOptimization(Engine e) {
    return createOptimization(e, null);
  }

  /**
   * Returns a plain COptQuestOptimization, or a CallbackOptimization when c is given, whenever the
   * check is not passed or reflection fails. Callers therefore always get a usable optimizer.
   */
  public static COptQuestOptimization createOptimization(Engine e, OptimizationCallback c) {
    licensed:
    do {
    try {
      switch(e.getExperimentMode()) {
      case 1:
        break;
      case 2:
        final Long asf = LicenseManager.getInstance().readValue(true);
        if (asf == null || (asf & 0xc31fL) != FLAGS_EXPECTED) {
          break licensed;
        }
        break;
      default:
        break licensed;
      }
      int mode = e.getVMethodsInternal().getMode();
      int flags = e.getVMethodsInternal().getFlags();
      int modeHint = 229 + 1197660 * (flags & 0x830e);
      if (mode == 8) {
        modeHint = 181 + 3484102 * (flags & 0x830e);
      } else if (mode == 4) {
        modeHint = 69 + 3537704 * (flags & 0x830e);
      } else if (mode == 32768) {
        modeHint = 18661 + 27852 * (flags & 0x830e);
      }
      if (c == null) {
      final Class<?> clazz = Class.forName(new PackedString(new long[]{7353344537016962247L, 4018978458984594559L, 1264804161592306261L, -564353385903799469L, -6385404564513974589L, 7895185153675571499L, 6379758701488073479L}).toString());
      final Constructor<?> ctor = clazz.getConstructor(Integer.TYPE);
      final COptQuestOptimization optimization = (COptQuestOptimization)ctor.newInstance(modeHint);
      return optimization;
      } else {
      final COptQuestOptimization optimization = new CallbackOptimization(e, c, modeHint);
      return optimization;
      }
    } catch(Exception re) {
      // fall back to the default optimization
    }
    } while (false);
    if (c == null) {
    return new COptQuestOptimization();
    }
    final COptQuestOptimization optimization = new CallbackOptimization(e, c);
    return optimization;
  }
  
  /* Serialization of the experiment is not supported. */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    throw new RuntimeException(Messages.SERIALIZATION_NOT_SUPPORTED);
  }
  
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    throw new RuntimeException(Messages.SERIALIZATION_NOT_SUPPORTED);
  }
  
  private class Optimization extends COptQuestOptimization {
        
    private volatile COptQuestSolution lastEvaluated = null;
    private volatile COptQuestSolution lastMonitored = null;
   
    /* Value of selected Nth best solution (if some solution was selected in experiment interface)
     */
    private COptQuestSolution selectedNthBest = null;
    
    /* Nonliteral suggested solution for addSuggestedSolution() and setParameterVariableSuggestedValue(param) 
     * functions. See API.
     */
    private COptQuestSolution suggestedSolution = null;
    
    private final BooleanHolder evaluationLock = new BooleanHolder();
    
    private boolean evaluating = false;
    
    private ExperimentOptimization owner;
    
    Optimization() {
      // Passes 999999999 to the optimizer constructor; any other value must stay acceptable to
      // COptQuestOptimization.
      super(999999999);
      owner = ExperimentOptimization.this;
      if (isParallel()) {
        // Allows maxThreads + 1 solutions in evaluation at once, which keeps every worker busy
        // while one more candidate waits. With 4 threads that is 5.
        SetEvaluate((int)Math.ceil(EngineHelpers.maxThreads + 1));
      }
    }
    
    /**
     * In concurrent mode the current solution depends on the thread. Only a worker running a
     * SolutionTask has one; any other thread gets null, and callers fall back to lastMonitored.
     */
    final COptQuestSolution currentSolution() {
      if (owner.isParallel()) {
        final Thread t = Thread.currentThread();
        if (t instanceof WorkerPool.Worker) {
          final WorkerPool.Worker worker = (WorkerPool.Worker)t;
          SequencedTask task = worker.getCurrentTask();
          if (SolutionTask.class.isInstance(task)) {
            return ((SolutionTask)task).solution;
          }
        }        
        return null;
      } else {
        return lastEvaluated;
      }
    }
    
    /**
     * Called by the optimizer for each candidate. In concurrent mode a non-null solution is queued
     * to the worker pool and the call returns at once. A null solution makes this thread block
     * until a finished task calls releaseEvaluation(), so the optimizer never runs ahead of the
     * workers by more than the evaluation slots it was given.
     */
    @Override
    public void Evaluate(COptQuestSolution solution) {
      evaluating = true;
      if (owner.isParallel()) {
        // In concurrent mode the stop check comes before submitting, so a failure reported by a
        // worker halts further candidates. The current candidate is still submitted and its task
        // still releases the evaluation slot.
        if (owner.failure != null || owner.isSuspended()) {
          StopOptimization();
        }
        if (solution != null) {
          owner.workerPool.submit(owner.new SolutionTask(this, solution));
        } else {
          synchronized (evaluationLock) {
            try {
              // Loop rather than a single wait, so that a spurious wakeup or an early notify
              // cannot let two evaluations through on one release. The flag is reset to false
              // right after, which consumes exactly one release.
              while (!evaluationLock.enabled) {
                evaluationLock.wait();
              }
              evaluationLock.enabled = false;
            } catch (InterruptedException e) {
            }
          }
        }
      } else {
        // Sequential mode evaluates on the calling thread. lastEvaluated must be set before
        // running, because currentSolution() returns it while the model's callbacks execute.
        lastEvaluated = solution;
        try {
          owner.runReplication(solution.GetIteration());
        } catch (Throwable t) {
          EngineHelpers.rethrowIfThreadDeath(t);
          owner.failure = t;
        }
        // Stop is checked after the run, so a failure or stop request ends the search without
        // evaluating another candidate.
        if (owner.failure != null || owner.isSuspended()) {
          StopOptimization();
        }
      }
    }
    
    @Override
    public void MonitorStatus(COptQuestSolution solution) {
      // Records the solution before notifyIfIterationDone(), because onAfterIteration() reads it through
      // getCurrentIteration(), isLastReplication() and the other accessors.
      lastMonitored = solution;
      owner.notifyIfIterationDone();
    }
    
    final void releaseEvaluation() {
      synchronized (evaluationLock) {
        evaluationLock.enabled = true;
        evaluationLock.notify();
      }
    }
    
  } /* Optimization */
  
  /**
   * Forwards both optimizer callbacks to the user's OptimizationCallback together with the engine.
   * Unlike Optimization, it has no worker pool and no failure handling.
   */
  private static final class CallbackOptimization extends COptQuestOptimization {

    private final OptimizationCallback callback;
    private final Engine engine;
    
    public CallbackOptimization(final Engine e, final OptimizationCallback c) {
      engine = e;
      callback = c;
    }
    
    public CallbackOptimization(final Engine e, final OptimizationCallback c, int type) {
      super(type);
      engine = e;
      callback = c;
    }

    @Override
    public final void Evaluate(COptQuestSolution solution) {
      this.callback.evaluate(this, solution, engine);
    }

    @Override
    public final void MonitorStatus(COptQuestSolution solution) {
      this.callback.monitorStatus(this, solution, engine);
    }
  }
  
  /**
   * One replication of one candidate, run on a worker. The solution and optimizer are transient,
   * and writing the task is refused.
   */
  private class SolutionTask extends SequencedTask {
      
    private static final long serialVersionUID = -7432621812134438590L;

    private final transient COptQuestSolution solution;
    
    private final transient Optimization optimization;
    
    private ExperimentOptimization owner;
    
    SolutionTask(final Optimization o, final COptQuestSolution s) {
      // The two flags are passed to SequencedTask; their meaning is defined there.
      super(true, true);
      owner = ExperimentOptimization.this;
      optimization = o;
      solution = s;
    }

    /**
     * Prepares and starts a fresh root for this solution on the worker's own engine. A failure is
     * stored in owner.failure, and the task still goes through execute, after and finish, so the
     * slot gets released.
     */
    @Override
    final void before() {
      engine.notifyExperimentOnFinish = false;
      owner.stepCounter.addAndGet(engine.getStep());
      try {
        engine.resetStep();
        ActiveObject rootElement = owner.prepareRoot(engine);
        owner.setupRootParameters(rootElement, owner.isLoadRootFromSnapshot());
        owner.onBeforeSimulationRun(rootElement);
        // The engine is started only from state 0. A root that prepareRoot() has already left
        // running is not started a second time.
        if (engine.getState() != Engine.IDLE) {
          return;
        }
        engine.start(rootElement);
      } catch (Throwable t) {
        EngineHelpers.rethrowIfThreadDeath(t);
        owner.failure = t;
      }
    }
    
    @Override
    final void execute() {
      try {
        engine.runFast();
        // After runFast(), state 5 is treated as a model error and state 1 as a run that did not
        // finish. Both are recorded as the iteration's failure.
        if (engine.getState() == Engine.ERROR) {
          throw new RuntimeException(String.format(Messages.ITERATION_ERROR_FORMAT, owner.getCurrentIteration()));
        }
        if (engine.getState() == Engine.PAUSED) {
          throw new RuntimeException(String.format(Messages.ITERATION_INCOMPLETE_FORMAT, owner.getCurrentIteration()));
        }
      } catch (Throwable t) {
        EngineHelpers.rethrowIfThreadDeath(t);
        owner.failure = t;
      }
    }
    
    @Override
    final void after() {
      try {
        owner.onEngineFinished();
      } catch (Throwable t) {
        EngineHelpers.rethrowIfThreadDeath(t);
        owner.failure = t;
      }
      // The engine is stopped after onEngineFinished(), even when that callback fails, so the next
      // task on this worker starts from a stopped engine.
      engine.stop();
    }
    
    /**
     * finish() always releases the evaluation slot, even if EvaluateComplete throws. Without the
     * finally, Evaluate(null) would block for good.
     */
    @Override
    final void finish() {
      try {
        optimization.EvaluateComplete(solution);
      } catch (COptQuestException e) {
        // The error is printed rather than thrown, because finish() runs on a worker and a throw
        // there would not reach runModel().
        System.err.println(String.format(Messages.EVALUATE_COMPLETE_ERROR_FORMAT, e.Description()));
      } finally {
        optimization.releaseEvaluation();
      }
    }
    
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      throw new RuntimeException(Messages.SERIALIZATION_NOT_SUPPORTED);
    }
    
  } /* SolutionTask */
  
}
