package com.xj.anylogic.engine.internal.math;

/**
 * Class Machine Constants.
 * Particularly, compute values of some machine-dependent constants.
 *
 */
final class MachineConstants 
{
	private static final double ONE = 1.0;
	private static final double TWO = 2.0;
	private static final double ZERO = 0.0;
	private static int radix;
	private static double radixValue;
	private static int roundingMode;
	private static int mantissaDigits;
	private static int exponentSpan;
	private static double smallPower;
	private static int maxExponent;
	public static double epsilon;
	private static double ulpOne;
	private static double minNormal;
	private static int minDigits;
	private static int precisionBits;
	private static int minExpBits;
	private static int iterCount;

	static  {
		initConstants();
	}

	/**
	 * Determines the floating-point characteristics of the machine
	 * by probing the results of arithmetic operations.
	 */
	private static void initConstants() {
		double a = ONE;
		// Doubles a until adding one is lost in rounding. For IEEE doubles this ends at 2^53.
		do {
			a = a + a;
		} while ((a+ONE) - a - ONE == ZERO);
		// at this point adding one to a is lost

		// find the radix of the floating-point representation
		double b = TWO;
		// Above 2^53 the gap between neighbouring values is the radix, so (a+b)-a yields it: 2 for
		// IEEE doubles.
		int radix1 = (int)((a+b) - a);
		while (radix1 == 0) {
			b = b + b;
			radix1 = (int)((a+b) - a);
		}
		MachineConstants.radix = radix1;
		MachineConstants.radixValue = (double)radix1;

		// determine the number of radix-base digits in a mantissa
		MachineConstants.mantissaDigits = 0;

		b = ONE;
		// Counts the radix digits held by the mantissa: 53 for IEEE doubles.
		do {
			++mantissaDigits;
			b = b * radixValue; // R^1, R^2, ...
		} while (((b+ONE) - b - ONE) == ZERO);

		// determine rounding/chopping mode for addition
		MachineConstants.roundingMode = 0;
		// Adding half a radix unit to a shows whether addition rounds (1) or chops. A visible half
		// unit at a+radix gives mode 2.
		b = radixValue/TWO;
		if ((a+b) - a != ZERO)
			MachineConstants.roundingMode = 1;
		if ((((a+radixValue) + b) - (a+radixValue)) != ZERO && roundingMode == 0)
			roundingMode = 2;

		// smallest power of the radix whose subtraction from one is seen
		MachineConstants.exponentSpan = mantissaDigits + 3;
		double invRadix = ONE/radixValue;
		a = ONE;
		for(int i=1; i<= exponentSpan; i++) // 1/R, 1/(R*R), ...
			a *= invRadix;
		double startPower = a;
		// Starts from R^-(t+3), well below visibility, and multiplies up until 1 - a differs from
		// 1.
		while (((ONE - a) - ONE) == ZERO){
			a *= radixValue;
			--exponentSpan;
		}
		MachineConstants.exponentSpan = -exponentSpan;
		MachineConstants.smallPower = a;

		// smallest power of the radix whose addition to one is seen
		MachineConstants.maxExponent = -mantissaDigits - 3;
		b = startPower;
		// The smallest power of the radix that changes 1 when added. Under IEEE round-to-nearest,
		// 1 + 2^-53 ties back to 1, so epsilon ends as 2^-52 (about 2.22e-16).
		while (((b + ONE) - ONE) == ZERO){
			b *= radixValue;
			++maxExponent;
		}

		// machine epsilon
		MachineConstants.epsilon = b;

		// square repeatedly until underflow or loss of accuracy
		int expv = 0;
		int exd = 1;
		a = invRadix;
		double onePlusEps = ONE + epsilon;
		int gradUnders = 0;
		double prev;
		// Squares until the result underflows to zero, stops shrinking, or loses precision on a
		// round trip through one radix unit.
		while (true) {
			prev = a;
			a *= prev;
			if (a + a == ZERO || Math.abs(a) >= prev || (a * onePlusEps * invRadix) * radixValue == a)
				break;
			++expv;
			exd = exd + exd;
		}

		int expRange;
		if (radix == 10) {
			iterCount = 2;
			int power = radix;
			while (exd >= power) {
				power *= radix;
				++iterCount;
			}
			expRange = power + power - 1;
		} else {
			iterCount = expv + 1;
			expRange = exd + exd;
		}

		// divide down towards the smallest positive number
		double last;
		// Divides by the radix until the value vanishes or gradual underflow is detected
		// (gradUnders = 3).
		while (true) {
			minNormal = prev;
			prev *= invRadix;
			last = prev;
			double bumped = prev * onePlusEps;
			if (last + last == ZERO && Math.abs(prev) >= minNormal)
				break;
			++exd;
			if ((bumped * invRadix) * radixValue == prev && bumped != prev) {
				gradUnders = 3;
				minNormal = prev;
				break;
			}
		}

		MachineConstants.minExpBits = -exd;
		if (expRange <= exd + exd - 3 && radix != 10)
		{
			expRange += expRange;
			++iterCount;
		}

		MachineConstants.precisionBits = expRange + minExpBits;
		if ((roundingMode = roundingMode + gradUnders) >= 2)
			precisionBits -= 2;

		int expSum = precisionBits + minExpBits;
		if (radix == 2 && expSum == 0)
			--precisionBits;

		if (expSum >= 20)
			--precisionBits;

		if (last != prev)
			precisionBits -= 2;

		// start from one minus the small power, retried when that is NaN
		MachineConstants.ulpOne = ONE - smallPower;
		// True only for NaN.
		if (ulpOne != ulpOne)
		{
			a = ONE;
			b = radixValue * smallPower;
			ulpOne = a - b;
		}

		a = ulpOne / (minNormal*radixValue*radixValue*radixValue);
		ulpOne = a;
		exd = precisionBits + minExpBits + 3;
		if (exd > 0){
			for(int i=1; i<=exd; i++){
				if (radix == 2)
					a = a + a;
				if (radix != 2)
					a = a*radixValue;
			}
			ulpOne = a;
		}
	}
}
