/*
 * Shows a simulation run's state in a Swing tool bar built from sections: run status, model time,
 * step, experiment progress, simulation progress, date, events and frames per second, memory and
 * real seconds. The constructor builds each section's labels and adds them in a fixed order, then
 * hides several sections; the popup SectionMenu syncs its checkboxes to those components'
 * visibility and routes toggles to setSectionVisible. While the bar is displayed and the
 * presentation mode is not 0, a java.util.Timer runs RefreshTask once a second. The task stores
 * rates and memory figures in volatile fields, then calls updateStatus(true). That call moves to
 * the event dispatch thread and writes every label there. Callers other than the timer use
 * updateStatus(false), which runs at most once per 200 ms and refreshes only the per-state
 * sections.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.ExperimentParamVariation;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.FixedSizeIcon;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The status bar displays information about the current model run state.
 * Its sections can be shown or hidden via its popup menu.
 */
public class StatusBar extends JToolBar
{
	private static final long serialVersionUID = -4689287268317406544L;

	// tool bar ids
	
	/**
	 * A constant used to identify the model run status section of the status bar. 
	 */
	public static final int STATUS     = 0;
	
	/**
	 * A constant used to identify the model time section of the status bar. 
	 */
	public static final int TIME       = 1;
	
	/**
	 * A constant used to identify the step number section of the status bar. 
	 */
	public static final int STEP       = 2;
	
	/**
	 * A constant used to identify the experiment progress section of the status bar.
	 */
	public static final int EXPERIMENT = 3;

	/**
	 * A constant used to identify the section of the status bar describing the current
	 * state of the simulation (e.g., parallel execution).
	 */
	public static final int SIMULATION = 4;

	/**
	 * A constant used to identify the model date section of the status bar. 
	 */
	public static final int DATE       = 5;

	/**
	 * A constant used to identify the section of the status bar showing the number of
	 * executed events per second in the current experiment run. 
	 */
	public static final int EPS        = 6;
	
	/**
	 * A constant used to identify the section of the status bar showing the number of
	 * frames per second shown by the animation panel(s). 
	 */
	public static final int FPS        = 7;
	
	/**
	 * A constant used to identify the section of the status bar showing the amount of
	 * memory used and the maximum memory available to the virtual machine.
	 */
	public static final int MEMORY     = 8;
	
	/**
	 * A constant used to identify the section of the status bar showing the real time in
	 * seconds.
	 */
	public static final int SECONDS    = 9;
	
	/**
	 * Source of the experiment, engine, animation panel, mode and icon set; every refresh reads
	 * its data through it rather than caching it.
	 */
	private final Presentation presentation;

	// status bar content
	private static final class HeaderLabel extends JLabel
	{
		private static final long serialVersionUID = 5732287288301324780L;

		/**
		 * The title is bold, derived from the label's current font, and has a 4-pixel right gap
		 * that separates it from the value that follows.
		 */
		HeaderLabel(String text)
		{
			super();

			this.setBorder(new EmptyBorder(0, 0, 0, 4));

			this.setFont(this.getFont().deriveFont(Font.BOLD));

			this.setText(text);
			this.setHorizontalAlignment(SwingConstants.LEFT);
		}
	}

	/**
	 * Adds 1 pixel of padding on each side so adjacent icons do not touch.
	 */
	private static final class IconLabel extends JLabel
	{
		private static final long serialVersionUID = -1692452128819597098L;

		IconLabel(ImageIcon icon, String toolTip)
		{
			super();
			this.setIcon(icon);
			this.setBorder(new EmptyBorder(0, 1, 0, 1));
			this.setToolTipText(toolTip);
		}
	}

	private final class ValueLabel extends JLabel
	{
		private static final long serialVersionUID = 7519619522599449976L;

		/**
		 * Right-aligned, so a number that changes width keeps its right edge in place next to the
		 * section's separator.
		 */
		ValueLabel(String text, String toolTip)
		{
			super();
			this.setBorder(new EmptyBorder(0, 2, 0, 2));
			this.setHorizontalAlignment(SwingConstants.RIGHT);
			this.setText(text);
			this.setToolTipText(toolTip);
		}
	}

	private static final class SectionProgressBar extends JProgressBar
	{
		private static final long serialVersionUID = -6580513322817927349L;

		/**
		 * The range is 0..100, so every setValue call in this class passes a whole percent. The
		 * size is fixed between 50x15 and 100x15, and the painted string shows whatever text
		 * setString supplies.
		 */
		SectionProgressBar(int width, String toolTip)
		{
			super(SwingConstants.HORIZONTAL, 0, 100);
			this.setMinimumSize(new Dimension(50, 15));
			this.setPreferredSize(new Dimension(100, 15));
			this.setMaximumSize(new Dimension(100, 15));
			this.setStringPainted(true);
			this.setFont(ShapeGeometry.PROGRESS_FONT);
			this.setToolTipText(toolTip);
		}
	}

	// double values
	private volatile double eventsPerSecond;
	/**
	 * The refresh timer thread writes these rates and the EDT reads them; volatile makes each new
	 * value visible across the two threads without locking.
	 */
	private volatile double framesPerSecond;
	
	// long values
	private volatile long lastUpdateTime  = 0; // last update time in millis
	/**
	 * Memory figures in bytes, filled by RefreshTask from Runtime and read by updateStatus(true).
	 * lastUpdateTime above is shared by both update paths for throttling.
	 */
	private volatile long memoryUsed      = 0;                        // bytes
	private volatile long memoryMax       = 0;                        // bytes

	/**
	 * Null means no timer is running. The synchronized start and stop methods use this as their
	 * only running flag.
	 */
	private Timer refreshTimer;

	// tool bar components
	private HeaderLabel statusTitle;
	private ValueLabel  runCountLabel;
	private IconLabel   statusIcon;
	private ValueLabel  statusLabel;
	private Separator   statusSeparator;

	private HeaderLabel timeTitle;
	private ValueLabel  timeLabel;
	private IconLabel   realTimeIcon;
	private Separator   timeSeparator;

	private HeaderLabel stepTitle;
	private ValueLabel  stepLabel;
	/**
	 * Icon 1 shows the discrete icon and icon 2 the continuous one; for a hybrid model both are
	 * visible.
	 */
	private IconLabel   modelTypeIcon1;
	private IconLabel   modelTypeIcon2;
	private Separator   stepSeparator;

	private HeaderLabel progressTitle;
	private SectionProgressBar progressBar;
	private ValueLabel         progressStatusLabel;
	private Separator          progressSeparator;

	private HeaderLabel simulationTitle;
	/**
	 * Either a ProgressBarPanel (parallel experiments) or a SectionProgressBar. Which one is fixed
	 * in the constructor, so later code tells them apart with instanceof.
	 */
	private JComponent  simulationProgress;
	private ValueLabel  simulationStatusLabel;
	private Separator   simulationSeparator;

	private HeaderLabel dateTitle;
	private ValueLabel  dateLabel;
	private Separator   dateSeparator;

	/**
	 * Besides its action, this button's position anchors the section menu in showSectionMenu.
	 */
	private Presentation.ActionButton customizeButton;

	private Separator    epsSeparator;
	private HeaderLabel  epsTitle;
	private ValueLabel   epsLabel;

	private Separator    fpsSeparator;
	private HeaderLabel  fpsTitle;
	private ValueLabel   fpsLabel;

	private Separator    memorySeparator;
	private HeaderLabel  memoryTitle;
	private SectionProgressBar memoryBar;
	private Presentation.ActionButton gcButton;

	private Separator    secondsSeparator;
	private ValueLabel   secondsLabel;

	// section menu
	private final class SectionMenu extends JPopupMenu implements ActionListener
	{
		private static final long serialVersionUID = -8062226304175127918L;

		/**
		 * Each item registers the enclosing menu as its listener, so every toggle ends up in
		 * SectionMenu.actionPerformed.
		 */
		private final class SectionMenuItem extends JCheckBoxMenuItem
		{
			private static final long serialVersionUID = 2739269860764275266L;

			SectionMenuItem(String text)
			{
				super(text);
				this.addActionListener(SectionMenu.this);
			}
		}

		private SectionMenuItem statusItem     = new SectionMenuItem(Messages.MENU_STATUS);
		private SectionMenuItem timeItem       = new SectionMenuItem(Messages.MENU_TIME);
		private SectionMenuItem stepItem       = new SectionMenuItem(Messages.MENU_STEP);
		private SectionMenuItem experimentItem = new SectionMenuItem(Messages.MENU_EXPERIMENT);
		private SectionMenuItem simulationItem = new SectionMenuItem(Messages.MENU_SIMULATION);
		private SectionMenuItem dateItem       = new SectionMenuItem(Messages.MENU_DATE);
		private SectionMenuItem epsItem        = new SectionMenuItem(Messages.MENU_EPS);
		private SectionMenuItem fpsItem        = new SectionMenuItem(Messages.MENU_FPS);
		private SectionMenuItem memoryItem     = new SectionMenuItem(Messages.MENU_MEMORY);
		private SectionMenuItem secondsItem    = new SectionMenuItem(Messages.MENU_SECONDS);

		SectionMenu()
		{
			super();

			EngineHelpers.disableLightweightPopup(this);
			
			// The menu has three groups: status alone, then the five model sections, then the four
			// system sections.
			this.add(statusItem);
			this.addSeparator();
			this.add(timeItem);
			this.add(stepItem);
			this.add(experimentItem);
			this.add(simulationItem);
			this.add(dateItem);
			this.addSeparator();
			this.add(epsItem);
			this.add(fpsItem);
			this.add(memoryItem);
			this.add(secondsItem);
		}

		@Override
		public final void show(Component invoker, int x, int y)
		{
			// The checkmarks are refreshed from each section's title component just before
			// showing, so the menu also reflects changes made through setSectionVisible in code.
			// The seconds section has no title, so its label is checked instead.
			statusItem.setSelected(statusTitle.isVisible());
			timeItem.setSelected(timeTitle.isVisible());
			stepItem.setSelected(stepTitle.isVisible());
			experimentItem.setSelected(progressTitle.isVisible());
			simulationItem.setSelected(simulationTitle.isVisible());
			dateItem.setSelected(dateTitle.isVisible());
			epsItem.setSelected(epsTitle.isVisible());
			fpsItem.setSelected(fpsTitle.isVisible());
			memoryItem.setSelected(memoryTitle.isVisible());
			secondsItem.setSelected(secondsLabel.isVisible());
			super.show(invoker, x, y);
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			SectionMenuItem source;
			// A checkbox item has already toggled its state when the action fires, so isSelected
			// is the new visibility to apply.
			boolean selected = (source = (SectionMenuItem)e.getSource()).isSelected();
			if (source == statusItem)
				setSectionVisible(StatusBar.STATUS, selected);
			else if (source == timeItem)
				setSectionVisible(StatusBar.TIME, selected);
			else if (source == stepItem)
				setSectionVisible(StatusBar.STEP, selected);
			else if (source == experimentItem)
				setSectionVisible(StatusBar.EXPERIMENT, selected);
			else if (source == simulationItem)
				setSectionVisible(StatusBar.SIMULATION, selected);
			else if (source == dateItem)
				setSectionVisible(StatusBar.DATE, selected);
			else if (source == epsItem)
				setSectionVisible(StatusBar.EPS, selected);
			else if (source == fpsItem)
				setSectionVisible(StatusBar.FPS, selected);
			else if (source == memoryItem)
				setSectionVisible(StatusBar.MEMORY, selected);
			else if (source == secondsItem)
				setSectionVisible(StatusBar.SECONDS, selected);
		}
	}

	private SectionMenu sectionMenu = new SectionMenu();

	/**
	 * Convenience method to change the visibility state of the specified status bar section
	 * from within the code.
	 * @param id  section identifier
	 * @param vis <code>true</code> to make the corresponding status bar section visible,
	 * <code>false</code> to make it invisible.
	 */
	public void setSectionVisible(int id, boolean vis)
	{
		// Each case toggles every component of one section, including its separator, so nothing
		// leaves a gap behind. An unknown id matches no case and changes nothing.
		switch (id)
		{
		case STATUS:
			statusTitle.setVisible(vis);
			runCountLabel.setVisible(vis);
			statusIcon.setVisible(vis);
			statusLabel.setVisible(vis);
			statusSeparator.setVisible(vis);
			break;

		case TIME:
			timeTitle.setVisible(vis);
			timeLabel.setVisible(vis);
			timeSeparator.setVisible(vis);
			break;

		case STEP:
			stepTitle.setVisible(vis);
			stepLabel.setVisible(vis);
			// The model-type icons are shown here unconditionally. The next timer call to
			// updateStatus narrows them to the ones matching the model type.
			modelTypeIcon2.setVisible(vis);
			modelTypeIcon1.setVisible(vis);
			stepSeparator.setVisible(vis);
			break;

		case EXPERIMENT:
			progressTitle.setVisible(vis);
			progressBar.setVisible(vis);
			progressStatusLabel.setVisible(vis);
			progressSeparator.setVisible(vis);
			break;

		case SIMULATION:
			simulationTitle.setVisible(vis);
			simulationProgress.setVisible(vis);
			simulationStatusLabel.setVisible(vis);
			simulationSeparator.setVisible(vis);
			break;

		case DATE:
			dateTitle.setVisible(vis);
			dateLabel.setVisible(vis);
			dateSeparator.setVisible(vis);
			break;

		case EPS:
			epsSeparator.setVisible(vis);
			epsTitle.setVisible(vis);
			epsLabel.setVisible(vis);
			break;

		case FPS:
			fpsSeparator.setVisible(vis);
			fpsTitle.setVisible(vis);
			fpsLabel.setVisible(vis);
			break;

		case MEMORY:
			memorySeparator.setVisible(vis);
			memoryTitle.setVisible(vis);
			memoryBar.setVisible(vis);
			// The GC button is an ActionButton and is toggled through setVisibleDirect instead of
			// the setVisible used for the other components.
			gcButton.setVisibleDirect(vis);
			break;

		case SECONDS:
			secondsSeparator.setVisible(vis);
			secondsLabel.setVisible(vis);
			break;
		}
	}

	// timer task collecting rates and vm statistics
	private final class RefreshTask extends TimerTask
	{
		/**
		 * Zero means no sample has been taken yet. The first run only records a baseline, so both
		 * rates stay 0 until the second tick.
		 */
		private long lastTimeMillis = 0;
		private long lastStep;
		private long lastFrameCount;
		private long nextFlushTime;

		private RefreshTask()
		{
			super();
			// In mode 1, MAX_VALUE keeps the license refresh below from ever running. Otherwise
			// MIN_VALUE makes the very first run refresh.
			this.nextFlushTime = (presentation.getMode() == 1) ?
			                       java.lang.Long.MAX_VALUE
			                     : java.lang.Long.MIN_VALUE;
		}

		@Override
		public final void run()
		{
			final long currentTimeMillis = System.currentTimeMillis();
			final long step = presentation.getExperiment().getStep();
			final long frameCount = presentation.getPanel().getFrameCount();
			// The rates are deltas divided by elapsed time. For example, step rising from 10000 to
			// 15000 over dt = 1000 ms gives 1000*5000/1000 = 5000 events per second. A step
			// counter that went down yields a negative value, which Math.max clamps to 0.
			if (lastTimeMillis != 0)
			{
				long dt = currentTimeMillis - lastTimeMillis;
				eventsPerSecond = Math.max(0, 1000.0 * (step - lastStep) / (double)dt);
				framesPerSecond = 1000.0 * (frameCount - lastFrameCount) / (double)dt;
			}
			lastTimeMillis = currentTimeMillis;
			lastStep = step;
			lastFrameCount = frameCount;

			// Used memory is the heap currently allocated minus its free part. The maximum is the
			// heap limit the VM may grow to.
			memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			memoryMax = Runtime.getRuntime().maxMemory();
			
			// refresh the license manager at most every 10 seconds
			if (currentTimeMillis >= this.nextFlushTime)
			{
				LicenseManager.getInstance().refresh(true);
				// The next refresh is scheduled 10000 ms after this one, so with 1-second ticks it
				// runs on about every tenth tick.
				this.nextFlushTime = currentTimeMillis + 10000;
			}
			
			// This runs on the timer thread; updateStatus reposts itself to the event dispatch
			// thread before touching any component.
			updateStatus(true);
		}
	}

	/**
	 * Starts the refresh timer when this component is added to a displayable parent,
	 * unless the presentation is in mode 0.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// In mode 0 no timer is started, so the rate, memory and seconds fields are never
		// refreshed automatically.
		if (presentation.getMode() == 0) return;		

		startRefreshTimer();
	}

	/**
	 * Stops the refresh timer when this component is removed,
	 * unless the presentation is in mode 0.
	 */
	@Override
	public void removeNotify()
	{
		// The finally block makes super.removeNotify run even on the early mode-0 return or if
		// stopping the timer throws.
		try
		{
			if (presentation.getMode() == 0) return;			

			stopRefreshTimer();
		}
		finally
		{
			super.removeNotify();
		}
	}
	
	/*
	 * Starts the status bar refresh timer.
	 */
	final synchronized void startRefreshTimer()
	{
		// check whether timer is already running
		if (refreshTimer != null) return;

		// start timer
		refreshTimer = new Timer(Messages.REFRESH_TIMER_NAME);
		// The first run comes after 100 ms, then runs repeat every 1000 ms at a fixed rate, so the
		// rates cover roughly one-second windows.
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), 100, 1000);
		
		// The parallel progress panel gets the same timer so its work runs on the status bar's
		// timer thread.
		if (simulationProgress instanceof ProgressBarPanel)
		{
			((ProgressBarPanel)simulationProgress).setTimer(refreshTimer);
		}
	}

	/*
	 * Stops the status bar refresh timer.
	 */
	final synchronized void stopRefreshTimer()
	{
		// check whether timer is running
		if (refreshTimer == null)
			return;

		// stop timer
		refreshTimer.cancel();
		// A cancelled java.util.Timer cannot accept new tasks, so the field is cleared and the
		// next start creates a fresh Timer.
		refreshTimer = null;
		
		// detach the timer from the parallel progress panel
		if (simulationProgress instanceof ProgressBarPanel)
		{
			((ProgressBarPanel)simulationProgress).setTimer((Timer)null);
		}		
	}

	/**
	 * Updates the status bar content on the event dispatch thread.
	 * Calls not made by the refresh timer update the sections at most once per 200 ms;
	 * timer calls also update run count, rates, memory and seconds.
	 */
	final void updateStatus(final boolean timer)
	{
		// Swing components may only be changed on the event dispatch thread, so off-thread calls
		// are reposted with the same flag and return at once.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable() { public final void run() { updateStatus(timer); } });
			return;
		}

		final long currentTimeMillis = System.currentTimeMillis();
		if (!timer)
		{
			// Throttle for non-timer callers. With the last update at 0 ms, a call at 150 ms is
			// dropped and one at 250 ms refreshes the sections and resets the mark.
			if (currentTimeMillis - lastUpdateTime > 200)
			{
				updateSections();
				lastUpdateTime = currentTimeMillis;
			}
		}
		else
		{
			// The timer path also resets the mark, so a non-timer call within 200 ms after a tick
			// is skipped because the tick just refreshed everything.
			lastUpdateTime = currentTimeMillis;
			
			updateSections();
			
			final Experiment experiment;
			final Engine engine = (experiment = presentation.getExperiment()).getEngine();

			runCountLabel.setText(Utilities.format(experiment.getRunCount()));
			
			boolean modelReady = engine.getRoot() != null;
			int modelType = engine.getModelType();
			
			// A model-type icon is shown only when the model root exists and the step section is
			// visible. Discrete or hybrid shows icon 1, and continuous or hybrid shows icon 2.
			modelTypeIcon1.setVisible(modelReady && stepTitle.isVisible() && (modelType == Engine.MODEL_TYPE_DISCRETE || modelType == Engine.MODEL_TYPE_HYBRID));
			modelTypeIcon2.setVisible(modelReady && stepTitle.isVisible() && (modelType == Engine.MODEL_TYPE_CONTINUOUS || modelType == Engine.MODEL_TYPE_HYBRID));
			
			// update events per second
			epsLabel.setText(Utilities.format((int)Math.round(eventsPerSecond)));

			// update frames per second
			fpsLabel.setText(FPS_FORMAT.format(framesPerSecond));

			// update memory allocation
			memoryBar.setForeground((memoryUsed > 0.7 * memoryMax) ? UtilitiesColor.RED :  UtilitiesColor.SLATE_GRAY);
			
			// Percent of the maximum heap, truncated. For example, 700 MB used of 1000 MB gives
			// 70. The bar turns red above 0.7 of the maximum, so 701 MB would be red.
			int memUsage = (int)(100.0d*memoryUsed/memoryMax);
			memoryBar.setValue(memUsage);

			// Rounded to whole megabytes: 1,572,864 bytes (1.5 MB) is shown as 2.
			int total = (int)Math.round(memoryUsed / 1048576.0);  // to megabytes
			// Rounds the maximum to whole megabytes, the same way as the used amount.
			int max   = (int)Math.round(memoryMax / 1048576.0);
			memoryBar.setString(String.format(Messages.MEMORY_USAGE_FORMAT, Utilities.format(total), Utilities.format(max)));
			
			// update real time seconds
			secondsLabel.setText(SECONDS_FORMAT.format(experiment.getRunTimeSeconds()));
		}
	}

	/**
	 * Refreshes the sections that depend on experiment and engine state. A state not listed in the
	 * switch leaves the previous icon and text in place. Every model-dependent value shows "-"
	 * until the engine has a root.
	 */
	private void updateSections()
	{
		final Experiment experiment;
		switch ((experiment = presentation.getExperiment()).getState())
		{
		case Experiment.IDLE:
			this.statusIcon.setIcon(presentation.iconSet.idleStatusIcon);
			this.statusLabel.setText(Messages.STATUS_TEXT_IDLE);
			break;
		case Experiment.PAUSED:
			this.statusIcon.setIcon(presentation.iconSet.pausedStatusIcon);
			this.statusLabel.setText(Messages.STATUS_TEXT_PAUSED);
			break;
		case Experiment.RUNNING:
			this.statusIcon.setIcon(presentation.iconSet.runningStatusIcon);
			this.statusLabel.setText(Messages.STATUS_TEXT_RUNNING);
			break;
		case Experiment.FINISHED:
			this.statusIcon.setIcon(presentation.iconSet.finishedStatusIcon);
			this.statusLabel.setText(Messages.STATUS_TEXT_FINISHED);
			break;
		case Experiment.ERROR:
			this.statusIcon.setIcon(presentation.iconSet.errorStatusIcon);
			this.statusLabel.setText(Messages.STATUS_TEXT_ERROR);
			break;

		case Experiment.PLEASE_WAIT:
			this.statusIcon.setIcon(presentation.iconSet.pleaseWaitStatusIcon);
			this.statusLabel.setText(Messages.STATUS_TEXT_PLEASE_WAIT);
			break;
		}
		
		final Engine engine = experiment.getEngine();
		final boolean modelReady = experiment.getEngine().getRoot() != null;

		final double time = engine.time();
		timeLabel.setText(modelReady ? TIME_FORMAT.format(time) : "-");
		// The real-time icon appears only when the time section is shown, the model is ready and
		// the engine runs in real-time mode.
		realTimeIcon.setVisible(timeTitle.isVisible() && modelReady && engine.getRealTimeMode() ? true : false);

		if (realTimeIcon.isVisible())
		{
			try
			{
				// Enabled, with the full icon, only while real time is not being kept; otherwise
				// the FixedSizeIcon disabled form shows. If the call throws, the enabled state
				// stays as it was.
				realTimeIcon.setEnabled(timeTitle.isVisible() && engine.getRealTimeMode() && !engine.isRealTimeMaintained());
			}
			catch (Exception e)
			{
			}
		}
		
		// The step text is the step number followed by the engine's event count in brackets.
		stepLabel.setText(modelReady ? (Utilities.format(engine.getStep()) + " ["  + Utilities.format(engine.getEventCount()) + "]") : "-");

		double progress = experiment.getProgress();
		// A negative progress means the experiment reports none, so the "no progress" label
		// replaces the bar. Otherwise the fraction becomes a rounded percent: 0.456 gives 46 and
		// the text "46%".
		if (progress < 0.0)
		{
			this.progressBar.setVisible(false);
			// Both branches tie visibility to the section title, so a section the user hid stays
			// hidden whichever widget is active.
			this.progressStatusLabel.setVisible(progressTitle.isVisible());
		}
		else
		{
			this.progressBar.setVisible(progressTitle.isVisible());
			int percent = (int)Math.round(progress * 100.0);
			this.progressBar.setValue(percent);
			this.progressBar.setString(Integer.toString(percent) + "%"); //$NON-NLS-1$
			this.progressStatusLabel.setVisible(false);
		}
		
		double[] parallelProgress;
		
		// Optimization and parameter-variation experiments report one progress value per
		// simulation. Any other experiment is wrapped as a one-element array holding the engine's
		// progress.
		if (experiment instanceof ExperimentOptimization)
		{
			parallelProgress = ((ExperimentOptimization)experiment).getSimulationProgress_xjal(null);
		}
		else if (experiment instanceof ExperimentParamVariation)
		{
			parallelProgress = ((ExperimentParamVariation)experiment).getSimulationProgress_xjal(null);
		}
		else
		{
			parallelProgress = new double[]{ engine.getProgress() };
		}
		
		// The simulation section counts as inactive when no entry is 0 or more; an empty array is
		// inactive as well.
		boolean parallelInactive = true;
		for (double p : parallelProgress)
		{
			if (p >= 0)
			{
				parallelInactive = false;
				break;
			}
		}
		
		if (parallelInactive)
		{
			this.simulationProgress.setVisible(false);
			this.simulationStatusLabel.setVisible(simulationTitle.isVisible());
		}
		else
		{
			this.simulationProgress.setVisible(simulationTitle.isVisible());
			
			if (this.simulationProgress instanceof SectionProgressBar)
			{
				SectionProgressBar spb = ((SectionProgressBar)this.simulationProgress);
				
				// The single bar shows only the first entry; for example, 0.25 becomes 25 and
				// "25%". The parallel panel receives the whole array.
				int percents = (int)Math.round(100.0 * parallelProgress[0]);
				spb.setValue(percents);
				spb.setString(Integer.toString(percents) + "%");
			}
			else
			{
				((ProgressBarPanel)this.simulationProgress).setValues(parallelProgress);
			}
			
			this.simulationStatusLabel.setVisible(false);
		}		
		
		// The date shows "-" until the model root exists, like time and step.
		this.dateLabel.setText(modelReady ? Utilities.format(engine.date()) : "-");
	}

	/**
	 * Creates the status bar's initial state.
	 */
	StatusBar(Presentation presentation)
	{
		super();
		// on platform code 789 the grid bag layout is used, elsewhere the tool bar's default layout
		boolean defaultLayout = EngineHelpers.getPlatformCode() != 789;
		// In grid-bag mode, every add below passes an explicit cell; in default mode it passes
		// null constraints and relies on insertion order.
		if (!defaultLayout) this.setLayout(new GridBagLayout());
		
		this.presentation = presentation;

		this.setFloatable(false);

		// All separators share this 16x22 size, so the sections are spaced evenly.
		Dimension separatorSize = new Dimension(16, 22);

		this.putClientProperty("JToolBar.isRollover", Boolean.TRUE); //$NON-NLS-1$
		this.setBorder(BorderFactory.createEmptyBorder(1, 8, 0, 4));
		IconRegistry i = presentation.iconSet;

		statusTitle = new HeaderLabel(Messages.STATUS_TITLE);
		runCountLabel = new ValueLabel(null, Messages.RUN_COUNT_TOOLTIP);
		statusIcon = new IconLabel(i.idleStatusIcon, Messages.STATUS_TOOLTIP);
		statusLabel = new ValueLabel(null, Messages.STATUS_TOOLTIP);
		statusSeparator = new Separator(separatorSize);

		timeTitle = new HeaderLabel(Messages.TIME_TITLE);
		timeLabel = new ValueLabel(null, Messages.TIME_TOOLTIP);
		realTimeIcon = new IconLabel(i.rtViolationStatusIcon, Messages.REAL_TIME_TOOLTIP);
		// The disabled state uses a FixedSizeIcon built from the same image, so toggling enabled
		// does not change the label's footprint.
		realTimeIcon.setDisabledIcon(new FixedSizeIcon(i.rtViolationStatusIcon));
		realTimeIcon.setEnabled(false);
		timeSeparator = new Separator(separatorSize);

		stepTitle = new HeaderLabel(Messages.STEP_TITLE);
		stepLabel = new ValueLabel(null, Messages.STEP_TOOLTIP);
		modelTypeIcon1 = new IconLabel(i.discreteStatusIcon, Messages.DISCRETE_ICON_TOOLTIP);
		modelTypeIcon2 = new IconLabel(i.continuousStatusIcon, Messages.CONTINUOUS_ICON_TOOLTIP);
		stepSeparator = new Separator(separatorSize);

		progressTitle = new HeaderLabel(Messages.EXPERIMENT_TITLE);
		progressBar = new SectionProgressBar(100, Messages.EXPERIMENT_PROGRESS_TOOLTIP);
		progressStatusLabel = new ValueLabel(Messages.EXPERIMENT_NO_PROGRESS, null);
		progressSeparator = new Separator(separatorSize);

		Experiment e;
		boolean e_parallel = false;
		// The experiment counts as parallel when it has more than one evaluator. This decides the
		// simulation section's title and its widget type for the whole life of the bar.
		if ((e = presentation.getExperiment()) instanceof ExperimentOptimization)
		{
			e_parallel = ((ExperimentOptimization)e).getParallelEvaluatorsCount() > 1;
		}
		else if (e instanceof ExperimentParamVariation)
		{
			e_parallel = ((ExperimentParamVariation)e).getParallelEvaluatorsCount() > 1;
		}
		
		simulationTitle = new HeaderLabel(e_parallel ? Messages.PARALLEL_SIMULATION_TITLE : Messages.SIMULATION_TITLE);
		simulationProgress = e_parallel ? new ProgressBarPanel() : new SectionProgressBar(100, Messages.SIMULATION_PROGRESS_TOOLTIP);
		simulationStatusLabel = new ValueLabel(Messages.SIMULATION_NO_PROGRESS, null);
		simulationSeparator = new Separator(separatorSize);
		
		dateTitle = new HeaderLabel(Messages.DATE_TITLE);
		dateLabel = new ValueLabel(null, Messages.DATE_TOOLTIP);
		dateSeparator = new Separator(separatorSize);

		this.customizeButton = presentation.new ActionButton(i.customizeIcon, "CustomizeStatusBar", Messages.CUSTOMIZE_TOOLTIP); //$NON-NLS-1$

		epsSeparator = new Separator(separatorSize);
		epsTitle = new HeaderLabel(Messages.EPS_TITLE);
		epsLabel = new ValueLabel(null, Messages.EPS_TOOLTIP);

		fpsSeparator = new Separator(separatorSize);		
		fpsTitle = new HeaderLabel(Messages.FPS_TITLE);
		fpsLabel = new ValueLabel(null, Messages.FPS_TOOLTIP);

		memorySeparator = new Separator(separatorSize);		
		memoryTitle = new HeaderLabel(Messages.MEMORY_TITLE);
		memoryBar = new SectionProgressBar(100, Messages.MEMORY_TOOLTIP);
		gcButton = presentation.new ActionButton(i.garbageCollectionStatusIcon, "GC", Messages.GC_TOOLTIP); //$NON-NLS-1$

		secondsSeparator = new Separator(separatorSize);
		secondsLabel = new ValueLabel(null, Messages.SECONDS_TOOLTIP);

		// Grid-bag constraints: a single row, each component in the next column (counted by i1),
		// no stretching except the filler. Each add receives its own clone so later changes to
		// this object do not affect components already added.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		int i1   = 0;

		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = i1++;
		add(statusTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(runCountLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(statusIcon, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(statusLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(statusSeparator, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(timeTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(timeLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(realTimeIcon, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(timeSeparator, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(stepTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(stepLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(modelTypeIcon1, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(modelTypeIcon2, defaultLayout ? null : gridBagConstraints.clone());		
		gridBagConstraints.gridx = i1++;
		add(stepSeparator, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(progressTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(progressBar, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(progressStatusLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(progressSeparator, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(simulationTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(simulationProgress, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(simulationStatusLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(simulationSeparator, defaultLayout ? null : gridBagConstraints.clone());
		
		gridBagConstraints.gridx = i1++;
		add(dateTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(dateLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(dateSeparator, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(customizeButton, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		gridBagConstraints.weightx = 1.0;
		// The filler, horizontal glue or a JPanel with weightx 1, absorbs the spare width and
		// pushes the eps, fps, memory and seconds sections to the right edge.
		add(defaultLayout ? Box.createHorizontalGlue() : new JPanel(), defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		gridBagConstraints.weightx = 0;
		add(epsSeparator, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(epsTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(epsLabel, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(fpsSeparator, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(fpsTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(fpsLabel, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;
		add(memorySeparator, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(memoryTitle, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		add(memoryBar, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		// Puts a 3-pixel gap before the GC button: a strut in default layout, a left inset in
		// grid-bag layout.
		if (defaultLayout) add(Box.createHorizontalStrut(3));
		gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
		add(gcButton, defaultLayout ? null : gridBagConstraints.clone());

		gridBagConstraints.gridx = i1++;		
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);	
		add(secondsSeparator, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		// Leaves 5 pixels after the seconds label: a right inset here, or the strut added below in
		// default layout.
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		add(secondsLabel, defaultLayout ? null : gridBagConstraints.clone());
		gridBagConstraints.gridx = i1++;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);		
		if (defaultLayout) add(Box.createHorizontalStrut(5));

		// The section menu is installed as this bar's popup menu; showSectionMenu also opens it
		// from the customize button.
		this.setComponentPopupMenu(this.sectionMenu);

		// After this, only the status, simulation, memory and seconds sections start visible.
		setSectionVisible(StatusBar.TIME,   false);
		setSectionVisible(StatusBar.STEP,   false);
		setSectionVisible(StatusBar.EXPERIMENT, false);
		setSectionVisible(StatusBar.DATE,   false);
		setSectionVisible(StatusBar.EPS,    false);
		setSectionVisible(StatusBar.FPS,    false);
	}

	/**
	 * Places the menu's bottom edge at the customize button's top, so the menu opens upward from
	 * the button inside the bar.
	 */
	void showSectionMenu()
	{
		this.sectionMenu.show(this, this.customizeButton.getX(),
		                       this.customizeButton.getY() - this.sectionMenu.getPreferredSize().height);
	}

	// number format
	private static final DecimalFormatSymbols ENGLISH_SYMBOLS = new DecimalFormatSymbols(Locale.ENGLISH);

	/**
	 * English symbols make the decimal separator a period whatever the default locale is. The
	 * pattern itself comes from Messages.
	 */
	private static final DecimalFormat TIME_FORMAT = new DecimalFormat(Messages.TIME_FORMAT_PATTERN, ENGLISH_SYMBOLS);

	private static final DecimalFormat FPS_FORMAT = new DecimalFormat(Messages.FPS_FORMAT_PATTERN, ENGLISH_SYMBOLS);
	/**
	 * Shared across all status bars; DecimalFormat is not thread-safe, and these are used only
	 * inside updateStatus and updateSections, which run on the event dispatch thread.
	 */
	private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat(Messages.SECONDS_FORMAT_PATTERN, ENGLISH_SYMBOLS);
}
