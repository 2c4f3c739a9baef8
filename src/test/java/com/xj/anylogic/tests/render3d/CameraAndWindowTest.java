package com.xj.anylogic.tests.render3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.internal.render.ComponentEvent;
import com.xj.anylogic.engine.internal.render.ComponentEvent.ComponentEventType;
import com.xj.anylogic.engine.internal.render.ModifierElement;
import com.xj.anylogic.engine.internal.render.ValueCommand;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeWindow3D;

class CameraAndWindowTest {

	private static List<ComponentEventType> events(final Scene s) {
		// The tests below expect each frame's list to hold only that frame's events.
		return s.sent(ComponentEvent.class, c -> true).stream().map(c -> c.type).toList();
	}

	@Test
	void cameraIsComposedThroughItsGroupsAndCopied() {
		try (Scene s = new Scene(true)) {
			final Shape3DGroup g = new Shape3DGroup(s.agent, true, 100, 50, 10, Math.PI / 2);
			final Camera3D camera = new Camera3D(0, 300, 300, Math.PI / 4, 0);
			g.add(camera);
			s.top.add(g);
			final ShapeWindow3D window = new ShapeWindow3D(s.agent, true, 0, 0, 200, 150, ShapeWindow3D.NAVIGATION_FULL);
			s.top.add(window);
			window.setCamera(camera, true);

			s.frame();
			// (0, 300) turned a quarter about the group's origin at (100, 50), lifted by 10; the view turns with it
			assertEquals("Camera:-200,50,310,45,90", window.createCamera().toString());

			final Camera3D copy = camera.clone();
			assertEquals(camera, copy);
			// Copying the group copies the camera: equal but a different object.
			final Object copied = g.clone().getShapes().get(0);
			assertNotSame(camera, copied);
			assertEquals(camera, copied);
		}
	}

	@Test
	void windowIsCreatedResizedAndDestroyed() {
		try (Scene s = new Scene(true)) {
			final ShapeWindow3D window = new ShapeWindow3D(s.agent, true, 10, 20, 200, 150, ShapeWindow3D.NAVIGATION_FULL);
			s.top.add(window);

			s.frame();
			// The first frame sizes the window and then creates it, in that order.
			assertEquals(List.of(ComponentEventType.RESIZE, ComponentEventType.CREATE), events(s));
			assertEquals(ShapeWindow3D.NAVIGATION_FULL, s.sent(ValueCommand.class, c -> c.getOwner() == window).get(0).value);
			assertSame(s.panel(), window.getJComponent().getParent());
			assertSame(window.getJComponent(), ((ModifierElement) window.get3DElement_xjal()).getComponent().getParent());
			assertEquals("Camera:0,300,300,45,0", window.createCamera().toString());

			// Zoom 2 doubles the width, 200 to 400, and only resizes.
			s.panel().setZoomLevel(2, true);
			s.frame();
			assertEquals(List.of(ComponentEventType.RESIZE), events(s));
			assertEquals(400, window.getJComponent().getWidth());

			// Hiding destroys the 3D element and detaches the component.
			window.setVisible(false);
			s.frame();
			assertEquals(List.of(ComponentEventType.DESTROY), events(s));
			assertNull(window.get3DElement_xjal());
			assertNull(window.getJComponent().getParent());
		}
	}

	/**
	 * Counts pixels in the window's area, x 10..309 and y 20..169, with red > 200, green 101..229
	 * and blue < 60.
	 */
	private static int orangePixels(final boolean withRenderer) {
		try (Scene s = new Scene(withRenderer)) {
			s.top.add(new ShapeWindow3D(s.agent, true, 10, 20, 300, 150, ShapeWindow3D.NAVIGATION_FULL));
			final BufferedImage frame = s.frame();
			int n = 0;
			for (int x = 10; x < 310; x++)
				for (int y = 20; y < 170; y++) {
					final int rgb = frame.getRGB(x, y);
					if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) > 100 && (rgb >> 8 & 0xff) < 230 && (rgb & 0xff) < 60)
						n++;
				}
			return n;
		}
	}

	@Test
	void windowShowsItsPlaceholderWhenNoRendererIsInstalled() {
		// Only without a renderer does the placeholder paint such pixels.
		assertTrue(orangePixels(false) > 0, "no 'unavailable' line");
		assertEquals(0, orangePixels(true));
	}
}
