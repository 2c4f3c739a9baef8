package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.render.EngineFactory;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.support.DoubleBuffer;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The drawing area of the model window. Each frame it draws the model view and the presentation
 * of one presentable, zoomed and panned, and keeps the runtime controls in step. A model point
 * (x, y) is shown at (x * zoom + offsetX, y * zoom + offsetY). The layout is null: controls are
 * placed with setBounds.
 */
public class Panel extends JPanel
{
	/**
	 * Serialized form version of this panel.
	 */
	private static final long serialVersionUID = -2038511244215983407L;

	/**
	 * Zoom limits, the same as those of the tool bar.
	 */
	static final double MIN_ZOOM = 0.25, MAX_ZOOM = 10.0;

	/**
	 * Zoom steps of the zoom in and zoom out buttons.
	 */
	private static final double[] ZOOM_STEPS = { 0.25, 0.5, 0.75, 1, 1.5, 2, 3, 4, 6, 8, 10 };

	/**
	 * Fixed frame rates, in frames per second, stepped through by the frames buttons.
	 */
	private static final double[] FRAME_RATES = { 0.1, 0.2, 0.5, 1, 2, 5, 10, 15, 20, 25, 30, 40, 50 };

	/**
	 * Services for the analysis classes (chart back buffers).
	 */
	public final Internals internals = new Internals();

	private final Presentation presentation;
	private final ShapeControlManager shapeControlManager;
	private volatile Presentable presentable;

	private double zoom = 1, offsetX = 0, offsetY = 0;

	private boolean adaptive = false;
	private double balance = 1;
	private double frameRate = 25;
	private boolean antiAliasing = true;
	private boolean enhancedAnimation = false;

	private volatile long frameCount = 0;

	private RenderVisitor renderVisitor;
	private boolean renderVisitorRequested = false;

	/**
	 * Items offered by a chart for the next popup menu; used once.
	 */
	private JMenuItem[] popupItems;

	/**
	 * A drawing error is reported once per shown presentable, not every frame.
	 */
	private boolean drawErrorReported = false;

	/**
	 * Drives the frames: each tick refreshes the window, which repaints this panel.
	 */
	private final Timer frameTimer;

	private transient BufferedImage frameImage;

	Panel(final Presentation presentation)
	{
		super(null);
		this.presentation = presentation;
		this.shapeControlManager = new ShapeControlManager(this);
		setBackground(Color.WHITE);
		// The delay follows the fixed frame rate, for example 40 ms at 25 frames per second. Swing
		// timer ticks run on the event dispatch thread, so refresh acts at once rather than
		// posting itself.
		this.frameTimer = new Timer(fixedDelay(), new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				presentation.refresh();
			}
		});
		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	public Presentation getPresentation()
	{
		return this.presentation;
	}

	public Presentable getPresentable()
	{
		return this.presentable;
	}

	/**
	 * Shows the given presentable from the home view.
	 */
	void setPresentable(Presentable presentable)
	{
		this.presentable = presentable;
		// A new presentable gets its own single error report.
		this.drawErrorReported = false;
		home();
	}

	public ShapeControlManager getShapeControlManager()
	{
		return this.shapeControlManager;
	}

	/**
	 * Returns the 3D render visitor of this panel, or null when no render engine is installed or
	 * it cannot create one. The visitor is asked for once per panel.
	 */
	public synchronized RenderVisitor getRenderVisitor()
	{
		// The flag is set before the factory is asked, so a missing or failing engine is never
		// asked again, and every later frame skips the 3D pass.
		if (!this.renderVisitorRequested)
		{
			this.renderVisitorRequested = true;
			if (EngineFactory.isInstalled())
			{
				try
				{
					this.renderVisitor = EngineFactory.getInstance();
				}
				catch (RuntimeException e)
				{
					this.renderVisitor = null;
				}
			}
		}
		return this.renderVisitor;
	}

	/**
	 * Number of frames drawn so far.
	 */
	public long getFrameCount()
	{
		return this.frameCount;
	}

	public boolean isFrameManagementAdaptive()
	{
		return this.adaptive;
	}

	/**
	 * In adaptive mode the pause between frames follows the time the last frame took to draw,
	 * multiplied by the balance; otherwise frames come at the fixed frame rate.
	 */
	public void setFrameManagementAdaptive(boolean adaptive)
	{
		this.adaptive = adaptive;
		// Turning adaptive mode on keeps the current delay until the next drawn frame sets it.
		// Turning it off restores the fixed-rate delay at once.
		if (!adaptive)
			this.frameTimer.setDelay(fixedDelay());
	}

	/**
	 * Ratio of pause to drawing time in adaptive mode, 0.25 to 16. Example: 4 is shown as "1 : 4".
	 */
	public double getFrameManagementBalance()
	{
		return this.balance;
	}

	public void setFrameManagementBalance(double balance)
	{
		// Example: doubling 10 gives 20, which is limited to 16.
		this.balance = Math.max(0.25, Math.min(16.0, balance));
	}

	public double getFrameRate()
	{
		return this.frameRate;
	}

	/**
	 * Sets the fixed frame rate, limited to 0.1 .. 50 frames per second.
	 */
	public void setFrameRate(double frameRate)
	{
		// Example: 30 frames per second gives a 33 ms delay.
		this.frameRate = Math.max(0.1, Math.min(50.0, frameRate));
		if (!this.adaptive)
			this.frameTimer.setDelay(fixedDelay());
	}

	public boolean isAntiAliasingEnabled()
	{
		return this.antiAliasing;
	}

	public void setAntiAliasingEnabled(boolean enabled)
	{
		this.antiAliasing = enabled;
		repaint();
	}

	public boolean isEnhancedModelElementsAnimationEnabled()
	{
		return this.enhancedAnimation;
	}

	public void setEnhancedModelElementsAnimationEnabled(boolean enabled)
	{
		this.enhancedAnimation = enabled;
		repaint();
	}

	public double getZoom()
	{
		return this.zoom;
	}

	/**
	 * Sets the zoom, limited to 0.25 .. 10. With aroundOrigin the model origin keeps its place
	 * on the screen; otherwise the point at the panel centre does.
	 */
	public void setZoomLevel(double zoom, boolean aroundOrigin)
	{
		// Every zoom stays within 0.25 .. 10, so it is never zero and the divisions below are
		// defined.
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		double cx = aroundOrigin ? this.offsetX : getWidth() / 2.0;
		double cy = aroundOrigin ? this.offsetY : getHeight() / 2.0;
		// Keeps the model point under (cx, cy) in place. Example: an 800 wide panel, offsetX 0,
		// zoom 1 to 2: cx = 400 and offsetX = 400 - 400 * 2 = -400, so model x 400 still shows at
		// 400. With aroundOrigin, cx equals offsetX and the offset does not change.
		this.offsetX = cx - (cx - this.offsetX) * zoom / this.zoom;
		this.offsetY = cy - (cy - this.offsetY) * zoom / this.zoom;
		this.zoom = zoom;
		repaint();
	}

	/**
	 * Moves to the next zoom step in the given direction.
	 */
	void stepZoom(boolean in)
	{
		// Used when no step lies further in that direction. ZOOM_STEPS must be ascending: zooming
		// in takes the first larger step, zooming out keeps the last smaller one. The 0.1% margin
		// stops a zoom equal to a step from selecting that same step. Example: 1.5 goes in to 2
		// and out to 1.
		double next = in ? MAX_ZOOM : MIN_ZOOM;
		for (double step : ZOOM_STEPS)
		{
			if (in && step > this.zoom * 1.001)
			{
				next = step;
				break;
			}
			if (!in && step < this.zoom * 0.999)
				next = step;
		}
		setZoomLevel(next, false);
	}

	/**
	 * Makes frames rarer or more frequent: the balance is doubled or halved in adaptive mode,
	 * otherwise the next fixed frame rate is taken.
	 */
	void stepFrames(boolean rarer)
	{
		if (this.adaptive)
		{
			// Limited by setFrameManagementBalance: 16 does not double and 0.25 does not halve.
			setFrameManagementBalance(rarer ? this.balance * 2 : this.balance / 2);
			return;
		}
		// Same search as stepZoom over the ascending FRAME_RATES. Example: 25 goes rarer to 20 and
		// more frequent to 30.
		double next = rarer ? FRAME_RATES[0] : FRAME_RATES[FRAME_RATES.length - 1];
		for (double rate : FRAME_RATES)
		{
			if (rarer && rate < this.frameRate * 0.999)
				next = rate;
			if (!rarer && rate > this.frameRate * 1.001)
			{
				next = rate;
				break;
			}
		}
		setFrameRate(next);
	}

	/**
	 * Zoom 1 with the model origin at the top left corner.
	 */
	void home()
	{
		this.zoom = 1;
		this.offsetX = 0;
		this.offsetY = 0;
		repaint();
	}

	/**
	 * Shows the given view area: switches to its presentable if needed, applies its scaling and
	 * places its alignment corner (or centre) at the same corner (or centre) of the panel. Calls
	 * from other threads are passed to the event dispatch thread.
	 */
	public void navigateTo(final ViewArea area)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public final void run()
				{
					navigateTo(area);
				}
			});
			return;
		}
		// On this thread the switch runs at once and calls home(), so the zoom and offsets set
		// below are not overwritten by it.
		if (area.presentable != null && area.presentable != this.presentable)
			this.presentation.setPresentable(area.presentable);
		double w = getWidth(), h = getHeight();
		// Example: an 800 x 600 panel and a 400 x 200 area give fitX 2 and fitY 3. ZOOM_TO_FIT
		// then gives 2, and SHRINK_TO_FIT gives min(1, 2) = 1. An unknown scaling keeps the
		// current zoom.
		double fitX = w / area.width, fitY = h / area.height;
		double z = this.zoom;
		switch (area.scaling)
		{
			case ViewArea.SPECIFIED_ZOOM: z = area.zoom; break;
			case ViewArea.ZOOM_TO_FIT: z = Math.min(fitX, fitY); break;
			case ViewArea.ZOOM_TO_WIDTH: z = fitX; break;
			case ViewArea.ZOOM_TO_HEIGHT: z = fitY; break;
			case ViewArea.SHRINK_TO_FIT: z = Math.min(1, Math.min(fitX, fitY)); break;
			case ViewArea.SHRINK_TO_WIDTH: z = Math.min(1, fitX); break;
			case ViewArea.SHRINK_TO_HEIGHT: z = Math.min(1, fitY); break;
		}
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		// Top-left and unknown alignments use the area's own corner and the panel's top-left
		// corner.
		double ax = area.x, ay = area.y, sx = 0, sy = 0;
		switch (area.alignTo)
		{
			case ViewArea.CENTER: ax += area.width / 2; ay += area.height / 2; sx = w / 2; sy = h / 2; break;
			case ViewArea.TOP_RIGHT: ax += area.width; sx = w; break;
			case ViewArea.BOTTOM_LEFT: ay += area.height; sy = h; break;
			case ViewArea.BOTTOM_RIGHT: ax += area.width; ay += area.height; sx = w; sy = h; break;
		}
		this.zoom = z;
		// Solves sx = ax * z + offsetX, so the aligned model point lands on the aligned panel
		// point. Example: CENTER, area x 100 width 400, panel width 800, z 2: ax = 300, sx = 400,
		// offsetX = -200.
		this.offsetX = sx - ax * z;
		this.offsetY = sy - ay * z;
		repaint();
	}

	/**
	 * Items a chart offers for the popup menu the panel shows next.
	 */
	public void setPopupMenu_xjal(JMenuItem[] items)
	{
		this.popupItems = items;
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// Frames are driven only while the panel is displayable. removeNotify stops the timer
		// before the peer goes, so no tick follows removal.
		this.frameTimer.start();
	}

	@Override
	public void removeNotify()
	{
		this.frameTimer.stop();
		super.removeNotify();
	}

	/**
	 * Draws one frame under the experiment's write and read mutexes (in that order, as everywhere
	 * else): controls are unconfirmed, the model view and the presentation are drawn (confirming
	 * the controls still shown), the 3D pass runs, stale controls go and 3D windows are flushed.
	 * The frame is drawn into a panel-sized image first, so that device coordinates are panel
	 * coordinates, as the control bounds need.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The volatile field is read once, so a change from another thread cannot mix two
		// presentables within one frame.
		final Presentable p = this.presentable;
		final int width = getWidth(), height = getHeight();
		if (p == null || width <= 0 || height <= 0)
			return;
		final long start = System.currentTimeMillis();
		final Experiment<?> experiment = this.presentation.getExperiment();
		// The image is reused while the size holds. It has no alpha, so it is filled with the
		// background every frame.
		if (this.frameImage == null || this.frameImage.getWidth() != width || this.frameImage.getHeight() != height)
			this.frameImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2 = this.frameImage.createGraphics();
		try
		{
			g2.setColor(getBackground());
			g2.fillRect(0, 0, width, height);
			g2.setFont(getFont());
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, this.antiAliasing
					? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, this.antiAliasing
					? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			// Translate first, then scale: (x, y) maps to (x * zoom + offsetX, y * zoom +
			// offsetY). In the other order the offsets would be scaled as well.
			g2.translate(this.offsetX, this.offsetY);
			g2.scale(this.zoom, this.zoom);
			synchronized (experiment.getMutexWrite_xjal())
			{
				synchronized (experiment.getMutexRead_xjal())
				{
					// The order matters: drawing confirms the controls still shown, and
					// removeStaleControls drops only those left unconfirmed.
					this.shapeControlManager.deactivateAll();
					p.drawModel(this, g2, false);
					p.drawPresentation(this, g2, false);
					final RenderVisitor visitor = getRenderVisitor();
					// begin and end are always paired; end runs even when the shape update throws.
					if (visitor != null)
						visitor.begin();
					try
					{
						ShapeUpdater.updateShape(p, this, false);
					}
					finally
					{
						if (visitor != null)
							visitor.end();
					}
					this.shapeControlManager.removeStaleControls();
					if (this.shapeControlManager.hasWindow3D())
						this.shapeControlManager.updateWindows3D();
				}
			}
		}
		catch (Throwable t)
		{
			// ThreadDeath propagates. Any other error leaves this frame partly drawn and is
			// reported once.
			EngineHelpers.rethrowIfThreadDeath(t);
			if (!this.drawErrorReported)
			{
				// shown after the paint, not inside it
				this.drawErrorReported = true;
				final String message = EngineHelpers.describeThrowable(t);
				SwingUtilities.invokeLater(new Runnable()
				{
					public final void run()
					{
						Panel.this.presentation.showErrorDialog(message, Messages.errorDialogTitle);
					}
				});
			}
		}
		finally
		{
			g2.dispose();
		}
		// Drawn and counted even after an error, so the partial frame is shown.
		g.drawImage(this.frameImage, 0, 0, null);
		this.frameCount++;
		if (this.adaptive)
			this.frameTimer.setDelay((int) Math.max(5, Math.min(1000,
					(System.currentTimeMillis() - start) * this.balance)));
	}

	private int fixedDelay()
	{
		// Example: 25 gives 40 ms, 0.1 gives 10000 ms and 50 gives 20 ms.
		return (int) Math.round(1000.0 / this.frameRate);
	}

	/**
	 * Left clicks go to the presentation, then to the model view; a left drag pans the view; the
	 * popup trigger opens the popup menu.
	 */
	private final class MouseHandler extends MouseAdapter
	{
		private Point dragStart;

		@Override
		public final void mouseClicked(MouseEvent e)
		{
			final Presentable p = Panel.this.presentable;
			if (p == null || !SwingUtilities.isLeftMouseButton(e))
				return;
			// Inverse of the drawing transform. Example: zoom 2, offsetX -200, click at 400 gives
			// model x 300.
			final double x = (e.getX() - Panel.this.offsetX) / Panel.this.zoom;
			final double y = (e.getY() - Panel.this.offsetY) / Panel.this.zoom;
			final Experiment<?> experiment = Panel.this.presentation.getExperiment();
			try
			{
				synchronized (experiment.getMutexWrite_xjal())
				{
					synchronized (experiment.getMutexRead_xjal())
					{
						// The model view gets the click only when the presentation does not handle
						// it.
						if (!p.onClickPresentationAt(x, y, false))
							p.onClickModelAt(Panel.this, x, y, e.getModifiersEx(), false);
					}
				}
			}
			catch (Throwable t)
			{
				EngineHelpers.rethrowIfThreadDeath(t);
				Panel.this.presentation.showErrorDialog(EngineHelpers.describeThrowable(t), Messages.errorDialogTitle);
			}
			// Runs even after an error, so the window shows the state the click left.
			Panel.this.presentation.refresh();
		}

		@Override
		public final void mousePressed(MouseEvent e)
		{
			// Popup trigger is checked on both press and release, since platforms differ on which
			// one carries it.
			if (e.isPopupTrigger())
				showPopup(e);
			else if (SwingUtilities.isLeftMouseButton(e))
				this.dragStart = e.getPoint();
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger())
				showPopup(e);
			// Any release ends a drag, whichever button it was.
			this.dragStart = null;
			setCursor(Cursor.getDefaultCursor());
		}

		@Override
		public final void mouseDragged(MouseEvent e)
		{
			if (this.dragStart == null)
				return;
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			Panel.this.offsetX += e.getX() - this.dragStart.x;
			Panel.this.offsetY += e.getY() - this.dragStart.y;
			// Each move pans by the step since the last event, so deltas are not added twice.
			this.dragStart = e.getPoint();
			repaint();
		}

		/**
		 * Shows the items offered by a chart, if any, and the view areas of the presentable.
		 */
		private void showPopup(MouseEvent e)
		{
			final JPopupMenu menu = new JPopupMenu();
			EngineHelpers.disableLightweightPopup(menu);
			final JMenuItem[] items = Panel.this.popupItems;
			// Cleared here, so chart items appear in one popup only.
			Panel.this.popupItems = null;
			if (items != null)
				for (JMenuItem item : items)
					menu.add(item);
			final Presentable p = Panel.this.presentable;
			if (p != null && p.getViewAreas(null) > 0)
			{
				if (menu.getComponentCount() > 0)
					menu.addSeparator();
				JMenu areas = new JMenu(Messages.showAreaTooltip);
				areas.setIcon(Panel.this.presentation.iconSet.popupShowAreaIcon);
				new ViewAreaPresentation(Panel.this.presentation, p).addItemsTo(areas);
				menu.add(areas);
			}
			// An empty menu is not shown.
			if (menu.getComponentCount() > 0)
				menu.show(Panel.this, e.getX(), e.getY());
		}
	}

	/**
	 * Panel services used by the analysis classes.
	 */
	public static final class Internals
	{
		private final BufferRegistry bufferRegistry = new BufferRegistry();

		public BufferRegistry getBufferRegistry()
		{
			return this.bufferRegistry;
		}
	}

	/**
	 * The back buffers of the charts shown in the panel. lock and unlock make the charts
	 * reallocate their buffers one at a time.
	 */
	public static final class BufferRegistry
	{
		private final ReentrantLock allocationLock = new ReentrantLock();
		/**
		 * Register and unregister may run on any thread. SoftReference compares by identity, so
		 * unregister needs the same reference object that was registered.
		 */
		private final Set<SoftReference<DoubleBuffer>> buffers = Collections
				.synchronizedSet(new HashSet<SoftReference<DoubleBuffer>>());

		/**
		 * Each lock needs an unlock on the same thread; ReentrantLock throws
		 * IllegalMonitorStateException otherwise.
		 */
		public void lock()
		{
			this.allocationLock.lock();
		}

		public void unlock()
		{
			this.allocationLock.unlock();
		}

		public void register(SoftReference<DoubleBuffer> buffer)
		{
			this.buffers.add(buffer);
		}

		public void unregister(SoftReference<DoubleBuffer> buffer)
		{
			this.buffers.remove(buffer);
		}
	}
}
