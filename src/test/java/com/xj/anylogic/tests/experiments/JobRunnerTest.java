package com.xj.anylogic.tests.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.internal.progress.BusyOverlay;
import com.xj.anylogic.engine.internal.progress.JobListener;
import com.xj.anylogic.engine.internal.progress.JobRunner;
import com.xj.anylogic.engine.internal.progress.JobTask;

/** Background jobs with a progress dialog and on a busy overlay, and the overlay's snapshot animation (Xvfb). */
class JobRunnerTest {

	/**
	 * Runs the call on the EDT and rethrows its own exception instance, so callers can assertSame
	 * on it. Must not be called from the EDT itself, since invokeAndWait would fail there.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 10 s. The condition runs on the EDT because it reads Swing
		// state.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (onEdt(condition)) {
				return true;
			}
		}
		return false;
	}

	static JDialog dialog(String title) {
		for (Window w : Window.getWindows()) {
			// isShowing skips hidden or disposed dialogs that still carry the same title.
			if (w instanceof JDialog && title.equals(((JDialog) w).getTitle()) && w.isShowing()) {
				return (JDialog) w;
			}
		}
		return null;
	}

	static boolean hasLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			// && binds tighter than ||: a matching label, or a match somewhere inside a nested
			// container.
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())
					|| child instanceof Container && hasLabel((Container) child, text)) {
				return true;
			}
		}
		return false;
	}

	/** The modal dialog shows while the job runs, with its messages; the result or the failure comes back. */
	@Test
	void dialogShowsWhileTheJobRuns() throws Exception {
		AtomicReference<JDialog> shown = new AtomicReference<>();
		// The job runs on a worker thread while the modal dialog keeps the EDT handling events, so
		// the job's waitFor can use invokeAndWait.
		String result = onEdt(() -> JobRunner.runWithDialog(null, "Job title", "Starting", false, 0, new JobTask<String>() {
			@Override
			public String execute(JobListener listener) {
				try {
					listener.onProgress(50);
					listener.onMessage("Half way");
					return waitFor(() -> {
						shown.set(dialog("Job title"));
						// The job only returns once the dialog shows its latest message. After a
						// 10 s timeout it returns "no dialog" instead.
						return shown.get() != null && hasLabel(shown.get(), "Half way");
					}) ? "done" : "no dialog";
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}));
		assertEquals("done", result);
		assertTrue(hasLabel(shown.get(), "Remaining time:"), "the estimate is labelled as the remaining time");
		assertTrue(waitFor(() -> dialog("Job title") == null), "closed when the job ended");

		IllegalStateException fault = new IllegalStateException("job fault");
		Exception thrown = null;
		try {
			// The job's exception must reach the caller unchanged, through runWithDialog and
			// onEdt.
			onEdt(() -> JobRunner.runWithDialog(null, "Failing", "Starting", false, -1, new JobTask<String>() {
				@Override
				public String execute(JobListener listener) {
					throw fault;
				}
			}));
		} catch (Exception e) {
			thrown = e;
		}
		assertSame(fault, thrown);
	}

	/** Jobs keep the overlay busy until they end, the first one shown; a busy mark alone is cleared by removeEntry. */
	@Test
	void overlayIsBusyWhileTheJobRuns() throws Exception {
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame("Overlay");
			f.setGlassPane(new BusyOverlay());
			f.setSize(400, 300);
			f.setVisible(true);
			return f;
		});
		try {
			BusyOverlay overlay = (BusyOverlay) frame.getGlassPane();
			CountDownLatch release = new CountDownLatch(1);
			// Both jobs start within one EDT call. runWithOverlay must return at once, as the next
			// assertion checks.
			onEdt(() -> {
				for (String job : new String[] { "A", "B" }) {
					JobRunner.runWithOverlay(frame, "Job " + job, "Cancel " + job, new JobTask<Void>() {
						@Override
						public Void execute(JobListener listener) {
							if (job.equals("A")) {
								listener.onMessage("Job A, step 2");
							}
							try {
								// The latch keeps both jobs running until the test releases them.
								// The 10 s bound keeps a failed test from leaving threads waiting.
								release.await(10, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								// Restores the interrupt flag that await cleared.
								Thread.currentThread().interrupt();
							}
							return null;
						}
					});
				}
				return null;
			});
			assertTrue(onEdt(() -> overlay.isBusy() && overlay.isVisible()), "returns at once, overlay shown");
			// Two jobs, but only one entry shows: A's cancel button, even after A reported a
			// message.
			assertTrue(waitFor(() -> overlay.getComponentCount() == 1 && overlay.getComponent(0).isVisible()
					&& "Cancel A".equals(((JButton) overlay.getComponent(0)).getText())), "A's update keeps A first");
			release.countDown();
			assertTrue(waitFor(() -> !overlay.isBusy() && !overlay.isVisible()), "cleared when the job ended");

			// a job that ended before its entry was added leaves only the busy mark
			assertFalse(onEdt(() -> {
				// A busy mark with no entry; removing an unknown entry must still clear it.
				overlay.markBusy();
				overlay.removeEntry("never added");
				return overlay.isBusy();
			}));
		} finally {
			// Disposed in finally so a failing test leaves no frame behind.
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	/** The snapshot fades over the overlay for its duration; it is refused while busy or when too short. */
	@Test
	void snapshotAnimation() throws Exception {
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame("Snapshot");
			f.setGlassPane(new BusyOverlay());
			f.setSize(400, 300);
			f.setVisible(true);
			return f;
		});
		try {
			BusyOverlay overlay = (BusyOverlay) frame.getGlassPane();
			// A solid red image, so one pixel tells whether the snapshot was painted.
			BufferedImage red = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = red.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 200, 150);
			g.dispose();
			assertFalse(onEdt(() -> {
				overlay.markBusy();
				overlay.showSnapshot(red, 0, 0, Double.NaN, Double.NaN, 300); // refused: busy
				overlay.removeEntry("none");
				overlay.showSnapshot(red, 0, 0, Double.NaN, Double.NaN, 50); // refused: too short
				return overlay.isBusy();
			}));
			BufferedImage painted = onEdt(() -> {
				overlay.showSnapshot(red, 0, 0, Double.NaN, Double.NaN, 400);
				BufferedImage out = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
				Graphics2D og = out.createGraphics();
				// Painted into an offscreen image, so the check does not depend on reading the
				// screen.
				overlay.paintOverlay(og);
				og.dispose();
				return out;
			});
			assertTrue(onEdt(overlay::isBusy));
			Color c = new Color(painted.getRGB(50, 50));
			// (50, 50) lies inside the 200x150 snapshot at (0, 0). The loose bounds allow for the
			// fade blending red with the background.
			assertTrue(c.getRed() > 200 && c.getGreen() < 60, "snapshot drawn: " + c);
			// The 400 ms snapshot clears the busy mark and hides the overlay when it ends.
			assertTrue(waitFor(() -> !overlay.isBusy() && !overlay.isVisible()), "ends after its duration");
		} finally {
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
