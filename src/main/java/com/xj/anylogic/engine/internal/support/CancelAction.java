/*
 * Swing action for the fallback file dialog's cancel button and Escape key; it disposes the dialog
 * without setting approved, so showDialog reports cancel.
 */
package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.internal.support.FileChooser.FallbackFileDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CancelAction extends AbstractAction {

	private static final long serialVersionUID = -3178192086591016724L;
	
	private FallbackFileDialog dialog;
	
	CancelAction(FallbackFileDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}

}
