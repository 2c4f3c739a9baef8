package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

/**
 * A CustomDistribution is an arbitrary distribution constructed based on given argument values
 * and corresponding relative weights, or on argument values only.
 * The distribution is defined by following parameters:
 * <ul>
 * <li> the array of argument values; it is sorted in ascending order and must have no duplicates;
 * <li> the array of values (weights) of the same size [optional]; values should be non-negative
 * with strictly positive total;
 * <li> interpolation type [optional], which is either step, linear or no interpolation.
 * </ul>
 * Each supplied parameter is checked for incorrect values; if a check is not successful,
 * a runtime exception is thrown. Note that supplied arrays are stored (and sorted) rather than copied
 * and thus should not be modified externally.
 * <p>
 * Values are generated either with an attached random generator ({@link #get()}) or with a supplied one
 * ({@link #get(Random)}). The variants with bounds transform the generated value as {@code base + scale * g}
 * and repeat generation until the result lies within {@code [lb, rb]}.
 */
public class CustomDistribution implements Serializable {
private static final long serialVersionUID = 370375483283313803L;
/**
 * Interpolation constant meaning that no interpolation is assumed. The generator returns
 * an argument value, chosen with probability proportional to supplied weight.
 */
public static final int INTERPOLATION_NONE = 0;
/**
 * Interpolation constant meaning that step interpolation is assumed. The generator uniformly returns a value
 * from an interval between neighboring arguments, chosen with probability proportional to its weighted length.
 */
public static final int INTERPOLATION_STEP = 1;
/**
 * Interpolation constant meaning that linear interpolation is assumed. The density is linearly
 * interpolated between the weights of neighboring arguments.
 */
public static final int INTERPOLATION_LINEAR = 2;

/**
 * Null unless a constructor taking a Random is used; without it only the variants taking a Random
 * work.
 */
private Random random; // may be null
private final int interpolation;
/**
 * 离散变量的可能数值
 */
private final double[] arguments; // in ascending order, never null
/**
 * 对应arguments的比重值
 */
private final double[] values; // may be null, same number of items as arguments
/**
 * the cumulative array of weights, null if the distribution was created from arguments only.
 */
private final double[] cumulative;
/**
 * the total weight used to scale the uniform random value.
 */
private final double totalWeight; // positive

/**
 * Constructs a custom distribution based on given arguments and integral values; step interpolation is supposed.
 * The (y) value array should have the same amount of elements as (x argument) one, or one element less.
 *
 * @param arguments the (x) array of arguments; note that it is sorted rather than copied
 * @param values    (y) array of integral values representing weights
 */
public CustomDistribution(double[] arguments, int[] values) {
    // The int weights are widened; with one weight fewer than arguments, a trailing zero makes the
    // lengths match.
    this(arguments, toDoubleArray(values, arguments), INTERPOLATION_STEP);
}

/**
 * Constructs a custom distribution based on given arguments and integral values; step interpolation is supposed.
 * The (y) value array should have the same amount of elements as (x argument) one, or one element less.
 *
 * @param arguments the (x) array of arguments; note that it is sorted rather than copied
 * @param values    (y) the array of integral values representing weights
 * @param random_   the generator that is attached internally and used to generate distribution outputs;
 *                  only parameterless methods {@link #get()} and {@link #get(double, double, double, double)}
 *                  can be used with it; if not needed {@code null} should be supplied
 */
public CustomDistribution(double[] arguments, int[] values, Random random_) {
    this(arguments, values);
    random = random_;
}

/**
 * Converts int[] to double[], possibly extra-sized to suit arguments length.
 */
private static double[] toDoubleArray(int[] values, double[] arguments) {
    // Pads with a trailing 0 when values is one shorter: 3 arguments and values {2, 5} give {2.0,
    // 5.0, 0.0}. Under step interpolation interval i takes the weight of its left end, so the last
    // weight is never used.
    final double[] result = new double[arguments.length == values.length + 1 ? arguments.length : values.length];
    for (int i = 0; i < values.length; i++) {
        result[i] = values[i];
    }
    return result;
}

/**
 * Constructs a custom distribution based on given arguments, their weights and interpolation type.
 * The constructor checks that
 * <ol>
 * <li> {@code arguments} and {@code values} arrays have the same size;
 * <li> {@code arguments} array contains at least two values;
 * <li> arguments contain no duplicates (after sorting, which permutes values accordingly);
 * <li> values except the last one are non-negative;
 * <li> the total weight is strictly positive.
 * </ol>
 *
 * @param arguments          the (x) array of arguments; note that it is sorted rather than copied
 * @param values             the (y) array of values, same amount of elements as arguments
 * @param interpolationType_ interpolation type; may be either {@link #INTERPOLATION_NONE},
 *                           {@link #INTERPOLATION_STEP}, or {@link #INTERPOLATION_LINEAR}
 * @throws RuntimeException if any of supplied parameters fails to pass a check; description is given
 *                          as an exception message
 */
public CustomDistribution(double[] arguments, double[] values, int interpolationType_) {
    // The caller's arrays are kept and reordered in place, not copied.
    this.arguments = arguments;
    this.values = values;
    interpolation = interpolationType_;
    if (arguments.length != values.length) {
        throw new RuntimeException(Messages.argumentsValuesLengthMismatch);
    }
    if (arguments.length <= 1) {
        throw new RuntimeException(Messages.tooFewArguments);
    }
    // sort by ascending arguments, permuting values accordingly
    while (true) {
        // Bubble sort that swaps arguments and values together, so each weight stays with its
        // argument; passes repeat until one makes no swap.
        boolean sorted = true;
        for (int i = 0; i < arguments.length - 1; i++) {
            if (arguments[i + 1] < arguments[i]) {
                final double d = arguments[i];
                arguments[i] = arguments[i + 1];
                arguments[i + 1] = d;
                final double u = values[i];
                values[i] = values[i + 1];
                values[i + 1] = u;
                sorted = false;
            }
        }
        if (sorted)
            break;
    }
    // reject duplicate arguments
    for (int i = 0; i < arguments.length - 1; i++) {
        // After sorting, equal arguments are adjacent, so comparing neighbors finds every
        // duplicate.
        if (arguments[i] == arguments[i + 1]) {
            throw new RuntimeException(String.format(Messages.duplicateArgument, arguments[i]));
        }
    }
    // check weights
    for (int i = 0; i < values.length - 1; i++) {
        // The last value is not checked; under step interpolation it carries no weight.
        if (values[i] < 0) {
            throw new RuntimeException(String.format(Messages.negativeValue, values[i]));
        }

    }
    // calculate cumulative weights
    double total = 0;
    // cumulative[i] holds the weight accumulated before argument i and cumulative[0] is always 0,
    // which the search in get relies on.
    cumulative = new double[arguments.length];
    switch (interpolationType_) {
        case INTERPOLATION_NONE:
            for (int i = 0; i < values.length; i++) {
                // Argument i owns [cumulative[i], cumulative[i] + values[i]): values {1, 2, 3}
                // give {0, 1, 3} and a total of 6.
                cumulative[i] = total;
                total += values[i];
            }
            break;
        case INTERPOLATION_STEP:
            for (int i = 1; i < arguments.length; i++) {
                // Each interval weighs its width times its left value: arguments {0, 1, 3} with
                // values {2, 1, x} give {0, 2, 4}.
                final double dx = (arguments[i] - arguments[i - 1]);
                total += dx * values[i - 1];
                cumulative[i] = total;
            }
            break;
        case INTERPOLATION_LINEAR:
            for (int i = 1; i < arguments.length; i++) {
                final double dx = (arguments[i] - arguments[i - 1]);
                // Trapezoid area under the line between the two weights: arguments {0, 2} with
                // values {1, 3} add 2 * (1 + 3) / 2 = 4.
                total += dx * (values[i] + values[i - 1]) / 2;
                cumulative[i] = total;
            }
            break;
        default:
            throw new RuntimeException(String.format(Messages.unknownInterpolationType, interpolationType_));
    }
    // An all-zero weight table is rejected here, since draws are scaled by this total.
    if (total <= 0) {
        throw new RuntimeException(Messages.nonPositiveTotal);
    }
    totalWeight = total;
}

/**
 * Constructs a custom distribution object based on given table function.
 * The arguments, values and interpolation type of the function are used.
 *
 * @param tableFunction the table function containing the distribution
 * @throws RuntimeException if the interpolation type of the function is not supported, or
 *                          the checks of {@link #CustomDistribution(double[], double[], int)} fail
 */
public CustomDistribution(TableFunction tableFunction) {
    // The table's interpolation code is checked before this call, so an unsupported type fails
    // before any array is sorted.
    this(tableFunction.getArguments(), tableFunction.getValues(), checkInterpolationType(tableFunction.getInterpolationType()));
}

/**
 * Constructs a custom distribution based on given arguments, their weights and interpolation type.
 * The distribution will be able to use attached generator to return output value (see {@link #get()}).
 *
 * @param arguments          the (x) array of arguments; note that it is sorted rather than copied
 * @param values             the (y) array of values, same amount of elements as arguments,
 *                           non-negative values, strictly positive total
 * @param interpolationType_ interpolation type; may be either {@link #INTERPOLATION_NONE},
 *                           {@link #INTERPOLATION_STEP}, or {@link #INTERPOLATION_LINEAR}
 * @param random_            the generator that is attached internally and used to generate distribution outputs;
 *                           only parameterless methods {@link #get()} and {@link #get(double, double, double, double)} can be used with it
 * @throws RuntimeException if any of supplied parameters fails to pass a check; description is given
 *                          as an exception message
 * @see CustomDistribution#CustomDistribution(double[], double[], int)
 */
public CustomDistribution(double[] arguments, double[] values, int interpolationType_, Random random_) {
    this(arguments, values, interpolationType_);
    random = random_;
}

/**
 * Constructs a custom distribution based on given table function. The distribution will be able to use
 * attached generator to return output value without supplying random generator.
 *
 * @param tableFunction the table function containing the distribution
 * @param random_       the generator that is attached internally and used to generate distribution outputs;
 *                      only parameterless methods {@link #get()} and {@link #get(double, double, double, double)}
 *                      can be used with it
 * @throws RuntimeException if the checks of {@link #CustomDistribution(TableFunction)} fail
 * @see CustomDistribution#CustomDistribution(TableFunction)
 */
public CustomDistribution(TableFunction tableFunction, Random random_) {
    this(tableFunction);
    random = random_;
}

/**
 * Constructs a custom distribution based on arbitrary set of arguments. A value is drawn uniformly
 * along the sorted arguments, interpolating linearly between neighboring ones.
 *
 * @param arguments the set of arguments for the distribution; note that it is sorted rather than copied
 * @throws RuntimeException if the set is null or empty
 */
public CustomDistribution(double[] arguments) {
    if (arguments == null || arguments.length == 0) {
        throw new RuntimeException(Messages.emptyArguments);
    }
    // sort params by ascending arguments
    Arrays.sort(arguments);
    this.arguments = arguments;
    final double length = arguments.length - 1;
    // Draws span the n - 1 unit segments between sorted arguments; the extra ulp lets the top
    // value n - 1 itself be drawn from a half-open range, which yields the last argument.
    totalWeight = length + Math.ulp(length);
    values = null;
    cumulative = null;
    // Step marks the continuous uniform case; cumulative stays null, which get and
    // appendDescription test for.
    interpolation = INTERPOLATION_STEP;
}

/**
 * Constructs a custom distribution based on arbitrary set of arguments, see {@link #CustomDistribution(double[])}.
 * <p>
 * Additionally, a generator is attached in order to be used in cases when only non-parameterized
 * method {@link #get()} is applied for acquiring argument.
 *
 * @param arguments the set of arguments for the distribution; note that it is sorted rather than copied
 * @param random_   the generator that is attached internally and used to generate distribution outputs;
 *                  only parameterless methods {@link #get()} and {@link #get(double, double, double, double)}
 *                  can be used with it
 * @throws RuntimeException if the set is null or empty
 */
public CustomDistribution(double[] arguments, Random random_) {
    this(arguments);
    random = random_;
}

/**
 * Constructs a custom distribution based on arbitrary set of integer arguments. Each time {@code get()}
 * is invoked one of the arguments is chosen, all of them with equal probability.
 *
 * @param arguments the set of arguments for the distribution; note that it is sorted
 * @throws RuntimeException if the set is null or empty
 */
public CustomDistribution(int[] arguments) {
    if (arguments == null || arguments.length == 0) {
        throw new RuntimeException(Messages.emptyArguments);
    }
    // sort params by ascending arguments
    Arrays.sort(arguments);
    // The int arguments are sorted in place, then copied widened to double.
    this.arguments = new double[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
        this.arguments[i] = arguments[i];
    }
    totalWeight = arguments.length;
    values = null;
    cumulative = null;
    // None marks the discrete case: each argument is drawn with equal probability.
    interpolation = INTERPOLATION_NONE;
}

/**
 * Constructs a custom distribution based on arbitrary set of integer arguments, see {@link #CustomDistribution(int[])}.
 * <p>
 * Additionally, a generator is attached in order to be used in cases when only non-parameterized
 * method {@link #get()} is applied for acquiring argument.
 *
 * @param arguments the set of arguments for the distribution
 * @param random_   the generator that is attached internally and used to generate distribution outputs;
 *                  only parameterless methods {@link #get()} and {@link #get(double, double, double, double)}
 *                  can be used with it
 * @throws RuntimeException if the set is null or empty
 * @see CustomDistribution#CustomDistribution(int[])
 */
public CustomDistribution(int[] arguments, Random random_) {
    this(arguments);
    random = random_;
}

/**
 * Returns a generated distribution output value using the supplied random generator,
 * subject to interpolation type and weights.
 *
 * @param random generates random values uniformly distributed in [0, 1) interval
 * @return the generated distribution output value
 */
public double get(Random random) {
    double rand;
    // No weight table means one of the two argument-only constructors was used.
    if (cumulative == null) {
        if (interpolation == INTERPOLATION_STEP) {
            rand = Utilities.uniform(0, totalWeight, random);
            // l = ceil(rand) is the right end of the segment holding rand, and the loops widen the
            // segment past runs of equal arguments. Arguments {10, 20, 40} and rand 1.5 give l =
            // 1, r = 2 and 20 + 20 * 0.5 = 30.
            int l = (int) Math.ceil(rand);
            int r = l;
            while (++r < arguments.length && arguments[r] == arguments[l]) ;
            --r;
            while (--l >= 0 && arguments[l] == arguments[r]) ;
            // rand inside the leading run of equal arguments, such as exactly 0, returns the
            // smallest argument.
            if (l < 0) {
                return arguments[0];
            }
            if (r == l) {
                return arguments[r];
            }
            return arguments[l] + (arguments[r] - arguments[l]) * (rand - l) / (r - l);
        } else // all arguments have equal probability
        {
            rand = Utilities.uniform_discr(0, arguments.length - 1, random);
            return arguments[(int) rand];
        }
    }
    // determine interval
    rand = Utilities.uniform(0, totalWeight, random);
    // The search keeps cumulative[l] <= rand and stops when l and r are adjacent; cumulative[0] =
    // 0 makes the lower bound hold from the start.
    int l = 0;
    int r = cumulative.length - 1;
    while (r - l > 1) {
        final int mid = (r + l) / 2;
        if (rand < cumulative[mid]) {
            r = mid;
        } else {
            l = mid;
        }
    }
    if (interpolation == INTERPOLATION_NONE) {
        // Under no interpolation the last argument's share lies past cumulative[last]. With
        // cumulative {0, 1, 3} and total 6, rand 4 ends with l = 1, r = 2 and picks argument 2;
        // rand 2 picks argument 1.
        if (cumulative[r] <= rand) {
            return arguments[r];
        }
        return arguments[l];
    }
    // A zero-weight interval returns its left end; this also keeps half from being 0 when both end
    // weights are 0.
    if (cumulative[l] == cumulative[r]) {
        return arguments[l];
    }
    double z;
    if (interpolation == INTERPOLATION_STEP) {
        z = Utilities.uniform(random);
    } else { // linear interpolation
        final double low = values[l];
        final double up = values[r];
        // Dividing by the mean weight scales the density on [0, 1] to ends a and b with a + b = 2,
        // the form sampleLinear expects.
        final double half = (low + up) / 2;
        z = sampleLinear(random, low / half, up / half);
    }
    // z lies in [0, 1] and places the result within the chosen interval.
    final double result = arguments[l] + (arguments[r] - arguments[l]) * z;
    return result;

}

/**
 * Returns a generated distribution output value using the attached random generator
 * the same way as {@link #get(Random)} method.
 *
 * @return the generated distribution output value
 * @throws RuntimeException if random generator is not attached to the distribution
 * @see CustomDistribution#get(Random) get(random) method
 */
public double get() {
    // The parameterless variants need an attached generator; constructors without a Random leave
    // it null.
    if (random == null) {
        throw new RuntimeException(Messages.randomNotAttached);
    }
    return get(random);
}

/**
 * Generates values as {@code get(random) * scale + base} until the result lies within {@code [lb, rb]}.
 * If {@code lb > rb} the bounds are swapped; if they are equal, {@code lb} is returned.
 *
 * @param lb     the lower bound of the result
 * @param rb     the upper bound of the result
 * @param base   the shift applied to the generated value
 * @param scale  the scale applied to the generated value
 * @param random generates random values uniformly distributed in [0, 1) interval
 * @return the generated distribution output value
 * @throws RuntimeException if {@code scale = 0} and {@code base} value is out of bounds
 */
public double get(double lb, double rb, double base, double scale,
                  Random random) {
    if (lb > rb) {
        double t = lb;
        lb = rb;
        rb = t;
    } else if (lb == rb) {
        return lb;
    }
    // With scale 0 every draw equals base, so a base outside the bounds would loop forever; it is
    // rejected instead.
    if (scale == 0 && (base < lb || base > rb)) {
        throw new RuntimeException(Messages.baseOutOfBounds);
    }
    double value;
    // Out-of-range draws are discarded and redrawn until a transformed value lies in [lb, rb].
    for (; ; ) {
        value = get(random) * scale + base;
        if (value < lb || value > rb)
            continue;
        return value;
    }
}

/**
 * Returns a generated distribution output value using the attached random generator
 * the same way as {@link #get(double, double, double, double, Random)} method.
 *
 * @param lb    the lower bound of the result
 * @param rb    the upper bound of the result
 * @param base  the shift applied to the generated value
 * @param scale the scale applied to the generated value
 * @return the generated distribution output value
 * @throws RuntimeException if random generator is not attached to the distribution
 * @see CustomDistribution#get(double, double, double, double, Random) get(..., Random)
 */
public double get(double lb, double rb, double base, double scale) {
    if (random == null) {
        throw new RuntimeException(Messages.randomNotAttached);
    }
    return get(lb, rb, base, scale, random);
}

/**
 * Provides verbal description of the distribution (kind and interpolation type).
 *
 * @return the description of the distribution
 */
final String briefInfo() {
    final StringBuilder builder = new StringBuilder();
    appendDescription(builder);
    return builder.toString();
}

/**
 * Provides verbal description of the distribution (kind and interpolation type).
 */
private void appendDescription(StringBuilder builder) {
    if (cumulative == null) {
        builder.append(Messages.uniformDescription);
        // Step without weights is the continuous uniform case, anything else the discrete one.
        builder.append(interpolation == INTERPOLATION_STEP ? Messages.uniformContinuousLabel : Messages.uniformDiscreteLabel);
        return;
    }
    builder.append(Messages.customDescription);
    switch (interpolation) {
        case INTERPOLATION_NONE:
            builder.append(Messages.interpolationNoneLabel);
            break;
        case INTERPOLATION_STEP:
            builder.append(Messages.interpolationStepLabel);
            break;
        case INTERPOLATION_LINEAR:
            builder.append(Messages.interpolationLinearLabel);
            break;
    }
}

/**
 * Returns the string representation of the distribution.
 *
 * @return a string representation of the distribution
 */
@Override
public String toString() {
    final StringBuilder builder = new StringBuilder(Messages.distributionTitle);
    builder.append(EngineHelpers.lineSeparator);
    appendDescription(builder);
    builder.append(EngineHelpers.lineSeparator);
    builder.append(Messages.randomLabel).append(random == null ? Messages.randomNotSetLabel : Messages.randomSetLabel);
    builder.append(EngineHelpers.lineSeparator);
    final int nParameters = arguments.length;
    builder.append(nParameters);
    if (values != null) {
        builder.append(Messages.pointsHeader).append(EngineHelpers.lineSeparator);
        for (int i = 0; i < arguments.length; i++) {
            builder.append(Utilities.format(arguments[i])).append('\t').append(Utilities.format(values[i])).append(EngineHelpers.lineSeparator);
        }
    } else {
        builder.append(Messages.argumentsHeader).append(EngineHelpers.lineSeparator);
        // At most the first 100 arguments are listed; the rest are marked by an ellipsis.
        final int listedCount = Math.min(100, nParameters);
        for (int i = 0; i < listedCount; i++) {
            builder.append(Utilities.format(arguments[i])).append(EngineHelpers.lineSeparator);
        }
        if (nParameters > 100) {
            builder.append("...").append(EngineHelpers.lineSeparator);
        }
    }
    return builder.toString();
}

/**
 * Returns a position in [0, 1] under a linear density with ends dpElement and dpNext, which
 * average 1. Ends 0 and 2 give sqrt(u): u = 0.25 yields 0.5, where the cumulative share is 0.25.
 */
private static double sampleLinear(Random random,
                                   final double dpElement, final double dpNext) {
    final double result;
    // Equal end densities mean a flat density, hence a plain uniform draw.
    if (dpElement == dpNext) {
        result = Utilities.uniform(random);
    } else {
        // inverse of the cumulative function of a density growing linearly
        // from dpElement at 0 to dpNext at 1
        result = (Math.sqrt(dpElement * dpElement + 2 * (dpNext - dpElement) * Utilities.uniform(random)) - dpElement)
                / (dpNext - dpElement);
    }
    return result;
}

/**
 * Maps table function interpolation codes 0, 1 and 2 onto the matching constants and rejects any
 * other code.
 */
private static int checkInterpolationType(int interpolationType_) {
    switch (interpolationType_) {
        case TableFunction.INTERPOLATION_NONE:
            return INTERPOLATION_NONE;
        case TableFunction.INTERPOLATION_STEP:
            return INTERPOLATION_STEP;
        case TableFunction.INTERPOLATION_LINEAR:
            return INTERPOLATION_LINEAR;
    }
    throw new RuntimeException(String.format(Messages.unsupportedTableInterpolation, interpolationType_));
}
}
