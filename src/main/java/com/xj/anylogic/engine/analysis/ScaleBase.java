/*
 * Works out and draws one chart axis: grid lines, tick marks and numeric labels for a value range
 * spread over a pixel area. setRange and setSize store their inputs and call computeTicks, which
 * picks a round tick step and the first and last tick values. draw then turns each tick value into
 * a fraction of the axis span and hands it to drawLabelAt, which places the line and label for the
 * axis position. The setters, reset and draw synchronize on the instance, so ticks cannot change
 * during a draw.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class ScaleBase implements Serializable {

	private static final long serialVersionUID = 6104180726731539925L;

	private final int position;
	private final boolean fixedRange;
	private final boolean showEndLabels;
	private final int labelSide;
	final Font font;
	private final Color tickColor;
	private final Color lineColor;
	private final boolean dashed;

	int width;
	int height;
	double minValue;
	double maxValue;
	/**
	 * Tick bounds; in fixed-range mode they are rounded inward and can cross, leaving minTick
	 * above maxTick when no step multiple lies in the range.
	 */
	double minTick = -1;
	double maxTick = 1;
	double tickStep = 1;

	private static final BasicStroke solidStroke = new BasicStroke();
	private static final BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND,
		BasicStroke.JOIN_MITER, 10, new float[] { 4, 3 }, 0);
	/**
	 * English symbols keep '.' as the decimal separator whatever the default locale is.
	 */
	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	private DecimalFormat format;

	/**
	 * Used to get log base 10 from the natural log.
	 */
	private static double lnTen = Math.log(10);

	ScaleBase(int position, boolean fixedRange, boolean showEndLabels, int labelSide, Font font,
		Color tickColor, Color lineColor, boolean dashed) {
		this.position = position;
		this.fixedRange = fixedRange;
		// End labels are only honoured on a fixed-range axis.
		this.showEndLabels = showEndLabels && fixedRange;
		this.labelSide = labelSide;
		this.font = font;
		if (tickColor == null) {
			this.tickColor = null;
		} else {
			// Keeps the tick colour's RGB but sets alpha to 100 of 255, so grid lines are
			// translucent.
			this.tickColor = new Color(tickColor.getRed(), tickColor.getGreen(), tickColor.getBlue(),
				100);
		}
		this.lineColor = lineColor;
		this.dashed = dashed;
		reset();
	}

	synchronized void reset() {
		minValue = 0;
		maxValue = 0;
		minTick = -1;
		maxTick = 1;
		tickStep = 1;
	}

	final synchronized void setRange(double minValue, double maxValue) {
		// NaN fails every comparison, so NaN, infinite or inverted bounds all fall back to the
		// default -1..1 ticks.
		if (!(minValue > Double.NEGATIVE_INFINITY && minValue <= maxValue
			&& maxValue < Double.POSITIVE_INFINITY)) {
			reset();
			return;
		}
		if (minValue == this.minValue && maxValue == this.maxValue) {
			return;
		}
		this.minValue = minValue;
		this.maxValue = maxValue;
		computeTicks();
	}

	final synchronized void setSize(int width, int height) {
		if (width == this.width && height == this.height) {
			return;
		}
		this.width = width;
		this.height = height;
		computeTicks();
	}

	/**
	 * A fixed-range axis spans exactly the data bounds; otherwise it spans the tick bounds rounded
	 * outward.
	 */
	final double getMin() {
		if (fixedRange) {
			return minValue;
		} else {
			return minTick;
		}
	}

	final double getMax() {
		if (fixedRange) {
			return maxValue;
		} else {
			return maxTick;
		}
	}

	final void setFormat(String newPattern) {
		format = new DecimalFormat(newPattern, symbols);
	}

	synchronized void draw(Graphics2D graphics) {
		// In fixed mode this also skips a reset (0..0) range and a range with no tick inside it.
		if (width <= 0 || height <= 0 || fixedRange && (minValue >= maxValue || minTick > maxTick)) {
			return;
		}

		setupGraphics(graphics);

		FontMetrics metrics = graphics.getFontMetrics();
		int fontHeight = metrics.getAscent();
		double min = fixedRange ? minValue : minTick;
		double range = fixedRange ? maxValue - minValue : maxTick - minTick;
		// Pixel limits that labels must stay within; unbounded until end labels narrow them.
		int start = Integer.MIN_VALUE;
		int end = Integer.MAX_VALUE;

		if (showEndLabels) {
			String minString = format == null ? Utilities.format(minValue) : format.format(minValue);
			int stringWidth = metrics.stringWidth(minString);

			// Fraction 0 is minValue's spot; the null colour means no grid line for end labels.
			drawLabelAt(graphics, 0, minString, stringWidth, fontHeight, start, end, null);

			// keep regular tick labels clear of the end label just drawn
			switch (position) {
			case Chart.SOUTH:
				start = fontHeight / 2;
				break;
			case Chart.NORTH:
				end = height - fontHeight / 2;
				break;
			case Chart.EAST:
				start = stringWidth / 2;
				break;
			case Chart.WEST:
				end = width - stringWidth / 2;
				break;
			}

			String maxString = format == null ? Utilities.format(maxValue) : format.format(maxValue);
			stringWidth = metrics.stringWidth(maxString);

			drawLabelAt(graphics, 1, maxString, stringWidth, fontHeight, start, end, null);

			// With the max label placed, the limit at the other end is narrowed too.
			switch (position) {
			case Chart.SOUTH:
				end = height - fontHeight / 2;
				break;
			case Chart.NORTH:
				start = fontHeight / 2;
				break;
			case Chart.EAST:
				end = width - stringWidth / 2;
				break;
			case Chart.WEST:
				start = stringWidth / 2;
				break;
			}
		}

		// Example: ticks 0..10 with step 2 give rint(5)+1 = 6 ticks; rint absorbs floating error
		// such as 4.9999.
		int count = (int) Math.rint((maxTick - minTick) / tickStep) + 1;
		for (int i = 0; i < count; i++) {
			double value = minTick + i * tickStep;
			double delta = value - min;
			double percent = delta / range;

			String label = format == null ? Utilities.format(value) : format.format(value);

			drawLabelAt(graphics, percent, label, metrics.stringWidth(label), fontHeight, start, end,
				tickColor);
		}
	}

	final void setupGraphics(Graphics2D graphics) {
		// Antialiasing off keeps one-pixel lines crisp.
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics.setFont(font);
		graphics.setStroke(dashed ? dashedStroke : solidStroke);
	}

	final void drawLabel(Graphics2D graphics, double percent, String label, int stringWidth, int stringHeight) {
		drawLabelAt(graphics, percent, label, stringWidth, stringHeight, Integer.MIN_VALUE, Integer.MAX_VALUE, tickColor);
	}

	private void drawLabelAt(Graphics2D graphics, double percent, String label, int stringWidth,
		int stringHeight, int start, int end, Color tickColor) {
		switch (position) {

		// NORTH flips the fraction and falls through to the SOUTH code; both map the value to y
		// and draw a horizontal grid line.
		case Chart.NORTH:
			percent = 1 - percent;
		case Chart.SOUTH: {
			int y = (int) (height * percent);
			int halfHeight = stringHeight / 2;
			// Only labelled axes clip: a label crossing start or end is dropped along with its
			// grid line.
			if (lineColor != null && (y - halfHeight < start || y + halfHeight > end)) {
				return;
			}
			if (tickColor != null) {
				graphics.setColor(tickColor);
				graphics.drawLine(0, y, width, y);
			}
			if (lineColor != null) {
				graphics.setColor(lineColor);
				if (labelSide == Chart.GRID_DEFAULT) {
					graphics.drawLine(-4, y, 0, y);
					// Right-aligns the label 8 px left of x = 0; baseline y + halfHeight centres
					// the ascent on the tick.
					graphics.drawString(label, -stringWidth - 8, y + halfHeight);
				} else {
					graphics.drawLine(width, y, width + 4, y);
					graphics.drawString(label, width + 8, y + halfHeight);
				}
			}
			return;
		}

		case Chart.WEST:
			percent = 1 - percent;
		case Chart.EAST: {
			// WEST flips the fraction and falls through; both map to x and draw a vertical grid
			// line.
			int x = (int) (width * percent);
			int halfWidth = stringWidth / 2;
			if (lineColor != null && (x - halfWidth < start || x + halfWidth > end)) {
				return;
			}
			if (tickColor != null) {
				graphics.setColor(tickColor);
				graphics.drawLine(x, 0, x, height);
			}
			if (lineColor != null) {
				graphics.setColor(lineColor);
				if (labelSide == Chart.GRID_DEFAULT) {
					graphics.drawLine(x, height, x, height + 4);
					graphics.drawString(label, x - halfWidth + 2, height + 8 + stringHeight);
				} else {
					graphics.drawLine(x, 0, x, -4);
					graphics.drawString(label, x - halfWidth + 2, -8);
				}
			}
			return;
		}
		}
	}

	/**
	 * Not synchronized itself; setRange and setSize call it under the lock.
	 */
	void computeTicks() {
		minTick = minValue;
		maxTick = maxValue;
		// A zero span stays as is in fixed mode; otherwise it widens to value ± 1.
		if (minTick == maxTick) {
			if (fixedRange) {
				return;
			}
			--minTick;
			++maxTick;
		}
		int side = (position == Chart.NORTH || position == Chart.SOUTH) ? height : width;
		int minStepSize = (position == Chart.NORTH || position == Chart.SOUTH) ? 25 : 45;
		// Example: height 250 gives 10 steps. A side under 25 or 45 px gives 0 steps, so minStep
		// is infinite and the step ends at five times the order.
		int steps = side / minStepSize;
		double minStep = (maxTick - minTick) / steps;

		// The power of ten with the span in (order, 10·order]: span 37 gives ceil(1.57) - 1 = 1,
		// so order 10.
		double order = Math.pow(10, Math.ceil(Math.log(maxTick - minTick) / lnTen) - 1);

		// smallest step of the form 0.2, 0.5, 1, 2 or 5 times the order that fits
		tickStep = order / 5;
		if (tickStep < minStep) {
			tickStep = order / 2;
			if (tickStep < minStep) {
				tickStep = order;
				if (tickStep < minStep) {
					tickStep = order * 2;
					if (tickStep < minStep) {
						tickStep = order * 5;
					}
				}
			}
		}

		if (fixedRange) {
			// Fixed ranges round inward to stay within the data (3..40 with step 5 gives 5..40);
			// others round outward (0..40).
			minTick = Math.ceil(minTick / tickStep) * tickStep;
			maxTick = Math.floor(maxTick / tickStep) * tickStep;
		} else {
			minTick = Math.floor(minTick / tickStep) * tickStep;
			maxTick = Math.ceil(maxTick / tickStep) * tickStep;
		}
	}
}
