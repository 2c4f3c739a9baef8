package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.WindowUtils;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Represents a slider control.
 */
public class ShapeSlider extends ShapeControl implements ChangeListener {

	private static final long serialVersionUID = 9158151635131743046L;

	/**
	 * For slider elements double values are actually represented as integers with larger range.
	 */
	public double value;
	
	private final JSlider slider = new JSlider();
	private final int valueType;
	private double min, max;
	
	private int scale;
	private int decimals;

	/**
	 * <p>This constructor is deprecated. Instead, use the
	 * {@link ShapeSlider#ShapeSlider(Presentable, boolean, int, int, int, int, Color, boolean, double, double, int)}
	 * constructor indicating the desired value type explicitly.</p>
	 */
	@Deprecated
	public ShapeSlider(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, boolean vertical, double minimum, double maximum) {
		this(owner, clickable, x, y, width, height, backgroundColor, vertical, minimum, maximum, TYPE_DOUBLE);
	}

	/**
	 * Creates a new slider control.
	 * 
	 * @param owner object which animation this slider takes part in.
	 * @param clickable the initial value of the clickable flag of the shape
	 * @param x X-coordinate of the top left angle of the slider
	 * @param y Y-coordinate of the top left angle of the slider
	 * @param width width of the slider
	 * @param height height of the slider
	 * @param backgroundColor defines background color of the slider
	 * @param vertical whether the slider is vertical
	 * @param minimum slider minimum
	 * @param maximum slider maximum
	 * @param valueType slider value type (int or double)
	 */
	public ShapeSlider(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, boolean vertical, double minimum, double maximum, int valueType) {
		super(owner, clickable, x, y, width, height);

		// This platform code gets the basic look and feel instead of the default slider UI.
		if(EngineHelpers.getPlatformCode() == 789) {
			slider.setUI(new BasicSliderUI(slider));
		}

		scale = 100;
		decimals = 2;
		
		this.valueType = checkValueType(valueType);
		
		applyBackground(slider, backgroundColor);
		// Double sliders always start at 0; setRange then sets only the maximum, to scale.
		if(valueType == TYPE_DOUBLE) {
			slider.setMinimum(0);
		}
		slider.setOrientation(vertical ? JSlider.VERTICAL : JSlider.HORIZONTAL);
		setRange(minimum, maximum);
		
		WindowUtils.fixSliderOnWindows(slider);
		
		// The listener is added last, so building the control fires no change events.
		slider.addChangeListener(this);
	}
	
	private static int checkValueType(int valueType) {
		if(valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
			throw new IllegalArgumentException(String.format(Messages.INVALID_VALUE_TYPE, valueType, "TYPE_DOUBLE, TYPE_INT")); //$NON-NLS-1$
		}
		return valueType;
	}

	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.presentation.ShapeControl#action()
	 */
	@Override
	public void action() {
		this.presentable.executeShapeControlAction(xIndex, yIndex, value);
	}

	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.presentation.ShapeControl#getJComponent()
	 */
	@Override
	public JComponent getJComponent() {
		return slider;
	}
	
	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.presentation.ShapeControl#setValueToDefault()
	 */
	@Override
	public void setValueToDefault() {
		setValue(Utilities.limit(min, presentable.getShapeControlDefaultValueDouble(xIndex, yIndex), max));
	}
	
	/**
	 * Sets the slider value. If the current range of the slider does not contain the specified value, it is adjusted 
	 * so that the slider remains feasible
	 * 
	 * @param value the new value
	 */
	public void setValue(double value) {
		setValue(value, false);
	}
	
	/**
	 * Sets the slider value. If the current range of the slider does not contain the specified value, it is adjusted 
	 * so that the slider remains feasible
	 * 
	 * @param value the new value
	 * @param withAction whether to perform action defined for the control
	 */
	public void setValue(double value, boolean withAction) {
		// The flags are set before the Swing value changes, so the resulting change event sees
		// them and runs the action only when asked.
		silent = !withAction;
		updating = true;
		if (valueType == TYPE_DOUBLE)
			slider.setValue((int)Math.round((value - min)/(max - min)*scale));
		else
			slider.setValue((int)Math.round(value));
		updating = false;
		silent = false;
	}

	/**
	 * @return the value of the slider
	 */
	public double getValue() {
		double result;
		if (valueType == TYPE_DOUBLE) {
			// Reverses the mapping in setValue: position 37 of 100 over 0..1 gives 0.37.
			double raw_value = min + (max - min) * slider.getValue() / scale;
			// Rounding to the chosen decimals removes float noise, such as 0.37000000000000005.
			double value = Math.round(raw_value * Math.pow(10, decimals)) / Math.pow(10, decimals);
			// Rounding can step just past an end of the range, so the result is clamped back to
			// min..max.
			if(value < min)
				result = min;
			else if(value > max)
				result = max;
			else
				result = value;
		}
		else
			result = slider.getValue();
		return result;
	}

	/**
	 * @return the truncated value of the slider
	 */
	public int getIntValue() {
		return (int)getValue();
	}
	
	/**
	 * Sets the new range of the slider. If the current value of the slider is not
	 * contained within the new range, the value is adjusted so that the slider
	 * remains feasible
	 * 
	 * @param minimum
	 * @param maximum
	 */
	public void setRange(double minimum, double maximum) {
		setRange(minimum, maximum, false);
	}
	
	/**
	 * Sets the new range of the slider. If the current value of the slider is not
	 * contained within the new range, the value is adjusted so that the slider
	 * remains feasible
	 * 
	 * @param minimum
	 * @param maximum
	 * @param withAction
	 */
	public void setRange(double minimum, double maximum, boolean withAction) {
		if (valueType == TYPE_INT) {
			// Integer sliders keep only whole values, so for example 0.5..3.7 becomes 1..3.
			minimum = Math.ceil(minimum);
			maximum = Math.floor(maximum);
		}
		
		// A 0..0 range is widened to 0..100 instead of being rejected.
		if (minimum == 0 && maximum == 0) {
			maximum = 100;
		}
		// Rules out an empty or inverted range, and for doubles a zero range that would divide by
		// zero in setValue.
		if (minimum >= maximum) {
			throw new RuntimeException(String.format(Messages.INVALID_SLIDER_RANGE, minimum, maximum));
		}
		
		// An unchanged range returns early, so update() costs nothing when the owner's range is
		// stable.
		if(minimum == min && maximum == max) {
			return; // nothing has changed
		}
		
		boolean hadRange = min < max;
		double oldValue = getValue();
		min = minimum;
		max = maximum;
		
		silent = !withAction;
		updating = true;
		
		if (valueType == TYPE_DOUBLE) {
			// choose the number of decimal digits so that the scaled range
			// still fits into the integer range of the slider
			
			double range = (max-min);
			// With a range of 100, log10 gives 2 and digits is 0; with a range of 0.5, log10 is
			// about -0.3, the int cast gives 0, and digits is 2.
			int digits = 2 - (int)(Math.log(range)/Math.log(10));
			// Keeps enough decimals to place both ends exactly, so min 0.25 forces at least 2 even
			// when the range alone would allow fewer.
			decimals = Math.max(Math.max(countDecimals(min), countDecimals(max)), digits);
			
			// A double cast to int saturates at Integer.MAX_VALUE, so each pass drops one decimal
			// until the scaled range fits.
			for(;;) {
				// For example, min 0, max 1 and decimals 2 give scale 100, so each slider step is
				// 0.01.
				scale = (int) (range * Math.pow(10, decimals));
				if(scale != Integer.MAX_VALUE) {
					break;
				}
				// div by 10
				decimals--;
			}
			slider.setMaximum(scale);
			if(hadRange) {
				slider.setValue((int)Math.round((Utilities.limit(min, oldValue, max) - min)/(max - min)*scale));
			}
		}
		else {
			slider.setMinimum((int)minimum);
			slider.setMaximum((int)maximum);
		}
		updating = false;
		silent = false;
	}

	/**
	 * @return the minimum allowed value of the slider
	 */
	public double getMin() {
		return min;
	}

	/**
	 * @return the maximum allowed value of the slider
	 */
	public double getMax() {
		return max;
	}
	
	ShapeSlider(Presentable owner, int xIndex, int yIndex) {
		super(owner, xIndex, yIndex);

		if(EngineHelpers.getPlatformCode() == 789) {
			slider.setUI(new BasicSliderUI(slider));
		}

		
		scale = 100;
		decimals = 2;
		
		valueType = checkValueType(owner.getShapeControlValueType(xIndex, yIndex));
		
		applyBackground(slider, owner.getShapeFillColor(xIndex, yIndex));
		applyForeground(slider, owner.getShapeLineColor(xIndex, yIndex));
		
		if(valueType == TYPE_DOUBLE) {
			slider.setMinimum(0);
		}
		slider.setOrientation(owner.isShapeControlVertical(xIndex, yIndex) ? JSlider.VERTICAL : JSlider.HORIZONTAL);
		setRange(owner.getShapeControlMinimum(xIndex, yIndex), owner.getShapeControlMaximum(xIndex, yIndex));
		
		WindowUtils.fixSliderOnWindows(slider);
		
		// The default value is applied after the range is known, so it is clamped to it, and
		// before the listener so it fires nothing.
		setValueToDefault();
		slider.addChangeListener(this);
	}

	@Override
	final void performAction() {
		// The public field is refreshed right before the action, which reads it.
		this.value = getValue();
		super.performAction();
	}

	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.presentation.ShapeControl#update()
	 */
	@Override
	public void update() {
		setRange(presentable.getShapeControlMinimum(xIndex, yIndex), presentable.getShapeControlMaximum(xIndex, yIndex), false);
	}
	
	// returns how many decimal digits are needed to precisely specify the given value
	// (negative for integers ending with zeros)

	private static int countDecimals(double v) {
		int result;
		// Exact whole numbers count trailing zeros as negative digits; other values count the
		// digits needed to make them whole.
		if(v == (int)v) {
			int i = 0;
			while(--i >= -20 && v * Math.pow(10, i) == (int)(v * Math.pow(10, i))) {
				// loop
			}
			result = i + 1;
		} 
		else {
			int i = 0;
			double scaled;
			do {
				scaled = v * Math.pow(10, i);
			} while(++i <= 20 && scaled != (int)scaled);
			result = i - 1;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Only the final position while dragging is reported, so the action runs once per drag.
		if (slider.getValueIsAdjusting())
			return;
		
		fireChange();
	}
}
