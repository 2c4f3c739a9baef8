/*
 * Charts one or more histograms over a shared axis range, keeping the data series, their
 * Appearance settings and the titles held by Chart aligned by index. refresh() finds the widest x
 * range and the highest PDF, turns that PDF into percent and passes both ranges to the optional
 * grid scales before the base refresh. drawBackground() maps each series into the plot area as PDF
 * bars shaded by percentile band, a CDF polyline and a mean line; when there is a selection,
 * unselected series are drawn dimmed underneath. Appearance stores per-series colors and the CDF
 * stroke, persisted both as a property map and through Java serialization.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.PropertyMapItem;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chart that displays one or more histograms.
 */
public class Histogram extends Chart {
	private static final long serialVersionUID = 7136519752178127449L;

	/**
	 * A list to {@link HistogramData} objects which constitute the displayed data
	 */
	private List<HistogramData> histograms;

	/**
	 * A list of {@link Histogram.Appearance} objects specifying the appearance of each histogram in the list.
	 */
	private List<Appearance> appearances;

	/**
	 * The left end of the x axis
	 */
	private double xMin;

	/**
	 * The right end of the x axis
	 */
	private double xMax;

	/**
	 * The maximal probability density function (PDF) value, in percent. It determines the top value on the y axis.
	 */
	private double maxPdf;

	/**
	 * Horizontal grid scale; created when gridPositionX is non-zero.
	 */
	private ScaleBase gridX;

	/**
	 * Vertical grid scale; created when gridPositionY is non-zero.
	 */
	private ScaleBase gridY;

	/**
	 * Scratch rectangle reused for every bar fill and outline while painting; being transient, it
	 * is recreated by readObject after deserialization.
	 */
	private transient Rectangle2D.Double frame = new Rectangle2D.Double();

	/**
	 * The given lists are used directly, not copied, so later adds and detaches change them; hs,
	 * opts and the titles list held by Chart must have equal sizes or initHistograms throws.
	 */
	public Histogram(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color borderColor,
			int horMargin, int verMargin, int picWidth, int picHeight, Color picBgColor, Color picBrdColor, Color legendTextColor, int legendSize, int legendPos,
			int horGridAppearance, int verGridAppearance, Color gridColor1, Color gridColor2, boolean showPDF, boolean showCDF, boolean showMean, double barWidth,
			List<HistogramData> hs, List<String> legends, List<Appearance> opts) {
		super(owner, clickable, x, y, width, height, backgroundColor, borderColor, horMargin, verMargin, picWidth, picHeight, picBgColor, picBrdColor,
				legendTextColor, legendSize, legendPos, legends);

		properties.showPDF = showPDF;
		properties.showCDF = showCDF;
		properties.showMean = showMean;

		properties.relativeBarWidth = barWidth;

		properties.gridPositionX = horGridAppearance;
		properties.gridPositionY = verGridAppearance;
		properties.gridLineColor = gridColor1;
		properties.gridTextColor = gridColor2;

		// With no series given, both lists start empty and opts is ignored, so the titles list
		// must also be empty to pass the size check.
		if (hs == null) {
			this.histograms = new ArrayList<HistogramData>();
			this.appearances = new ArrayList<Appearance>();
		} else {
			this.histograms = hs;
			this.appearances = opts;
		}

		// Runs after the properties above are set, because it reads the grid positions and colors
		// to build the scales.
		initHistograms();
	}

	/**
	 * Series and appearances come from the owner for the shape at these indices and are validated
	 * the same way as in the full constructor.
	 */
	public Histogram(Presentable owner, int xIndex, int yIndex) {
		super(owner, xIndex, yIndex);

		histograms = owner.getShapeChartHistograms(xIndex, yIndex);
		appearances = owner.getShapeChartHistogramOptions(xIndex, yIndex);

		initHistograms();
	}

	/**
	 * Adds a histogram to the chart with the given colors.
	 * 
	 * @param histogram
	 * @param name
	 * @param FillColorLow
	 * @param fillColorHigh
	 * @param pdfColor
	 * @param cdfColor
	 * @param cdfBorderWidth
	 * @param meanColor
	 */
	public void addHistogram(HistogramData histogram, String name, Color FillColorLow, Color fillColorHigh, Color pdfColor, Color cdfColor,
			float cdfBorderWidth, Color meanColor) {
		addHistogram(histogram, name, new Appearance(FillColorLow, fillColorHigh, pdfColor, cdfColor, cdfBorderWidth, meanColor));
	}

	/**
	 * Appends to the data, title and appearance lists at the same index, which drawing and
	 * detachItem depend on.
	 */
	public void addHistogram(HistogramData histogram, String name, Appearance appearance) {
		histograms.add(histogram);
		titles.add(name);
		appearances.add(appearance);
		addLegendItem(name);

		refreshIfIdle();
	}

	/**
	 * The base class removes the item and returns its former index, or a negative value; the
	 * appearance at that index goes too so the lists stay aligned.
	 */
	@Override
	final protected int detachItem(ChartItem item) {
		int idx;
		if ((idx = super.detachItem(item)) >= 0)
			appearances.remove(idx);
		return idx;
	}

	public Appearance getAppearance(int idx) {
		return appearances.get(idx);
	}

	/**
	 * Recomputes the extents from scratch on each call. Example: series spanning x 0..10 and 5..20
	 * with maximum PDFs 0.3 and 0.45 give xMin 0, xMax 20 and maxPdf 45. With no series, xMin
	 * stays positive infinity, xMax negative infinity and maxPdf 0.
	 */
	@Override
	public void refresh() {
		xMin = Double.POSITIVE_INFINITY;
		xMax = Double.NEGATIVE_INFINITY;
		maxPdf = 0;

		for (HistogramData histogram : histograms) {
			if (histogram.getXMin() < xMin)
				xMin = histogram.getXMin();
			if (histogram.getXMax() > xMax)
				xMax = histogram.getXMax();

			if (histogram.getMaxPDF() > maxPdf)
				maxPdf = histogram.getMaxPDF();
		}

		// The y scale is in percent, so the fraction becomes a percentage here and drawBackground
		// divides it by 100 again.
		maxPdf *= 100;

		if (gridX != null)
			gridX.setRange(xMin, xMax);
		if (gridY != null)
			gridY.setRange(0, maxPdf);

		super.refresh();
	}

	/**
	 * Rejects null entries and any size mismatch among series, titles and appearances, then shares
	 * the series list as the chart's items so base-class selection and detaching act on it
	 * directly. Grid scales are built only for axes not set to GRID_NONE, sized to the configured
	 * picture area until the first paint resizes them.
	 */
	private void initHistograms() {
		for (Object item : histograms)
			if (item == null)
				throw new RuntimeException(Messages.HISTOGRAM_NULL_ITEM);

		if (titles.size() != histograms.size() || appearances.size() != histograms.size())
			throw new RuntimeException(Messages.HISTOGRAM_SIZE_MISMATCH);

		items = histograms;

		// setup params

		if (properties.gridPositionX != GRID_NONE) {
			gridX = new ScaleBase(EAST, false, false, properties.gridPositionX, ShapeGeometry.defaultFont(),
					properties.gridLineColor, properties.gridTextColor, true);
			gridX.setSize(properties.picWidth, properties.picHeight);
		}

		if (properties.gridPositionY != GRID_NONE) {
			gridY = new ScaleBase(NORTH, false, false, properties.gridPositionY, ShapeGeometry.defaultFont(),
					properties.gridLineColor, properties.gridTextColor, true);
			gridY.setSize(properties.picWidth, properties.picHeight);
			gridY.setFormat("#0'%'");
		}

		for (int i = 0; i < histograms.size(); i++)
			addLegendItem(titles.get(i));
	}

	/**
	 * When a grid exists, its min and max set the mapping range instead of the raw extents from
	 * refresh, and maxPdf is turned back into a fraction so it compares directly with getPDF
	 * values.
	 */
	@Override
	final protected void drawBackground(Graphics2D g, int bgw, int bgh) {
		super.drawBackground(g, bgw, bgh);

		// Grids are resized to the actual plot area on every paint, before their ranges are read
		// below.
		if (gridX != null)
			gridX.setSize(bgw, bgh);
		if (gridY != null)
			gridY.setSize(bgw, bgh);

		if (histograms.size() > 0) {
			g.setClip(0, 0, bgw, bgh);

			final double minX = gridX == null ? xMin : gridX.getMin();
			final double maxX = gridX == null ? xMax : gridX.getMax();
			final double maxPdf = (gridY == null ? this.maxPdf : gridY.getMax()) / 100;

			// With a selection, unselected series are drawn dimmed first and selected ones
			// afterwards, so the selected ones paint on top.
			if (!hasSelection()) {
				for (int i = 0; i < histograms.size(); i++)
					drawHistogram(g, i, false, minX, maxX, maxPdf, bgw, bgh);
			} else {
				for (int i = 0; i < histograms.size(); i++)
					if (!isSelected(i))
						drawHistogram(g, i, true, minX, maxX, maxPdf, bgw, bgh);
				for (int i = 0; i < histograms.size(); i++)
					if (isSelected(i))
						drawHistogram(g, i, false, minX, maxX, maxPdf, bgw, bgh);
			}

			g.setClip(null);
		}

		if (gridX != null)
			gridX.draw(g);

		if (gridY != null)
			gridY.draw(g);
	}

	/**
	 * Maps one series into pixels: its x span is scaled into the chart's x range, each bin gets an
	 * equal slot of that width, and bar heights are PDF over maxPdf times the plot height, with y
	 * measured down from the top.
	 */
	private void drawHistogram(Graphics2D g, int idx, boolean darkened, double minX, double maxX, double maxPdf, int bgw, int bgh) {
		final HistogramData histogram = histograms.get(idx);
		final Appearance appearance = appearances.get(idx);

		// A series with no samples draws nothing, not even its mean line.
		if (histogram.count() == 0)
			return;

		// Bins are drawn from startIndex() onward, endIndex() of them, and the same count divides
		// the series width into bin slots.
		final int startIdx = histogram.startIndex();
		final int endIdx = startIdx + histogram.endIndex();

		// Example: a series over x 5..20 in a chart range 0..20 with bgw 400 starts at pixel 100
		// and is 300 wide; with 10 bins each slot is 30 pixels, and relative bar width 0.8 gives
		// 24-pixel bars centered by a 3-pixel shift.
		final double histoStartX = (histogram.getXMin() - minX) / (maxX - minX) * bgw;
		final double histoW = (histogram.getXMax() - histogram.getXMin()) / (maxX - minX) * bgw;

		final double w = histoW / histogram.endIndex();
		final double rw = w * properties.relativeBarWidth;
		final double xShift = (w - rw) / 2;

		// draw nonoverlapping PDF

		if (properties.showPDF) {
			for (int i = startIdx; i < endIdx; i++) {
				final double x = (int) (histoStartX + (i - startIdx) * w + xShift);
				final double dx = rw;
				final double v = histogram.getPDF(i);
				// Example: PDF 0.15 against maxPdf 0.45 in a 300-pixel-high plot gives a 100-pixel
				// bar rising from the bottom edge.
				final double h = v / maxPdf * bgh;

				final Color c;

				// Percentile shading applies only when both CDF and percentiles are enabled: bins
				// before lowPercentIndex use the low color, bins after highPercentIndex the high
				// color, bins between the PDF color; dimmed series are flat gray.
				if (darkened)
					c = gainsboroColor;
				else if (!histogram.cdfEnabled || !histogram.percentilesEnabled)
					c = appearance.pdfColor;
				else if (i < histogram.lowPercentIndex)
					c = appearance.lowPercentColor;
				else if (i == histogram.lowPercentIndex) {
					// The bin holding the low percentile is split into two half-width rectangles,
					// low color on the left and, unless the same bin also holds the high
					// percentile, PDF color on the right; continue skips the full-bar fill below.
					final double w1 = dx / 2;

					g.setColor(appearance.lowPercentColor);
					frame.setFrame(x, bgh - h, w1, h);
					g.fill(frame);

					g.setColor(i == histogram.highPercentIndex ? appearance.highPercentColor : appearance.pdfColor);
					frame.setFrame(x + w1, bgh - h, w1, h);
					g.fill(frame);

					continue;
				} else if (histogram.lowPercentIndex < i && i < histogram.highPercentIndex)
					c = appearance.pdfColor;
				else if (i == histogram.highPercentIndex) {
					final double w1 = dx / 2;

					g.setColor(appearance.pdfColor);
					frame.setFrame(x, bgh - h, w1, h);
					g.fill(frame);

					g.setColor(appearance.highPercentColor);
					frame.setFrame(x + w1, bgh - h, w1, h);
					g.fill(frame);

					continue;
				} else
					c = appearance.highPercentColor;

				g.setColor(c);
				frame.setFrame(x, bgh - h, dx, h);
				g.fill(frame);

				if (darkened) {
					g.setColor(whiteSmokeColor);
					g.setStroke(ShapeGeometry.selectionStroke());
					g.draw(frame);
				}
			}
		}

		if (histogram.cdfEnabled) {
			if (properties.showCDF) {
				// draw CDF

				g.setColor(darkened ? gainsboroColor : appearance.cdfColor);
				g.setStroke(appearance.cdfStroke);

				for (int i = startIdx; i < endIdx; i++) {
					final int x = (int) (histoStartX + (i - startIdx) * w);
					// Each segment runs from the previous bin's CDF to this bin's, starting at 0
					// for the first bin; y is flipped so CDF 1 is the top edge. Example: with bgh
					// 300, CDF 0.4 and 0.7 give y 180 and 90.
					final int y = (int) (bgh * (1 - (i == startIdx ? 0 : histogram.getCDF(i - 1))));
					final int nextX = x + (int) w;
					final int nextY = (int) (bgh * (1 - histogram.getCDF(i)));

					g.drawLine(x, y, nextX, nextY);
				}
			}
		}

		// draw mean

		if (properties.showMean) {
			// Places the mean by its fraction along the series' own x span. Example: mean 12.5 in
			// a series over 5..20 starting at pixel 100 and 300 wide lands at pixel 250.
			final int x = (int) (histoStartX + (histogram.mean() - histogram.getXMin()) / (histogram.getXMax() - histogram.getXMin()) * histoW);

			g.setColor(darkened ? gainsboroColor : appearance.meanColor);
			g.setStroke(appearance.cdfStroke);
			g.drawLine(x, 0, x, bgh);
		}
	}

	private void drawBar(Graphics2D g, HistogramData histogram, Appearance appearance, int i, double x, double dx, double h, boolean darkened, int bgh) {
		final Color color;

		if (darkened)
			color = gainsboroColor;
		else if (!histogram.cdfEnabled || !histogram.percentilesEnabled)
			color = appearance.pdfColor;
		else if (i < histogram.lowPercentIndex)
			color = appearance.lowPercentColor;
		else if (i == histogram.lowPercentIndex) {
			final double w = dx / 2;

			g.setColor(appearance.lowPercentColor);
			frame.setFrame(x, bgh - h, w, h);
			g.fill(frame);

			g.setColor(i == histogram.highPercentIndex ? appearance.highPercentColor : appearance.pdfColor);
			frame.setFrame(x + w, bgh - h, w, h);
			g.fill(frame);

			return;
		} else if (histogram.lowPercentIndex < i && i < histogram.highPercentIndex)
			color = appearance.pdfColor;
		else if (i == histogram.highPercentIndex) {
			final double w = dx / 2;

			g.setColor(appearance.pdfColor);
			frame.setFrame(x, bgh - h, w, h);
			g.fill(frame);

			g.setColor(appearance.highPercentColor);
			frame.setFrame(x + w, bgh - h, w, h);
			g.fill(frame);

			return;
		} else
			color = appearance.highPercentColor;

		g.setColor(color);
		frame.setFrame(x, bgh - h, dx, h);
		g.fill(frame);

		if (darkened) {
			g.setColor(whiteSmokeColor);
			g.setStroke(ShapeGeometry.selectionStroke());
			g.draw(frame);
		}
	}

	/**
	 * Draws a small six-bar glyph whose outer bars take the low and high percentile colors only
	 * when both CDF and percentiles are enabled; otherwise every bar uses the PDF color.
	 */
	@Override
	final protected void drawLegendItem(Graphics2D g, int idx) {
		final HistogramData histogram = histograms.get(idx);
		final Appearance appearance = appearances.get(idx);
		final Color c = histogram.cdfEnabled && histogram.percentilesEnabled ? appearance.lowPercentColor : appearance.pdfColor;

		g.setColor(c);
		g.fillRect(5, 10, 2, 4);

		g.setColor(appearance.pdfColor);
		g.fillRect(7, 7, 2, 7);
		g.fillRect(9, 5, 2, 9);
		g.fillRect(11, 6, 2, 8);
		g.fillRect(13, 8, 2, 6);

		g.setColor(histogram.cdfEnabled && histogram.percentilesEnabled ? appearance.highPercentColor : appearance.pdfColor);
		g.fillRect(15, 10, 2, 4);
	}

	/**
	 * Per-series colors and CDF stroke; the same stroke also draws the mean line.
	 */
	public static class Appearance extends PropertyMapItem implements Serializable {
		private static final long serialVersionUID = 1284306480267868680L;

		Color lowPercentColor;

		Color highPercentColor;

		Color pdfColor;

		Color cdfColor;

		/**
		 * BasicStroke is not serializable, so the stroke is transient; writeObject stores its
		 * width and readObject rebuilds it.
		 */
		transient BasicStroke cdfStroke;

		Color meanColor;

		public Appearance(Color lowPercentColor, Color highPercentColor, Color pdfColor, Color cdfColor, float cdfLineWidth, Color meanColor) {
			this.lowPercentColor = lowPercentColor;
			this.highPercentColor = highPercentColor;
			this.pdfColor = pdfColor;
			this.cdfColor = cdfColor;
			this.cdfStroke = new BasicStroke(cdfLineWidth);
			this.meanColor = meanColor;
		}

		/**
		 * These strings are the snapshot map keys; readProperties requires all of them, so
		 * renaming one makes maps written with the old key fail as missing a property.
		 */
		final private static String lowPercentColorKey = "Low percent color";

		final private static String highPercentColorKey = "High percent color";

		final private static String pdfColorKey = "PDF color";

		final private static String cdfColorKey = "CDF color";

		final private static String cdfLineWidthKey = "CDF line width";

		final private static String meanColorKey = "Mean color";

		@Override
		final protected void writeProperties(Map<String, String> properties) {
			properties.put(lowPercentColorKey, SnapshotFileIO.formatColor(lowPercentColor));
			properties.put(highPercentColorKey, SnapshotFileIO.formatColor(highPercentColor));
			properties.put(pdfColorKey, SnapshotFileIO.formatColor(pdfColor));
			properties.put(cdfColorKey, SnapshotFileIO.formatColor(cdfColor));
			properties.put(cdfLineWidthKey, SnapshotFileIO.formatDouble(cdfStroke.getLineWidth()));
			properties.put(meanColorKey, SnapshotFileIO.formatColor(meanColor));
		}

		/**
		 * Reads all six properties, throwing at the first missing key, and rebuilds the stroke
		 * from the stored width; any failure, checked or not, is rethrown unchanged through
		 * sneakyThrow.
		 */
		@Override
		final protected void readProperties(Map<String, String> properties) {
			try {
				String value;

				if ((value = properties.get(lowPercentColorKey)) == null)
					throw missingProperty(lowPercentColorKey);
				lowPercentColor = SnapshotFileIO.parseColor(value);

				if ((value = properties.get(highPercentColorKey)) == null)
					throw missingProperty(highPercentColorKey);
				highPercentColor = SnapshotFileIO.parseColor(value);

				if ((value = properties.get(pdfColorKey)) == null)
					throw missingProperty(pdfColorKey);
				pdfColor = SnapshotFileIO.parseColor(value);

				if ((value = properties.get(cdfColorKey)) == null)
					throw missingProperty(cdfColorKey);
				cdfColor = SnapshotFileIO.parseColor(value);

				if ((value = properties.get(cdfLineWidthKey)) == null)
					throw missingProperty(cdfLineWidthKey);
				cdfStroke = new BasicStroke((float) SnapshotFileIO.parseDouble(value));

				if ((value = properties.get(meanColorKey)) == null)
					throw missingProperty(meanColorKey);
				meanColor = SnapshotFileIO.parseColor(value);
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		}

		/**
		 * Writes the color fields, then the stroke width as a float; readObject must read them
		 * back in this same order.
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {
			stream.defaultWriteObject();
			stream.writeFloat(cdfStroke.getLineWidth());
		}

		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
			float lineWidth = stream.readFloat();
			cdfStroke = new BasicStroke(lineWidth);
		}

		// rethrows any throwable, checked ones included, without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Restores the default fields and recreates the transient scratch rectangle, which would
	 * otherwise be null when painting.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		frame = new Rectangle2D.Double();
	}
}
