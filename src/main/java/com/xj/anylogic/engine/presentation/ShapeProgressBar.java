/*
 * Wraps a Swing progress bar as a shape control, mapping a double range onto the bar's integer
 * scale from 0 to steps. setRange derives decimals and steps from the range. setValue scales a
 * value onto the bar, and getValue scales it back with rounding and clamping. The constructor that
 * takes a presentable, and update, read the range, progress text, value and determinate state from
 * the presentable, applying the range first. Both constructors throw when the engine's masked
 * flags are zero.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

public class ShapeProgressBar extends ShapeControl {
	
	private static final long serialVersionUID = -5011873141082970311L;
	
	public ShapeProgressBar(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color fillColor, boolean vertical, double min, double max) {
		super(presentable, clickable, x, y, width, height);
		applyBackground(progressBar, fillColor);
		progressBar.setMinimum(0);
		progressBar.setOrientation(vertical ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
		setRange(min, max);
		if (((IntFlags)this.presentable.getEngine().getVMethods()).getMaskedFlags() == 0) {
			RuntimeException e = new RuntimeException(String.format(Messages.UNSUPPORTED_CONTROL_FORMAT, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = e.getStackTrace();
			// The exception's stack trace is cut down to its outermost frame before it is thrown.
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] {stackTrace[stackTrace.length-1]} : stackTrace);
			throw e;
		}
	}
	
	private JProgressBar progressBar = new JProgressBar();
	private double min;
	private double max;
	/**
	 * The bar's maximum. One step equals 10^-decimals in value units.
	 */
	private int steps = 100;
	private int decimals = 2;
	
	@Override
	public final void action() {	}
	
	@Override
	public JComponent getJComponent() {
		return progressBar;
	}
	
	@Override
	public final void setValueToDefault() {}
	
	public void setValue(double value) {
		updating = true;
		// With min 0, max 1 and 100 steps, a value of 0.5 becomes bar value 50. The value is not
		// clamped here.
		progressBar.setValue((int)Math.round((value - min)/(max - min)*steps));
		updating = false;
	}
	
	public void setProgressString(String progressString) {
		updating = true;
		progressBar.setStringPainted(progressString != null);
		progressBar.setString(progressString);
		updating = false;
	}
	
	public void setDeterminate(boolean determinate) {
		// The bar is switched only when its state differs, for example when determinate is true
		// while the bar is indeterminate.
		if (determinate == progressBar.isIndeterminate())
			progressBar.setIndeterminate(! determinate);
	}
	
	public double getValue() {
		double result = min + (max - min)*progressBar.getValue()/steps;
		// Rounding to decimals places removes float noise; with 2 decimals, 0.49999 becomes 0.5.
		result = Math.round(result*Math.pow(10, decimals))/Math.pow(10, decimals);
		if (result < min) {
			result = min;
		} else if (result > max) {
			result = max;
		}
		return result;
	}
	
	public int getPercent() {
		// Long arithmetic keeps value*100 from overflowing int when steps is large. For example,
		// bar value 50 out of 100 gives 50.
		return (int)((long)progressBar.getValue()*100/progressBar.getMaximum());
	}
	
	public void setRange(double min, double max) {
		// An empty 0..0 range, which is also the fields' starting state, is taken as 0..100.
		if (min == 0 && max == 0) {
			max = 100;
		}
		if (min >= max) {
			throw new RuntimeException(String.format(Messages.INVALID_RANGE_FORMAT, min, max));
		}
		if (min != this.min || max != this.max) {
			this.min = min;
			this.max = max;
			// exp aims at about three significant digits across the span. For span 1 from 0 it
			// gives decimals 2 and steps 100. For span 1000 it gives exp -1; with
			// decimalPlaces(1000) = -3, decimals is -1 and steps is 100.
			int exp = 2 - (int)(Math.log(max - min)/Math.log(10));
			decimals = Math.max(Math.max(decimalPlaces(min), decimalPlaces(max)), exp);
			do {
				steps = (int)((max - min)*Math.pow(10, decimals));
				// Casting an oversized double to int saturates at Integer.MAX_VALUE, so that value
				// signals overflow and one decimal is dropped before retrying.
				if (steps == Integer.MAX_VALUE) {
					decimals--;
				} else {
					break;
				}
			} while (true);
			updating = true;
			progressBar.setMaximum(steps);
			updating = false;
		}
	}
	
	public double getMin() {
		return min;
	}
	
	public double getMax() {
		return max;
	}
	
	ShapeProgressBar(Presentable presentable, int xIndex, int yIndex) {
		super(presentable, xIndex, yIndex);
		applyBackground(progressBar, presentable.getShapeFillColor(xIndex, yIndex));
		progressBar.setMinimum(0);
		progressBar.setOrientation(presentable.isShapeControlVertical(xIndex, yIndex) ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
		setRange(presentable.getShapeControlMinimum(xIndex, yIndex), presentable.getShapeControlMaximum(xIndex, yIndex));
		// This runs before setValue, so getValue and getPercent here still read the bar's starting
		// value.
		setProgressString(presentable.getShapeControlProgressString(xIndex, yIndex, getValue(), getPercent()));
		setValue(presentable.getShapeControlDefaultValueDouble(xIndex, yIndex)); // after setRange
		setDeterminate(presentable.getShapeControlDefaultValueBoolean(xIndex, yIndex));
		if (((IntFlags)this.presentable.getEngine().getVMethods()).getMaskedFlags() == 0) {
			RuntimeException e = new RuntimeException(String.format(Messages.UNSUPPORTED_CONTROL_FORMAT, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = e.getStackTrace();
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] {stackTrace[stackTrace.length-1]} : stackTrace);
			throw e;
		}
	}
	
	@Override
	final void performAction() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void update() {
		double min = presentable.getShapeControlMinimum(xIndex, yIndex);
		double max = presentable.getShapeControlMaximum(xIndex, yIndex);
		if (min != this.min || max != this.max)
			setRange(min, max);
		// The progress text is built from the bar's value before setValue applies the
		// presentable's new value below.
		setProgressString(presentable.getShapeControlProgressString(xIndex, yIndex, getValue(), getPercent()));
		setValue(presentable.getShapeControlDefaultValueDouble(xIndex, yIndex)); // after setRange
		setDeterminate(presentable.getShapeControlDefaultValueBoolean(xIndex, yIndex));
	}
	
	private static int decimalPlaces(double value) {
		int pow;
		double scaled;
		// Whole numbers give minus their count of trailing zeros: 1000 gives -3, and 0 gives -20
		// at the search limit. Fractions give their digits after the point, searched up to 20
		// places: 2.5 gives 1.
		if (value == (int)value) {
			pow = 0;
			do {
				scaled = value * Math.pow(10, --pow);
				if (-20 > pow || scaled != (int)scaled) {
					return pow + 1;
				}
			} while (true);
		} else {
			pow = 0;
			do {
				scaled = value * Math.pow(10, pow);
				if (++pow > 20 || scaled == (int)scaled) {
					return pow - 1;
				}
			} while (true);
		}
	}
	
}
