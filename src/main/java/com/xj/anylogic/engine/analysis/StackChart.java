package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.ListIterator;

/**
 * Stacked, or total, bar chart representation for a number
 * of data series.
 *
 * @see PieChart
 * @see Chart1DSum
 * @see Plot
 */
public class StackChart extends Chart1DSum {
	// Serialization.
	private static final long serialVersionUID = -3894497970184958190L;

	/* Transient members. */
	private transient Rectangle2D.Double barRect = new Rectangle2D.Double();

	private ScaleBase grid; // Computes elements for axis labeling (null if axis labels are not needed).

	public StackChart(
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
			int pBarDirection,
			int scaleTypeX,
			double pMaximumX,
			double pRelativeBarWidth,
			int pGridPositionX,
			Color pGridLineColor,
			Color pGridTextColor,
			List<DataItem> pItems,
			List<String> pLabels,
			List<Color> pColors) {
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
				pItems,
				pLabels,
				pColors);
		properties.barDirection = pBarDirection;
		properties.scaleTypeX = scaleTypeX;
		properties.maximumX = pMaximumX;
		properties.relativeBarWidth = pRelativeBarWidth;
		properties.gridPositionX = pGridPositionX;
		properties.gridLineColor = pGridLineColor;
		properties.gridTextColor = pGridTextColor;

		initWeights();
	}

	public StackChart(Presentable pParent, int xIndex, int yIndex) {
		super(pParent, xIndex, yIndex);

		initWeights();
	}

	/**
	 * Sets fixed bound for the range scale. In this mode, the
	 * scale maximum is always equal to the value passed, independently of the
	 * data set. Data beyond the bound is not visible on the chart.
	 *
	 * @param pMaximumX scale maximal value.
	 */
	public void setFixedScale(final double pMaximumX) {
		properties.scaleTypeX = SCALE_FIXED;
		properties.maximumX = pMaximumX;

		initWeights();
		invalidateCache();
	}

	/**
	 * Inherits the correspondent method from the base class.
	 * In addition, updates percentages according to the
	 * values of the items.
	 */
	@Override
	public void refresh() {
		updatePercentages();
		if (grid != null && properties.scaleTypeX == SCALE_AUTO) {
			// The auto scale always starts at zero and ends at the sum of the values.
			grid.setRange(0, total);
		}

		super.refresh();
	}

	private void initWeights() {
		// The negated comparison also rejects NaN; a negative maximum fails.
		if (!(properties.maximumX >= 0)) {
			throw new RuntimeException(String.format(Messages.INVALID_MAXIMUM_X, properties.maximumX));
		}
		if (properties.gridPositionX != GRID_NONE) {
			grid =
					new ScaleBase(
							properties.barDirection,
							properties.scaleTypeX != SCALE_AUTO,
							properties.scaleTypeX == SCALE_FIXED,
							properties.gridPositionX,
							ShapeGeometry.defaultFont(),
							properties.gridLineColor,
							properties.gridTextColor,
							true);
			grid.setSize(properties.picWidth, properties.picHeight);
			switch (properties.scaleTypeX) {
			case SCALE_AUTO:
				break; // No range initialization for auto-scale.
			case SCALE_FIXED:
				grid.setRange(0, properties.maximumX);
				break;
			case SCALE_100_PERCENT:
				// Percent mode uses a fixed 0 to 100 range labeled with a percent sign.
				grid.setFormat("#'%'");
				grid.setRange(0, 100);
				break;
			default:
				throw new RuntimeException(String.format(Messages.UNKNOWN_SCALE_TYPE, properties.scaleTypeX));
			}
		}
	}

	/* Paints the content specific for the current chart object (inherited implementation). */
	@Override
	protected final void drawBackground(final Graphics2D pG2d, final int pWidth, final int pHeight) {
		super.drawBackground(pG2d, pWidth, pHeight);

		if (grid != null) {
			grid.setSize(pWidth, pHeight);
		}
		if (items.size() > 0 && total > 0) {
			pG2d.setClip(0, 0, pWidth, pHeight);
			double min;
			double barWeight; // Bar thickness across the stacking direction.
			ListIterator<DataItem> itemsItr = dataItems.listIterator();

			// Directions 1 and 4 stack along the height; all others stack along the width.
			if (properties.barDirection == NORTH || properties.barDirection == SOUTH) {
				barWeight = pWidth * properties.relativeBarWidth;
				// Centers the bar across its thickness. For example, width 100 and relative width
				// 0.4 give a 40-pixel bar starting at 30.
				min = (pWidth - barWeight) / 2; // Top left X for the bars (cut pixels from the left).
			}
			else {
				barWeight = pHeight * properties.relativeBarWidth;
				min = (pHeight - barWeight) / 2; // Top left Y for the bars (cut pixels from the top).
			}

			double runningSum = 0; // Starting offset for the first stack rectangle.
			int index = 0;
			while (itemsItr.hasNext()) {
				final double value = itemsItr.next().getValue();
				double length = properties.barDirection == NORTH || properties.barDirection == SOUTH ? pHeight : pWidth;
				switch (properties.scaleTypeX) {
				case SCALE_AUTO:
					// In auto mode the scale maximum from the grid, which may be rounded above
					// total, is used so the bars match the labels.
					length *= value / (grid == null ? total : grid.getMax());
					break;
				case SCALE_FIXED:
					length *= value / properties.maximumX;
					break;
				case SCALE_100_PERCENT:
					// In percent mode each segment is its share of the full length.
					length *= percentages.get(index);
					break;
				}

				// Direction 1 stacks downward from the top, 4 upward from the bottom, 3 rightward
				// from the left and 2 leftward from the right.
				switch (properties.barDirection) {
				case SOUTH:
					// Stretched along or against Y axis.
					barRect.setRect(min, runningSum, barWeight, length);
					break;
				case WEST:
					barRect.setRect(pWidth - runningSum - length, min, length, barWeight);
					break;
				case EAST:
					barRect.setRect(runningSum, min, length, barWeight);
					break;
				case NORTH:
					barRect.setRect(min, pHeight - runningSum - length, barWeight, length);
					break;
				default:
					throw new RuntimeException(String.format(Messages.UNKNOWN_BAR_DIRECTION, properties.barDirection));
				}
				if (isSelected(index) || !hasSelection()) {
					pG2d.setColor(colors.get(index));
					pG2d.fill(barRect);
				}
				else {
					pG2d.setColor(gainsboroColor);
					pG2d.fill(barRect);
					pG2d.setColor(whiteSmokeColor);
					pG2d.setStroke(ShapeGeometry.defaultStroke());
					pG2d.draw(barRect);
				}

				// Each segment starts where the previous one ended.
				runningSum += length;
				++index;
			}

			pG2d.setClip(null);
		}

		if (grid != null) {
			grid.draw(pG2d);
		}
	}

	// Deserialization.
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The transient rectangle is not serialized and must be recreated.
		barRect = new Rectangle2D.Double();
	}
}
