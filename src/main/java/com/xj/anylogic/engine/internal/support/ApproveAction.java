/*
 * Swing action for the fallback file dialog's OK button: it closes the dialog marked approved only
 * when the typed path passes validatePath, and otherwise leaves it open.
 */
package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.internal.support.FileChooser.FallbackFileDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ApproveAction extends AbstractAction {
	
	private static final long serialVersionUID = 6565586174118303000L;
	
	private FallbackFileDialog dialog;
	
	ApproveAction(FallbackFileDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (!dialog.validatePath()) {
			return;
		}
		dialog.approved = true;
		dialog.dispose();
	}

}
