/*
 * Charts one or more two-dimensional histograms as heat maps on a shared x and y range, keeping
 * the data series, their Appearance shade ramps and Chart's titles aligned by index. initLayout
 * recomputes the combined extents and passes them to the optional grid scales when series are set
 * up, added or detached. drawBackground fills each non-empty cell with a shade from the series'
 * ramp, chosen by the cell count relative to maxCounts for its column or, with envelopes on, by
 * which envelope quantile band of the column the cell falls in.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart that displays two-dimensional histograms as heat maps.
 */
public class Histogram2D extends Chart {
	private static final long serialVersionUID = 1021799467860292723L;

	/**
	 * A list to {@link Histogram2DData} objects which constitute the displayed data
	 */
	private List<Histogram2DData> histograms;

	/**
	 * A list of {@link Histogram2D.Appearance} objects specifying the appearance of each data series in the list.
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
	 * The bottom end of the y axis
	 */
	private double yMin;

	/**
	 * The top end of the y axis
	 */
	private double yMax;

	/**
	 * Horizontal grid scale; created when gridPositionX is non-zero.
	 */
	private ScaleBase gridX;

	/**
	 * Vertical grid scale; created when gridPositionY is non-zero.
	 */
	private ScaleBase gridY;

	/**
	 * The given lists are used directly, not copied; a null hs starts both lists empty and ignores
	 * opts.
	 */
	public Histogram2D(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color borderColor,
			int horMargin, int verMargin, int picWidth, int picHeight, Color picBgColor, Color picBrdColor, Color legendTextColor, int legendSize,
			int legendPos, int horGridAppearance, int verGridAppearance, Color gridColor1, Color gridColor2, boolean drawEnvelopes,
			List<Histogram2DData> hs, List<String> legends, List<Appearance> opts) {
		super(owner, clickable, x, y, width, height, backgroundColor, borderColor, horMargin, verMargin, picWidth, picHeight, picBgColor, picBrdColor,
				legendTextColor, legendSize, legendPos, legends);

		properties.gridPositionX = horGridAppearance;
		properties.gridPositionY = verGridAppearance;
		properties.gridLineColor = gridColor1;
		properties.gridTextColor = gridColor2;

		properties.drawEnvelopes = drawEnvelopes;

		if (hs == null) {
			this.histograms = new ArrayList<Histogram2DData>();
			this.appearances = new ArrayList<Appearance>();
		} else {
			this.histograms = hs;
			this.appearances = opts;
		}

		initHistograms();
	}

	public Histogram2D(Presentable owner, int xIndex, int yIndex) {
		super(owner, xIndex, yIndex);

		// The series and appearances come from the owner, for the shape at these indices.
		histograms = owner.getShapeChartHistograms2D(xIndex, yIndex);
		appearances = owner.getShapeChartHistogram2DOptions(xIndex, yIndex);

		initHistograms();
	}

	/**
	 * Adds new heat map to plot
	 * 
	 * @param histogram
	 * @param name
	 * @param color
	 */
	public void addHistogram2D(Histogram2DData histogram, String name, Color color) {
		histograms.add(histogram);
		titles.add(name);
		appearances.add(new Appearance(color));
		addLegendItem(name);
		
		// Extents are recomputed on each change to the series list, as this class has no refresh
		// override to do it.
		initLayout();
		
		refreshIfIdle();
	}

	/**
	 * Keeps appearances aligned with the series the base class removed and recomputes the extents
	 * without it.
	 */
	@Override
	final protected int detachItem(ChartItem item) {
		int idx;
		if ((idx = super.detachItem(item)) >= 0) {
			appearances.remove(idx);

			initLayout();
		}
		return idx;
	}

	/**
	 * Returns the base color of the appearance, or null where the list holds a null entry.
	 */
	public Color getColor(int idx) {
		final Appearance opt = appearances.get(idx);
		if (opt != null)
			return opt.color;
		else
			return null;
	}

	/**
	 * Rejects null series and size mismatches, shares the series list as the chart's items, builds
	 * grids only for axes not set to GRID_NONE, and computes the initial extents.
	 */
	private void initHistograms() {
		for (Object item : histograms)
			if (item == null)
				throw new RuntimeException(Messages.HISTOGRAM_2D_NULL_ITEM);

		if (titles.size() != histograms.size() || appearances.size() != histograms.size())
			throw new RuntimeException(Messages.HISTOGRAM_2D_SIZE_MISMATCH);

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
		}

		for (int i = 0; i < histograms.size(); i++)
			addLegendItem(titles.get(i));
		
		initLayout();
	}

	/**
	 * Unions the x and y spans of all series. Example: x 0..10, y 0..5 and x 2..20, y -1..3 give x
	 * 0..20 and y -1..5. With no series it returns early, leaving the previous extents and grid
	 * ranges in place.
	 */
	private void initLayout() {
		if (histograms.size() == 0)
			return;

		xMin = Double.POSITIVE_INFINITY;
		xMax = Double.NEGATIVE_INFINITY;
		yMin = Double.POSITIVE_INFINITY;
		yMax = Double.NEGATIVE_INFINITY;

		for (Histogram2DData histogram : histograms) {
			if (histogram.getXMin() < xMin)
				xMin = histogram.getXMin();
			if (histogram.getXMax() > xMax)
				xMax = histogram.getXMax();

			if (histogram.getYMin() < yMin)
				yMin = histogram.getYMin();
			if (histogram.getYMax() > yMax)
				yMax = histogram.getYMax();
		}

		if (gridX != null)
			gridX.setRange(xMin, xMax);
		if (gridY != null)
			gridY.setRange(yMin, yMax);
	}

	@Override
	final protected void drawBackground(Graphics2D g, int bgw, int bgh) {
		super.drawBackground(g, bgw, bgh);

		if (gridX != null)
			gridX.setSize(bgw, bgh);
		if (gridY != null)
			gridY.setSize(bgw, bgh);

		if (histograms.size() > 0) {
			g.setClip(0, 0, bgw, bgh);

			final double minX = gridX == null ? xMin : gridX.getMin();
			final double maxX = gridX == null ? xMax : gridX.getMax();
			final double minY = gridY == null ? yMin : gridY.getMin();
			final double maxY = gridY == null ? yMax : gridY.getMax();

			// With a selection, unselected series are drawn dimmed first so selected ones paint
			// over them.
			if (!hasSelection()) {
				for (int i = 0; i < histograms.size(); i++)
					drawHistogram2D(g, i, false, minX, maxX, minY, maxY, bgw, bgh);
			} else {
				for (int i = 0; i < histograms.size(); i++)
					if (!isSelected(i))
						drawHistogram2D(g, i, true, minX, maxX, minY, maxY, bgw, bgh);
				for (int i = 0; i < histograms.size(); i++)
					if (isSelected(i))
						drawHistogram2D(g, i, false, minX, maxX, minY, maxY, bgw, bgh);
			}

			g.setClip(null);
		}

		if (gridX != null)
			gridX.draw(g);

		if (gridY != null)
			gridY.draw(g);
	}

	private void drawHistogram2D(Graphics2D g, int idx, boolean darkened, double minX, double maxX, double minY, double maxY, int bgw, int bgh) {
		final Histogram2DData histogram = histograms.get(idx);
		final Appearance appearance = appearances.get(idx);

		final double histoStartX = (histogram.getXMin() - minX) / (maxX - minX) * bgw;
		final double histoW = (histogram.getXMax() - histogram.getXMin()) / (maxX - minX) * bgw;

		// histoStartY is the pixel row of the series' bottom edge, since pixel y grows downward.
		// Example: y 0..10 in a chart range 0..20 with bgh 200 gives histoStartY 200 and histoH
		// 100; with 5 y intervals each cell is 20 high and row yi is filled from y 180 - 20*yi.
		final double histoStartY = (1 - (histogram.getYMin() - minY) / (maxY - minY)) * bgh;
		final double histoH = (histogram.getYMax() - histogram.getYMin()) / (maxY - minY) * bgh;

		final double w = histoW / histogram.getNumberOfXIntervals();
		final double h = histoH / histogram.getNumberOfYIntervals();

		for (int xi = 0; xi < histogram.getNumberOfXIntervals(); xi++) {
			final int count = histogram.count(xi);
			if (count == 0)
				continue;

			// maxEnvelopeIndex starts at the envelope count in each column and carries upward from
			// cell to cell; the shade fraction is (n - index) / n, so the column starts at 0, the
			// faintest shade.
			final int numberOfEnvelopes = histogram.envelopes.length;
			int maxEnvelopeIndex = numberOfEnvelopes;

			for (int yi = 0; yi < histogram.getNumberOfYIntervals(); yi++) {
				final int prevEnvelopePdfHits = histogram.cellCounts[xi][yi];
				final int envelopePdfHits = histogram.cumulativeCounts[xi][yi];

				Color c;

				if (properties.drawEnvelopes) {
					// Cells with no hits at or below them, and empty cells above all of the
					// column's hits, are left unpainted.
					if (envelopePdfHits == 0 || (envelopePdfHits == count && prevEnvelopePdfHits == 0))
						continue;

					if (!darkened) {
						// The cell covers the column's quantile span from the hits below it over
						// the column total up to the hits through it over the total.
						final double envelopeLowerHitRatio = (double) (envelopePdfHits - prevEnvelopePdfHits) / count;
						final double envelopeUpperHitRatio = (double) envelopePdfHits / count;

						c = appearance.colorAt((double) (numberOfEnvelopes - maxEnvelopeIndex) / numberOfEnvelopes);

						// A lower quantile (1 - e) / 2 inside the cell sets the shade to that
						// envelope, the smallest matching k winning; the next loop moves
						// maxEnvelopeIndex past the largest k whose upper quantile (1 + e) / 2
						// lies inside, shading the cells above. Example with n 2, e 0.5 and 0.9: a
						// cell spanning 0.2..0.3 holds 0.25, so k 0 gives fraction 1 and
						// colors[19]; after a cell spanning 0.7..0.8, which holds 0.75, cells
						// above get fraction 0.5 and colors[10].
						for (int k = numberOfEnvelopes - 1; k >= 0; k--) {
							final double t = (1 - histogram.envelopes[k]) / 2;

							if (envelopeLowerHitRatio <= t && t <= envelopeUpperHitRatio)
								c = appearance.colorAt((double) (numberOfEnvelopes - (maxEnvelopeIndex = k)) / numberOfEnvelopes);
						}

						for (int k = 0; k < numberOfEnvelopes; k++) {
							final double t = (1 + histogram.envelopes[k]) / 2;

							if (envelopeLowerHitRatio <= t && t <= envelopeUpperHitRatio)
								maxEnvelopeIndex = k + 1;
						}
					} else
						c = gainsboroColor;
				} else {
					// Without envelopes the shade is the cell count over maxCounts[xi]: 5 hits
					// against 20 gives 0.25 and colors[5].
					if (prevEnvelopePdfHits == 0)
						continue;

					if (!darkened)
						c = appearance.colorAt((double) prevEnvelopePdfHits / histogram.maxCounts[xi]);
					else
						c = gainsboroColor;
				}

				g.setColor(c);
				// Width and height are rounded up so neighbouring cells overlap rather than leave
				// gaps from the truncated positions.
				g.fillRect((int) (histoStartX + xi * w), (int) (histoStartY - (yi + 1) * h), (int) Math.ceil(w), (int) Math.ceil(h));
			}
		}
	}

	/**
	 * The legend shows four stripes of rising opacity taken from the twenty-shade ramp.
	 */
	@Override
	final protected void drawLegendItem(Graphics2D g, int idx) {
		final Appearance appearance = appearances.get(idx);

		g.setColor(appearance.colors[4]);
		g.fillRect(5, 7, 12, 2);

		g.setColor(appearance.colors[9]);
		g.fillRect(5, 9, 12, 2);

		g.setColor(appearance.colors[12]);
		g.fillRect(5, 11, 12, 2);

		g.setColor(appearance.colors[19]);
		g.fillRect(5, 13, 12, 2);
	}

	/**
	 * Builds a ramp of twenty shades of the base color with linearly rising alpha: shade i has (i
	 * + 1) / 20 of the base alpha, so shade 0 has 5% and shade 19 the full alpha.
	 */
	public static class Appearance implements Serializable {
		private static final long serialVersionUID = 8348281538379876451L;
		Color color, colors[] = new Color[20];

		public Appearance(Color color) {
			this.color = color;
			final float r = (color.getRed()) / 255f;
			final float g = (color.getGreen()) / 255f;
			final float b = (color.getBlue()) / 255f;
			final float a = (color.getAlpha()) / 255f;

			for (int i = 0; i < colors.length; i++) {
				float coef = (float) (i + 1) / colors.length;
				colors[i] = new Color(r, g, b, coef * a);
			}
		}

		/**
		 * Truncates u times 20 to a shade index and clamps it at 19, so 0.5 gives shade 10 and 1.0
		 * gives shade 19.
		 */
		final Color colorAt(double u) {
			return colors[Math.min(colors.length - 1, (int) (u * colors.length))];
		}
	}
}
