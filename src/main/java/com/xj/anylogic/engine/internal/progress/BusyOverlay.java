package com.xj.anylogic.engine.internal.progress;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OverlayGlassPane;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.Timer;

/**
 * Overlay shown on the blocked JFrames and JDialogs when the tasks are
 * running. It shows a current message and an optional action button. This
 * object is expected to be put into the standard
 * {@link javax.swing.RootPaneContainer#setGlassPane}.
 */
public final class BusyOverlay extends OverlayGlassPane {
	private static final long serialVersionUID = 8567738424736874157L;
	/**
	 * Minimum snapshot animation duration in milliseconds
	 */
	private static int minFrameDuration = 80;

	private static final String label = Messages.overlayMessage;
	/**
	 * Rendering hints to apply when rendering the overlay's contents
	 */
	private RenderingHints renderHints = null;

	/**
	 * Encapsulates a progress message displayed when overlay is active
	 */
	private static final class OverlayEntry extends AbstractAction implements Serializable {
		public OverlayEntry(String message, String title, Runnable task) {
			this.message = message;
			this.title = title;
			this.task = task;
			if (title != null) {
				putValue(NAME, title);
			}
		}

		public final OverlayEntry withMessage(String message) {
			return new OverlayEntry(message, title, task);
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			task.run();
		}

		private static final long serialVersionUID = 6361594051795710603L;

		private final String message;
		private final String title;
		private final Runnable task;
	};

	/**
	 * Color used for overlay transparency effect
	 */
	private final Color overlayColor = new Color(255, 255, 255, 192);
	/**
	 * Entries to display on this overlay; accessed while synchronized on the map
	 * itself.
	 */
	private LinkedHashMap<Object, OverlayEntry> entries = new LinkedHashMap<Object, OverlayEntry>();
	/**
	 * Button displayed whenever an Entry provides an optional action to perform
	 */
	private JButton button = null;
	/**
	 * While set, the action button is held back; it is cleared 3 seconds after
	 * the first entry is added
	 */
	private boolean suppressButton = true;
	/**
	 * Set while entries or a snapshot animation keep this overlay busy
	 */
	private boolean busy = false;

	/**
	 * Initial snapshot of the frame requesting the animation
	 */
	private BufferedImage snapshot;
	private int snapshotX;
	private int snapshotY;

	/**
	 * Focus point of the zoom animation, relative to the snapshot
	 */
	private double focusX;
	private double focusY;

	/**
	 * Tracks when animation completes
	 */
	private long endTime;
	private long duration = -1;

	public BusyOverlay() {
		super();
		renderHints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		renderHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		renderHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		this.setLayout(null);
	}

	/**
	 * Indicate to this BusyOverlay that it must be considered busy. This allows a
	 * BusyOverlay to accurately report {@link BusyOverlay#isBusy} when used to hold
	 * a background task. When the overlay is not used in this way, this method need
	 * not be called (but there is no harm in calling it).
	 */
	public final void markBusy() {
		this.busy = true;
	}

	/**
	 * Add an entry without an action button
	 * 
	 * @param id key of the entry
	 */
	public final void addEntry(Object id) {
		addEntry(id, null, null);
	}

	/**
	 * Add an entry to the specified busy notification
	 * 
	 * @param id      key of the entry
	 * @param message title of the action button, or null for none
	 * @param task    Runnable to execute when the button is pressed
	 */
	public final void addEntry(Object id, String message, Runnable task) {
		boolean first_entry;
		synchronized (entries) {
			first_entry = entries.isEmpty();
			entries.put(id, new OverlayEntry(label, message, task));
		}
		// Only the first entry activates the overlay and starts the 3 second delay before any
		// action button may show.
		if (first_entry) {
			suppressButton = true;
			final Timer timer = new Timer(3000, null);
			timer.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent evt) {
					timer.stop();
					suppressButton = false;
					repaint();
					refreshButton();
				}
			});
			busy = true;
			super.activate();
			timer.start();
		}
		repaint();
		refreshButton();
	}

	/**
	 * Remove an entry
	 * 
	 * @param id key of the entry
	 */
	public final void removeEntry(Object id) {
		boolean becomes_empty;
		synchronized (entries) {
			// With no entries there is nothing to remove, and deactivate must not run a second
			// time. A markBusy() whose job ended before its entry was added is cleared here,
			// unless a snapshot animation holds the overlay.
			if (entries.isEmpty()) {
				if (duration <= 0) {
					busy = false;
				}
				return;
			}
			entries.remove(id);
			becomes_empty = entries.isEmpty();
		}
		// The overlay is deactivated only when the last entry goes, not when an unknown id is
		// removed.
		if (becomes_empty) {
			super.deactivate();
			busy = false;
		}
		repaint();
		refreshButton();
	}

	/**
	 * Show, position or hide the action button of the first entry
	 * 
	 * @return the visible JButton, or null
	 */
	private JButton refreshButton() {
		OverlayEntry entry;
		synchronized (entries) {
			entry = entries.isEmpty() ? null : this.firstEntry();
		}
		// The button shows only when the first entry has a title and the initial delay has passed.
		if (entry != null && entry.title != null && !suppressButton) {
			// Add button if needed
			if (button == null) {
				button = new JButton();
				// Make the button show the default cursor
				button.setCursor(Cursor.getDefaultCursor());
				add(button);
			}
			button.setAction(entry);
			Dimension d = button.getPreferredSize();
			button.setSize(d);
			// Centered; for example, a 400x300 overlay with an 80x24 button puts it at (160, 138).
			button.setLocation((getWidth() - button.getWidth()) / 2, (getHeight() - button.getHeight()) / 2);
			button.setVisible(true);
			return button;
		}
		// Hide button, if it exists already
		if (button != null) {
			button.setVisible(false);
		}
		return null;
	}

	@Override
	public final void paintOverlay(Graphics g) {
		// Check whether an animation is in progress
		if (this.duration > 0) {
			final long now = System.currentTimeMillis();
			if (now < this.endTime) {
				// We should avoid doing the rendering work if the source image is too small.
				int imageWidth = this.snapshot.getWidth();
				int imageHeight = this.snapshot.getHeight();
				if (imageWidth > 10 && imageHeight > 10) {
					// Ensure we maintain state for Graphics2D
					Graphics2D g2d = (Graphics2D) g.create();
					try {
						// Restrict our initial clipping area to the snapshot's interior
						g2d.setClip(1 + this.snapshotX, 1 + this.snapshotY, imageWidth - 2, imageHeight - 2);
						// We are within the time of animation...
						// Scale progress using smooth step function for Ease In/Out effect
						final float progress = EngineHelpers.smoothstep((float) (this.endTime - now) / this.duration);
						g2d.setRenderingHints(this.renderHints);
						g2d.translate(this.snapshotX, this.snapshotY);
						// Get the AffineTransform to put back before drawing the marquee box
						AffineTransform at = null;
						// Compute magnification factor and prepare the context for drawing the image
						if (!Double.isNaN(this.focusX) && !Double.isNaN(this.focusY)) {
							// For example, with a 500x400 image mag is 10, and it shrinks toward 1
							// as progress falls to 0.
							double mag = Math.min(imageWidth / 50.0, imageHeight / 40.0);
							at = g2d.getTransform();
							if (mag > 1.0f) {
								// Translating by (1 - mag) times the focus keeps the focus point
								// fixed while scaling.
								mag = 1.0f + mag * (1.0f - progress);
								g2d.translate((1.0f - mag) * this.focusX, (1.0f - mag) * this.focusY);
								g2d.scale(mag, mag);
							}
						}
						// Draw the snapshot faded by the progress
						Composite origComposite = g2d.getComposite();
						g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
						g2d.drawImage(this.snapshot, 0, 0, null);
						if (at != null) {
							// Render the marquee box at the zoom factor
							g2d.setComposite(origComposite);
							g2d.setTransform(at);
							g2d.setStroke(ShapeGeometry.thinStroke());
							g2d.setColor(Color.BLACK);
							g2d.drawRect((int) (this.focusX * progress), (int) (this.focusY * progress),
									(int) (imageWidth * (1.0f - progress)), (int) (imageHeight * (1.0f - progress)));
						}
					} finally {
						g2d.dispose();
					}
				}
			}
			// Draw the messages if we actually have any...
			synchronized (this.entries) {
				if (this.entries.isEmpty())
					return;
			}
		}

		// Default behavior to render the disabled overlay effect
		super.paintOverlay(g);

		OverlayEntry entry;
		int buttonWidth;
		int buttonHeight;

		synchronized (this.entries) {
			if (this.entries.isEmpty()) {
				return;
			}
			entry = firstEntry();
			JButton button = refreshButton();
			buttonWidth = button != null ? button.getWidth() : 0;
			buttonHeight = button != null ? button.getHeight() : 0;
		}

		// Compute size of strings
		int width = getWidth();
		int height = getHeight();

		Graphics2D g2d = (Graphics2D) g.create();
		try {
			g2d.setRenderingHints(renderHints);
			// Adjust the font display
			g2d.setFont(ShapeGeometry.messageFont());
			Rectangle2D bounds = g2d.getFont().getStringBounds(entry.message, ShapeGeometry.fontRenderContext.get());
			int xleft = (int) ((width - bounds.getWidth()) / 2.0);
			// the message should not overlap the button
			int left = Math.min(xleft, (width - buttonWidth) / 2);
			// With a button, the text sits 10px above it; otherwise it is vertically centered.
			int ytop = buttonHeight > 0 ? (height - buttonHeight) / 2 - 10 - (int) bounds.getHeight()
					: (int) ((height - bounds.getHeight()) / 2.0);
			RoundRectangle2D.Double rr = ShapeGeometry.roundRect.get();
			// Adds 10px padding on every side and 10px between the text and the button.
			rr.setRoundRect(left - 10, ytop - 10, Math.max(bounds.getWidth(), buttonWidth) + 20,
					bounds.getHeight() + (buttonHeight > 0 ? buttonHeight + 10 : 0) + 20, 20, 20);
			g2d.setColor(overlayColor);
			g2d.fill(rr);
			g2d.setColor(Color.BLACK);
			// Put the first message in the center of the component
			g2d.drawString(entry.message, xleft, ytop + g2d.getFontMetrics().getAscent());
		} finally {
			g2d.dispose();
		}
	}

	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		refreshButton();
	}

	/**
	 * Get the first entry in the list
	 */
	private OverlayEntry firstEntry() {
		return entries.values().iterator().next();
	}

	/**
	 * Modify existing message for given category
	 * 
	 * @param category    Object used to identify a message entry
	 * @param new_message new message to display in the entry in lieu of existing
	 *                    value
	 */
	public final void updateEntryMessage(Object category, String new_message) {
		synchronized (entries) {
			OverlayEntry old_e;
			if ((old_e = entries.get(category)) == null) {
				return;
			}
			// The title and task are kept, and because put does not change insertion order the
			// entry keeps its place.
			entries.put(category, old_e.withMessage(new_message));
		}

		repaint();
		refreshButton();
	}

	/**
	 * Fade and zoom the given snapshot over this overlay for the given duration in
	 * milliseconds.
	 */
	public final void showSnapshot(BufferedImage snapshot, int snapshotX, int snapshotY, double focusX, double focusY,
			long duration) {
		// Animations shorter than minFrameDuration, or requested while the overlay is busy, are
		// ignored.
		if (duration < minFrameDuration || isBusy()) {
			// Too short, or the overlay is already busy.
			return;
		}

		// Indicate that the overlay needs to be shown
		busy = true;

		this.snapshot = snapshot;
		this.snapshotX = snapshotX;
		this.snapshotY = snapshotY;
		this.focusX = focusX;
		this.focusY = focusY;

		// Start the animation
		final long current = System.currentTimeMillis();
		this.duration = duration;
		this.endTime = current + this.duration;

		final Timer timer = new Timer(40, null);
		timer.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent evt) {
				long current = System.currentTimeMillis();
				// Ticks every 40ms, repainting each time; after endTime the animation state is
				// reset.
				if (current > endTime) {
					timer.stop();
					boolean stop_overlay;
					synchronized (entries) {
						stop_overlay = entries.isEmpty();
					}
					// The overlay stays active if entries arrived during the animation.
					if (stop_overlay) {
						// This is the end of animation...
						BusyOverlay.super.deactivate();
					}
					BusyOverlay.this.duration = -1;
					BusyOverlay.this.snapshot = null;
					if (stop_overlay) {
						busy = false;
					}
				}
				repaint();
			}

		});
		timer.setRepeats(true);
		super.activate();
		timer.start();
	}

	@Override
	public final boolean isBusy() {
		return busy || super.isBusy();
	}
}
