package com.xj.anylogic.tests.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.internal.presentation.CadReader;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeCAD;
import com.xj.anylogic.engine.presentation.ShapeImage;

class CadImageTest {

	private static final String[] LAYERS = { "walls", "doors" };

	@TempDir
	Path dir;

	/** A drawing 100 x 100: layer walls fills the left half red, layer doors the right half blue. */
	private static byte[] plan(int version, int extraCommand) throws Exception {
		final Field header = CadReader.class.getDeclaredField("CAD_HEADER");
		header.setAccessible(true);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// The header is read from CadReader itself, so this file follows any change to it.
		out.writeUTF(header.get(null) + "1");
		// Version 1 is accepted; cadReaderRejectsMalformedFiles shows that 2 is refused.
		out.writeInt(version);
		// Bounds of the drawing, from (0, 0) to (100, 100).
		for (double bound : new double[] { 0, 0, 100, 100 })
			out.writeDouble(bound);
		layer(out, "walls", 0xFFFF0000, 0);
		layer(out, "doors", 0xFF0000FF, 50);
		// A nonzero extraCommand is written just before the closing byte, to build malformed
		// files.
		if (extraCommand != 0)
			out.writeByte(extraCommand);
		out.writeByte(75);
		return bytes.toByteArray();
	}

	/**
	 * Writes one layer: its name, its ARGB colour, and a 50-wide rectangle from x = left over the
	 * full height 0..100.
	 */
	private static void layer(DataOutputStream out, String name, int argb, float left) throws IOException {
		out.writeByte(65);
		out.writeUTF(name);
		out.writeInt(1);
		out.writeByte(66);
		out.writeInt(argb);
		out.writeByte(69);
		out.writeInt(5);
		// Corners in order: (left, 0), (left + 50, 0), (left + 50, 100), (left, 100).
		final float[] xs = { left, left + 50, left + 50, left }, ys = { 0, 0, 100, 100 };
		for (int i = 0; i < 4; i++) {
			out.writeByte(i == 0 ? 70 : 71);
			out.writeFloat(xs[i]);
			out.writeFloat(ys[i]);
		}
		out.writeByte(74);
	}

	/**
	 * Draws the shape over a black square, so untouched pixels read 0x000000.
	 */
	private static BufferedImage draw(Shape shape, int size) {
		final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, size, size);
		shape.draw(null, g, g.getTransform(), false);
		g.dispose();
		return image;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		// Alpha is masked off so results compare with plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	private static Engine engine(boolean edition) {
		final Engine engine = new Engine();
		// ShapeCAD is refused unless the engine holds this edition value.
		if (edition)
			engine.setVMethods(WindowModel.edition());
		return engine;
	}

	@Test
	void cadDrawingShowsItsLayersWithOneHiddenAndOneRecoloured() throws Exception {
		Files.write(dir.resolve("plan.cad"), plan(1, 0));
		// No custom layer colours at first: both entries are null.
		final ShapeCAD cad = new ShapeCAD(new WindowModel.Root(engine(true)), false, 0, 0, 100, 100, dir.toString(), "plan.cad", 0,
				Color.WHITE, LAYERS, new Color[2], 0);
		BufferedImage image = draw(cad, 100);
		// The left half comes from the walls layer, the right half from doors.
		assertEquals(0xFF0000, rgb(image, 25, 50));
		assertEquals(0x0000FF, rgb(image, 75, 50));

		cad.setLayerVisible("doors", false);
		cad.setCustomLayerColor("walls", Color.GREEN);
		image = draw(cad, 100);
		// The custom colour replaces the layer's own red.
		assertEquals(0x00FF00, rgb(image, 25, 50));
		assertEquals(0xFFFFFF, rgb(image, 75, 50), "the hidden layer leaves the background");
	}

	@Test
	void cadShapeIsRefusedUnderTheDefaultEditionAndNamesUnknownLayers() throws Exception {
		final WindowModel.Root root = new WindowModel.Root(engine(false));
		final RuntimeException refused = assertThrows(RuntimeException.class, () -> new ShapeCAD(root, false, 0, 0, 100, 100,
				dir.toString(), "plan.cad", 0, Color.WHITE, LAYERS, new Color[2], 0));
		assertEquals(String.format(Messages.SHAPE_UNAVAILABLE, "ShapeCAD"), refused.getMessage());

		final ShapeCAD cad = new ShapeCAD(new WindowModel.Root(engine(true)), false, 0, 0, 100, 100, dir.toString(), "plan.cad", 0,
				Color.WHITE, LAYERS, new Color[2], 0);
		assertEquals(String.format(Messages.LAYER_NOT_FOUND, "roof"),
				assertThrows(RuntimeException.class, () -> cad.setLayerVisible("roof", true)).getMessage());
	}

	@Test
	void cadReaderRejectsMalformedFiles() throws Exception {
		final byte[] wrongHeader = plan(1, 0);
		// writeUTF puts a two-byte length first, so index 2 is the header's first character.
		wrongHeader[2] ^= 1;
		// Also refused: version 2, and an extra command byte (0x50 or 69) before the end.
		for (byte[] bad : new byte[][] { wrongHeader, plan(2, 0), plan(1, 0x50), plan(1, 69) })
			assertThrows(RuntimeException.class, () -> CadReader.readCad(new ByteArrayInputStream(bad)));
	}

	@Test
	void imageShapeDrawsAFileFoundBesideTheModelClasses() {
		// marker.png (4 x 4: left half red, right half blue) lies in the model's package
		final ShapeImage image = new ShapeImage(new WindowModel.Root(engine(false)), false, 10, 10, 0, 40, 40,
				new String[] { "marker.png" });
		final BufferedImage drawn = draw(image, 60);
		// Placed at (10, 10) and 40 wide, red covers x 10..30 and blue 30..50; (5, 5) lies
		// outside.
		assertEquals(0xFF0000, rgb(drawn, 15, 30));
		assertEquals(0x0000FF, rgb(drawn, 45, 30));
		assertEquals(0x000000, rgb(drawn, 5, 5), "nothing outside the shape");
	}

	@Test
	void imagesAreReadOnceAndMissingFilesAreNamed() throws Exception {
		final File file = dir.resolve("dot.png").toFile();
		final BufferedImage red = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		red.setRGB(0, 0, 0xFF0000);
		ImageIO.write(red, "png", file);
		final WindowModel.Root root = new WindowModel.Root(engine(false));
		assertEquals(0xFF0000, rgb(draw(new ShapeImage(root, false, 0, 0, 0, 10, 10, dir.toString(), new String[] { "dot.png" }), 10), 5, 5));
		red.setRGB(0, 0, 0x00FF00);
		ImageIO.write(red, "png", file);
		// A new shape on the rewritten file still draws red, so the image is kept from its first
		// read rather than read again.
		assertEquals(0xFF0000, rgb(draw(new ShapeImage(root, false, 0, 0, 0, 10, 10, dir.toString(), new String[] { "dot.png" }), 10), 5, 5),
				"the cached image is drawn");

		final ShapeImage missing = new ShapeImage(root, false, 0, 0, 0, 10, 10, dir.toString(), new String[] { "none.png" });
		// A missing file fails when drawn, not when the shape is built, and the message names the
		// file.
		assertEquals(String.format(Messages.FILE_NOT_FOUND, "none.png"), assertThrows(RuntimeException.class, () -> draw(missing, 10)).getMessage());
	}
}
