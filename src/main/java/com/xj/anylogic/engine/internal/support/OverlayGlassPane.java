package com.xj.anylogic.engine.internal.support;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Glass pane (see {@link javax.swing.RootPaneContainer#setGlassPane}) that, while active, covers
 * the window with a veil, shows the wait cursor and keeps mouse and keyboard input from the
 * components beneath. Subclasses paint their content in {@link #paintOverlay(Graphics)}.
 */
public abstract class OverlayGlassPane extends JComponent {

	private static final long serialVersionUID = -2419735208664573175L;

	/**
	 * Colour of the "disabled" veil painted by the default paintOverlay.
	 */
	private static final Color VEIL_COLOR = new Color(128, 128, 128, 64);

	private boolean active = false;

	protected OverlayGlassPane() {
		super();
		setOpaque(false);
		setVisible(false);
		// Any listener makes the visible glass pane the target of the events, so they never reach
		// the components beneath.
		final InputBlocker blocker = new InputBlocker();
		addMouseListener(blocker);
		addMouseMotionListener(blocker);
		addMouseWheelListener(blocker);
		addKeyListener(blocker);
		setFocusTraversalKeysEnabled(false);
	}

	/**
	 * Shows the overlay and blocks input to the window. Does nothing if already active.
	 */
	public void activate() {
		if (this.active) {
			return;
		}
		this.active = true;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setVisible(true);
		setFocusable(true);
		requestFocusInWindow();
		repaint();
	}

	/**
	 * Hides the overlay and gives input back to the window. Does nothing if not active.
	 */
	public void deactivate() {
		if (!this.active) {
			return;
		}
		this.active = false;
		setFocusable(false);
		setVisible(false);
		setCursor(null);
		repaint();
	}

	/**
	 * True while the overlay is active.
	 */
	public boolean isBusy() {
		return this.active;
	}

	/**
	 * Paints the overlay content; the default paints a translucent veil over the whole pane.
	 */
	public void paintOverlay(Graphics g) {
		g.setColor(VEIL_COLOR);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (this.active) {
			paintOverlay(g);
		}
	}

	/**
	 * Consumes all mouse and key events that reach the pane.
	 */
	private static final class InputBlocker extends MouseAdapter implements KeyListener, Serializable {

		private static final long serialVersionUID = 5210946731985528031L;

		@Override
		public final void mousePressed(MouseEvent e) {
			e.consume();
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			e.consume();
		}

		@Override
		public final void mouseClicked(MouseEvent e) {
			e.consume();
		}

		@Override
		public final void keyTyped(KeyEvent e) {
			e.consume();
		}

		@Override
		public final void keyPressed(KeyEvent e) {
			e.consume();
		}

		@Override
		public final void keyReleased(KeyEvent e) {
			e.consume();
		}

	}

}
