/*
 * Base class for snapshot callbacks: subclasses override the three empty hooks for load, save and
 * error. bindPresentation stores the Presentation, and the package-private notify methods call the
 * matching hook. With autoRemove, each notification first removes the listener from the bound
 * presentation. Throwables from a hook are printed unless rethrowIfThreadDeath rethrows them.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

/**
 * An {@link SnapshotEventListener} can be used to be notified if a snapshot was saved or loaded by the API or the run-time UI.
 */
public class SnapshotEventListener
{
	/**
	 * Volatile and null until bindPresentation succeeds; while it is null, automatic removal is
	 * skipped.
	 */
	private volatile Presentation presentation;
	private final boolean autoRemove;

	public SnapshotEventListener()
	{
		this(false);
	}

	public SnapshotEventListener(final boolean autoRemove)
	{
		this.presentation = null;
		this.autoRemove = autoRemove;
	}

	@SuppressWarnings("UnusedParameters")
	public void snapshotLoaded(final String filename)
	{
		// intentionally empty
	}

	@SuppressWarnings("UnusedParameters")
	public void snapshotSaved(final String filename)
	{
		// intentionally empty
	}

	@SuppressWarnings("UnusedParameters") public void errorOccured(final String filename, final Throwable error)
	{
		// intentionally empty
	}

	final void notifyLoaded(final String filename)
	{
		// Removal happens before the hook runs, so the listener is removed even if the hook
		// throws.
		if (autoRemove && presentation != null) {
			presentation.removeSnapshotEventListener(this);
		}
		try {
			snapshotLoaded(filename);
		} catch (Throwable e) {
			// Every Throwable goes to rethrowIfThreadDeath first; anything it does not rethrow is
			// printed and not passed to the caller.
			EngineHelpers.rethrowIfThreadDeath(e);
			e.printStackTrace();
		}
	}

	final void notifySaved(final String filename)
	{
		if (autoRemove && presentation != null) {
			presentation.removeSnapshotEventListener(this);
		}
		try {
			snapshotSaved(filename);
		} catch (Throwable e) {
			EngineHelpers.rethrowIfThreadDeath(e);
			e.printStackTrace();
		}
	}

	final void notifyError(final String filename, final Throwable error)
	{
		if (autoRemove && presentation != null) {
			presentation.removeSnapshotEventListener(this);
		}
		try {
			errorOccured(filename, error);
		} catch (Throwable e) {
			EngineHelpers.rethrowIfThreadDeath(e);
			e.printStackTrace();
		}
	}

	final void bindPresentation(final Presentation presentation)
	{
		// When the masked flags are 0, binding is refused with a RuntimeException and presentation
		// keeps its previous value.
		if (((IntFlags) presentation.getExperiment().getEngine().getVMethods()).getMaskedFlags() == 0) {
			final RuntimeException e;
			final StackTraceElement[] stack = (e = new RuntimeException(Messages.SNAPSHOT_LISTENER_REJECTED)).getStackTrace();
			// keep only the outermost frame of the stack trace
			e.setStackTrace(stack.length > 0 ? new StackTraceElement[] { stack[stack.length - 1] } : stack);
			throw e;
		}
		this.presentation = presentation;
	}
}
