/*
 * Shows a row or column of radio buttons in a panel as one shape control whose value is the
 * selected index. rebuildButtons replaces the buttons when given a new label array.
 * actionPerformed maps a user click back to an index, and setValue selects a button from code.
 * Both paths end in fireChange, and action hands the current index to the presentable.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ShapeRadioButtonGroup extends ShapeControl implements ActionListener {
	
	public ShapeRadioButtonGroup(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color fillColor, Color lineColor, Font font, boolean vertical, String[] texts) {
		super(presentable, clickable, x, y, width, height);
		applyBackground(panel, fillColor);
		panel.setLayout(new BoxLayout(panel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		// This selects button 0, and value keeps its int default of 0, so the two agree.
		rebuildButtons(texts, fillColor, lineColor, font, 0); // default
	}
	
	private static final long serialVersionUID = 810861226341955834L;
	
	public int value;
	
	private JPanel panel = new JPanel() {
		
		private static final long serialVersionUID = 1206736101331865405L;
		
		@Override
		public final void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			// Re-lays out the buttons whenever the panel is moved or resized.
			this.validate();
		}
		
		@Override
		public final void setEnabled(boolean enabled) {
			// Enabling or disabling the group carries through to every button in it.
			super.setEnabled(enabled);
			for (Component component: this.getComponents()) {
				component.setEnabled(enabled);
			}
		}
	};
	
	private ButtonGroup buttonGroup = new ButtonGroup();
	private String[] labels;
	
	@Override
	public void action() {
		presentable.executeShapeControlAction(xIndex, yIndex, value);
	}
	
	@Override
	public JComponent getJComponent() {
		return panel;
	}
	
	@Override
	public void setValueToDefault() {
		setValue(presentable.getShapeControlDefaultValueInt(xIndex, yIndex));
	}
	
	public void setValue(int index) {
		setValue(index, false);
	}
	
	/**
	 * Marks the update as silent unless withAction is set; the flags are reset after fireChange.
	 */
	public void setValue(int index, boolean withAction) {
		silent = ! withAction;
		value = index;
		updating = true;
		// An index outside 0..count-1, such as -1, clears the selection but is still stored in
		// value.
		if (index >= 0 && index < panel.getComponentCount()) {
			((JRadioButton)panel.getComponent(index)).setSelected(true);
		} else {
			buttonGroup.clearSelection();
		}
		fireChange();
		updating = false;
		silent = false;
	}
	
	public int getValue() {
		return value;
	}
	
	ShapeRadioButtonGroup(Presentable presentable, int xIndex, int yIndex) {
		super(presentable, xIndex, yIndex);
		Color fillColor = presentable.getShapeFillColor(xIndex, yIndex);
		applyBackground(panel, fillColor);
		boolean vertical = presentable.isShapeControlVertical(xIndex, yIndex);
		panel.setLayout(new BoxLayout(panel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		rebuildButtons(presentable.getShapeControlTexts(xIndex, yIndex), fillColor, presentable.getShapeLineColor(xIndex, yIndex), presentable.getShapeFont(xIndex, yIndex), presentable.getShapeControlDefaultValueInt(xIndex, yIndex));
		value = presentable.getShapeControlDefaultValueInt(xIndex, yIndex);
	}
	
	private void rebuildButtons(String[] texts, Color fillColor, Color lineColor, Font font, int value) {
		// The test is by array identity: a new array with equal texts still rebuilds, while edits
		// inside the current array do not. A null array on the first call leaves the panel empty.
		if (texts != labels) { // rebuild only when the texts have changed
			for(Component component: panel.getComponents()) {
				// Buttons are removed from the group before the panel is cleared, so the group
				// keeps no buttons that are no longer shown.
				buttonGroup.remove((JRadioButton)component);
			}
			panel.removeAll();
			labels = texts;
			if (labels != null) {
				for (int i = 0; i < labels.length; i++) {
					String text = labels[i];
					JRadioButton button;
					applyBackground(button = new JRadioButton(text), fillColor);
					applyForeground(button, lineColor);
					button.setFont(font);
					// Only the button at index value starts selected; an out-of-range value
					// selects none.
					button.setSelected(i == value);
					button.addActionListener(this);
					panel.add(button);
					buttonGroup.add(button);
				}
			}
			panel.validate();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// The index is found by label text, so with duplicate labels the first match wins; -1
		// remains if nothing matches.
		String text = ((JRadioButton)event.getSource()).getText();
		value = -1;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(text)) {
				value = i;
				break;
			}
		}
		fireChange();
	}
	
}
