/*
 * Wraps a Swing JCheckBox as a control shape and reports its checked state to the owner. A user
 * click reaches actionPerformed, which calls fireChange. Outside an update, the inherited
 * fireChange hands that change to the owner's ShapeControlManager. setSelected raises updating, so
 * fireChange runs performAction at once instead. performAction copies the box state into value,
 * and action then passes value with the control's indices to the owner.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * This control shape is a rectangle containing checkbox.
 * 
 * In graphics it looks like a rectangle with a checkbox and optional text label.
 */
public class ShapeCheckBox extends ShapeControl implements ActionListener {

	private static final long serialVersionUID = -169005508825031116L;

	/**
	 * Snapshot of the checked state taken in performAction just before action() runs; it isn't
	 * kept in step with the box between changes.
	 */
	public boolean value;
	private JCheckBox checkBox = new JCheckBox();
	
	public ShapeCheckBox(Presentable owner, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color foregroundColor, Font font, String text) {
		super(owner, clickable, x, y, width, height);
		applyBackground(checkBox, backgroundColor);
		applyForeground(checkBox, foregroundColor);
		checkBox.setFont(font);
		checkBox.setText(text);
		checkBox.addActionListener(this);
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(xIndex, yIndex, this.value);
	}
	
	@Override
	public JComponent getJComponent() {
		return checkBox;
	}
	
	@Override
	public void setValueToDefault() {
		setSelected(presentable.getShapeControlDefaultValueBoolean(this.xIndex, this.yIndex));
	}
	
	/**
	 * Set check box selected/unselected state
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		// Programmatic selection reports no change by default.
		setSelected(selected, false);
	}
	
	/**
	 * Set check box selected/unselected state
	 * @param selected
	 * @param fireChange
	 */
	public void setSelected(boolean selected, boolean fireChange) {
		// silent is the inverse of fireChange, so with fireChange false the explicit fireChange()
		// below returns at once; with true, updating makes it call performAction synchronously
		// instead of scheduling it.
		this.silent = !fireChange;
		this.updating = true;
		this.checkBox.setSelected(selected);
		fireChange();
		this.updating = false;
		this.silent = false;
	}
	
	public boolean isSelected() {
		return this.checkBox.isSelected();
	}

	public void setText(Object text) {
		this.checkBox.setText(EngineHelpers.formatValue(text));
	}

	public String getText() {
		return this.checkBox.getText();
	}

	ShapeCheckBox(Presentable owner, int xIndex, int yIndex) {
		super(owner, xIndex, yIndex);
		// Builds the control from the owner's settings for this index; the default value goes
		// through the silent setSelected path before the listener is registered last.
		applyBackground(checkBox, owner.getShapeFillColor(xIndex, yIndex));
		applyForeground(checkBox, owner.getShapeLineColor(xIndex, yIndex));
		checkBox.setFont(owner.getShapeFont(xIndex, yIndex));
		checkBox.setText(EngineHelpers.formatValue(owner.getShapeText(xIndex, yIndex)));
		setValueToDefault();
		checkBox.addActionListener(this);

	}

	@Override
	final void performAction() {
		this.value = isSelected();
		super.performAction();
	}

	@Override
	public void update() {
		// Only the label is refreshed from the owner, leaving the checked state alone, and setText
		// is skipped when the text is unchanged.
		String text = EngineHelpers.formatValue(presentable.getShapeText(xIndex, yIndex));
		String curText = checkBox.getText(); 
		if (curText == null ? text != null : !curText.equals(text)) {
			checkBox.setText(text);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		fireChange();
	}

}
