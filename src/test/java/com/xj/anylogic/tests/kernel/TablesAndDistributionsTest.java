package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.CustomDistribution;
import com.xj.anylogic.engine.SDUtilities;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.Utilities;

/** Table functions, their areas, custom distributions and the bounded gamma. */
class TablesAndDistributionsTest {

	/**
	 * Builds a table from flat pairs x0, y0, x1, y1, … so each case reads as points; the
	 * interpolation and out-of-range mode vary, the other two arguments are the same for every
	 * table here.
	 */
	private static TableFunction table(int interpolation, int outOfRange, double... xy) {
		// Integer division drops a trailing unpaired value.
		final double[] x = new double[xy.length / 2], y = new double[xy.length / 2];
		for (int i = 0; i < x.length; i++) {
			x[i] = xy[2 * i];
			y[i] = xy[2 * i + 1];
		}
		return new TableFunction(x, y, interpolation, 2, outOfRange, -1);
	}

	@Test
	void tableFunctionInterpolatesAndHandlesArgumentsOutOfRange() {
		final TableFunction linear = table(TableFunction.INTERPOLATION_LINEAR, TableFunction.OUTOFRANGE_NEAREST, 0, 5, 10, 10, 20, 0);
		// 5 is midway between (0,5) and (10,10), so linear gives 7.5.
		assertEquals(7.5, linear.get(5), 1e-12);
		// Nearest mode returns the end point's y: -3 lies left of x=0 and gets 5, 30 lies right of
		// x=20 and gets 0.
		assertEquals(5, linear.get(-3), 1e-12);
		assertEquals(0, linear.get(30), 1e-12);
		final TableFunction step = table(TableFunction.INTERPOLATION_STEP, TableFunction.OUTOFRANGE_REPEAT, 0, 5, 10, 10, 20, 0);
		// Step holds the left point's y until the next x, so 9 still gives 5.
		assertEquals(5, step.get(9), 1e-12);
		// The range [0,20] is 20 wide, so 35 maps to 15, which lies in [10,20) where step holds
		// 10.
		assertEquals(10, step.get(35), 1e-12); // 35 repeats as 15
		// The four points lie exactly on 1 + 2x + 3x²: 1+2+3 = 6, 1+4+12 = 17, 1+6+27 = 34. So the
		// fit must recover it: at 2.5 that is 24.75.
		final TableFunction fit = table(TableFunction.INTERPOLATION_APPROXIMATION, TableFunction.OUTOFRANGE_EXTRAPOLATE, 0, 1, 1, 6, 2, 17, 3, 34);
		assertEquals(1 + 2 * 2.5 + 3 * 2.5 * 2.5, fit.get(2.5), 1e-9); // 1 + 2x + 3x^2
		// At 3, beyond x=2, the custom mode yields -1, the same value table() passes as its last
		// constructor argument.
		final TableFunction custom = table(TableFunction.INTERPOLATION_SPLINE, TableFunction.OUTOFRANGE_CUSTOM, 0, 0, 1, 1, 2, 4);
		assertEquals(-1, custom.get(3), 1e-12);
		// With the error mode, an argument outside [0,1] throws.
		assertThrows(RuntimeException.class,
				() -> table(TableFunction.INTERPOLATION_LINEAR, TableFunction.OUTOFRANGE_ERROR, 0, 0, 1, 1).get(2));
	}

	@Test
	void tableFunctionAreaCountsTheFlatPartsOnce() {
		// y = 1 on [0,10], held at 1 outside by nearest mode, so every area is just the interval
		// length: -5..5 = 10, 2..5 = 3, -5..-2 = 3, 5..20 = 15.
		final TableFunction flat = table(TableFunction.INTERPOLATION_LINEAR, TableFunction.OUTOFRANGE_NEAREST, 0, 1, 10, 1);
		assertEquals(10, SDUtilities.getTableFunctionArea(flat, -5, 5), 1e-12);
		assertEquals(3, SDUtilities.getTableFunctionArea(flat, 2, 5), 1e-12);
		assertEquals(3, SDUtilities.getTableFunctionArea(flat, -5, -2), 1e-12);
		assertEquals(15, SDUtilities.getTableFunctionArea(flat, 5, 20), 1e-12);
		final TableFunction peak = table(TableFunction.INTERPOLATION_LINEAR, TableFunction.OUTOFRANGE_NEAREST, 0, 5, 10, 10, 20, 0);
		// Two trapezoids. From 2 to 10, y goes 6 → 10: 8·8 = 64. From 10 to 15, y goes 10 → 5:
		// 7.5·5 = 37.5. Total 101.5.
		assertEquals(101.5, SDUtilities.getTableFunctionArea(peak, 2, 15), 1e-12);
	}

	@Test
	void customDistributionsSampleTheirWeights() {
		// A fixed seed keeps the sample means, and so the tolerances below, repeatable. All three
		// distributions draw from this one stream, so reordering the calls changes every sample.
		final Random random = new Random(1);
		// discrete: 1 with weight 1, 2 with weight 3
		final CustomDistribution discrete = new CustomDistribution(new double[] {2, 1}, new double[] {3, 1}, CustomDistribution.INTERPOLATION_NONE);
		// piecewise uniform: [0,1) weight 1, [1,3) weight 1 per unit
		final CustomDistribution step = new CustomDistribution(new double[] {0, 1, 3}, new int[] {1, 1}, random);
		// linear density rising from 0 at 0 to 1 at 1: mean 2/3
		final CustomDistribution linear = new CustomDistribution(new double[] {0, 1}, new double[] {0, 1}, CustomDistribution.INTERPOLATION_LINEAR, random);
		// Standard errors at this n: discrete 0.433/√n ≈ 0.003, step 0.866/√n ≈ 0.006, linear
		// 0.236/√n ≈ 0.0017. The tolerances are about 5 to 6 of them.
		final int n = 20000;
		double sumDiscrete = 0, sumStep = 0, sumLinear = 0;
		for (int i = 0; i < n; i++) {
			final double d = discrete.get(random);
			// With no interpolation only the listed values can come out.
			assertTrue(d == 1 || d == 2);
			sumDiscrete += d;
			// step and linear were given random when built, so get() without an argument still
			// uses it.
			final double s = step.get();
			assertTrue(s >= 0 && s <= 3);
			sumStep += s;
			sumLinear += linear.get();
		}
		// (1·1 + 2·3) / 4 = 1.75.
		assertEquals(1.75, sumDiscrete / n, 0.02);
		// Weight per unit is equal on [0,1) and [1,3), so the density is uniform on [0,3]:
		// (1/3)·0.5 + (2/3)·2 = 1.5.
		assertEquals(1.5, sumStep / n, 0.03);
		assertEquals(2.0 / 3, sumLinear / n, 0.01);
	}

	@Test
	void boundedGammaKeepsAShapeBelowOne() {
		// The expected mean 0.5 equals the shape 0.5 times scale 1. sd ≈ 0.71 gives a standard
		// error ≈ 0.005 over 20000 draws.
		final Random random = new Random(1);
		double sum = 0;
		for (int i = 0; i < 20000; i++)
			sum += Utilities.gamma(0, 1000, 0.5, 0, 1, random);
		assertEquals(0.5, sum / 20000, 0.03);
	}
}
