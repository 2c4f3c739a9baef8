package com.xj.anylogic.tests.render3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.internal.render.ColorNode;
import com.xj.anylogic.engine.internal.render.PaintCommand;
import com.xj.anylogic.engine.presentation.Configuration3D;
import com.xj.anylogic.engine.presentation.Texture;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

class SceneAndTextureTest {

	@Test
	void sceneColoursAreSentWhenTheyChange() {
		try (Scene s = new Scene(true)) {
			final Configuration3D config = s.top.getConfiguration3D();
			s.frame();
			final PaintCommand first = s.sent(PaintCommand.class, c -> true).get(0);
			// The first frame sends the scene colours once: a grid paint with neither fill nor
			// stroke, and the gray background.
			assertEquals(java.util.Arrays.asList(null, null), java.util.Arrays.asList(first.fill, first.stroke), "grid hidden");
			assertEquals(Color.gray, s.sent(ColorNode.class, c -> true).get(0).color);
			s.frame();
			// An unchanged scene sends neither command again.
			assertEquals(List.of(), s.sent(PaintCommand.class, c -> true));
			assertEquals(List.of(), s.sent(ColorNode.class, c -> true));

			config.setGridColor(Color.WHITE);
			s.frame();
			final PaintCommand grid = s.sent(PaintCommand.class, c -> true).get(0);
			// The grid paint takes the background colour as its stroke, and the background is not
			// sent again.
			assertEquals(List.of(Color.WHITE, Color.gray, 100f), List.of(grid.fill, grid.stroke, grid.lineWidth));
			assertEquals(List.of(), s.sent(ColorNode.class, c -> true));

			config.setBackgroundColor(Color.BLUE);
			s.frame();
			// A new background recolours the grid stroke and is also sent as a colour node.
			assertEquals(Color.BLUE, s.sent(PaintCommand.class, c -> true).get(0).stroke);
			assertEquals(Color.BLUE, s.sent(ColorNode.class, c -> true).get(0).color);
			assertThrows(IllegalArgumentException.class, () -> config.setBackgroundColor(null));
		}
	}

	/**
	 * Builds a texture through its non-public constructor: no name, the three colours, and only
	 * the second of the four URLs set.
	 */
	private static Texture texture(final Color ambient, final Color diffuse, final Color specular, final URL image) throws Exception {
		final Constructor<Texture> c = Texture.class.getDeclaredConstructor(String.class, Color.class, Color.class, Color.class,
				URL.class, URL.class, URL.class, URL.class, double.class);
		c.setAccessible(true);
		return c.newInstance(null, ambient, diffuse, specular, null, image, null, null, 1.0);
	}

	@Test
	void texturePaintsItsImageOrFallsBackToAColour(@TempDir final Path dir) throws Exception {
		final BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, Color.RED.getRGB());
		image.setRGB(1, 0, Color.BLUE.getRGB());
		final File file = dir.resolve("t.png").toFile();
		ImageIO.write(image, "png", file);

		// the 3D image stands in for the missing 2D one
		final TexturePaint paint = (TexturePaint) texture(null, Color.GREEN, null, file.toURI().toURL()).getPaint_xjal();
		assertEquals(List.of(Color.RED.getRGB(), Color.BLUE.getRGB()),
				List.of(paint.getImage().getRGB(0, 0), paint.getImage().getRGB(1, 0)));
		// The anchor has the image's own size, 2 pixels wide.
		assertEquals(2, paint.getAnchorRect().getWidth());

		// Without an image, the ambient colour wins over the specular one and the specular one is
		// used alone. With no colour at all, the paint is transparent.
		assertEquals(Color.YELLOW, texture(Color.YELLOW, null, Color.CYAN, null).getPaint_xjal());
		assertEquals(Color.CYAN, texture(null, null, Color.CYAN, null).getPaint_xjal());
		assertEquals(UtilitiesColor.transparent, texture(null, null, null, null).getPaint_xjal());
		// no texture images ship with this build: a predefined texture shows its diffuse colour
		assertTrue(UtilitiesColor.grassTexture.getPaint_xjal() instanceof Color);
		assertEquals(UtilitiesColor.grassTexture.getDiffuseColor(), UtilitiesColor.grassTexture.getPaint_xjal());
	}
}
