package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Represents a text editor field.
 */
public class ShapeTextField extends ShapeControl implements FocusListener, KeyListener {

	private static final long serialVersionUID = 8846118861755981113L;

	/**
	 * When create text_field this is where new typed value stored.
	 */
	public String value;
	
	private JTextField textField = new JTextField();
	private final int valueType;

	/** When using TYPE_INT or TYPE_DOUBLE, text field is reverted to this value
	 * if the entered value cannot be parsed
	 */
	private String lastText;
	
	// if valueType is TYPE_INT/TYPE_DOUBLE then these specify the allowed range of numbers
	private double min, max;

	private static Color defaultBackground, defaultForeground;

	static {
		defaultBackground = null;
		defaultForeground = null;
	}

	/**
	 * Creates a text editor field
	 * 
	 * @param owner object linked to the field
	 * @param clickable the initial value of the clickable flag of the shape
	 * @param x the x coordinate of the shape
	 * @param y the y coordinate of the shape
	 * @param width width of the field
	 * @param height height of the field
	 * @param backgroundColor color of the field background
	 * @param textColor text color of the field
	 * @param font the font of the text field
	 */
	public ShapeTextField(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color textColor, Font font) {
		this(owner, clickable, x, y, width, height, backgroundColor, textColor, font, TYPE_STRING, Double.NaN, Double.NaN);
	}
	
	/**
	 * Creates a text editor field
	 * 
	 * @param owner object linked to the field
	 * @param clickable the initial value of the clickable flag of the shape
	 * @param x the x coordinate of the shape
	 * @param y the y coordinate of the shape
	 * @param width width of the field
	 * @param height height of the field
	 * @param backgroundColor color of the field background
	 * @param textColor text color of the field
	 * @param font the font of the text field
	 * @param valueType the type of the value
	 * @param minimum the minimum value of the field
	 * @param maximum the maximum value of the field
	 */
	public ShapeTextField(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color textColor, Font font, int valueType, double minimum, double maximum) {
		super(owner, clickable, x, y, width, height);
		
		initDefaultColors(true);
		
		lastText = ""; //$NON-NLS-1$
		// Infinite bounds mean no range applies until setRange sets one.
		min = Double.NEGATIVE_INFINITY;
		max = Double.POSITIVE_INFINITY;
		
		this.valueType = checkValueType(valueType);
		
		applyBackground(textField, backgroundColor);
		applyForeground(textField, textColor);
		textField.setFont(font);
		textField.setHorizontalAlignment(JTextField.RIGHT);
		
		if(valueType == TYPE_DOUBLE || valueType == TYPE_INT) {
			textField.setText("0"); //$NON-NLS-1$
			lastText = "0"; //$NON-NLS-1$
			setRange(minimum, maximum);
		}
		
		textField.addFocusListener(this);
		textField.addKeyListener(this);
	}
	
	private static int checkValueType(int valueType) {
		if(valueType != TYPE_STRING && valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
			throw new IllegalArgumentException(String.format(Messages.INVALID_VALUE_TYPE, valueType, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT")); //$NON-NLS-1$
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
		return textField;
	}

	/**
	 * Sets the background color of the field
	 * 
	 * @param newColor the new color
	 */
	public void setBackgroundColor(Color newColor) {
		if(newColor == UtilitiesColor.CONTROL_DEFAULT) {
			assert defaultBackground != null : "An internal error occurred when trying to obtain default background color"; //$NON-NLS-1$
			newColor = defaultBackground;
		}
		if (newColor != null) {
			textField.setOpaque(newColor.getAlpha() > 0);
			textField.setBackground(newColor);
		}
		else {
			assert false : "Background color of control cannot be null"; //$NON-NLS-1$
		}
	}
	
	/**
	 * Sets the text color of the field
	 * 
	 * @param newColor the new color
	 */
	public void setTextColor(Color newColor) {
		if(newColor == UtilitiesColor.CONTROL_DEFAULT) {
			assert defaultForeground != null : "An internal error occurred when trying to obtain default text color"; //$NON-NLS-1$
			newColor = defaultForeground;
		}
		textField.setForeground(newColor);
	}
	
	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.presentation.ShapeControl#setValueToDefault()
	 */
	@Override
	public void setValueToDefault() {
		setText(presentable.getShapeControlDefaultValueString(xIndex, yIndex));
	}
	
	/**
	 * Sets the text of the field, limiting the value according to current range
	 * defined for the field. This method can only be used if the value of the
	 * field is a number.
	 * <p>If unable to parse the text as a number, no errors are issued. Value
	 * remains unchanged and no {@link com.xj.anylogic.engine.presentation.ShapeTextField#action action} is issued.
	 * 
	 * @param text a string representing the text to set
	 */
	public void setText(String text) {
		setText(text, false);
	}
	
	/**
	 * Sets the text of the field, limiting the value according to current range
	 * defined for the field. This method can only be used if the value of the
	 * field is a number.
	 * 
	 * @param text a string representing the text to set
	 * @param withAction whether to perform the associated action
	 */
	public void setText(String text, boolean withAction) {
		try {
			text = normalizeText(text);
			applyText(text, withAction);
		}
		catch(NumberFormatException e) {
			// ignore
		}
	}
	
	/**
	 * Sets the text of the field, limiting the value according to current range
	 * defined for the field. This method can only be used if the value of the
	 * field is a number.
	 * 
	 * @param number the new value of the field
	 */
	public void setText(double number) {
		setText(number, false);
	}
	
	/**
	 * Sets the text of the field, limiting the value according to current range
	 * defined for the field. This method can only be used if the value of the
	 * field is a number.
	 * 
	 * @param number the new value of the field
	 * @param withAction whether to perform the associated action
	 */
	public void setText(double number, boolean withAction) {
		double value = number;
		if(valueType == TYPE_INT) {
			// Integer fields round before clamping, so 2.5 becomes 3 and then fits the range.
			value = Math.round(value);
		}
		applyText(formatNumber(clampValue(value)), withAction);
	}

	private String formatNumber(double v) {
		if(valueType == TYPE_INT)
			return String.valueOf((int)v);
		return String.valueOf(v);
	}
	
	/** 
	 * Assumes that text has been normalized; optionally sets the text and 
	 * generates action 
	 */
	private void applyText(String text, boolean withAction) {
		// The flags make the fireChange call below run the action only when withAction is set.
		silent = !withAction;
		updating = true;
		textField.setText(text);
		lastText = text;
		fireChange();
		updating = false;
		silent = false;
	}

	private double clampValue(double value) {
		if(valueType == TYPE_INT) {
			value = Math.round(value);
		}
		return Utilities.limit(min, value, max);
	}

	private String normalizeText(String text) {
		String result;
		// Null clears a string field but is rejected for a number field, leaving its text
		// unchanged.
		if(text == null) {
			switch(valueType) {
			case TYPE_DOUBLE:
			case TYPE_INT:
				throw new NumberFormatException("null"); //$NON-NLS-1$
			default:
				result = ""; //$NON-NLS-1$
			}
		}
		else {
			switch(valueType) {
			case TYPE_DOUBLE: {
				String raw_value = text.trim();
				double value;
				try {
					// Input is trimmed before parsing; a comma is tried as the decimal mark only
					// after a normal parse fails, so "1,5" reads as 1.5.
					value = Double.parseDouble(raw_value);
				}
				catch (NumberFormatException nfe1) {
					// probably wrong decimal sep?
					try {
						raw_value = raw_value.replace(',', '.');
						value = Double.parseDouble(raw_value);
					}
					catch (NumberFormatException nfe2) {
						// Reports the first parse failure, which names the text as it was entered.
						throw nfe1;
					}
				}
				// Out-of-range input is replaced by the nearest limit.
				if(value < min) {
					result = formatNumber(min);
				}
				else if(value > max) {
					result = formatNumber(max);
				}
				else {
					result = raw_value;
				}
				break;
			}
			case TYPE_INT: {
				String raw_value = text.trim();
				double value;
				try {
					// Whole numbers parse directly; decimal text such as "2.6" is rounded to 3 and
					// rewritten as "3".
					value = Integer.parseInt(raw_value);
				}
				catch (NumberFormatException nfe1) {
					try {
						// probably a double?
						value = Math.round(Double.parseDouble(raw_value));
					}
					catch (NumberFormatException nfe2) {
						try {
							// probably wrong decimal sep?
							raw_value = raw_value.replace(',', '.');
							value = Math.round(Double.parseDouble(raw_value));
						}
						catch (NumberFormatException nfe3) {
							throw nfe1;
						}
					}
					// Fallback parses replace the text with its canonical int form.
					raw_value = formatNumber(value);
				}
				if(value < min) {
					result = formatNumber(min);
				}
				else if(value > max) {
					result = formatNumber(max);
				}
				else {
					result = raw_value;
				}
				break;
			}
			default:
				result = text;
			}
		}
		return result;
	}
	
	/**
	 * @return string representation of the text of the field
	 */
	public String getText() {
		return textField.getText();
	}

	/**
	 * @return field's value parsed as integer (this method can only be used if the value is of integer type)
	 * @throws RuntimeException if the text cannot be parsed as integer
	 */
	public int getIntValue() {
		try {
			return Integer.parseInt(getText());
		}
		catch (Exception e) {
			throw new RuntimeException(String.format(Messages.CANNOT_PARSE_FIELD_VALUE, getName(), e.toString()), e);
		}
	}

	/**
	 * @return field's value as double precision floating point number
	 * @throws RuntimeException if the value cannot be parsed as double
	 */
	public double getDoubleValue() {
		try {
			return Double.parseDouble(getText());
		}
		catch (Exception e) {
			throw new RuntimeException(String.format(Messages.CANNOT_PARSE_FIELD_VALUE, getName(), e.toString()), e);
		}
	}

	/**
	 * Sets new range of the field.
	 * <p>This method is unsupported if the value type of the field is <code>TYPE_STRING</code>.
	 * 
	 * @param minimum
	 * @param maximum
	 * @throws UnsupportedOperationException if the value type of the field is {@link #TYPE_STRING}
	 */
	public void setRange(double minimum, double maximum) {
		setRange(minimum, maximum, false);
	}
	
	/**
	 * Sets new range of the field.
	 * <p>This method is unsupported if the value type of the field is <code>TYPE_STRING</code>.
	 * 
	 * @param minimum
	 * @param maximum
	 * @param withAction
	 */
	public void setRange(double minimum, double maximum, boolean withAction) {
		checkRangeSupported();

		if (valueType == TYPE_INT) {
			// Integer bounds are pulled into int range so formatNumber can cast them safely.
			minimum = Math.max(Integer.MIN_VALUE, Math.ceil(minimum));
			maximum = Math.min(Integer.MAX_VALUE, Math.floor(maximum));
		}
		
		// As with the slider, a 0..0 range becomes 0..100.
		if (minimum == 0 && maximum == 0) {
			maximum = 100;
		}
		if (minimum >= maximum) {
			throw new RuntimeException(String.format(Messages.INVALID_TEXT_FIELD_RANGE, minimum, maximum));
		}
		
		if(minimum == min && maximum == max) {
			return; // nothing has changed
		}
		
		min = minimum;
		max = maximum;
		
		silent = !withAction;
		updating = true;

		// The current text must parse as a double, or this throws; the constructors set "0" before
		// calling this for that reason.
		double current = getDoubleValue();
		// Only a value outside the new range is rewritten; one inside is left as is.
		if(current < minimum) {
			setText(minimum, withAction);
		}
		else if(current > maximum) {
			setText(maximum, withAction);
		}
		updating = false;
		silent = false;
	}

	private void checkRangeSupported() {
		if(valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
			throw new UnsupportedOperationException(String.format(Messages.RANGE_NOT_SUPPORTED, getName()));
		}
	}

	/**
	 * @return the minimum allowed value, if any, of the field
	 * @throws UnsupportedOperationException if the value type of the field is {@link #TYPE_STRING}
	 */
	public double getMin() {
		checkRangeSupported();
		return min;
	}

	/**
	 * @return the maximum allowed value, if any, of the field
	 * @throws UnsupportedOperationException if the value type of the field is {@link #TYPE_STRING}
	 */
	public double getMax() {
		checkRangeSupported();
		return max;
	}

	ShapeTextField(Presentable owner, int xIndex, int yIndex) {
		super(owner, xIndex, yIndex);
		
		initDefaultColors(true);
		
		lastText = ""; //$NON-NLS-1$
		min = Double.NEGATIVE_INFINITY;
		max = Double.POSITIVE_INFINITY;
		
		valueType = checkValueType(owner.getShapeControlValueType(xIndex, yIndex));
		
		applyBackground(textField, owner.getShapeFillColor(xIndex, yIndex));
		applyForeground(textField, owner.getShapeLineColor(xIndex, yIndex));
		textField.setFont(owner.getShapeFont(xIndex, yIndex));
		textField.setHorizontalAlignment(JTextField.RIGHT);
		
		if(valueType == TYPE_DOUBLE || valueType == TYPE_INT) {
			textField.setText("0"); //$NON-NLS-1$
			setRange(owner.getShapeControlMinimum(xIndex, yIndex), owner.getShapeControlMaximum(xIndex, yIndex));
		}
		setValueToDefault();
		
		textField.addFocusListener(this);
		textField.addKeyListener(this);
	}

	@Override
	final void performAction() {
		this.value = getText();
		super.performAction();
	}

	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.presentation.ShapeControl#update()
	 */
	@Override
	public void update() {
		if(valueType == TYPE_DOUBLE || valueType == TYPE_INT) {
			setRange(presentable.getShapeControlMinimum(xIndex, yIndex), presentable.getShapeControlMaximum(xIndex, yIndex), false);
		}
	}

	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
		initDefaultColors(false);
	}
	
	@Override
	final void fireChange() {
		if(silent) {
			return;
		}
		String text = getText();
		try {
			String normalized = normalizeText(text);
			// Out-of-range or reformatted input is written back to the field; only this rewrite is
			// silent.
			if(!normalized.equals(text)) {
				applyText(normalized, false);
			}
			else {
				lastText = text;
			}
			super.fireChange();
		}
		catch(NumberFormatException nfe) {
			// Text that cannot be parsed puts back the last accepted text and fires no action.
			setText(lastText, false);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
	 */
	@Override
	public void focusGained(FocusEvent e) {
		// nothing
	}

	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	@Override
	public void focusLost(FocusEvent e) {
		fireChange();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			fireChange();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		// nothing
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		// nothing		
	}

	private void initDefaultColors(boolean initFromCurrentComponent) {
		// The default colors are read once per class from a plain field and shared by all
		// instances.
		if(defaultBackground == null && defaultForeground == null) {
			// After deserialization the existing field may have custom colors, so a new field
			// supplies the defaults.
			JTextField tf = initFromCurrentComponent ? textField : new JTextField();
			defaultBackground = tf.getBackground();
			defaultForeground = tf.getForeground();
		}
	}
}
