package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

/**
 * 2D scatter/line plot implementation.
 */
public class Plot extends Chart2DPlot {
	// Serialization.
	private static final long serialVersionUID = -3081404804951469020L;

	/* Editable members. */
	private double dataMinX; /* Interval between minimal and maximal */
	private double dataMaxX; /* X-coordinates of the data sets. */
	private double dataMinY; /* +/-Infinities are not taken into account. */
	private double dataMaxY;

	private ScaleBase xGrid; // Computes elements for axis-X labeling (null if axis-X labels are not needed).
	private ScaleBase yGrid; // Computes elements for axis-Y labeling (null if axis-Y labels are not needed).

	public Plot(
			Presentable pParent,
			boolean clickable,
			int pX,
			int pY,
			int pWidth,
			int pHeight,
			Color backgroundColor,
			Color borderColor,
			int marginLeft,
			int marginTop,
			int picWidth,
			int picHeight,
			Color picBgColor,
			Color picBrdColor,
			Color legendTextColor,
			int legendSize,
			int legendPos,
			int scaleTypeX,
			double pMinimumX,
			double pMaximumX,
			int scaleTypeY,
			double pMinimumY,
			double pMaximumY,
			int gridPositionX,
			int gridPositionY,
			Color gridLineColor,
			Color gridTextColor,
			List<DataSet> pDataSets,
			List<String> pLabels,
			List<Appearance> pAppearances) {
		super(pParent,
				clickable,
				pX,
				pY,
				pWidth,
				pHeight,
				backgroundColor,
				borderColor,
				marginLeft,
				marginTop,
				picWidth,
				picHeight,
				picBgColor,
				picBrdColor,
				legendTextColor,
				legendSize,
				legendPos,
				scaleTypeY,
				pMinimumY,
				pMaximumY,
				gridPositionX,
				gridPositionY,
				gridLineColor,
				gridTextColor,
				pDataSets,
				pLabels,
				pAppearances);
		properties.scaleTypeX = scaleTypeX;
		properties.minimumX = pMinimumX;
		properties.maximumX = pMaximumX;

		initDataSets();
	}

	public Plot(Presentable pParent, int xIndex, int yIndex) {
		super(pParent, xIndex, yIndex);

		initDataSets();
	}

	/**
	 * Sets fixed X-boundaries for the plot. In this mode, the range
	 * is always equal to the value passed, independently of the
	 * coordinates data. If some data
	 * points are outside the [min, max] interval, they are just
	 * not visible on the chart.
	 *
	 * @param pMinimumX X coordinate minimal value.
	 * @param pMaximumX X coordinate maximal value. Must be greater
	 * than min.
	 */
	public void setFixedHorizontalScale(final double pMinimumX, final double pMaximumX) {
		properties.scaleTypeX = SCALE_FIXED;
		properties.minimumX = pMinimumX;
		properties.maximumX = pMaximumX;

		initDataSets();
		invalidateCache();
	}

	/**
	 * Sets fixed Y-boundaries for the plot. In this mode, the range
	 * is always equal to the value passed, independently of the
	 * coordinates data. If some data
	 * points are outside the [min, max] interval, they are just
	 * not visible on the chart.
	 *
	 * @param pMinimumY Y coordinate minimal value.
	 * @param pMaximumY Y coordinate maximal value. Must be greater
	 * than min.
	 */
	@Override
	public void setFixedVerticalScale(final double pMinimumY, final double pMaximumY) {
		super.setFixedVerticalScale(pMinimumY, pMaximumY);

		initDataSets();
		invalidateCache();
	}

	/**
	 * Inherits the correspondent method from the base class.
	 * In addition, calculates current data bounds along both axes.
	 */
	@Override
	public void refresh() {
		DataSet dataSet;
		// Bounds start inverted so that the first finite value always replaces them. If no set has
		// finite bounds, they stay at +/-infinity.
		dataMinX = Double.POSITIVE_INFINITY;
		dataMaxX = Double.NEGATIVE_INFINITY;
		dataMinY = Double.POSITIVE_INFINITY;
		dataMaxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < dataSets.size(); ++i) {
			dataSet = dataSets.get(i);
			if (dataSet.getXMin() < dataMinX && dataSet.getXMin() != Double.NEGATIVE_INFINITY) {
				dataMinX = dataSet.getXMin();
			}
			if (dataSet.getXMax() > dataMaxX && dataSet.getXMax() != Double.POSITIVE_INFINITY) {
				dataMaxX = dataSet.getXMax();
			}
			if (dataSet.getYMin() < dataMinY && dataSet.getYMin() != Double.NEGATIVE_INFINITY) {
				dataMinY = dataSet.getYMin();
			}
			if (dataSet.getYMax() > dataMaxY && dataSet.getYMax() != Double.POSITIVE_INFINITY) {
				dataMaxY = dataSet.getYMax();
			}
		}

		// Only auto-scaled axes (type 0) follow the data; fixed axes keep the range set in
		// initDataSets.
		if (xGrid != null && properties.scaleTypeX == SCALE_AUTO) {
			xGrid.setRange(dataMinX, dataMaxX);
		}
		if (yGrid != null && properties.scaleTypeY == SCALE_AUTO) {
			yGrid.setRange(dataMinY, dataMaxY);
		}

		super.refresh();
	}

	private void initDataSets() {
		// The negated comparison also rejects NaN bounds.
		if (properties.scaleTypeX == SCALE_FIXED && !(properties.minimumX < properties.maximumX)) {
			throw new RuntimeException(Messages.INVALID_FIXED_X_SCALE);
		}
		if (properties.scaleTypeY == SCALE_FIXED && !(properties.minimumY < properties.maximumY)) {
			throw new RuntimeException(Messages.INVALID_FIXED_Y_SCALE);
		}
		if (properties.gridPositionX != GRID_NONE) {
			// Recreated on every call, so a changed scale type or range takes effect.
			xGrid =
					new ScaleBase(
							EAST,
							properties.scaleTypeX != SCALE_AUTO,
							properties.scaleTypeX == SCALE_FIXED,
							properties.gridPositionX,
							ShapeGeometry.defaultFont(),
							properties.gridLineColor,
							properties.gridTextColor,
							true);
			// Initial size from the settings; drawBackground resizes it to the actual drawing area.
			xGrid.setSize(properties.picWidth, properties.picHeight);
			switch (properties.scaleTypeX) {
			case SCALE_AUTO:
				break; // No range initialization for auto-scale.
			case SCALE_FIXED:
				xGrid.setRange(properties.minimumX, properties.maximumX);
				break;
			default:
				throw new RuntimeException(String.format(Messages.UNKNOWN_X_SCALE_TYPE, properties.scaleTypeX));
			}
		}
		if (properties.gridPositionY != GRID_NONE) {
			yGrid =
					new ScaleBase(
							NORTH,
							properties.scaleTypeY != SCALE_AUTO,
							properties.scaleTypeY == SCALE_FIXED,
							properties.gridPositionY,
							ShapeGeometry.defaultFont(),
							properties.gridLineColor,
							properties.gridTextColor,
							true);
			yGrid.setSize(properties.picWidth, properties.picHeight);
			switch (properties.scaleTypeY) {
			case SCALE_AUTO:
				break; // No range initialization for auto-scale.
			case SCALE_FIXED:
				yGrid.setRange(properties.minimumY, properties.maximumY);
				break;
			default:
				throw new RuntimeException(String.format(Messages.UNKNOWN_Y_SCALE_TYPE, properties.scaleTypeY));
			}
		}
	}

	/* Paints the content specific for the current chart object (inherited implementation). */
	@Override
	protected final void drawBackground(final Graphics2D pG2d, final int pWidth, final int pHeight) {
		super.drawBackground(pG2d, pWidth, pHeight);

		if (xGrid != null) {
			xGrid.setSize(pWidth, pHeight);
		}
		if (yGrid != null) {
			yGrid.setSize(pWidth, pHeight);
		}
		if (dataSets.size() > 0) {
			// Clipped to the plot area, so points outside a fixed range are cut off. The clip is
			// removed again after the series are drawn.
			pG2d.setClip(0, 0, pWidth, pHeight);
			double min, max, minY, maxY, xRange, yRange;

			switch (properties.scaleTypeX) {
			case SCALE_AUTO:
				min = xGrid == null ? dataMinX : xGrid.getMin();
				max = xGrid == null ? dataMaxX : xGrid.getMax();
				break;
			case SCALE_FIXED:
				min = properties.minimumX;
				max = properties.maximumX;
				break;
			default:
				// An unknown scale type gives a zero range.
				min = 0;
				max = 0;
			}
			switch (properties.scaleTypeY) {
			case SCALE_AUTO:
				minY = yGrid == null ? dataMinY : yGrid.getMin();
				maxY = yGrid == null ? dataMaxY : yGrid.getMax();
				break;
			case SCALE_FIXED:
				minY = properties.minimumY;
				maxY = properties.maximumY;
				break;
			default:
				minY = 0;
				maxY = 0;
			}

			xRange = max - min;
			yRange = maxY - minY;
			// With a selection, unselected series are drawn greyed out first, and selected
			// series are drawn over them in their own colors.
			if (!hasSelection()) {
				for (int i = 0; i < dataSets.size(); ++i) {
					drawSeries(pG2d, i, false, min, xRange, minY, yRange, pWidth, pHeight);
				}
			}
			else {
				for (int i = 0; i < dataSets.size(); ++i) {
					if (!isSelected(i)) {
						drawSeries(pG2d, i, true, min, xRange, minY, yRange, pWidth, pHeight);
					}
				}
				for (int i = 0; i < dataSets.size(); ++i) {
					if (isSelected(i)) {
						drawSeries(pG2d, i, false, min, xRange, minY, yRange, pWidth, pHeight);
					}
				}
			}

			pG2d.setClip(null);
		}

		if (xGrid != null) {
			xGrid.draw(pG2d);
		}
		if (yGrid != null) {
			yGrid.draw(pG2d);
		}
	}

	private void drawSeries(
			final Graphics2D pG2d,
			final int pIndex,
			final boolean pDarkened,
			final double pMinX,
			final double pXRange,
			final double pMinY,
			final double pYRange,
			final int pWidth,
			final int pHeight) {
		final DataSet dataSet = dataSets.get(pIndex);
		final Appearance appearance = appearances.get(pIndex);
		int dots = dataSet.size();
		if (dots == 0) {
			return; // No points to draw.
		}

		pG2d.setColor(pDarkened ? gainsboroColor : appearance.color);
		pG2d.setStroke(appearance.stroke);

		int last = dots - 1;
		int i; // Current point index.
		int xPrev, yPrev, xCurr, yCurr;
		// For the starting point.
		i = 0;
		// Maps data to pixels, with y flipped so larger values are higher. For example, min 0,
		// range 10 and width 200 put x = 5 at pixel 100.
		xPrev = (int)((dataSet.getX(0) - pMinX) / pXRange * pWidth);
		yPrev = (int)(pHeight - (dataSet.getY(0) - pMinY) / pYRange * pHeight);
		if (appearance.pointStyle != POINT_NONE && isInside(xPrev, yPrev, pWidth, pHeight)) {
			drawPoint(pG2d, xPrev, yPrev, appearance.pointStyle);
		}

		for (int j = 0; j < last; ++j) {
			++i; // 'xCurr' and 'yCurr' hold current point coordinates.
			xCurr = (int)((dataSet.getX(i) - pMinX) / pXRange * pWidth);
			yCurr = (int)(pHeight - (dataSet.getY(i) - pMinY) / pYRange * pHeight);
			// Consecutive points that fall on the same pixel are skipped.
			if (xCurr != xPrev || yCurr != yPrev) {
				// A segment is drawn if either end is inside, so lines leaving or entering the
				// area still show up to the clip edge.
				if (appearance.drawLine && (isInside(xPrev, yPrev, pWidth, pHeight) || isInside(xCurr, yCurr, pWidth, pHeight))) {
					if (appearance.interpolation == INTERPOLATION_LINEAR) {
						pG2d.drawLine(xPrev, yPrev, xCurr, yCurr);
					}
					else {
						// Step interpolation: horizontal at the previous y, then vertical to the
						// new y.
						pG2d.drawLine(xPrev, yPrev, xCurr, yPrev);
						pG2d.drawLine(xCurr, yPrev, xCurr, yCurr);
					}
				}
				if (appearance.pointStyle != POINT_NONE && isInside(xCurr, yCurr, pWidth, pHeight)) {
					drawPoint(pG2d, xCurr, yCurr, appearance.pointStyle);
				}
			}

			// Updated for skipped points too, with the same values, so the state stays consistent.
			xPrev = xCurr;
			yPrev = yCurr;
		}
	}
}
