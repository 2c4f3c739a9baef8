package com.xj.anylogic.tests.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramData;
import com.xj.anylogic.engine.analysis.HistogramSimpleData;
import com.xj.anylogic.engine.analysis.HistogramSmartData;
import com.xj.anylogic.engine.analysis.StatisticsContinuous;
import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.support.FormatterBase;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;
import com.xj.anylogic.tests.EngineTestSupport;

/** Statistics and histograms: their figures, and their text snapshots read back. */
class AnalysisDataTest {

	private static final String NL = System.lineSeparator();

	@Test
	void sampleStatisticsWithStudentConfidence() {
		StatisticsDiscrete s = new StatisticsDiscrete();
		// With no samples the half-width is infinite.
		assertEquals(Double.POSITIVE_INFINITY, s.meanConfidence());
		for (double v : new double[] { 2, 4, 4, 4, 5, 5, 7, 9 })
			s.add(v);
		assertEquals(8, s.count());
		assertEquals(5, s.mean());
		assertEquals(2, s.min());
		assertEquals(9, s.max());
		assertEquals(40, s.sum());
		// The squared deviations sum to 32; the sample deviation divides by n - 1 = 7.
		assertEquals(Math.sqrt(32.0 / 7), s.deviation(), 1e-12);
		// the 95 % half-width takes Student's t for n - 1 degrees of freedom (n, t)
		double[][] cases = { { 2, 12.706 }, { 4, 3.182 }, { 5, 2.776 }, { 8, 2.365 }, { 17, 2.12 }, { 200, 1.96 } };
		for (double[] c : cases) {
			s = new StatisticsDiscrete();
			for (int i = 0; i < c[0]; i++)
				s.add(i % 3);
			assertEquals(c[1] * s.deviation() / Math.sqrt(c[0]), s.meanConfidence(), 1e-12, "n=" + c[0]);
		}
		s = new StatisticsDiscrete();
		s.add(3);
		// A single value has no degrees of freedom.
		assertEquals(Double.POSITIVE_INFINITY, s.meanConfidence());
	}

	/** A value of the model recorded at each event over simulated time, weighted by how long it held. */
	@Test
	void timeWeightedStatisticsOverSimulatedTime() {
		ChartModel.Experiment experiment = new ChartModel.Experiment();
		experiment.step(); // builds and starts the root
		Engine engine = experiment.getEngine();
		ChartModel.Root root = (ChartModel.Root) engine.getRoot();
		EngineTestSupport.runTo(engine, 4.5);
		// values 2, 4, 4, 0, 6 at times 0 .. 4
		StatisticsContinuous s = root.statistics;
		// Integral 2 + 4 + 4 + 0 = 10 over 4, mean 2.5; the mean of the squares is 36 / 4 = 9, and
		// 9 - 6.25 = 2.75.
		assertEquals(5, s.count());
		assertEquals(0, s.min());
		assertEquals(6, s.max());
		assertEquals(10, s.integral());
		assertEquals(2.5, s.mean());
		assertEquals(2.75, s.variance(), 1e-12);
		// The last value, 6, held from 4 to 5 adds 6: an integral of 16 and a mean of 16 / 5 =
		// 3.2.
		assertEquals(16, s.integral(5));
		assertEquals(3.2, s.mean(5), 1e-12);
		// A time earlier than the last recorded one, 4, is refused.
		assertThrows(RuntimeException.class, () -> s.add(1, 3.5));

		// a value held constant has no spread (rounding left it NaN)
		StatisticsContinuous constant = new StatisticsContinuous();
		for (int i = 0; i < 4; i++)
			constant.add(0.1, i * 0.3);
		assertEquals(0, constant.deviation());
	}

	@Test
	void histogramBinsCdfAndMergedBins() {
		// fixed range: values outside it count in the PDF's total and the CDF starts with those below
		HistogramSimpleData h = new HistogramSimpleData(5, 0, 10, true, true, 0.1, 0.1);
		// Bins of width 2 from 0; -1 falls below, 10 at the upper bound falls above, and 9.99
		// lands in the last bin.
		for (double v : new double[] { -1, 1, 3, 3, 5, 9.99, 10 })
			h.add(v);
		assertEquals(7, h.count());
		double[] pdf = { 1, 2, 1, 0, 1 }, cdf = { 2, 4, 5, 5, 6 };
		for (int i = 0; i < 5; i++) {
			assertEquals(pdf[i] / 7, h.getPDF(i), 1e-12);
			assertEquals(cdf[i] / 7, h.getCDF(i), 1e-12);
		}
		assertEquals(1.0 / 7, h.getPDFOutsideLow());
		assertEquals(1.0 / 7, h.getPDFOutsideHigh());
		assertEquals(2.0 / 7, h.getMaxPDF());
		// the table's CDF stands under its header
		String[] lines = h.toString().split(NL);
		assertEquals(String.join("\t", Messages.fromColumnTitle, Messages.toColumnTitle, Messages.pdfColumnTitle, Messages.cdfColumnTitle), lines[7]);
		// The row for 2 to 4 shows counts, not fractions: PDF 2, CDF 4.
		assertEquals("2\t4\t2\t4", lines[9]);
		// values outside the range are in no bin, so not in the highest
		h.add(-2);
		h.add(-3);
		// The total is now 9; three values lie below the range, but the highest bin stays 2 / 9.
		assertEquals(2.0 / 9, h.getMaxPDF());
		// a value just below the upper bound whose division rounds up to the interval count
		HistogramSimpleData thirds = new HistogramSimpleData(3, 0, 0.9, false, false, 0.1, 0.1);
		// Just below 0.9; divided by 0.3 it rounds to 3, yet it must land in bin 2.
		thirds.add(0.3 + 0.6);
		assertEquals(1, thirds.getPDF(2));

		// automatic range: the first value lands mid-array; the bins shift, and merge only when
		// shifting is not enough
		HistogramSmartData s = new HistogramSmartData(10, 1, false, true, 0.1, 0.1);
		assertFalse(s.arePercentilesEnabled());
		assertTrue(s.isCDFEnabled());
		s.add(7);
		// 7 lands in the middle bin: lower bound 2, ten bins of 1 up to 12.
		assertEquals(2, s.getLowerBound());
		assertEquals(7, s.getXMin());
		assertEquals(12, s.getXMax());
		s.add(1);
		// 1 fits by shifting the bins down, with no widening.
		assertEquals(-2, s.getLowerBound());
		assertEquals(1, s.getIntervalWidth());
		s.add(13);
		assertEquals(1, s.getLowerBound());
		// 1 to 13 cannot fit in ten bins of 1, so the bins merge to width 2 from 1 up to 21.
		assertEquals(2, s.getIntervalWidth());
		assertEquals(21, s.getXMax());
		// 1 falls in bin 0, 7 in bin 3 and 13 in bin 6.
		double[] counts = { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0 };
		for (int i = 0; i < 10; i++)
			assertEquals(counts[i] / 3, s.getPDF(i), 1e-12);
		assertEquals(1, s.getCDF(6), 1e-12);
		s.add(-30); // merged backwards, keeping the upper edge
		assertEquals(6, s.getIntervalWidth());
		assertEquals(15, s.getXMax());
		// Lower bound 15 - 60 = -45, so -30 lands in bin 2, one of four values.
		assertEquals(0.25, s.getPDF(2));
		assertEquals(1, s.getCDF(9));
		s.reset();
		assertEquals(1, s.getIntervalWidth());

		// 2D: a distribution of y per x column, points outside x ignored
		Histogram2DData d = new Histogram2DData(2, 0, 2, 2, 0, 1, new double[] { 0.5 });
		DataSet points = new DataSet(10);
		for (double[] p : new double[][] { { 0.5, 0.25 }, { 0.5, 0.75 }, { 0.5, 0.8 }, { 0.5, -1 }, { 1.5, 2 }, { 2, 0.5 }, { -0.1, 0.5 } })
			points.add(p[0], p[1]);
		d.add(points);
		assertEquals(4, d.count(0));
		assertEquals(1, d.count(1));
		// Column 0 holds y values 0.25, 0.75, 0.8 and -1; the value below the range counts in the
		// CDF.
		assertEquals(0.25, d.getPDF(0, 0));
		assertEquals(0.5, d.getPDF(0, 1));
		assertEquals(0.5, d.getCDF(0, 0));
		assertEquals(1, d.getCDF(0, 1));
		assertEquals(0.25, d.getPDFOutsideLow(0));
		assertEquals(0, d.getCDF(1, 1));
		assertEquals(1, d.getPDFOutsideHigh(1));
		assertThrows(RuntimeException.class, () -> d.setEnvelopes(new double[] { 0.6, 0.6 }));
		// An empty range is refused.
		assertThrows(RuntimeException.class, () -> new HistogramSimpleData(5, 1, 1, true, true, 0.1, 0.1));

		// with duplicates off a point replaces the newest one, and the replaced value leaves the bounds
		DataSet sameX = new DataSet(4), sameY = new DataSet(4);
		sameX.allowDuplicateX(false);
		sameY.allowDuplicateY(false);
		sameX.add(1, 5);
		sameX.add(1, 2);
		sameY.add(1, 7);
		sameY.add(4, 7);
		// The second point at x = 1 replaced the first, so 5 no longer counts for the maximum.
		assertEquals(2, sameX.getYMax());
		assertEquals(4, sameY.getXMin());
	}

	/** Each object written as text and read into a fresh one gives back its figures and its text. */
	@Test
	void snapshotsOfStatisticsAndHistogramsReadBackExactly() throws Exception {
		StatisticsDiscrete one = new StatisticsDiscrete();
		one.add(5);
		StatisticsDiscrete sample = roundTrip(one, new StatisticsDiscrete());
		sample.add(7);
		// One value of 5 read back, then 7: a variance of 2 only if count and sum survived.
		assertEquals(2, sample.variance(), 1e-12);
		StatisticsDiscrete equal = new StatisticsDiscrete();
		equal.add(3);
		equal.add(3);
		equal = roundTrip(equal, new StatisticsDiscrete());
		equal.add(6);
		// 3, 3 and 6: mean 4, variance (1 + 1 + 4) / 2 = 3.
		assertEquals(3, equal.variance(), 1e-12);

		StatisticsContinuous weighted = new StatisticsContinuous();
		for (double[] p : new double[][] { { 1, 0 }, { 3, 1 }, { 2, 3 } })
			weighted.add(p[0], p[1]);
		StatisticsContinuous weightedBack = roundTrip(weighted, new StatisticsContinuous());
		weighted.add(5, 4.5);
		weightedBack.add(5, 4.5);
		assertEquals(weighted.mean(), weightedBack.mean());
		assertEquals(weighted.variance(), weightedBack.variance(), 1e-12);

		HistogramSimpleData simple = new HistogramSimpleData(5, 0.1, 1.1, true, true, 0.1, 0.1);
		HistogramSmartData smart = new HistogramSmartData(10, 0.5, true, true, 0.2, 0.1);
		for (double v : new double[] { 0.05, 0.2, 0.35, 0.5, 0.5, 0.77, 1.0, 1.2 }) {
			simple.add(v);
			smart.add(v * 10);
		}
		// Pushes the automatic bins to shift and merge before writing.
		smart.add(-4);
		// Each fresh object has other settings, which reading must replace.
		HistogramData[][] pairs = { { simple, new HistogramSimpleData(5, 0, 1, false, false, 0.2, 0.2) },
				{ smart, new HistogramSmartData(10, 0.5, false, false, 0.1, 0.1) } };
		for (HistogramData[] pair : pairs) {
			HistogramData back = roundTrip(pair[0], pair[1]);
			for (double v : new double[] { 0.3, 0.9, 9 }) {
				pair[0].add(v);
				back.add(v);
			}
			assertEquals(strip(write(pair[0])), strip(write(back)));
			assertEquals(pair[0].deviation(), back.deviation(), 1e-12);
		}
		Histogram2DData grid = new Histogram2DData(3, 0, 0.3, 2, -1, 1, new double[] { 0.25, 0.75 });
		for (double[] p : new double[][] { { 0.05, 0.5 }, { 0.15, -0.5 }, { 0.15, -3 }, { 0.25, 8 } })
			grid.add(p[0], p[1]);
		roundTrip(grid, new Histogram2DData(3, 0, 0.3, 2, -1, 1, null));
		// a record that ends the data without its closing empty line
		assertNull(read(new HistogramSmartData(10, 0.5, false, false, 0.1, 0.1), write(smart).stripTrailing()));

		// a snapshot of another shape is refused
		String text = write(simple);
		assertThrows(Exception.class, () -> read(new HistogramSimpleData(4, 0, 1, true, true, 0.1, 0.1), text));
		assertThrows(Exception.class, () -> read(new HistogramSmartData(5, 0.5, true, true, 0.1, 0.1), text));
	}

	/** Writes the item, reads it into the fresh one (which must end its record) and writes that again. */
	private static <T extends FormatterBase> T roundTrip(T item, T fresh) throws Exception {
		String text = write(item);
		// A following record is appended: reading must stop at the end of its own record, and
		// describe returns null.
		assertNull(read(fresh, text + "\"next\";1" + NL));
		// the deviation is rebuilt from its rounded text, all else is kept as written
		assertEquals(strip(text), strip(write(fresh)));
		return fresh;
	}

	private static String strip(String snapshot) {
		// Drops the values of the lines that are rebuilt from rounded text.
		return snapshot.replaceAll("\"(Deviation|Mean confidence)\";.*", "");
	}

	private static String write(FormatterBase item) throws Exception {
		StringWriter out = new StringWriter();
		invoke(item, "applyState", new Class<?>[] { SnapshotWriter.class, boolean.class }, new SnapshotWriter(out), true);
		return out.toString();
	}

	private static Object read(FormatterBase item, String text) throws Exception {
		BufferedReader in = new BufferedReader(new StringReader(text));
		LineSource source = new LineSource() {
			public String readLine() {
				try {
					return in.readLine();
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}

			public int getLineNumber() {
				// A fixed line number of 0.
				return 0;
			}
		};
		return invoke(item, "describe", new Class<?>[] { LineSource.class }, source);
	}

	private static Object invoke(FormatterBase target, String name, Class<?>[] types, Object... args) throws Exception {
		// Reached by reflection on FormatterBase, with access forced.
		Method m = FormatterBase.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the cause so that assertThrows sees the engine's own exception.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
		}
	}
}
