/*
 * Runs on the Swing event thread after a ControlUpdateTask: it shows an error dialog when it was
 * given a message, then always refreshes the presentation of the task's manager's panel.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.Messages;

final class ErrorReportTask implements Runnable
{
	private final String message;
	private ControlUpdateTask outer;

	ErrorReportTask(ControlUpdateTask controlUpdateTask, String message)
	{
		outer = controlUpdateTask;
		this.message = message;
	}
	
	@Override
	public final void run()
	{
		if(message != null)
			outer.manager.panel.getPresentation().showErrorDialog(message, Messages.errorDialogTitle);
		outer.manager.panel.getPresentation().refresh();
	}
}
