package com.xj.anylogic.tests.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.analysis.BarChart;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramSimpleData;
import com.xj.anylogic.engine.analysis.PieChart;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.analysis.StackChart;
import com.xj.anylogic.engine.analysis.TimeColorChart;
import com.xj.anylogic.engine.analysis.TimePlot;
import com.xj.anylogic.engine.analysis.TimeStackChart;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * Charts drawn as the window prints them, onto an image: 300 x 200, the plot at 40,10 (240 x 120),
 * the legend in the bottom 30 pixels. Copying and the model window's frames need a display.
 */
class ChartDrawingTest {

	/**
	 * Matches the bounds draw gives each chart component and the size of the image it prints onto.
	 */
	private static final int W = 300, H = 200;
	private static final Color R = Color.RED, B = Color.BLUE, G = Color.GREEN, K = Color.BLACK, WH = Color.WHITE, GR = Color.GRAY;
	/** scale labels */
	private static final Color TEXT = new Color(0, 100, 0);
	/**
	 * PLOT is the plot rectangle every case passes to its constructor. LEGEND is the bottom 30
	 * pixels (200 - 30 = 170). The scale areas lie left of and below the plot, whose bottom edge
	 * is at 10 + 120 = 130.
	 */
	private static final Rectangle PLOT = new Rectangle(40, 10, 240, 120), LEGEND = new Rectangle(40, 170, 260, 30),
			LEFT_SCALE = new Rectangle(0, 0, 35, 140), BOTTOM_SCALE = new Rectangle(0, 136, W, 32);
	/**
	 * Copied text ends each row with the platform line separator, so expected strings are built
	 * with it.
	 */
	private static final String NL = System.lineSeparator();

	@Test
	void eachChartKindDrawsItsDataWithLegendAndScale() {
		// Fourteen values that crowd into the middle of the 0 to 10 range, leaving single values
		// at both ends.
		HistogramSimpleData pdf = new HistogramSimpleData(10, 0, 10, true, true, 0.2, 0.2);
		for (double v : new double[] { 0.5, 1.5, 2.5, 3.5, 3.6, 4.5, 4.6, 4.7, 5.5, 5.6, 6.5, 7.5, 8.5, 9.5 })
			pdf.add(v);
		// One point per cell of the x column 0.5, y from 0.5 to 9.5, so only the first of the ten
		// columns is filled.
		Histogram2DData grid = new Histogram2DData(10, 0, 10, 10, 0, 10, new double[] { 0.5 });
		for (int i = 0; i < 10; i++)
			grid.add(0.5, i + 0.5);
		// Shared by Plot and TimePlot: a red linear line and a blue step line with square points.
		List<Chart2DPlot.Appearance> looks = list(new Chart2DPlot.Appearance(R, true, Chart.INTERPOLATION_LINEAR, 2f, Chart.POINT_NONE),
				new Chart2DPlot.Appearance(B, true, Chart.INTERPOLATION_STEP, 2f, Chart.POINT_SQUARE));
		List<String> ab = list("a", "b");
		// chart; colours A and B with A's share of their pixels in the plot (NaN: both drawn); scale at left, at bottom; legend colours
		Object[][] cases = {
			{ new BarChart(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, Chart.NORTH, Chart.SCALE_AUTO, 0, 100, 0.6,
					Chart.GRID_DEFAULT, GR, TEXT, list(item(3), item(7)), ab, list(R, B)), R, B, 0.3, true, false, new Color[] { R, B } },
			{ new StackChart(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, Chart.NORTH, Chart.SCALE_AUTO, 100, 0.5,
					Chart.GRID_DEFAULT, GR, TEXT, list(item(1), item(3)), ab, list(R, B)), R, B, 0.25, true, false, new Color[] { R, B } },
			{ new PieChart(null, true, 0, 0, W, H, WH, K, 40, 10, 120, 120, WH, K, K, 30, Chart.SOUTH, list(item(1), item(3)), ab, list(R, B)),
					R, B, 0.25, false, false, new Color[] { R, B } },
			{ new Plot(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, Chart.SCALE_AUTO, 0, 0, Chart.SCALE_AUTO, 0, 0,
					Chart.GRID_DEFAULT, Chart.GRID_DEFAULT, GR, TEXT, list(set(0, 0, 5, 10, 10, 4), set(0, 8, 10, 2)), ab, looks), R, B, Double.NaN, true, true, new Color[] { R, B } },
			{ new TimePlot(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, 10, null, Chart.SCALE_AUTO, 0, 0,
					Chart.GRID_DEFAULT, Chart.GRID_DEFAULT, GR, TEXT, list(set(0, 0, 5, 10, 10, 4), set(0, 8, 10, 2)), ab, looks), R, B, Double.NaN, true, true, new Color[] { R, B } },
			{ new TimeStackChart(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, 10, null, Chart.SCALE_AUTO, 0,
					Chart.GRID_DEFAULT, Chart.GRID_DEFAULT, GR, TEXT, list(set(0, 1, 5, 3, 10, 2), set(0, 2, 5, 2, 10, 4)), ab, list(R, B)),
					R, B, 22.5 / 47.5, true, true, new Color[] { R, B } },
			{ new TimeColorChart(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, 10, null, 0.8, Chart.GRID_DEFAULT, GR,
					TEXT, list(set(0, 1, 5, -1, 10, 1), set(0, -1, 3, 1, 10, 1)), ab, new TimeColorChart.ColorMap() {
						private static final long serialVersionUID = 1L;

						public Color colorFromDouble(double value) {
							// Zero and negative values both map to blue.
							return value > 0 ? R : B;
						}
					}), R, B, 0.6, false, true, new Color[0] },
			// bars below the low and above the high percentile in their colours
			{ new Histogram(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, Chart.GRID_DEFAULT, Chart.GRID_DEFAULT, GR,
					TEXT, true, true, true, 0.8, list(pdf), list("h"), list(new Histogram.Appearance(R, B, G, Color.MAGENTA, 2f, Color.ORANGE))),
					R, B, 0.5, true, true, new Color[] { R, G, B } },
			// the column's middle half (the envelope 0.5) in full colour
			{ new Histogram2D(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, Chart.GRID_DEFAULT, Chart.GRID_DEFAULT, GR,
					TEXT, true, list(grid), list("h2"), list(new Histogram2D.Appearance(B))), B, new Color(242, 242, 255), 0.6, true, true,
					new Color[] { B } },
		};
		for (Object[] c : cases) {
			Chart chart = (Chart) c[0];
			String name = chart.getClass().getSimpleName();
			BufferedImage image = draw(chart);
			// Only pixels of exactly the given RGB are counted, so blended edge pixels belong to
			// neither colour.
			int a = count(image, PLOT, (Color) c[1]), b = count(image, PLOT, (Color) c[2]);
			assertTrue(a > 0 && b > 0, name);
			if (!Double.isNaN((Double) c[3]))
				assertEquals((Double) c[3], (double) a / (a + b), 0.05, name);
			// Elements 4 and 5 say whether scale text in the TEXT colour is expected at left and
			// at bottom. The pie has neither, and the bar and stack charts have no bottom value
			// scale.
			assertEquals(c[4], count(image, LEFT_SCALE, TEXT) > 0, name);
			assertEquals(c[5], count(image, BOTTOM_SCALE, TEXT) > 0, name);
			for (Color legend : (Color[]) c[6])
				assertTrue(count(image, LEGEND, legend) > 0, name + " " + legend);
			// Every chart draws some black in the legend area, the legend's text colour here, even
			// when it has no legend colours.
			assertTrue(count(image, LEGEND, K) > 0, name);
		}
		// the 2D histogram's plot at the cells' scale: column 0 only, 24 pixels wide
		assertEquals(0, count(draw((Chart) cases[8][0]), new Rectangle(66, 10, 214, 120), B));
	}

	/** Time axis ticks labelled as dates of the owner's engine, or of a given time base; labels too wide for every tick are thinned. */
	@Test
	void dateAxisLabelsTicksAsDates() {
		ChartModel.Experiment experiment = new ChartModel.Experiment();
		Engine engine = experiment.getEngine();
		ChartModel.Root root = new ChartModel.Root(engine);
		// One day in milliseconds. As the time unit, it makes tick t the start date plus t days.
		long day = 86_400_000L;
		Date start = new GregorianCalendar(2024, 0, 1).getTime();
		engine.setStartDate(start);
		engine.setTimeUnit(day);
		// 240 pixels take ticks 2 units apart; a label is wider than those 48 pixels, so every second is drawn
		assertLabels(draw(datePlot(root)), start, day, 0, 4, 8);
		// without an engine, from the time base given
		TimePlot plot = datePlot(null);
		Date base = new GregorianCalendar(2030, 5, 15).getTime();
		// With a half-day unit, ticks 4 and 8 read base plus 2 and plus 4 days.
		plot.setIDEDrivenMode_xjal(base, day / 2);
		assertLabels(draw(plot), base, day / 2, 0, 4, 8);
	}

	private static TimePlot datePlot(ChartModel.Root owner) {
		// The pattern must equal the one in assertLabels, and the time window of 10 must match its
		// division by 10.
		return new TimePlot(owner, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, 10, "dd.MM.yyyy", Chart.SCALE_AUTO, 0,
				0, Chart.GRID_DEFAULT, Chart.GRID_NONE, GR, TEXT, list(set(0, 1, 10, 2)), list("a"), list(new Chart2DPlot.Appearance(R, true, 1, 1f, 0)));
	}

	/** Copy all, copy the selected series and copy the image, through the system clipboard. */
	@Test
	void copiesDataAndImage() throws Exception {
		BarChart bar = new BarChart(null, true, 0, 0, W, H, null, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, Chart.NORTH, Chart.SCALE_AUTO,
				0, 100, 0.6, Chart.GRID_DEFAULT, GR, TEXT, list(item(3), item(7)), list("a", "b"), list(R, B));
		// One row per item: title, tab, value. Nothing precedes the first row.
		assertEquals("a\t3" + NL + "b\t7" + NL, bar.copyToClipboard());
		assertEquals("a\t3" + NL + "b\t7" + NL, clipboard(DataFlavor.stringFlavor));
		// a time plot's series merged on x, the missing values interpolated
		TimePlot plot = new TimePlot(null, true, 0, 0, W, H, WH, K, 40, 10, 240, 120, WH, K, K, 30, Chart.SOUTH, 10, null, Chart.SCALE_AUTO, 0,
				0, Chart.GRID_DEFAULT, Chart.GRID_DEFAULT, GR, TEXT, list(set(0, 0, 10, 10), set(5, 1)), list("a", "b"),
				list(new Chart2DPlot.Appearance(R, true, 1, 1f, 0), new Chart2DPlot.Appearance(B, true, 1, 1f, 0)));
		// The header starts with a tab, and every cell is followed by one. A at x 5 is
		// interpolated from (0,0) and (10,10) to give 5. B has data only at x 5, so its cells at 0
		// and 10 stay empty.
		assertEquals("\ta\tb\t" + NL + "0\t0\t\t" + NL + "5\t5\t1\t" + NL + "10\t10\t\t" + NL, plot.copyToClipboard());

		// a selection greys the other series out
		bar.selectItem(1, true);
		BufferedImage image = draw(bar);
		// The unselected red bar is drawn entirely in the grey of the next assertion.
		assertEquals(0, count(image, PLOT, R));
		assertTrue(count(image, PLOT, new Color(0xDCDCDC)) > 0);
		// Run on the event thread and waited for, so the clipboard is read only after the action
		// has returned.
		SwingUtilities.invokeAndWait(() -> bar.actionPerformed(new ActionEvent(bar, 0, Messages.chartCopySelected)));
		// Only the selected value is copied, without its title.
		assertEquals("7" + NL, clipboard(DataFlavor.stringFlavor));
		SwingUtilities.invokeAndWait(() -> bar.actionPerformed(new ActionEvent(bar, 0, Messages.chartCopyImage)));
		BufferedImage copied = (BufferedImage) clipboard(DataFlavor.imageFlavor);
		assertEquals(W, copied.getWidth());
		assertEquals(H, copied.getHeight());
		// The copied image must equal the printed one pixel for pixel, selection grey included.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				assertEquals(image.getRGB(x, y), copied.getRGB(x, y), x + "," + y);
	}

	/** The model window's frames: each updates the charts' data items and data sets from the model value. */
	@Test
	void eachFrameUpdatesChartDataFromTheModel() throws Exception {
		ChartModel.Experiment experiment = new ChartModel.Experiment();
		// The experiment's root is built and started only by this step, so getRoot is read after
		// it.
		experiment.step(); // builds and starts the root
		Engine engine = experiment.getEngine();
		ChartModel.Root root = (ChartModel.Root) engine.getRoot();
		// A one-element array lets the event-thread lambda hand the window back.
		Presentation[] window = new Presentation[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new Presentation(experiment);
			window[0].setPresentable(root);
			// The frame is never shown, so nothing else would lay out its children.
			layOut(window[0].getFrame()); // as the shown window would be
		});
		try {
			// Events up to time 2 have run, and the value equals VALUES[2] = 4. The data set has
			// taken one point, stamped with the time it was taken.
			EngineTestSupport.runTo(engine, 2.5);
			BufferedImage frame = frame(window[0]);
			assertEquals(4, root.item.getValue());
			assertEquals(1, root.history.size());
			assertEquals(2.5, root.history.getX(0));
			assertEquals(4, root.history.getY(0));
			// The bar chart fills the left 300 pixels and draws its item in red.
			assertTrue(count(frame, new Rectangle(0, 0, 300, 200), R) > 0); // the bar chart's bar
			EngineTestSupport.runTo(engine, 4.5);
			frame = frame(window[0]);
			// Events at 3 and 4 set the value to VALUES[4] = 6.
			assertEquals(6, root.item.getValue());
			assertEquals(2, root.history.size());
			assertEquals(4.5, root.history.getX(1));
			assertEquals(6, root.history.getY(1));
			// The time plot sits at x 300 and draws its line in blue.
			assertTrue(count(frame, new Rectangle(300, 0, 300, 200), B) > 0); // the time plot's line
		} finally {
			// Closed in finally so a failed assertion does not leave the window open.
			window[0].close();
		}
	}

	private static BufferedImage frame(Presentation window) throws Exception {
		// 600 wide, to hold the two 300-wide charts side by side.
		BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = image.createGraphics();
			window.getPanel().paint(g);
			g.dispose();
		});
		return image;
	}

	/** Expected labels: the dates of the given ticks (in time units) centred under them, nothing else below the plot. */
	private static void assertLabels(BufferedImage image, Date base, long unit, int... ticks) {
		BufferedImage expected = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = expected.createGraphics();
		g.setColor(WH);
		g.fillRect(0, 0, W, H);
		g.setColor(TEXT);
		g.setFont(ShapeGeometry.defaultFont());
		FontMetrics metrics = g.getFontMetrics();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		for (int t : ticks) {
			// unit is a long, so t * unit is computed in long arithmetic and cannot overflow int.
			String label = format.format(new Date(base.getTime() + t * unit));
			// Tick t of the 10-unit window, e.g. t = 4 gives 40 + 240 * 4 / 10 = 136.
			int x = PLOT.x + PLOT.width * t / 10;
			// Offsets of 2 to the right and 8 below the plot reproduce where the chart places its
			// labels.
			g.drawString(label, x - metrics.stringWidth(label) / 2 + 2, PLOT.y + PLOT.height + 8 + metrics.getAscent());
		}
		g.dispose();
		// Only the band between the plot (ending at 130) and the legend (starting at 170) is
		// compared. Per pixel, only whether it has exactly the TEXT colour matters.
		for (int y = PLOT.y + PLOT.height + 6; y < H - 30; y++)
			for (int x = 0; x < W; x++)
				assertEquals(expected.getRGB(x, y) == TEXT.getRGB(), image.getRGB(x, y) == TEXT.getRGB(), x + "," + y);
	}

	/** Lays the chart out as a window would, and prints it onto a white image. */
	private static BufferedImage draw(Chart chart) {
		JComponent component = chart.getJComponent();
		// Bounds are set before layout, since the children are laid out within them.
		component.setBounds(0, 0, W, H);
		layOut(component);
		// Refreshed after layout, so the chart takes up its data at its final size.
		chart.refresh();
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(WH);
		// Filled first, so that pixels the chart does not paint read as white. The copy test's bar
		// chart has a null background.
		g.fillRect(0, 0, W, H);
		component.print(g);
		g.dispose();
		return image;
	}

	/**
	 * Lays out every container in the tree depth first, parents before children, since no shown
	 * window validates them.
	 */
	private static void layOut(Component component) {
		if (component instanceof Container) {
			((Container) component).doLayout();
			for (Component child : ((Container) component).getComponents())
				layOut(child);
		}
	}

	/**
	 * The area must lie within the image, or getRGB throws.
	 */
	private static int count(BufferedImage image, Rectangle area, Color color) {
		int n = 0;
		for (int y = area.y; y < area.y + area.height; y++)
			for (int x = area.x; x < area.x + area.width; x++)
				if (image.getRGB(x, y) == color.getRGB())
					n++;
		return n;
	}

	private static Object clipboard(DataFlavor flavor) throws Exception {
		return Toolkit.getDefaultToolkit().getSystemClipboard().getData(flavor);
	}

	@SafeVarargs
	private static <T> List<T> list(T... items) {
		// A modifiable copy, since Arrays.asList alone is fixed-size.
		return new ArrayList<>(Arrays.asList(items));
	}

	private static DataItem item(double value) {
		DataItem item = new DataItem();
		item.setValue(value);
		return item;
	}

	/**
	 * Arguments are x, y pairs. An odd count throws on the missing y.
	 */
	private static DataSet set(double... xy) {
		DataSet set = new DataSet(100);
		for (int i = 0; i < xy.length; i += 2)
			set.add(xy[i], xy[i + 1]);
		return set;
	}
}
