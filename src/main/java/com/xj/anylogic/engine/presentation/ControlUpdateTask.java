/*
 * Runs one control's action on the model side while holding the experiment's write mutex and then
 * its read mutex, and afterwards hands the outcome to the Swing event thread. For a simulation
 * experiment whose control belongs to an ActiveObject, the action runs only if that object's
 * topmost owner is the engine root. Any throwable caught is printed and described, and the
 * description goes to an ErrorReportTask.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.EngineHelpers;

import javax.swing.SwingUtilities;

final class ControlUpdateTask implements Runnable
{
	final ShapeControlManager manager;
	private final Experiment experiment;
	private final ShapeControl control;
	
	ControlUpdateTask(ShapeControlManager manager, Experiment experiment, ShapeControl control)
	{
		this.manager = manager;
		this.experiment = experiment;
		this.control = control;
	}

	@Override
	public final void run()
	{
		Throwable th = null; // null means no exception
		
		try
		{
			synchronized(experiment.getMutexWrite_xjal())
			{
				synchronized(experiment.getMutexRead_xjal())
				{
					if(experiment instanceof ExperimentSimulation && control.getPresentable() instanceof ActiveObject)
					{
						// If action isn't assigned to root, don't update it
						ActiveObject o = (ActiveObject) control.getPresentable();
						// Climb the owner chain to the topmost object, which has a null owner.
						while(o.getOwner() != null)
							o = o.getOwner();
						if(o != experiment.getEngine().getRoot())
							return;
					}

					control.performAction();
				}
			}
		}
		catch (Throwable e)
		{
			EngineHelpers.rethrowIfThreadDeath(e);
			th = e;
			e.printStackTrace();
		}

		final String message = th != null
			? EngineHelpers.describeThrowable(th)
			: null;
		// Queued whether or not the action failed; a null message means the task only refreshes.
		SwingUtilities.invokeLater(new ErrorReportTask(this, message));
	}
}
