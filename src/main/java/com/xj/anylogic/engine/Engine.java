package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.EngineInputStream;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.support.Version;
import com.xj.anylogic.engine.presentation.Presentation;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A simulation engine.
 */
public final class Engine implements java.io.Serializable {

	private static final long serialVersionUID = -157347758428603836L;

	//------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------

	/**
	 * Unknown model type.
	 */
	public static final int MODEL_TYPE_UNKNOWN = 0;

	/**
	 * A mask for discrete models.
	 */
	public static final int MODEL_TYPE_DISCRETE = 1;

	/**
	 * A mask for continuous models.
	 */
	public static final int MODEL_TYPE_CONTINUOUS = 2;

	/**
	 * A mask for hybrid (discrete-continuous) models.
	 */
	public static final int MODEL_TYPE_HYBRID = MODEL_TYPE_DISCRETE | MODEL_TYPE_CONTINUOUS;

	/**
	 * Deterministic selection of simultaneoulsy happening events.
	 */
	public static final int EVENT_SELECTION_DETERMINISTIC = 0;

	/**
	 * Random selection of simultaneously happening events.
	 */
	public static final int EVENT_SELECTION_RANDOM = 1;

	private static final int PI_DECIMALS_NONE = 0;
	private static final int PI_DECIMALS_1_TO_4 = 1415;
	private static final int PI_DECIMALS_5_TO_8 = 9265;
	private static final int PI_DECIMALS_9_TO_12 = 3589;
	private static final int PI_DECIMALS_13_TO_16 = 7932;
	private static final int PI_DECIMALS_17_TO_20 = 3846;

	/**
	 * The engine state: idle (not running).
	 */
	public static final int IDLE = 0;

	/**
	 * The engine state: paused.
	 */
	public static final int PAUSED = 1;

	/**
	 * The engine state: running.
	 */
	public static final int RUNNING = 2;

	/**
	 * The engine state: the model has finished.
	 */
	public static final int FINISHED = 4;

	/**
	 * The engine state: the model has stopped because of an error.
	 */
	public static final int ERROR = 5;

	/**
	 * The model is between states.
	 */
	public static final int PLEASE_WAIT = 6;
	
	/**
	 * Whether the experiment is notified when the engine finishes
	 */
	boolean notifyExperimentOnFinish = true; 
	
	private transient IntFlags vMethods;

	
	//------------------------------------------------------------------------
	// Parameters
	//------------------------------------------------------------------------

	private boolean realTimeMode = false;

	private double realTimeScale = 1.0;
	/**
	 * Written by the run thread and read and reset by isRealTimeMaintained from another thread,
	 * hence volatile.
	 */
	private transient volatile long realTimeLag = 0;
	private transient long lastCheckMillis = 0;

	private double startTime = 0.0;
	private double stopTime  = Double.POSITIVE_INFINITY;
	private java.util.Date startDate = new java.util.Date();
	private java.util.Date epochDate = new java.util.Date();

	private long timeUnit = 1000L;

	private double atol  = 1e-6; // default tolerances for simulation
	private double rtol  = 1e-6;
	private double ttol  = 1e-3;
	private double htol  = 1e-2;

	private static final double REAL_TIME_LOOKAHEAD = 0.05;


	/**
	 * ODE solver: Euler's method. This constant should be used in function
	 * {@linkplain #setSolverODE} for setting Euler's method for ordinary
	 * differential equations.
	 */
	public static final int SOLVER_ODE_EULER = 0;
	/**
	 * ODE solver: Runge-Kutta 4th order method. This constant should be used
	 * in function {@linkplain #setSolverODE} for setting Runge-Kutta 4th order
	 * method for ordinary differential equations.
	 */
	public static final int SOLVER_ODE_RK4 = 1;

	/**
	 * NAE solver: modified Newton's method. This constant should be used in
	 * function {@linkplain #setSolverNAE} for setting modified Newton's method
	 * for systems of nonlinear algebraic equations.
	 */
	public static final int SOLVER_NAE_MODIFIED_NEWTON = 50;
	/**
	 * NAE solver: fast Newton's method. This constant should be used in
	 * function {@linkplain #setSolverNAE} for setting fast Newton's method for
	 * systems of nonlinear algebraic equations.
	 */
	public static final int SOLVER_NAE_FAST_NEWTON = 51;
	/**
	 * NAE solver: classic Newton's method. This constant should be used in
	 * function {@linkplain #setSolverNAE} for setting classic Newton's method
	 * for systems of nonlinear algebraic equations.
	 */
	public static final int SOLVER_NAE_CLASSIC_NEWTON = 52;

	/**
	 * DAE solver: Runge-Kutta-Fehlberg 4-5 method combined with classic Newton's method.
	 * This constant should be used in function {@linkplain #setSolverDAE} for
	 * setting Runge-Kutta-Fehlberg 4-5 method for differential algebraic
	 * equations.
	 */
	public static final int SOLVER_DAE_RK45_NEWTON = 100;

	/**
	 * DAE solver: Euler's method combined fast, and if needed with modified, classic Newton's methods.
	 * This constant should be used in function {@linkplain #setSolverDAE} for
	 * setting Euler's method for differential algebraic
	 * equations.
	 */
	public static final int SOLVER_DAE_EULER_NEWTON = 101;

	/** ODE solver type. */
	private int solverODE = SOLVER_ODE_EULER;

	/** NAE solver type. */
	private int solverNAE = SOLVER_NAE_MODIFIED_NEWTON;

	/** DAE solver type. */
	private int solverDAE = SOLVER_DAE_RK45_NEWTON;

	
	//------------------------------------------------------------------------
	// State and execution
	//------------------------------------------------------------------------

	private int state = Engine.IDLE;

	private transient Thread engineThread;
	private transient boolean engineThreadActive;
	private boolean pauseRequested;
	private boolean finishRequested;
	private boolean originatorChanged;

	private transient Object /*Experiment<?>|ExperimentCustom*/ experimentRef;
	private ActiveObject rootObject;
	private transient Presentation presentation;

	private volatile int runCount = 0;
	private volatile long stepCount;

	private int modelTypeFlags;
	private long startTimeMillis;
	private long runStartMillis;
	private long runAccumulatedMillis;

	private double currentTime;
	private double realTimeAnchorTime;
	private long realTimeAnchorMillis;

	private EventOriginator currentOriginator;
	EventQueue eventQueue = new EventQueue(this);

	/**
	 * A free list of recycled event nodes, linked through right. It is dropped on stop.
	 */
	private transient EventNode eventNodePool;

	private java.util.ArrayList<ActiveObject> objectsToDestroy = new java.util.ArrayList<ActiveObject>();
	private java.util.ArrayList<ActiveObject> equationObjects = new java.util.ArrayList<ActiveObject>();
	private java.util.ArrayList<VariableDelay> delays = new java.util.ArrayList<VariableDelay>();

	/**
	 * The LinkedHashSet fixes the order in which predicates are checked and ignores repeated
	 * submits.
	 */
	Set<EventOriginator> predicates = new LinkedHashSet<EventOriginator>();

	private Random defaultRandom = new java.util.Random();


	//------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------
	
	/**
	 * Initializes the simulation engine.
	 */
	public Engine() {
		initState();
		snapshotPath = null;
		snapshotCache = null;
		// The fixed seed 0 makes the default random sequence repeat from run to run unless the
		// generator is replaced.
		defaultRandom.setSeed(0L);
		recomputeEpoch();
	}

	public final ActiveObject getRoot() { 
		return rootObject; 
	}

	
	//------------------------------------------------------------------------
	// Time services
	//------------------------------------------------------------------------

	/**
	 * Throws an exception with the specified message.
	 * @param message the error message to be reported.
	 * @return nothing (this method always throws an exception, and does not
	 * return normally).
	 */
	public final RuntimeException error(final String message) {
		// Declared to return RuntimeException so that callers can write throw error(...) where the
		// compiler needs a throw. It never returns.
		throw new RuntimeException(message);
	}

	/**
	 * Returns the current simulation time.
	 */
	public final double time() {
		return currentTime;
	}

	/**
	 * Returns the current simulation time.
	 * @deprecated the method is superseded by {@linkplain #time} which is
	 * shorter and easier to remember.
	 */
	@Deprecated
	public final double getTime() {
		return time();
	}

	/**
	 * Returns the simulation progress as the elapsed part of the interval
	 * between the start time and the stop time. Returns -1 if the engine is
	 * idle or in the error state, or if the stop time is infinite.
	 */
	public final double getProgress() {
		return (state == IDLE || state == ERROR || stopTime == Double.POSITIVE_INFINITY) 
		? (-1) : ((currentTime - startTime) / (stopTime - startTime));
	}

	/**
	 * Sets the start time.
	 */
	public final void setStartTime(final double newStartTime) {
		startTime = newStartTime;
		recomputeEpoch();
	}

	/**
	 * Returns the start time.
	 */
	public final double getStartTime() { 
		return startTime; 
	}

	/**
	 * Sets the termination time.
	 */
	public final void setStopTime(final double newStopTime) { 
		stopTime = newStopTime; 
	}

	/**
	 * Returns the termination time.
	 */
	public final double getStopTime() { 
		return stopTime; 
	}

	/**
	 * Returns a date that corresponds to the simulation date. This date is
	 * computed according to the time unit ({@linkplain #getTimeUnit}),
	 * start date ({@linkplain #getStartDate}) and current time.
	 */
	public final java.util.Date date() {
		return EngineHelpers.dateAfterUnits(currentTime, epochDate, timeUnit);
	}

	/**
	 * Returns a date that corresponds to the simulation date. This date is
	 * computed according to the time unit ({@linkplain #getTimeUnit}),
	 * start date ({@linkplain #getStartDate}) and current time.
	 * @deprecated the method is superseded by {@linkplain #date} which is shorter and
	 * easier to remember.
	 */
	@Deprecated
	public final java.util.Date getDate() {
		return date();
	}

	final long currentTicks() {
		return timeToTicks(currentTime);
	}

	/**
	 * Converts model time to epoch milliseconds. One ulp is added before truncating, so products
	 * that fall just short of a whole millisecond round up. For example, with timeUnit 100, 0.29 *
	 * 100 gives 28.999999999999996, which becomes 29 ms rather than 28.
	 */
	final long timeToTicks(final double aTime) {
		final double value = aTime * timeUnit;
		return epochDate.getTime() + (long)(value + Math.ulp(value));
	}

	/**
	 * Inverse of timeToTicks, measured from the same epoch. Fractions of a unit are kept, so 1500
	 * ticks past the epoch with timeUnit 1000 give 1.5.
	 */
	final double ticksToTime(final long ticks) {
		return (double)(ticks - epochDate.getTime()) / timeUnit;
	}

	/**
	 * Keeps epochDate such that model time startTime maps onto startDate. Every date conversion
	 * measures from epochDate, so this must run after any change to startTime, startDate or
	 * timeUnit.
	 */
	private void recomputeEpoch() {
		if (startTime != 0.0 && startDate != null) {
			// Example: startTime 10 with timeUnit 1000 places the epoch 10000 ms before startDate.
			// With a zero start time or no start date, epochDate is the startDate reference
			// itself.
			final long epochShift = Math.round(startTime * timeUnit);
			epochDate = new java.util.Date(startDate.getTime() - epochShift);
		} else {
			epochDate = startDate;
		}
	}

	//------------------------------------------------------------------------
	// Date
	//------------------------------------------------------------------------

	/**
	 * Returns the millisecond of the current simulation date.
	 */
	public final int getMillisecond() { 
		return Utilities.millisecondOf(currentTicks()); 
	}

	/**
	 * Returns the second of the current simulation date.
	 */
	public final int getSecond() {
		return Utilities.secondOf(currentTicks());
	}

	/**
	 * Returns the minute of the current simulation date.
	 */
	public final int getMinute() {
		return Utilities.minuteOf(currentTicks());
	}

	/**
	 * Returns the hour of the current simulation date.
	 */
	public final int getHour() {
		return Utilities.hourOf(currentTicks());
	}

	/**
	 * Returns AM or PM for the current simulation date.
	 */
	public final int getAmPm() {
		return Utilities.amPmOf(currentTicks());
	}

	/**
	 * Returns the hour of day of the current simulation date.
	 */
	public final int getHourOfDay() { 
		return Utilities.hourOfDayOf(currentTicks());
	}

	/**
	 * Returns the day of week of the current simulation date.
	 */
	public final int getDayOfWeek() { 
		return Utilities.dayOfWeekOf(currentTicks());
	}

	/**
	 * Returns the day of month of the current simulation date.
	 */
	public final int getDayOfMonth() {
		return Utilities.dayOfMonthOf(currentTicks());
	}

	/**
	 * Returns the month of the current simulation date.
	 */
	public final int getMonth() {
		return Utilities.monthOf(currentTicks());
	}

	/**
	 * Returns the year of the current simulation date.
	 */
	public final int getYear() {
		return Utilities.yearOf(currentTicks());
	}

	/**
	 * Computes the model time that corresponds to the given date. The model
	 * time is not constrained to start and stop values of the model time.
	 * @param aDate the date to convert to the model time.
	 * @return the corresponding model time.
	 */
	public final double dateToTime(final java.util.Date aDate) {
		return EngineHelpers.elapsedUnits(aDate, epochDate, timeUnit);
	}

	/**
	 * Computes a date that corresponds to the model time anyTime.
	 * @param anyTime the model time to convert to real world time.
	 * @return the date, or {@code null} if anyTime is infinite.
	 */
	public final java.util.Date timeToDate(final double anyTime) {
		return Double.isInfinite(anyTime) ? null 
	                                    : EngineHelpers.dateAfterUnits(anyTime, epochDate, timeUnit);
	}

	/**
	 * Sets the start date of the simulation.
	 */
	public final void setStartDate(final java.util.Date newStartDate) {
		startDate = newStartDate;
		recomputeEpoch();
	}

	/**
	 * Returns the start date of the simulation.
	 */
	public final java.util.Date getStartDate() { 
		return startDate;
	}

	/**
	 * Sets the termination date of the simulation.
	 */
	public final void setStopDate(final java.util.Date newStopDate) { 
		// Stored as model time under the current epoch. Changing the start date, start time or
		// time unit later moves the resulting stop date, not stopTime.
		stopTime = dateToTime(newStopDate);
	}

	/**
	 * Returns the termination date of the simulation.
	 */
	public final java.util.Date getStopDate() {
		return (stopTime == Double.POSITIVE_INFINITY) ? null : timeToDate(stopTime); 
	}

	/**
	 * Sets the time unit to the given value. The time unit is a number of
	 * milliseconds that corresponds to a single unit of model time.
	 * @param aTimeUnit - the time unit (a number of milliseconds that
	 * corresponds to a single unit of model time).
	 */
	public final void setTimeUnit(final long aTimeUnit) {
		timeUnit = aTimeUnit;
		recomputeEpoch();
	}

	/**
	 * Retuns the time unit (the number of milliseconds per one time unit).
	 */
	public final long getTimeUnit() { 
		return timeUnit; 
	}


	//------------------------------------------------------------------------
	// Statistics
	//------------------------------------------------------------------------

	/**
	 * Returns the number of times the simulation has been stopped.
	 */
	public final int getRunCount() { 
		return runCount; 
	}

	/**
	 * Returns the number of simulation steps since the beginning of the
	 * simulation.
	 */
	public final long getStep() { 
		return stepCount; 
	}

	/**
	 * Returns the number of events executed since the beginning of the
	 * simulation.
	 */
	public final long getEventCount() { 
		return eventQueue.getEventCount(); 
	}

	/**
	 * Returns the system time in milliseconds when the simulation was started.
	 */
	public final long getStartTimeMillis() { 
		return startTimeMillis; 
	}

	/**
	 * Returns the real time in milliseconds the simulation has spent running.
	 */
	public final long getRunTimeMillis() {
		// While RUNNING, the open interval since runStartMillis is added. Closed intervals are
		// already in runAccumulatedMillis.
		return (state == RUNNING) ? (runAccumulatedMillis + (System.currentTimeMillis() - runStartMillis)) : runAccumulatedMillis; 
	}

	
	//------------------------------------------------------------------------
	// Solver and presentation settings
	//------------------------------------------------------------------------

	/**
	 * Sets the virtual machine methods indicator bitfield.
	 * @param aVMethods an integer indicator of overloaded methods
	 */
	public final void setVMethods(final Number aVMethods) {
		vMethods = new IntFlags(aVMethods);
	}

	/**
	 * Returns the virtual machine methods indicator bitfield. See
	 * {@link #setVMethods(Number)}.
	 */
	public final Number getVMethods() {
		return vMethods;
	}

	/**
	 * Returns a combination of bitmasks which identify the kinds of the running model.
	 * Current valid bit masks are:
	 * <ul>
	 * <li>{@link #MODEL_TYPE_DISCRETE}</li>
	 * <li>{@link #MODEL_TYPE_CONTINUOUS}</li>
	 * <li>{@link #MODEL_TYPE_HYBRID}</li>
	 * <li>{@link #MODEL_TYPE_UNKNOWN}</li>
	 * </ul>
	 * @return mask for specific kinds of model
	 */
	public final int getModelType() { 
		return modelTypeFlags; 
	}

	/**
	 * Turns on or off the real-time mode of the simulation engine. In real
	 * time mode simulation is delayed whenever model time runs ahead of
	 * (scaled) real time. Real time can be scaled with
	 * {@link #setRealTimeScale(double)}.
	 */
	public final void setRealTimeMode(final boolean turnOn) {
		// Anchors only on an off-to-on switch, so model time that passed with the mode off is not
		// counted as lag.
		if (!realTimeMode && turnOn) {
			realTimeAnchorTime = currentTime;
			realTimeAnchorMillis = System.currentTimeMillis();
		}
		realTimeMode = turnOn;
		if (presentation != null) {
			presentation.refresh();
		}
	}

	/**
	 * Returns the current state of the real-time mode of the simulation engine.
	 * @return {@code true} if real time is used to control simulation timing
	 * and {@code false} otherwise.
	 */
	public final boolean getRealTimeMode() { 
		return realTimeMode; 
	}

	/**
	 * Sets the scale factor for real-time mode. In real-time mode one unit of
	 * model time takes {@code 1 / factor} seconds of real time.
	 * @param factor a new scale factor
	 */
	public final void setRealTimeScale(final double factor) {
		realTimeScale = factor;
		if (presentation != null) {
			presentation.refresh();
		}
	}

	/**
	 * Returns the current real-time scale factor of the simulation engine.
	 * @see #setRealTimeScale(double)
	 */
	public final double getRealTimeScale() { 
		return realTimeScale; 
	}
	
	/**
	 * Returns {@code true} if the delay accumulated by the engine since the
	 * previous call is below 0.1 of the real time elapsed since then. Throws
	 * an exception on the first call and when called twice within the same
	 * millisecond.
	 */
	public final boolean isRealTimeMaintained() throws Exception {
		final long now = System.currentTimeMillis();
		// The first call only records the timestamp. A second call in the same millisecond would
		// have a zero interval. Both cases throw.
		if (lastCheckMillis == 0 || now == lastCheckMillis) {
			if (lastCheckMillis == 0) {
				lastCheckMillis = now;
			}
			throw new Exception(new PackedString(new long[] {7803389293115458663L, 5723570458169175612L, 9193086748655250503L, -7475929939756591405L, 6676006663643484574L, 5550778399922218112L, -1678765659453590628L, 4410401455726945848L}).toString());
		}
		// Example: 50 ms of lag over 1000 ms elapsed gives 0.05, so real time counts as
		// maintained. The lag is then reset for the next interval.
		final double lagProportion = (double)realTimeLag / (now - lastCheckMillis);
		final boolean result = lagProportion < 0.1;
		lastCheckMillis = now; 
		realTimeLag = 0;
		return result;
	}

	/**
	 * Sets the presentation to be associated with the model.
	 * @param aPresentation the presentation instance.
	 */
	public final void setPresentation(final Presentation aPresentation) {
		presentation = aPresentation;
	}

	/**
	 * Returns the presentation instance bound to the model.
	 */
	public final Presentation getPresentation() {
		return presentation;
	}

	/**
	 * Binds the engine to the given experiment.
	 */
	public final void setExperiment(final Experiment<?> experiment) {
		LicenseManager.getInstance().attachExperiment(experiment);
		experimentRef = experiment;
	}

	final void setCustomExperiment(final ExperimentCustom experimentCustom) {
		LicenseManager.getInstance().attachCustomExperiment(experimentCustom);
		experimentRef = experimentCustom;
	}

	/**
	 * Retrieves the experiment associated with this engine.
	 * 
	 * @return associated experiment or {@code null} if the engine is not 
	 * associated with an {@link Experiment}
	 */
	public final Experiment<?> getExperiment() {
		return experimentRef instanceof Experiment<?> ? (Experiment<?>)experimentRef : null;
	}

	final ExperimentCustom getCustomExperiment() {
		return experimentRef instanceof ExperimentCustom ? (ExperimentCustom)experimentRef : null;
	}

	/**
	 * 0 when no experiment is bound.
	 */
	final int getExperimentMode() {
		return experimentRef instanceof Experiment<?> ? ((Experiment<?>)experimentRef).kind : 
			   experimentRef instanceof ExperimentCustom ? ((ExperimentCustom)experimentRef).kind : 0;
	}

	/**
	 * Sets the absolute tolerance for ODE solver.
	 * @param newATOL absolute tolerance. 
	 */
	public final void setATOL(final double newATOL) {
		atol = newATOL;
	}

	/**
	 * Returns the absolute tolerance for ODE solver.
	 * @return absolute tolerance.
	 */
	public final double getATOL() { 
		return atol; 
	}

	/**
	 * Sets the relative tolerance for ODE solver.
	 * @param newRTOL relative tolerance. 
	 */
	public final void setRTOL(final double newRTOL) {
		rtol = newRTOL;
	}

	/**
	 * Returns the relative tolerance for ODE solver.
	 * @return relative tolerance.
	 */
	public final double getRTOL() {
		return rtol;
	}

	/**
	 * Sets the new time solver precision.
	 * @param newTTOL the time precision.
	 */
	public final void setTTOL(final double newTTOL) {
		ttol = newTTOL;
	}

	/**
	 * Gets the current time solver precision.
	 * @return the time precision.
	 */
	public final double getTTOL() {
		return ttol;
	}

	/**
	 * Sets the new ODE solver step time setting.
	 * @param newHTOL ODE solver step size
	 */
	public final void setHTOL(final double newHTOL) {
		htol = newHTOL;
	}

	/**
	 * Gets the current ODE solver step time setting.
	 * @return ODE solver step time.
	 */
	public final double getHTOL() {
		return htol;
	}

	/**
	 * Returns current ODE solver type.
	 * @return ODE solver type (such as {@linkplain #SOLVER_ODE_EULER}).
	 */
	public final int getSolverODE() {
		return solverODE;
	}

	/**
	 * Sets ODE solver type.
	 * @param solver parameter (one of the constants
	 * {@linkplain #SOLVER_ODE_EULER} or {@linkplain #SOLVER_ODE_RK4}).
	 * Otherwise an exception is thrown at run-time.
	 */
	public final void setSolverODE(final int solver) {

		if (solver == SOLVER_ODE_EULER || solver == SOLVER_ODE_RK4) {
			solverODE = solver;
		} else {
			throw new IllegalArgumentException(Messages.INVALID_ODE_SOLVER);
		}
	}

	/**
	 * Returns current NAE solver type.
	 * @return NAE solver type (such as {@linkplain #SOLVER_NAE_MODIFIED_NEWTON}).
	 */
	public final int getSolverNAE() {
		return solverNAE;
	}

	/**
	 * Sets NAE solver type.
	 * @param solver parameter (one of the constants
	 * {@linkplain #SOLVER_NAE_MODIFIED_NEWTON}, {@linkplain #SOLVER_NAE_FAST_NEWTON} or {@linkplain #SOLVER_NAE_CLASSIC_NEWTON}).
	 * Otherwise an exception is thrown at run-time.
	 */
	public final void setSolverNAE(final int solver) {

		if (solver == SOLVER_NAE_MODIFIED_NEWTON || solver == SOLVER_NAE_FAST_NEWTON || solver == SOLVER_NAE_CLASSIC_NEWTON) {
			solverNAE = solver;
		} else {
			throw new IllegalArgumentException(Messages.INVALID_NAE_SOLVER);
		}
	}

	/**
	 * Returns current DAE solver type.
	 * @return DAE solver type (such as {@linkplain #SOLVER_DAE_RK45_NEWTON}).
	 */
	public final int getSolverDAE() {
		return solverDAE;
	}

	/**
	 * Sets DAE solver type.
	 * @param solver parameter (one of the constants
	 * {@linkplain #SOLVER_DAE_RK45_NEWTON} or {@linkplain #SOLVER_DAE_EULER_NEWTON}).
	 * Otherwise an exception is thrown at run-time.
	 */
	public final void setSolverDAE(final int solver) {

		if (solver == SOLVER_DAE_RK45_NEWTON || solver == SOLVER_DAE_EULER_NEWTON) {
			solverDAE = solver;
		} else {
			throw new IllegalArgumentException(Messages.INVALID_DAE_SOLVER);
		}
	}

	/**
	 * Sets the event selection mode for scenarios when several event should be
	 * executed in exactly the same moment of time. Possible modes are:
	 * <ul>
	 * <li>{@linkplain #EVENT_SELECTION_DETERMINISTIC} - deterministic
	 * selection mode;</li>
	 * <li>{@linkplain #EVENT_SELECTION_RANDOM} - random selection mode.</li>
	 * </ul>
	 * @param mode event selection mode.
	 */
	public final void setSimultaneousEventsSelectionMode(final int mode) {
		switch(mode) {
		case EVENT_SELECTION_DETERMINISTIC:
			eventQueue.setRandomSelection(false);
			break;
		case EVENT_SELECTION_RANDOM:
			eventQueue.setRandomSelection(true);
			break;
		default:
			throw new IllegalArgumentException(Messages.INVALID_EVENT_SELECTION_MODE);
		}
	}

	public final String getHeaderText() {
		String message;
		switch (vMethods.getKnownFlags()) {
		case 8: message = Messages.HEADER_EDITION_8; break;
		case 512: message = Messages.HEADER_EDITION_512; break;
		case 32768: message = Messages.HEADER_EDITION_32768; break;
		case 4: message = Messages.HEADER_EDITION_4; break;
		default: message = Messages.HEADER_EDITION_DEFAULT; break;
		}
		switch (vMethods.getLowFlags()) {
		case 1:
			message += Messages.HEADER_SUFFIX_1;
			break;
		case 4096:
			message += Messages.HEADER_SUFFIX_4096;
			break;
		default:
			break;
		}
		final Experiment<?> $experiment = getExperiment();
		String extraText = $experiment.getName();
		// The title is decorated by the license manager unless the presentation is in mode 1.
		if ($experiment.getPresentation() == null || $experiment.getPresentation().getMode() != 1) {
			final LicenseManager $licenseManager = LicenseManager.getInstance();
			// A manager other than the built-in one must declare a one-argument method whose
			// return and parameter type names match the packed names; otherwise the header is
			// refused.
			if (!$licenseManager.getClass().equals(LicenseManager.BuiltIn.class)) {
				boolean methodNotFound = true;
				for (final java.lang.reflect.Method method : $licenseManager.getClass().getDeclaredMethods()) {
					if (new PackedString(new long[] {8932503106015087843L, 2054935587874374953L, -164987511591535436L, 4788752838262980454L, -175429901625886026L, -5669694956879406210L, 3968698020001437134L}).toString().equals(method.getReturnType().getName()) && 
							method.getParameterTypes().length == 1 && 
							new PackedString(new long[] {-6352011657127104870L, -4018992506348135644L}).toString().equals(method.getParameterTypes()[0].getName())) {
						methodNotFound = false;
						break;
					}
				}
				if (methodNotFound) {
					throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.LICENSE_CHECK_FAILED));
				}
			}
			extraText = $licenseManager.decorateTitle(extraText);
		}
		return String.format(Messages.HEADER_FORMAT, extraText, message);
	}

	public final String getPopUpText() { 
		// Low flags take precedence. Known flags are consulted only when the low flags match
		// neither case.
		switch (vMethods.getLowFlags()) {
		case 1: return Messages.POPUP_TEXT_1;
		case 4096: return Messages.POPUP_TEXT_4096;
		default:
			switch(vMethods.getKnownFlags()) {
			case 512: return Messages.POPUP_TEXT_512;
			default:
				return null;
			}
		}
	}

	//------------------------------------------------------------------------
	// Engine services
	//------------------------------------------------------------------------

	/**
	 * Returns the state of the simulation engine.
	 */
	public final int getState() { 
		return state; 
	}

	final void resetStep() {
		// Only an idle engine is rewound to startTime.
		if (state != IDLE) return;                                                           
		stepCount = 0;
		currentTime = startTime;
	}

	/**
	 * Starts the simulation: creates and starts the given root active object
	 * and leaves the engine paused.
	 * @param anOffspring the root active object to start with.
	 * @return {@code true} if the engine was idle and has been started
	 * (possibly ending in the error state) and {@code false} otherwise.
	 */
	public final synchronized boolean start(final ActiveObject anOffspring) {
		synchronized(stateLock) { 
			synchronized(eventLock) {
				if (state != IDLE) return false;
				rootObject = anOffspring;
				resetStep();
				// PLEASE_WAIT during create and start keeps out run, step and runFast, which all
				// require PAUSED.
				state = PLEASE_WAIT;
				startTimeMillis = System.currentTimeMillis();
				runAccumulatedMillis = 0;
				modelTypeFlags = MODEL_TYPE_UNKNOWN;
				anOffspring.create();
				realTimeAnchorTime = currentTime;
				realTimeAnchorMillis = startTimeMillis;
				pauseRequested = false;
				finishRequested = false;
				originatorChanged = false;
				try {
					// A failure in start leaves the engine in ERROR, yet the call still returns
					// true.
					anOffspring.start();
				} catch (final Throwable t) {
					EngineHelpers.rethrowIfThreadDeath(t);
					reportError(t, Messages.START_ERROR);
					state = ERROR; 
					return true;
				}
				state = PAUSED;
				return true;
			}
		}
	}

	/**
	 * Performs a single step of simulation execution. Simulation must be
	 * started and paused in order to perform a step.
	 * @return {@code true} if the step was performed and {@code false}
	 *         otherwise.
	 */
	public final synchronized boolean step() {
		// Refused on the engine thread, where the loop is already processing events.
		if (isEngineThread()) {
			error(Messages.STEP_ON_ENGINE_THREAD);
		}
		checkLicense();
		synchronized(stateLock) { 
			synchronized(eventLock) {
				if (state != PAUSED) return false;
				// PLEASE_WAIT marks the step in progress. processNextEvent may replace it with
				// FINISHED or ERROR.
				state = PLEASE_WAIT;
				runStartMillis = System.currentTimeMillis();
				processNextEvent();
				runAccumulatedMillis += System.currentTimeMillis() - runStartMillis;
				if (state == PLEASE_WAIT) { //otherwise, state already indicates the current status
					state = PAUSED;
				}
				return true;
			}
		}
	}

	final boolean isEngineThread() {
		return Thread.currentThread() == engineThread;
	}

	/**
	 * Starts the simulation execution. If the engine is in PAUSED state,
	 * simulation starts.
	 *
	 */
	public final boolean run() {
		// The lock order this, stateLock, eventLock is shared with start, step, runFast and the
		// snapshot methods.
		synchronized(this) {
			synchronized(stateLock) { 
				synchronized(eventLock) {
					if (state != PAUSED) return false;
					checkLicense(); // refused here, in the caller's thread, before the state changes
					runStartMillis = System.currentTimeMillis();
					pauseRequested = false;
					state = RUNNING;
					final RunThread $runThread = new RunThread();
					$runThread.start();
					// Returns only after the run thread has published itself as engineThread, so
					// an immediate pause or stop from the caller can join it.
					$runThread.awaitStart();
					return true;
				}
			}
		}
	}

	public final synchronized boolean runFast() {
		return runFast(Double.POSITIVE_INFINITY);
	}

	/**
	 * Runs the same event loop as processNextEvent inline on the calling thread, holding both
	 * locks throughout and without real-time pacing. Returns false if the engine was not paused.
	 */
	public final synchronized boolean runFast(final double finalTime) {
		synchronized(stateLock) { 
			synchronized(eventLock) {
				if (state != PAUSED) return false;
				checkLicense();
				state = RUNNING;
				runStartMillis = System.currentTimeMillis();
				pauseRequested = false;
				// Makes isEngineThread true for model code called from this loop. Because
				// engineThreadActive stays false, stop() can recognise a runFast in progress.
				engineThread = Thread.currentThread();
				mainLoop:
				while (true) {
					if (pauseRequested) {
						state = PAUSED;
						engineThread = null;
						return true;
					}
					if (finishRequested) {
						finishEngine(true);
						return true;
					}

					double nextEventTime = eventQueue.isEmpty() ? Double.POSITIVE_INFINITY : eventQueue.peekTime();
					assert nextEventTime >= currentTime;
					if ((currentTime >= stopTime) && ((stopTime == Double.POSITIVE_INFINITY) || (stopTime < nextEventTime))) {
						finishEngine(true);
						return true;
					}
					// Reaching finalTime pauses rather than finishes. Unlike stopTime, it is
					// checked before events due at that time run, so events at finalTime stay
					// queued.
					if (currentTime >= finalTime) {
						state = PAUSED;
						engineThread = null;
						return true;
					}

					if (nextEventTime > stopTime) {
						nextEventTime = stopTime;
					}
					if (nextEventTime > finalTime) {
						nextEventTime = finalTime;
					}

					if (nextEventTime == currentTime) {
						// Executing an event
						final EventNode currentNode = eventQueue.poll();
						currentOriginator = currentNode.originator;
						currentNode.right = eventNodePool;
						currentNode.originator = null;
						eventNodePool = currentNode;

						try {
							currentOriginator.execute();
						} catch (Throwable t2) {
							EngineHelpers.rethrowIfThreadDeath(t2);
							notifyExperimentError(t2);
							reportError(t2, Messages.EVENT_ERROR);
							finishEngine(false);
							return true;
						}
						// Continuous-time part gets the control
						try {
							for (final ActiveObject a : equationObjects)
							{
								a.formulasExecute_xjal();
							}
						} catch (Throwable t2) {
							EngineHelpers.rethrowIfThreadDeath(t2);
							notifyExperimentError(t2);
							reportError(t2, Messages.FORMULAS_ERROR);
							finishEngine(false);
							return false;
						}

						if (!originatorChanged) {
							currentOriginator.getActiveObject().onChange();
						} else {
							originatorChanged = false;
						}
						// If we destroyed the root object, we've reached the end
						if (objectsToDestroy.size() > 0) {
							try {
								for (final ActiveObject a : objectsToDestroy) {
									a.onDestroy();
									if (a == rootObject) {
										rootObject = null;
										finishEngine(true);
										return true;
									}
								}
							} catch (Throwable t2) {
								EngineHelpers.rethrowIfThreadDeath(t2);
								notifyExperimentError(t2);
								reportError(t2, Messages.DESTROY_ERROR);
								finishEngine(false);
								return true;
							}
							objectsToDestroy.clear();
						}
						stepCount ++;

					} else {
						if (equationObjects.size() > 0) {
							modelTypeFlags |= MODEL_TYPE_CONTINUOUS;
							do {
								// Here integration runs straight to the next event in htol steps,
								// with no 100-step horizon.
								final double $endTime = Math.min(nextEventTime, currentTime + htol);
								try {
									for (final ActiveObject a : equationObjects) {
										final ActiveObjectIntegrationManager integrationManager = a.getIntegrationManager_xjal();
										assert (integrationManager != null);
										integrationManager.doStep(a, currentTime, $endTime, false);
									}

								} catch (Throwable t2) {
									EngineHelpers.rethrowIfThreadDeath(t2);
									notifyExperimentError(t2);
									reportError(t2, Messages.INTEGRATION_ERROR);
									finishEngine(false);
									return true;
								}
								currentTime = $endTime;
								try {
									for (final ActiveObject a : equationObjects) {
										a.formulasExecute_xjal();
									}
									for (final VariableDelay vd : delays) {
										vd.advanceTo(currentTime);
									}
								} catch (Throwable t2) {
									EngineHelpers.rethrowIfThreadDeath(t2);
									notifyExperimentError(t2);
									reportError(t2, Messages.FORMULAS_ERROR);
									finishEngine(false);
									return true;
								}
								try {
									evaluatePredicates();
								} catch (Throwable t2) {
									EngineHelpers.rethrowIfThreadDeath(t2);
									notifyExperimentError(t2);
									reportError(t2, Messages.PREDICATES_ERROR);
									finishEngine(false);
									return true;
								}
								// an event has become due at the current time
								if (eventQueue.peekTime() == currentTime) {
									continue mainLoop;
								}
							} while (!(Math.abs(currentTime - nextEventTime) < Math.min(htol, ttol)));
						}
						currentTime = nextEventTime;
					}
				}
			}
		}
	}

	/**
	 * Pauses the currently running simulation.
	 * @return {@code true} if the running simulation was paused and {@code
	 *         false} otherwise.
	 */
	public final synchronized boolean pause() {
		if (state != RUNNING) return false;
		// The state stays PLEASE_WAIT until runLoop sees pauseRequested and sets PAUSED. Run time
		// is accumulated here because that path does not add it.
		state = PLEASE_WAIT;
		runAccumulatedMillis += System.currentTimeMillis() - runStartMillis;
		pauseRequested = true;
		// Joins directly unless the caller holds stateLock or eventLock while an engine thread is
		// live and an Experiment is bound. Joining then could wait on a thread that is itself
		// waiting for that lock, so the join goes to the experiment's command queue instead.
		if (engineThread == null || isEngineThread() || !(experimentRef instanceof Experiment<?>) ||
				!(Thread.holdsLock(eventLock) || Thread.holdsLock(stateLock))) {
			pauseInternal();
		} else {
			((Experiment<?>)experimentRef).modelExecutionCommandQueue.enqueue(new Runnable() {
				@Override public final void run() {
					pauseInternal();
				}
			});
		}
		return true;
	}

	private synchronized void pauseInternal() {
		joinEngineThread();
	}

	/**
	 * Immediately finishes the model.
	 * @return {@code true} if the simulation was terminated (either in
	 *         RUNNING or PAUSED state) and {@code false} otherwise.
	 */
	public final boolean finish() {
		if (state != RUNNING && state != PAUSED) return false;
		// runLoop and runFast poll this at their next iteration. The engine, not this method,
		// moves the state to FINISHED.
		finishRequested = true;
		if (engineThread == null || isEngineThread() || !(experimentRef instanceof Experiment<?>) ||
				!(Thread.holdsLock(eventLock) || Thread.holdsLock(stateLock))) {
			joinEngineThread();
		} else {
			((Experiment<?>)experimentRef).modelExecutionCommandQueue.enqueue(new Runnable() {
				@Override public final void run() {
					joinEngineThread();
				}
			});
		}
		return true;
	}

	/**
	 * Stops the model no matter what is the current state of the model:
	 * running, paused, finished or suspended after error. The engine state
	 * becomes PLEASE_WAIT and later IDLE.
	 * @return {@code false} if the engine was already idle.
	 */
	public final synchronized boolean stop() {
		if (state == IDLE) return false;
		// engineThread being set while engineThreadActive is false means a runFast on some caller
		// thread. That run is ended through the finish request it polls.
		if (engineThread != null && !engineThreadActive) 
		{
			finish();
			return true;
		}
		final int previousState = this.state;
		state = PLEASE_WAIT;
		// When called from the engine thread, or from a thread holding a lock the running engine
		// needs, the stop is deferred to the experiment's command queue. Without an Experiment it
		// proceeds here.
		if (isEngineThread() || (previousState == RUNNING && (Thread.holdsLock(eventLock) || Thread.holdsLock(stateLock)))) {
			if (experimentRef instanceof Experiment<?>)
			{
				((Experiment<?>)experimentRef).modelExecutionCommandQueue.enqueue(new Runnable() {
					@Override public final void run() {
						stopWithState(previousState);
					}
				});
				return true;
			}
		}
		stopWithState(previousState);
		return true;
	}

	private synchronized boolean stopWithState(final int previousState) {
		assert !isEngineThread();
		// A running engine is asked to finish and is joined first; finishEngine then notifies the
		// experiment. A paused engine never reaches finishEngine, so the experiment is notified
		// here instead.
		if (previousState == RUNNING) {
			assert !Thread.holdsLock(this.eventLock) && !Thread.holdsLock(stateLock);
			finishRequested = true;
			joinEngineThread();
			runAccumulatedMillis += System.currentTimeMillis() - runStartMillis;
		} else if (previousState == PAUSED) {
			final Experiment<?> $experiment = getExperiment();
			if ($experiment != null) {
				$experiment.onEngineFinished();
			}
		}
		state = PLEASE_WAIT;
		synchronized(stateLock) {
			synchronized(eventLock) {
				if (rootObject != null) {
					try {
						rootObject.onDestroy();
					} catch (final Throwable t) {
						EngineHelpers.rethrowIfThreadDeath(t);
						reportError(t, Messages.ROOT_DESTROY_ERROR);
					}
					rootObject = null;
				}
				currentOriginator = null;
				engineThread = null;
				eventNodePool = null;

				// Leftovers after the root's onDestroy are cleared and reported together as one
				// error. The engine ends idle either way.
				boolean cleanShutdown = true;
				String errorMessage = Messages.LEFTOVERS_HEADER;
				if (objectsToDestroy.size() > 0) {
					errorMessage += String.format(Messages.LEFTOVER_OBJECTS_TO_DESTROY, objectsToDestroy.size());
					objectsToDestroy.clear();
					cleanShutdown = false;
				}
				if (!eventQueue.isEmpty()){
					errorMessage += String.format(Messages.LEFTOVER_EVENTS, eventQueue.size(), String.valueOf(eventQueue.first()));
					eventQueue.clear();
					cleanShutdown = false;
				}
				if (equationObjects.size() > 0) {
					errorMessage += String.format(Messages.LEFTOVER_EQUATION_OBJECTS, equationObjects.size());
					equationObjects.clear();
					cleanShutdown = false;
				}
				if (predicates.size() > 0) {
					errorMessage += String.format(Messages.LEFTOVER_PREDICATES, predicates.size());
					predicates.clear();
					cleanShutdown = false;
				}
				if (delays.size() > 0) {
					errorMessage += String.format(Messages.LEFTOVER_DELAYS, delays.size());
					delays.clear();
					cleanShutdown = false;
				}
				if (!cleanShutdown) {
					reportError (new RuntimeException(errorMessage), Messages.UNCLEAN_STOP);
				}
				// Counts every completed stop, including stops that reported leftovers.
				runCount ++;

				state = IDLE;
			}
		}
		return true;
	}

	final IntFlags getVMethodsInternal() { 
		return vMethods; 
	}

	final void reportError(Throwable anyThrowable, final String errorDescription) {
		final String comment = errorDescription != null ? errorDescription : Messages.DEFAULT_ERROR_TITLE;
		// A missing Apache POI class surfaces as NoClassDefFoundError. It is wrapped in an
		// explanatory message, with the original kept as the cause.
		if (anyThrowable instanceof NoClassDefFoundError) {
			final String message = anyThrowable.getMessage();
			if (containsClassName(message, "org.apache.poi")) {
				anyThrowable = new RuntimeException((getExperimentMode() == 4) ? Messages.POI_MISSING_MODE_4 : Messages.POI_MISSING, anyThrowable);
			}
		}
		EngineHelpers.trimStackToClass(experimentRef, anyThrowable);
		final String messageDescribingThrowable = EngineHelpers.describeThrowable(anyThrowable);
		Utilities.traceln(comment + ":\n" + messageDescribingThrowable);
		anyThrowable.printStackTrace();
		if (presentation != null) {
			final int experimentMode = (experimentRef instanceof Experiment<?>) ? ((Experiment<?>)experimentRef).kind : 
											(experimentRef instanceof ExperimentCustom) ? (((ExperimentCustom)experimentRef).kind) : 0;
			String editionName;
			switch (experimentMode) {
			case 1: editionName = Messages.EDITION_MODE_1; break;
			case 4: editionName = Messages.EDITION_MODE_4; break;
			default: editionName = Messages.EDITION_DEFAULT; break;
			}
			presentation.showErrorDialog(messageDescribingThrowable + EngineHelpers.lineSeparator + String.format(Messages.ERROR_DIALOG_FOOTER, editionName), comment);
		}

	}

	private static boolean containsClassName(final String message, final String className) {
		// JVM messages may name classes in internal form with slashes, so both spellings are
		// tried.
		return message.contains(className) || message.contains(className.replace('.', '/'));
	}

	private void joinEngineThread() {
		// Read once because the run thread nulls engineThread in its finally block. The engine
		// thread never joins itself, as that join would never return.
		final Thread $thread = engineThread;
		if ($thread != null && !isEngineThread()) {
			try {
				$thread.join();
			} catch (final InterruptedException exception) {
				throw new RuntimeException(exception);
			}
		}
	}

	//------------------------------------------------------------------------
	// Run thread methods.
	//------------------------------------------------------------------------

	private final class RunThread extends Thread {

		private boolean started = false;
		private final Object startLock = new Object();
		private Engine owner = Engine.this;

		RunThread() {
			super();
			setName(Messages.RUN_THREAD_NAME);
			// Daemon, so a live run thread does not keep the JVM from exiting.
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public final void run() {
			// Set before started is signalled, so once awaitStart returns, engineThread already
			// names this thread.
			owner.engineThread = Thread.currentThread();
			owner.engineThreadActive = true;
			try {
				synchronized (startLock) {
					started = true;
					startLock.notify();
				}
				owner.runLoop();
			} finally {
				// Cleared on every exit, including an exception from runLoop.
				owner.engineThread = null;
				owner.engineThreadActive = false;
			}
		}

		public final synchronized void awaitStart() {
			synchronized (startLock) {
				// Loops against spurious wakeups. An interrupt is printed and the wait continues.
				while (!started) {
					try {
						startLock.wait();
					} catch (final InterruptedException exception) {
						exception.printStackTrace();
					}
				}			
			}
		}
	}

	/**
	 * Verifies the installed license manager, unless the experiment's
	 * presentation is in mode 1 or the custom experiment is of kind 4.
	 */
	final void checkLicense() {
		// The check is skipped for a presentation in mode 1 or a custom experiment of kind 4.
		// Otherwise the manager passes the same method-signature test as in getHeaderText and is
		// then verified.
		if (experimentRef instanceof Experiment<?>) {
			final Experiment<?> $experiment = (Experiment<?>)experimentRef;
			if ($experiment.getPresentation() != null && $experiment.getPresentation().getMode() == 1) {
				return;
			}
		} else if (experimentRef instanceof ExperimentCustom) {
			if (((ExperimentCustom)experimentRef).kind == 4) {
				return;
			}
		}
		final LicenseManager $licenseManager = LicenseManager.getInstance();
		if (!$licenseManager.getClass().equals(LicenseManager.BuiltIn.class)) {
			boolean methodNotFound = true;
			for (final java.lang.reflect.Method method : $licenseManager.getClass().getDeclaredMethods()) {
				if (new PackedString(new long[] {6165805810671186299L, -5376523879650696500L, 271027055574790327L, -5072888793892778154L, 1620124294843050570L, 4725656075854048191L, -2689566163347794633L}).toString().equals(method.getReturnType().getName()) && 
						method.getParameterTypes().length == 1 && 
						new PackedString(new long[] {-5093366974195968293L, -382710041367908288L}).toString().equals(method.getParameterTypes()[0].getName())) {
					methodNotFound = false;
					break;
				}
			}
			if (methodNotFound) {
				throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.LICENSE_CHECK_FAILED));
			}
		}
		$licenseManager.verify(true);
	}

	private void runLoop() {
		// Checked again on the run thread; run() has already checked it in the caller.
		checkLicense();
		while (true) {
			if (pauseRequested) {
				state = PAUSED;
				return; 
			}

			// processNextEvent returns false once the engine has finished or failed, and by then
			// it has already set the state.
			if (!processNextEvent()) return;

			if (!realTimeMode) continue;

			// This is the wall-clock deadline for the current model time, counted from the last
			// anchor. One model unit takes 1000 / realTimeScale ms, whatever timeUnit is. Example:
			// with scale 2 and 3 units past the anchor, the deadline is 1500 ms after
			// realTimeAnchorMillis, and delay is that deadline minus now.
			final long delay = (long)(1000 * (currentTime - realTimeAnchorTime) / realTimeScale) + realTimeAnchorMillis - System.currentTimeMillis();
			if (delay < 0) {
				// Being behind schedule adds to the lag that isRealTimeMaintained reports and then
				// resets.
				realTimeLag -= delay;
			}
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (final InterruptedException exception) {
					throw new RuntimeException(exception);
				}
				// Re-anchors after sleeping so the next deadline is measured from the actual
				// wake-up time rather than the requested one.
				realTimeAnchorTime = currentTime;
				realTimeAnchorMillis = System.currentTimeMillis();
				continue;
			}
			// A lag under 50 ms keeps the anchor, so later steps sleep less and catch up. A larger
			// lag re-anchors to now, so the engine does not race to make up time it has already
			// lost.
			if (delay < -50) { // small negative delays keep the current anchor
				realTimeAnchorTime = currentTime;
				realTimeAnchorMillis = System.currentTimeMillis();
			}

		}
	}

	private boolean processNextEvent() {
		if (finishRequested) {
			finishEngine(true);
			return false;
		}

		synchronized(stateLock) {
			double nextEventTime = eventQueue.isEmpty() ? Double.POSITIVE_INFINITY : eventQueue.peekTime();
			assert nextEventTime >= currentTime;
			// Finishes once time has reached stopTime and no event remains due at stopTime itself,
			// so events scheduled exactly at stopTime still run. With an infinite stopTime this
			// holds only after currentTime itself has become infinite, e.g. when an empty queue
			// let time jump to infinity.
			if ((currentTime >= stopTime) && ((stopTime == Double.POSITIVE_INFINITY) || (stopTime < nextEventTime))) {
				finishEngine(true);
				return false;
			}

			// Time never advances past stopTime, so a run ends exactly there even when the next
			// event lies later.
			if (nextEventTime > stopTime) {
				nextEventTime = stopTime;
			}

			if (nextEventTime == currentTime) {
				// Executing an event
				final EventNode currentNode = eventQueue.poll();
				currentOriginator = currentNode.originator;
				currentNode.right = eventNodePool;
				currentNode.originator = null;
				eventNodePool = currentNode;

				try {
					// Only the event body runs under eventLock. The formulas and onChange below
					// run with stateLock alone.
					synchronized(eventLock) {
						currentOriginator.execute();
					}
				} catch (final Throwable t) {
					EngineHelpers.rethrowIfThreadDeath(t);
					notifyExperimentError(t);
					reportError(t, Messages.EVENT_ERROR);
					finishEngine(false);
					return false;
				}
				// Continuous-time part gets the control
				try {
					for (final ActiveObject a : equationObjects)
					{
						a.formulasExecute_xjal();
					}
				} catch (final Throwable t) {
					EngineHelpers.rethrowIfThreadDeath(t);
					notifyExperimentError(t);
					reportError(t, Messages.FORMULAS_ERROR);
					finishEngine(false);
					return false;
				}

				// onChange of the originator's object follows every event unless
				// markOriginatorChanged was called during it. The flag is consumed here.
				if (!originatorChanged) {
					currentOriginator.getActiveObject().onChange();
				} else {
					originatorChanged = false;
				}
				// If we destroyed the root object, we've reached the end
				if (objectsToDestroy.size() > 0) {
					try {
						synchronized(eventLock) {
							for (final ActiveObject a : objectsToDestroy) {
								a.onDestroy();
								if (a == rootObject) {
									rootObject = null;
									finishEngine(true);
									return false;
								}
							}
						}
					} catch (final Throwable t) {
						EngineHelpers.rethrowIfThreadDeath(t);
						notifyExperimentError(t);
						reportError(t, Messages.DESTROY_ERROR);
						finishEngine(false);
						return false;
					}
					objectsToDestroy.clear();
				}
				stepCount ++;

			} else {
				if (equationObjects.size() > 0) {
					// This is the horizon for this call, and it never passes the next event. In
					// real-time mode it is 0.05 * realTimeScale model units, about 50 ms of wall
					// time (scale 2 gives 0.1 units), so runLoop can pace between slices.
					// Otherwise it is 100 integration steps, 1.0 with the default htol of 0.01.
					final double endTime2;
					if (realTimeMode) {
						endTime2 = Math.min(nextEventTime, currentTime + REAL_TIME_LOOKAHEAD * realTimeScale);
					} else {
						endTime2 = Math.min(nextEventTime, currentTime + htol * 100);
					}
					modelTypeFlags |= MODEL_TYPE_CONTINUOUS;
					do {
						// eventLock is taken per integration step and released between steps, so
						// other threads waiting for it can act between the steps of one horizon.
						synchronized(eventLock) {
							// A single integration step is at most htol long and never crosses the
							// horizon.
							final double stepEndTime = Math.min(endTime2, currentTime + htol);
							try {
								for (final ActiveObject a : equationObjects) {
									final ActiveObjectIntegrationManager integrationManager = a.getIntegrationManager_xjal();
									assert (integrationManager != null);
									integrationManager.doStep(a, currentTime, stepEndTime, false);
								}

							} catch (final Throwable t) {
								EngineHelpers.rethrowIfThreadDeath(t);
								notifyExperimentError(t);
								reportError(t, Messages.INTEGRATION_ERROR);
								finishEngine(false);
								return false;
							}
							currentTime = stepEndTime;
							try {
								for (final ActiveObject a : equationObjects) {
									a.formulasExecute_xjal();
								}
								for (final VariableDelay vd : delays) {
									vd.advanceTo(currentTime);
								}
							} catch (final Throwable t) {
								EngineHelpers.rethrowIfThreadDeath(t);
								notifyExperimentError(t);
								reportError(t, Messages.FORMULAS_ERROR);
								finishEngine(false);
								return false;
							}

							// Conditions are checked after every step. One that fires may schedule
							// an event at the current time, which ends this slice early so that
							// the event runs on the next call.
							try {
								evaluatePredicates();
							} catch (final Throwable t) {
								EngineHelpers.rethrowIfThreadDeath(t);
								notifyExperimentError(t);
								reportError(t, Messages.PREDICATES_ERROR);
								finishEngine(false);
								return false;
							}
						}
						// an event has become due at the current time
						if (eventQueue.peekTime() == currentTime) {
							return true;
						}
					} while (!(Math.abs(currentTime - endTime2) < Math.min(htol, ttol)));
					// Snaps to the horizon to absorb the residue of summing htol steps. The loop
					// has stopped within min(htol, ttol) of it, which is 0.001 with the defaults.
					currentTime = endTime2;
					return true;
				}
				// Without equations, time jumps straight to the next event. In real-time mode it
				// moves in lookahead slices instead, so long gaps are paced in short sleeps.
				if (realTimeMode) {
					currentTime = Math.min(nextEventTime, currentTime + REAL_TIME_LOOKAHEAD * realTimeScale);
				} else {
					currentTime = nextEventTime;
				}
			}
		}
		
		return true;
	}

	private void notifyExperimentError(final Throwable anyThrowable) {
		try { // exceptions from the experiment's error handlers are ignored
			if (experimentRef instanceof Experiment<?>) {
				((Experiment<?>)experimentRef).onError(anyThrowable);
			} else if (experimentRef instanceof ExperimentCustom) {
				((ExperimentCustom)experimentRef).onError(anyThrowable);
			}
		} catch (final Throwable t) {
			EngineHelpers.rethrowIfThreadDeath(t);
		} 
	}

	/**
	 * Executes pending {@code onDestroy()} handlers and finishes the engine.
	 * @param success whether engine execution was successful (e.g. it was not terminated because of an exception)
	 */
	private void finishEngine(boolean success) {
		// Pending onDestroy handlers run before the final state is set. Any failure among them
		// turns the result into ERROR.
		if (objectsToDestroy.size() > 0) {
			synchronized(stateLock) {
				synchronized(eventLock) {
					if (objectsToDestroy.size() > 0) { //check in the case if between size and lock another thread stopped the engine
						try {
							for (final ActiveObject a : objectsToDestroy) {
								a.onDestroy();
							}
						} catch (final Throwable t) {
							EngineHelpers.rethrowIfThreadDeath(t);
							reportError(t, Messages.DESTROY_ERROR);
							success = false;
						}
						objectsToDestroy.clear();
					}
				}
			}
		}
		runAccumulatedMillis += System.currentTimeMillis() - runStartMillis;
		state = success ? FINISHED : ERROR;
		final Experiment<?> $experiment = getExperiment();
		if (notifyExperimentOnFinish && $experiment != null) {
			$experiment.onEngineFinished();
		}
		// Cleared last, so isEngineThread still holds during the experiment's onEngineFinished.
		engineThread = null;
	}

	/**
	 * Reuses a pooled node when one exists; the pool is a singly linked list through right. Any
	 * scheduled event marks the model discrete.
	 */
	final EventNode scheduleEvent(final EventOriginator originator, final double when) {
		final EventNode result;
		if (eventNodePool == null) {
			result = new EventNode(originator, when);
		} else {
			result = eventNodePool;
			eventNodePool = result.right;
			result.originator = originator;
			result.time = when;
		}
		eventQueue.add(result);
		modelTypeFlags |= MODEL_TYPE_DISCRETE;
		return result;
	}

	/**
	 * Removes the node from the queue and recycles it. The caller must drop its reference, as
	 * scheduleEvent may hand the node out again.
	 */
	final void releaseEventNode(final EventNode node) {
		eventQueue.remove(node);
		node.originator = null;
		node.right = eventNodePool;
		eventNodePool = node;
	}

	final void markOriginatorChanged() {
		originatorChanged = true;
	}

	final void addObjectToDestroy(final ActiveObject pendingToDestroy) {
		objectsToDestroy.add(pendingToDestroy);
	}

	final EventOriginator getCurrentOriginator() {
		return currentOriginator;
	}

	public final void registerActiveObjectWithEquations(final ActiveObject object) {
		// Duplicates are caught only with assertions enabled. A duplicate would be stepped twice
		// per integration step.
		assert(!equationObjects.contains(object));
		equationObjects.add(object);
	}

	public final boolean unregisterActiveObjectWithEquations(final ActiveObject object) {
		return equationObjects.remove(object);
	}

	public final void registerDelay(final VariableDelay delay) {
		checkLicense();
		assert(!delays.contains(delay));
		delays.add(delay);
	}

	public final void unregisterDelay(final VariableDelay delay) {
		final boolean result = delays.remove(delay);
		assert(result);
	}

	public final void submitPredicate(final EventOriginator predicate) {
		predicates.add(predicate);
	}

	public final boolean unsubmitPredicate(final EventOriginator predicate) {
		return predicates.remove(predicate);
	}

	/**
	 * Visits predicates in submission order. A predicate of any other type throws, which stops the
	 * run with a predicates error.
	 */
	private boolean evaluatePredicates() {
		boolean result = false;
		for (final EventOriginator predicate : predicates) {
			if (predicate instanceof EventCondition)
			{
				((EventCondition)predicate).onChange();
			} else
				if (predicate instanceof TransitionCondition)
				{
					((TransitionCondition)predicate).recheckCondition();
				} else
				{
					error("INTERNAL ERROR: a predicate has been sumbitted by neither EventCondition nor TransitionCondition");
				}

			result = result || predicate.isActive();
		}
		return result;
	}

	public final Random getDefaultRandomGenerator() { 
		return defaultRandom; 
	}

	public final void setDefaultRandomGenerator(final Random aRandom) { 
		if (aRandom == null) { 
			throw new IllegalArgumentException("DefaultRandomGenerator is null");
		} else {
			defaultRandom = aRandom; 
		}
	}

	//------------------------------------------------------------------------
	// Serialization support.
	//------------------------------------------------------------------------

	transient Object  stateLock;
	transient Object  eventLock; 

	private void writeObject(final java.io.ObjectOutputStream outputStream) throws java.io.IOException {
		if (vMethods.getMaskedFlags() == 0) return;
		// The root object is written ahead of the default fields. readObject skips it for streams
		// of version CURRENT or later.
		outputStream.writeObject(rootObject);
		outputStream.defaultWriteObject();
	}

	@SneakyThrows
	private void readObject(final java.io.ObjectInputStream inputStream) {
		// Synchronised on the class because deserializingEngine is static and shared by all
		// engines.
		synchronized(Engine.class) {
			final EngineInputStream engineInputStream = (EngineInputStream)inputStream;
			// Only streams opened by readSnapshot are accepted; any other ObjectInputStream fails
			// this cast. When loading into a live engine, that engine is registered with the
			// stream instead of this copy.
			engineInputStream.setEngine(deserializingEngine != null ? deserializingEngine : this);
			if (engineInputStream.getVersion().isAtLeast(Version.CURRENT)) {
				// skips the root object written ahead of the fields
				inputStream.readObject();
			}
			inputStream.defaultReadObject();
			initState();

			// When loading into a live engine, the deserialized state is copied into it so that
			// references already held to that engine stay valid. readResolve then substitutes it
			// for this copy.
			if (deserializingEngine != null) {
				deserializingEngine.equationObjects    = equationObjects;
				deserializingEngine.atol               = atol;
				deserializingEngine.currentOriginator  = currentOriginator;
				deserializingEngine.defaultRandom      = defaultRandom;
				deserializingEngine.delays             = delays;
				deserializingEngine.objectsToDestroy   = objectsToDestroy;
				deserializingEngine.originatorChanged  = originatorChanged;
				deserializingEngine.eventQueue         = eventQueue;
				deserializingEngine.finishRequested    = finishRequested;
				deserializingEngine.htol               = htol;
				assert (deserializingEngine.engineThread == null);
				deserializingEngine.modelTypeFlags             = modelTypeFlags;
				deserializingEngine.pauseRequested     = pauseRequested;
				deserializingEngine.predicates         = predicates;
				deserializingEngine.rootObject         = rootObject;
				deserializingEngine.rtol               = rtol;
				deserializingEngine.startDate          = startDate;
				deserializingEngine.startTime          = startTime;
				deserializingEngine.state              = state;
				deserializingEngine.currentTime        = currentTime;
				deserializingEngine.timeUnit           = timeUnit;
				deserializingEngine.ttol               = ttol;

				// The epoch and real-time anchor are rebuilt for the loaded time, so real-time
				// pacing starts from now rather than from when the snapshot was saved.
				deserializingEngine.recomputeEpoch(); 
				deserializingEngine.realTimeAnchorTime = deserializingEngine.currentTime;
				deserializingEngine.realTimeAnchorMillis = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The locks and vMethods are transient, so this runs both at construction and after
	 * deserialization.
	 */
	private void initState() {
		stateLock = new Object();
		eventLock = new Object();
		vMethods = new IntFlags(1073784529);
	}

	private static Engine deserializingEngine = null;

	/**
	 * Returns the live engine being loaded into, if any, so that deserialized references to an
	 * engine point at it.
	 */
	protected final Object readResolve() {
		synchronized(Engine.class) {
			return deserializingEngine != null ? deserializingEngine : this;
		}
	}

	//------------------------------------------------------------------------
	// Snapshot services.
	//------------------------------------------------------------------------

	public final void saveRootObjectSnapshot(final String path) {
		synchronized(this) {
			synchronized(stateLock) { 
				synchronized(eventLock) { 
					if (Thread.currentThread() == engineThread) {
						error(Messages.SNAPSHOT_ON_ENGINE_THREAD); 
					}
					if (state == RUNNING) {
						error(Messages.SNAPSHOT_WHILE_RUNNING); 
					}
					if (vMethods.getMaskedFlags() == 0) {
						final RuntimeException $stackLeave = new RuntimeException(Messages.SNAPSHOTS_UNAVAILABLE);
						final StackTraceElement[] stack = $stackLeave.getStackTrace();
						// The exception keeps only the outermost stack frame.
						$stackLeave.setStackTrace(stack.length > 0 ? new StackTraceElement[] {stack[stack.length - 1]} : stack);
						throw $stackLeave;
					}
					if (rootObject == null) {
						error(Messages.SNAPSHOT_WITHOUT_ROOT);
					}
					checkLicense();
					DataOutputStream dataOutputStream = null;
					java.io.ObjectOutputStream outputStream = null;
					try {
						try {
							// The snapshot format is an uncompressed header written through
							// DataOutputStream (prefix and version line, then major and minor as
							// ints). It is followed by a gzip-compressed object stream holding the
							// experiment class name and this engine.
							final FileOutputStream fileOutputStream = new FileOutputStream(new File(path));
							dataOutputStream = new DataOutputStream(fileOutputStream);
							dataOutputStream.writeUTF(EngineHelpers.snapshotHeaderPrefix + Version.DEFAULT + "\n");
							dataOutputStream.writeInt(Version.DEFAULT.getMajor());
							dataOutputStream.writeInt(Version.DEFAULT.getMinor());
							dataOutputStream.flush();
							// Nulled so the finally block does not close the DataOutputStream,
							// which would also close the shared file stream. The object stream
							// closes it instead.
							dataOutputStream = null;
							outputStream = new java.io.ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(fileOutputStream)));
							if (vMethods.getMaskedFlags() == 0) {
								final RuntimeException $stackLeave = new RuntimeException(Messages.SNAPSHOTS_UNAVAILABLE);
								final StackTraceElement[] stack = $stackLeave.getStackTrace();
								$stackLeave.setStackTrace(stack.length > 0 ? new StackTraceElement[] {stack[stack.length - 1]} : stack);
								throw $stackLeave;
							}
							// readSnapshot reads this name and discards it.
							outputStream.writeUTF(experimentRef.getClass().getName());
							outputStream.writeObject(this);
						} finally {
							if (dataOutputStream != null) {
								dataOutputStream.close();
							}
							if (outputStream != null) {
								outputStream.close();
							}
							System.gc();
						}
					} catch (final Exception exception) {
						throw new RuntimeException(exception);
					}
				}
			}
		}
	}


	public final ActiveObject loadRootObjectFromSnapshot(final String path) {
		return loadRootObjectFromSnapshot(path, true);
	}

	public final ActiveObject loadRootObjectFromSnapshot(final String path, final boolean cache) {
		synchronized(this) {
			synchronized(stateLock) { 
				synchronized(eventLock) { 
					if (vMethods.getMaskedFlags() == 0) {
						final RuntimeException $stackLeave = new RuntimeException(Messages.SNAPSHOTS_UNAVAILABLE);
						final StackTraceElement[] stack = $stackLeave.getStackTrace();
						$stackLeave.setStackTrace(stack.length > 0 ? new StackTraceElement[] {stack[stack.length - 1]} : stack);
						throw $stackLeave;
					}
					if (rootObject != null) {
						error(Messages.LOAD_WITH_EXISTING_ROOT); 
					}
					checkLicense();
					final int previousEngineState = state;
					state = PLEASE_WAIT;
					try {
						java.io.InputStream inputStream = null;
						// With caching, the bytes of the last path read are kept and reused while
						// the same path is requested, and a new path replaces them. If allocating
						// the buffer runs out of memory, this is reported and the data is read
						// from its source instead.
						if (cache) {
							if (!path.equals(snapshotPath)) {
								snapshotPath = path;
								snapshotCache = null;
								final java.io.InputStream resourceStream = EngineHelpers.openResourceStream(presentation, path);
								final int bufferSize = resourceStream.available();
								try {
									if (bufferSize <= Integer.MAX_VALUE) {
										final byte[] buffer = resourceStream.readAllBytes();
										resourceStream.close();
										snapshotCache = buffer;
									}
								} catch (final OutOfMemoryError e) {
									java.lang.System.err.println(String.format(Messages.SNAPSHOT_CACHE_OUT_OF_MEMORY, bufferSize));
								} finally {
									if (resourceStream != null) {
										resourceStream.close();
									}
								}
							}
							if (snapshotCache != null) {
								inputStream = new java.io.ByteArrayInputStream(snapshotCache);
							}
						} else {
							// Without caching, any cached bytes are dropped.
							flushSnapshotCache();
						}
						if (inputStream == null) {
							inputStream = EngineHelpers.openResourceStream(presentation, path);
						}
						// deserializingEngine tells readObject and readResolve to load into this
						// engine. It is reset even when reading fails.
						synchronized(Engine.class) {
							deserializingEngine = this;
							try {
								readSnapshot(inputStream);
							} finally {
								deserializingEngine = null;
							}
						}
					} catch (final Exception exception) {
						// On failure the previous state is restored. On success the state is the
						// one copied from the snapshot.
						state = previousEngineState;
						exception.printStackTrace();
						throw new RuntimeException(exception);
					}
					return rootObject;
				}
			}
		}
	}

	@SneakyThrows
	private static Engine readSnapshot(final java.io.InputStream inputStream) {
		DataInputStream dataInputStream = null;
		java.io.ObjectInputStream objectInputStream = null;
		try {
			dataInputStream = new DataInputStream(inputStream);
			String version = null;
			try {
				version = dataInputStream.readUTF();
			} catch (final Exception e) {
				// an unreadable header is rejected below
			}
			// A missing or foreign header is rejected before any object data is read.
			if (version == null || !version.startsWith(EngineHelpers.snapshotHeaderPrefix)) { 
				throw new RuntimeException(Messages.SNAPSHOT_BAD_HEADER);
			}
			final int major = dataInputStream.readInt();
			final int minor = dataInputStream.readInt();
			final Version v = new Version(major, minor);
			// Nulled so the finally block leaves the underlying stream to the object stream, which
			// continues from the same position past the header.
			dataInputStream = null;
			if (!Version.DEFAULT.isCompatibleWith(v)) {
				// The extra text is added only when the snapshot is newer than this engine.
				throw new RuntimeException(String.format(Messages.SNAPSHOT_VERSION_MISMATCH, v, Version.DEFAULT, Version.DEFAULT.isBefore(v) ? Messages.SNAPSHOT_NEWER_VERSION : ""));
			}
			objectInputStream = new EngineInputStream(new GZIPInputStream(new BufferedInputStream(inputStream)), v);
			objectInputStream.readUTF(); // skips the experiment class name
			return (Engine)objectInputStream.readObject();
		} finally {
			if (dataInputStream != null) {
				dataInputStream.close();
			}
			if (objectInputStream != null) {
				objectInputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			System.gc();
		}
	}

	public final void flushSnapshotCache() {
		snapshotPath = null;
		snapshotCache = null;
	}

	private transient String snapshotPath;
	private transient byte[] snapshotCache;
}
