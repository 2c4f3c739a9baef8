/*
 * Builds a menu of labeled choices, each tied to an object, and passes the picked object to the
 * subclass's onSelect. Items live in a sorted map keyed by their own menu items. addItemsTo adds
 * as many items as fit the screen height and ends with a "..." item when they do not all fit.
 * actionPerformed handles both cases: an item click looks up its object directly, while "..."
 * opens a dialog listing every item.
 */
package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public abstract class ChoiceMenu<E> implements ActionListener {

	private final Presentation presentation;
	protected final Presentable presentable;
	private final String title;
	/**
	 * The keys are the menu items themselves, so an event's source is also the lookup key, and
	 * iteration follows ChoiceItem.compareTo.
	 */
	private final SortedMap<ChoiceItem, E> items;

	public ChoiceMenu(final String title, 
					  final Presentation presentation, 
					  final Presentable presentable) {
		this.title = title;
		this.presentation = presentation;
		this.presentable = presentable;
		this.items = new TreeMap<ChoiceItem, E>();
	}

	/**
	 * Items with the same label and ordering still become separate entries unless their identity
	 * hashes coincide, because compareTo finally breaks ties by identity hash.
	 */
	public final void addItem(final E object, final String label, final String ordering) {
		final ChoiceItem item = new ChoiceItem(label, ordering);
		items.put(item, object);
		item.addActionListener(this);
	}

	public abstract void onSelect(E object);

	public final void addItemsTo(final JComponent container) {
		// Without a presentable, nothing is added. The fallback height of 736 pixels is used when
		// the environment is headless or when the screen query throws.
		if (presentable == null) return;
		int availableHeight = 736;
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				final Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
				final Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(presentation.getContainer().getGraphicsConfiguration());
				availableHeight = (screenDim.height - screenInsets.top - screenInsets.bottom);
			} catch (final Exception e) { // keep the default height
			}
		}
		// find how many items fits on screen
		int heightSum = 0;
		for (final ChoiceItem item : items.keySet()) {
			final int h = item.getPreferredSize().height;
			heightSum += h;
			// heightSum already includes this item, so the test keeps room for one more item of
			// the same height for "...". With 736 pixels and 20-pixel items, 35 items are added
			// and the 36th is replaced by "...".
			if (heightSum > availableHeight - h) { // no room left for another item of this height
				final JMenuItem allItems = new JMenuItem("...");
				allItems.addActionListener(this);
				container.add(allItems);
				return;
			}
			container.add(item);
		}
	}

	public void actionPerformed(final ActionEvent event) {
		// Events from the "..." item are not ChoiceItems, so they fall through to the dialog
		// branch.
		if (event.getSource() instanceof ChoiceItem) {
			final ChoiceItem selected = (ChoiceItem) event.getSource();
			onSelect(items.get(selected));
		} else {
			// if the screen is too small to show all items, show a dialog with a list of all items instead
			final JList list = new JList(new Vector<ChoiceItem>(items.keySet()));
            list.setVisibleRowCount(16);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The first item is preselected, so pressing OK without a click picks it.
			list.setSelectedIndex(0);
			final JScrollPane scrollPane = new JScrollPane(list);
			// The title text appears above the scrolling list in the dialog.
			final Object[] optionPane = new Object[] { title, scrollPane };
			if (JOptionPane.showConfirmDialog(presentation.getContainer(), 
					optionPane, Messages.CHOICE_DIALOG_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
				final E obj = items.get(list.getSelectedValue());
				if (obj != null) {
					onSelect(obj);
				}
			}
		}
	}
	
	private static final class ChoiceItem extends JMenuItem implements Comparable {
	    private static final long serialVersionUID = 2328685964799872763L;
		private final String sortLabel;

		public ChoiceItem(final String label, final String sortLabel) {
			super(label);
			this.sortLabel = sortLabel;
		}

	    public final int compareTo(Object o) {
	        ChoiceItem thatChoice = (ChoiceItem) o;
            // Items sort by label ignoring case, then by case-sensitive label so "Apple" precedes
            // "apple", then by the ordering string, then by identity hash. The ordering string
            // therefore only separates identical labels.
            int cmp = this.getText().compareToIgnoreCase(thatChoice.getText());
            if (cmp == 0) {
                cmp = this.getText().compareTo(thatChoice.getText());
            }
            if (cmp == 0) {
                cmp = this.sortLabel.compareTo(thatChoice.sortLabel);
            }
            if (cmp == 0) {
                cmp = Double.compare(System.identityHashCode(this), System.identityHashCode(thatChoice));
            }
            return cmp;
        }

        private int compareItems(final ChoiceItem that) {
			final int c1 = this.getText().compareToIgnoreCase(that.getText());
			if (c1 != 0)
				return c1;
			final int c2 = this.getText().compareTo(that.getText());
			if (c2 != 0)
				return c2;
			final int c3 = this.sortLabel.compareTo(that.sortLabel);
			if (c3 != 0)
				return c3;
			final double c4 = Double.compare(System.identityHashCode(this), System.identityHashCode(that));
			if (c4 != 0)
				return (int) c4;
			return 0;
		}

		@Override
		public final String toString() {
			// The JList renders its items through toString, so the dialog shows the labels.
			return getText();
		}
	};
}
