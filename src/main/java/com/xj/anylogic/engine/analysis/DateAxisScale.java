package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Localization;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Horizontal fixed-range time axis whose tick labels are dates. The ticks are those of
 * ScaleBase, in model time; each is shown as the date of that model time in the given
 * SimpleDateFormat pattern.
 */
class DateAxisScale extends ScaleBase {

	private static final long serialVersionUID = -2874130469207513462L;

	/**
	 * Gives the engine that turns model time into dates; transient, so restoreOwner sets it
	 * again through setPresentable.
	 */
	private transient Presentable owner;
	private final String datePattern;
	/**
	 * Built lazily in draw with the current locale; transient, so it is rebuilt after
	 * deserialization.
	 */
	private transient SimpleDateFormat dateFormat;

	/**
	 * Time base of IDE driven mode: the date of model time 0 and the milliseconds per model time
	 * unit. While startDate is null, dates come from the owner's engine.
	 */
	private Date startDate;
	private long timeUnit;

	DateAxisScale(Presentable owner, int labelSide, Font font, Color tickColor, Color lineColor,
		boolean dashed, String datePattern) {
		super(Chart.EAST, true, false, labelSide, font, tickColor, lineColor, dashed);
		this.owner = owner;
		this.datePattern = datePattern;
	}

	/**
	 * Makes labels independent of any engine: model time t is shown as startDate plus t times
	 * duration milliseconds.
	 */
	synchronized void setTimeBase(Date startDate, long duration) {
		this.startDate = startDate;
		this.timeUnit = duration;
	}

	/**
	 * The owner arrives as Object; anything that is not a Presentable throws ClassCastException
	 * here.
	 */
	void setPresentable(Object owner) {
		this.owner = (Presentable) owner;
	}

	private Date toDate(double time) {
		// A time base set by setTimeBase takes precedence over the owner's engine.
		if (startDate != null) {
			return EngineHelpers.dateAfterUnits(time, startDate, timeUnit);
		}
		return owner.getEngine().timeToDate(time);
	}

	@Override
	synchronized void draw(Graphics2D graphics) {
		// Without a time base or an engine there is no date to show, so model time is shown.
		if (startDate == null && (owner == null || owner.getEngine() == null)) {
			super.draw(graphics);
			return;
		}
		// The checks also keep range and tickPixels from being zero or negative in the divisions
		// below.
		if (width <= 0 || height <= 0 || minValue >= maxValue || minTick > maxTick) {
			return;
		}

		setupGraphics(graphics);
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(datePattern, Localization.getLocale());
		}

		FontMetrics metrics = graphics.getFontMetrics();
		double range = maxValue - minValue;
		// Rounding absorbs floating error in the tick span: ticks from 0 to 10 by 2.5 give (10 -
		// 0) / 2.5 + 1 = 5 labels.
		int count = (int) Math.rint((maxTick - minTick) / tickStep) + 1;
		String[] labels = new String[count];
		int widest = 0;
		for (int i = 0; i < count; i++) {
			labels[i] = dateFormat.format(toDate(minTick + i * tickStep));
			widest = Math.max(widest, metrics.stringWidth(labels[i]));
		}

		// Dates are wider than the numbers the tick step was chosen for, so only every n-th tick
		// is drawn, keeping 8 pixels between labels. For example, 40-pixel ticks and 100-pixel
		// labels draw every third tick.
		double tickPixels = width * tickStep / range;
		// At least 1, so the loop below always advances even when labels are narrower than a tick.
		int every = Math.max(1, (int) Math.ceil((widest + 8) / tickPixels));
		for (int i = 0; i < count; i += every) {
			double value = minTick + i * tickStep;
			drawLabel(graphics, (value - minValue) / range, labels[i], metrics.stringWidth(labels[i]),
				metrics.getAscent());
		}
	}
}
