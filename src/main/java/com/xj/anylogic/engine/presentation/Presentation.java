package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.WindowUtils;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.FileChooser;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The model window of an experiment: tool bar, animation panel and status bar in a frame.
 * Typical start: <code>new Presentation(experiment).start();</code>
 * <p>
 * Tool bar and status bar commands arrive in {@link #actionPerformed(ActionEvent)}; run, step,
 * pause, stop, the snapshot and the results commands are carried out on the experiment's command
 * queue, and any error they raise is shown in an error dialog.
 */
public class Presentation implements ActionListener
{
	/**
	 * Limits of the real-time scale reached with the slow down and speed up buttons.
	 */
	public static final double MIN_REAL_TIME_SCALE = 1.0 / 512, MAX_REAL_TIME_SCALE = 512;

	/**
	 * Action commands of the file buttons, after Experiment's OPEN_RESULTS, SAVE_RESULTS,
	 * OPEN_SNAPSHOT and SAVE_SNAPSHOT.
	 */
	public static final String openResultsCommand = "OpenResults", saveResultsCommand = "SaveResults",
			openSnapshotCommand = "OpenSnapshot", saveSnapshotCommand = "SaveSnapshot";

	final IconRegistry iconSet = new IconRegistry();

	private final Experiment<?> experiment;
	private final JFrame frame;
	private final Panel panel;
	private final ToolBar toolBar;
	private final StatusBar statusBar;

	private final List<SnapshotEventListener> snapshotListeners = new CopyOnWriteArrayList<SnapshotEventListener>();
	private FileChooser snapshotChooser;

	private boolean fullScreen = false;
	private Rectangle normalBounds;

	/**
	 * The last root seen by refresh; a new root of a simulation is shown when it appears.
	 */
	private ActiveObject lastRoot;

	private final AtomicBoolean refreshPosted = new AtomicBoolean(false);

	/**
	 * Builds the window for the experiment and registers it with the experiment's engine. The
	 * window is shown by {@link #start()}.
	 */
	public Presentation(Experiment<?> experiment)
	{
		this.experiment = experiment;
		this.frame = new JFrame(experiment.getEngine().getHeaderText());
		this.frame.setIconImages(this.iconSet.getFrameIcons());
		// Closing goes through the listener below: the experiment is stopped on its command queue,
		// and the window closes in the finally even if stop throws.
		this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public final void windowClosing(WindowEvent e)
			{
				submit(new Runnable()
				{
					public final void run()
					{
						try
						{
							Presentation.this.experiment.stop();
						}
						finally
						{
							close();
						}
					}
				});
			}
		});
		// Created after the frame; setPresentable at the end needs both the panel and the tool
		// bar.
		this.panel = new Panel(this);
		this.toolBar = new ToolBar(this);
		this.statusBar = new StatusBar(this);
		final Container content = this.frame.getContentPane();
		content.setLayout(new BorderLayout());
		content.add(this.toolBar, BorderLayout.NORTH);
		content.add(this.panel, BorderLayout.CENTER);
		content.add(this.statusBar, BorderLayout.SOUTH);
		this.toolBar.setVisibleInternal(true);
		this.frame.setSize(experiment.getWindowWidth(), experiment.getWindowHeight());
		this.frame.setLocationRelativeTo(null);
		// Runs after sizing and centring, so it corrects both.
		WindowUtils.fitWindowToScreen(this.frame);
		// Registered before the first presentable is shown.
		experiment.registerPresentaion_xjal(this);
		setPresentable(experiment);
	}

	/**
	 * Shows the window (on the event dispatch thread).
	 */
	public void start()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				Presentation.this.frame.setVisible(true);
			}
		});
	}

	/**
	 * Closes the window; the model is left as it is.
	 */
	public void close()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public final void run()
				{
					close();
				}
			});
			return;
		}
		this.frame.dispose();
	}

	public Experiment<?> getExperiment()
	{
		return this.experiment;
	}

	public Panel getPanel()
	{
		return this.panel;
	}

	public JFrame getFrame()
	{
		return this.frame;
	}

	public Container getContainer()
	{
		return this.frame;
	}

	/**
	 * The desktop window runs in mode 2: the status bar timer is on (mode 0 turns it off) and it
	 * is not the restricted mode 1.
	 */
	public final int getMode()
	{
		return 2;
	}

	public boolean isFullScreen()
	{
		return this.fullScreen;
	}

	public boolean isZoomEnabled()
	{
		return this.panel.getPresentable() != null;
	}

	/**
	 * Shows the given presentable (an experiment or an active object) in the panel; calls from
	 * other threads are passed to the event dispatch thread.
	 */
	public void setPresentable(final Presentable presentable)
	{
		// A null presentable, for example LevelRoot with no root yet, is ignored.
		if (presentable == null)
			return;
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public final void run()
				{
					setPresentable(presentable);
				}
			});
			return;
		}
		this.panel.setPresentable(presentable);
		this.toolBar.populateHierarchy(presentable);
		this.toolBar.refresh(true);
	}

	/**
	 * Thread-safe: brings the tool bar, the status bar and the panel up to date.
	 */
	public void refresh()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			// At most one refresh is posted at a time. The flag is cleared before refreshing, so a
			// request arriving during the refresh posts a new one rather than being lost.
			if (this.refreshPosted.compareAndSet(false, true))
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public final void run()
					{
						Presentation.this.refreshPosted.set(false);
						refresh();
					}
				});
			}
			return;
		}
		// The root is followed first, so the bars show the presentable the panel will draw.
		followRoot();
		this.toolBar.refresh(false);
		this.statusBar.updateStatus(false);
		this.panel.repaint();
	}

	/**
	 * A simulation shows its root once it is created and goes back to the experiment once the
	 * root is gone.
	 */
	private void followRoot()
	{
		if (!(this.experiment instanceof ExperimentSimulation))
			return;
		final ActiveObject root = this.experiment.getEngine().getRoot();
		// Acts only when the root changes, so any other object the user moved to stays shown while
		// the root stays the same.
		if (root == this.lastRoot)
			return;
		this.lastRoot = root;
		final Presentable shown = this.panel.getPresentable();
		if (root != null && shown == this.experiment)
			setPresentable(root);
		else if (root == null && shown instanceof ActiveObject)
			setPresentable(this.experiment);
	}

	/**
	 * Leaves the view of a destroyed object (or of an object inside it) for its owner, or for the
	 * experiment when it has none.
	 */
	public void onActiveObjectDestroyed(final ActiveObject object)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				// Walks up from the shown object through its owners. The view moves when the
				// destroyed object is the shown one or one of its owners.
				for (Presentable p = Presentation.this.panel.getPresentable(); p instanceof ActiveObject; p = ((ActiveObject) p).getOwner())
				{
					if (p == object)
					{
						final ActiveObject owner = object.getOwner();
						setPresentable(owner != null ? owner : Presentation.this.experiment);
						return;
					}
				}
			}
		});
	}

	/**
	 * Thread-safe: shows the message in a modal error dialog.
	 */
	public void showErrorDialog(final String message, final String title)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public final void run()
				{
					showErrorDialog(message, title);
				}
			});
			return;
		}
		final JTextArea text = new JTextArea(message);
		text.setEditable(false);
		final JScrollPane scroll = new JScrollPane(text);
		final Dimension size = text.getPreferredSize();
		// Text size plus a 24 pixel margin, up to 640 x 320. Example: 1000 x 50 text gives 640 x
		// 74.
		scroll.setPreferredSize(new Dimension(Math.min(size.width + 24, 640), Math.min(size.height + 24, 320)));
		JOptionPane.showMessageDialog(this.frame, scroll, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Carries out a tool bar or status bar command. Errors are shown in an error dialog.
	 */
	public void actionPerformed(ActionEvent event)
	{
		final Object source = event.getSource();
		// A toggle button reports its new state here, since Swing fires the action after the
		// toggle. Non-button sources give false.
		final boolean selected = (source instanceof AbstractButton) && ((AbstractButton) source).isSelected();
		try
		{
			execute(event.getActionCommand(), selected);
		}
		catch (Throwable t)
		{
			EngineHelpers.rethrowIfThreadDeath(t);
			showErrorDialog(EngineHelpers.describeThrowable(t), Messages.errorDialogTitle);
		}
		// Runs even after an error, so buttons match the real state.
		this.toolBar.refresh(true);
	}

	private void execute(String command, boolean selected)
	{
		final Engine engine = this.experiment.getEngine();
		// Unknown commands are ignored.
		switch (command)
		{
			case "Run":
				// Queued commands return at once; submit shows their errors and refreshes
				// afterwards.
				submit(new Runnable() { public final void run() { Presentation.this.experiment.run(); } });
				break;
			case "Pause":
				submit(new Runnable() { public final void run() { Presentation.this.experiment.pause(); } });
				break;
			case "Step":
				submit(new Runnable() { public final void run() { Presentation.this.experiment.step(); } });
				break;
			case "Stop":
				submit(new Runnable() { public final void run() { Presentation.this.experiment.stop(); } });
				break;
			case "RTScaleX1":
				// Going back to scale 1 also turns real-time mode on.
				engine.setRealTimeScale(1.0);
				engine.setRealTimeMode(true);
				break;
			case "SlowDown":
				// Each press halves the scale: from 1, nine presses reach the 1/512 limit.
				engine.setRealTimeScale(Math.max(MIN_REAL_TIME_SCALE, engine.getRealTimeScale() / 2));
				break;
			case "SpeedUp":
				engine.setRealTimeScale(Math.min(MAX_REAL_TIME_SCALE, engine.getRealTimeScale() * 2));
				break;
			case "VT":
				// the button is selected for virtual time, that is with real-time mode off
				engine.setRealTimeMode(!selected);
				break;
			case "Refresh":
				refresh();
				break;
			case "AdaptiveFR":
				this.panel.setFrameManagementAdaptive(selected);
				break;
			case "FramesRare":
				this.panel.stepFrames(true);
				break;
			case "FramesFrequent":
				this.panel.stepFrames(false);
				break;
			case "AntiAliasing":
				this.panel.setAntiAliasingEnabled(selected);
				break;
			case "SDEnhancedAnimation":
				this.panel.setEnhancedModelElementsAnimationEnabled(selected);
				break;
			case "Home":
				this.panel.home();
				break;
			case "ZoomIn":
				this.panel.stepZoom(true);
				break;
			case "ZoomOut":
				this.panel.stepZoom(false);
				break;
			case "FullScreen":
				setFullScreen(selected);
				break;
			case "LevelTop":
				setPresentable(this.experiment);
				break;
			case "LevelRoot":
				setPresentable(engine.getRoot());
				break;
			case "LevelUp":
				// Only an active object has a level above it; with the experiment shown this does
				// nothing.
				if (this.panel.getPresentable() instanceof ActiveObject)
				{
					final ActiveObject owner = ((ActiveObject) this.panel.getPresentable()).getOwner();
					setPresentable(owner != null ? owner : this.experiment);
				}
				break;
			case "ShowArea":
				this.toolBar.showAreaPopup();
				break;
			case "CustomizeToolBar":
				this.toolBar.showToolBarPopup();
				break;
			case "CustomizeStatusBar":
				this.statusBar.showSectionMenu();
				break;
			case "GC":
				System.gc();
				break;
			case "Logo":
				final String text = engine.getPopUpText();
				JOptionPane.showMessageDialog(this.frame, text != null ? text : engine.getHeaderText(),
						Messages.logoTooltip, JOptionPane.INFORMATION_MESSAGE);
				break;
			case openResultsCommand:
				openResults();
				break;
			case saveResultsCommand:
				saveResults();
				break;
			case openSnapshotCommand:
				openSnapshot();
				break;
			case saveSnapshotCommand:
				saveSnapshot();
				break;
		}
	}

	/**
	 * Runs the task on the experiment's command queue, then refreshes; an error is shown in an
	 * error dialog.
	 */
	private void submit(final Runnable task)
	{
		this.experiment.modelExecutionCommandQueue.submit(new Runnable()
		{
			public final void run()
			{
				try
				{
					task.run();
				}
				catch (Throwable t)
				{
					EngineHelpers.rethrowIfThreadDeath(t);
					showErrorDialog(EngineHelpers.describeThrowable(t), Messages.errorDialogTitle);
				}
				// Refreshes after failures too. refresh is thread-safe, so calling it from the
				// queue thread is allowed.
				refresh();
			}
		});
	}

	private void setFullScreen(boolean on)
	{
		// Does nothing when the state is unchanged or the frame cannot be resized.
		if (on == this.fullScreen || !this.frame.isResizable())
			return;
		this.fullScreen = on;
		// Bounds are saved only on entering full screen; leaving restores them.
		if (on)
			this.normalBounds = this.frame.getBounds();
		// The frame must not be displayable when decorations change; Swing throws
		// IllegalComponentStateException otherwise. Hence dispose first, then show again.
		this.frame.dispose();
		this.frame.setUndecorated(on);
		// Full screen covers the screen that holds the frame.
		this.frame.setBounds(on ? this.frame.getGraphicsConfiguration().getBounds() : this.normalBounds);
		this.frame.setVisible(true);
	}

	//------------------------------------------------------------------------
	// Snapshots
	//------------------------------------------------------------------------

	/**
	 * Snapshots can be used when the engine's edition allows them.
	 */
	public boolean canUseSnapshots()
	{
		return ((IntFlags) this.experiment.getEngine().getVMethods()).getMaskedFlags() != 0;
	}

	/**
	 * Tells whether the experiment starts its root from a snapshot file.
	 */
	public boolean isSnapshotActive()
	{
		return this.experiment.isLoadRootFromSnapshot();
	}

	/**
	 * Turning it on asks for the snapshot file the experiment starts its root from; turning it off
	 * makes the experiment create the root again.
	 */
	public void setSnapshotActive(boolean active)
	{
		try
		{
			if (!active)
			{
				this.experiment.setLoadRootFromSnapshot(null);
				return;
			}
			final File file = chooseSnapshotFile(false);
			// Cancelling the chooser leaves the current setting unchanged.
			if (file != null)
				this.experiment.setLoadRootFromSnapshot(file.getPath());
		}
		catch (RuntimeException e)
		{
			showErrorDialog(EngineHelpers.describeThrowable(e), Messages.errorDialogTitle);
		}
	}

	/**
	 * Registers the listener; refused (with an exception) when the edition has no snapshots.
	 */
	public void addSnapshotEventListener(SnapshotEventListener listener)
	{
		// Binding comes first, so a listener that is refused is never added.
		listener.bindPresentation(this);
		this.snapshotListeners.add(listener);
	}

	public void removeSnapshotEventListener(SnapshotEventListener listener)
	{
		this.snapshotListeners.remove(listener);
	}

	/**
	 * Saves the root to a file chosen by the user.
	 */
	private void saveSnapshot()
	{
		final File file = chooseSnapshotFile(true);
		if (file != null)
			saveSnapshot(file.getPath());
	}

	/**
	 * Saves the root to the file on the command queue and tells the listeners.
	 */
	private void saveSnapshot(final String path)
	{
		submit(new Runnable()
		{
			public final void run()
			{
				try
				{
					Presentation.this.experiment.getEngine().saveRootObjectSnapshot(path);
				}
				catch (RuntimeException e)
				{
					// Listeners hear of the failure, and the rethrow lets submit show the error
					// dialog as well. The copy-on-write list keeps the iteration stable when
					// listeners change during it.
					for (SnapshotEventListener listener : Presentation.this.snapshotListeners)
						listener.notifyError(path, e);
					throw e;
				}
				for (SnapshotEventListener listener : Presentation.this.snapshotListeners)
					listener.notifySaved(path);
			}
		});
	}

	/**
	 * Opens a snapshot file chosen by the user.
	 */
	private void openSnapshot()
	{
		final File file = chooseSnapshotFile(false);
		if (file != null)
			openSnapshot(file.getPath());
	}

	/**
	 * On the command queue: stops the model, makes the experiment start its root from the file
	 * and, for a simulation, starts it (paused) at once and tells the listeners. A failed start is
	 * reported by the engine, so the listeners then get an error of their own.
	 */
	private void openSnapshot(final String path)
	{
		submit(new Runnable()
		{
			public final void run()
			{
				final Experiment<?> experiment = Presentation.this.experiment;
				try
				{
					// Stopped first, so the file applies to the next start of the root.
					experiment.stop();
					experiment.setLoadRootFromSnapshot(path);
					// from the idle state a step only builds and starts the root
					if (experiment instanceof ExperimentSimulation)
						experiment.step();
				}
				catch (RuntimeException e)
				{
					for (SnapshotEventListener listener : Presentation.this.snapshotListeners)
						listener.notifyError(path, e);
					throw e;
				}
				// other experiments start their roots from the file on their next runs
				if (!(experiment instanceof ExperimentSimulation))
					return;
				// No root after the step means the start failed; the engine has already reported
				// why.
				final boolean loaded = experiment.getEngine().getRoot() != null;
				for (SnapshotEventListener listener : Presentation.this.snapshotListeners)
					if (loaded)
						listener.notifyLoaded(path);
					else
						listener.notifyError(path, new RuntimeException(Messages.startFailed));
			}
		});
	}

	private File chooseSnapshotFile(boolean save)
	{
		// Created on first use and then shared by the snapshot and results dialogs.
		if (this.snapshotChooser == null)
			this.snapshotChooser = new FileChooser();
		final int result = save ? this.snapshotChooser.showSaveDialog(this.frame)
				: this.snapshotChooser.showOpenDialog(this.frame);
		// Returns null unless the user approved a file.
		return result == JFileChooser.APPROVE_OPTION ? this.snapshotChooser.getSelectedFile() : null;
	}

	//------------------------------------------------------------------------
	// Results
	//------------------------------------------------------------------------

	/**
	 * Saves the experiment's results to a file chosen by the user.
	 */
	private void saveResults()
	{
		final File file = chooseSnapshotFile(true);
		if (file != null)
			saveResults(file.getPath());
	}

	/**
	 * Saves the experiment's analysis objects to the text file on the command queue.
	 */
	private void saveResults(final String path)
	{
		submit(new Runnable()
		{
			public final void run()
			{
				SnapshotFileIO.saveResults(Presentation.this.experiment, path);
			}
		});
	}

	/**
	 * Opens a results file chosen by the user.
	 */
	private void openResults()
	{
		final File file = chooseSnapshotFile(false);
		if (file != null)
			openResults(file.getPath());
	}

	/**
	 * Restores the experiment's analysis objects from the text file on the command queue.
	 */
	private void openResults(final String path)
	{
		submit(new Runnable()
		{
			public final void run()
			{
				SnapshotFileIO.openResults(Presentation.this.experiment, path);
			}
		});
	}

	//------------------------------------------------------------------------
	// Buttons
	//------------------------------------------------------------------------

	/**
	 * Tool bar and status bar button; its command goes to this presentation. The public setters
	 * do nothing, so only the bars change it, through the direct setters.
	 */
	public class ActionButton extends JButton
	{
		private static final long serialVersionUID = -1985306713497553260L;

		public ActionButton(Icon icon, String actionCommand, String toolTip)
		{
			// The public setters do nothing, so the constructor must use the direct ones.
			super();
			setIconDirect(icon);
			setActionCommandDirect(actionCommand);
			setToolTipDirect(toolTip);
			setFocusable(false);
			addActionListener(Presentation.this);
		}

		@Override
		public void setVisible(boolean visible)
		{
		}

		final void setVisibleDirect(boolean visible)
		{
			super.setVisible(visible);
		}

		@Override
		public void setEnabled(boolean enabled)
		{
		}

		final void setEnabledDirect(boolean enabled)
		{
			super.setEnabled(enabled);
		}

		@Override
		public void setIcon(Icon icon)
		{
		}

		final void setIconDirect(Icon icon)
		{
			super.setIcon(icon);
		}

		@Override
		public void setToolTipText(String text)
		{
		}

		final void setToolTipDirect(String text)
		{
			super.setToolTipText(text);
		}

		@Override
		public void setActionCommand(String command)
		{
		}

		final void setActionCommandDirect(String command)
		{
			super.setActionCommand(command);
		}
	}

	/**
	 * Tool bar toggle button; like ActionButton, only the direct setters change it.
	 */
	public class ToggleButton extends JToggleButton
	{
		private static final long serialVersionUID = 4409872151934474718L;

		public ToggleButton(Icon icon, String actionCommand, String toolTip)
		{
			super(icon);
			// Only setVisible and setEnabled are blocked here, so the action command and tool tip
			// go through the ordinary setters.
			setActionCommand(actionCommand);
			setToolTipText(toolTip);
			setFocusable(false);
			addActionListener(Presentation.this);
		}

		@Override
		public void setVisible(boolean visible)
		{
		}

		final void setVisibleDirect(boolean visible)
		{
			super.setVisible(visible);
		}

		@Override
		public void setEnabled(boolean enabled)
		{
		}

		final void setEnabledDirect(boolean enabled)
		{
			super.setEnabled(enabled);
		}
	}

	/**
	 * The logo at the right end of the tool bar: drawn without a button frame.
	 */
	public class LogoButton extends ActionButton
	{
		private static final long serialVersionUID = 7151238370658720141L;

		public LogoButton(Icon icon, String actionCommand, String toolTip)
		{
			super(icon, actionCommand, toolTip);
			setBorderPainted(false);
			setContentAreaFilled(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}
}
