package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

/** Some useful function for system dynamics 
 */
public class SDUtilities{
	
	
	/**
	 * Static utility class; instantiation always throws.
	 */
	private SDUtilities(){		
		throw new UnsupportedOperationException();
	}
		
	/**
	 * Returns definite integral of the table function interpolated linearly.
	 * NOTE: this method assumes that the table function outOfRangeAction is
	 *       OUT_OF_RANGE_USED_NEAREST_POINT. Also, the method does not check
	 *       whether 'from' and 'to' are within the range.
	 * @param tf - a TableFunction
	 * @param from - lower bound
	 * @param to - upper bound
	 * @return the area under the function between the bounds
	 */
	public static double getTableFunctionArea(TableFunction tf, double from, double to){
		// If 'from' is more than or equal to 'to', return 0 right away:
		if(from >= to){
			return 0;
		}
		// Validate the table function:
		validate(tf);
		
		double[] argument = tf.getArguments();
		if(argument.length == 0){
			return Double.NaN;
		}
		double[] value = tf.getValues();
		int startInterval = tf.findInterval(from);
		int endInterval = tf.findInterval(to);
		double area = 0;
		if(startInterval == argument.length - 1){ 
			// Beyond the last point the function is flat, so the area is a rectangle.
			return (to-from)*value[startInterval]; // 'from' is at or beyond the last point: the value is constant there
		}
		if(to <= argument[0]){
			// Before the first point the function is flat too.
			return (to-from)*value[0];
		}
		// Add the constant parts outside the argument range
		if(endInterval == argument.length - 1){
			// The flat part right of the last point is counted here, so the loop must stop at the
			// segment before it.
			area += (to - argument[endInterval])*value[endInterval];
			// the last full segment is the one before the last point
			--endInterval;
		}
		if(from < argument[0]){
			area += (argument[0] - from)*value[0];
		}
		// Add the segments between the breakpoints
		for(int i=startInterval; i<=endInterval; ++i){
			double startPoint = argument[i];
			double valueStart = value[i];
			double endPoint = argument[i+1];
			double valueEnd = value[i+1];
			if(from > startPoint){
				// rescale to 'from'
				valueStart = valueStart + (valueEnd - valueStart)*(from - startPoint)/(endPoint - startPoint);
				startPoint = from;
			}
			if(to < endPoint){
				// rescale to 'to'
				valueEnd = valueStart + (valueEnd - valueStart)*(to - startPoint)/(endPoint - startPoint);
				endPoint = to;
			}
			// Add area of the i-th segment
			area += ((endPoint - startPoint)*(valueEnd + valueStart))/2;
		}
		// Return total area
		return area;
	}// end of getTableFunctionArea(.)
	
	/**
	 * Same as method lookup, but extrapolates linearly beyond the function bounds,
	 * using the two nearest breakpoints.
	 * @param tf
	 * @param x
	 * @return
	 */
	public static double lookupExtrapolate(TableFunction tf, double x){
		// Validate the table function:
		validate(tf);
		
		double[] argument = tf.getArguments();
		double[] value = tf.getValues();
		int last = argument.length - 1;
		
		if(argument.length==0){
			return Double.NaN;
		}else if(argument.length==1){
			return value[0]; // Special case
		}else if(x < argument[0]){
			// Extends the first segment: points (0,0) and (1,2) at x=-1 give -2.
			return value[0] + (value[1]-value[0])*(x-argument[0])/(argument[1]-argument[0]);
		}else if(x > argument[last]){
			return value[last-1] + (value[last]-value[last-1])*(x-argument[last-1])/(argument[last]-argument[last-1]);
		}
		
		// Not special case and not beyond lower and upper bounds:
		// then function is the same as lookup:
		return tf.get(x);		
	}// end of lookupExtrapolate(.)	
	
	
	/**
	 * Negative n: NaN at or outside the bounds. Zero n: 0 strictly outside and half the end slope
	 * exactly at a bound. Positive n: no range check, the end segments are used.
	 */
	public static double lookupSlope(TableFunction tf, double x, double n){
		// Validate the table function:
		validate(tf);
		
		double[] argument = tf.getArguments();
		double[] value = tf.getValues();
		
		// Sanity checks for the achieved user parameters:
		if(argument.length == 0){
			return Double.NaN; // lookup table is empty
		}
		if(n < 0){
			if(x <= argument[0] || x >= argument[argument.length-1]){
				return Double.NaN;
			}
		}else if(n == 0){
			if(x < argument[0] || x > argument[argument.length-1]){
				return 0;
			}
		}
		if(argument.length == 1){
			return 0; // There is only one point - slope is zero
		}
		int intNum = tf.findInterval(x);
		// use the last segment when x is at or beyond the last point
		if(intNum == argument.length-1){
			// At or beyond the last point, the final segment supplies the slope.
			--intNum;
		}
		
		double slope = (value[intNum+1] - value[intNum])/(argument[intNum+1]-argument[intNum]);
		if(n == 0){
			if(x == argument[argument.length-1] || x == argument[0]){ // either upper or lower bounds
				return slope/2;
			}
		}
		// If x is at an inner breakpoint, the slope is taken as average
		// of the two adjacent slopes
		if(x == argument[intNum] && intNum > 0){ 
			// Slopes 1 and 3 around an inner breakpoint average to 2.
			slope = (slope + (value[intNum] - value[intNum-1])/(argument[intNum] - argument[intNum-1]))/2;			
		}
		
		return slope;
	}// end of lookupSlope(.)	
	
	/**
	 * Step-wise lookup: returns the value at the nearest breakpoint at or to the left of x,
	 * or the first value if x is below the first breakpoint.
	 */
	public static double lookupBackward(TableFunction tf, double x){
		// Validate the table function:
		validate(tf);
		
		double[] argument = tf.getArguments();
		double[] value = tf.getValues();
		
		// Sanity checks for the achieved user parameters:
		if(argument.length == 0){
			return Double.NaN; // lookup table is empty
		}
		
		if(x < argument[0]){
			return value[0];
		}
		int pos = tf.findInterval(x);
		
		return value[pos];
		
	}// end of lookupBackward(.)
	
	/**
	 * Step-wise lookup: returns the value at the nearest breakpoint at or to the right of x,
	 * the first value if x is below the first breakpoint, or the last value beyond the last one.
	 */
	public static double lookupForward(TableFunction tf, double x){
		// Validate the table function:
		validate(tf);
		
		double[] argument = tf.getArguments();
		double[] value = tf.getValues();
		
		// Sanity checks for the achieved user parameters:
		if(argument.length == 0){
			return Double.NaN; // lookup table is empty
		}
		
		if(x < argument[0]){
			return value[0];
		}
		int pos = tf.findInterval(x);
		
		// An exact breakpoint or the last point returns its own value; otherwise the next
		// breakpoint's value is returned.
		if(pos==argument.length-1||argument[pos]==x){
			return value[pos];
		}
		return value[pos+1];
	}	
	
	/** Returns the argument at which the linearly interpolated function first takes
	   * the given value, searching the segments from left to right.
	   * If no segment contains the value (e.g., a single breakpoint with another value, or all
	   * values are either below or above it), then returns Double.NaN
	   */
	  public static double lookupInvert(TableFunction tf, double yInvertVal){
		 
	    // Validate the table function:
		validate(tf);
		
		double[] argument = tf.getArguments();
		double[] value = tf.getValues();

	    // Do a special check for length==1 as it clearly defines whether a solution exists:
	    if(argument.length==0){
	    	return Double.NaN;
	    } else if(argument.length==1){
	      if(yInvertVal==value[0]){ // No interpolated value, so requires exact equality
	    	  return argument[0];
	      } else{
	    	  return Double.NaN;
	      }
	    }

	    // From now on: length>=2
	    int last=argument.length-2;
	    for(int i=0;i<=last;i++){
	      // Accepts the value on rising and falling segments alike; the first segment containing
	      // it wins.
	      if(value[i+1]>=value[i] ? 
	    		  yInvertVal>=value[i] && yInvertVal<=value[i+1]
	         :yInvertVal<=value[i] && yInvertVal>=value[i+1]){
	        double result=argument[i];
	        // A flat segment holding the value returns its left argument instead of dividing by
	        // zero.
	        if(value[i]!=value[i+1]){
	          // linear interpolation using points i, i+1:
	          result+=((argument[i+1]-argument[i])*(yInvertVal-value[i])/(value[i+1]-value[i]));
	        }
	        return result;
	      }
	    }

	    return Double.NaN; // no segment contains the value
	  }// end of lookupInvert(.)
	
	
	/**
	 * Checks the table function for interpolation type linear and outOfRangeAction nearest point
	 * @param tf
	 */
	private static void validate(TableFunction tf){
		// Every public method calls this first, so unsupported table functions throw
		// IllegalArgumentException.
		if(tf.getInterpolationType() != TableFunction.INTERPOLATION_LINEAR){
			throw new IllegalArgumentException(Messages.tableFunctionNotLinear);
		}
		if(tf.getOutOfRangeAction() != TableFunction.OUTOFRANGE_NEAREST){
			throw new IllegalArgumentException(Messages.tableFunctionNotNearest);
		}
	}

}
