package com.xj.anylogic.tests.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The model view of a root: its elements drawn as icons, a pending event marked. */
class ModelViewTest {

	private static BufferedImage modelView(WindowModel.Root root) {
		final BufferedImage image = new BufferedImage(300, 80, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 80);
		root.drawModel(null, g, false);
		g.dispose();
		return image;
	}

	@Test
	void modelElementsAreDrawnAsIcons() {
		final BufferedImage image = modelView(new WindowModel.Root(WindowModel.experiment(false).getEngine()));
		// event, parameter, stock, plain variable, collection: 30 x 30 icons 60 apart, each named
		// below or to the right
		for (int x0 = 10; x0 < 300; x0 += 60) {
			int ink = 0, label = 0;
			// The scan stops 2 pixels short of the next icon, at x0 + 58.
			for (int x = x0; x < Math.min(300, x0 + 58); x++)
				for (int y = 10; y < 80; y++)
					if (image.getRGB(x, y) != -1) {
						if (x < x0 + 30 && y < 40)
							ink++;
						else
							label++;
					}
			assertTrue(ink > 30, "icon at " + x0);
			assertTrue(label > 0, "name of the icon at " + x0);
		}
	}

	@Test
	void aPendingEventIsMarked() {
		final WindowModel.Exp experiment = WindowModel.experiment(false);
		final WindowModel.Root idle = new WindowModel.Root(experiment.getEngine());
		// (18, 30) lies inside the event icon drawn at (10, 10, 30, 30). It is white while the
		// tick of an unstarted root has nothing pending.
		assertEquals(0xFFFFFF, modelView(idle).getRGB(18, 30) & 0xFFFFFF);
		final WindowModel.Root started = WindowModel.start(experiment);
		// start schedules the tick at time 1, so its rest is finite.
		assertTrue(started.tick.getRest() < Double.POSITIVE_INFINITY);
		assertNotEquals(0xFFFFFF, modelView(started).getRGB(18, 30) & 0xFFFFFF);
	}
}
