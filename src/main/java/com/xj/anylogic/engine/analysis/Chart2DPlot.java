/*
 * Adds a drawing style to each series of a two-variable chart. Each data set has an Appearance at
 * the same index in appearances, holding color, line on or off, interpolation, stroke width and
 * point marker. Constructors check that both lists have equal length, and the add and detach paths
 * keep them aligned. drawLegendItem and drawPoint render a series sample with these settings.
 * Appearance also reads and writes its settings as a string map and rebuilds its strokes after
 * Java deserialization.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PropertyMapItem;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Chart2DPlot extends Chart2D
{
	private static final long serialVersionUID = 3638272481138477394L;

	public static class Appearance extends PropertyMapItem implements Serializable
	{
		private static final long serialVersionUID = 7443426896864212118L;

		private static final String NONE_LABEL = "None";
		private static final String TRIANGLE_LABEL = "Triangle";
		private static final String SQUARE_LABEL = "Square";
		private static final String CIRCLE_LABEL = "Circle";
		private static final String POINT_STYLE_KEY = "Point style";
		private static final String INTERPOLATION_TYPE_KEY = "Interpolation type";
		private static final String STEP_LABEL = "Step";
		private static final String LINEAR_LABEL = "Linear";
		private static final String LINE_WIDTH_KEY = "Line width";
		private static final String DRAWING_LINE_KEY = "Drawing line";
		private static final String COLOR_KEY = "Color";

		Color color;
		boolean drawLine;
		int interpolation;
		/**
		 * Strokes are transient; writeObject and readObject carry their width instead.
		 */
		transient BasicStroke stroke;
		transient BasicStroke thickStroke;
		int pointStyle;

		public Appearance
		(
			Color color,
			boolean drawingLine,
			int interpolation,
			float width,
			int pointStyle
		)
		{
			super();
			this.color = color;
			this.drawLine = drawingLine;
			this.interpolation = interpolation;
			this.stroke = new BasicStroke(width);
			// The thick stroke is four times the base width: width 1.5 gives 6.
			this.thickStroke = new BasicStroke(width * 4f);
			this.pointStyle = pointStyle;
		}

		@Override
		protected final void readProperties(Map<String, String> map)
		{
			try
			{
				String str;

				// Color, drawing line, interpolation and line width are required, and a missing
				// key throws. Drawing line is true only for the text Enabled. Any interpolation
				// text other than Step, ignoring case, means linear.
				if ((str = map.get(COLOR_KEY)) == null)
				{
					throw missingProperty(COLOR_KEY);
				}
				this.color = SnapshotFileIO.parseColor(str);

				if ((str = map.get(DRAWING_LINE_KEY)) == null)
				{
					throw missingProperty(DRAWING_LINE_KEY);
				}
				this.drawLine = "Enabled".equals(SnapshotFileIO.unquote(str));

				if ((str = SnapshotFileIO.unquote(map.get(INTERPOLATION_TYPE_KEY))) == null)
				{
					throw missingProperty(INTERPOLATION_TYPE_KEY);
				}
				this.interpolation = STEP_LABEL.equalsIgnoreCase(str) ? INTERPOLATION_STEP : INTERPOLATION_LINEAR;

				if ((str = map.get(LINE_WIDTH_KEY)) == null)
				{
					throw missingProperty(LINE_WIDTH_KEY);
				}
				this.stroke = new BasicStroke((float) SnapshotFileIO.parseDouble(str));
				this.thickStroke = new BasicStroke(this.stroke.getLineWidth() * 4f);

				// The point style must name one of the four markers, ignoring case; any other
				// value is reported as a missing property.
				str = SnapshotFileIO.unquote(map.get(POINT_STYLE_KEY));
				if (CIRCLE_LABEL.equalsIgnoreCase(str))
				{
					this.pointStyle = POINT_CIRCLE;
					return;
				}
				if (SQUARE_LABEL.equalsIgnoreCase(str))
				{
					this.pointStyle = POINT_SQUARE;
					return;
				}
				if (TRIANGLE_LABEL.equalsIgnoreCase(str))
				{
					this.pointStyle = POINT_TRIANGLE;
					return;
				}
				if (NONE_LABEL.equalsIgnoreCase(str))
				{
					this.pointStyle = POINT_NONE;
					return;
				}
				throw missingProperty(POINT_STYLE_KEY);
			}
			catch (Throwable t)
			{
				// Checked exceptions from parsing leave through sneakyThrow, so the overriding
				// method needs no throws clause.
				throw sneakyThrow(t);
			}
		}

		@Override
		protected final void writeProperties(Map<String, String> map)
		{
			map.put(COLOR_KEY, SnapshotFileIO.formatColor(color));
			map.put(DRAWING_LINE_KEY, quote(drawLine ? "Enabled" : "Disabled"));
			map.put(INTERPOLATION_TYPE_KEY, quote(interpolation == INTERPOLATION_STEP ? STEP_LABEL : LINEAR_LABEL));
			map.put(LINE_WIDTH_KEY, SnapshotFileIO.formatDouble(stroke.getLineWidth()));
			String ps;
			switch (pointStyle)
			{
				// An unknown pointStyle is written as None, so reading it back gives POINT_NONE.
				default:
				case POINT_NONE:
					ps = NONE_LABEL;
					break;
				case POINT_CIRCLE:
					ps = CIRCLE_LABEL;
					break;
				case POINT_TRIANGLE:
					ps = TRIANGLE_LABEL;
					break;
				case POINT_SQUARE:
					ps = SQUARE_LABEL;
					break;
			}
			map.put(POINT_STYLE_KEY, quote(ps));
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.defaultWriteObject();
			// The width follows the default fields in the stream, and readObject reads it back in
			// that same order.
			out.writeFloat(stroke.getLineWidth());
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			float f = in.readFloat();
			stroke = new BasicStroke(f);
			thickStroke = new BasicStroke(f * 4f);
		}

		// Rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
		{
			throw (T) t;
		}
	}

	protected List<Appearance> appearances;

	/**
	 * Initializes chart instance
	 */
	public Chart2DPlot
	(
		Presentable owner,
		boolean clickable,
		int x,
		int y,
		int width,
		int height,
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
		int scaleTypeY,
		double minimumY,
		double maximumY,
		int gridPositionX,
		int gridPositionY,
		Color gridLineColor,
		Color gridTextColor,
		List<DataSet> dataSets,
		List<String> labels,
		List<Appearance> appearances
	)
	{
		super
		(
				owner,
				clickable,
				x,
				y,
				width,
				height,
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
				minimumY,
				maximumY,
				gridPositionX,
				gridPositionY,
				gridLineColor,
				gridTextColor,
				dataSets,
				labels
		);
		if (appearances == null)
		{
			this.appearances = new ArrayList<Appearance>();
		}
		else
		{
			this.appearances = appearances;
		}
		// This is this class's own check, not Chart2D's private method of the same name: there
		// must be one appearance per data set.
		initDataSets();
	}

	public Chart2DPlot(Presentable owner, final int xIndex, final int yIndex)
	{
		super(owner, xIndex, yIndex);
		appearances = owner.getShapeChartDataPlotOptions(xIndex, yIndex);
		initDataSets();
	}

	public void addDataSet(DataSet dataSet, String label, Color color, boolean drawingLine, int interpolation, float width, int pointStyle)
	{
		addDataSet(dataSet, label, new Appearance(color, drawingLine, interpolation, width, pointStyle));
	}

	public void addDataSet(DataSet dataSet, String label, Appearance appearance)
	{
		// Appearance is added before the data set so both lists have equal length when
		// refreshIfIdle runs.
		appearances.add(appearance);
		super.addDataSet(dataSet, label);
		refreshIfIdle();
	}

	@Override
	public void addDataSet(DataSet dataSet, String label)
	{
		// Defaults: royal blue, line drawn, linear interpolation, width 1, no markers.
		addDataSet(dataSet, label, UtilitiesColor.royalBlue, true, INTERPOLATION_LINEAR, 1.0f, POINT_NONE);
	}

	public void addDataSet(DataSet dataSet)
	{
		addDataSet(dataSet, Messages.defaultDataSetTitle, UtilitiesColor.royalBlue, true, INTERPOLATION_LINEAR, 1.0f, POINT_NONE);
	}

	/**
	 * Sets fixed vertical scale for Y axis
	 *
	 * @param minimumY  Minimum value for Y axis
	 * @param maximumY  Maximum value for Y axis
	 */
	public void setFixedVerticalScale(double minimumY, double maximumY)
	{
		// Switches Y scaling to fixed; no redraw is requested here.
		properties.scaleTypeY = SCALE_FIXED;
		properties.minimumY = minimumY;
		properties.maximumY = maximumY;
	}

	@Override
	protected final int detachItem(ChartItem item)
	{
		// A non-negative index from the base class removes the appearance at the same position,
		// keeping appearances aligned with dataSets.
		int i = super.detachItem(item);

		if (i >= 0)
		{
			appearances.remove(i);
		}

		return i;
	}

	public Appearance getAppearance(int i) { return appearances.get(i); }

	private void initDataSets()
	{
		if (appearances.size() != dataSets.size())
		{
			throw new RuntimeException(Messages.appearanceCountMismatch);
		}
	}

	protected static void drawPoint(Graphics2D g, int x, int y, int pointStyle)
	{
		if (pointStyle == POINT_NONE)
		{
			return;
		}

		switch (pointStyle)
		{
			case POINT_CIRCLE:
			{
				// Circle and square are 4 by 4 pixels, their top-left corner 2 pixels left of and
				// above the point.
				g.fillOval(x - 2, y - 2, 4, 4);
			}
			break;

			case POINT_SQUARE:
			{
				g.fillRect(x - 2, y - 2, 4, 4);
			}
			break;

			case POINT_TRIANGLE:
			{
				// The offset arrays are static and shared. The lock makes shift, fill and shift
				// back one step, so another call through this method never sees them shifted.
				synchronized (TRIANGLE_X_OFFSETS)
				{
					for (int i = 0; i < 3; i++)
					{
						// Shifts to absolute coordinates: a marker at (10, 20) has vertices (7,
						// 22), (10, 17) and (13, 22).
						TRIANGLE_X_OFFSETS[i] += x;
						TRIANGLE_Y_OFFSETS[i] += y;
					}

					g.fillPolygon(TRIANGLE_X_OFFSETS, TRIANGLE_Y_OFFSETS, 3);

					// Undoes the shift so the arrays hold offsets again for the next call.
					for (int i = 0; i < 3; i++)
					{
						TRIANGLE_X_OFFSETS[i] -= x;
						TRIANGLE_Y_OFFSETS[i] -= y;
					}
				}
			}
			break;
		}
	}

	private static final int[] TRIANGLE_X_OFFSETS = new int[]{-3, 0, 3};

	private static final int[] TRIANGLE_Y_OFFSETS = new int[]{2, -3, 2};

	protected static boolean isInside(int x, int y, int width, int height)
	{
		// Bounds are inclusive: a point at x = width still counts as inside.
		return x >= 0 && x <= width && y >= 0 && y <= height;
	}

	@Override
	protected final void drawLegendItem(Graphics2D g, int index)
	{
		Appearance option = appearances.get(index);
		g.setColor(option.color);
		// The legend sample is a short line at y = 10 from x 5 to 17, with markers at x 7 and 14
		// when the series uses them.
		if (option.drawLine)
		{
			g.setStroke(option.stroke);
			g.drawLine(5, 10, 17, 10);
		}
		if (option.pointStyle != POINT_NONE)
		{
			drawPoint(g, 7, 10, option.pointStyle);
			drawPoint(g, 14, 10, option.pointStyle);
		}
	}
}
