package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramData;
import com.xj.anylogic.engine.analysis.StatisticsContinuous;
import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Localization;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public abstract class Utilities extends Presentable {

	private static final long serialVersionUID = 6314369142765963867L;

	// Calendar-related stuff
	// Day of week constants
	public static final int SUNDAY    = Calendar.SUNDAY;
	public static final int MONDAY    = Calendar.MONDAY;
	public static final int TUESDAY   = Calendar.TUESDAY;
	public static final int WEDNESDAY = Calendar.WEDNESDAY;
	public static final int THURSDAY  = Calendar.THURSDAY;
	public static final int FRIDAY    = Calendar.FRIDAY;
	public static final int SATURDAY  = Calendar.SATURDAY;
	
	// Month constants
	public static final int JANUARY   = Calendar.JANUARY;
	public static final int FEBRUARY  = Calendar.FEBRUARY;
	public static final int MARCH     = Calendar.MARCH;
	public static final int APRIL     = Calendar.APRIL;
	public static final int MAY       = Calendar.MAY;
	public static final int JUNE      = Calendar.JUNE;
	public static final int JULY      = Calendar.JULY;
	public static final int AUGUST    = Calendar.AUGUST;
	public static final int SEPTEMBER = Calendar.SEPTEMBER;
	public static final int OCTOBER   = Calendar.OCTOBER;
	public static final int NOVEMBER  = Calendar.NOVEMBER;
	public static final int DECEMBER  = Calendar.DECEMBER;
	public static final int UNDECIMBER= Calendar.UNDECIMBER;
	
	// AM/PM constants
	public static final int AM = Calendar.AM;
	public static final int PM = Calendar.PM;
	
	// Per-thread cached java.util.Calendar
	private static final ThreadLocal<Calendar> calendarCache = new ThreadLocal<Calendar>() {
	    
		// This helper duplicates initialValue, which is the method that builds the per-thread
		// instance.
		private static Calendar createCalendar() {
	        return java.util.Calendar.getInstance(Localization.DEFAULT_LOCALE);
	    }
	 
	    @Override
	    protected final Calendar initialValue() {
	        return java.util.Calendar.getInstance(Localization.DEFAULT_LOCALE);
	    }
	};
	
	// Date unit constants (Calendar field numbers)
	public static final int YEAR        = 1;
	public static final int MONTH       = 2;
	public static final int WEEK        = 3;
	public static final int DAY         = 5;
	public static final int HOUR        = 11;
	public static final int MINUTE      = 12;
	public static final int SECOND      = 13;
	public static final int MILLISECOND = 14;
	
	public static final double infinity = Double.POSITIVE_INFINITY;
	
	// ==============================================================================
	// Access to simulation engine

	/** Returns the current simulation time. */
	public double time() {
		return getEngine().time();
	}
	
	/** Returns the current simulation time.
	 * @deprecated Use the {@link #time()} method. */
	@Deprecated
	public double getTime() {
		return time();
	}
	
	/** Returns real world (Gregorian) calendar representation of the current simulation time. */
	public Date date() {
		return getEngine().date();
	}
	
	/** Returns real world (Gregorian) calendar representation of the specified simulation time. */
	public Date timeToDate(double time) {
		return getEngine().timeToDate(time);
	}
	
	/** Returns simulation time corresponding to the specified real world (Gregorian) calendar date. */
	public double dateToTime(Date date) {
		return getEngine().dateToTime(date);
	}
	
	// Various fields of a real world (Gregorian) calendar date

	public static int getMillisecond(Date date){
		return millisecondOf(date.getTime());
	}

	/**
	 * Each xxxOf helper resets the shared per-thread calendar, so no state carries over between
	 * calls.
	 */
	static int millisecondOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.MILLISECOND);
	}

	public static int getSecond(Date date){
		return secondOf(date.getTime());
	}

	static int secondOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.SECOND);
	}

	public static int getMinute(Date date){
		return minuteOf(date.getTime());
	}

	static int minuteOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.MINUTE);
	}

	public static int getHour(Date date){
		return hourOf(date.getTime());
	}

	static int hourOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		// Calendar.HOUR is the 12-hour clock field (0 to 11); hourOfDayOf gives 0 to 23.
		return cal.get(Calendar.HOUR);
	}
	
	/** Returns AM/PM of the specified date. */
	public static int getAmPm(Date date){
		return amPmOf(date.getTime());
	}

	static int amPmOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.AM_PM);
	}
	
	public static int getHourOfDay(Date date){
		return hourOfDayOf(date.getTime());
	}

	static int hourOfDayOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public static int getDayOfWeek(Date date){
		return dayOfWeekOf(date.getTime());
	}

	static int dayOfWeekOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public static int getDayOfMonth(Date date){
		return dayOfMonthOf(date.getTime());
	}

	static int dayOfMonthOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getMonth(Date date){
		return monthOf(date.getTime());
	}

	static int monthOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.MONTH);
	}
	
	public static int getYear(Date date){
		return yearOf(date.getTime());
	}

	static int yearOf(long timeInMillis){
		Calendar cal = calendarCache.get();
		cal.setTimeInMillis(timeInMillis);
		return cal.get(Calendar.YEAR);
	}
	
	public int getMillisecond() {
		return getEngine().getMillisecond();
	}
	
	public int getSecond() {
		return getEngine().getSecond();
	}
	
	public int getMinute() {
		return getEngine().getMinute();
	}
	
	public int getHour() {
		return getEngine().getHour();
	}
	
	/** Returns AM/PM for current simulation time. */
	public int getAmPm() {
		return getEngine().getAmPm();
	}
	
	public int getHourOfDay(){
		return getEngine().getHourOfDay();
	}
	
	public int getDayOfWeek() {
		return getEngine().getDayOfWeek();
	}
	
	public int getDayOfMonth() {
		return getEngine().getDayOfMonth();
	}
	
	public int getMonth() {
		return getEngine().getMonth();
	}
	
	public int getYear() {
		return getEngine().getYear();
	}
	
	/** Converts a given amount of a specified date unit to simulation time length. */ 
	public double toTimeout(int dateUnit, double timeout) {
		// Infinite and NaN timeouts pass through unchanged, so they are never sent to Calendar
		// arithmetic.
		if (Double.isInfinite(timeout) || Double.isNaN(timeout))
			return timeout;
		if ((dateUnit == MILLISECOND))
			return timeout/getEngine().getTimeUnit();
		
		Calendar cal = calendarCache.get();
		long now = getEngine().currentTicks();
		cal.setTimeInMillis(now);
		// The whole part goes through Calendar.add so months and years keep their real lengths.
		// The fractional part below is then scaled by the length of the next unit after that
		// point.
		int wTimeout = (int)timeout;
		cal.add(dateUnit, wTimeout);
		long newMillis = cal.getTimeInMillis();
		double fTimeout = timeout - wTimeout; // fractional part
		if (fTimeout != 0.0) {
			// The sign of the fraction picks the neighbouring unit; a negative fraction measures
			// the unit before the whole-part date. Example: -1.5 months adds -1, then weights the
			// preceding month by 0.5.
			int sign = (int)Math.signum(fTimeout);
			cal.add(dateUnit, sign);
			long oneMoreMillis = cal.getTimeInMillis();
			double delta = oneMoreMillis - newMillis; 
			newMillis += delta*Math.abs(fTimeout);
		}
		// The result is in model time units: milliseconds divided by the engine's milliseconds per
		// time unit.
		return (double)(newMillis - now)/getEngine().getTimeUnit();
	}
	
	/**
	 * Difference between two Gregorian dates in date units of the specified type.<br/>
	 * For instance, differenceInDateUnits(HOUR, dateFrom, dateTo) will give you
	 * difference between dateFrom and dateTo in hours ('dateTo - dateFrom').<br/>
	 * Supported unit (field) types: <br/>
	 * MILLISECOND, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR 
	 */
	public static double differenceInDateUnits(int dateUnit, Date date1, Date date2) {
		return dateDifference(dateUnit, date1.getTime(), date2.getTime());
	}
	
	/** 
	 * Difference between two simulation times in date units of the specified type.<br/>
	 * Supported unit (field) types: <br/>
	 * MILLISECOND, SECOND, MINUTE, HOUR, YEAR, MONTH, WEEK, DAY 
	 */
	public double differenceInDateUnits(int dateUnit, double time1, double time2) {
		double diff = time2 - time1;
		if (Double.isNaN(diff) || Double.isInfinite(diff))
			return diff;		
		
		Engine e = getEngine();		
		return dateDifference(dateUnit, e.timeToTicks(time1), e.timeToTicks(time2)); 
	}
	
	
	/**
	 * Converts a millisecond span into a count of calendar units; returns 0 for equal instants and
	 * throws IllegalArgumentException for a unit it does not list.
	 */
	private static double dateDifference(int dateUnit, long timeInMillis1, long timeInMillis2) {
		if (timeInMillis1 == timeInMillis2)
			return 0.0;
		
		long diffMillis = timeInMillis2 - timeInMillis1;
		
		double precision; // more or less
		switch (dateUnit) {
		case MILLISECOND:
			return diffMillis;
		case SECOND:
			return diffMillis/1000.;
		case MINUTE:
			return diffMillis/60000.;
		case HOUR:
			return diffMillis/3600000.;
		case DAY:
			precision = 86400000;
			break;
		case WEEK:
			precision = 604800000;
			break;
		case MONTH:
			precision = 2592000000.;
			break;
		case YEAR:
			precision = 31536000000.;
			break;
		default:
			throw new IllegalArgumentException(Messages.unsupportedDateUnit);
		}
		
		double result;
		Calendar cal = calendarCache.get();
		
		double diffMillisWoSign = Math.abs(diffMillis);
		int sign = (int)Math.signum(diffMillis);		
		// First guess at the whole number of units uses a fixed unit length (30-day month, 365-day
		// year); the two loops below correct it against the real calendar.
		int intResult = (int)(diffMillis/precision);
		cal.setTimeInMillis(timeInMillis1);
		cal.add(dateUnit, intResult);
		long remainder;
		// Backs off one unit at a time while the guessed whole count overshoots the span, for
		// example when 31-day months push past the end date.
		for(;;) {			
			remainder = cal.getTimeInMillis() - timeInMillis1;
			if (Math.abs(remainder) <= diffMillisWoSign)
				break;
			// If even one unit overshoots, the result is the span's fraction of that single unit,
			// so the loop never steps back to zero units.
			if (Math.abs(intResult) == 1)
				return diffMillisWoSign/remainder;
			intResult -= sign;
			cal.add(dateUnit, -sign);			
		}
		// Steps forward while a further whole unit still fits, then adds the fraction of the first
		// unit that does not fit, measured by that unit's real length in milliseconds.
		for(;;) {
			cal.add(dateUnit, sign);
			long newRemainder = cal.getTimeInMillis() - timeInMillis1;
			if (Math.abs(newRemainder) > diffMillisWoSign) {
				// Fraction of the partial unit: the leftover milliseconds divided by that unit's
				// real length. Example: 15 days into a 30-day month gives 0.5.
				result = ((double)(diffMillis - remainder))/Math.abs(newRemainder - remainder);
				break;
			}
			intResult += sign;
			remainder = newRemainder;
		}
		
		result += intResult;
		return result;
	}
	
	/**
	 * Returns date without time, i.e., sets to zero all time fields
	 * (hours, minutes etc.) while leaving year, month, day of month intact. 
	 */
	public static Date dropTime(Date date) {
		Calendar cal = calendarCache.get();
		cal.setTime(date);
		EngineHelpers.clearTimeOfDay(cal);
		return cal.getTime();
	}
	
	// ==============================================================================
	// Trace messages to Console
	
	/** Print trace message w/o terminal new line ending. */
	public static void trace(Object message) {
		System.out.print(message);
	}
	
	/** Print trace message with terminal new line ending. */
	public static void traceln(Object message) {
		System.out.println(message);
	}
	
	/** Print new line to the Console. */
	public static void traceln() {
		System.out.println();
	}

	// ==============================================================================
	// Random number generation	
	
	/** Sets default random generator for this presentation. */
	public void setDefaultRandomGenerator(Random rand) {
		getEngine().setDefaultRandomGenerator(rand);
	}
	
	/** Returns default random generator for this presentation. */
	public Random getDefaultRandomGenerator() {
		return getEngine().getDefaultRandomGenerator();
	}
	
	/** Returns a random value of uniformly distributed in the range [0; 1). */
	public double uniform() {
		return uniform(getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of uniformly distributed in the range [0; 1).
	 *  
	 * @param rng the random number generator that provides the uniform stream of random numbers 
	 */
	public static double uniform(Random rng) {
		return rng.nextDouble();
	}
	
	/**
	 * Returns a random value of uniformly distributed in the open range (0; 1).
	 */
	public double uniform_pos() {
		return uniform_pos(getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of uniformly distributed in the open range (0; 1).
	 *  
	 * @param rng the random number generator that provides the uniform stream of random numbers 
	 */
	public static double uniform_pos(Random rng) {
		// Retries until the value is non-zero, so callers may take its logarithm or divide by it.
		double rnd;
	    while((rnd = uniform(rng)) == 0.0)
	    	;
	    return rnd;  
	}
	
	/**
	 * Returns a random value of uniformly distributed in the semi-open range [0; max). 
	 * 
	 * @param max the max limit of the range
	 */
	public double uniform(double max) {
		return max*uniform(getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of uniformly distributed in the semi-open range [min; max). 
	 * 
	 * @param min the min limit of the range
	 * @param max the max limit of the range
	 */
	public double uniform(double min, double max) {
		// TODO Extensive testing
		return min + (max - min)*uniform(getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of uniformly distributed in the semi-open range [min; max). 
	 *  
	 * @param min the min limit of the range
	 * @param max the max limit of the range
	 * @param rng the random number generator that provides the uniform stream of random numbers
	 */
	public static double uniform(double min, double max, Random rng) {
		// TODO Extensive testing
		return min + (max - min)*uniform(rng);
	}
	
	/**
	 * Returns a random value of uniformly distributed in the set of integer values {0, 1, ..., max}.
	 * 
	 * @param max the largest value returned
	 */
	public int uniform_discr(int max) {
		return uniform_discr(0, max, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of uniformly distributed in the set of integer values {min, min+1, ..., max}.
	 * 
	 * @param min the smallest value returned
	 * @param max the largest value returned
	 */
	public int uniform_discr(int min, int max) {
		return uniform_discr(min, max, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of uniformly distributed in the set of integer values {min, min+1, ..., max}.
	 *  
	 * @param min the smallest value returned
	 * @param max the largest value returned
	 * @param rng the random number generator that provides the uniform stream of random numbers 
	 */
	public static int uniform_discr(int min, int max, Random rng) {
		// TODO Extensive testing
		return min + (int)(uniform(rng)*(max - min + 1));
	}
	
	/** Returns true with a probability of <i>probability</i> and false otherwise.
	 */
	public boolean randomTrue(double probability) {
		return randomTrue(probability, getEngine().getDefaultRandomGenerator());
	}

	/** Returns true with a probability of <i>probability</i> and false otherwise.
	 * <br/>
	 * @param probability
	 * 				the probability weight
	 * @param rng
	 * 				the random number generator (any object of class Random or its subclass)   
	 */
	public static boolean randomTrue(double probability, Random rng) {
		if (uniform(rng) < probability) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/** Returns false with a probability of <i>probability</i> and true otherwise.
	 */
	public boolean randomFalse(double probability) {
		return randomFalse(probability, getEngine().getDefaultRandomGenerator());
	}

	/** Returns false with a probability of <i>probability</i> and true otherwise.
	 * <br/>
	 * @param probability
	 * 				the probability weight
	 * @param rng
	 * 				the random number generator (any object of class Random or its subclass)   
	 */
	public static boolean randomFalse(double probability, Random rng) {
		if (uniform(rng) >= probability) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns a random element of the specified collection, using this presentation default random number generator.
	 * Returns <code>null</code> for the empty collection.
	 * @param items the collection of items.
	 * @return a random item of the collection. 
	 */
	public <T> T getRandom(Collection<T> items){
		return getRandom(items, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random element of the specified collection. Returns <code>null</code> for the empty collection.
	 * @param items the collection of items.
	 * @param rng the random number generator (any object of class Random or its subclass)
	 * @return a random item of the collection.
	 */
	public static <T> T getRandom(Collection<T> items, Random rng){
		if (items.isEmpty())
			return null;
		// Picks an index first. Lists are read by position; other collections are walked with the
		// iterator, which takes time linear in idx.
		int idx = uniform_discr(0, items.size()-1, rng);
		if (items instanceof List<?>) 
			return ((List<T>) items).get(idx);
		else {
			Iterator<T> iter = items.iterator();
			while (idx-- > 0)
				iter.next();
			return iter.next();
		}
	}
	
	/**
	 * Returns 1 with a probability of probability and 0 otherwise.
	 * 
	 * @param probability the probability weight of non-zero result.  
	 */
	public int bernoulli(double probability) {
		return bernoulli(probability, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns 1 with a probability of probability and 0 otherwise.
	 *  
	 * @param probability the probability weight of 1.
	 * @param rng the random number generator that provides the uniform stream of random numbers 
	 */
	public static int bernoulli(double probability, Random rng) {
		if (uniform(rng) < probability)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Returns a random value sampled from a beta distribution with exponents alpha and beta, in the interval [0, 1].
	 *  
	 * @param alpha the first exponent parameter of the beta distribution
	 * @param beta the second exponent parameter of the beta distribution
	 */
	public double beta(double alpha, double beta) {
		return beta(alpha, beta, 0.0, 1.0, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value sampled from a beta distribution with exponents alpha and beta, in the interval [min, max].
	 *  
	 * @param alpha the first exponent parameter of the beta distribution
	 * @param beta the second exponent parameter of the beta distribution
	 * @param min defines the minimum value of the range from, where a random value is sampled
	 * @param max defines the maximum value of the range from, where a random value is sampled
	 */
	public double beta(double alpha, double beta, double min, double max) {
		return beta(alpha, beta, min, max, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded beta distribution */
	public double beta(double min, double max, double alpha, double beta, double shift, double scale) {
		return beta(min, max, alpha, beta, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value sampled from a beta distribution with exponents alpha and beta, in the interval [min, max].
	 * This method accepts custom random number generator that will be used to generate random values.
	 *  
	 * @param alpha the first exponent parameter of the beta distribution
	 * @param beta the second exponent parameter of the beta distribution
	 * @param min defines the minimum value of the range from, where a random value is sampled
	 * @param max defines the maximum value of the range from, where a random value is sampled
	 * @param rng the random number generator that provides the uniform stream of random numbers
	 */
	public static double beta(double alpha, double beta, double min, double max, Random rng) {
		
		// TODO Need extensive testing!
		
		// Random beta variate can be obtained from two gamma variates sampled with the same parameter 1. 
		double wg1 = gamma(alpha, 1, 0, rng);
		return (wg1/(wg1 + gamma(beta, 1, 0, rng)))*(max - min) + min;
	}
	
	/** Bounded beta distribution */
	public static double beta(double min, double max, double alpha, double beta, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}

		// With scale 0 every draw equals shift, so shift outside the bounds would loop forever;
		// this check throws instead.
		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result; 
		for(;;) {
			result = beta(alpha, beta, 0, 1, rng)*scale + shift; 
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	/** Binomial distribution. Return a random value drawn from a binomial distribution,
	 * 		with only "probability" parameter. I.e. "trials" parameter = 1
	 * @param probability of a "success" (achieving of goal) in a trial
	 */
	public int binomial(double probability) {
		return binomial(probability, 1, getEngine().getDefaultRandomGenerator());
	}
	
	/** Binomial distribution. Return a random value drawn from a binomial distribution,
	 * 		that describes outcome of the specified number of trials ("trials")
	 * @param probability of a "success" (achieving of goal) in a trial
	 * @param trials
	 */
	public int binomial(double probability, int trials) {
		return binomial(probability, trials, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded binomial distribution */
	public double binomial(double min, double max, double probability, double trials, double shift, double scale) {
		return binomial(min, max, probability, trials, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	/** Binomial distribution. Return a random value drawn from a binomial distribution,
	 * 		that describes outcome of the specified number of trials ("trials")
	 * @param probability of a "success" (achieving of goal) in a trial
	 * @param trials
	 * @param rng the generator that produces stream of pseudo-random numbers
	 */
	public static int binomial(double probability, int trials, Random rng) {
		int successes = 0;
		
		// Large trial counts are split with a beta-distributed order statistic, which roughly
		// halves trials on each pass. At 10 or fewer trials, each is simulated directly below.
		while(trials > 10) {
			int looser = 1 + trials / 2;
			int winner = trials + 1 - looser;
			
			double distribution = beta(looser, winner, 0.0, 1.0, rng);
			// The median-order uniform lies above probability: the successes fall among the lower
			// looser-1 trials, and probability is rescaled to that subrange.
			if (distribution >= probability) {
				trials = looser - 1;
				probability = probability/distribution;
			} else {
				// Otherwise the lower looser trials all count as successes, and the rest are drawn
				// with probability rescaled to the range above the split.
				successes = successes + looser;
				trials = winner - 1;
				
				probability = (probability - distribution) / (1 - distribution);
			}
		}
		
		for (int i = 0; i < trials; ++i) {
			double trial = uniform(rng);
			if (trial < probability)
				successes++;
		}
		
		return successes;
	}
	
	/** Bounded binomial distribution */
	public static double binomial(double min, double max, double probability, double trials, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}
		
		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		// Trials are rounded to the nearest integer before sampling.
		int iTrials = (int)Math.round(trials);
		for (;;) {
			result = binomial(probability, iTrials, rng)*scale + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	// ==============================================================================
	
	public double cauchy(double lambda) {
		return cauchy(lambda, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	public double cauchy(double lambda, double shift) {
		return cauchy(lambda, shift, getEngine().getDefaultRandomGenerator());
	}
	
	public static double cauchy(double lambda, double shift, Random rng) {
		double y;
		// Rejects 0.5 because tan(pi/2) would overflow; 0 is allowed since tan(0) is 0.
		while((y = uniform(rng)) == 0.5)
			;
		return Math.tan(Math.PI*y)*lambda + shift;
	}
	
	public double chi2(double degreeOfFreedom) {
		return chi2(degreeOfFreedom, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	public double chi2(double degreeOfFreedom, double shift) {
		return chi2(degreeOfFreedom, shift, getEngine().getDefaultRandomGenerator());
	}
	
	public static double chi2(double degreeOfFreedom, double shift, Random rng) {
		return gamma(degreeOfFreedom/2.0, 1.0, 0.0, rng)*2.0 + shift;
	}
	
	public double erlang(double muParam, int xi) {
		return erlang(muParam, xi, 0.0, getEngine().getDefaultRandomGenerator());
	}

	public double erlang(double muParam, int xi, double shift) {
		return erlang(muParam, xi, shift, getEngine().getDefaultRandomGenerator());
	}
	
	public static double erlang(double muParam, int xi, double shift, Random rng) {
		return gamma(xi, muParam, 0.0, rng) + shift;
	}
	
	public double exponential() {
		return exponential(1.0, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	public double exponential(double mu) {
		return exponential(mu, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	public double exponential(double mu, double shift) {
		return exponential(mu, shift, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded exponential distribution */
	public double exponential(double min, double max, double shift, double scale) {
		return exponential(min, max, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	public static double exponential(double mu, double shift, Random rng) {
		// Inverse-transform sampling. uniform_pos avoids log(0); mu is the rate, so the mean is
		// 1/mu plus shift.
		return -(1. / mu) * Math.log(uniform_pos(rng)) + shift;
	}
	
	/** Bounded exponential distribution */
	public static double exponential(double min, double max, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}

		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		for (;;) {
			result = exponential(1.0, 0.0, rng)*scale + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	public double gamma(double alpha, double beta) {
		return gamma(alpha, beta, 0, getEngine().getDefaultRandomGenerator());
	}
	
	public double gamma(double alpha, double beta, double offset) {
		return gamma(alpha, beta, offset, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded gamma distribution */
	public double gamma(double min, double max, double alpha, double shift, double scale) {
		return gamma(min, max, alpha, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	public static double gamma(double alpha, double beta, double offset, Random rng) {
		
		// TODO Extensive testing

		// Splits alpha into an integer part and a fraction; the two gamma variates are summed
		// because gamma variates with the same scale add.
		int itmp = (int)Math.floor(alpha);
		double result;

		// A whole-number alpha needs no fractional part; below 1 only the fractional sampler is
		// used.
		if(alpha == itmp) {
		    // Alpha is integer
			result = gammaInteger(itmp, rng);
			result *= beta;
		} else if(itmp == 0) {
		    // Alpha < 1
		    result = gamma_frac(alpha, rng);
		    result *= beta;
		} else {
			// Alpha > 1.0 && Alpha - 1.0 is not an integer
		    result = gammaInteger(itmp, rng) + gamma_frac(alpha - itmp, rng);
		    result *= beta;
		}

		// Note that we need sum [+] rather than difference [-].
		return result + offset;
	}
	
	private static double gammaScaled(double alpha, double beta, Random rng) {
		int itmp = (int)Math.floor(alpha);
		double result;
		
		if (alpha == itmp) {
			result = gammaInteger(itmp, rng);
			result *= beta;
		} else if (itmp == 0) {
			result = gamma_frac(alpha, rng);
			result *= beta;
		} else {
			result = gammaInteger(itmp, rng) + gamma_frac(alpha - itmp, rng);
			result *= beta;
		}

		return result;
	}
	
	/**
	 * Below 12 the variate is minus the log of a product of nu uniforms, which costs nu draws;
	 * from 12 up it uses rejection sampling at constant expected cost. For nu 0 the product stays
	 * 1, so the result is 0.
	 */
	private static double  gammaInteger(int nu, Random rng) {
		if (nu<12) {
		    double U = 1.0;

		    for (int i=0; i < nu; ++i) {
		        U *= uniform_pos(rng);
		    }
		    return -Math.log(U);
		} else {
			return gammaRejection(nu, rng);
		}
	}
	
	/**
	 * Needs alpha above 1 so that sqrt(2*alpha - 1) and log(X/(alpha-1)) are defined; it is only
	 * reached with alpha of at least 12.
	 */
	private static double gammaRejection(double alpha, Random rng) {
		// Rejection method based on a Cauchy-like envelope
		double Y, X, U;
		final double c = Math.sqrt(2.0*alpha - 1.0);
		
		do {
			do {
				Y = Math.tan(Math.PI*uniform(rng));
		        X = c*Y + alpha - 1.0;
			} while (X <= 0.0);
			
			U = uniform(rng);
		} while (U > (1.0 + Y*Y)*Math.exp((alpha - 1.0)*Math.log(X/(alpha - 1.0)) - c*Y));
		
		return X;
	}
	
	/**
	 * Rejection sampler for a gamma variate with shape in (0,1). It mixes two envelope pieces,
	 * taking the first with probability e/(nu+e).
	 */
	public static double gamma_frac(double nu, Random rng) {
		double Ynew, eta_den, eta, U;
		final double eta_c = Math.E / (nu + Math.E);
		
		do {
		    U = uniform(rng);
		    final double V = uniform_pos(rng);

		    if (U < eta_c) {
		      Ynew = Math.exp(1.0/nu*Math.log(V));
		      eta = Math.exp(-Ynew);
		    } else {
		      Ynew = 1 - Math.log(V);
		      eta_den = Math.exp((nu - 1.0)*Math.log(Ynew));
		      eta = eta_den;
		    }

		    // The rejection step uses a fresh uniform value
		    U = uniform(rng);

		  } while(U >= eta);
		
		return Ynew;
	}
	
	/** Bounded gamma distribution */
	public static double gamma (double min, double max, double alpha, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}
		
		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		
		for (;;) {
			result = gamma(alpha, 1.0, 0.0, rng)*scale + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	public int geometric(double probability) {
		return geometric(probability, getEngine().getDefaultRandomGenerator());
	}
	
	public static int geometric(double probability, Random rng) {
		// Probability 1 would make log(1 - p) zero and the result infinite or NaN, so it returns
		// the first trial directly.
		if (probability == 1.0)
			return 1;
		
	    double uniform = uniform_pos(rng);
	    // Inverse transform; the result counts trials up to and including the first success, so it
	    // is at least 1.
	    return (int)(Math.log(uniform)/Math.log(1.0 - probability) + 1);
	}

	public int hypergeometric(int trials, int goal, int population) {
		return hypergeometric(trials, goal, population, getEngine().getDefaultRandomGenerator());
	}
	
	public static int hypergeometric(int trials, int goal, int population, Random rng) {
		
		// trials is the number of objects that are chosen
		// goal is the number of (good) objects in the total population
		// population is the size of the total population
		
		int n1 = trials;
		int n2 = goal;
		int total = population;
		
		// r and n are the good objects still unseen and the population still undrawn; each draw
		// picks a good object with probability r/n.
		int r = goal;
		int n = population;
		
		int k = 0;
		
		// At most the whole population can be drawn.
		if (n1 > total) 
			n1 = total;

		// When more than half are drawn, the loop simulates the objects left undrawn instead and
		// returns goal minus the good ones among them, which needs fewer iterations.
		if (n1 < total/2) {
			for (int i = 0; i < n1; ++i) {
				double  V = uniform(rng);
				
				if (n * V < r) {
					k++;
					if (k == n2)
						return k;
					r = r - 1;
				}
				n = n - 1;
			}
			
			return k;
		} else {
			for (int i = 0; i < total-n1; ++i) {
				double  V = uniform(rng);
				
				if (n * V < r) {
					k++;
					if (k == n2)
						return n2-k;
					r = r - 1;
				}
				n = n - 1;
			}
			
			return n2-k;
		}
	}
	
	public double gumbel1(double mu, double beta) {
		return gumbel1(mu, beta, getEngine().getDefaultRandomGenerator());
	}
	
	public static double gumbel1(double mu, double beta, Random rng) {
		double Y = uniform_pos(rng);
		return (Math.log(beta) - Math.log(-Math.log(Y)))/mu;
	}
	
	public double gumbel2(double alpha, double beta) {
		return gumbel2(alpha, beta, getEngine().getDefaultRandomGenerator());
	}
	
	public static double gumbel2(double alpha, double beta, Random rng) {
		double Y = uniform_pos(rng);
		return Math.pow(-beta/Math.log(Y), 1.0/alpha);
	}

	public double laplace(double a, double mu) {
		return laplace(a, mu, getEngine().getDefaultRandomGenerator());
	}
	
	public static double laplace(double a, double mu, Random rng) {
		double X, Y;
		do {
			X = uniform(rng);
			Y = 2*X - 1;
		} while(Y == 0);
		
		if (Y < 0)
			return a*Math.log(-Y) + mu;
		else
			return -a*Math.log(Y) + mu;
	}

	/**
	 * Returns a random number (1, 2, ...) distributed logarithmically.
	 * 
	 * @param prob the probability parameter of the logarithmic distribution.  
	 */
	public int logarithmic(double prob) {
		return logarithmic(prob, getEngine().getDefaultRandomGenerator());
	}
	
	public static int logarithmic(double prob, Random rng) {
		final double R = Math.log(1.0 - prob);
		double Y;

		double U = uniform_pos(rng);
		// U at or above prob gives 1 directly; most samples end here when prob is small.
		if (U >= prob) {
			return 1;
		} else {
			double V = 1.0 - Math.exp(R*uniform_pos(rng));
			if (U <= V*V) {
				Y = 1.0 + Math.log(U) / Math.log(V);
				return (int)Y;
			}
			if (U <= V)
				return 2;
			else
				return 1;
		}
	}
	
	public double logistic(double a, double mu) {
		return logistic(a, mu, getEngine().getDefaultRandomGenerator());
	}
	
	/** Random sampling via inversion of the logistic distribution. */
	public static double logistic(double a, double mu, Random rng) {
		double U;
		do {
			// Rejects 1.0 as well as 0, which uniform_pos already rules out, so that log(U/(1-U))
			// stays finite.
			U = uniform_pos(rng);
		} while(U==1.0);
		
		return a*Math.log(U/(1.-U)) + mu;
	}
	
	public double lognormal(double mu, double sigma, double shift) {
		return lognormal(mu, sigma, shift, getEngine().getDefaultRandomGenerator());
	}
	
	public static double lognormal(double mu, double sigma, double shift, Random rng) {
		double U1, U2, Q;
		
		// Polar method: a standard normal variate from a point inside the unit circle
		do {
			U1 = -1 + 2*uniform(rng);
			U2 = -1 + 2*uniform(rng);
			Q = U1*U1 + U2*U2;
		} while(Q > 1 || Q == 0);
		
		double v = U1*Math.sqrt(-2*Math.log(Q)/Q);
		
		return Math.exp(sigma*v + mu) + shift;
	}
	
	/**
	 * Returns a random value of the negative binomial distribution,
	 * sampled as a Poisson variate with a gamma distributed mean.
	 * 
	 *    probability:  the probability of success on a single trial 
	 *    successes:    the number of successes
	 */
	public int negativeBinomial(double probability, double successes) {
		return negativeBinomial(probability, successes, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded negative binomial distribution */
	public double negativeBinomial(double min, double max, double probability, double successes, double shift, double scale) {
		return negativeBinomial(min, max, probability, successes, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns a random value of the negative binomial distribution,
	 * sampled as a Poisson variate with a gamma distributed mean.
	 * 
	 *    probability:  the probability of success on a single trial 
	 *    successes:    the number of successes
	 *    
	 * This method accepts custom random number generator that will be used to generate random values.
	 */
	public static int negativeBinomial(double probability, double successes, Random rng) {
		// A gamma-Poisson mixture: a gamma mean with shape successes, scaled by (1-p)/p, gives a
		// negative binomial count.
		double Y = gamma(successes, 1, 0, rng);
		return poisson(Y*(1-probability)/probability, rng);
	}
	
	/** Bounded negative binomial distribution */
	public static double negativeBinomial(double min, double max, double probability, double successes, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}

		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		int successesInt = (int)Math.round(successes);
		for (;;) {
			result = negativeBinomial(probability, successesInt, rng)*scale + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	/** Standard normal distribution (mu=0, sigma=1)*/
	public double normal() {
		return normal(1.0, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	/** Zero-mean normal distribution */
	public double normal(double sigma) {
		return normal(sigma, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	/** Normal distribution */
	public double normal(double sigma, double mu) {
		return normal(sigma, mu, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded normal distribution */
	public double normal(double min, double max, double shift, double scale) {
		return normal(min, max, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	/** Normal distribution */
	public static double normal(double sigma, double mu, Random rng) {
		return rng.nextGaussian()*sigma + mu;
	}
	
	/** Bounded normal distribution */
	public static double normal(double min, double max, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}

		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		for (;;) {
			result = normal(1.0, 0.0, rng)*scale + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	public double pareto(double alpha) {
		return pareto(alpha, 1, getEngine().getDefaultRandomGenerator());
	}
	
	public double pareto(double alpha, double beta) {
		return pareto(alpha, beta, getEngine().getDefaultRandomGenerator());
	}
	
	public static double pareto(double alpha, double beta, Random rng) {
		double y = uniform_pos(rng);
		return beta*Math.pow(y, -1.0/alpha);
	}
	
	public int poisson(double x) {
		return poisson(x, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded Poisson distribution */
	public double poisson(double min, double max, double mean, double shift, double scale) {
		return poisson(min, max, mean, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	 * Returns random value of Poisson distributed integer random variable with the specified mean value.
	 * 
	 * @param mean mean value of random variable with Poisson distribution law
	 * @param rng the RNG that provides the uniform stream of random numbers
	 * @return random value of Poisson distributed integer random variable with the specified mean value.
	 */
	public static int poisson(double mean, Random rng) {
		double x;
		int counter = 0;
		
		// Step 1: large means are reduced using gamma variates, finishing with a binomial variate if needed
		while (mean > 10.0) {
			int m = (int) (0.875 * mean);
			x = gammaInteger(m, rng);
			if (x < mean) {
				counter += m;
				mean -= x;
			} else
				return counter + binomial(mean/x, m - 1, rng);
		}
		
		// Step 2: small mean is handled by multiplication of uniform random numbers
		double b = Math.exp(-mean);
		double p = 1;
		do {
			p *= uniform(rng);
			counter++;
		} while (p > b);
		return counter - 1;
	}
	
	/** Bounded Poisson distribution */
	public static double poisson(double min, double max, double x, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}
		
		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		for (;;) {
			result = poisson(x, rng)*scale + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	public double rayleigh(double b) {
		return rayleigh(b, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	public double rayleigh(double b, double shift) {
		return rayleigh(b, shift, getEngine().getDefaultRandomGenerator());
	}
	
	public static double rayleigh(double b, double shift, Random rng) {
		double y = uniform_pos(rng);
		return b*(Math.sqrt(-2.*Math.log(y))) + shift;
	}
	
	public double triangular(double min, double max) {
		return triangular(min, max, (min+max)/2, getEngine().getDefaultRandomGenerator());
	}
	
	public double triangular(double min, double max, double mostlikelyvalue) {
		return triangular(min, max, mostlikelyvalue, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded triangular distribution */
	public double triangular(double min, double max, double triangularMin, double triangularMode, double triangularMax) {
		return triangular(min, max, triangularMin, triangularMode, triangularMax, getEngine().getDefaultRandomGenerator());
	}
	
	/**
	* Returns a random value sampled from a triangular distribution over the range [min, max).
	* The shape of this distribution is based on three parameters. a and b represent the minimum and maximum
	* values of the range. m represents the most likely value in the range and it's the cusp of the triangle.
	* @param a defines the minimum value of the range.
	* @param b defines the maximum value of the range.
	* @param m defines the most likely value of the triangular distribution, must be in the range [min, max].
	* @param rng the random number generator to produce uniformly distributed values for drawing sample.
	* @return random value sampled from triangular distribution.
	*/
	public static double triangular(double a, double b, double m, Random rng) {
		// A mode above b swaps the two values, so the larger one becomes the maximum.
		if (m > b)
			return triangular(a, m, b, rng);
		// C is the mode's relative position in [a,b]; the two branches invert the CDF on either
		// side of the mode. a >= b returns a and avoids dividing by a zero width.
		final double C = (m-a)/(b-a);
		if (a < b) {
			double y = uniform(rng);
			if (y < C)
				return a + (b-a)*Math.sqrt(C*y);
			else
				return a + (b-a)*(1.0 - Math.sqrt((1.0-C)*(1.0-y)));
		} else
			return a;
	}
	
	private static double triangularSample(double C, Random rng) {
		double y = uniform(rng);
		if (y < C)
			return Math.sqrt(C*y);
		else
			return 1.0 - Math.sqrt((1.0-C)*(1.0-y));
	}
	
	/** Bounded triangular distribution */
	public static double triangular(double min, double max, double triangularMin, double triangularMode, double triangularMax, Random rng) {
		// the same: swap max and min
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		}
		
		// Samples only when the triangle overlaps [min, max]; when they only touch at one point
		// that point is returned, and otherwise an exception is thrown.
		if ( !(triangularMin >= max) && !(triangularMax <= min)) {
			if (min == max)
				return min;
			double result;
			for(;;) {
				result = triangular(triangularMin, triangularMax, triangularMode, rng);
				if (result < min || result > max)
					continue;
				else
					return result;
			}
		} else {
			if (triangularMin == max)
				return triangularMin;
			if (triangularMax == min)
				return triangularMax;
			else
				throw new RuntimeException(Messages.invalidTriangularBounds);
		}
	}
	
	public double pert(double minValue, double maxValue, double expectedValue) {
		return pert(minValue, maxValue, expectedValue, getEngine().getDefaultRandomGenerator());
	}

	/**
	 * Returns a random value sampled from a PERT (Program Evaluation Review Technique) distribution.
	 * 
	 * @param minValue defines the minimum value of the PERT distribution
	 * @param maxValue defines the maximum value of the PERT distribution
	 * @param expectedValue defines the expected value of the PERT distribution
	 */
	public static double pert(double minValue, double maxValue, double expectedValue, Random rng) {
		// Swapping of values is possible, like in triangular()
		if (expectedValue > maxValue)
			return pert(minValue, expectedValue, maxValue, rng);
		if (minValue >= maxValue)
			return minValue;
		double span = maxValue - minValue;
		// The usual PERT shape weights the mode 4 to 1. Example: min 0, mode 2, max 10 gives alpha
		// 1.8 and beta 4.2.
		double alpha = (span + 4.0 * (expectedValue - minValue))/span;
		double beta  = (span + 4.0 * (maxValue - expectedValue))/span;
		return beta(alpha, beta, minValue, maxValue, rng);
	}
	
	public double weibull(double scale, double mu) {
		// The arguments are passed in swapped order (mu, scale), so the first parameter here is
		// used as the scale.
		return weibull(mu, scale, 0.0, getEngine().getDefaultRandomGenerator());
	}
	
	public double weibull(double mu, double scale, double shift) {
		return weibull(mu, scale, shift, getEngine().getDefaultRandomGenerator());
	}
	
	/** Bounded Weibull distribution */
	public double weibull(double min, double max, double mu, double shift, double scale) {
		return weibull(min, max, mu, shift, scale, getEngine().getDefaultRandomGenerator());
	}
	
	public static double weibull(double mu, double scale, double shift, Random rng) {
		double y = uniform_pos(rng);
		return scale*Math.pow(-Math.log(y), 1.0/mu) + shift;
	}
	
	/** Bounded Weibull distribution */
	public static double weibull(double min, double max, double mu, double shift, double scale, Random rng) {
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		} else if (min == max) {
			return min;
		}

		if (scale == 0 && (shift < min || shift > max))
			throw new RuntimeException(Messages.invalidBounds);
		
		double result;
		// A negative scale mirrors the sample about shift; the magnitude goes to the sampler and
		// the sign is applied afterwards.
		final double factor = Math.signum(scale);
		scale = Math.abs(scale);
		for (;;) {
			result = weibull(mu, scale, 0.0, rng)*factor + shift;
			if (result < min || result > max)
				continue;
			else
				return result;
		}
	}
	
	// ==============================================================================
	// Functions from Structure Panel

	/** Returns a square of the value. */
	public static double sqr(double value) {
		return value*value;
	}
	
	/** Distance between two points on a plane. */
	public static double getDistance(double x, double y, double x1, double y1) { 
		return Math.hypot(x - x1, y - y1);
	}
	
	/** Distance between two points in space. */
	public static double getDistance(double x, double y, double z, double x1, double y1, double z1) {
		x -= x1;
		y -= y1;
		z -= z1;
		// Subtractions into the parameters: x, y and z now hold the component differences.
		return Math.sqrt(x*x + y*y + z*z);
	}
	
	/**
	 * Divides two numbers, returning 0.0 for division by 0.
	 * @param arg1 numerator
	 * @param arg2 denominator
	 * @return arg1/arg2, or 0.0 of divisor is 0
	 */
	public static double zidz(double arg1, double arg2) {
		// NaN and infinite quotients both return 0, so 0/0 and overflow are treated like division
		// by zero.
		double result = arg1/arg2;
		if (Double.isNaN(result) || Double.isInfinite(result))
			return 0.0;
		else
			return result;
	}
	
	/**
	 * Divides two numbers, returning the third argument's value for division by 0.
	 * @param arg1 numerator
	 * @param arg2 denominator
	 * @param arg3 the value to return if the divisor is zero
	 * @return arg1/arg2, or arg3 if the divisor is zero
	 */
	public static double xidz(double arg1, double arg2, double arg3) {
		double result = arg1/arg2;
		if (Double.isNaN(result) || Double.isInfinite(result))
			return arg3;
		else
			return result;
	}
	
	/**
	 * Returns second parameter if the first one is smaller then the second; returns first otherwise.
	 * @param arg1 first argument
	 * @param arg2 second argument
	 * @return minimum value (second parameter) of lower limit for the first number
	 */
	public static double limitMin(double arg1, double arg2) {
		if (arg1 < arg2)
			return arg2;
		else
			return arg1;
	}
	
	/**
	 * Returns the first parameter if it is smaller than the second one; returns the second parameter otherwise.
	 *  
	 * @param num
	 * 		the value to limit
	 * @param max
	 * 		the upper limit 
	 * @return num limited from above by max
	 */
	public static double limitMax(double num, double max) {
		if (num < max)
			return num;
		else
			return max;
	}
	
	/**
	 * Limits a number to the range.
	 * 
	 * @param min
	 * @param num
	 * @param max
	 * @return min if num < min, max if num > max, num otherwise
	 */
	public static double limit(double min, double num, double max) {
		if (num < min) return min;
		if (num > max) return max;
		return num;
	}
	
	// ==============================================================================
	// Internal numeric methods
	
	/**
	 * Returns natural logarithm of the value of the <i>Gamma</i> function, which is defined by the
	 * integral
	 * 
	 *     \int_0^\infty u^{a-1} e^{-u} du
	 * 
	 * for <i>a</i> greater than zero. Returns NaN for non-positive or NaN argument.
	 */
	public static double gammaLog(double x) {
		// Lanczos approximation
		if (Double.isNaN(x) || x <= 0.0)
			return Double.NaN;
			
		// Lanczos approximation with g about 4.74 and 15 coefficients. The series is summed from
		// the last term to the first, adding the small terms before the large ones.
		double q = x;
		final double[] p = lanczosCoefficients;
		final double g = 4.7421875;
		double sum = 0.0;
		for (int i=p.length-1; i>0; --i) {
			sum += p[i] / (q+i);
		}
		double series = sum + p[0];
    	double z = q + g + 0.5;
    	// log Gamma(x) = (x+0.5)ln(z) - z + ln sqrt(2pi) + ln(series/x), where z = x + g + 0.5;
    	// dividing by x shifts Gamma(x+1) down to Gamma(x).
    	return (0.5 + q)*Math.log(z) - z + logSqrtTwoPi + Math.log(series/q);
	}
	
	private static double[] lanczosCoefficients = new double[] {
		0.9999999999999971, 57.15623566586292, -59.59796035547549,
		14.136097974741746, -0.4919138160976202,
		3.399464998481189e-05, 4.652362892704858e-05, -9.837447530487956e-05,
		0.0001580887032249125, -0.00021026444172410488,
		0.00021743961811521265, -0.0001643181065367639, 8.441822398385275e-05,
		-2.6190838401581408e-05, 3.6899182659531625e-06
		};

	private static final double logSqrtTwoPi = 0.5 * Math.log(2 * Math.PI);
	
	// ==============================================================================
	/**
	 * Returns 0 until time is equal to stepTime, returns <i>Height</i>  after that.
	 */
	public double step(double Height, double StepTime) {
		if (time() >= StepTime)
			return Height;
		else
			return 0;
	}
	
	/** 
	 * Returns 1 at <i>firstPulseTime</i>  for the length of the <i>pulseWidth</i>
	 */
	public double pulse(double FirstPulseTime, double PulseWidth) {
		if (time() >= FirstPulseTime && time() < FirstPulseTime + PulseWidth)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Returns 1 at <i>firstPulseTime</i> and every time period equal to <i>Interval</i>  until the
	 * <i>lastPulseTime</i> is reached, in that last case returns 0.
	 */
	public double pulseTrain(double FirstPulseTime, double PulseWidth, double Interval, double LastPulseTime) {
		
		double curTime = time();
		if (curTime < FirstPulseTime || curTime >= LastPulseTime)
			return 0.;
		// An interval shorter than the pulse width would make the pulses overlap, so the signal
		// stays at 1 between the first and last pulse time.
		if (Interval < PulseWidth)
			return 1.;
		// The phase within the current period decides whether the pulse is on. Example: first 0,
		// width 2, interval 5 at time 11 gives 1 mod 5, which is less than 2, so 1.
		return (curTime - FirstPulseTime) % Interval < PulseWidth ? 1.0 : 0.0;
	}
	
	/**
	 * Returns 0 if time is not greater than <i>StartTime</i>; after that grows with the
	 * <i>Slope</i> until <i>FinishTime</i> and keeps that value afterwards.
	 */
	public double ramp(double Slope, double StartTime, double FinishTime) {
		if (time() > StartTime)
			return Slope * (Math.min(time(), FinishTime) - StartTime);
		else
			return 0.0;
	}
	
	/**
	 * Takes whole integer part of the number where q is quantum.
	 */
	public static double quantum(double num, double quantum) {
		if (quantum > 0)
			return quantum*(int)(num/quantum);
		else // not greater than 0
			return num;
	}
	
	/**
	 * Root mean square difference between the data set's and the table function's values
	 * over their common x-range.
	 * 
	 * Returns zero in the following cases:
	 * 1. Either function, or dataSet have zero size
	 * 2. Function and dataset have no common x-range
	 * 
	 * @param distribution Table function
	 * @param dataSet Data set
	 * @return root mean square difference between the data set's and the function's values
	 * 
	 * @throws RuntimeException if x values of the data set are not increasing
	 * or the table function does not use linear interpolation.
	 * 
	 */
	public static double difference(DataSet dataSet, TableFunction distribution) {
		checkIncreasingX(dataSet);
		checkLinearInterpolation(distribution);
		
		if (dataSet.size() == 0)
			return 0.;
		double[] argument = distribution.getArguments();
		if (argument.length == 0)
			return 0.;
		
		int n = dataSet.size();
		// Compares only over the common x-range [xa, xb]; the RMS is normalized by its width.
		double xa = Math.max(dataSet.getX(0), argument[0]);
		double xb = Math.min(dataSet.getX(n-1), argument[argument.length-1]);
		if (xa >= xb)
			return 0.;
		double l = 0.;
		
		final double[] values = distribution.getValues();
		
		// Get initial Y values
		double fPrevY = Double.NaN;
		double cdfPrevY = Double.NaN;
		double x;
		// The left edge comes from whichever series starts later; the other series is interpolated
		// at that x so both begin from matching points.
		if (dataSet.getX(0) > argument[0]) {
			cdfPrevY = dataSet.getY(0);
			x = dataSet.getX(0);
			for (int i=1; i<argument.length; i++) {
				if (argument[i] >= x) {
					fPrevY = interpolate(x, argument[i-1], values[i-1],
											 argument[i], values[i]);
					break;
				}
			}
			
		} else if (argument[0] > dataSet.getX(0)) {
			x = argument[0];
			fPrevY = values[0];
			for (int i=1; i<n; i++) {
				if (dataSet.getX(i) >= x) {
					cdfPrevY = interpolate(x, dataSet.getX(i-1), dataSet.getY(i-1),
											   dataSet.getX(i), dataSet.getY(i));
					break;
				}
			}
			
		} else {
			x = argument[0];
			// (dataSet.getX(0) == argument[0]...
			cdfPrevY = dataSet.getY(0);
			fPrevY = values[0];
		}
		
		if (Double.isNaN(fPrevY) || Double.isNaN(cdfPrevY)) {
			assert false : "Difference calculation error: couldn't interpolate left boundary value for TableFunction or DataSet";
			return 0.;
		}
		
		int cdfi = 0;
		int fi = 0;
		// Merges the two sorted x sequences. Each step integrates over the subinterval up to the
		// next x from either series, interpolating the series that has no point there.
		while ((cdfi < n) && (fi < argument.length) && (x < xb)) {
			double cdfX = dataSet.getX(cdfi);
			double fX = argument[fi];
			if (cdfX <= x) {
				cdfi++;
				continue;
			}
			if (fX <= x) {
				fi++;
				continue;
			}
			
			double xb2;
			double cdfY2, fY2;
			
			if (cdfX < fX) {
				xb2 = cdfX;
				cdfY2 = dataSet.getY(cdfi);
				fY2 = interpolate(cdfX, x, fPrevY, fX, values[fi]);
				cdfi++;
			} else if (fX < cdfX) {
				xb2 = fX;
				fY2 = values[fi];
				cdfY2 = interpolate(fX, x, cdfPrevY, cdfX, dataSet.getY(cdfi));
				fi++;				
			} else { // (xStepCDF == xStepF)
				xb2 = cdfX;
				cdfY2 = dataSet.getY(cdfi);
				fY2 = values[fi];
				cdfi++;
				fi++;	
			}
			
			// Integral of the squared difference, which changes linearly from a to y over the segment
			double a = fPrevY - cdfPrevY;
			double y = fY2 - cdfY2;
			
			// The exact integral of (a + (y-a)t)^2 over a segment of width w is w(a^2 + ay +
			// y^2)/3. Example: a=1, y=2, w=3 gives 7.
			l += (a*(a + y) + y*y)*(xb2 - x)/3.; 
			
			x = xb2;
			cdfPrevY = cdfY2;
			fPrevY = fY2;	
		}
		
		return Math.sqrt(l/(xb - xa)); // L2			
	}
	
	/**
	 * Root mean square difference between two data sets' values over their common x-range.
	 * 
	 * Returns zero in the following cases:
	 * 1. Either data set has zero size
	 * 2. Data sets have no common x-range
	 * 
	 * @param ds1 Data set 1
	 * @param ds2 Data set 2
	 * @return root mean square difference between two data sets' values.
	 * 
	 * @throws RuntimeException if x values of a data set are not increasing.
	 * 
	 */
	public static double difference(DataSet ds1, DataSet ds2) {
		checkIncreasingX(ds1);
		checkIncreasingX(ds2);
		
		if (ds1.size() == 0)
			return 0.;
		if (ds2.size() == 0)
			return 0.;
		
		int n1 = ds1.size();
		int n2 = ds2.size();
		
		double xa = Math.max(ds1.getX(0), ds2.getX(0));
		double xb = Math.min(ds1.getX(n1-1), ds2.getX(n2-1));
		if (xa >= xb)
			return 0.;
		double l = 0.;
		
		// Get initial Y values
		double ds1Y = Double.NaN;
		double ds2Y = Double.NaN;
		double x;
		if (ds1.getX(0) > ds2.getX(0)) {
			ds1Y = ds1.getY(0);
			x = ds1.getX(0);
			for (int i=1; i<n2; i++) {
				if (ds2.getX(i) >= x) {
					ds2Y = interpolate(x, ds2.getX(i-1), ds2.getY(i-1),
										   ds2.getX(i), ds2.getY(i));
					break;
				}
			}
			
		} else if (ds2.getX(0) > ds1.getX(0)) {
			x = ds2.getX(0);
			ds2Y = ds2.getY(0);
			for (int i=1; i<n1; i++) {
				if (ds1.getX(i) >= x) {
					ds1Y = interpolate(x, ds1.getX(i-1), ds1.getY(i-1),
										   ds1.getX(i), ds1.getY(i));
					break;
				}
			}
			
		} else {
			x = ds1.getX(0);
			// (ds2.getX(0) == ds1.getX(0)...
			ds1Y = ds1.getY(0);
			ds2Y = ds2.getY(0);
		}
		
		if (Double.isNaN(ds2Y) || Double.isNaN(ds1Y)) {
			assert false : "Difference calculation error: couldn't interpolate left boundary value for TableFunction or DataSet";
			return 0.;
		}
		
		int i1 = 0;
		int i2 = 0;
		while ((i1 < n1) && (i2 < n2) && (x < xb)) {
			double x1 = ds1.getX(i1);
			double x2 = ds2.getX(i2);
			if (x1 <= x) {
				i1++;
				continue;
			}
			if (x2 <= x) {
				i2++;
				continue;
			}

			double xb2;
			double ds1Y2, ds2Y2;
			
			if (x1 < x2) {
				xb2 = x1;
				ds1Y2 = ds1.getY(i1);
				ds2Y2 = interpolate(x1, x, ds2Y, x2, ds2.getY(i2));
				i1++;
			} else if (x2 < x1) {
				xb2 = x2;
				ds2Y2 = ds2.getY(i2);
				ds1Y2 = interpolate(x2, x, ds1Y, x1, ds1.getY(i1));
				i2++;				
			} else { // (x1 == x2)
				xb2 = x1;
				ds1Y2 = ds1.getY(i1);
				ds2Y2 = ds2.getY(i2);
				i1++;
				i2++;	
			}
			
			double a = ds2Y - ds1Y;
			double y = ds2Y2 - ds1Y2;
			
			l += (a*(a + y) + y*y)*(xb2 - x)/3.; 
			
			x = xb2;
			ds1Y = ds1Y2;
			ds2Y = ds2Y2;
			
		}
		
		return Math.sqrt(l/(xb - xa)); // L2			
	}
	
	private static void checkIncreasingX(DataSet ds) {
		if (ds.size() == 0)
			return;
		double lastX = ds.getX(0);
		for (int i=1, n = ds.size(); i<n; i++) {
			double x = ds.getX(i);
			if (x <= lastX)
				throw new RuntimeException(Messages.xNotIncreasing);
			lastX = x;
		}
	}
	
	private static void checkLinearInterpolation(TableFunction tf) {
		// The interpolation type 2 is taken as linear, matching the trailing comment; the segment
		// integral assumes straight lines between points.
		if (tf.getInterpolationType() != TableFunction.INTERPOLATION_LINEAR) // linear interpolation
			throw new RuntimeException(Messages.linearInterpolationRequired);
	}
	
	private static double interpolate(double x, double x1, double y1, double x2, double y2) {
		return (y1 + (y2-y1)*(x - x1)/(x2 - x1));
	}
	
	// ==============================================================================
	// Operations on collections

	static double sumField(ActiveObjectCollection<?> collection, String fieldName, String conditionName) {
		if (collection.isEmpty())
			return 0;
		
		Field fld = null;
		Field cond = null;
		double summ = 0;
		ActiveObject aobj = collection.iterator().next(); 
		try {
			fld = aobj.getClass().getField(fieldName);
			// Non-public fields are made accessible for the loop, and accessibility is reset
			// afterwards. An exception inside the loop skips that reset.
			if (!Modifier.isPublic(fld.getModifiers()))
				fld.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.fieldNotFound, sumOpName, fieldName));
		}
		if (conditionName != null)
			try {
				cond = aobj.getClass().getField(conditionName);
				if (!Modifier.isPublic(cond.getModifiers()))
					cond.setAccessible(true);
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.conditionFieldNotFound, sumOpName, conditionName));
			}
		for (ActiveObject ao: collection) {
			if (cond != null)
				try {
					if (!cond.getBoolean(ao))
						continue;
				} catch (Exception ex) {
					throw new RuntimeException(String.format(Messages.conditionReadError, sumOpName, conditionName));
				}
			try {
				double fldValue = fld.getDouble(ao);
				summ += fldValue;
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.fieldValueError, sumOpName, fieldName));
			}
					
		}
		
		if (fld != null && fld.isAccessible())
			fld.setAccessible(false);
		if (cond != null && cond.isAccessible())
			cond.setAccessible(false);
		return summ;
	}

	static double sumField(ActiveObjectCollection<?> objects, String field) {
		return sumField(objects, field, null);
	}
	
	static double averageField(ActiveObjectCollection<?> collection, String fieldName, String conditionName) {
		if (collection.isEmpty())
			return 0;
		
		Field fld = null;
		Field cond = null;
		double summ = 0;
		int cnt = 0;
		ActiveObject aobj = collection.iterator().next(); 
		try {
			fld = aobj.getClass().getField(fieldName);
			if (!Modifier.isPublic(fld.getModifiers()))
				fld.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.fieldNotFound, averageOpName, fieldName));
		}
		if (conditionName != null)
			try {
				cond = aobj.getClass().getField(conditionName);
				if (!Modifier.isPublic(cond.getModifiers()))
					cond.setAccessible(true);
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.conditionFieldNotFound, averageOpName, conditionName));
			}
		for (ActiveObject ao: collection) {
			if (cond != null)
				try {
					if (!cond.getBoolean(ao))
						continue;
				} catch (Exception ex) {
					throw new RuntimeException(String.format(Messages.conditionReadError, averageOpName, conditionName));
				}
			try {
				double fldValue = fld.getDouble(ao);
				summ += fldValue;
				cnt++;
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.fieldValueError, averageOpName, fieldName));
			}
					
		}
		
		if (fld != null && fld.isAccessible())
			fld.setAccessible(false);
		if (cond != null && cond.isAccessible())
			cond.setAccessible(false);
		// Returns 0 when no element passes the condition.
		return cnt != 0 ? summ/cnt : 0.;
	}
	
	static double averageField(ActiveObjectCollection<?> collection, String field) {
		return averageField(collection, field, null);
	}
	
	static double minField(ActiveObjectCollection<?> collection, String fieldName, String conditionName) {
		// An empty or fully filtered collection gives +Infinity; maxField gives -Infinity
		// likewise.
		double min = Double.POSITIVE_INFINITY;
		if (collection.isEmpty())
			return min;
		
		Field fld = null;
		Field cond = null;
		ActiveObject aobj = collection.iterator().next(); 
		try {
			fld = aobj.getClass().getField(fieldName);
			if (!Modifier.isPublic(fld.getModifiers()))
				fld.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.fieldNotFound, minOpName, fieldName));
		}
		if (conditionName != null)
			try {
				cond = aobj.getClass().getField(conditionName);
				if (!Modifier.isPublic(cond.getModifiers()))
					cond.setAccessible(true);
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.conditionFieldNotFound, minOpName, conditionName));
			}
		for (ActiveObject ao: collection) {
			if (cond != null)
				try {
					if (!cond.getBoolean(ao))
						continue;
				} catch (Exception ex) {
					throw new RuntimeException(String.format(Messages.conditionReadError, minOpName, conditionName));
				}
			try {
				double fldValue = fld.getDouble(ao);
				if (fldValue < min)
					min = fldValue;
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.fieldValueError, minOpName, fieldName));
			}
					
		}
		
		if (fld != null && fld.isAccessible())
			fld.setAccessible(false);
		if (cond != null && cond.isAccessible())
			cond.setAccessible(false);
		return min;
	}
	
	static double minField(ActiveObjectCollection<?> collection, String field) {
		return minField(collection, field, null);
	}
	
	static double maxField(ActiveObjectCollection<?> collection, String fieldName, String conditionName) {
		double max = Double.NEGATIVE_INFINITY;
		if (collection.isEmpty())
			return max;
		
		Field fld = null;
		Field cond = null;
		ActiveObject aobj = collection.iterator().next(); 
		try {
			fld = aobj.getClass().getField(fieldName);
			if (!Modifier.isPublic(fld.getModifiers()))
				fld.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.fieldNotFound, maxOpName, fieldName));
		}
		if (conditionName != null)
			try {
				cond = aobj.getClass().getField(conditionName);
				if (!Modifier.isPublic(cond.getModifiers()))
					cond.setAccessible(true);
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.conditionFieldNotFound, maxOpName, conditionName));
			}
		for (ActiveObject ao: collection) {
			if (cond != null)
				try {
					if (!cond.getBoolean(ao))
						continue;
				} catch (Exception ex) {
					throw new RuntimeException(String.format(Messages.conditionReadError, maxOpName, conditionName));
				}
			try {
				double fldValue = fld.getDouble(ao);
				if (fldValue > max)
					max = fldValue;
			} catch (Exception ex) {
				throw new RuntimeException(String.format(Messages.fieldValueError, maxOpName, fieldName));
			}
					
		}
		
		if (fld != null && fld.isAccessible())
			fld.setAccessible(false);
		if (cond != null && cond.isAccessible())
			cond.setAccessible(false);
		return max;
	}
	
	static double maxField(ActiveObjectCollection<?> collection, String field) {
		return maxField(collection, field, null);
	}	
	
	static int countTrue(ActiveObjectCollection<?> collection, String conditionName) {
		// With no condition every element counts, so no reflection is needed.
		if (conditionName == null)
			return collection.size();
		
		if (collection.isEmpty())
			return 0;
		
		Field cond = null;
		int count = 0;
		ActiveObject aobj = collection.iterator().next(); 
		try {
			cond = aobj.getClass().getField(conditionName);
			if (!Modifier.isPublic(cond.getModifiers()))
				cond.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.conditionFieldNotFound, countOpName, conditionName));
		}
		try {
			for (ActiveObject ao: collection) {
				boolean condValue = cond.getBoolean(ao);
				if (condValue) count++;
			}
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.conditionReadError, countOpName, conditionName));
		}
		
		if (cond != null && cond.isAccessible())
			cond.setAccessible(false);
		return count;
	}	
	
	private static final String sumOpName 			= new PackedString(new long[]{-1348470791191181174L, 5056880621441319286L}).toString(); 
	private static final String averageOpName 		= new PackedString(new long[]{-7512759078756054843L, -6548086487472722159L, 2668547618284318878L}).toString(); 
	private static final String minOpName   		= new PackedString(new long[]{-5886038767672458294L, 2754145527232661093L}).toString(); 
	private static final String maxOpName   		= new PackedString(new long[]{6002575339231651258L, 6580841883064224297L}).toString(); 
	private static final String countOpName 		= new PackedString(new long[]{-4267669567651286427L, -4528397926041040977L}).toString();
	
	// ==============================================================================
	// Time intervals and units

	public static final long TIME_UNIT_MILLISECOND = 1;
	public static final long TIME_UNIT_SECOND = 1000*TIME_UNIT_MILLISECOND;
	public static final long TIME_UNIT_MINUTE = 60*TIME_UNIT_SECOND;
	public static final long TIME_UNIT_HOUR = 60*TIME_UNIT_MINUTE;
	public static final long TIME_UNIT_DAY = 24*TIME_UNIT_HOUR;
	public static final long TIME_UNIT_WEEK = 7*TIME_UNIT_DAY;
	
	/** Simulation time length of one millisecond. */
	public double millisecond() {
		return (double)TIME_UNIT_MILLISECOND/getEngine().getTimeUnit();
	}
	
	/** Simulation time length of one second. */
	public double second() {
		return (double)TIME_UNIT_SECOND/getEngine().getTimeUnit();
	}
	
	/** Simulation time length of one minute. */
	public double minute() {
		return (double)TIME_UNIT_MINUTE/getEngine().getTimeUnit();
	}
	
	/** Simulation time length of one hour. */
	public double hour() {
		return (double)TIME_UNIT_HOUR/getEngine().getTimeUnit();
	}
	
	/** Simulation time length of one day. */
	public double day() {
		return (double)TIME_UNIT_DAY/getEngine().getTimeUnit();
	}
	
	/** Simulation time length of one week. */
	public double week() {
		return (double)TIME_UNIT_WEEK/getEngine().getTimeUnit();
	}
	
	// ==============================================================================
	// Others
	
	public static String briefInfoOn(final Object obj) {
		
		if (obj == null)
			return null;
		
		if (obj instanceof Double)
			return format((Double)obj);
		
		if (obj instanceof Integer)
			return format((Integer)obj);
		
		if (obj instanceof Long)
			return format((Long)obj);
		
		if (obj instanceof Date)
			return format((Date)obj);
		
		if (obj instanceof Color) {
			Color clr = (Color)obj;
			String predefColorName = UtilitiesColor.intColorConstantToString(clr.getRGB());
			return predefColorName != null ? predefColorName :
				"(" + clr.getAlpha() + "," + clr.getRed() + "," + clr.getGreen() + "," + clr.getBlue() + ")";  
		}
		
		if (obj instanceof ActiveObject) {
			String res = obj.toString();
			int pos = res.indexOf('\n');
			// Finds the fifth line break, so at most five lines are kept before the "..." suffix.
			for (int eol = 0; pos >= 0; eol++, pos = res.indexOf('\n', pos + 1)) {
				if (eol >= 4)
					break;
			}
			if (pos < 0)
				return res;
			// A preceding '\r' is dropped as well, so a CRLF break does not leave a dangling
			// carriage return.
			if (pos >= 1 && res.charAt(pos - 1) == '\r')
				pos--;
			return res.substring(0, pos) + "...";	
		}
		
		if (obj.getClass().isArray())
			return "[" + Array.getLength(obj) + "]";
		
		if (obj instanceof Collection<?>)
			return "{" + ((Collection<?>)obj).size() + "}";
		
		if (obj instanceof Map<?,?>)
			return "{" + ((Map<?,?>)obj).size() + "}";
		
		// The Collection and Map checks come first, so this branch only sees collections that
		// implement neither.
		if (obj instanceof ActiveObjectCollection<?>)
			return "{" + ((ActiveObjectCollection<?>)obj).size() + "}";
		
		if (obj instanceof HyperArray) {
			double[] data = ((HyperArray)obj).getData();
			// Shows at most the first two values. An empty data array would fail at data[0].
			if (data.length == 1) 
				return "[ " + format(data[0]) + " ]";				
			else 
				return "[ " + format(data[0]) + ", " + 
						format(data[1]) + ((data.length > 2) ? " ... ]" : " ]");
		}
		
		if (obj instanceof EventOriginator) {
			EventOriginator eo = (EventOriginator)obj;
			return eo.getRest() < Double.POSITIVE_INFINITY ? format(eo.getRest()) : null;
		}
		
		if (obj instanceof Schedule) 
			return Schedule.formatValue(((Schedule)obj).getValue()) + Messages.scheduleValueSeparator + format(((Schedule)obj).getTimeoutToNextValue()); 
		
		if (obj instanceof Environment)
			return format(((Environment)obj).size()) + Messages.environmentSuffix;
		
		if (obj instanceof DataSet) {
			DataSet ds = (DataSet)obj; 
			int sz = ds.size();
			String lsStr = format(sz) + Messages.sampleCountSuffix;
			if (sz > 0)
				lsStr += " ..." + "[" + format(ds.getX(sz-1)) + ", " + format(ds.getY(sz-1)) + ']'; 
			return lsStr;
		}
		
		if (obj instanceof StatisticsContinuous) {
			StatisticsContinuous sc = (StatisticsContinuous)obj;
			int cnt = sc.count();
			String scStr = format(cnt) + Messages.sampleCountSuffix; 
			if (cnt > 0)
				scStr += " [" + format(sc.min()) + "..." + format(sc.max()) + "]. " 
					+ Messages.meanLabel + '=' + format(sc.mean());
			return scStr;
		}
		
		if (obj instanceof StatisticsDiscrete) {
			StatisticsDiscrete sd = (StatisticsDiscrete)obj;
			int cnt = sd.count();
			String sdStr = format(cnt) + Messages.sampleCountSuffix; 
			if (cnt > 0)
				sdStr += " [" + format(sd.min()) + "..." + format(sd.max()) + "]. " 
					+ Messages.meanLabel + '=' + format(sd.mean());
			return sdStr;			
		}
		
		if (obj instanceof HistogramData) {
			HistogramData hd = (HistogramData)obj;
			int cnt = hd.count();
			String hdStr = format(cnt) + Messages.sampleCountSuffix; 
			if (cnt > 0)
				hdStr += " [" + format(hd.min()) + "..." + format(hd.max()) + "]. " +
					Messages.meanLabel + '=' + format(hd.mean());
			return hdStr;
		}
		
		if (obj instanceof Histogram2DData) {
			Histogram2DData hd2d = (Histogram2DData)obj;
			return " " + hd2d.getNumberOfXIntervals() + "x" + hd2d.getNumberOfYIntervals() + 
				": [" + format(hd2d.getYMin()) + "..." +
					format(hd2d.getYMax()) + "] x [" + format(hd2d.getXMin()) + "..." +
					format(hd2d.getXMax()) + "]"; 
		}
		
		if (obj instanceof CustomDistribution)
			return ((CustomDistribution)obj).briefInfo();
		
		String objStr = obj.toString();
		int lineSepPos = objStr.indexOf("\n");
		if (lineSepPos > 0)
			objStr = objStr.substring(0, lineSepPos); // limit to first line
		if (objStr.length() > 30)
			objStr = objStr.substring(0, 29) + "...";
		
		return objStr;
	}
	
	public static String inspectOf(final Object obj) {
		
		if (obj == null)
			return "";
		
		if (obj instanceof Double)
			return format((Double)obj);
		
		if (obj instanceof Integer)
			return format((Integer)obj);
		
		if (obj instanceof Long)
			return format((Long)obj);
		
		if (obj instanceof Date)
			return format((Date)obj);
		
		if (obj instanceof Color) {
			Color clr = (Color)obj;
			String predefColorName = UtilitiesColor.intColorConstantToString(clr.getRGB());
			return predefColorName != null ? predefColorName :
				"(" + clr.getAlpha() + "," + clr.getRed() + "," + clr.getGreen() + "," + clr.getBlue() + ")";  
		}
		
		if (obj instanceof ActiveObject)
			return obj.toString();
		
		if (obj.getClass().isArray()) {
			int length = Array.getLength(obj);
			StringBuilder sb = new StringBuilder();
			sb.append(length).append(Messages.entriesHeaderSuffix);
			
			for (int i = 0, imax = Math.min(10, length); i < imax; i++) {
				sb.append(i).append(": ").append(briefInfoOn(Array.get(obj, i))).
				append(EngineHelpers.lineSeparator);	
			}
			if (length > 10)
				sb.append("...").append(EngineHelpers.lineSeparator);
			
			return sb.toString();
		}
			
		
		if (obj instanceof Collection<?>) {
			Collection<?> coll = (Collection<?>)obj;
			StringBuilder sb = new StringBuilder();
			sb.append(coll.size()).append(Messages.entriesHeaderSuffix);
			
			int i = 0;
			for (Object item: coll) {
				sb.append(i).append(": ").append(briefInfoOn(item)).
					append(EngineHelpers.lineSeparator);
				if (++i == 10)
					break;
			}
			if (coll.size() > 10)
				sb.append("...").append(EngineHelpers.lineSeparator);
			
			return sb.toString();
		}
			
		
		if (obj instanceof Map<?, ?>) {
			Map<?, ?> m = (Map<?, ?>)obj;
			StringBuilder sb = new StringBuilder();
			sb.append(m.size()).append(Messages.mapHeaderSuffix);
			
			int i = 0;
			for (Map.Entry<?, ?> item: m.entrySet()) {
				sb.append(briefInfoOn(item.getKey())).append(" -> ").
					append(briefInfoOn(item.getValue())).
					append(EngineHelpers.lineSeparator);
				if (++i == 10)
					break;
			}
			if (m.size() > 10)
				sb.append("...").append(EngineHelpers.lineSeparator);
			
			return sb.toString();
			
		}
		
		if (obj instanceof ActiveObjectCollection<?>) {
			ActiveObjectCollection<?> aoc = (ActiveObjectCollection<?>)obj;
			StringBuilder sb = new StringBuilder();
			boolean propsFound = false;
			
			// Only subclasses other than the two plain list and set kinds get their public,
			// no-argument int or double methods listed, called by reflection.
			if (!ActiveObjectArrayList.class.equals(aoc.getClass()) && 
				!ActiveObjectLinkedHashSet.class.equals(aoc.getClass())) {
				sb.append(String.format(Messages.collectionHeaderFormat, aoc.size())).
					append(EngineHelpers.lineSeparator);
				for (Method method: aoc.getClass().getDeclaredMethods()) {
					try {
						int methodModifiers = method.getModifiers();
						if (!Modifier.isStatic(methodModifiers) &&
								Modifier.isPublic(methodModifiers) &&
								method.getParameterTypes().length == 0) {
							String resStr;
							if (int.class.equals(method.getReturnType())) 
								resStr = format((Integer)method.invoke(aoc));
							else if (double.class.equals(method.getReturnType())) 
								resStr = format((Double)method.invoke(aoc));
							else
								continue;
							sb.append(method.getName()).append(": ").
								append(resStr).
								append(EngineHelpers.lineSeparator);
							propsFound = true;
						}
					} catch (Throwable e) {
						EngineHelpers.rethrowIfThreadDeath(e);
					}
				}
				// If no method yielded a value, the header is discarded and the plain size line
				// below is used instead.
				if (!propsFound)
					sb.setLength(0);
			}
			
			if (propsFound)
				sb.append(Messages.propertiesHeader).append(EngineHelpers.lineSeparator);
			else
				sb.append(aoc.size()).append(Messages.collectionSizeSuffix);
			
			int i = 0;
			for (Object item: aoc) {
				sb.append(i).append(": ").append(briefInfoOn(item)).
					append(EngineHelpers.lineSeparator);
				if (++i == 10)
					break;
			}
			if (aoc.size() > 10)
				sb.append("...").append(EngineHelpers.lineSeparator);
			
			return sb.toString();		
		}			
		
		if (obj instanceof HyperArray) {
			// reuse the toString method from HyperArray class
			return obj.toString();
		}
		
		if (obj instanceof EventOriginator) {
			EventOriginator eo = (EventOriginator)obj;
			return eo.getRest() < Double.POSITIVE_INFINITY ? 
					Messages.remainingPrefix + format(eo.getRest()) : Messages.noRemainingTime;
		}
		
		return obj.toString();
	}
	
	public static void copyToClipboard(final String str) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(str),null);
		} catch (HeadlessException e) {
			throw new RuntimeException(Messages.clipboardError,e);
		}
	}

	// ==============================================================================
	// Data to string formatting	

	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	/**
	 * Fixed English symbols keep the number output the same in every locale. DecimalFormat is not
	 * thread-safe, and these are shared static instances.
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.###",symbols);
	private static final DecimalFormat scientificFormat = new DecimalFormat("0.###E0",symbols);
	private static final DecimalFormat integerFormat = new DecimalFormat("#,##0",symbols);
	
	/** Formats the supplied number into a string, adopting “#,##0.###” pattern. 
	 * It formats double Infinity value to "+Infinity", -Infinity values to "-Infinity" and NaN value to "Not a Number". */
	public static String format(final double v) {
		if ( v == Double.NEGATIVE_INFINITY )
			return "-Infinity";
		if ( v == Double.POSITIVE_INFINITY )
			return "+Infinity";
		if ( Double.isNaN(v) )
			return "Not a Number";
		// Scientific format for very small and very large numbers.
		if ( Math.abs(v) > 9999999999.0 || (Math.abs(v) < 0.001 && v != 0.0) )
			return scientificFormat.format(v);
		return decimalFormat.format(v);
	}
	
	/** Formats the supplied integer into a string, adopting “#,##0” pattern */
	public static String format(final int v ) {
		return integerFormat.format(v);
	}

	/** Formats the supplied long into a string, adopting “#,##0” pattern */
	public static String format(final long v ) {
		return integerFormat.format(v);
	}

	private static DateFormat dateTimeFormat;
	
	/**
	 * Formats the supplied Date into a string, adopting java.text.DateFormat.getDateTimeInstance(2, 2) pattern
	 */
	public static String format(final Date d) {
		if (d == null)
			return "null";
		// Built lazily on first use with the locale current at that moment; later locale changes
		// are not applied.
		if (dateTimeFormat == null)
			dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Localization.getLocale() );
		return dateTimeFormat.format(d);
	}
	
	private static String[] weekdayNames, shortWeekdayNames, monthNames, shortMonthNames;
	/**
	 * Returns name of the day of week (in English).
	 * @param dayOfWeek possible values from {@link Calendar#SUNDAY}(day 1 of the week) to {@link Calendar#SATURDAY}
	 * @param longFormat if true, returned format will be long e.g. Monday, otherwise the short one e.g. Mon
	 */
	public static String formatDayOfWeek(int dayOfWeek, boolean longFormat) {
		// Indexed by Calendar constants: weekdays from 1 (SUNDAY); the month arrays from 0
		// (JANUARY) and include UNDECIMBER. Index 0 of the weekday arrays is empty.
		return longFormat ? weekdayNames[dayOfWeek] : shortWeekdayNames[dayOfWeek];
	}
	
	/**
	 * Returns name of the month (in English).
	 * @param month possible values from {@link Calendar#JANUARY} to {@link Calendar#DECEMBER} (or {@link Calendar#UNDECIMBER}) 
	 * @param longFormat if true, returned format will be long e.g. January, otherwise the short one e.g. Jan
	 */
	public static String formatMonth(int month, boolean longFormat) {
		return longFormat ? monthNames[month] : shortMonthNames[month];
	}

	static {
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.ENGLISH);
		weekdayNames = symbols.getWeekdays();
		shortWeekdayNames = symbols.getShortWeekdays();
		monthNames = symbols.getMonths();
		shortMonthNames = symbols.getShortMonths();
	}
	
	
	/**
	 * Formats the supplied boolean into a string.
	 */
	public static String format(final boolean v) {
		return String.valueOf(v);
	}
	
	/**
	 * Formats the supplied char into a string.
	 */
	public static String format(final char v) {
		return String.valueOf(v);
	}
	
	/** 
	 * Creates string representation of time interval  
	 * (e.g. 13'2" -> 13 min. 2 sec.; 2 day(s) etc).<br/>
	 * Considers current time units. <br/>
	 * Does not output milliseconds.
	 */ 
	public String formatTimeInterval(double time) {
		if (time == Double.POSITIVE_INFINITY)
			return "+Infinity";
		if (time == Double.NEGATIVE_INFINITY)
			return "-Infinity";
		if (Double.isNaN(time))
			return "Not a Number";
		
		// Each field is the remainder after the next larger unit, so the seconds are whole seconds
		// with the milliseconds dropped.
		int d  = (int)(time/day());
		int h  = (int)((time % day())/hour());
		int m  = (int)((time % hour())/minute());
		int s  = (int)((time % minute())/second());
		
		if (d == 0 && h == 0 && m == 0 && s == 0)
			return "0";
		
		String dtString = "";
		// A negative time prints the sign, then the fields of its absolute value.
		if (time < 0)
			return "-" + formatTimeInterval(-time);
		if (d > 0)
			dtString += format(d) + " day(s)"; // Same for single and plural forms
		if (h > 0)
			dtString += ((d > 0) ? " " : "") + format(h) + "h";
		// Minutes and seconds are printed together once either is non-zero, e.g. 13'2".
		if (m > 0 || s > 0)
			dtString += (((d > 0) || (h > 0)) ? " " : "") + format(m) + "'" + format(s) + "\"";
		
		return dtString;
	}
	
	private static final NumberFormat coordinateFormat;
	
	static {
		coordinateFormat = NumberFormat.getNumberInstance();
		coordinateFormat.setMinimumIntegerDigits(2);
		coordinateFormat.setMaximumFractionDigits(1);
	}
	
	public static String formatLongitude(double longitude) {
		longitude = AbstractShapeGISMap.normalizeLongitude(longitude);
		StringBuilder dms = new StringBuilder(20);
		// Zero longitude gets the west label; zero latitude likewise gets the south label.
		dms.append(longitude > 0.0 ? eastLabel : westLabel);
		
		// Obtain absolute value
		longitude = Math.abs(longitude);
		int degrees = (int)longitude;
		dms.append(degrees).append('\u00B0');
		
		longitude = (longitude - degrees)*60.0;
		int minutes = (int)longitude;
		// Minutes are padded to two digits; the seconds get two integer digits and at most one
		// decimal from coordinateFormat.
		if (minutes < 10)
			dms.append('0');
		dms.append(minutes).append('\'');
		longitude = (longitude - minutes)*60.0;
		
		dms.append(coordinateFormat.format(longitude)).append('\"');
		return dms.toString();
	}
	
	public static String formatLatitude(double latitude) {
		StringBuilder dms = new StringBuilder(20);
		dms.append(latitude > 0.0 ? northLabel : southLabel);
		// obtain absolute value
		latitude = Math.abs(latitude);
		int degrees = (int)latitude;
		dms.append(degrees).append('\u00B0');
		
		latitude = (latitude - degrees)*60.0;
		int minutes = (int)latitude;
		if (minutes < 10)
			dms.append('0');
		dms.append(minutes).append('\'');
		latitude = (latitude - minutes)*60.0;
		dms.append(coordinateFormat.format(latitude)).append('\"');
		return dms.toString();
	}

	/**
	 * The heading names are split on '|'; index 0 is north and they run clockwise in equal
	 * sectors. The class fails to load unless there are 16 or 32 names.
	 */
	private static final String[] headingNames = Messages.baseHeadingNames != null ? Messages.baseHeadingNames.split("\\|") : null;
	// Heading sector width and its half, in degrees
	private static final double halfHeadingStep, headingStep;
	
	static {
		if (headingNames == null || 
				headingNames.length != 32 && headingNames.length != 16)
			throw new IllegalStateException(String.format("Error in resources: baseHeadingNames should have 32 or 16 |-separated rhumb names. Current value is \"%s\"", Messages.baseHeadingNames));
		
		headingStep = 360.0/headingNames.length;
		halfHeadingStep = 180.0/headingNames.length;
	}
	
	public static String formatGeoHeading(double heading) {
		double degrees = Math.toDegrees(heading);
		// Shifting by half a sector centres each name on its direction. Example: with 16 names the
		// sector is 22.5 degrees, so 350 degrees maps to north.
		double degreesNormalized = (degrees + halfHeadingStep)%360.0;
		if (degreesNormalized < 0.0)
			degreesNormalized += 360.0;
		degrees %= 360.0;
		if (degrees < 0.0)
			degrees += 360.0;
		return Math.round(degrees) + "\u00B0 " + headingNames[(int)Math.floor(degreesNormalized/headingStep) % headingNames.length];
	}
	
	/**
	 * These are declared after the static block that checks headingNames, so that check runs
	 * before the array is indexed here.
	 */
	private static final String northLabel = headingNames[0],
								southLabel = headingNames[headingNames.length/2],
								eastLabel = headingNames[headingNames.length/4],
								westLabel = headingNames[3*headingNames.length/4];
	
	public static double toLatitude(int deg, int minutes, double seconds, boolean north) {
		double val = deg + minutes/60.0 + seconds/3600.0;
		return Math.max(-90.0, Math.min(90.0, north ? val : -val));
	}
	
	public static double toLongitude(int deg, int minutes, double seconds, boolean east) {
		double val = deg + minutes/60.0 + seconds/3600.0;
		return AbstractShapeGISMap.normalizeLongitude(east ? val : -val);
	}
	
	public static Date toDate(int year, int month, int day, int hours, int minutes, int seconds) {
		return new Date(toDateInMillis(year, month, day, hours, minutes, seconds));	
	}
	
	public static long toDateInMillis(int year, int month, int day, int hours, int minutes, int seconds) {
		Calendar cal = calendarCache.get();
		// Month is 0-based as in Calendar. Milliseconds are cleared, since set() leaves the field
		// from the calendar's last use.
		cal.set(year, month, day, hours, minutes, seconds);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();
	}
	
	// Some adapters methods
	
	public static URL createURL_xjal(String spec) {
		// An empty or null spec is refused up front, before URL parsing runs.
		if (spec == null || spec.length() == 0)
			throw new IllegalArgumentException(Messages.emptyUrl);
		try {
			return new URL(spec);
		} catch (MalformedURLException mfe) {
			throw new RuntimeException(String.format(Messages.malformedUrlFormat, spec), mfe);
		}
	}
	
}
