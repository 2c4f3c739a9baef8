package com.xj.anylogic.tests.window;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.ShapeComboBox;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeFileChooser;
import com.xj.anylogic.engine.presentation.ShapeListBox;
import com.xj.anylogic.engine.presentation.ShapeProgressBar;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

/**
 * The controls behind the edition flags: with an edition a user's change reaches the model through
 * the action queue and the progress bar follows the model; under the default edition each of them
 * but the list box is refused when it is made, and so is the index-built CAD drawing.
 */
class GatedControlsTest {

	private static final Font FONT = new Font("Dialog", Font.PLAIN, 11);
	private static final String[] ITEMS = { "low", "mid", "high" };

	private static ShapeComboBox combo(WindowModel.Root root) {
		// The selection is made on the event dispatch thread as a user's would be, but the
		// control's action runs later on the model action queue, so awaitActions must come before
		// root.choice is read.
		return new ShapeComboBox(root, true, 0, 0, 100, 20, UtilitiesColor.CONTROL_DEFAULT, UtilitiesColor.CONTROL_DEFAULT, FONT, ITEMS, false,
				ShapeControl.TYPE_STRING);
	}

	private static ShapeListBox list(WindowModel.Root root) {
		return new ShapeListBox(root, true, 0, 30, 100, 60, UtilitiesColor.CONTROL_DEFAULT, UtilitiesColor.CONTROL_DEFAULT, FONT, ITEMS, true);
	}

	/** Paints a frame of the panel, which places (and first creates) the index-built progress bar. */
	private static void drawFrame(WindowModel.Window window) throws Exception {
		WindowModel.onEdt(() -> {
			final Graphics2D g = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
			window.getPanel().setSize(400, 100);
			window.getPanel().paint(g);
			g.dispose();
		});
	}

	@Test
	void controlsChangeTheModelWithAnEdition() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(true);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		final WindowModel.Root root = WindowModel.start(experiment);

		final ShapeComboBox combo = combo(root);
		WindowModel.onEdt(() -> ((JComboBox<?>) combo.getJComponent()).setSelectedItem("high"));
		WindowModel.awaitActions(experiment);
		assertEquals("high", root.choice);

		final ShapeListBox list = list(root);
		// The JList is the view of the scroll pane's viewport. Selecting indices 0 and 2 gives
		// picks { "low", "high" } and choice "low", the first of them.
		WindowModel.onEdt(() -> ((JList<?>) ((JScrollPane) list.getJComponent()).getViewport().getView()).setSelectedIndices(new int[] { 0, 2 }));
		WindowModel.awaitActions(experiment);
		assertEquals("low", root.choice);
		assertArrayEquals(new String[] { "low", "high" }, root.picks);

		window.setPresentable(root);
		drawFrame(window);
		// Shape 1 is the progress bar the root builds by index, and it exists only after the first
		// frame, so it is looked up after drawFrame.
		final ShapeProgressBar bar = (ShapeProgressBar) root.getShapeControl(1);
		// 40 is Root.level's starting value, which getShapeControlDefaultValueDouble hands to the
		// bar.
		assertEquals(40.0, bar.getValue());
		root.level = 75;
		drawFrame(window);
		assertEquals(75.0, bar.getValue(), "each frame shows the model's value");
		// 75 within the range 0..100 is 75 percent.
		assertEquals(75, bar.getPercent());
		// An empty task on the event dispatch thread lets work queued by the paints finish before
		// window.errors is checked.
		WindowModel.onEdt(() -> { });
		assertTrue(window.errors.isEmpty(), window.errors.toString());
		window.close();
	}

	@Test
	void controlsAreRefusedUnderTheDefaultEdition() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(false);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		final WindowModel.Root root = WindowModel.start(experiment);
		// In this root shape 1 is a CAD drawing with no layer names or colours, so drawing the
		// view reaches the CAD shape's creation.
		final WindowModel.Root cad = new WindowModel.Root(experiment.getEngine()) {
			@Override
			public int getShapeType(int index) {
				return index == 1 ? SHAPE_CAD : SHAPE_GROUP;
			}

			@Override
			public String getShapePackagePrefix(int index) {
				return "";
			}

			@Override
			public String getShapeCADFileName(int index, int replica) {
				return "plan.cad";
			}

			@Override
			public String[] getShapeCADVisibleLayerNames(int index, int replica) {
				return null;
			}

			@Override
			public Color[] getShapeCADCustomLayerColors(int index, int replica) {
				return null;
			}

			@Override
			public int getShapeCADDrawingAttributes(int index, int replica) {
				return 0;
			}
		};
		final Executable[] makers = { () -> combo(root),
				() -> new ShapeFileChooser(root, true, 0, 0, 100, 20, UtilitiesColor.CONTROL_DEFAULT, UtilitiesColor.CONTROL_DEFAULT, FONT, "Open", 0,
						new String[][] { { "Text", "txt" } }),
				() -> new ShapeProgressBar(root, true, 0, 0, 100, 20, UtilitiesColor.CONTROL_DEFAULT, false, 0, 100),
				() -> root.drawPresentation(window.getPanel(), new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), false),
				() -> cad.drawPresentation(window.getPanel(), new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), false) };
		// These names pair with makers one for one, in the same order.
		final String[] names = { "ShapeComboBox", "ShapeFileChooser", "ShapeProgressBar", "ShapeProgressBar", "ShapeCAD" };
		for (int i = 0; i < makers.length; i++)
			assertEquals(String.format(Messages.SHAPE_UNAVAILABLE, names[i]), assertThrows(RuntimeException.class, makers[i]).getMessage());
		assertDoesNotThrow(() -> list(root), "the list box follows the edition's mode, which is 2 under the default flags");
		window.close();
	}
}
