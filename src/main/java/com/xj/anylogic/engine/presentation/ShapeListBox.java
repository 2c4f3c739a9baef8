/*
 * Wraps a Swing JList of strings as a presentation control with single or multiple selection.
 * Programmatic changes through setValue, setValues and setItems raise the inherited updating and
 * silent flags around the change, and the selection listener turns each finished selection change
 * into fireChange. performAction copies the selection into the public value and values fields
 * before the inherited action step, and action passes them to the Presentable along with the
 * control's indices. The scroll pane is built on the first getJComponent call, and both
 * constructors throw after setup when the engine's mode flag is 0.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 列表框控件，支持单选或多选
 */
public class ShapeListBox extends ShapeControl implements ListSelectionListener {
	private static final long serialVersionUID = -4899073828843781821L;
	/**
	 * The model starts empty; setItems replaces its data through setListData.
	 */
	private JList<String> list = new JList<>(new DefaultListModel<>());
	private JScrollPane scrollPane;
	/**
	 * The last array given to setItems, possibly null; valueChanged fires only while it is
	 * non-null.
	 */
	private String[] items;
	/**
	 * 第一个选中的文字(若有)，或null
	 */
	public String value;

	/**
	 * 选中的文字，Empty表示没有选中
	 */
	public String[] values;

	/**
	 * @param presentable
	 * @param clickable
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param bgColor
	 * @param fgColor
	 * @param font 总是用，可为null
	 * @param items 可为null，可为empty
	 * @param multiSelect
	 */
	public ShapeListBox(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color bgColor, Color fgColor, Font font, String[] items, boolean multiSelect) {
		super(presentable, clickable, x, y, width, height);
		
		applyBackground(list, bgColor);
		applyForeground(list, fgColor);
		
		list.setFont(font);
		
		// SINGLE_SELECTION allows one item; otherwise any set of ranges can be selected.
		list.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		setItems(items);
		// The listener is added after setItems, so filling the list here raises no change.
		list.getSelectionModel().addListSelectionListener(this);
		// The check runs after the list is fully set up. With mode 0 the constructor throws a
		// RuntimeException whose stack trace is cut to its outermost frame, or left as it is when
		// empty.
		if ( ((IntFlags)this.presentable.getEngine().getVMethods()).getMode() == 0 ) {
			RuntimeException e = new RuntimeException(String.format(Messages.controlUnavailable, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = e.getStackTrace();
			// keep only the outermost frame
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] } : stackTrace);
			throw e;
		}
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(xIndex, yIndex, value, values);
	}

	@Override
	public JComponent getJComponent() {
		// Double-checked creation: the outer test skips the lock once the pane exists, and the
		// inner test stops two threads from both building it.
		if ( scrollPane == null ) {
			synchronized (this) {
				if ( scrollPane == null ) {
					scrollPane = new JScrollPane(list) {
						private static final long serialVersionUID = -1328308201573315929L;

						@Override
						public final void setEnabled(boolean enabled) {
							super.setEnabled(enabled);
							// Enabling or disabling the pane also enables or disables the list it
							// shows.
							getViewport().getView().setEnabled(enabled);
						}
					};
		
					// Opacity is copied only when the list is not opaque, and the pane takes the
					// list's background so the two look alike.
					if ( !list.isOpaque() ) {
						scrollPane.setOpaque(list.isOpaque());
					}
					scrollPane.setBackground(list.getBackground());
				}
			}
		}
		
		return scrollPane;
	}

	@Override
	public void setValueToDefault() {
		String defVal = presentable.getShapeControlDefaultValueString(xIndex, yIndex);
		setValue(defVal);
	}

	/**
	 * @param v Value不选中元素
	 * @see #setValue(String, boolean)
	 */
	public void setValue(String v) {
		setValue(v, false);
	}

	/**
	 * @param v Value不选中元素
	 * @param fireEvent true触发change事件，false不触发，也不update chart
	 */
	public void setValue(String v, boolean fireEvent) {
		// silent is the inverse of fireEvent, and both flags are cleared afterwards; a null v
		// clears the selection.
		silent = !fireEvent;
		updating = true;
		if ( v != null ) {
			list.setSelectedValue(v, true);
		} else {
			list.clearSelection();
		}
		updating = false;
		silent = false;
	}

	/**
	 * Value不选中所有元素
	 * @param values
	 * @see #setValue(String, boolean)
	 */
	public void setValues(String[] values) {
		setValues(values, false);
	}
	
	/**
	 * @param values Value不选中任何元素
	 * @param fireEvent true触发change事件，false不触发，也不update chart
	 */
	public void setValues(String[] values, boolean fireEvent) {
		silent = !fireEvent;
		updating = true;
		// Marking the selection as adjusting makes valueChanged ignore each intermediate step; the
		// single event sent after setValueIsAdjusting(false) carries the final selection.
		list.setValueIsAdjusting(true);
		list.clearSelection();
		if ( values != null && values.length > 0 ) {
			ListModel model = list.getModel();
			// Each value selects its first equal item, and values not in the list are skipped; a
			// null entry throws NullPointerException at equals.
			for ( String v : values ) {
				int size = model.getSize();
				for ( int i = 0;  i < size;  ++i ) {
					if ( v.equals(model.getElementAt(i)) ) {
						list.addSelectionInterval(i, i);
						break;
					}
				}
			}
		}
		list.setValueIsAdjusting(false);
		updating = false;
		silent = false;
	}

	/**
	 * @return 允许为空，表示没有选中
	 * @see #getValues()
	 */
	public String getValue() {
		return list.getSelectedValue();
	}

	/**
	 * @return 允许为空，表示没有选中元素
	 * @see #getValue()
	 */
	public String[] getValues() {
		ListSelectionModel lsm = list.getSelectionModel();
		ListModel model = list.getModel();

		int first = lsm.getMinSelectionIndex();
		int last = lsm.getMaxSelectionIndex();
		// The span between the lowest and highest selected index is an upper bound on the selected
		// count; with nothing selected both are -1 and the count is 0.
		int count = first >= 0 && last >= 0 ? 1 + last - first : 0;

		String[] ret = new String[count];
		int added = 0;
		for ( int i = first;  i <= last;  ++i ) {
			if ( lsm.isSelectedIndex(i) ) {
				ret[added++] = (String)model.getElementAt(i);
			}
		}

		// Trims to the number actually selected: indices 1 and 3 give a span of 3 but two entries.
		String[] ret2 = new String[added];
		System.arraycopy(ret, 0, ret2, 0, added);
		return ret2;
	}

	ShapeListBox(Presentable presentable, int xIndex, int yIndex) {
		super(presentable, xIndex, yIndex);

		// Appearance, selection mode, items and the default value all come from the Presentable by
		// xIndex and yIndex.
		applyBackground(list, presentable.getShapeFillColor(xIndex, yIndex));
		applyForeground(list, presentable.getShapeLineColor(xIndex, yIndex));

		list.setFont(presentable.getShapeFont(xIndex, yIndex));

		list.setSelectionMode(presentable.getShapeControlMultipleSelectionMode(xIndex, yIndex) ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		setItems(presentable.getShapeControlTexts(xIndex, yIndex)); // items member is assigned as well
		// The default is applied before the listener is registered, so it raises no change event.
		setValueToDefault();
		list.getSelectionModel().addListSelectionListener(this);
		if ( ((IntFlags)this.presentable.getEngine().getVMethods()).getMode() == 0 ) {
			RuntimeException e = new RuntimeException(String.format(Messages.controlUnavailable, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = e.getStackTrace();
			// keep only the outermost frame
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] } : stackTrace);
			throw e;
		}
	}

	@Override
	final void performAction() {
		this.value = getValue();
		// In multiple mode values comes from getValues. In single mode a one-element array is
		// reused when possible and filled with value, and no selection gives an empty array.
		if ( list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION ) {
			this.values = getValues();
		} else if ( this.value != null ) {
			if ( this.values == null || this.values.length != 1 ) {
				this.values = new String[1];
			}
			this.values[0] = this.value;
		} else if ( this.values == null || this.values.length != 0 ) {
			this.values = new String[0];
		}

		super.performAction();
	}

	public String[] getItems() {
		return items;
	}

	/**
	 * @param items 可为null，可为empty
	 * @see #setItems(String[], boolean)
	 */
	public void setItems(String[] items) {
		setItems(items, false);
	}

	/**
	 * @param items 可为null，可为empty
	 */
	public void setItems(String[] items, boolean fireEvent) {
		updating = true;
		silent = true;
		// Remembers the selected texts, then clears the selection before the data is replaced, so
		// old indices can't carry over to new items.
		Object[] selection = list.getSelectedValues();
		list.setSelectedIndex(-1);
		list.setListData(items != null ? items : new String[0]);
		// With nothing selected before, no event fires whatever fireEvent says. With a null or
		// empty new list, nothing can be restored and fireEvent stays as given.
		if ( selection.length == 0 ) {
			fireEvent = false;
		} else if ( items == null || items.length == 0 ) {
			// nothing to restore
		} else if ( list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION && selection.length != 1 ) {
			// Multiple mode with other than one selected text: every item equal to some previous
			// text is selected, and if the result equals the old selection the event is dropped.
			int[] indices = new int[items.length];
			int last = 0;
			for ( int i = 0;  i < items.length;  ++i ) {
				String text = items[i];
				for ( int j = 0;  j < selection.length;  ++j ) {
					if ( text != null && text.equals(selection[j]) ) {
						indices[last++] = i;
						break;
					}
				}
			}
			if ( last != 0 ) {
				int[] indices2 = new int[last];
				System.arraycopy(indices, 0, indices2, 0, Math.min(indices.length, last));
				list.setSelectedIndices(indices2);
				if ( fireEvent ) {
					Object[] newSelection = list.getSelectedValues();
					if ( Arrays.equals(newSelection, selection) ) {
						fireEvent = false;
					}
				}
			}
		} else {
			// Single mode, or exactly one text selected: the first item equal to the old text is
			// selected. For example, with "b" selected, new items {"c","b"} select index 1 and
			// fire nothing, because the selection is unchanged.
			for ( int i = 0;  i < items.length;  ++i ) {
				String text = items[i];
				if ( text != null && text.equals(selection[0]) ) {
					list.setSelectedIndex(i);
					if ( fireEvent ) {
						if ( selection.length == 1 ) {
							fireEvent = false;
						}
					}
					break;
				}
			} // for
		}

		this.items = items;
		// silent is cleared before fireChange so the event can go out, while updating stays set
		// until after it.
		silent = false;
		if ( fireEvent ) fireChange();
		updating = false;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Reacts only to the final event of a change, and only once setItems has stored a non-null
		// array.
		if ( !e.getValueIsAdjusting() ) {
			if ( items != null ) {
				fireChange();
			}
		}
	}
}
