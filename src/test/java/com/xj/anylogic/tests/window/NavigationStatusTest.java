package com.xj.anylogic.tests.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.StatusBar;
import com.xj.anylogic.engine.presentation.ViewArea;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * Navigation to view areas, the status bar's texts and the status bar's section menu.
 */
class NavigationStatusTest {

	/** A root showing a red 10 x 10 square at (50, 50). */
	private static WindowModel.Root squareRoot(WindowModel.Exp experiment) {
		final WindowModel.Root root = WindowModel.start(experiment);
		// The square becomes persistent shape 0 and replaces the index-built view.
		root.shapes = new ShapeRectangle(false, 50, 50, 0, (Color) null, Color.RED, 10, 10, 1, 0);
		return root;
	}

	private static int pixel(Panel panel, int x, int y) throws Exception {
		final BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The paint runs on the event dispatch thread. Only the low 24 bits are compared, because
		// alpha is dropped.
		WindowModel.onEdt(() -> panel.paint(image.getGraphics()));
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	private static AbstractButton item(Component[] items, String text) {
		for (Component c : items)
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		throw new AssertionError(text);
	}

	@Test
	void showAreaCommandNavigatesToTheChosenViewArea() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(false);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		final WindowModel.Root root = squareRoot(experiment);
		root.area = new ViewArea(root, "Detail", 50, 50, ViewArea.TOP_LEFT, ViewArea.SPECIFIED_ZOOM, 2, 100, 100);
		window.setPresentable(root);
		window.start();
		final Panel panel = window.getPanel();
		// ShowArea opens a popup of the root's view areas. It is read in a second task, after the
		// first has shown it.
		WindowModel.onEdt(() -> window.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "ShowArea")));
		WindowModel.onEdt(() -> {
			final JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			item(popup.getComponents(), "Detail").doClick();
		});
		// The empty task lets any work queued by the click finish before the zoom is read.
		WindowModel.onEdt(() -> { });
		assertEquals(2.0, panel.getZoom());
		// the area's top left corner (50, 50) is at the panel's, twice as large
		assertEquals(0xFF0000, pixel(panel, 19, 19));
		// At zoom 2 the square's 10 pixels span panel pixels 0..20, so (21, 21) lies past its
		// edge.
		assertEquals(0xFFFFFF, pixel(panel, 21, 21));
		WindowModel.onEdt(() -> { });
		assertTrue(window.errors.isEmpty(), window.errors.toString());
		window.close();
	}

	@Test
	void viewAreaSwitchesTheShownObjectAndAppliesItsScaling() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(false);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		final WindowModel.Root root = squareRoot(experiment);
		final Panel panel = window.getPanel();
		WindowModel.onEdt(() -> panel.setSize(400, 300));
		// Before any navigation the panel shows the experiment.
		assertSame(experiment, panel.getPresentable());

		// shrink to fit: a 100 x 100 area would fit 3 times, shrinking keeps zoom 1; centred
		WindowModel.onEdt(new ViewArea(root, "All", 0, 0, ViewArea.CENTER, ViewArea.SHRINK_TO_FIT, 1, 100, 100)::navigateTo);
		assertSame(root, panel.getPresentable());
		assertEquals(1.0, panel.getZoom());
		// The centre (50, 50) of the 100 x 100 area lands at the panel's centre (200, 150), so the
		// square covers 200..210 by 150..160.
		assertEquals(0xFF0000, pixel(panel, 205, 155));

		// Each case is { scaling, zoom given, zoom expected } on a 400 x 300 panel. Fit gives
		// min(4, 3) = 3 and width gives 4. A height of 100 needs no shrinking, so 1 stays. A
		// specified 50 is expected to end at 10.
		final double[][] cases = { { ViewArea.ZOOM_TO_FIT, 1, 3 }, { ViewArea.ZOOM_TO_WIDTH, 1, 4 }, { ViewArea.SPECIFIED_ZOOM, 50, 10 },
				{ ViewArea.SHRINK_TO_HEIGHT, 1, 1 } };
		for (double[] c : cases) {
			WindowModel.onEdt(new ViewArea(root, "", 0, 0, ViewArea.TOP_LEFT, (int) c[0], c[1], 100, 100)::navigateTo);
			assertEquals(c[2], panel.getZoom(), "scaling " + (int) c[0]);
		}
		window.close();
	}

	private static String text(StatusBar bar, String label) throws ReflectiveOperationException {
		return ((JLabel) WindowModel.field(bar, label)).getText();
	}

	private static void update(StatusBar bar) throws Exception {
		// updateStatus is private, so it is called by reflection, with true, on the event dispatch
		// thread.
		final Method update = StatusBar.class.getDeclaredMethod("updateStatus", boolean.class);
		update.setAccessible(true);
		WindowModel.onEdt(() -> {
			try {
				update.invoke(bar, true);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void statusBarShowsTheEngineStateTimeAndStep() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(false);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		final StatusBar bar = window.statusBar();
		final Engine engine = experiment.getEngine();
		update(bar);
		assertEquals(Messages.STATUS_TEXT_IDLE, text(bar, "statusLabel"));
		// Before the engine starts, time and step both show "-".
		assertEquals("-", text(bar, "timeLabel"));
		assertEquals("-", text(bar, "stepLabel"));

		final WindowModel.Root root = WindowModel.start(experiment);
		// The tick fires at 1 and 2, so the time is 2 once count reaches 2.
		while (root.count < 2)
			EngineTestSupport.step(engine);
		update(bar);
		assertEquals("2", text(bar, "timeLabel"));
		assertEquals(engine.getStep() + " [" + engine.getEventCount() + "]", text(bar, "stepLabel"));

		// The state is written by reflection so that each state's text is shown without driving
		// the engine into that state.
		final Field state = Engine.class.getDeclaredField("state");
		state.setAccessible(true);
		final int[] states = { Engine.PAUSED, Engine.RUNNING, Engine.FINISHED, Engine.ERROR, Engine.PLEASE_WAIT };
		final String[] texts = { Messages.STATUS_TEXT_PAUSED, Messages.STATUS_TEXT_RUNNING, Messages.STATUS_TEXT_FINISHED,
				Messages.STATUS_TEXT_ERROR, Messages.STATUS_TEXT_PLEASE_WAIT };
		for (int i = 0; i < states.length; i++) {
			state.setInt(engine, states[i]);
			update(bar);
			assertEquals(texts[i], text(bar, "statusLabel"));
		}
		state.setInt(engine, Engine.PAUSED);

		final Field used = StatusBar.class.getDeclaredField("memoryUsed");
		used.setAccessible(true);
		// 3 << 19 = 1,572,864 bytes, shown rounded up as 2.
		used.setLong(bar, 3 << 19); // 1.5 MB
		update(bar);
		assertTrue(((JProgressBar) WindowModel.field(bar, "memoryBar")).getString().startsWith("2 of "));
		window.close();
	}

	@Test
	void customisingMenuShowsAndHidesSections() throws Exception {
		final WindowModel.Window window = new WindowModel.Window(WindowModel.experiment(false));
		final StatusBar bar = window.statusBar();
		final JLabel time = (JLabel) WindowModel.field(bar, "timeLabel"), memory = (JLabel) WindowModel.field(bar, "memoryTitle");
		// By default the time section is hidden and the memory section shown.
		assertFalse(time.isVisible());
		assertTrue(memory.isVisible());
		window.start();
		// Each click on a section's item toggles that section's visibility.
		WindowModel.onEdt(() -> window.actionPerformed(new ActionEvent(bar, ActionEvent.ACTION_PERFORMED, "CustomizeStatusBar")));
		final Component[] items = ((JPopupMenu) WindowModel.field(bar, "sectionMenu")).getComponents();
		WindowModel.onEdt(() -> {
			item(items, Messages.MENU_TIME).doClick();
			item(items, Messages.MENU_MEMORY).doClick();
		});
		assertTrue(time.isVisible());
		assertFalse(memory.isVisible());
		window.close();
	}
}
