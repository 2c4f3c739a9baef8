package com.xj.anylogic.tests.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.xj.anylogic.engine.internal.presentation.PoliticalAreaHandler;
import com.xj.anylogic.engine.presentation.ShapeGISMap;

/** The GIS map's projection, zoom and pan, its ruler, and political areas read from a shape file. */
class GisMapTest {

	@Test
	void projectionZoomAndPan() {
		ShapeGISMap map = new ShapeGISMap(10, 20, 400, 300, 2, 50, 1e-6);
		assertEquals(210, map.convertXForward(2, 50), 1e-9);
		assertEquals(170, map.convertYForward(2, 50), 1e-9);
		double x = map.convertXForward(3.5, 51), y = map.convertYForward(3.5, 51);
		assertEquals(3.5, map.convertLongitudeBackward(x, y), 1e-9);
		assertEquals(51, map.convertLatitudeBackward(x, y), 1e-9);
		// 1:1000000 at the centre: 1 km is 1/1000 of a map metre
		double east = 1000 / map.getDistance(2, 50, 3, 50);
		assertEquals(3.272, map.convertXForward(2 + east, 50) - 210, 1e-3);
		// east keeps to the x axis; north (pi/2, counter-clockwise) points up the screen
		assertEquals(0, map.convertRotationAngleForward(2, 50, 0), 1e-12);
		assertEquals(-Math.PI / 2, map.convertRotationAngleForward(2, 50, Math.PI / 2), 1e-12);
		assertTrue(map.projectionContains(2, 50));
		assertFalse(map.projectionContains(60, 50));
		map.zoomIn();
		assertEquals(2e-6, map.getMapScale(), 1e-18);
		for (int i = 0; i < 40; i++)
			map.zoomIn();
		assertEquals(map.getMaxMapScale(), map.getMapScale());
		assertEquals("1:500", map.formatMapScale());
		map.setMapScale(0);
		assertEquals(map.getMinMapScale(), map.getMapScale());
		// panning drags the map content: the old centre moves 100 pixels to the right
		map.setMapScale(1e-6);
		map.pan(100, 0);
		assertEquals(310, map.convertXForward(2, 50), 1e-6);
		assertEquals(50, map.getCenterLatitude(), 1e-9);
	}

	@Test
	void rulerIsDrawnAtTheLowerRight() {
		ShapeGISMap map = new ShapeGISMap(0, 0, 400, 300, 2, 50, 1e-6);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		map.draw(null, g, new AffineTransform(), false);
		g.dispose();
		int black = Color.BLACK.getRGB();
		int background = image.getRGB(5, 5);
		assertTrue(background != black);
		// 80 pixels make about 24 km, rounded to a 20 km ruler of 65 pixels, 10 pixels off the edges
		assertEquals(black, image.getRGB(357, 290));
		for (int px = 0; px < 400; px++)
			for (int py = 0; py < 300; py++)
				if (px < 300 || py < 260)
					assertEquals(background, image.getRGB(px, py), px + "," + py);
	}

	@Test
	void politicalAreasFoundByKeyAndByPoint(@TempDir Path dir) throws IOException {
		Path shp = dir.resolve("areas.shp");
		// two squares: FR over 0..2 E, 44..46 N; DE over 10..12 E, 50..52 N
		writeSquares(shp, new double[][] { { 0, 44 }, { 10, 50 } }, 2);
		try (DBFWriter dbf = new DBFWriter(new FileOutputStream(dir.resolve("areas.dbf").toFile()))) {
			dbf.setFields(new DBFField[] { new DBFField("KEY", DBFDataType.CHARACTER, 4), new DBFField("NAME", DBFDataType.CHARACTER, 20) });
			dbf.addRecord(new Object[] { "fr", "France" });
			dbf.addRecord(new Object[] { "de", "Germany" });
		}
		Files.writeString(dir.resolve("areas.csv"), "key,name\nfr,France\nde,Germany\n");
		for (String attributes : new String[] { "dbfFile=areas.dbf", "csvFile=areas.csv", }) {
			Properties props = new Properties();
			props.setProperty("areas." + attributes.split("=")[0], dir.resolve(attributes.split("=")[1]).toString());
			props.setProperty("areas.csvFileHasHeader", "true");
			props.setProperty("areas.keyIndex", "0");
			props.setProperty("areas.nameIndex", "1");
			PoliticalAreaHandler handler = new PoliticalAreaHandler(new SpatialIndex(shp.toString()), new DrawingAttributes());
			handler.initialize("areas", props);
			assertEquals(2, handler.getPoliticalAreas().size());
			PoliticalArea france = handler.findPoliticalArea("Fr");
			assertEquals("France", france.getName(), attributes);
			assertEquals(france, handler.findPoliticalAreaAt(1, 45));
			assertEquals("Germany", handler.findPoliticalAreas(11, 51)[0].getName());
			// the lookup box is +/-0.0005 degrees around the point: 0.004 west of FR finds nothing
			assertEquals(0, handler.findPoliticalAreas(-0.004, 45).length);
			assertNull(handler.findPoliticalAreaAt(5, 45));
		}

		// a missing .dbf is reported and finds nothing
		Properties missing = new Properties();
		missing.setProperty("areas.dbfFile", dir.resolve("missing.dbf").toString());
		PoliticalAreaHandler handler = new PoliticalAreaHandler(new SpatialIndex(shp.toString()), new DrawingAttributes());
		handler.initialize("areas", missing);
		assertNull(handler.findPoliticalAreaAt(1, 45));
	}

	/** Writes a polygon shape file of squares with the given lower left corners and side. */
	static void writeSquares(Path shp, double[][] corners, double side) throws IOException {
		int content = 4 + 32 + 4 + 4 + 4 + 5 * 16;
		ByteBuffer b = ByteBuffer.allocate(100 + corners.length * (8 + content));
		b.putInt(0, 9994).putInt(24, b.capacity() / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
		for (int i = 0; i < corners.length; i++) {
			int at = 100 + i * (8 + content);
			double x = corners[i][0], y = corners[i][1];
			b.order(ByteOrder.BIG_ENDIAN).putInt(at, i + 1).putInt(at + 4, content / 2);
			b.order(ByteOrder.LITTLE_ENDIAN).position(at + 8);
			b.putInt(5).putDouble(x).putDouble(y).putDouble(x + side).putDouble(y + side).putInt(1).putInt(5).putInt(0);
			double[] ring = { x, y, x, y + side, x + side, y + side, x + side, y, x, y };
			for (double v : ring)
				b.putDouble(v);
		}
		Files.write(shp, b.array());
	}
}
