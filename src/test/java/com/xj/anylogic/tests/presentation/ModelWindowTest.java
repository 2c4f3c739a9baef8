package com.xj.anylogic.tests.presentation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.StatusBar;
import com.xj.anylogic.engine.presentation.ToolBar;

/** The model window of the tiny model, under a (virtual) display. */
class ModelWindowTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own experiment and engine.
	 */
	private final TinyModel.Experiment experiment = new TinyModel.Experiment();
	private final Engine engine = experiment.getEngine();
	private Presentation p;

	/** Opens the window and presses Step: from idle that builds and starts the root, which the window then shows. */
	private TinyModel.Root openAndStep() throws Exception {
		// Swing components are built on the event dispatch thread.
		p = onEdt(() -> new Presentation(experiment));
		p.start();
		// The frame may show after start() returns, so this polls.
		waitFor(() -> p.getFrame().isShowing());
		assertSame(experiment, p.getPanel().getPresentable());
		press(p, "Step");
		// The root is built and shown asynchronously, so wait for both.
		waitFor(() -> engine.getRoot() != null && p.getPanel().getPresentable() == engine.getRoot());
		return (TinyModel.Root) engine.getRoot();
	}

	@AfterEach
	void close() throws Exception {
		if (p != null) {
			p.close();
			// Wait until disposed, so the next test's dialog() and window lookups don't see this
			// window.
			waitFor(() -> !p.getFrame().isDisplayable());
		}
	}

	@Test
	void windowOpensAndTakesToolBarCommandsAndClicks() throws Exception {
		TinyModel.Root root = openAndStep();
		assertSame(p, engine.getPresentation());
		assertEquals(engine.getHeaderText(), p.getFrame().getTitle());
		assertFalse(p.getFrame().getIconImages().isEmpty());
		assertNotEquals(1, p.getMode());
		Panel panel = p.getPanel();
		ToolBar toolBar = onEdt(() -> find(p.getFrame(), ToolBar.class, null));
		StatusBar statusBar = onEdt(() -> find(p.getFrame(), StatusBar.class, null));
		for (Component part : new Component[] { toolBar, panel, statusBar })
			assertTrue(part.isShowing() && part.getWidth() > 0 && part.getHeight() > 0, part.getClass().getSimpleName());
		assertTrue(toolBar.getY() < panel.getY() && panel.getY() < statusBar.getY());
		// (230,170) lies in the red rectangle, shape 2 at (200,150), 60 x 40.
		assertEquals(Color.RED.getRGB(), paint(panel).getRGB(230, 170));

		// zoom in: the point at the panel centre stays, the rest grows 1.5 times
		long frames = panel.getFrameCount();
		press(p, "ZoomIn");
		assertEquals(1.5, panel.getZoom());
		double cx = panel.getWidth() / 2.0, cy = panel.getHeight() / 2.0;
		// Zoom about the centre maps a point p to c + (p - c)·1.5.
		int sx = (int) Math.round(cx + (230 - cx) * 1.5), sy = (int) Math.round(cy + (170 - cy) * 1.5);
		BufferedImage frame = paint(panel);
		assertTrue(panel.getFrameCount() > frames);
		assertEquals(Color.RED.getRGB(), frame.getRGB(sx, sy));
		// The Go button, 100 x 30, scales with the zoom to 150 x 45.
		assertEquals(new Dimension(150, 45), onEdt(() -> find(panel, JButton.class, null)).getSize());

		// a click on the panel reaches the shape under it, in model coordinates
		onEdt(() -> {
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, sx, sy, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals(1, root.clicks.size());
		assertTrue(root.clicks.get(0).startsWith("2/0 "));
		// substring(4) drops "2/0 ". Local is the click minus the rectangle's corner: 230-200 =
		// 30, 170-150 = 20; tolerance 1 covers the rounding of sx, sy.
		String[] local = root.clicks.get(0).substring(4).split(",");
		assertEquals(30, Double.parseDouble(local[0]), 1);
		assertEquals(20, Double.parseDouble(local[1]), 1);
		assertNull(dialogText());

		// stepping a started model needs the licence, which is refused: the window says so
		press(p, "Step");
		waitFor(() -> dialogText() != null);
		assertTrue(dialogText().contains(Messages.LICENSE_CHECK_FAILED), dialogText());
		onEdt(() -> { dialog().dispose(); return null; });
		// The refused step leaves the step count at 0.
		assertEquals(0, engine.getStep());

		// back to the experiment: the root's controls leave the panel with the next frame
		press(p, "LevelTop");
		assertSame(experiment, panel.getPresentable());
		// The controls leave only when a frame is painted.
		paint(panel);
		assertEquals(0, panel.getComponentCount());
	}

	@Test
	void controlChangesReachTheModelThroughTheActionQueue() throws Exception {
		TinyModel.Root root = openAndStep();
		Panel panel = p.getPanel();
		paint(panel);
		JButton button = onEdt(() -> find(panel, JButton.class, null));
		assertEquals("Go", button.getText());
		// Shape 1's row in TinyModel's BOUNDS.
		assertEquals(new Rectangle(20, 20, 100, 30), button.getBounds());

		// the button's action, then the values picked in the other controls, run in order on the queue
		onEdt(() -> { button.doClick(); return null; });
		// Waiting for the first action keeps the button's entry ahead of the others in the
		// asserted order.
		waitFor(() -> !root.actions.isEmpty());
		onEdt(() -> { find(panel, JRadioButton.class, "fast").doClick(); find(panel, JSlider.class, null).setValue(75); return null; });
		waitFor(() -> root.actions.size() == 3);
		String queue = " " + Messages.actionQueueName;
		// Radio "fast" is choice 1. Slider value 75 arrives as 0.75 of the 0..1 range. Each entry
		// ends with the name of the thread that ran it.
		assertEquals(List.of("1/0" + queue, "3/0=1" + queue, "4/0=0.75" + queue), root.actions);

		// a failing action is reported in an error dialog
		root.failure = "out of stock";
		onEdt(() -> { button.doClick(); return null; });
		waitFor(() -> dialogText() != null);
		assertTrue(dialogText().contains("out of stock"), dialogText());
		onEdt(() -> { dialog().dispose(); return null; });
	}

	/**
	 * Presses the enabled tool bar button with this action command, failing if there is none.
	 */
	private static void press(Presentation p, String command) throws Exception {
		AbstractButton button = onEdt(() -> {
			for (AbstractButton b : findAll(find(p.getFrame(), ToolBar.class, null)))
				if (command.equals(b.getActionCommand()) && b.isEnabled())
					return b;
			return null;
		});
		assertNotNull(button, command);
		onEdt(() -> { button.doClick(); return null; });
		// invokeAndWait queues behind the events the click posted, so they have run when this
		// returns.
		onEdt(() -> null);
	}

	/**
	 * Paints into an off-screen image the panel's size, on the event dispatch thread.
	 */
	private static BufferedImage paint(Panel panel) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			panel.paint(g);
			g.dispose();
			return image;
		});
	}

	/**
	 * All buttons in the tree, depth first, nested ones included.
	 */
	private static List<AbstractButton> findAll(Container c) {
		List<AbstractButton> all = new java.util.ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton)
				all.add((AbstractButton) child);
			if (child instanceof Container)
				all.addAll(findAll((Container) child));
		}
		return all;
	}

	/** The first component of the type (with the text, if given) in the container's tree. */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// A text may only be given when type is a button type, since the cast is to
			// AbstractButton.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The text of all text components in tree order, joined without separators.
	 */
	private static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents())
			sb.append(child instanceof JTextComponent ? ((JTextComponent) child).getText()
					: child instanceof Container ? text((Container) child) : "");
		return sb.toString();
	}

	/** The dialog showing, or null (on the event dispatch thread). */
	private static JDialog dialog() {
		// getWindows also returns windows already disposed, hence the isShowing check.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	/**
	 * The title and text of the showing dialog, or null when there is none.
	 */
	private static String dialogText() throws Exception {
		return onEdt(() -> dialog() == null ? null : dialog().getTitle() + ": " + text(dialog()));
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		// Run directly when already on the event dispatch thread; invokeAndWait throws if called
		// from it.
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				// Checked exceptions can't leave the Runnable, so they are carried out and
				// rethrown on the caller's thread.
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 s. On timeout the message carries any dialog's text,
		// which usually says why.
		long end = System.currentTimeMillis() + 10000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out; dialog: " + dialogText());
			Thread.sleep(20);
		}
	}
}
