/*
 * Wraps a Swing JComboBox as a control shape whose selected text is checked against one of three
 * value types and reported to its owner. Values set from code pass through normalizeValue, which
 * trims numbers, accepts a comma as the decimal separator and rounds TYPE_INT input to whole
 * numbers. setValueInternal then sets silent and updating around the selection change. Selection
 * events from the combo box reach the overridden fireChange, which normalizes the shown text,
 * falls back to lastValidValue when it can't be parsed, and otherwise passes the change to the
 * base fireChange. performAction copies the selection into value before action hands it to the
 * owner.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ShapeComboBox extends ShapeControl implements ActionListener {
	
	private static final long serialVersionUID = 2861831380777839301L;

	/**
	 * Copy of the selection taken in performAction just before action() runs.
	 */
	public String value;
	private JComboBox comboBox = new JComboBox();
	private final int valueType;
	/**
	 * Last text that passed normalization; fireChange restores it when the box shows text that
	 * doesn't parse for the value type, such as "abc" typed into a TYPE_INT box.
	 */
	private String lastValidValue = "";
	/**
	 * Items currently loaded; setItems compares against this array by reference and stores an
	 * empty array instead of null.
	 */
	private String[] items;

	@Deprecated
	public ShapeComboBox(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color foregroundColor, Font font, String[] values, boolean editable) {
		// Defaults the value type to TYPE_STRING, so items and values are taken as given.
		this(owner, clickable, x, y, width, height, backgroundColor, foregroundColor, font, values, editable, TYPE_STRING);
	}

	public ShapeComboBox(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color foregroundColor, Font font, String[] values, boolean editable, int valueType) {
		super(owner, clickable, x, y, width, height);
		this.valueType = checkValueType(valueType);
		ShapeControl.applyBackground(comboBox, backgroundColor);
		ShapeControl.applyForeground(comboBox, foregroundColor);
		comboBox.setFont(font);
		this.setItems(values);
		comboBox.setEditable(editable);
		// Construction fails with a RuntimeException whose stack trace is cut to its outermost
		// frame when the engine's masked flags are zero; the action listener is added only after
		// this check.
		if (((IntFlags) presentable.getEngine().getVMethods()).getMaskedFlags() == 0) {
			RuntimeException exception = new RuntimeException(String.format(Messages.SHAPE_UNAVAILABLE, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = exception.getStackTrace();
			exception.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]} : stackTrace);
			throw exception;
		}
		comboBox.addActionListener(this);
	}

	private static int checkValueType(int valueType) {
		if (valueType != TYPE_STRING && valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
			throw new IllegalArgumentException(String.format(Messages.INVALID_VALUE_TYPE, valueType, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT"));
		}
		return valueType;
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(this.xIndex, this.yIndex, this.value);
	}
	
	@Override
	public JComponent getJComponent() {
		return comboBox;
	}
	
	@Override
	public void setValueToDefault() {
		setValue(presentable.getShapeControlDefaultValueString(this.xIndex, this.yIndex));
	}
	
	/**
	 * Set value of control, if value contains only digits and TYPE_DOUBLE or TYPE_INT
	 * value is formatted to one of this types back
	 * @param value
	 */
	public void setValue(String value) {
		setValue(value, false);
	}

	public void setValue(String value, boolean fireChange) {
		if (value != null) {
			try {
				// A value that can't be parsed for the type throws NumberFormatException here and
				// is dropped below, leaving the selection and lastValidValue unchanged; a null
				// value is ignored as well.
				value = normalizeValue(value);
				setValueInternal(value, fireChange);
			} catch (NumberFormatException nfe) {
				// ignore new value if it does not match the value type of control
			}
		}
	}

	private String normalizeValue(String value) {
		if (value == null) {
			// Null arrives only from fireChange, when nothing is selected: numeric types reject
			// it, and TYPE_STRING turns it into an empty string.
			switch (valueType) {
			case TYPE_DOUBLE:
			case TYPE_INT:
				throw new NumberFormatException("null");
			default:
				return "";
			}
		} else {
			// TYPE_STRING text is returned untouched, without trimming.
			switch (valueType) {
			case TYPE_DOUBLE:
				value = value.trim();
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException nfe) {
					// Example: " 3,5 " is trimmed to "3,5", fails the first parse and becomes
					// "3.5"; if both parses fail, the first exception is rethrown.
					try { // support comma as a floating point for localization
						Double.parseDouble(value = value.replace(',', '.'));
					} catch (NumberFormatException nfe1) {
						throw nfe;
					}
				}
				break;
			case TYPE_INT:
				value = value.trim();
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					double doubleValue = 0;
					try {
						doubleValue = Math.round(Double.parseDouble(value));
					} catch (NumberFormatException nfe1) {
						try { // support comma as a floating point for localization
							doubleValue = Math.round(Double.parseDouble(value.replace(',', '.')));
						} catch (NumberFormatException nfe2) {
							throw nfe;
						}
					}
					value = formatNumber(doubleValue);
				}
				break;
			}
		}
		return value;
	}

	public void setValue(double value) {
		setValue(value, false);
	}

	public void setValue(double value, boolean fireChange) {
		String valueString = formatNumber(value);
		setValueInternal(valueString, fireChange);
	}

	private String formatNumber(double value) {
		String valueString;
		if (valueType == TYPE_INT) {
			// TYPE_INT rounds and drops the fraction, so 7.5 gives "8"; other types use Double's
			// text, so 2 gives "2.0".
			valueString = String.valueOf((int) Math.round(value));
		} else {
			valueString = String.valueOf(value);
		}
		return valueString;
	}

	private void setValueInternal(String value, boolean fireChange) {
		// silent set to !fireChange suppresses the combo box's own action event when no change is
		// wanted, while updating makes a permitted event run performAction at once rather than be
		// scheduled. lastValidValue is stored without checks, so callers pass text already
		// normalized.
		this.silent = !fireChange;
		this.updating = true;
		this.comboBox.setSelectedItem(value);
		this.lastValidValue = value;
		this.updating = false;
		this.silent = false;
	}

	public String getValue() {
		// Returns null when nothing is selected; the selected item is cast to String.
		return (String) this.comboBox.getSelectedItem();
	}
	
	public int getIntValue() {
		try {
			// A null selection or text that isn't an integer, for example "2.0", is rethrown as a
			// RuntimeException naming the shape.
			return Integer.parseInt(getValue());
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.VALUE_CONVERSION_FAILED, getName(), ex.toString()), ex);
		}
	}

	public double getDoubleValue() {
		try {
			return Double.parseDouble(getValue());
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.VALUE_CONVERSION_FAILED, getName(), ex.toString()), ex);
		}
	}

	ShapeComboBox(Presentable owner, int xIndex, int yIndex) {
		super(owner, xIndex, yIndex);
		valueType = checkValueType(owner.getShapeControlValueType(xIndex, yIndex));
		applyBackground(comboBox, owner.getShapeFillColor(xIndex, yIndex));
		applyForeground(comboBox, owner.getShapeLineColor(xIndex, yIndex));
		comboBox.setFont(owner.getShapeFont(xIndex, yIndex));
		// Items are loaded and the default value is set before the action listener is added at the
		// end, so these selection changes reach no listener.
		setItems(owner.getShapeControlTexts(xIndex, yIndex), false);
		// A nonzero control type from the owner makes the box editable.
		comboBox.setEditable(owner.getShapeControlType(xIndex, yIndex) != 0);
		setValueToDefault();

		if (((IntFlags) presentable.getEngine().getVMethods()).getMaskedFlags() == 0) throw (RuntimeException) EngineHelpers.keepLastStackFrame(new RuntimeException(String.format(Messages.SHAPE_UNAVAILABLE, getClass().getSimpleName())));

		comboBox.addActionListener(this);
	}

	@Override
	final void performAction() {
		this.value = getValue();
		super.performAction();
	}

	public String[] getItems() {
		return items;
	}

	public void setItems(String[] values) {
		setItems(values, false);
	}

	@SuppressWarnings("boxing")
	public void setItems(String[] values, boolean fireChange) {
		// Passing the same array again does nothing, even if its contents were changed in place.
		if (values == this.items) return;
		// Validate items
		int i = 0;
		// For a numeric value type every item must parse; the first failure is rethrown with its
		// index and text, keeping the parser's stack trace, before the box is touched.
		try {
			if (valueType == TYPE_DOUBLE) {
				for (i = 0; i < values.length; i++) Double.parseDouble(values[i]);
			} else if (valueType == TYPE_INT) {
				for (i = 0; i < values.length; i++) Integer.parseInt(values[i]);
			}
		} catch (NumberFormatException e) {
			NumberFormatException nfe = new NumberFormatException(String.format(Messages.INVALID_ITEM_VALUE, i, values[i]));
			nfe.setStackTrace(e.getStackTrace());
			throw nfe;
		}
		// Update items
		this.updating = true;
		this.silent = true;
		// updating and silent are both set, so the events raised while clearing and refilling the
		// box are ignored; the old selection is kept so it can be restored afterwards.
		Object oldValue = comboBox.getSelectedItem();
		comboBox.setSelectedIndex(-1);
		comboBox.removeAllItems();
		if (values != null) {
			for (String string: values){
				comboBox.addItem(string);
			}
		}
		// With no earlier selection, the first item becomes selected and no change is reported.
		if (oldValue == null) {
			// call getSelectedItems to force setting first element as selected
			comboBox.getSelectedItem();
			fireChange = false;
		} else {
			comboBox.setSelectedItem(oldValue);
			// A change is reported only if the shown item now differs from the old selection.
			if (fireChange && oldValue.equals(comboBox.getSelectedItem())) fireChange = false;
		}
		this.items = values != null ? values : new String[0];
		// silent is cleared before fireChange while updating is still set, so a reported change
		// runs performAction synchronously.
		this.silent = false;
		if (fireChange) this.fireChange();
		this.updating = false;
	}

	@SuppressWarnings("boxing")
	private void validateItems(String[] values) {
		int i = 0;
		try {
			if (valueType == TYPE_DOUBLE) {
				for (i = 0; i < values.length; i++) Double.parseDouble(values[i]);
			} else if (valueType == TYPE_INT) {
				for (i = 0; i < values.length; i++) Integer.parseInt(values[i]);
			}
		} catch (NumberFormatException e) {
			NumberFormatException nfe = new NumberFormatException(String.format(Messages.INVALID_ITEM_VALUE, i, values[i]));
			nfe.setStackTrace(e.getStackTrace());
			throw nfe;
		}
	}

	@Override
	void fireChange() {
		// Silent updates are dropped before any normalization, so setValueInternal with fireChange
		// false doesn't re-enter the checks below.
		if (this.silent) return;
		String value = getValue();
		try {
			String normalized = normalizeValue(value);
			// Text that parses but isn't in normal form, such as "2,5" in a TYPE_DOUBLE box, is
			// silently replaced by its normalized form before the change is passed on.
			if (!normalized.equals(value)) {
				setValueInternal(normalized, false);
			} else
		 		lastValidValue = value;
			super.fireChange();
		} catch (NumberFormatException nfe) {
			// Unparseable text is replaced by lastValidValue, and no change is reported.
			setValue(lastValidValue, false);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		this.fireChange();
	}
	
}
