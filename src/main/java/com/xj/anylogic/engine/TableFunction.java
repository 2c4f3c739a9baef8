/*
 * Defines a one-dimensional function by a table of argument/value points and evaluates it for any
 * argument. The interpolation mode and the out-of-range action are set through the constructor or
 * the setters. setArgumentsAndValues sorts the points in place, rejects duplicates, and then
 * prepares the state the current mode needs: cubic-spline second derivatives or a polynomial fit,
 * which get reads later. get first handles exact-match mode and tables under two points, then
 * applies the out-of-range action, then interpolates within the interval found by findInterval's
 * binary search, which relies on the sorted arguments. getNextArgument uses the same search to
 * step through the table points, unrolling periodic repetition.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.math.PolynomialFit;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

public class TableFunction implements Serializable {

	private static final long serialVersionUID = 1850888821115257512L;

	/**
	 * 没有插值。输入参数值必须被精确匹配.
	 */
	public static final int INTERPOLATION_NONE = 0;

	/**
	 * 跳步插值。当参数值不在表中时，采用与最接近的较低参数值相对应的值。
	 */
	public static final int INTERPOLATION_STEP = 1;

	/**
	 * 线性插值。当参数值不在表中时，将使用两个最接近的相邻值（上、下）的线性插值。
	 */
	public static final int INTERPOLATION_LINEAR = 2;

	/**
	 * 三次样条插值。
	 */
	public static final int INTERPOLATION_SPLINE = 3;

	/**
	 * 函数值由通过这些点的多项式函数的近似值构成。
	 */
	public static final int INTERPOLATION_APPROXIMATION = 4;

	/**
	 * 在参数超出边界时，抛出异常。
	 */
	public static final int OUTOFRANGE_ERROR = 0;

	/**
	 * 使用与最近数组值相对应的函数值。
	 */
	public static final int OUTOFRANGE_NEAREST = 1;

	/**
	 * 使用自定义默认值，将通过“outOfRangeDefaultValue”属性对其进行定义。
	 */
	public static final int OUTOFRANGE_CUSTOM = 2;

	/**
	 * 周期性地重复函数值。
	 */
	public static final int OUTOFRANGE_REPEAT = 3;

	/**
	 * 返回插值（或外推，取决于所选的插值类型）函数值。
	 */
	public static final int OUTOFRANGE_EXTRAPOLATE = 4;

	/**
	 * Holds one of the INTERPOLATION_ constants; the constructor and setInterpolationType both
	 * pass it through checkInterpolationType.
	 */
	private int interpolationType;

	/**
	 * Holds one of the OUTOFRANGE_ constants, checked by checkOutOfRangeAction; it changes no
	 * derived state, so setting it needs no recompute.
	 */
	private int outOfRangeAction;

	/**
	 * {@link #OUTOFRANGE_CUSTOM} 时使用,表示默认的超出范围的值.
	 */
	private double outOfRangeDefaultValue;

	/**
	 * Sorted ascending with no duplicates once setArgumentsAndValues returns, which findInterval's
	 * binary search depends on; it is the caller's array, reordered in place.
	 */
	private double[] arguments;

	/**
	 * Parallel to arguments: values[i] belongs to arguments[i], and the sort swaps both arrays
	 * together to keep each pair intact.
	 */
	private double[] values;

	/**
	 * 三次样条插值使用.
	 */
	private double[] secondDerivatives;

	/**
	 * 通过插值近似 (多项式等).
	 */
	private transient PolynomialFit approximation;

	/**
	 * 近似多项式的阶数（插值类型近似）.
	 */
	private int approximationOrder;

	/**
	 * @deprecated 用{@link #TableFunction(double[], double[], int, int, int, double)}替代
	 */
	@Deprecated
	public TableFunction(double[] arguments, double[] values,
			int interpolationType, int outOfRangeAction,
			double outOfRangeDefaultValue) {
		// Passes approximation order 1, which is validated only for INTERPOLATION_APPROXIMATION
		// and there needs at least two points.
		this(arguments, values, interpolationType, 1, outOfRangeAction,
				outOfRangeDefaultValue);
	}

	/**
	 * 以原始数字的形式创建表函数.
	 * 
	 * @param arguments
	 *         表中存储的参数值.
	 * @param values
	 *         表中存储的值.
	 * @param interpolationType
	 *         插值方法 {@link #interpolationType}
	 * @param approximationOrder
	 *         近似值与数组点（插值类型近似）.
	 * @param outOfRangeAction
	 *         定义当表获取超出边界参数值的操作类型
	 * @param outOfRangeDefaultValue
	 *         在选择了 OUTOFRANGE_CUSTOM 之后将使用的默认值
	 */
	public TableFunction(double[] arguments, double[] values,
			int interpolationType, int approximationOrder, int outOfRangeAction,
			double outOfRangeDefaultValue) {
		// Every setting is validated and stored before the table, because setArgumentsAndValues
		// reads interpolationType and approximationOrder to decide whether to compute spline
		// second derivatives or fit the polynomial.
		checkInterpolationType(interpolationType);
		this.interpolationType = interpolationType;
		if (this.interpolationType == INTERPOLATION_APPROXIMATION) {
			checkApproximationOrder(approximationOrder, arguments);
		}
		this.approximationOrder = approximationOrder;
		checkOutOfRangeAction(outOfRangeAction);
		this.outOfRangeAction = outOfRangeAction;
		this.outOfRangeDefaultValue = outOfRangeDefaultValue;
		setArgumentsAndValues(arguments, values);
	}

	/**
	 * 获取给定参数的值.
	 * 
	 * @param argument
	 *         参数值.
	 * @return 函数值
	 */
	public double get(double argument) {
		// Exact-match mode ignores outOfRangeAction: any argument not equal to a table argument
		// throws. With arguments {1, 2, 3}, get(2) returns values[1], while get(2.5) finds
		// interval 2, sees 3 ≠ 2.5 and throws.
		if (interpolationType == INTERPOLATION_NONE) {
			int i;
			if (arguments.length >= 2) {
				i = findInterval(argument);
				if (argument == arguments[i]) {
					return values[i];
				}
			} else if (arguments.length == 1) {
				if (argument == arguments[0]) {
					return values[0];
				}
			}
			throw new RuntimeException(String.format(
					Messages.noValueForArgument, argument));
		}

		// With zero or one point there is no interval to interpolate in. One point returns its
		// value on an exact match; otherwise the action decides, and NEAREST, REPEAT and
		// EXTRAPOLATE all give that single value, or NaN for an empty table.
		if (arguments.length < 2) {
			double def = Double.NaN;
			if (arguments.length == 1) {
				def = values[0];
				if (argument == arguments[0]) {
					return def;
				}
			}
			switch (outOfRangeAction) {
				case OUTOFRANGE_ERROR:
					throw new RuntimeException(String.format(
							Messages.argumentOutOfRange, argument));
				case OUTOFRANGE_NEAREST:
				case OUTOFRANGE_REPEAT:
				case OUTOFRANGE_EXTRAPOLATE:
					return def;
				case OUTOFRANGE_CUSTOM:
					return outOfRangeDefaultValue;
			}
		}

		if (argument < arguments[0]
				|| arguments[arguments.length - 1] < argument) {
			// EXTRAPOLATE has no case here, so an out-of-range argument passes unchanged to the
			// interpolation below; REPEAT folds the argument into range and also continues there.
			switch (outOfRangeAction) {
				case OUTOFRANGE_ERROR:
					throw new RuntimeException(String.format(
							Messages.argumentOutOfRange, argument));
				case OUTOFRANGE_NEAREST:
					if (argument < arguments[0]) {
						return values[0];
					} else {
						return values[values.length - 1];
					}
				case OUTOFRANGE_REPEAT:
					// REPEAT shifts the argument by whole periods. With arguments 0..10, 25 gives
					// iterationsNumber 2 and becomes 5; -3 truncates to 0, so the else branch adds
					// one period to give 7; -13 truncates to -1 and adds two periods to give 7.
					double interval = arguments[arguments.length - 1] - arguments[0];
					int iterationsNumber = (int) ((argument - arguments[0])
							/ interval);
					if (iterationsNumber > 0) {
						argument -= (double) iterationsNumber * interval;
					} else {
						argument += (double) (1 - (iterationsNumber))
								* interval;
					}
					// A shift landing exactly on the last argument, e.g. -10 + 2 * 10 = 10, is
					// mapped to the first argument, so each period is treated as [first, last).
					if (argument < arguments[0]
							|| argument >= arguments[arguments.length - 1])
						argument = arguments[0];
					break;
				case OUTOFRANGE_CUSTOM:
					return outOfRangeDefaultValue;
			}
		}

		int i;
		switch (interpolationType) {
			case INTERPOLATION_LINEAR:
				// findInterval returns the last index when the argument is at or beyond the last
				// point; the last value is then returned unless extrapolating, in which case the
				// last segment is extended. Below the table it returns 0, so segment 0 extends
				// leftwards. With points (0,0) and (10,100) under EXTRAPOLATE, get(15) uses i = 0
				// and gives 150.
				i = findInterval(argument);
				if (i == arguments.length - 1) {
					if (outOfRangeAction != OUTOFRANGE_EXTRAPOLATE) {
						return values[arguments.length - 1];
					}
					i--;
				}
				return values[i]
						+ (values[i + 1] - values[i]) * (argument - arguments[i])
						/ (arguments[i + 1] - arguments[i]);
			case INTERPOLATION_STEP:
				// Takes the value of the largest argument not above the input. With EXTRAPOLATE,
				// inputs below the table get values[0] and inputs above it get the last value.
				i = findInterval(argument);
				return values[i];
			case INTERPOLATION_APPROXIMATION:
				// The polynomial is evaluated directly, so extrapolation follows the fitted curve.
				return approximation.evaluate(argument);
			case INTERPOLATION_SPLINE:
				i = findInterval(argument);
				if (i == arguments.length - 1) {
					if (outOfRangeAction != OUTOFRANGE_EXTRAPOLATE) {
						return values[arguments.length - 1];
					}
					i--;
				}
				// a and b are the end weights of the segment and sum to 1. At a table point one
				// weight is 1 and the other 0, so the cubic term vanishes and the stored value
				// comes back exactly. Outside the table under EXTRAPOLATE, one weight turns
				// negative and the end segment's cubic is extended.
				double basis = arguments[i + 1] - arguments[i];
				double a = (arguments[i + 1] - argument) / basis;
				double b = (argument - arguments[i]) / basis;
				return a * values[i] + b * values[i + 1] + ((a
						* a * a - a) * secondDerivatives[i] + (b * b
						* b - b) * secondDerivatives[i + 1]) * (basis * basis)
						/ 6;
			default:
				throw new RuntimeException(String.format(
						Messages.unknownInterpolationType,
						interpolationType));
		}
	}

	/**
	 * 为表函数设置参数和数值（参数将被排序）。数组的长度必须相同。当参数重复时，抛出异常.
	 * 
	 * @param arguments
	 *           参数
	 * @param values
	 *           值
	 */
	public void setArgumentsAndValues(double[] arguments, double[] values) {
		// The caller's arrays are kept and sorted in place rather than copied, so the caller sees
		// the reordering.
		this.arguments = arguments;
		this.values = values;
		if (arguments.length != values.length) {
			throw new RuntimeException(Messages.argumentsValuesLengthMismatch);
		}
		if (arguments.length > 1) {
			boolean anySwapped;
			// Bubble sort that swaps values alongside arguments; passes repeat until one makes no
			// swap. For example, {3, 1, 2} with values {30, 10, 20} becomes {1, 2, 3} with {10,
			// 20, 30}.
			do {
				anySwapped = false;
				for (int i = 0; i < arguments.length - 1; i++) {
					if (arguments[i + 1] < arguments[i]) {
						double swap = arguments[i];
						arguments[i] = arguments[i + 1];
						arguments[i + 1] = swap;
						swap = values[i];
						values[i] = values[i + 1];
						values[i + 1] = swap;
						anySwapped = true;
					}
				}
			} while (anySwapped);
			// After sorting, duplicates are adjacent, so one pass finds them. They must be
			// rejected because the linear and spline formulas divide by the gap between
			// neighbouring arguments.
			for (int i = 0; i < arguments.length - 1; i++) {
				if (arguments[i] == arguments[i + 1]) {
					throw new RuntimeException(String.format(
							Messages.duplicateArgument,
							arguments[i]));
				}
			}
		}
		// Derived state is built only for the current mode; setInterpolationType builds it when
		// the mode changes later.
		if (interpolationType == INTERPOLATION_SPLINE)
			computeSecondDerivatives();
		if (interpolationType == INTERPOLATION_APPROXIMATION)
			initApproximation();
	}

	/**
	 * @return 参数值.
	 */
	public double[] getArguments() {
		// Returns the stored array itself; writing into it bypasses the sort, the duplicate check
		// and the spline or polynomial recomputation.
		return arguments;
	}

	/**
	 * @return 表函数值.
	 */
	public double[] getValues() {
		return values;
	}

	/**
	 * @return 数组长度
	 */
	public int getLength() {
		return arguments.length;
	}

	/**
	 * @param currentArgument
	 *         某点的当前参数
	 * @return 表中下一个参数
	 */
	public double getNextArgument(double currentArgument) {
		// With fewer than two points, the single argument counts as next only while the current
		// argument is below it; otherwise positive infinity signals that no point follows.
		if (arguments.length < 2) {
			if (arguments.length == 1 && currentArgument < arguments[0])
				return arguments[0];
			return Double.POSITIVE_INFINITY;
		}

		// Returns the smallest table argument strictly above currentArgument: on an exact hit
		// findInterval returns that point's index, so j + 1 is the following point. With {0, 5,
		// 10}, 5 gives 10 and 10 gives infinity.
		if (outOfRangeAction != OUTOFRANGE_REPEAT) {
			if (currentArgument < arguments[0])
				return arguments[0];
			if (arguments[arguments.length - 1] <= currentArgument)
				return Double.POSITIVE_INFINITY;

			int j = findInterval(currentArgument);
			return arguments[j + 1];
		} else {
			double k;
			// REPEAT shifts the argument by k whole periods into [first, last), finds the next
			// point there and undoes the shift. With {0, 5, 10}, 23 gets k = -20, maps to 3, and
			// returns 5 + 20 = 25.
			if (currentArgument < arguments[0]
					|| arguments[arguments.length - 1] <= currentArgument) {
				k = 0;
				double interval = arguments[arguments.length - 1] - arguments[0];
				int iterationsNumber = (int) ((currentArgument - arguments[0])
						/ interval);

				if (iterationsNumber > 0)
					k -= (double) iterationsNumber * interval;
				else
					k += (1 - (iterationsNumber)) * interval;
				currentArgument = Utilities.limit(arguments[0], currentArgument + k,
						arguments[arguments.length - 1]);
				// Landing exactly on the last point counts as the start of the following period.
				// For -10, k = 20 gives 10, which is remapped to 0 with k = 10, returning 5 - 10 =
				// -5.
				if (currentArgument == arguments[arguments.length - 1]) {
					currentArgument = arguments[0];
					k = k - interval;
				}
			} else
				k = 0;

			int j = findInterval(currentArgument);
			return arguments[j + 1] - k;
		}
	}

	/**
	 * 设置内插法类型.
	 * 
	 * @param interpolationType
	 *         内插法类型
	 */
	public void setInterpolationType(int interpolationType) {
		// An unchanged type returns early to skip recomputation. Spline derivatives are computed
		// only when a table is present, and approximation is checked against the current table's
		// length before fitting.
		if (interpolationType == this.interpolationType)
			return;
		checkInterpolationType(interpolationType);
		this.interpolationType = interpolationType;
		if (arguments != null && this.interpolationType == INTERPOLATION_SPLINE) {
			computeSecondDerivatives();
		}
		if (this.interpolationType == INTERPOLATION_APPROXIMATION) {
			checkApproximationOrder(approximationOrder, arguments);
			initApproximation();
		}
	}

	/**
	 * 设置函数近似的顺序（插值类型近似）
	 * 
	 * @param approximationOrder
	 *         顺序 (多项式的度数)
	 */
	public void setApproximationOrder(int approximationOrder) {
		// The order is checked against the current table even outside approximation mode. With 4
		// points only orders 0 to 3 pass, since n points already fix a polynomial of degree n - 1.
		checkApproximationOrder(approximationOrder, arguments);
		if (approximationOrder == this.approximationOrder)
			return;
		this.approximationOrder = approximationOrder;
		if (interpolationType == INTERPOLATION_APPROXIMATION) {
			initApproximation();
		}
	}

	/**
	 * @return 近似顺序
	 */
	public int getApproximationOrder() {
		return approximationOrder;
	}

	/**
	 * 初始化近似插值或替换为新数据。
	 */
	private void initApproximation() {
		// The fit is transient and is not serialized, so readObject calls this again after
		// deserialization.
		approximation = new PolynomialFit(approximationOrder, arguments, values);
		approximation.fit(approximationOrder);
	}

	private static void checkInterpolationType(int interpolationType) {
		if (interpolationType != INTERPOLATION_NONE
				&& interpolationType != INTERPOLATION_STEP
				&& interpolationType != INTERPOLATION_LINEAR
				&& interpolationType != INTERPOLATION_SPLINE
				&& interpolationType != INTERPOLATION_APPROXIMATION) {
			throw EngineHelpers.removeTopStackFrame(new IllegalArgumentException(String
					.format(Messages.invalidInterpolationType,
							interpolationType,
							"INTERPOLATION_NONE, INTERPOLATION_STEP, INTERPOLATION_LINEAR, INTERPOLATION_SPLINE, INTERPOLATION_APPROXIMATION")));
		}
	}

	private static void checkApproximationOrder(int approximationOrder,
			double[] arguments) {
		// Accepts only 0 to arguments.length - 1, so an empty table rejects every order.
		if (approximationOrder < 0 || approximationOrder >= arguments.length) {
			throw EngineHelpers.removeTopStackFrame(new IllegalArgumentException(String
					.format(Messages.invalidApproximationOrder,
							approximationOrder)));
		}
	}

	/**
	 * @return 内插法类型.
	 */
	public int getInterpolationType() {
		return interpolationType;
	}

	/**
	 * 在参数超出边界的情况下，设置当表获取超出范围的参数值时的操作类型。
	 * 
	 * @param outOfRangeAction
	 *         超出边界的操作类型.
	 */
	public void setOutOfRangeAction(int outOfRangeAction) {
		checkOutOfRangeAction(outOfRangeAction);
		this.outOfRangeAction = outOfRangeAction;
	}

	private static void checkOutOfRangeAction(int outOfRangeAction) {
		if (outOfRangeAction != OUTOFRANGE_ERROR
				&& outOfRangeAction != OUTOFRANGE_NEAREST
				&& outOfRangeAction != OUTOFRANGE_CUSTOM
				&& outOfRangeAction != OUTOFRANGE_REPEAT
				&& outOfRangeAction != OUTOFRANGE_EXTRAPOLATE) {
			throw EngineHelpers.removeTopStackFrame(new IllegalArgumentException(String
					.format(Messages.invalidOutOfRangeAction,
							outOfRangeAction,
							"OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM, OUTOFRANGE_REPEAT, OUTOFRANGE_EXTRAPOLATE")));
		}
	}

	/**
	 * @return 当没有找到对应的参数值时将提供给应用程序的操作类型
	 */
	public int getOutOfRangeAction() {
		return outOfRangeAction;
	}

	/**
	 * 如果在参数超出范围的情况下选择了 OUTOFRANGE_CUSTOM（超出范围时），则设置默认输出值。
	 * 
	 * @param outOfRangeDefaultValue
	 *         默认值
	 */
	public void setOutOfRangeDefaultValue(double outOfRangeDefaultValue) {
		this.outOfRangeDefaultValue = outOfRangeDefaultValue;
	}

	/**
	 * @return {@link #setOutOfRangeDefaultValue(double)}
	 */
	public double getOutOfRangeDefaultValue() {
		return outOfRangeDefaultValue;
	}

	/**
	 * 返回数据和属性的文本表示。
	 */
	public String toString() {
		// Lists the mode, the out-of-range action (with the default value for CUSTOM) and the
		// point count, then one tab-separated argument/value line per point in sorted order.
		StringBuilder sb = new StringBuilder(Messages.tableFunctionHeader);
		sb.append(EngineHelpers.lineSeparator);

		switch (interpolationType) {
		case INTERPOLATION_NONE:
			sb.append(Messages.interpolationNoneText);
			break;
		case INTERPOLATION_STEP:
			sb.append(Messages.interpolationStepText);
			break;
		case INTERPOLATION_LINEAR:
			sb.append(Messages.interpolationLinearText);
			break;
		case INTERPOLATION_SPLINE:
			sb.append(Messages.interpolationSplineText);
			break;
		case INTERPOLATION_APPROXIMATION:
			sb.append(Messages.interpolationApproximationText);
			break;
		default:
			break;
		}
		sb.append(Messages.interpolationSuffix).append(EngineHelpers.lineSeparator);

		sb.append(Messages.outOfRangeLabel);

		switch (outOfRangeAction) {
		case OUTOFRANGE_ERROR:
			sb.append(Messages.outOfRangeErrorText);
			break;
		case OUTOFRANGE_NEAREST:
			sb.append(Messages.outOfRangeNearestText);
			break;
		case OUTOFRANGE_CUSTOM:
			sb.append(String.format(Messages.outOfRangeCustomFormat, outOfRangeDefaultValue));
			break;
		case OUTOFRANGE_REPEAT:
			sb.append(Messages.outOfRangeRepeatText);
			break;
		case OUTOFRANGE_EXTRAPOLATE:
			sb.append(Messages.outOfRangeExtrapolateText);
			break;
		default:
			break;
		}
		sb.append(EngineHelpers.lineSeparator);

		sb.append(arguments.length).append(Messages.pointsCountSuffix).append(EngineHelpers.lineSeparator);
		for (int i = 0; i < arguments.length; i++) {
			sb.append(Utilities.format(arguments[i])).append('\t').append(
					Utilities.format(values[i])).append(
					EngineHelpers.lineSeparator);
		}

		return sb.toString();
	}

	/**
	 * 使用二分查找搜索参数所在的区间，返回不大于该参数的最大表参数的索引；参数小于所有表参数时返回 0
	 * 
	 * @param argument
	 *         参数值
	 * @return 区间索引
	 */
	final int findInterval(double argument) {
		// binarySearch needs the sorted arguments. For a missing key it returns -(insertion point)
		// - 1, so -index - 2 is the insertion point minus one. With {1, 3, 5}: 4 gives -3, then 1
		// (argument 3); 0 gives -1, clamped to 0; 7 gives 2, the last index.
		int index = Arrays.binarySearch(arguments, argument);
		if (index < 0) {
			index = -index - 2;
			if (index < 0) {
				index = 0;
			}
		}
		return index;
	}

	/**
	 * Recompute second derivatives for the cubic spline.
	 */
	private void computeSecondDerivatives() {
		// Solves the tridiagonal system of a natural cubic spline, whose second derivatives are
		// zero at both ends. The forward loop eliminates the lower diagonal, keeping multipliers
		// in secondDerivatives and the transformed right side in u; the backward loop substitutes
		// from the end.
		int n = arguments.length;
		double[] x = arguments;
		double[] y = values;
		secondDerivatives = new double[n];
		// With fewer than two points, the array is left all zeros.
		if (n < 2) {
			if (n == 1)
				secondDerivatives[0] = 0.0;
			return;
		}
		double[] u = new double[n];
		double sigmaPlus;
		double sigmaMinus;
		double p;
		secondDerivatives[0] = u[0] = 0.0;
		for (int i = 1; i < n - 1; i++) {
			sigmaMinus = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
			p = sigmaMinus * secondDerivatives[i - 1] + 2.0;
			secondDerivatives[i] = (sigmaMinus - 1.0) / p;
			u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1])
					/ (x[i] - x[i - 1]);
			u[i] = (6.0 * u[i] / (x[i + 1] - x[i - 1]) - sigmaMinus * u[i - 1])
					/ p;
		}
		// Both end terms are zero, so the last second derivative is 0. With two points the loop
		// above is skipped and every derivative is 0, making the spline a straight line between
		// the points.
		sigmaPlus = 0.0;
		sigmaMinus = 0.0;
		secondDerivatives[n - 1] = (sigmaPlus - sigmaMinus * u[n - 2]) / (sigmaMinus
				* secondDerivatives[n - 2] + 1.0);
		for (int i = n - 2; i >= 0; i--)
			secondDerivatives[i] = secondDerivatives[i] * secondDerivatives[i + 1]
					+ u[i];
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// secondDerivatives is restored with the object, but the transient polynomial fit has to
		// be rebuilt.
		in.defaultReadObject();
		if (interpolationType == INTERPOLATION_APPROXIMATION) {
			initApproximation();
		}
	}

}
