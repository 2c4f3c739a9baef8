/*
 * Builds and keeps up to date the Swing toolbar of a model presentation window. It holds file,
 * execution, time-scale, animation, view and navigation sections, then a customize button, a
 * stretching filler and a logo at the right edge. The constructor creates every control and lays
 * them out in one row. refresh reads the experiment, its engine and the presentation panel, then
 * re-enables, relabels and reselects the controls, at most once per 200 ms unless forced. The
 * navigation combo lists the current presentable's object tree, built by populateHierarchy and
 * buildNode under the experiment's write and read locks. A popup menu toggles which sections are
 * shown, and overridden visibility, removal and enabling methods stop outside callers from
 * changing the toolbar's state.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Registered as the action listener of the hierarchy combo, the change listener of the replica
 * spinner and the popup-menu listener of the combo's drop-down.
 */
public class ToolBar extends JToolBar implements ActionListener, ChangeListener, PopupMenuListener
{
	private static final long serialVersionUID = 5721104171135357188L;
	
	/**
	 * Section identifiers accepted by setSectionVisible and setSectionEnabled; a value that
	 * matches no case leaves the toolbar unchanged.
	 */
	public static final int FILE = 1;
	
	public static final int EXECUTION = 2;
	
	public static final int TIME_SCALE = 3;
	
	public static final int ANIMATION = 4;
	
	public static final int VIEW = 5;
	
	public static final int NAVIGATION = 6;
	
	/**
	 * True only while setVisibleInternal runs; hide and show(boolean) check it, so visibility
	 * requests from anywhere else are ignored.
	 */
	private boolean visibilityAllowed = false;
	
	/**
	 * Shows or hides every control of one section together with its separator. The text fields are
	 * ZoomFields, whose ordinary setVisible does nothing, so the direct variants must be used for
	 * them.
	 */
	public void setSectionVisible(int section, boolean visible)
	{
		switch (section)
		{
			case FILE:
				this.openExperimentButton.setVisibleDirect(visible);
				this.saveExperimentButton.setVisibleDirect(visible);
				this.openButton.setVisibleDirect(visible);
				this.saveButton.setVisibleDirect(visible);
				this.fileSeparator.setVisible(visible);
				break;
			case EXECUTION:
				this.runButton.setVisibleDirect(visible);
				this.stepButton.setVisibleDirect(visible);
				this.stopButton.setVisibleDirect(visible);
				this.executionSeparator.setVisible(visible);
				break;
			case TIME_SCALE:
				this.realTimeScaleButton.setVisibleDirect(visible);
				this.slowDownButton.setVisibleDirect(visible);
				this.realTimeScaleField.setVisibleDirect(visible);
				this.speedUpButton.setVisibleDirect(visible);
				this.virtualTimeButton.setVisibleDirect(visible);
				this.timeSeparator.setVisible(visible);
				break;
			case ANIMATION:
				this.refreshButton.setVisibleDirect(visible);
				this.adaptiveFrameRateButton.setVisibleDirect(visible);
				this.framesDownButton.setVisibleDirect(visible);
				this.frameBalanceField.setVisibleDirect(visible);
				this.framesUpButton.setVisibleDirect(visible);
				this.antiAliasingButton.setVisibleDirect(visible);
				this.enhancedAnimationButton.setVisibleDirect(visible);
				this.animationSeparator.setVisible(visible);
				break;
			case VIEW:
				this.homeButton.setVisibleDirect(visible);
				this.zoomOutButton.setVisibleDirect(visible);
				this.zoomField.setVisibleDirect(visible);
				this.zoomInButton.setVisibleDirect(visible);
				this.fullScreenButton.setVisibleDirect(visible);
				this.viewSeparator.setVisible(visible);
				break;
			case NAVIGATION:
				this.levelTopButton.setVisibleDirect(visible);
				// The root-level button is shown only for an ExperimentSimulation, so turning
				// NAVIGATION on for another experiment type still leaves it hidden.
				this.levelRootButton.setVisibleDirect(visible
						&& ((this.presentation.getExperiment() instanceof ExperimentSimulation)));
				this.levelUpButton.setVisibleDirect(visible);
				this.hierarchyCombo.setVisible(visible);
				// The replica spinner follows the section only when the panel shows a replicated
				// ActiveObject. With no panel, a presentable of another kind, or the section being
				// hidden, the spinner stays hidden.
				if (visible && (this.presentation.getPanel() != null))
				{
					Presentable presentable;
					if ((presentable = this.presentation.getPanel().getPresentable()) instanceof ActiveObject)
					{
						ActiveObject object = (ActiveObject) presentable;
						this.replicaSpinner.setVisible(object.isReplicated());
					}
					else
					{
						this.replicaSpinner.setVisible(false);
					}
				}
				else
					this.replicaSpinner.setVisible(false);
				this.showAreaButton.setVisibleDirect(visible);
				this.navigationSeparator.setVisible(visible);
				break;
		}
	}
	
	/**
	 * Enables or disables one section's controls without touching the separators. The text fields
	 * are left alone here, except that VIEW switches the zoom field's editability. refresh
	 * recomputes most of these states from the experiment, so its next accepted run can override
	 * what is set here.
	 */
	public void setSectionEnabled(int section, boolean enabled)
	{
		switch (section)
		{
			case FILE:
				this.openExperimentButton.setEnabledDirect(enabled);
				this.saveExperimentButton.setEnabledDirect(enabled);
				this.openButton.setEnabledDirect(enabled);
				this.saveButton.setEnabledDirect(enabled);
				break;
			case EXECUTION:
				this.runButton.setEnabledDirect(enabled);
				this.stepButton.setEnabledDirect(enabled);
				this.stopButton.setEnabledDirect(enabled);
				break;
			case TIME_SCALE:
				this.realTimeScaleButton.setEnabledDirect(enabled);
				this.slowDownButton.setEnabledDirect(enabled);
				this.speedUpButton.setEnabledDirect(enabled);
				this.virtualTimeButton.setEnabledDirect(enabled);
				break;
			case ANIMATION:
				this.refreshButton.setEnabledDirect(enabled);
				this.adaptiveFrameRateButton.setEnabledDirect(enabled);
				this.framesDownButton.setEnabledDirect(enabled);
				this.framesUpButton.setEnabledDirect(enabled);
				this.antiAliasingButton.setEnabledDirect(enabled);
				this.enhancedAnimationButton.setEnabledDirect(enabled);
				break;
			case VIEW:
				this.homeButton.setEnabledDirect(enabled);
				this.zoomOutButton.setEnabledDirect(enabled);
				this.zoomField.setEditable(enabled);
				this.zoomInButton.setEnabledDirect(enabled);
				this.fullScreenButton.setEnabledDirect(enabled);
				break;
			case NAVIGATION:
				this.levelTopButton.setEnabledDirect(enabled);
				this.levelRootButton.setEnabledDirect(enabled);
				this.levelUpButton.setEnabledDirect(enabled);
				this.hierarchyCombo.setEnabled(enabled);
				this.replicaSpinner.setEnabled(enabled);
				this.showAreaButton.setEnabledDirect(enabled);
				break;
		}
	}
	
	/**
	 * Recomputes the enabled, selected, icon and text state of every control from the experiment,
	 * its engine and the panel. A call from another thread is re-posted to the event dispatch
	 * thread, and the throttle check runs only there. The panel is dereferenced without a null
	 * check, so a panel must exist before this is called.
	 */
	final void refresh(final boolean immediate)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public final void run()
				{
					ToolBar.this.refresh(immediate);
				}
			});
			return;
		}
		long now = System.currentTimeMillis();
		// A non-immediate call within 200 ms of the last accepted one is dropped. For example, a
		// call at 1150 ms after one accepted at 1000 ms returns early. refresh(true) always
		// proceeds and resets the timestamp.
		if (!immediate && now - lastRefreshMillis < 200L)
		{
			return;
		}
		lastRefreshMillis = now;
		final Experiment experiment = this.presentation.getExperiment();
		final Engine engine = experiment.getEngine();
		final Panel panel = this.presentation.getPanel();
		this.saveExperimentButton.setEnabledDirect(experiment.isCommandEnabled(Experiment.SAVE_RESULTS));
		this.openExperimentButton.setEnabledDirect(experiment.isCommandEnabled(Experiment.OPEN_RESULTS));
		this.saveButton.setEnabledDirect(experiment.isCommandEnabled(Experiment.SAVE_SNAPSHOT));
		this.openButton.setEnabledDirect(experiment.isCommandEnabled(Experiment.OPEN_SNAPSHOT));
		// The run button doubles as pause: it is enabled when either command is enabled, and it
		// shows Run whenever RUN is enabled or PAUSE is not. With RUN false and PAUSE true it gets
		// the pause icon, tooltip and "Pause" command. With both false it becomes a disabled Run
		// button.
		final boolean runEnabled = experiment.isCommandEnabled(Experiment.RUN);
		final boolean pauseEnabled = experiment.isCommandEnabled(Experiment.PAUSE);
		this.runButton.setEnabledDirect(runEnabled || pauseEnabled);
		final boolean runReady = runEnabled || !pauseEnabled;
		this.runButton.setIconDirect(runReady ? this.presentation.iconSet.runIcon
				: this.presentation.iconSet.pauseIcon);
		this.runButton.setToolTipDirect(runReady ? Messages.runTooltip : Messages.pauseTooltip);
		this.runButton.setActionCommandDirect(runReady ? "Run" : "Pause");
		this.stepButton.setEnabledDirect(experiment.isCommandEnabled(Experiment.STEP));
		this.stopButton.setEnabledDirect(experiment.isCommandEnabled(Experiment.STOP));
		final boolean realTimeMode = engine.getRealTimeMode();
		final double realTimeScale = engine.getRealTimeScale();
		// The x1 button is enabled only when pressing it would change something, that is, unless
		// the engine is already in real-time mode at scale 1.0.
		this.realTimeScaleButton.setEnabledDirect((realTimeScale != 1.0) || !realTimeMode);
		this.slowDownButton.setEnabledDirect(realTimeMode
				&& realTimeScale > Presentation.MIN_REAL_TIME_SCALE);
		// Scales of 1 or more show as "x" plus the truncated integer, and smaller ones as "x1/"
		// plus the truncated reciprocal. For example, 4.0 gives "x4", 2.5 gives "x2" and 0.25
		// gives "x1/4".
		this.realTimeScaleField.setText(realTimeScale >= 1.0 ? (new StringBuilder("x").append((int) (realTimeScale))).toString() : (new StringBuilder(
				"x1/").append((int) (1.0 / realTimeScale))).toString());
		this.realTimeScaleField.setEnabledDirect(realTimeMode);
		this.speedUpButton.setEnabledDirect(realTimeMode
				&& realTimeScale < Presentation.MAX_REAL_TIME_SCALE);
		// The virtual-time toggle is the inverse of real-time mode, so it is selected when
		// real-time mode is off.
		this.virtualTimeButton.setSelected(!realTimeMode);
		this.adaptiveFrameRateButton.setSelected(panel.isFrameManagementAdaptive());
		final double frameBalance = panel.getFrameManagementBalance();
		double frameRate = panel.getFrameRate();
		// In adaptive mode the field shows the balance as a ratio. A value below 1 gives
		// round(1/balance) followed by " : 1", and any other value gives "1 : " followed by
		// round(balance); for example, 0.25 gives "4 : 1" and 3.0 gives "1 : 3". The down button
		// works only below 16 and the up button only above 0.25.
		if (panel.isFrameManagementAdaptive())
		{
			this.framesDownButton.setEnabledDirect(frameBalance < 16.0);
			this.frameBalanceField
					.setText(frameBalance < 1.0 ? (new StringBuilder(String.valueOf((int) Math.round(1.0 / frameBalance))))
							.append(" : 1").toString()
							: (new StringBuilder("1 : ")).append((int) Math.round(frameBalance)).toString());
			this.frameBalanceField.setToolTipText(Messages.balanceTooltip);
			this.framesUpButton.setEnabledDirect(frameBalance > 0.25);
		}
		else
		{
			// With a fixed frame rate, a rate below 1 is formatted with fractionFormat, and any
			// other rate as a rounded integer plus the fps suffix, so 24.6 shows as 25 and the
			// suffix. The down button works above 0.1 and the up button below 50.
			this.framesDownButton.setEnabledDirect(frameRate > 0.1);
			this.frameBalanceField.setText(frameRate < 1.0 ? fractionFormat.format(frameRate)
					: (new StringBuilder(String.valueOf((int) Math.round(frameRate))))
							.append(Messages.fpsSuffix).toString());
			this.frameBalanceField.setToolTipText(Messages.frameRateTooltip);
			this.framesUpButton.setEnabledDirect(frameRate < 50.0);
		}
		this.antiAliasingButton.setSelected(panel.isAntiAliasingEnabled());
		this.enhancedAnimationButton.setSelected(panel.isEnhancedModelElementsAnimationEnabled());
		final Presentable presentable = panel.getPresentable();
		// Going to the top or up one level requires an ActiveObject to be shown. The root button
		// also needs an engine root that is not the object already on screen.
		this.levelTopButton.setEnabledDirect(presentable instanceof ActiveObject);
		this.levelRootButton.setEnabledDirect((experiment.getEngine().getRoot() != null)
				&& (presentable != experiment.getEngine().getRoot()));
		this.levelUpButton.setEnabledDirect(presentable instanceof ActiveObject);
		double zoom = panel.getZoom();
		// The zoom buttons stop at 0.25 and 10.0, the same bounds that applyZoom clamps typed
		// values to.
		this.zoomOutButton.setEnabledDirect(this.presentation.isZoomEnabled() && zoom > 0.25);
		this.zoomField.setEditable(this.presentation.isZoomEnabled());
		// While the user is typing in the zoom field its text is kept, so a periodic refresh
		// cannot overwrite pending input.
		if (!this.zoomField.isFocusOwner())
		{
			this.zoomField.setText(zoomText(zoom));
		}
		this.zoomInButton.setEnabledDirect(this.presentation.isZoomEnabled() && zoom < 10.0);
		this.fullScreenButton.setEnabledDirect((this.presentation.getFrame() != null)
				&& (this.presentation.getFrame().isResizable()));
		this.fullScreenButton.setSelected(this.presentation.isFullScreen());
		// getViewAreas(null) returns a count, and the show-area button is enabled only when the
		// presentable has at least one area.
		this.showAreaButton.setEnabledDirect(presentable.getViewAreas(null) > 0);
	}
	
	/**
	 * Rebuilds the hierarchy combo for a presentable. It first builds a tree under the experiment
	 * locks, then flattens it depth-first into a new combo model. Each row becomes a TreeNodeIcon
	 * that carries flags saying, for each depth, whether more siblings follow. The presentable is
	 * also remembered for actionPerformed, the popup rebuild and showAreaPopup.
	 */
	final void populateHierarchy(final Presentable presentable)
	{
		this.presentable = presentable;
		final Experiment experiment = this.presentation.getExperiment();
		DefaultMutableTreeNode node = null;
		// The write lock is taken before the read lock, the same order actionPerformed uses, while
		// the object structure is walked.
		synchronized (experiment.getMutexWrite_xjal())
		{
			synchronized (experiment.getMutexRead_xjal())
			{
				node = buildNode(null, presentable, null, null);
			}
		}
		TreeNode root = node;
		Enumeration enumeration = null;
		Stack pending = new Stack();
		Stack moreChildren = new Stack();
		TreeNode current = root;
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		// Iterative pre-order walk. enumeration holds the remaining children of the current level.
		// pending holds the enumerations of the outer levels, and moreChildren holds, for each
		// outer level, whether it still had siblings when it was pushed.
		while (true)
		{
			boolean[] more;
			if (enumeration != null)
			{
				// more has one entry per outer level plus one for the current node. For example, a
				// grandchild that is the last child, under a parent that has siblings after it,
				// gets {true, false}. The root row gets an empty array.
				more = new boolean[moreChildren.size() + 1];
				for (int i = 0; i < moreChildren.size(); i++)
				{
					more[i] = (moreChildren.get(i) == Boolean.TRUE);
				}
				more[(more.length - 1)] = enumeration.hasMoreElements();
			}
			else
			{
				more = new boolean[0];
			}
			TreeComboBox.TreeNodeIcon nodeIcon = new TreeComboBox.TreeNodeIcon(current, more);
			model.addElement(nodeIcon);
			if (current.getChildCount() > 0)
			{
				if (enumeration != null)
				{
					pending.push(enumeration);
					moreChildren.push(enumeration.hasMoreElements() ? Boolean.TRUE : Boolean.FALSE);
				}
				enumeration = current.children();
			}
			else
			{
				// At a leaf, the walk pops back up until some level still has children left. Once
				// the stack is empty every node has been added, and the model is installed.
				while ((enumeration == null) || (!enumeration.hasMoreElements()))
				{
					if (pending.isEmpty())
					{
						this.hierarchyCombo.setModel(model);
						// An Experiment has no replicas, so the spinner is hidden. Any other
						// presentable is cast to ActiveObject; its full name becomes the tooltip,
						// and a replicated object sets the spinner's maximum to its last index, so
						// a list of 5 gives a maximum of 4.
						if ((presentable instanceof Experiment))
						{
							this.replicaSpinner.setVisible(false);
							Experiment exp = (Experiment) presentable;
							this.hierarchyCombo.setToolTipText(exp.getName());
						}
						else
						{
							ActiveObject object = (ActiveObject) presentable;
							this.hierarchyCombo.setToolTipText(object.getFullName());
							if (object.isReplicated())
							{
								// The spinner is shown only if the combo is visible, keeping it in
								// step with the NAVIGATION section.
								this.replicaSpinner.setVisible(this.hierarchyCombo.isVisible());
								SpinnerNumberModel sm = (SpinnerNumberModel) this.replicaSpinner.getModel();
								int max = object.getReplicatedList().size() - 1;
								sm.setMaximum(Integer.valueOf(max));
								// Changes to the spinner model are passed on to the spinner's
								// ChangeListeners, and this toolbar's stateChanged is one of them.
								sm.setValue(object.getIndex());
								this.replicaSpinner.setToolTipText(String.format(Messages.replicaCountFormat,
										new Object[]
												{ Integer.valueOf(max) }));
							}
							else
							{
								this.replicaSpinner.setVisible(false);
							}
						}
						return;
					}
					enumeration = (Enumeration) pending.pop();
					moreChildren.pop();
				}
			}
			current = (TreeNode) enumeration.nextElement();
		}
	}
	
	/**
	 * Opens a menu built by ViewAreaPresentation for the presentable last passed to
	 * populateHierarchy, directly under the show-area button.
	 */
	final void showAreaPopup()
	{
		PresentablePopup popup = new PresentablePopup(this.presentable);
		popup.show(this, this.showAreaButton.getX(), this.showAreaButton.getY()
				+ this.showAreaButton.getHeight());
	}
	
	/**
	 * Opens the section popup directly under the customize button; the coordinates are relative to
	 * this toolbar.
	 */
	final void showToolBarPopup()
	{
		this.popupMenu.show(this, this.customizeButton.getX(), this.customizeButton.getY()
				+ this.customizeButton.getHeight());
	}
	
	// Visibility is changed only through setVisibleInternal
	public void setVisible(boolean visible)
	{}
	
	/**
	 * The only path that changes the toolbar's own visibility. The flag is raised around the
	 * superclass call and lowered in finally, even if that call throws. Component.setVisible
	 * passes on to show(boolean) and hide, which is why those overrides check the flag.
	 */
	final void setVisibleInternal(boolean visible)
	{
		this.visibilityAllowed = true;
		try
		{
			super.setVisible(visible);
		}
		finally
		{
			this.visibilityAllowed = false;
		}
	}
	
	/**
	 * Ignored unless called from inside setVisibleInternal.
	 */
	public void hide()
	{
		if (this.visibilityAllowed)
			super.hide();
	}
	
	/**
	 * Ignored unless called from inside setVisibleInternal.
	 */
	public void show(boolean visible)
	{
		if (this.visibilityAllowed)
			super.show(visible);
	}
	
	/**
	 * Creates every control with its icon, action command and tooltip and places them in one row.
	 * It then hides the FILE, TIME_SCALE and ANIMATION sections, so only execution, view and
	 * navigation start out visible.
	 */
	ToolBar(final Presentation presentation)
	{
		// The grid-bag layout is used only when the platform code equals 789. Otherwise plain is
		// true, and components are added in order with null constraints to the toolbar's default
		// layout.
		final boolean plain = EngineHelpers.getPlatformCode() != 789;
		if (!plain)
			setLayout(new GridBagLayout());
		this.presentation = presentation;
		this.popupMenu = new ToolBarPopup(presentation);
		setFloatable(false);
		Dimension separatorSize = new Dimension(16, 22);
		// Client property telling the look and feel to paint the toolbar's buttons in rollover
		// style.
		putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		setBorder(BorderFactory.createEmptyBorder(3, 8, 2, 4));
		final IconRegistry iconSet = presentation.iconSet;
		this.openExperimentButton = presentation.new ActionButton(iconSet.openExperimentIcon,
				Presentation.openResultsCommand, Messages.openExperimentTooltip);
		this.saveExperimentButton = presentation.new ActionButton(iconSet.saveExperimentIcon,
				Presentation.saveResultsCommand, Messages.saveExperimentTooltip);
		this.openButton = presentation.new ActionButton(iconSet.openIcon,
				Presentation.openSnapshotCommand, Messages.openTooltip);
		this.saveButton = presentation.new ActionButton(iconSet.saveIcon,
				Presentation.saveSnapshotCommand, Messages.saveTooltip);
		this.fileSeparator = new JToolBar.Separator(separatorSize);
		this.runButton = presentation.new ActionButton(iconSet.runIcon, "Run", Messages.runTooltip);
		this.stepButton = presentation.new ActionButton(iconSet.stepIcon, "Step", Messages.stepTooltip);
		this.stopButton = presentation.new ActionButton(iconSet.stopIcon, "Stop", Messages.stopTooltip);
		this.executionSeparator = new JToolBar.Separator(separatorSize);
		this.realTimeScaleButton = presentation.new ActionButton(iconSet.x1Icon, "RTScaleX1",
				Messages.realTimeScaleTooltip);
		this.slowDownButton = presentation.new ActionButton(iconSet.slowDownIcon, "SlowDown",
				Messages.slowDownTooltip);
		// The real-time scale and frame balance fields reuse ZoomField for its fixed size and
		// read-only display. Only the zoom field receives the input listener.
		this.realTimeScaleField = new ZoomField(50, Messages.realTimeScaleFieldTooltip);
		this.speedUpButton = presentation.new ActionButton(iconSet.speedUpIcon, "SpeedUp",
				Messages.speedUpTooltip);
		this.virtualTimeButton = presentation.new ToggleButton(iconSet.virtualTimeIcon, "VT",
				Messages.virtualTimeTooltip);
		this.timeSeparator = new JToolBar.Separator(separatorSize);
		this.refreshButton = presentation.new ActionButton(iconSet.refreshIcon, "Refresh",
				Messages.refreshTooltip);
		this.adaptiveFrameRateButton = presentation.new ToggleButton(iconSet.frameRateIcon,
				"AdaptiveFR", Messages.adaptiveFrameRateTooltip);
		this.framesDownButton = presentation.new ActionButton(iconSet.framesDownIcon, "FramesRare",
				Messages.framesDownTooltip);
		this.frameBalanceField = new ZoomField(50, Messages.frameBalanceTooltip);
		this.framesUpButton = presentation.new ActionButton(iconSet.framesUpIcon, "FramesFrequent",
				Messages.framesUpTooltip);
		this.antiAliasingButton = presentation.new ToggleButton(iconSet.antiAliasingIcon,
				"AntiAliasing", Messages.antiAliasingTooltip);
		this.enhancedAnimationButton = presentation.new ToggleButton(iconSet.enhancedModelAnimationIcon,
				"SDEnhancedAnimation", Messages.enhancedAnimationTooltip);
		this.animationSeparator = new JToolBar.Separator(separatorSize);
		this.homeButton = presentation.new ActionButton(iconSet.homeIcon, "Home", Messages.homeTooltip);
		this.zoomOutButton = presentation.new ActionButton(iconSet.zoomOutIcon, "ZoomOut",
				Messages.zoomOutTooltip);
		this.zoomField = new ZoomField(50, Messages.zoomFieldTooltip);
		// One listener object handles Enter, focus loss and keystrokes, so the saved background
		// used to mark invalid input is shared across all three.
		ZoomInputListener zoomInputListener = new ZoomInputListener();
		this.zoomField.addActionListener(zoomInputListener);
		this.zoomField.addFocusListener(zoomInputListener);
		this.zoomField.addKeyListener(zoomInputListener);
		this.zoomInButton = presentation.new ActionButton(iconSet.zoomInIcon, "ZoomIn",
				Messages.zoomInTooltip);
		this.fullScreenButton = presentation.new ToggleButton(iconSet.fullScreenIcon, "FullScreen",
				Messages.fullScreenTooltip);
		this.viewSeparator = new JToolBar.Separator(separatorSize);
		this.levelTopButton = presentation.new ActionButton(iconSet.levelTopIcon, "LevelTop",
				Messages.levelTopTooltip);
		this.levelRootButton = presentation.new ActionButton(iconSet.levelRootIcon, "LevelRoot",
				Messages.levelRootTooltip);
		this.levelUpButton = presentation.new ActionButton(iconSet.levelUpIcon, "LevelUp",
				Messages.levelUpTooltip);
		this.hierarchyCombo = new TreeComboBox(presentation.getContainer());
		// Grays out rows whose node is not selectable. The top node, which has no parent, always
		// renders as selectable.
		this.hierarchyCombo.setRenderer(new TreeComboBox.TreeCellRenderer()
		{
			private static final long serialVersionUID = 2787469906448660645L;
			
			public final Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus)
			{
				Component renderer;
				if ((renderer = super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus)) instanceof JComponent)
				{
					JComponent comp = (JComponent) renderer;
					boolean selectable = true;
					if ((value instanceof TreeComboBox.TreeNodeIcon))
					{
						TreeComboBox.TreeNodeIcon nodeIcon = (TreeComboBox.TreeNodeIcon) value;
						DefaultMutableTreeNode node;
						if (((node = (DefaultMutableTreeNode) nodeIcon.getNode()).getParent() != null)
								&& (!((NodeInfo) node.getUserObject()).isSelectable()))
							selectable = false;
					}
					comp.setForeground(selectable ? isSelected ? list.getSelectionForeground()
							: list.getForeground() : SystemColor.textInactiveText);
				}
				return renderer;
			}
		});
		Dimension pulldownSize = new Dimension(120, 20);
		this.hierarchyCombo.setPreferredSize(pulldownSize);
		this.hierarchyCombo.setMaximumSize(pulldownSize);
		this.hierarchyCombo.addActionListener(this);
		this.hierarchyCombo.addPopupMenuListener(this);
		// Starts at value 0 with range 0..0; populateHierarchy raises the maximum when a
		// replicated object is shown.
		this.replicaSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
		Dimension spinnerSize = new Dimension(75, 20);
		this.replicaSpinner.setPreferredSize(spinnerSize);
		this.replicaSpinner.setMaximumSize(spinnerSize);
		this.replicaSpinner.addChangeListener(this);
		this.showAreaButton = presentation.new ActionButton(iconSet.showAreaIcon, "ShowArea",
				Messages.showAreaTooltip);
		this.navigationSeparator = new JToolBar.Separator(separatorSize);
		this.customizeButton = presentation.new ActionButton(iconSet.customizeIcon, "CustomizeToolBar",
				Messages.customizeTooltip);
		this.logoButton = presentation.new LogoButton(iconSet.logoHighlightedIcon, "Logo",
				Messages.logoTooltip);
		// Each component takes the next grid column of row 0 with zero horizontal weight and its
		// own copy of gc. The exception is the filler before the logo, whose weight of 1.0 takes
		// all spare width and pushes the logo to the right edge.
		final GridBagConstraints gc = new GridBagConstraints();
		gc.weightx = 0.0D;
		gc.weighty = 1.0D;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.CENTER;
		int row = 0;
		gc.gridy = row;
		gc.gridx = 0;
		add(this.openExperimentButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.saveExperimentButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.openButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.saveButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.fileSeparator, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.runButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.stepButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.stopButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.executionSeparator, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.realTimeScaleButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.slowDownButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.realTimeScaleField, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.speedUpButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.virtualTimeButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.timeSeparator, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.refreshButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.adaptiveFrameRateButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.framesDownButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.frameBalanceField, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.framesUpButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.antiAliasingButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.enhancedAnimationButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.animationSeparator, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.homeButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.zoomOutButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.zoomField, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.zoomInButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.fullScreenButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.viewSeparator, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.levelTopButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.levelRootButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.levelUpButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.hierarchyCombo, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.replicaSpinner, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.showAreaButton, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.navigationSeparator, plain ? null : gc.clone());
		gc.gridx += 1;
		add(this.customizeButton, plain ? null : gc.clone());
		gc.gridx += 1;
		gc.weightx = 1.0D;
		// In plain mode, horizontal glue plays the filler's role.
		add(plain ? Box.createHorizontalGlue() : new JPanel(), plain ? null : gc.clone());
		gc.gridx += 1;
		gc.weightx = 0.0D;
		add(this.logoButton, plain ? null : gc.clone());
		gc.gridx += 1;
		// Right-clicking the toolbar opens the same section popup as the customize button.
		setComponentPopupMenu(this.popupMenu);
		boolean fullScreenEnabled = (presentation.getFrame() != null)
				&& (presentation.getFrame().isResizable());
		// Full screen needs a resizable frame; refresh repeats this check on every accepted run.
		this.fullScreenButton.setEnabledDirect(fullScreenEnabled);
		setSectionVisible(FILE, false);
		setSectionVisible(TIME_SCALE, false);
		setSectionVisible(ANIMATION, false);
		setAlignmentX(0.0F);
		setAlignmentY(0.0F);
	}
	
	/**
	 * Set while popupMenuWillBecomeVisible hides and reopens the combo popup, so the nested
	 * visibility event returns without rebuilding the hierarchy.
	 */
	private boolean updatingPopup = false;
	
	/**
	 * Both remove overloads refuse to take out the logo button. Any other component is removed
	 * normally.
	 */
	public final void remove(Component component)
	{
		if (isRemovable(component))
			super.remove(component);
	}
	
	public final void remove(int index)
	{
		final Component component = this.getComponent(index);
		if (isRemovable(component))
			super.remove(index);
	}
	
	/**
	 * Only the logo button is protected; every other component counts as removable.
	 */
	private boolean isRemovable(Component toRemove)
	{
		if (toRemove != this.logoButton)
			return true;
		return false;
	}
	
	/**
	 * Does nothing, so the toolbar's components cannot be cleared in one call.
	 */
	public final void removeAll()
	{
	}
	
	/**
	 * Recursively turns a presentable and its embedded objects into tree nodes. Each node's
	 * NodeInfo records its kind, the public field it is reached through and its label. With a
	 * parent, the new node is inserted in label order and the parent is returned; without one, the
	 * new node itself is returned. A presentable that is neither an Experiment nor an
	 * ActiveObject, including null, adds nothing and returns parent.
	 */
	private static DefaultMutableTreeNode buildNode(DefaultMutableTreeNode parent,
			Presentable presentable, Field field, String label)
	{
		DefaultMutableTreeNode node;
		DefaultMutableTreeNode newNode;
		if ((presentable instanceof Experiment))
		{
			Experiment experiment = (Experiment) presentable;
			newNode = new DefaultMutableTreeNode(new NodeInfo(NodeInfo.KIND_EXPERIMENT, null,
					(new StringBuilder(Messages.experimentNodeLabel)).append(experiment.getName())
							.toString()));
			// An Experiment node gets its engine root as its only child.
			node = buildNode(newNode, experiment.getEngine().getRoot(), null,
					null);
		}
		else if ((presentable instanceof ActiveObject))
		{
			ActiveObject activeObject = (ActiveObject) presentable;
			String nodeLabel;
			final int kind;
			// A caller-supplied label marks the representative element of a collection
			// (KIND_NAMED). Otherwise an object with no owner is the root, labelled
			// "name:SimpleClassName", and any other object is KIND_OWNED with its plain name.
			if (label != null)
			{
				kind = NodeInfo.KIND_NAMED;
				nodeLabel = label;
			}
			else
			{
				nodeLabel = activeObject.getName();
				if (activeObject.getOwner() == null)
				{
					kind = NodeInfo.KIND_ROOT;
					String ownerInfo = (new StringBuilder(String.valueOf(nodeLabel))).append(':')
							.append(activeObject.getClass().getSimpleName()).toString();
					nodeLabel = ownerInfo;
				}
				else
				{
					kind = NodeInfo.KIND_OWNED;
				}
			}
			newNode = new DefaultMutableTreeNode(new NodeInfo(kind, field, nodeLabel));
			List aoList;
			if ((aoList = activeObject.getEmbeddedObjects()) != null)
			{
				for (Object element : aoList)
				{
					// An embedded entry that is not an ActiveObject is treated as a collection,
					// and only its first element is expanded. The label is the collection name
					// plus "[0..9]" for ten elements, or the name plus the empty-list suffix when
					// the collection is empty.
					if (!(element instanceof ActiveObject))
					{
						ActiveObjectCollection coll = (ActiveObjectCollection) element;
						String collectionName = activeObject.getNameOf(coll);
						int size = coll.size();
						String nodeName = (new StringBuilder(String.valueOf(collectionName)))
								.append(size == 0 ? Messages.emptyListSuffix
										: (new StringBuilder("[0..")).append(size - 1).append("]").toString())
								.toString();
						Field collectionField = null;
						try
						{
							// getField finds only public fields. If the lookup fails, the
							// collection node keeps a null field, which makes it unselectable and
							// stops navigation at that node in actionPerformed.
							collectionField = activeObject.getClass().getField(activeObject.getNameOf(coll));
						}
						catch (Exception e)
						{
						}
						if (size > 0)
						{
							Presentable first = (Presentable) coll.iterator().next();
							buildNode(newNode, first, collectionField,
									nodeName);
						}
						else
						{
							DefaultMutableTreeNode emptyListNode = new DefaultMutableTreeNode(new NodeInfo(
									NodeInfo.KIND_EMPTY, collectionField, nodeName));
							insertSorted(newNode, emptyListNode);
						}
					}
					else
					{
						// Any Throwable from the field lookup or from building this subtree is
						// passed to EngineHelpers.rethrowIfThreadDeath. If that returns, the
						// object is left out of the tree.
						try
						{
							ActiveObject embedded = (ActiveObject) element;
							buildNode(newNode, embedded, activeObject
									.getClass().getField(activeObject.getNameOf(embedded)), null);
						}
						catch (Throwable e)
						{
							EngineHelpers.rethrowIfThreadDeath(e);
						}
					}
				}
			}
		}
		else
		{
			return parent;
		}
		if (parent == null)
		{
			node = newNode;
		}
		else
		{
			insertSorted(parent, newNode);
			node = parent;
		}
		return node;
	}
	
	/**
	 * Inserts a child so that the children stay ordered by case-insensitive label. The first and
	 * last children are checked first, then a binary search narrows lo and hi until they are
	 * adjacent, and the child goes in at hi. With children a, c, e, g, inserting f gives lo=0,
	 * hi=3; mid=1 (c) makes lo=1, mid=2 (e) makes lo=2, so f goes in at index 3.
	 */
	private static void insertSorted(DefaultMutableTreeNode parent,
			DefaultMutableTreeNode child)
	{
		NodeInfo nodeInfo = (NodeInfo) child.getUserObject();
		int index;
		if (parent.isLeaf())
		{
			index = 0;
		}
		else if (nodeInfo.compareTo((NodeInfo) ((DefaultMutableTreeNode) parent
				.getFirstChild()).getUserObject()) <= 0)
		{
			index = 0;
		}
		else if (nodeInfo.compareTo((NodeInfo) ((DefaultMutableTreeNode) parent
				.getLastChild()).getUserObject()) >= 0)
		{
			index = parent.getChildCount();
		}
		else
		{
			int lo = 0;
			int hi = parent.getChildCount() - 1;
			while (hi - lo > 1)
			{
				int mid = (lo + hi) / 2;
				if (nodeInfo.compareTo((NodeInfo) ((DefaultMutableTreeNode) parent
						.getChildAt(mid)).getUserObject()) < 0)
					hi = mid;
				else
					lo = mid;
			}
			index = hi;
		}
		parent.insert(child, index);
	}
	
	/**
	 * Handles a combo selection by walking the selected node's path from the top and resolving
	 * each level to a live object, which is then shown. Selecting the top row, or an empty combo,
	 * does nothing.
	 */
	public void actionPerformed(ActionEvent event)
	{
		TreeComboBox cb = (TreeComboBox) event.getSource();
		if (cb.getItemCount() == 0)
			return;
		if (cb.getSelectedItem() == null)
			return;
		DefaultMutableTreeNode node = null;
		Object[] path = null;
		if (!((node = (DefaultMutableTreeNode) (cb
				.getSelectedItem() instanceof TreeComboBox.TreeNodeIcon ? ((TreeComboBox.TreeNodeIcon) cb
				.getSelectedItem()).getNode() : null)).getParent() == null))
		{
			path = node.getUserObjectPath();
			Experiment experiment = this.presentation.getExperiment();
			synchronized (experiment.getMutexWrite_xjal())
			{
				synchronized (experiment.getMutexRead_xjal())
				{
					Presentable newPresentable = null;
					try
					{
						// Each path entry resolves as follows: experiment node to the experiment,
						// root node to the engine root, and owned node to its field's value on the
						// object resolved so far. A named node resolves to the first element of
						// its collection field. A field-less node uses the last populated
						// presentable, unless something is already resolved or that presentable is
						// an Experiment. An empty collection, a missing step or any exception
						// yields null.
						for (int i = 0; i < path.length; i++)
						{
							Object currUserObject = path[i];
							if ((currUserObject instanceof NodeInfo))
							{
								NodeInfo nodeInfo = (NodeInfo) currUserObject;
								if (nodeInfo.getKind() == NodeInfo.KIND_EXPERIMENT)
								{
									newPresentable = experiment;
								}
								else if (nodeInfo.getKind() == NodeInfo.KIND_ROOT)
								{
									newPresentable = experiment.getEngine().getRoot();
								}
								else if (nodeInfo.getField() == null)
								{
									// A field-less node below an object that is already resolved
									// cannot be followed, so the walk stops and shows the object
									// resolved so far.
									if ((newPresentable != null) || ((this.presentable instanceof Experiment)))
										break;
									newPresentable = this.presentable;
								}
								else
								{
									if (newPresentable == null)
										break;
									if (nodeInfo.getKind() == NodeInfo.KIND_OWNED)
									{
										newPresentable = (ActiveObject) nodeInfo.getField().get(newPresentable);
									}
									else if (nodeInfo.getKind() == NodeInfo.KIND_EMPTY)
									{
										newPresentable = null;
										break;
									}
									else if (nodeInfo.getKind() == NodeInfo.KIND_NAMED)
									{
										ActiveObjectCollection aoList = (ActiveObjectCollection) nodeInfo
												.getField().get(newPresentable);
										if (aoList.isEmpty())
										{
											newPresentable = null;
											break;
										}
										newPresentable = (Presentable) aoList.iterator().next();
									}
								}
							}
						}
					}
					catch (Exception failed)
					{
						newPresentable = null;
					}
					if (newPresentable != null)
					{
						this.presentation.setPresentable(newPresentable);
					}
					else
					{
						// When nothing could be resolved, the combo goes back to its first row
						// instead of keeping the unreachable node selected.
						this.hierarchyCombo.setSelectedIndex(0);
						this.hierarchyCombo.repaint();
					}
				}
			}
		}
	}
	
	public void popupMenuCanceled(PopupMenuEvent event)
	{
	}
	
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
	{
	}
	
	/**
	 * Rebuilds the hierarchy each time the combo popup opens, so it lists objects created or
	 * removed since the last build. If the row count changed, the popup is hidden and shown again,
	 * and updatingPopup stops the nested event from rebuilding a second time.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent event)
	{
		if (this.updatingPopup)
			return;
		if (this.presentable != null)
		{
			int originalSize = this.hierarchyCombo.getItemCount();
			populateHierarchy(this.presentable);
			if (originalSize != this.hierarchyCombo.getItemCount())
			{
				this.updatingPopup = true;
				this.hierarchyCombo.hidePopup();
				this.hierarchyCombo.showPopup();
				this.updatingPopup = false;
			}
		}
	}
	
	/**
	 * Shows the replica at the spinner's index in the current object's replicated list. If the
	 * list has shrunk below that index, the index is clamped to the last element and the spinner's
	 * maximum and tooltip are lowered. For example, a value of 7 with 5 replicas shows index 4 and
	 * sets the maximum to 4. The panel's presentable must be an ActiveObject.
	 */
	public void stateChanged(ChangeEvent event)
	{
		final JSpinner spinner = (JSpinner) event.getSource();
		int replicaIndex = ((Integer) spinner.getValue()).intValue();
		ActiveObject aoPresentable = (ActiveObject) this.presentation.getPanel().getPresentable();
		ActiveObjectList aoList = aoPresentable.getReplicatedList();
		int maxIndex = aoList.size() - 1;
		if (replicaIndex > maxIndex)
		{
			replicaIndex = maxIndex;
			((SpinnerNumberModel) spinner.getModel()).setMaximum(Integer.valueOf(maxIndex));
			spinner.setToolTipText(String.format(Messages.replicaTooltipFormat, new Object[]
				{ Integer.valueOf(maxIndex) }));
		}
		this.presentation.setPresentable((Presentable) aoList.get(replicaIndex));
	}
	
	/**
	 * Same format as the real-time scale field: 8.0 gives "x8" and 0.125 gives "x1/8".
	 */
	private static String scaleText(double scale)
	{
		return scale >= 1.0 ? (new StringBuilder("x")).append((int) scale).toString() : (new StringBuilder(
				"x1/")).append((int) (1.0 / scale)).toString();
	}
	
	/**
	 * A rate below 1 uses fractionFormat; 29.7 rounds to "30" followed by the fps suffix.
	 */
	private static String frameRateText(double frameRate)
	{
		return frameRate < 1.0 ? fractionFormat.format(frameRate) : (new StringBuilder(String.valueOf((int) Math
				.round(frameRate)))).append(Messages.fpsSuffix).toString();
	}
	
	/**
	 * A balance of 0.5 gives "2 : 1" and 2.4 gives "1 : 2".
	 */
	private static String balanceText(double balance)
	{
		return balance < 1.0 ? (new StringBuilder(String.valueOf((int) Math.round(1.0 / balance))))
				.append(" : 1").toString() : (new StringBuilder("1 : ")).append((int) Math.round(balance))
				.toString();
	}
	
	/**
	 * Zoom factor as a rounded percentage: 1.0 gives "100%", 1.5 gives "150%" and 0.333 gives
	 * "33%".
	 */
	private static String zoomText(double zoomLevel)
	{
		return (new StringBuilder(String.valueOf((int) Math.round(zoomLevel * 100.0)))).append("%")
				.toString();
	}
	
	/**
	 * Check-box menu for the six sections, plus a snapshot toggle when snapshots are possible and
	 * up to two actions supplied by LicenseManager. show syncs every check mark to the current
	 * toolbar state just before the menu opens. Picking an item calls setSectionVisible, or
	 * setSnapshotActive for the snapshot item.
	 */
	private final class ToolBarPopup extends JPopupMenu implements ActionListener
	{
		private static final long serialVersionUID = 3134695023516730593L;
		private final ToolBar toolBar = ToolBar.this;
		private SectionMenuItem fileItem = new SectionMenuItem(Messages.fileItemLabel);
		private SectionMenuItem executionItem = new SectionMenuItem(Messages.executionItemLabel);
		private SectionMenuItem timeScaleItem = new SectionMenuItem(Messages.timeScaleItemLabel);
		private SectionMenuItem animationItem = new SectionMenuItem(Messages.animationItemLabel);
		private SectionMenuItem viewItem = new SectionMenuItem(Messages.viewItemLabel);
		private SectionMenuItem navigationItem = new SectionMenuItem(Messages.navigationItemLabel);
		private SectionMenuItem snapshotItem = null;
		private JMenuItem firstActionItem = null;
		private JMenuItem secondActionItem = null;
		
		ToolBarPopup(Presentation presentation)
		{
			EngineHelpers.disableLightweightPopup(this);
			add(this.fileItem);
			addSeparator();
			add(this.executionItem);
			add(this.timeScaleItem);
			addSeparator();
			add(this.animationItem);
			add(this.viewItem);
			add(this.navigationItem);
			// The snapshot item exists only when the presentation can use snapshots, so it stays
			// null otherwise and the code checks for that.
			if (presentation.canUseSnapshots() != false)
			{
				addSeparator();
				this.snapshotItem = new SectionMenuItem(Messages.snapshotItemLabel);
				add(this.snapshotItem);
			}
			Action firstAction;
			if (((firstAction = LicenseManager.getInstance().getPrimaryAction(presentation)) != null))
			{
				addSeparator();
				this.firstActionItem = new JMenuItem(firstAction);
				add(this.firstActionItem);
			}
			Action secondAction;
			if (((secondAction = LicenseManager.getInstance().getSecondaryAction(presentation)) != null))
			{
				// Only one separator comes before the action items, whichever of the two actions
				// exist.
				if (firstAction == null)
					addSeparator();
				this.secondActionItem = new JMenuItem(secondAction);
				add(this.secondActionItem);
			}
		}
		
		/**
		 * Each section's check mark mirrors the visibility of one control from that section, such
		 * as the open button for FILE. Time scale and navigation are unchecked and disabled for
		 * any experiment that is not an ExperimentSimulation.
		 */
		public final void show(Component invoker, int x, int y)
		{
			Experiment experiment = this.toolBar.presentation.getExperiment();
			final boolean simulated = (experiment instanceof ExperimentSimulation);
			this.fileItem.setSelected(this.toolBar.openButton.isVisible());
			this.executionItem.setSelected(this.toolBar.runButton.isVisible());
			this.timeScaleItem.setSelected(simulated && (this.toolBar.realTimeScaleButton.isVisible()));
			this.timeScaleItem.setEnabled(simulated);
			this.animationItem.setSelected(this.toolBar.adaptiveFrameRateButton.isVisible());
			this.viewItem.setSelected(this.toolBar.homeButton.isVisible());
			this.navigationItem.setSelected(simulated && (this.toolBar.hierarchyCombo.isVisible()));
			this.navigationItem.setEnabled(simulated);
			if (this.snapshotItem != null)
			{
				this.snapshotItem.setSelected((this.toolBar.presentation.isSnapshotActive()));
			}
			super.show(invoker, x, y);
		}
		
		/**
		 * Every SectionMenuItem reports here, and its new check state becomes the visibility of
		 * the matching section.
		 */
		public final void actionPerformed(ActionEvent event)
		{
			SectionMenuItem item;
			boolean selected = (item = (SectionMenuItem) event.getSource()).isSelected();
			if (item == this.fileItem)
			{
				this.toolBar.setSectionVisible(FILE, selected);
			}
			else if (item == this.executionItem)
			{
				this.toolBar.setSectionVisible(EXECUTION, selected);
			}
			else if (item == this.timeScaleItem)
			{
				this.toolBar.setSectionVisible(TIME_SCALE, selected);
			}
			else if (item == this.animationItem)
			{
				this.toolBar.setSectionVisible(ANIMATION, selected);
			}
			else if (item == this.viewItem)
			{
				this.toolBar.setSectionVisible(VIEW, selected);
			}
			else if (item == this.navigationItem)
			{
				this.toolBar.setSectionVisible(NAVIGATION, selected);
			}
			else if ((item == this.snapshotItem) && (this.snapshotItem != null))
			{
				this.toolBar.presentation.setSnapshotActive(selected);
			}
		}
		
		/**
		 * Check-box item that registers the enclosing popup as its action listener when it is
		 * created.
		 */
		private final class SectionMenuItem extends JCheckBoxMenuItem
		{
			private static final long serialVersionUID = -174378769051568888L;
			
			SectionMenuItem(String label)
			{
				super(label);
				addActionListener(ToolBarPopup.this);
			}
		}
	}
	
	/**
	 * User object of each hierarchy tree node. It holds the node kind, the public field used to
	 * reach the object from its parent's object (which may be null) and the label used both for
	 * display and for sorting.
	 */
	private static final class NodeInfo implements Comparable<NodeInfo>
	{
		/**
		 * EXPERIMENT and ROOT resolve directly from the experiment. OWNED follows a field to a
		 * single object, NAMED follows a field to a collection's first element, and EMPTY marks an
		 * empty collection.
		 */
		private static int KIND_EXPERIMENT = 0;
		private static int KIND_ROOT = 1;
		private static int KIND_OWNED = 2;
		private static int KIND_NAMED = 3;
		private static int KIND_EMPTY = 4;
		private final int kind;
		private final Field field;
		private final String label;
		
		public NodeInfo(int kind, Field field, String label)
		{
			this.kind = kind;
			this.field = field;
			this.label = label;
		}
		
		public final int getKind()
		{
			return this.kind;
		}
		
		public final Field getField()
		{
			return this.field;
		}
		
		/**
		 * Experiment and root nodes are always selectable. Other nodes need a field and must not
		 * be empty-collection nodes.
		 */
		public final boolean isSelectable()
		{
			if (((this.field == null) || (this.kind == KIND_EMPTY))
					&& (this.kind != KIND_EXPERIMENT) && (this.kind != KIND_ROOT))
			{
				return false;
			}
			return true;
		}
		
		public final String toString()
		{
			return this.label;
		}
		
		/**
		 * Orders nodes by label ignoring case, as used by insertSorted; labels that differ only in
		 * case compare equal.
		 */
		public final int compareTo(NodeInfo other)
		{
			return this.label.compareToIgnoreCase(other.label);
		}
	}
	
	/**
	 * Menu filled by a ViewAreaPresentation built for the given presentable.
	 */
	private final class PresentablePopup extends JPopupMenu
	{
		private static final long serialVersionUID = 7744684885991768822L;
		
		PresentablePopup(Presentable presentable)
		{
			ViewAreaPresentation viewAreaPresentation = new ViewAreaPresentation(presentation,
					presentable);
			viewAreaPresentation.addItemsTo(this);
		}
	}
	
	/**
	 * Handles typed zoom input. Enter and focus loss apply the value, and every key event recolors
	 * the field to show whether the current text parses.
	 */
	private final class ZoomInputListener implements ActionListener, FocusListener, KeyListener
	{
		private Pattern zoomPattern;
		private boolean updating;
		private Color savedBackground;
		
		private ZoomInputListener()
		{
			// Accepts optional spaces, 1 to 9 digits, an optional fraction of 1 to 9 digits and an
			// optional percent sign. For example, " 150 %" and "37.5" match, while "-20" and "1e3"
			// do not.
			this.zoomPattern = Pattern
					.compile("\\s*(\\d{1,9}(?:\\.\\d{1,9})?)\\s*\\%?\\s*");
			this.updating = false;
			this.savedBackground = null;
		}
		
		public final void actionPerformed(ActionEvent event)
		{
			applyZoom(event);
		}
		
		private void applyZoom(AWTEvent event)
		{
			// updating blocks re-entry while a zoom is being applied.
			if (this.updating)
				return;
			this.updating = true;
			ToolBar.ZoomField field = (ToolBar.ZoomField) event.getSource();
			Panel panel = ToolBar.this.presentation.getPanel();
			double zoomLevel;
			// Text that does not parse is replaced with the panel's current zoom, and any warning
			// background is restored.
			if (Double.isNaN(zoomLevel = parseZoom(field)))
			{
				double currentZoom = panel.getZoom();
				field.setText(ToolBar.zoomText(currentZoom));
				if (this.savedBackground != null)
				{
					field.setBackground(this.savedBackground);
					this.savedBackground = null;
				}
			}
			else
			{
				// Parsed values are clamped to 0.25..10.0. For example, "2000" parses to 20.0 and
				// is applied as 10.0, and "10" parses to 0.1 and is applied as 0.25; refresh(true)
				// then updates the controls without the throttle.
				if (zoomLevel > 10.0)
					zoomLevel = 10.0;
				else if (zoomLevel < 0.25)
					zoomLevel = 0.25;
				panel.setZoomLevel(zoomLevel, false);
				ToolBar.this.refresh(true);
			}
			// Focus moves to the toolbar so that the field is no longer the focus owner, and later
			// refreshes can rewrite its text.
			if (field.isFocusOwner())
				ToolBar.this.requestFocus();
			this.updating = false;
		}
		
		/**
		 * Returns the typed percentage as a factor, so "150%" gives 1.5; text that does not match
		 * gives NaN.
		 */
		private double parseZoom(ToolBar.ZoomField field)
		{
			double value = Double.NaN;
			String fieldText = field.getText();
			Matcher matcher;
			if (!(matcher = this.zoomPattern.matcher(fieldText)).matches())
				return value;
			try
			{
				String fieldValueString = matcher.group(1);
				double fieldValue = Double.parseDouble(fieldValueString);
				return fieldValue / 100.0D;
			}
			catch (Exception e)
			{
				return value;
			}
		}
		
		public final void focusGained(FocusEvent event)
		{
		}
		
		public final void focusLost(FocusEvent event)
		{
			applyZoom(event);
		}
		
		public final void keyPressed(KeyEvent event)
		{
		}
		
		public final void keyReleased(KeyEvent event)
		{
			updateBackground(event);
		}
		
		public final void keyTyped(KeyEvent event)
		{
			updateBackground(event);
		}
		
		/**
		 * The first invalid keystroke saves the normal background and paints the field light
		 * coral. Later invalid keystrokes keep the saved color, and the first valid one restores
		 * it.
		 */
		private void updateBackground(KeyEvent keyEvent)
		{
			ToolBar.ZoomField field = (ToolBar.ZoomField) keyEvent.getSource();
			final boolean valid = !Double.isNaN(parseZoom(field));
			if (valid)
			{
				if (this.savedBackground != null)
				{
					field.setBackground(this.savedBackground);
					this.savedBackground = null;
				}
			}
			else if (this.savedBackground == null)
			{
				this.savedBackground = field.getBackground();
				field.setBackground(UtilitiesColor.lightCoral);
			}
		}
	}
	
	/**
	 * Centered text field fixed at 50 by 20 pixels and created read-only. Its public setVisible
	 * and setEnabled do nothing, so only the toolbar changes them, through setVisibleDirect and
	 * setEnabledDirect.
	 */
	private static final class ZoomField extends JTextField
	{
		private static final long serialVersionUID = 4143748195635903349L;
		
		ZoomField(int columns, String toolTip)
		{
			Dimension buttonSize = new Dimension(50, 20);
			setMinimumSize(buttonSize);
			setPreferredSize(buttonSize);
			setMaximumSize(buttonSize);
			setHorizontalAlignment(SwingConstants.CENTER);
			setEditable(false);
			setToolTipText(toolTip);
		}
		
		/**
		 * Does nothing, so no caller outside the toolbar can hide or show the field this way.
		 */
		@Override
		public final void setVisible(boolean visible)
		{
			return;
		}
		
		final void setVisibleDirect(boolean visible)
		{
			super.setVisible(visible);
		}
		
		/**
		 * Does nothing, so enabling goes only through setEnabledDirect.
		 */
		@Override
		public final void setEnabled(boolean enabled)
		{
			return;
		}
		
		final void setEnabledDirect(boolean enabled)
		{
			super.setEnabled(enabled);
		}
	}
	
	/**
	 * Time of the last refresh that was not dropped, in epoch milliseconds; the initial 0 lets the
	 * first refresh through.
	 */
	private long lastRefreshMillis = 0;
	
	/**
	 * Presentable last passed to populateHierarchy. It serves as the base for field-less nodes in
	 * actionPerformed, as the source for rebuilding the popup and as the subject of the show-area
	 * popup.
	 */
	private Presentable presentable = null;
	
	private final ToolBarPopup popupMenu;
	
	private final Presentation.ActionButton openExperimentButton;
	
	private final Presentation.ActionButton saveExperimentButton;
	
	private final Presentation.ActionButton openButton;
	
	private final Presentation.ActionButton saveButton;
	
	private final JToolBar.Separator fileSeparator;
	
	private final Presentation.ActionButton runButton;
	
	private final Presentation.ActionButton stepButton;
	
	private final Presentation.ActionButton stopButton;
	
	private final JToolBar.Separator executionSeparator;
	
	private final Presentation.ActionButton realTimeScaleButton;
	
	private final Presentation.ActionButton slowDownButton;
	
	private final ZoomField realTimeScaleField;
	
	private final Presentation.ActionButton speedUpButton;
	
	private final Presentation.ToggleButton virtualTimeButton;
	
	private final JToolBar.Separator timeSeparator;
	
	private final Presentation.ActionButton refreshButton;
	
	private final Presentation.ToggleButton adaptiveFrameRateButton;
	
	private final Presentation.ActionButton framesDownButton;
	
	private final ZoomField frameBalanceField;
	
	private final Presentation.ActionButton framesUpButton;
	
	private final Presentation.ToggleButton antiAliasingButton;
	
	private final Presentation.ToggleButton enhancedAnimationButton;
	
	private final JToolBar.Separator animationSeparator;
	
	private final Presentation.ActionButton homeButton;
	
	private final Presentation.ActionButton zoomInButton;
	
	private final ZoomField zoomField;
	
	private final Presentation.ActionButton zoomOutButton;
	
	private final Presentation.ToggleButton fullScreenButton;
	
	private final JToolBar.Separator viewSeparator;
	
	private final Presentation.ActionButton levelTopButton;
	
	private final Presentation.ActionButton levelRootButton;
	
	private final Presentation.ActionButton levelUpButton;
	
	private final TreeComboBox hierarchyCombo;
	
	private final JSpinner replicaSpinner;
	
	private final JToolBar.Separator navigationSeparator;
	
	private final Presentation.ActionButton showAreaButton;
	
	private final Presentation.ActionButton customizeButton;
	
	private final Presentation.ActionButton logoButton;
	
	/**
	 * Supplies the button classes, icons and commands, as well as the experiment, panel and frame
	 * that refresh reads.
	 */
	private final Presentation presentation;
	
	/**
	 * English symbols keep a dot as the decimal separator whatever the default locale is.
	 */
	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	
	/**
	 * Formats frame rates below 1 using the pattern taken from Messages.
	 */
	private static final DecimalFormat fractionFormat = new DecimalFormat(Messages.decimalPattern,
			symbols);
}
