package com.xj.anylogic.engine.internal.progress;

import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Utility methods for running asynchronous jobs that are able to provide
 * progress/messages to a {@link ProgressDialog} or a {@link BusyOverlay}
 */
public class JobRunner {
	/**
	 * True when assertions are disabled, so the EDT checks below run only with assertions enabled.
	 */
	private static boolean assertionsDisabled = !JobRunner.class.desiredAssertionStatus();

	/**
	 * Run a Job, show a busy modal dialog waiting for it
	 */
	public static <JOB_RESULT_TYPE> JOB_RESULT_TYPE runWithDialog(Component parent, String title, String message,
			boolean canCancel, long minVisibilityTime, JobTask<JOB_RESULT_TYPE> task) throws Exception {
		if (!SwingUtilities.isEventDispatchThread() && !assertionsDisabled) {
			throw new AssertionError();
		}
		BusyOverlay overlay = null;
		// Try to retrieve BusyOverlay
		if (parent instanceof RootPaneContainer) {
			Component gp = ((RootPaneContainer) parent).getGlassPane();
			if (gp instanceof BusyOverlay) {
				overlay = (BusyOverlay) gp;
			}
		}

		// The dialog is created without a cancel option, so canCancel has no effect here.
		final ProgressDialog dialog = ProgressDialog.show(parent, message, title,
				false, minVisibilityTime);

		final JobHandle<JOB_RESULT_TYPE> handle;
		handle = new JobHandle<JOB_RESULT_TYPE>(dialog, overlay, task);
		handle.start();
		/*
		 * Try to claim the job; nothing is claimed if it has already finished.
		 */
		boolean finished = handle.tryClaim(true);

		if (!finished) {
			if (overlay != null) {
				overlay.addEntry(handle);
			}
			/*
			 * Release the claim only once the dialog is shown, so that the job cannot
			 * finish and close the dialog before it has opened.
			 */
			dialog.addWindowListener(new WindowAdapter() {

				@Override
				public final void windowOpened(WindowEvent e) {
					handle.releaseClaim();
				}

			});
			// The dialog is modal, so this call blocks until the dialog is closed.
			dialog.setVisible(true);
		}

		// When the job finished before it could be claimed, the dialog is never shown and the
		// result is read directly.
		return handle.getValue();
	}

	/**
	 * Run a Job without blocking, showing its progress on the glass pane overlay
	 * if there is one.
	 */
	public static <JOB_RESULT_TYPE> void runWithOverlay(Component parent, String message, String title,
			JobTask<JOB_RESULT_TYPE> task) {
		if (!SwingUtilities.isEventDispatchThread() && !assertionsDisabled) {
			throw new AssertionError();
		}
		// Try to retrieve BusyOverlay
		BusyOverlay overlay = null;
		if (parent instanceof RootPaneContainer) {
			Component gp = ((RootPaneContainer) parent).getGlassPane();
			if (gp instanceof BusyOverlay) {
				overlay = (BusyOverlay) gp;
			}
		}

		final JobHandle<JOB_RESULT_TYPE> handle = new JobHandle<JOB_RESULT_TYPE>(null, overlay, task);
		if (overlay != null) {
			// Marks the overlay busy before the job starts, so isBusy is already true while the
			// entry is pending.
			overlay.markBusy();
		}
		handle.start();
		// The claim stops the worker from finishing and removing the entry before it has been
		// added.
		if (overlay != null && !handle.tryClaim(true)) {
			if (title != null) {
				overlay.addEntry(handle, title, new Runnable() {
					@Override
					public final void run() {
						handle.cancel();
					}
				});
			} else {
				overlay.addEntry(handle);
			}
			overlay.updateEntryMessage(handle, message);
			handle.releaseClaim();
		}
	}

	private static final class JobHandle<JOB_RESULT_TYPE> extends Job<JOB_RESULT_TYPE> implements JobListener {
		private final ProgressDialog dialog;
		private final BusyOverlay overlay;
		private Exception failure = null;
		private int progress = -1;
		private boolean finished = false;

		public JobHandle(ProgressDialog dialog, BusyOverlay overlay, JobTask<JOB_RESULT_TYPE> task) {
			this.dialog = dialog;
			this.overlay = overlay;
			this.task = task;
		}

		@Override
		public final JOB_RESULT_TYPE compute() {
			JOB_RESULT_TYPE value = null;
			try {
				value = task.execute(this);
			} catch (Throwable t) {
				// Non-Exception throwables are wrapped so getValue can rethrow them as an
				// Exception.
				failure = t instanceof Exception ? (Exception) t : new Exception(t);
				EngineHelpers.rethrowIfThreadDeath(t);
			} finally {
				/*
				 * While a caller holds a claim (see tryClaim), wait for it to be released
				 * before marking the job finished.
				 */
				synchronized (lock) {
					// An interrupt from cancel must not skip the wait, or the job could finish
					// while the claim is still held.
					while (waiting) {
						// Keep waiting even if interrupted
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
					this.finished = true;
					// Inform any threads waiting on this object
					lock.notifyAll();
				}
			}
			return value;
		}

		@Override
		public final void cancel() {
			super.cancel();
			/*
			 * Use the task's fallback value as the result after cancellation
			 */
			value = task.getFallbackValue();
		}

		/**
		 * Try to claim this Job: unless it has already finished, the worker will not
		 * mark it finished until {@link #releaseClaim} is called.
		 * 
		 * @param wait unused
		 * @return true if the job had already finished and nothing was claimed
		 */
		public final boolean tryClaim(boolean wait) {
			boolean finished;
			synchronized (lock) {
				// A claim is taken only when the job has not finished; true means no claim is held
				// and releaseClaim need not be called.
				if (!this.finished) {
					this.waiting = true;
				}
				finished = this.finished;
			}

			return finished;
		}

		/**
		 * Release a claim taken by {@link #tryClaim}, letting the worker finish.
		 */
		public final void releaseClaim() {
			synchronized (lock) {
				this.waiting = false;

				// Tell any threads waiting on this object
				lock.notifyAll();
			}
		}

		@Override
		public final void onProgress(final int percent) {
			if (dialog == null)
				return;
			// Clamped to the range -1 to 100; repeated values post nothing to the EDT.
			final int clamped_percent = Math.min(Math.max(percent, -1), 100);
			if (progress != clamped_percent) {
				progress = clamped_percent;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public final void run() {
						dialog.setProgress(clamped_percent);
					}
				});
			}
		}

		@Override
		public final void onMessage(final String str_msg) {
			if (dialog == null && overlay == null)
				return;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public final void run() {
					// The dialog takes the message when present; otherwise the overlay entry is
					// updated.
					if (dialog != null) {
						dialog.setMessage(str_msg);
					} else if (overlay != null) {
						overlay.updateEntryMessage(JobHandle.this, str_msg);
					}
				}
			});
		}

		@Override
		public final void onFinished() {
			if (dialog != null)
				dialog.close();
			if (overlay != null) {
				overlay.removeEntry(this);
			}
		}

		/**
		 * Retrieve result/exception after job is finished: the fallback value if the
		 * job was cancelled, else the failure is thrown, else the computed result.
		 */
		public final JOB_RESULT_TYPE getValue() throws Exception {
			// A null fallback falls through to the failure or the computed result.
			if (value != null) {
				return value;
			}
			if (failure != null) {
				throw failure;
			} else {
				// Blocks until the worker thread is done; returns null if this thread is
				// interrupted.
				return await();
			}
		}

		private final JobTask<JOB_RESULT_TYPE> task;
		private final Object lock = new Object();
		private boolean waiting = false;
		private JOB_RESULT_TYPE value = null;
	}
}
