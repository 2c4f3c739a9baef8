package com.xj.anylogic.tests.presentation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.presentation.ReplicatedShape;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeCurve;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePixel;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeRoundedRectangle;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.ShapeTextField;

/** Shapes drawn onto an image (no window) and hit-tested at the pixels they drew. */
class ShapeDrawingTest {

	/**
	 * Short names keep the case table readable.
	 */
	private static final Color R = Color.RED, G = Color.GREEN, B = Color.BLUE, K = Color.BLACK;
	private static final int WHITE = Color.WHITE.getRGB();

	@Test
	void eachShapeKindDrawsWhereItHits() {
		// shape, a point inside with the colour drawn there, a point outside (left white)
		Object[][] cases = {
			{ new ShapeRectangle(false, 20, 30, 0, K, R, 60, 40, 1, 0), 50, 50, R, 90, 50 },
			{ new ShapeRectangle(false, 150, 100, Math.PI / 2, null, R, 60, 20, 1, 0), 140, 130, R, 160, 130 },
			{ new ShapeRoundedRectangle(false, 20, 20, 0, null, G, 100, 60, 20, 1, 0), 70, 50, G, 22, 22 },
			{ new ShapeOval(false, 100, 100, 0, null, B, 50, 20, 1, 0), 145, 100, B, 140, 115 },
			{ new ShapeArc(false, 100, 100, 0, null, R, 50, 50, 0, Math.PI / 2, 1, 0), 120, 120, R, 120, 80 },
			{ new ShapeLine(false, 20, 20, K, 100, 0, 3, 0), 70, 20, K, 70, 30 },
			{ new ShapePolyLine(false, 50, 50, K, G, 3, new double[] { 0, 100, 0 }, new double[] { 0, 0, 100 }, true, 1, 0), 70, 70, G, 130, 130 },
			{ new ShapeCurve(false, 50, 50, null, B, 4, false, new double[] { 0, 100, 100, 0 }, new double[] { 0, 0, 100, 100 }, true, 1, 0),
				100, 100, B, 10, 10 },
			{ new ShapePixel(false, 10, 10, R), 10, 10, R, 11, 10 },
		};
		for (Object[] c : cases) {
			Shape shape = (Shape) c[0];
			String name = shape.getClass().getSimpleName() + " r=" + shape.getRotation();
			BufferedImage image = draw(shape);
			assertEquals(((Color) c[3]).getRGB(), image.getRGB((Integer) c[1], (Integer) c[2]), name);
			assertEquals(WHITE, image.getRGB((Integer) c[4], (Integer) c[5]), name);
			// A pixel is drawn but never hit.
			assertEquals(!(shape instanceof ShapePixel), shape.contains((Integer) c[1], (Integer) c[2]), name);
			assertFalse(shape.contains((Integer) c[4], (Integer) c[5]), name);
		}
		// manual control points: (0,200) is a control point, well off the curve drawn
		assertFalse(new ShapeCurve(false, 0, 0, K, null, 4, true, new double[] { 0, 0, 100, 100 }, new double[] { 0, 200, 200, 0 }, false, 1, 0)
				.contains(0, 200));

		// a click on a line is taken 1 unit beyond its width on either side, contains is exact
		List<String> log = new ArrayList<>();
		ShapeLine line = new ShapeLine(false, 20, 20, K, 100, 0, 3, 0) {
			@Override
			public boolean onClick(double x, double y) {
				// ArrayList.add returns true, so this line always takes the click.
				return log.add(Math.round(x) + "," + Math.round(y));
			}
		};
		// (70,22) is 2 from the centre line, beyond half the width of 3.
		assertFalse(line.contains(70, 22));
		assertTrue(line.onClickAt(70, 22, false));
		// The click arrives in the line's own coordinates: 70-20 = 50, 22-20 = 2.
		assertEquals(List.of("50,2"), log);

		// text: every drawn pixel lies in its hit area; right alignment ends the lines at x
		for (int alignment : new int[] { Presentable.ALIGNMENT_LEFT, Presentable.ALIGNMENT_RIGHT }) {
			ShapeText text = new ShapeText(false, 150, 20, 0, K, "Hello\nWorld", ShapeGeometry.defaultFont(), alignment);
			BufferedImage image = draw(text);
			int drawn = 0;
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					if (image.getRGB(x, y) != WHITE) {
						drawn++;
						// The pixel's centre is tested, not its corner.
						assertTrue(text.contains(x + 0.5, y + 0.5), x + "," + y);
						// Right-aligned lines end at x=150; x < 151 allows the column at 150
						// itself.
						assertTrue(alignment == Presentable.ALIGNMENT_LEFT ? x >= 150 : x < 151, x + "," + y);
					}
			assertTrue(drawn > 20);
			assertFalse(text.contains(150, 18));
		}
	}

	@Test
	void groupTransformsItsChildrenAndClicksTopMostFirst() {
		List<String> log = new ArrayList<>();
		Rect a = new Rect(log, "a", 0, R), b = new Rect(log, "b", 20, B);
		// at (150,100), turned a quarter clockwise, scaled 2: local (x,y) is drawn at (150 - 2y, 100 + 2x)
		ShapeGroup group = new ShapeGroup(null, true, 150, 100, Math.PI / 2, a, b);
		group.setScale(2);
		BufferedImage image = draw(group);
		// (130,120) is local (10,10).
		assertEquals(R.getRGB(), image.getRGB(130, 120)); // a only, local (10,10)
		assertEquals(B.getRGB(), image.getRGB(130, 150)); // a and b overlap at local (25,10): b is on top
		assertEquals(WHITE, image.getRGB(170, 150));
		assertTrue(group.contains(130, 150));
		assertFalse(group.contains(170, 150));

		assertTrue(group.onClickAt(130, 150, false));
		// Each child gets the click in its own coordinates: b sits at local x 20, so 25 becomes 5.
		assertEquals(List.of("b 5,10"), log);
		b.handles = false; // a top shape that doesn't take the click passes it down
		assertTrue(group.onClickAt(130, 150, false));
		// b logs the click again but declines it, so a gets it too.
		assertEquals(List.of("b 5,10", "b 5,10", "a 25,10"), log);
		assertFalse(group.onClickAt(170, 150, false));
		assertEquals(3, log.size());
		// hidden shapes are neither drawn nor clicked
		b.setVisible(false);
		assertEquals(R.getRGB(), draw(group).getRGB(130, 150));
		log.clear();
		assertTrue(group.onClickAt(130, 150, false));
		assertEquals(List.of("a 25,10"), log);
		group.clear();
		// clear() detaches the children from the group.
		assertNull(a.getGroup());
	}

	@Test
	void replicatedShapeDrawsAllAndClicksTopMostReplica() {
		List<String> log = new ArrayList<>();
		ReplicatedShape<Rect> replicas = new ReplicatedShape<>();
		List<String> groupClicks = new ArrayList<>();
		ShapeGroup group = new ShapeGroup(null, true, 0, 0, 0, replicas) {
			@Override
			public boolean onClick(double x, double y) {
				return groupClicks.add(Math.round(x) + "," + Math.round(y));
			}
		};
		Color[] colours = { R, G, B };
		for (int i = 0; i < 3; i++) {
			Rect r = new Rect(log, "abc".substring(i, i + 1), 0, colours[i]);
			// Replicas at x 40, 60, 80, each 30 wide, so neighbours overlap by 10.
			r.setPos(40 + 20 * i, 40);
			replicas.add(r);
		}
		assertSame(group, replicas.get(2).getGroup());
		BufferedImage image = draw(group);
		assertEquals(R.getRGB(), image.getRGB(45, 45));
		assertEquals(G.getRGB(), image.getRGB(65, 45));
		assertEquals(B.getRGB(), image.getRGB(85, 45)); // replicas 2 and 3 overlap: the last is on top
		assertTrue(group.contains(95, 50));
		assertFalse(group.contains(45, 75));

		assertTrue(group.onClickAt(85, 45, false));
		// c at (80,40): 85-80 = 5, 45-40 = 5.
		assertEquals(List.of("c 5,5"), log);
		// no replica takes the click: the group's own onClick gets it, as a replica was hit
		replicas.get(2).handles = replicas.get(1).handles = false;
		assertTrue(group.onClickAt(85, 45, false));
		assertEquals(List.of("c 5,5", "c 5,5", "b 25,5"), log);
		// The group sits at (0,0) unturned, so its coordinates equal the image's.
		assertEquals(List.of("85,45"), groupClicks);

		// a copied group gets its own replicas
		ShapeGroup copy = group.clone();
		@SuppressWarnings("unchecked")
		ReplicatedShape<Rect> copied = (ReplicatedShape<Rect>) copy.get(0);
		assertEquals(3, copied.size());
		assertSame(copy, copied.get(0).getGroup());
		copied.get(0).setX(200);
		assertEquals(40, replicas.get(0).getX());
	}

	/** The model's indexed shapes, drawn and clicked as generated code has them. */
	@Test
	void presentableDrawsAndClicksIndexedShapes() {
		TinyModel.Experiment experiment = new TinyModel.Experiment();
		TinyModel.Root root = new TinyModel.Root(experiment.getEngine());
		BufferedImage image = new BufferedImage(300, 220, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 220);
		root.drawPresentation(null, g, false); // the button needs a panel and is skipped here
		root.drawStock(null, g, 100, 60, 5, 0, null, 1.0, false); // deprecated form: a 12 x 12 box at (100,60)
		g.dispose();
		// (106,70) lies in the 12 x 12 box from (100,60).
		assertNotEquals(WHITE, image.getRGB(106, 70));
		assertEquals(R.getRGB(), image.getRGB(230, 170));
		// (70,35) lies within the button's bounds, which stay white here.
		assertEquals(WHITE, image.getRGB(70, 35));
		assertTrue(root.onClickPresentationAt(230, 170, false));
		assertEquals(List.of("2/0 30.0,20.0"), root.clicks);
		// 270 is past the rectangle's right edge at 260.
		assertFalse(root.onClickPresentationAt(270, 170, false));

		// The background starts fully transparent; the setter must reach the Swing component.
		ShapeTextField field = new ShapeTextField(root, false, 0, 0, 50, 20, new Color(0, true), K, ShapeGeometry.defaultFont());
		field.setBackgroundColor(R);
		assertEquals(R, field.getJComponent().getBackground());
	}

	private static BufferedImage draw(Shape shape) {
		// A white background makes any drawn pixel differ from WHITE.
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 300);
		shape.draw(null, g, g.getTransform(), false);
		g.dispose();
		return image;
	}

	/** A 30 x 20 filled rectangle that logs the clicks it gets as "name x,y" (rounded). */
	static final class Rect extends ShapeRectangle {
		private static final long serialVersionUID = 1L;
		final List<String> log;
		final String name;
		boolean handles = true;

		Rect(List<String> log, String name, double x, Color fill) {
			// At (x,0), unturned, no line colour, so only the fill is drawn.
			super(false, x, 0, 0, null, fill, 30, 20, 1, 0);
			this.log = log;
			this.name = name;
		}

		@Override
		public boolean onClick(double x, double y) {
			log.add(name + " " + Math.round(x) + "," + Math.round(y));
			// Returning false passes the click to the shape below.
			return handles;
		}
	}
}
