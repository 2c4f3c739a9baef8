package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Pie chart for a one-dimensional data.
 *
 * @see StackChart
 * @see Chart1DSum
 * @see Plot
 */
public class PieChart extends Chart1DSum {
	// Serialization.
	private static final long serialVersionUID = 2375309794965686239L;

	/* Transient members. */
	private transient Arc2D.Double sliceArc = new Arc2D.Double();

	public PieChart(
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
	}

	public PieChart(Presentable pParent, int xIndex, int yIndex) {
		super(pParent, xIndex, yIndex);
	}

	/**
	 * Inherits the correspondent method from the base class.
	 * In addition, updates percentages according to the
	 * values of the items.
	 */
	@Override
	public void refresh() {
		// Percentages must be current before the base refresh triggers painting.
		updatePercentages();
		super.refresh();
	}

	/* Paints the content specific for the current chart object (inherited implementation). */
	@Override
	protected final void drawBackground(final Graphics2D pG2d, final int pWidth, final int pHeight) {
		if (items.size() > 0 && total > 0) {
			double angleStart = 0;
			double angle;

			for (int i = 0; i < items.size(); ++i) {
				angle = 2 * Math.PI * percentages.get(i);
				// Arc2D angles are in degrees, counterclockwise from 3 o'clock. Starting at 90
				// with a negative extent draws slices clockwise from 12 o'clock.
				sliceArc.setArc(0, 0, pWidth, pHeight, 90 - Math.toDegrees(angleStart), -Math.toDegrees(angle), Arc2D.PIE);
				// When there is a selection, slices that are not selected are greyed out; all
				// others keep their own color.
				if (isSelected(i) || !hasSelection()) {
					pG2d.setColor(colors.get(i));
					pG2d.fill(sliceArc);
				}
				else {
					pG2d.setColor(gainsboroColor);
					pG2d.fill(sliceArc);
					pG2d.setColor(whiteSmokeColor);
					pG2d.setStroke(ShapeGeometry.defaultStroke());
					pG2d.draw(sliceArc);
				}

				angleStart += angle;
			}
		}
		else if (properties.picBackgroundColor != null) {
			pG2d.setColor(properties.picBackgroundColor);
			pG2d.fillOval(0, 0, pWidth - 1, pHeight - 1);
		}
	}

	// Deserialization.
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The transient arc is not serialized and must be recreated.
		sliceArc = new Arc2D.Double();
	}
}
