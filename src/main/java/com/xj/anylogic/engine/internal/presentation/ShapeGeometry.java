package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeControlManager;
import com.xj.anylogic.engine.presentation.Texture;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Geometry and drawing behind the shapes, the UtilitiesDrawing facade and the model view. All
 * members are static. Shape drawers take the base transform of the container and the shape's own
 * position, rotation (radians, clockwise on screen) and scales; hit tests take a point already
 * converted to the shape's local frame by toLocalX/toLocalY.
 */
public final class ShapeGeometry {

	/**
	 * No instances; all members are static.
	 */
	private ShapeGeometry() {
	}

	// ------------------------------------------------------------------ fonts, strokes, shared objects

	private static final int DEFAULT_FONT_SIZE = 11;
	private static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, DEFAULT_FONT_SIZE);
	private static final Font MESSAGE_FONT = new Font(Font.DIALOG, Font.BOLD, 13);
	/** Font of the progress bars in the status bar. */
	public static final Font PROGRESS_FONT = new Font(Font.DIALOG, Font.PLAIN, 9);

	private static final BasicStroke DEFAULT_STROKE = new BasicStroke(1f);
	/** Width 0: always one device pixel, whatever the zoom. */
	private static final BasicStroke THIN_STROKE = new BasicStroke(0f);
	private static final BasicStroke SELECTION_STROKE = new BasicStroke(2f);

	/** Anti-aliased metrics with fractional widths, shared by text measuring code. */
	public static final ThreadLocal<FontRenderContext> fontRenderContext =
			ThreadLocal.withInitial(() -> new FontRenderContext(null, true, true));
	/** Scratch path; reset it before use. */
	public static final ThreadLocal<GeneralPath> sharedPath = ThreadLocal.withInitial(GeneralPath::new);
	/** Scratch rounded rectangle; set it before use. */
	public static final ThreadLocal<RoundRectangle2D.Double> roundRect = ThreadLocal.withInitial(RoundRectangle2D.Double::new);

	public static Font defaultFont() {
		return DEFAULT_FONT;
	}

	/**
	 * The default font family and style at the given size.
	 */
	public static Font defaultFont(int fontSize) {
		// The common size returns the shared instance; every other size derives a new Font on each
		// call.
		return fontSize == DEFAULT_FONT_SIZE ? DEFAULT_FONT : DEFAULT_FONT.deriveFont((float) fontSize);
	}

	public static Font messageFont() {
		return MESSAGE_FONT;
	}

	/**
	 * Converts a size in points to pixels of this screen. Needs a display: throws
	 * HeadlessException in headless mode.
	 */
	public static int getAdjustedFontSize(int fontSize) {
		// A point is 1/72 inch: 12 points at 96 dpi give 16 pixels.
		return Math.round(fontSize * Toolkit.getDefaultToolkit().getScreenResolution() / 72f);
	}

	/**
	 * volatile so other threads see the flag once it is set; two threads may both run the warm-up,
	 * which only repeats the measuring.
	 */
	private static volatile boolean defaultsPrepared;

	/**
	 * Loads the default fonts once, so the first frame does not pay for it. Called from every
	 * Experiment constructor (and UtilitiesDrawing.setDefaultFonts); needs no display.
	 */
	public static void prepareDefaults() {
		if (defaultsPrepared)
			return;
		FontRenderContext frc = fontRenderContext.get();
		// Measuring one glyph of each font is enough to load it.
		for (Font f : new Font[] { DEFAULT_FONT, MESSAGE_FONT, PROGRESS_FONT })
			f.getStringBounds("0", frc);
		defaultsPrepared = true;
	}

	public static BasicStroke defaultStroke() {
		return DEFAULT_STROKE;
	}

	public static BasicStroke thinStroke() {
		return THIN_STROKE;
	}

	public static BasicStroke selectionStroke() {
		return SELECTION_STROKE;
	}

	/**
	 * Clears the area to full transparency.
	 */
	public static void clearArea(Graphics2D g, int x, int y, int width, int height) {
		Composite composite = g.getComposite();
		// The Clear composite writes transparent pixels whatever the paint, which a plain fill
		// cannot do; the previous composite is restored after.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(x, y, width, height);
		g.setComposite(composite);
	}

	// ------------------------------------------------------------------ transforms

	/**
	 * X of the point (px,py) in the frame of a shape at (x,y) with the given rotation, divided by
	 * the shape's X scale (the inverse of translate-rotate-scale).
	 */
	public static double toLocalX(double px, double py, double x, double y, double rotation, double scaleX) {
		double dx = px - x, dy = py - y;
		// Unrotated shapes skip the trigonometry; the result is the same.
		if (rotation == 0)
			return dx / scaleX;
		// Example: for a shape at (10,0) rotated by pi/2 with scale 1, the point (10,5) is local
		// (5,0).
		return (dx * Math.cos(rotation) + dy * Math.sin(rotation)) / scaleX;
	}

	/**
	 * Y counterpart of toLocalX, divided by the shape's Y scale.
	 */
	public static double toLocalY(double px, double py, double x, double y, double rotation, double scaleY) {
		double dx = px - x, dy = py - y;
		if (rotation == 0)
			return dy / scaleY;
		return (-dx * Math.sin(rotation) + dy * Math.cos(rotation)) / scaleY;
	}

	/**
	 * X of the local point (px,py) of a shape at (x,y) with the given rotation and uniform scale,
	 * in the container's frame: the inverse of toLocalX.
	 */
	public static double transformX(double px, double py, double x, double y, double rotation, double scale) {
		// One scale serves both axes, so this inverts toLocalX and toLocalY only when scaleX
		// equals scaleY.
		return x + scale * (px * Math.cos(rotation) - py * Math.sin(rotation));
	}

	/**
	 * Y counterpart of transformX.
	 */
	public static double transformY(double px, double py, double x, double y, double rotation, double scale) {
		return y + scale * (px * Math.sin(rotation) + py * Math.cos(rotation));
	}

	/**
	 * Sets the transform of g to base, translated to (x,y), rotated and scaled.
	 */
	public static void applyTransform(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY) {
		// Starts from base, not from the current transform, so repeated calls do not accumulate;
		// scaling last leaves position and rotation unscaled.
		g.setTransform(base);
		g.translate(x, y);
		if (rotation != 0)
			g.rotate(rotation);
		g.scale(scaleX, scaleY);
	}

	/**
	 * Same order as applyTransform, for transforming geometry instead of the Graphics.
	 */
	private static AffineTransform localTransform(double x, double y, double rotation, double scaleX, double scaleY) {
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		if (rotation != 0)
			t.rotate(rotation);
		t.scale(scaleX, scaleY);
		return t;
	}

	// ------------------------------------------------------------------ hit tests (local coordinates)

	/** Tolerance band width for hits on thin outlines (polylines, curves, model elements). */
	private static final float HIT_WIDTH = 3f;
	private static final BasicStroke HIT_STROKE = new BasicStroke(HIT_WIDTH);

	/**
	 * True inside the rectangle from (0,0) to (width,height); negative sizes extend to the left or
	 * up.
	 */
	public static boolean rectangleContains(double x, double y, double width, double height) {
		return x >= Math.min(0, width) && x <= Math.max(0, width) && y >= Math.min(0, height) && y <= Math.max(0, height);
	}

	public static boolean roundedRectangleContains(double x, double y, double width, double height, double radius) {
		// Negative sizes are handled by roundRectangle; a new shape is built on every call.
		return roundRectangle(width, height, radius).contains(x, y);
	}

	/**
	 * True inside the ellipse centred at (0,0) with the given radii.
	 */
	public static boolean ovalContains(double x, double y, double radiusX, double radiusY) {
		// A zero radius would divide by zero; such an ellipse contains nothing.
		if (radiusX == 0 || radiusY == 0)
			return false;
		double u = x / radiusX, v = y / radiusY;
		// Points on the outline count as inside.
		return u * u + v * v <= 1;
	}

	/**
	 * True inside the pie of the arc; angles in radians, clockwise on screen.
	 */
	public static boolean arcContains(double x, double y, double radiusX, double radiusY, double angleStart, double angle) {
		return arc(radiusX, radiusY, angleStart, angle, Arc2D.PIE).contains(x, y);
	}

	/**
	 * True inside the polygon through the points or on (near) its segments.
	 */
	public static boolean polylineContains(double x, double y, int n, double[] xs, double[] ys) {
		return pathContains(path(n, xs, ys, false, false, false), x, y);
	}

	/**
	 * As polylineContains, for the curve as drawCurve draws it.
	 */
	public static boolean curveContains(double x, double y, int n, boolean manualControlPoints, double[] xs, double[] ys, boolean closed) {
		return pathContains(path(n, xs, ys, closed, true, manualControlPoints), x, y);
	}

	private static boolean pathContains(Path2D path, double x, double y) {
		// Path2D.contains treats an open path as closed; the stroked band adds HIT_WIDTH / 2 = 1.5
		// units either side of the outline.
		return path.contains(x, y) || HIT_STROKE.createStrokedShape(path).contains(x, y);
	}

	/**
	 * True within width/2 of the segment from (0,0) to (dx,dy).
	 */
	public static boolean lineContains(double x, double y, double dx, double dy, double width) {
		// Example: a line of width 4 accepts points up to 2 units from it.
		return Line2D.ptSegDist(0, 0, dx, dy, x, y) <= width / 2;
	}

	/**
	 * True inside the bounds of the text laid out as drawText does.
	 */
	public static boolean textContains(double x, double y, String text, Font font, int alignment) {
		if (text == null || text.isEmpty())
			return false;
		FontRenderContext frc = fontRenderContext.get();
		String[] lines = lines(text);
		double lineHeight = lineHeight(font, frc);
		int i = (int) Math.floor(y / lineHeight);
		// Negative y would give index -1 after floor, so it is rejected here.
		if (y < 0 || i >= lines.length)
			return false;
		// Only the width of that line is tested; any y within its height counts.
		double w = font.getStringBounds(lines[i], frc).getWidth();
		double left = alignmentOffset(alignment, w);
		return x >= left && x <= left + w;
	}

	/**
	 * Hit test of a model view element: (x,y) relative to the element's corner, with a small
	 * tolerance so that thin elements can be clicked.
	 */
	public static boolean hitModelElement(double x, double y, double width, double height) {
		double t = HIT_WIDTH / 2;
		// The tolerance is HIT_WIDTH / 2 = 1.5 on every side, so a zero-width element can be hit
		// 1.5 units either way.
		return x >= Math.min(0, width) - t && x <= Math.max(0, width) + t && y >= Math.min(0, height) - t && y <= Math.max(0, height) + t;
	}

	public static boolean hitModelElement3D(double x, double y, double z, double width, double height, double depth) {
		// Depth gets no tolerance, unlike x and y.
		return hitModelElement(x, y, width, height) && z >= Math.min(0, depth) && z <= Math.max(0, depth);
	}

	// ------------------------------------------------------------------ primitive drawers

	/**
	 * Paint of a Color or Texture (or any Paint); null for null, meaning "do not draw".
	 */
	private static Paint paintOf(Object o) {
		if (o instanceof Texture)
			return ((Texture) o).getPaint_xjal();
		// Anything that is neither a Texture nor a Paint gives null, and nothing is drawn with it.
		return o instanceof Paint ? (Paint) o : null;
	}

	/**
	 * Stroke for a Presentable.LINE_STYLE_* code; dashes grow with the width.
	 */
	private static BasicStroke stroke(double width, int style) {
		float w = (float) width;
		if (style == Presentable.LINE_STYLE_DOTTED || style == Presentable.LINE_STYLE_DASHED) {
			// Dash units never fall below 1, so width 0 still gets visible dashes: dotted is 1 on,
			// 2 off; dashed at width 2 is 10 on, 6 off.
			float u = Math.max(w, 1f);
			float[] dash = style == Presentable.LINE_STYLE_DOTTED ? new float[] { u, 2 * u } : new float[] { 5 * u, 3 * u };
			// Miter limit 10 is the BasicStroke default.
			return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
		}
		// Width 1 reuses the shared stroke instead of creating one.
		return w == 1f ? DEFAULT_STROKE : new BasicStroke(w);
	}

	/**
	 * Fills and outlines a shape given in local coordinates. The geometry is transformed, not the
	 * Graphics, so line widths stay those of the container whatever the shape's own scale. Leaves
	 * the transform of g at base.
	 */
	private static void paint(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Shape shape, Shape outline, Object line, Object fill, double lineWidth, int lineStyle) {
		AffineTransform t = localTransform(x, y, rotation, scaleX, scaleY);
		// The transform is set to base first, so the result does not depend on what the previous
		// drawer left in g.
		g.setTransform(base);
		Paint p = paintOf(fill);
		if (p != null) {
			g.setPaint(p);
			g.fill(t.createTransformedShape(shape));
		}
		// The outline is drawn after the fill, so it lies on top.
		p = paintOf(line);
		if (p != null) {
			g.setPaint(p);
			g.setStroke(stroke(lineWidth, lineStyle));
			g.draw(t.createTransformedShape(outline));
		}
	}

	public static void drawPixel(Graphics2D g, AffineTransform base, double x, double y, Color color) {
		if (color == null)
			return;
		g.setTransform(base);
		g.setColor(color);
		// A unit square in base coordinates, so it grows with the zoom.
		g.fill(new Rectangle2D.Double(x, y, 1, 1));
	}

	/**
	 * Line from the shape's origin to (dx,dy); line is a Color or a Texture.
	 */
	public static void drawLine(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, double dx, double dy, double lineWidth, int lineStyle) {
		Line2D.Double l = new Line2D.Double(0, 0, dx, dy);
		// A line has no area, so null is passed as fill.
		paint(g, base, x, y, rotation, scaleX, scaleY, l, l, line, null, lineWidth, lineStyle);
	}

	/**
	 * Polyline (or polygon when closed) through the first n points; with smooth set it is drawn as
	 * the smooth curve through the points.
	 */
	public static void drawPolyline(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, Object fill, int n, double[] xs, double[] ys, boolean closed, double lineWidth, int lineStyle, boolean smooth) {
		Path2D p = path(n, xs, ys, closed, smooth, false);
		paint(g, base, x, y, rotation, scaleX, scaleY, p, p, line, fill, lineWidth, lineStyle);
	}

	/**
	 * Curve through the first n points, or, with manualControlPoints, a chain of cubic segments
	 * given as point, control, control, point, control, control, point...
	 */
	public static void drawCurve(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, Object fill, int n, boolean manualControlPoints, double[] xs, double[] ys, boolean closed, double lineWidth, int lineStyle) {
		Path2D p = path(n, xs, ys, closed, true, manualControlPoints);
		paint(g, base, x, y, rotation, scaleX, scaleY, p, p, line, fill, lineWidth, lineStyle);
	}

	/**
	 * Elliptical arc centred at the origin; angles in radians, clockwise on screen. The fill is the
	 * pie, the line only the curve.
	 */
	public static void drawArc(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, Object fill, double radiusX, double radiusY, double angleStart, double angle, double lineWidth, int lineStyle) {
		// PIE for the fill and OPEN for the line, so the outline has no radii.
		paint(g, base, x, y, rotation, scaleX, scaleY, arc(radiusX, radiusY, angleStart, angle, Arc2D.PIE),
				arc(radiusX, radiusY, angleStart, angle, Arc2D.OPEN), line, fill, lineWidth, lineStyle);
	}

	public static void drawRectangle(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, Object fill, double width, double height, double lineWidth, int lineStyle) {
		Rectangle2D.Double r = new Rectangle2D.Double();
		// setFrameFromDiagonal turns negative width or height into a positive frame.
		r.setFrameFromDiagonal(0, 0, width, height);
		paint(g, base, x, y, rotation, scaleX, scaleY, r, r, line, fill, lineWidth, lineStyle);
	}

	public static void drawRoundedRectangle(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, Object fill, double width, double height, double radius, double lineWidth, int lineStyle) {
		RoundRectangle2D r = roundRectangle(width, height, radius);
		paint(g, base, x, y, rotation, scaleX, scaleY, r, r, line, fill, lineWidth, lineStyle);
	}

	/**
	 * Ellipse centred at the shape's origin.
	 */
	public static void drawOval(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Object line, Object fill, double radiusX, double radiusY, double lineWidth, int lineStyle) {
		// abs keeps negative radii from giving an empty ellipse.
		Ellipse2D.Double e = new Ellipse2D.Double(-Math.abs(radiusX), -Math.abs(radiusY), 2 * Math.abs(radiusX), 2 * Math.abs(radiusY));
		paint(g, base, x, y, rotation, scaleX, scaleY, e, e, line, fill, lineWidth, lineStyle);
	}

	/**
	 * Text whose first line has its top at the shape's origin; lines split at line breaks. The
	 * alignment (Presentable.ALIGNMENT_*) tells which point of each line is at x = 0. The text is
	 * scaled and rotated with the shape.
	 */
	public static void drawText(Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			Color color, String text, Font font, int alignment) {
		if (color == null || text == null || text.isEmpty())
			return;
		applyTransform(g, base, x, y, rotation, scaleX, scaleY);
		g.setColor(color);
		g.setFont(font);
		FontRenderContext frc = fontRenderContext.get();
		double lineHeight = lineHeight(font, frc);
		// Each baseline is the line's top plus the ascent, so the first line's top sits at y = 0.
		float ascent = font.getLineMetrics("0", frc).getAscent();
		String[] lines = lines(text);
		for (int i = 0; i < lines.length; i++) {
			double w = font.getStringBounds(lines[i], frc).getWidth();
			g.drawString(lines[i], (float) alignmentOffset(alignment, w), (float) (i * lineHeight + ascent));
		}
		g.setTransform(base);
	}

	private static String[] lines(String text) {
		// Limit -1 keeps trailing empty strings, so "a\n" has two lines; both \r\n and \n split.
		return text.split("\r?\n", -1);
	}

	private static double lineHeight(Font font, FontRenderContext frc) {
		return font.getLineMetrics("0", frc).getHeight();
	}

	private static double alignmentOffset(int alignment, double width) {
		return alignment == Presentable.ALIGNMENT_CENTER ? -width / 2 : alignment == Presentable.ALIGNMENT_RIGHT ? -width : 0;
	}

	private static RoundRectangle2D roundRectangle(double width, double height, double radius) {
		// Arc sizes of RoundRectangle2D are diameters, hence 2 * radius; the frame starts at the
		// smaller corner so negative sizes work.
		return new RoundRectangle2D.Double(Math.min(0, width), Math.min(0, height), Math.abs(width), Math.abs(height), 2 * radius, 2 * radius);
	}

	private static Arc2D arc(double radiusX, double radiusY, double angleStart, double angle, int type) {
		// Arc2D takes degrees counter-clockwise; negating turns clockwise radians into them:
		// angleStart pi/2 becomes -90 degrees.
		return new Arc2D.Double(-radiusX, -radiusY, 2 * radiusX, 2 * radiusY, -Math.toDegrees(angleStart), -Math.toDegrees(angle), type);
	}

	/**
	 * Path through the first n points. Smooth paths are cubic curves through the points (tangents
	 * from the neighbours); manual ones take every two points between two path points as control
	 * points.
	 */
	private static Path2D path(int n, double[] xs, double[] ys, boolean closed, boolean smooth, boolean manual) {
		Path2D.Double p = new Path2D.Double();
		if (n <= 0)
			return p;
		// n must not exceed the lengths of xs and ys.
		p.moveTo(xs[0], ys[0]);
		if (manual) {
			int i = 1;
			// Each curve takes three points, two controls and an end: 7 points make curves from
			// points 1-3 and 4-6.
			for (; i + 2 < n; i += 3)
				p.curveTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
			// On a closed path two leftover points control a curve back to point 0 (with 9 points,
			// points 7 and 8); otherwise leftovers are joined by lines.
			if (closed && i + 1 < n)
				p.curveTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[0], ys[0]);
			else
				for (; i < n; i++)
					p.lineTo(xs[i], ys[i]);
		} else if (smooth && n > 2) {
			// A closed curve has a segment back to the first point, hence n segments.
			int segments = closed ? n : n - 1;
			for (int i = 0; i < segments; i++) {
				// On an open curve the end point stands in for the missing neighbour.
				int i0 = closed ? (i - 1 + n) % n : Math.max(i - 1, 0);
				int i1 = i, i2 = (i + 1) % n;
				int i3 = closed ? (i + 2) % n : Math.min(i + 2, n - 1);
				// Controls one sixth of the neighbours' difference away give a Catmull-Rom spline
				// through every point.
				p.curveTo(xs[i1] + (xs[i2] - xs[i0]) / 6, ys[i1] + (ys[i2] - ys[i0]) / 6,
						xs[i2] - (xs[i3] - xs[i1]) / 6, ys[i2] - (ys[i3] - ys[i1]) / 6, xs[i2], ys[i2]);
			}
		} else {
			// Also taken for smooth paths of two points or fewer.
			for (int i = 1; i < n; i++)
				p.lineTo(xs[i], ys[i]);
		}
		if (closed)
			p.closePath();
		return p;
	}

	// ------------------------------------------------------------------ images and CAD

	private static final Map<String, BufferedImage> images = new ConcurrentHashMap<>();
	private static final Map<String, CadRenderer> cads = new ConcurrentHashMap<>();
	/** Rendered CAD bitmaps per owner, then per shape index and file. */
	private static final Map<Presentable, Map<String, CadImage>> cadImages = new WeakHashMap<>();
	/** Larger CAD bitmaps are not kept; the drawing is then drawn as vectors. */
	private static final int MAX_CAD_PIXELS = 4096 * 4096;

	/**
	 * Draws the image file at w x h, its corner at (dx,dy) of the shape's frame. The file is looked
	 * up relative to basePath (the model's package path by default), first on the class path,
	 * then as a file; images are read once and kept.
	 */
	public static void drawImage(Panel panel, Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			double dx, double dy, double width, double height, Presentable presentable, String basePath, String fileName) {
		// The key includes basePath, so the same file name under different paths is cached
		// separately.
		String key = basePath + '|' + fileName;
		BufferedImage image = images.get(key);
		if (image == null) {
			try {
				// ImageIO.read returns null for a format it cannot decode, which is handled below;
				// two threads may both read a missing image, and the later put replaces the
				// earlier.
				image = ImageIO.read(findResource(presentable, basePath, fileName));
			} catch (IOException e) {
				throw new RuntimeException(String.format(Messages.READ_ERROR, fileName), e);
			}
			if (image == null)
				throw new RuntimeException(String.format(Messages.READ_ERROR, fileName));
			images.put(key, image);
		}
		applyTransform(g, base, x, y, rotation, scaleX, scaleY);
		// Pixels are scaled to width x height, then moved to (dx,dy): a 200-pixel-wide image drawn
		// 100 wide uses scale 0.5.
		g.drawImage(image, new AffineTransform(width / image.getWidth(), 0, 0, height / image.getHeight(), dx, dy), null);
		g.setTransform(base);
	}

	/**
	 * Draws a CAD drawing fitted into width x height: background, then the given layers (all of
	 * them when visible is null) in their custom colours (null: the drawing's own). flags holds
	 * Presentable.CAD_INVERTED and CAD_ANTIALIASING. The file is read once; the picture is
	 * rendered into a bitmap kept per owner and index, and rendered again when needsRedraw is set
	 * or the size or any setting changed. Refused, as ShapeCAD is, when the engine has no masked flags.
	 */
	public static void drawCAD(Panel panel, Graphics2D g, AffineTransform base, double x, double y, double rotation, double scaleX, double scaleY,
			double width, double height, Presentable presentable, String basePath, String fileName, int index, Color background,
			String[] layerNames, boolean[] visible, Color[] layerColors, int flags, boolean needsRedraw) {
		if (((IntFlags) presentable.getEngine().getVMethods()).getMaskedFlags() == 0)
			throw EngineHelpers.keepLastStackFrame(new RuntimeException(String.format(Messages.SHAPE_UNAVAILABLE, "ShapeCAD")));
		CadRenderer cad = cads.get(basePath + '|' + fileName);
		if (cad == null) {
			// try-with-resources closes the stream even when reading the drawing fails.
			try (InputStream in = findResource(presentable, basePath, fileName).openStream()) {
				cad = CadReader.readCad(in);
			} catch (IOException e) {
				throw new RuntimeException(String.format(Messages.READ_ERROR, fileName), e);
			}
			cads.put(basePath + '|' + fileName, cad);
		}
		// Null arrays become empty ones, because CadImage.set clones them.
		if (layerNames == null)
			layerNames = new String[0];
		if (layerColors == null)
			layerColors = new Color[layerNames.length];
		applyTransform(g, base, x, y, rotation, scaleX, scaleY);
		AffineTransform t = g.getTransform();
		// Device pixels covered: width times the length of the transformed x unit; scale 2 rotated
		// by 90 degrees gives hypot(0, 2) = 2, so width 50 needs 100 pixels.
		int pw = (int) Math.ceil(Math.abs(width) * Math.hypot(t.getScaleX(), t.getShearY()));
		int ph = (int) Math.ceil(Math.abs(height) * Math.hypot(t.getShearX(), t.getScaleY()));
		if (pw <= 0 || ph <= 0) {
			g.setTransform(base);
			return;
		}
		// The long product avoids int overflow: 50000 x 50000 exceeds Integer.MAX_VALUE.
		if ((long) pw * ph > MAX_CAD_PIXELS) {
			// Maps renderCad's pw x ph pixel frame onto width x height.
			g.scale(width / pw, height / ph);
			renderCad(g, cad, pw, ph, background, layerNames, visible, layerColors, flags);
			g.setTransform(base);
			return;
		}
		CadImage ci;
		synchronized (cadImages) {
			// The WeakHashMap drops an owner's bitmaps once the owner is unreachable; it is not
			// thread-safe, hence the lock. The shape index in the key keeps two CAD shapes of one
			// owner showing the same file apart.
			ci = cadImages.computeIfAbsent(presentable, k -> new HashMap<>()).computeIfAbsent(index + "|" + fileName, k -> new CadImage());
		}
		// Any change of size or settings renders again; arrays are compared by content.
		if (needsRedraw || !ci.matches(pw, ph, background, layerNames, visible, layerColors, flags)) {
			ci.set(pw, ph, background, layerNames, visible, layerColors, flags);
			ci.image = EngineHelpers.createImage(pw, ph, true);
			Graphics2D ig = ci.image.createGraphics();
			renderCad(ig, cad, pw, ph, background, layerNames, visible, layerColors, flags);
			ig.dispose();
		}
		g.drawImage(ci.image, new AffineTransform(width / pw, 0, 0, height / ph, 0, 0), null);
		g.setTransform(base);
	}

	private static void renderCad(Graphics2D g, CadRenderer cad, int pw, int ph, Color background, String[] layerNames, boolean[] visible,
			Color[] layerColors, int flags) {
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, pw, ph);
		}
		// The caller's antialiasing hint is put back afterwards; if none was set before, the one
		// set here stays.
		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (flags & Presentable.CAD_ANTIALIASING) != 0 ?
				RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		cad.draw(g, pw, ph, layerNames, visible, layerColors, flags);
		if (aa != null)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}

	/** A rendered CAD bitmap and the settings it was rendered with. */
	private static final class CadImage {
		BufferedImage image;
		int width, height, flags;
		Color background;
		String[] layerNames;
		boolean[] visible;
		Color[] colors;

		boolean matches(int w, int h, Color bg, String[] names, boolean[] vis, Color[] cols, int f) {
			// image != null makes a fresh entry never match.
			return image != null && w == width && h == height && f == flags && Objects.equals(bg, background)
					&& Arrays.equals(names, layerNames) && Arrays.equals(vis, visible) && Arrays.equals(cols, colors);
		}

		void set(int w, int h, Color bg, String[] names, boolean[] vis, Color[] cols, int f) {
			width = w;
			height = h;
			flags = f;
			background = bg;
			// Copies, so a caller changing its own arrays later is still seen as a change.
			layerNames = names.clone();
			// Null visible means all layers, so it is kept as null.
			visible = vis == null ? null : vis.clone();
			colors = cols.clone();
		}
	}

	/**
	 * Finds basePath/fileName (basePath defaults to the owner's package path) on the owner's class
	 * path, then fileName there, then both as files; throws if none exists.
	 */
	private static URL findResource(Presentable presentable, String basePath, String fileName) {
		// A null basePath means the owner's package path; an empty one means the file name alone.
		if (basePath == null && presentable != null)
			basePath = EngineHelpers.getPackagePath(presentable);
		// Joined with exactly one slash: basePath "a/" and "a" both give "a/f.png".
		String path = basePath == null || basePath.isEmpty() ? fileName : basePath.endsWith("/") ? basePath + fileName : basePath + '/' + fileName;
		ClassLoader loader = presentable != null ? presentable.getClass().getClassLoader() : ShapeGeometry.class.getClassLoader();
		// Classes of the bootstrap loader report a null loader.
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
		for (String name : new String[] { path, fileName }) {
			// The full path is tried before the bare file name; ClassLoader.getResource takes
			// names without a leading slash.
			URL url = loader.getResource(name.startsWith("/") ? name.substring(1) : name);
			if (url != null)
				return url;
		}
		try {
			// Relative file names resolve against the working directory.
			for (String name : new String[] { path, fileName }) {
				File file = new File(name);
				if (file.isFile())
					return file.toURI().toURL();
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(String.format(Messages.FILE_NOT_FOUND, fileName), e);
		}
		throw new RuntimeException(String.format(Messages.FILE_NOT_FOUND, fileName));
	}

	// ------------------------------------------------------------------ controls

	/**
	 * Places a control built in code: its bounds in the device space of g (which must be the
	 * panel's pixel space) go to the panel's control manager. Rotation is not applied.
	 */
	public static void drawControl(Panel panel, Graphics2D g, AffineTransform base, ShapeControl control) {
		if (panel == null)
			return;
		Rectangle r = deviceBounds(base, control.getX(), control.getY(), control.getScaleX(), control.getScaleY(),
				control.getWidth(), control.getHeight());
		panel.getShapeControlManager().confirmControl(control, r.x, r.y, r.width, r.height);
	}

	/**
	 * Places (and on first use creates) the control of a shape given by index and replica.
	 */
	public static void drawControl(Panel panel, Graphics2D g, AffineTransform base, double x, double y, double scaleX, double scaleY,
			Presentable presentable, int index, int replica) {
		if (panel == null)
			return;
		Rectangle r = deviceBounds(base, x, y, scaleX, scaleY, presentable.getShapeWidth(index, replica), presentable.getShapeHeight(index, replica));
		ShapeControlManager manager = panel.getShapeControlManager();
		manager.confirmControl(presentable, index, replica, r.x, r.y, r.width, r.height);
	}

	private static Rectangle deviceBounds(AffineTransform base, double x, double y, double scaleX, double scaleY, double width, double height) {
		Rectangle2D.Double r = new Rectangle2D.Double();
		// setFrameFromDiagonal handles negative scales, which flip the box.
		r.setFrameFromDiagonal(x, y, x + width * scaleX, y + height * scaleY);
		Rectangle2D d = base.createTransformedShape(r).getBounds2D();
		// Edges are rounded separately and the size taken as their difference: 10.4 to 20.6 gives
		// x 10 and width 11.
		int x0 = (int) Math.round(d.getMinX()), y0 = (int) Math.round(d.getMinY());
		return new Rectangle(x0, y0, (int) Math.round(d.getMaxX()) - x0, (int) Math.round(d.getMaxY()) - y0);
	}

	// ------------------------------------------------------------------ model view: shared helpers

	private static final Color LINE = new Color(0x404040);
	private static final Color FILL = Color.WHITE;
	private static final Color NAME = Color.BLACK;
	private static final Color INFO = new Color(0x3050A0);
	private static final Color ZERO = Color.GRAY;
	private static final Color ERROR = new Color(0xD02020);
	private static final Color ACTIVE = new Color(0xFF9900);
	private static final Color FIRED = new Color(0xE02000);
	private static final Color PENDING = new Color(0xFFF0A0);
	private static final Color SHADOW = new Color(0, 0, 0, 60);
	private static final Color SELECTED = new Color(0xC8DCFF);
	private static final Color STOCK = new Color(0x7FA8DC);
	private static final Color NEGATIVE = new Color(0xE89090);
	private static final Color FLOW = new Color(0x5080C0);
	private static final Color BLOCK = new Color(0xF4F4F4);
	/**
	 * 5 on, 3 off at width 1.
	 */
	private static final BasicStroke DASHED = stroke(1, Presentable.LINE_STYLE_DASHED);
	private static final BasicStroke BOLD = new BasicStroke(2f);

	/** Draws text lines, the first baseline at y; centred on x when centre is set. */
	private static void text(Graphics2D g, String text, double x, double y, Color color, boolean centre) {
		if (text == null)
			return;
		g.setFont(DEFAULT_FONT);
		g.setColor(color);
		FontRenderContext frc = fontRenderContext.get();
		double lineHeight = lineHeight(DEFAULT_FONT, frc);
		String[] lines = lines(text);
		for (int i = 0; i < lines.length; i++) {
			double dx = centre ? -DEFAULT_FONT.getStringBounds(lines[i], frc).getWidth() / 2 : 0;
			// y is the baseline of the first line, unlike drawText, which places the top of the
			// first line.
			g.drawString(lines[i], (float) (x + dx), (float) (y + i * lineHeight));
		}
	}

	private static float ascent() {
		return DEFAULT_FONT.getLineMetrics("0", fontRenderContext.get()).getAscent();
	}

	private static int lineCount(String text) {
		return text == null ? 0 : lines(text).length;
	}

	/** Colour of a value text from the DRAW_SD_NEGATIVE and DRAW_SD_ZERO flags. */
	private static Color infoColor(int flags) {
		// DRAW_SD_NEGATIVE takes precedence over DRAW_SD_ZERO.
		return (flags & ActiveObject.DRAW_SD_NEGATIVE) != 0 ? ERROR : (flags & ActiveObject.DRAW_SD_ZERO) != 0 ? ZERO : INFO;
	}

	/** Name centred below the element, the value text below the name. */
	private static void labelBelow(Graphics2D g, int x, int y, int w, int h, String name, String info, int flags) {
		// 2 pixels below the element, plus the ascent, to put the first baseline there.
		double ty = y + h + 2 + ascent();
		text(g, name, x + w / 2.0, ty, NAME, true);
		// The value text starts after as many lines as the name has; a null name takes none.
		text(g, info, x + w / 2.0, ty + lineCount(name) * lineHeight(DEFAULT_FONT, fontRenderContext.get()), infoColor(flags), true);
	}

	/** Name to the right of an icon, the value text below the name. */
	private static void labelRight(Graphics2D g, int x, int y, int w, int h, String name, String info) {
		double ty = y + ascent();
		text(g, name, x + w + 4, ty, NAME, false);
		text(g, info, x + w + 4, ty + lineCount(name) * lineHeight(DEFAULT_FONT, fontRenderContext.get()), INFO, false);
	}

	private static void fillDraw(Graphics2D g, Shape s, Color fill, Color line) {
		if (fill != null) {
			g.setColor(fill);
			g.fill(s);
		}
		if (line != null) {
			g.setColor(line);
			g.draw(s);
		}
	}

	/**
	 * Body of a system dynamics element: an array is shown as a second copy behind, a shadow as a
	 * grey copy; dashed outline when dashed is set.
	 */
	private static void sdBody(Graphics2D g, Shape s, Color fill, int flags, boolean dashed) {
		g.setStroke(DEFAULT_STROKE);
		// The array copy (offset 3) and the shadow (offset 2) are drawn first, so they lie behind
		// the body.
		if ((flags & ActiveObject.DRAW_SD_ARRAY) != 0)
			fillDraw(g, AffineTransform.getTranslateInstance(3, 3).createTransformedShape(s), fill != null ? fill : FILL, LINE);
		if ((flags & ActiveObject.DRAW_SD_SHADOW) != 0)
			fillDraw(g, AffineTransform.getTranslateInstance(2, 2).createTransformedShape(s), SHADOW, null);
		g.setColor(fill != null ? fill : FILL);
		g.fill(s);
		g.setColor(LINE);
		if (dashed)
			g.setStroke(DASHED);
		g.draw(s);
		// Leaves the default stroke for what follows.
		g.setStroke(DEFAULT_STROKE);
	}

	/** Filled arrow head at (x1,y1) pointing away from (x0,y0). */
	private static void arrowHead(Graphics2D g, double x0, double y0, double x1, double y1, double size) {
		double a = Math.atan2(y1 - y0, x1 - x0);
		Path2D.Double p = new Path2D.Double();
		p.moveTo(x1, y1);
		// The two barbs are 0.4 radians (about 23 degrees) either side of the reverse direction.
		p.lineTo(x1 - size * Math.cos(a - 0.4), y1 - size * Math.sin(a - 0.4));
		p.lineTo(x1 - size * Math.cos(a + 0.4), y1 - size * Math.sin(a + 0.4));
		p.closePath();
		g.fill(p);
	}

	private static Path2D polyline(int[] xs, int[] ys) {
		Path2D.Double p = new Path2D.Double();
		// xs must not be empty and ys at least as long.
		p.moveTo(xs[0], ys[0]);
		for (int i = 1; i < xs.length; i++)
			p.lineTo(xs[i], ys[i]);
		return p;
	}

	private static Path2D diamond(double x, double y, double w, double h) {
		Path2D.Double p = new Path2D.Double();
		p.moveTo(x + w / 2, y);
		p.lineTo(x + w, y + h / 2);
		p.lineTo(x + w / 2, y + h);
		p.lineTo(x, y + h / 2);
		p.closePath();
		return p;
	}

	/** Text centred in a box, its middle at the box's middle. */
	private static void centredText(Graphics2D g, String s, double x, double y, double w, double h, Color color) {
		// Moving the baseline down by half the ascent centres the text vertically in the box.
		text(g, s, x + w / 2, y + h / 2 + ascent() / 2 - 1, color, true);
	}

	// ------------------------------------------------------------------ model view: system dynamics

	/**
	 * Parameter: a circle with a diagonal tick; DRAW_PARAMETER_DYNAMIC dashes it.
	 */
	public static void drawParameter(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info, int flags) {
		Ellipse2D.Double e = new Ellipse2D.Double(x, y, w, h);
		sdBody(g, e, FILL, flags, (flags & ActiveObject.DRAW_PARAMETER_DYNAMIC) != 0);
		g.draw(new Line2D.Double(x + w * 0.3, y + h * 0.7, x + w * 0.7, y + h * 0.3));
		labelBelow(g, x, y, w, h, name, info, flags);
	}

	/**
	 * Stock: a box filled from the bottom to the level (pixels); the last change, between the
	 * previous level (level - accrual) and this one, is shown in accrualColor.
	 */
	public static void drawStock(Panel panel, Graphics2D g, int x, int y, int w, int h, int level, int accrual, String name, String info,
			double value, Color accrualColor, int flags) {
		Rectangle box = new Rectangle(x, y, w, h);
		sdBody(g, box, FILL, flags, false);
		// The level is clamped to the box, 0 to h pixels.
		int l = Math.max(0, Math.min(h, level));
		g.setColor(value < 0 ? NEGATIVE : STOCK);
		g.fillRect(x + 1, y + h - l, w - 1, l);
		if (accrualColor != null && accrual != 0) {
			// The band lies between the previous and the current level, whichever is higher: level
			// 30 with accrual -10 colours 30 to 40.
			int previous = Math.max(0, Math.min(h, level - accrual)), top = Math.max(l, previous), bottom = Math.min(l, previous);
			g.setColor(accrualColor);
			g.fillRect(x + 1, y + h - top, w - 1, top - bottom);
		}
		// The outline is drawn again over the fills.
		g.setColor(LINE);
		g.draw(box);
		labelBelow(g, x, y, w, h, name, info, flags);
	}

	/**
	 * Flow: a pipe of the given width along the points with a valve at the control point. Arrow
	 * heads at the ends when startArrow/endArrow are non-zero, clouds for DRAW_SD_NO_SOURCE and
	 * DRAW_SD_NO_TARGET; saturation (model time in slow real time) moves the pipe's pattern.
	 */
	public static void drawFlow(Panel panel, Graphics2D g, int[] xs, int[] ys, int xControl, int yControl, float width, int startArrow,
			int endArrow, String name, String info, Color color, double saturation, int flags) {
		int n = xs.length;
		if (n < 2)
			return;
		Path2D pipe = polyline(xs, ys);
		// At least 3 pixels, so the inner dashes, a third of the width, stay visible.
		float w = Math.max(width, 3f);
		g.setColor(color != null ? color : FLOW);
		g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
		g.draw(pipe);
		g.setColor(FILL);
		// One unit of saturation moves the pattern 8 pixels, one whole 4 + 4 period; the double
		// modulo keeps the phase in 0..8 for negative values, 0.25 giving 6.
		g.setStroke(new BasicStroke(w / 3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 4, 4 }, (float) ((-saturation * 8 % 8 + 8) % 8)));
		g.draw(pipe);
		g.setStroke(DEFAULT_STROKE);
		g.setColor(color != null ? color : FLOW);
		// Arrow size w + 6 keeps the head wider than the pipe.
		if (endArrow != 0)
			arrowHead(g, xs[n - 2], ys[n - 2], xs[n - 1], ys[n - 1], w + 6);
		if (startArrow != 0)
			arrowHead(g, xs[1], ys[1], xs[0], ys[0], w + 6);
		if ((flags & ActiveObject.DRAW_SD_NO_SOURCE) != 0)
			cloud(g, xs[0], ys[0]);
		if ((flags & ActiveObject.DRAW_SD_NO_TARGET) != 0)
			cloud(g, xs[n - 1], ys[n - 1]);
		Path2D valve = new Path2D.Double();
		valve.moveTo(xControl - 5, yControl - 6);
		valve.lineTo(xControl + 5, yControl + 6);
		valve.lineTo(xControl + 5, yControl - 6);
		valve.lineTo(xControl - 5, yControl + 6);
		valve.closePath();
		sdBody(g, valve, FILL, flags & (ActiveObject.DRAW_SD_ARRAY | ActiveObject.DRAW_SD_SHADOW), false);
		labelBelow(g, xControl - 5, yControl - 6, 10, 12, name, info, flags);
	}

	private static void cloud(Graphics2D g, int x, int y) {
		g.setStroke(DEFAULT_STROKE);
		// Three overlapping circles 5 apart, the middle one 2 pixels higher.
		for (int i = 0; i < 3; i++)
			fillDraw(g, new Ellipse2D.Double(x - 9 + i * 5, y - 5 - (i % 2) * 2, 8, 8), FILL, LINE);
	}

	/**
	 * Auxiliary variable: a circle filled with the background colour; a diamond for
	 * DRAW_SD_CONSTANT, dashed for DRAW_SD_EXTERNAL.
	 */
	public static void drawAuxiliaryVariable(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info, Color background,
			int flags) {
		Shape s = (flags & ActiveObject.DRAW_SD_CONSTANT) != 0 ? diamond(x, y, w, h) : new Ellipse2D.Double(x, y, w, h);
		sdBody(g, s, background, flags, (flags & ActiveObject.DRAW_SD_EXTERNAL) != 0);
		labelBelow(g, x, y, w, h, name, info, flags);
	}

	/**
	 * Sets the arc to the circular arc from (x0,y0) to (x1,y1) that bulges to the left of the
	 * direction of travel by closeness times the distance between the points (negative: to the
	 * right).
	 */
	public static void setupDependencyArc(Arc2D.Double arc, double x0, double y0, double x1, double y1, double closeness) {
		double dx = x1 - x0, dy = y1 - y0, len = Math.hypot(dx, dy);
		// Coincident points give an empty arc at the start point.
		if (len == 0) {
			arc.setArc(x0, y0, 0, 0, 0, 0, Arc2D.OPEN);
			return;
		}
		double s = closeness * len;
		// A near-zero bulge is raised to 0.001 of the length so the radius stays finite; closeness
		// 0 bulges to the left.
		if (Math.abs(s) < 1e-3 * len)
			s = Math.copySign(1e-3 * len, closeness == 0 ? 1 : closeness);
		// unit normal to the left (screen coordinates), arc middle and centre
		double nx = dy / len, ny = -dx / len;
		double mx = (x0 + x1) / 2 + nx * s, my = (y0 + y1) / 2 + ny * s;
		// Radius from chord c and bulge s, r = (c^2/4 + s^2) / (2|s|): a 100-long chord with bulge
		// 50 gives r = 50, a half circle.
		double r = (len * len / 4 + s * s) / (2 * Math.abs(s));
		// Signed distance of the centre from the chord middle; negative once the arc is more than
		// a half circle.
		double d = r - Math.abs(s), sign = Math.signum(s);
		double cx = (x0 + x1) / 2 - nx * d * sign, cy = (y0 + y1) / 2 - ny * d * sign;
		// Negated because Arc2D counts degrees counter-clockwise with y up, while screen y points
		// down.
		double a0 = -Math.toDegrees(Math.atan2(y0 - cy, x0 - cx));
		double a1 = -Math.toDegrees(Math.atan2(y1 - cy, x1 - cx));
		double am = -Math.toDegrees(Math.atan2(my - cy, mx - cx));
		// Counter-clockwise extent from start to end in 0..360; if the middle point is not within
		// it, the arc runs the other way and 360 is taken off.
		double extent = ((a1 - a0) % 360 + 360) % 360;
		if (((am - a0) % 360 + 360) % 360 > extent)
			extent -= 360;
		arc.setArc(cx - r, cy - r, 2 * r, 2 * r, a0, extent, Arc2D.OPEN);
	}

	/**
	 * Dependency link along an arc with an arrow head at its end; see drawLineLink.
	 */
	public static void drawArcLink(Graphics2D g, Arc2D.Double arc, Color color, int style, String name, float size, int flags) {
		// The point at 95% of the extent gives the arrow's direction, so the head follows the
		// arc's tangent.
		Arc2D.Double before = new Arc2D.Double(arc.x, arc.y, arc.width, arc.height, arc.start, arc.extent * 0.95, Arc2D.OPEN);
		Point2D end = arc.getEndPoint(), from = before.getEndPoint();
		// Half the extent gives the arc's middle for the label and the delay mark.
		Arc2D.Double middle = new Arc2D.Double(arc.x, arc.y, arc.width, arc.height, arc.start, arc.extent / 2, Arc2D.OPEN);
		link(g, arc, from.getX(), from.getY(), end.getX(), end.getY(), middle.getEndPoint(), color, style, name, size, flags);
	}

	/**
	 * Straight dependency link from (x0,y0) to (x1,y1) with an arrow head: style is a
	 * Presentable.LINE_STYLE_* code, size the line width (the arrow grows with it), name the
	 * polarity or label drawn at the middle. DRAW_SD_LINK_INITIAL dashes the line,
	 * DRAW_SD_LINK_DELAY crosses it with a delay mark.
	 */
	public static void drawLineLink(Graphics2D g, int x0, int y0, int x1, int y1, Color color, int style, String name, float size, int flags) {
		link(g, new Line2D.Double(x0, y0, x1, y1), x0, y0, x1, y1, new Point2D.Double((x0 + x1) / 2.0, (y0 + y1) / 2.0), color, style, name, size,
				flags);
	}

	private static void link(Graphics2D g, Shape s, double xb, double yb, double x1, double y1, Point2D middle, Color color, int style,
			String name, float size, int flags) {
		g.setColor(color != null ? color : LINE);
		g.setStroke(stroke(size, (flags & ActiveObject.DRAW_SD_LINK_INITIAL) != 0 ? Presentable.LINE_STYLE_DASHED : style));
		g.draw(s);
		g.setStroke(DEFAULT_STROKE);
		// The arrow grows 2 pixels per unit of line width: size 2 gives 10.
		arrowHead(g, xb, yb, x1, y1, 6 + 2 * size);
		if ((flags & ActiveObject.DRAW_SD_LINK_DELAY) != 0) {
			// Two cross strokes 4 apart along the link, each 10 long, perpendicular to it at its
			// middle.
			double a = Math.atan2(y1 - yb, x1 - xb), cx = Math.cos(a), sy = Math.sin(a);
			for (int k = -1; k <= 1; k += 2)
				g.draw(new Line2D.Double(middle.getX() + k * 2 * cx - 5 * sy, middle.getY() + k * 2 * sy + 5 * cx,
						middle.getX() + k * 2 * cx + 5 * sy, middle.getY() + k * 2 * sy - 5 * cx));
		}
		// The label sits 4 pixels right of and above the middle.
		text(g, name, middle.getX() + 4, middle.getY() - 4, color != null ? color : LINE, false);
	}

	/**
	 * Causal loop mark: a circular arrow around the loop text (e.g. "R" or "B") centred at (x,y),
	 * the name below.
	 */
	public static void drawCausalLoop(Graphics2D g, int x, int y, boolean antiClockwise, Color color, String causalLoop, String name) {
		int r = 12;
		// Both settings cover the same 300 degree arc, from -60 to 240, run in opposite
		// directions, so only the arrow's end changes.
		double start = antiClockwise ? -60 : 240, extent = antiClockwise ? 300 : -300;
		Arc2D.Double arc = new Arc2D.Double(x - r, y - r, 2 * r, 2 * r, start, extent, Arc2D.OPEN);
		// The point at 93% of the extent gives the arrow's direction.
		Arc2D.Double before = new Arc2D.Double(x - r, y - r, 2 * r, 2 * r, start, extent * 0.93, Arc2D.OPEN);
		g.setColor(color != null ? color : LINE);
		g.setStroke(DEFAULT_STROKE);
		g.draw(arc);
		arrowHead(g, before.getEndPoint().getX(), before.getEndPoint().getY(), arc.getEndPoint().getX(), arc.getEndPoint().getY(), 6);
		centredText(g, causalLoop, x - r, y - r, 2 * r, 2 * r, color != null ? color : LINE);
		text(g, name, x, y + r + 2 + ascent(), NAME, true);
	}

	// ------------------------------------------------------------------ model view: events and statecharts

	/**
	 * Event: a clock face; pale yellow while scheduled (DRAW_SD_SHADOW), orange while executing
	 * (DRAW_SD_CONSTANT).
	 */
	public static void drawEvent(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info, int flags) {
		event(g, x, y, w, h, flags, false);
		// Flags 0 for the label: the event's flags only choose the face colour.
		labelBelow(g, x, y, w, h, name, info, 0);
	}

	/**
	 * Dynamic event: as drawEvent with a dashed face.
	 */
	public static void drawDynamicEvent(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info, int flags) {
		event(g, x, y, w, h, flags, true);
		labelBelow(g, x, y, w, h, name, info, 0);
	}

	private static void event(Graphics2D g, int x, int y, int w, int h, int flags, boolean dashed) {
		// DRAW_SD_CONSTANT takes precedence over DRAW_SD_SHADOW.
		Color fill = (flags & ActiveObject.DRAW_SD_CONSTANT) != 0 ? ACTIVE : (flags & ActiveObject.DRAW_SD_SHADOW) != 0 ? PENDING : FILL;
		// Flags 0, so sdBody draws no array copy or shadow for flags that mean executing or
		// scheduled here.
		sdBody(g, new Ellipse2D.Double(x, y, w, h), fill, 0, dashed);
		double cx = x + w / 2.0, cy = y + h / 2.0;
		g.draw(new Line2D.Double(cx, cy, cx, y + h * 0.2));
		g.draw(new Line2D.Double(cx, cy, x + w * 0.75, cy));
	}

	/**
	 * Schedule: a calendar sheet.
	 */
	public static void drawSchedule(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		calendar(g, x, y, w, h);
		labelBelow(g, x, y, w, h, name, info, 0);
	}

	private static void calendar(Graphics2D g, int x, int y, int w, int h) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Rectangle(x, y, w, h), FILL, LINE);
		g.setColor(ERROR);
		// The header band is a quarter of the height, at least 2 pixels.
		g.fillRect(x + 1, y + 1, w - 1, Math.max(2, h / 4));
		g.setColor(LINE);
		// Two lines each way split the area under the header into a 3 x 3 grid.
		for (int i = 1; i < 3; i++) {
			g.drawLine(x + w * i / 3, y + h / 4, x + w * i / 3, y + h);
			g.drawLine(x, y + h / 4 + (h - h / 4) * i / 3, x + w, y + h / 4 + (h - h / 4) * i / 3);
		}
	}

	/**
	 * State: a rounded box filled with the background colour, outlined bold in orange while
	 * active; the text at (labelX,labelY) relative to the corner.
	 */
	public static void drawState(Panel panel, Graphics2D g, int x, int y, int w, int h, int labelX, int labelY, String text, Color background,
			boolean active) {
		// Corner arcs of 12, i.e. a radius of 6.
		RoundRectangle2D.Double r = new RoundRectangle2D.Double(x, y, w, h, 12, 12);
		g.setColor(background != null ? background : FILL);
		g.fill(r);
		g.setStroke(active ? BOLD : DEFAULT_STROKE);
		g.setColor(active ? ACTIVE : LINE);
		g.draw(r);
		g.setStroke(DEFAULT_STROKE);
		text(g, text, x + labelX, y + labelY + ascent(), NAME, false);
	}

	/**
	 * History state: a circle with H (shallow) or H* (deep).
	 */
	public static void drawHistoryState(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, boolean shallow) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Ellipse2D.Double(x, y, w, h), FILL, LINE);
		centredText(g, shallow ? "H" : "H*", x, y, w, h, LINE);
	}

	/**
	 * Branch: a small diamond.
	 */
	public static void drawBranchState(Panel panel, Graphics2D g, int x, int y, int w, int h, String name) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, diamond(x, y, w, h), FILL, LINE);
	}

	/**
	 * Final state: a ring around a dot, orange when active.
	 */
	public static void drawFinalState(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, boolean active) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Ellipse2D.Double(x, y, w, h), FILL, active ? ACTIVE : LINE);
		g.setColor(active ? ACTIVE : LINE);
		g.fill(new Ellipse2D.Double(x + w / 4.0, y + h / 4.0, w / 2.0, h / 2.0));
	}

	/**
	 * Transition along the points with an arrow at the end: orange while waiting
	 * (DRAW_SD_SHADOW), red when just taken (DRAW_SD_CONSTANT). The caption is at
	 * (labelX,labelY) relative to the first point.
	 */
	public static void drawTransition(Panel panel, Graphics2D g, int[] xs, int[] ys, int labelX, int labelY, String caption, String info,
			int flags) {
		int n = xs.length;
		if (n < 2)
			return;
		// FIRED (DRAW_SD_CONSTANT) takes precedence over ACTIVE (DRAW_SD_SHADOW).
		Color c = (flags & ActiveObject.DRAW_SD_CONSTANT) != 0 ? FIRED : (flags & ActiveObject.DRAW_SD_SHADOW) != 0 ? ACTIVE : LINE;
		g.setColor(c);
		// Comparing by reference works because c is always one of the three constants.
		g.setStroke(c == LINE ? DEFAULT_STROKE : BOLD);
		g.draw(polyline(xs, ys));
		g.setStroke(DEFAULT_STROKE);
		arrowHead(g, xs[n - 2], ys[n - 2], xs[n - 1], ys[n - 1], 7);
		// The ascent is added so that labelY is the top of the caption.
		double ty = ys[0] + labelY + ascent();
		text(g, caption, xs[0] + labelX, ty, NAME, false);
		text(g, info, xs[0] + labelX, ty + lineCount(caption) * lineHeight(DEFAULT_FONT, fontRenderContext.get()), INFO, false);
	}

	/**
	 * Entry or initial pointer: a dot at (x0,y0) and an arrow to (x1,y1); with showLabel, the label
	 * at (labelX,labelY) relative to the dot.
	 */
	public static void drawEntryPointer(Panel panel, Graphics2D g, int x0, int y0, int x1, int y1, int labelX, int labelY, String label,
			String info, boolean showLabel) {
		g.setColor(LINE);
		g.setStroke(DEFAULT_STROKE);
		g.fill(new Ellipse2D.Double(x0 - 3, y0 - 3, 6, 6));
		g.drawLine(x0, y0, x1, y1);
		arrowHead(g, x0, y0, x1, y1, 7);
		if (showLabel) {
			double ty = y0 + labelY + ascent();
			text(g, label, x0 + labelX, ty, NAME, false);
			text(g, info, x0 + labelX, ty + lineCount(label) * lineHeight(DEFAULT_FONT, fontRenderContext.get()), INFO, false);
		}
	}

	// ------------------------------------------------------------------ model view: action charts

	/**
	 * Action chart frame: a box in the given colour, the label at (labelX,labelY) relative to the
	 * corner.
	 */
	public static void drawActionChart(Panel panel, Graphics2D g, int x, int y, int w, int h, int labelX, int labelY, String label, Color color) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Rectangle(x, y, w, h), color, LINE);
		text(g, label, x + labelX, y + labelY + ascent(), NAME, false);
	}

	/**
	 * Block box with its label centred (when shown); red outline when not legal.
	 */
	private static void block(Graphics2D g, Shape s, int x, int y, int w, int h, String label, boolean legal, Color color) {
		g.setStroke(legal ? DEFAULT_STROKE : BOLD);
		fillDraw(g, s, color != null ? color : BLOCK, legal ? LINE : ERROR);
		g.setStroke(DEFAULT_STROKE);
		centredText(g, label, x, y, w, h, NAME);
	}

	/**
	 * Code block: a box with the label when withSignature is set.
	 */
	public static void drawCodeBlock(Graphics2D g, int x, int y, int w, int h, String label, boolean withSignature, Color color) {
		block(g, new Rectangle(x, y, w, h), x, y, w, h, withSignature ? label : null, true, color);
	}

	/**
	 * Local variable: a box with a marked left edge, the label when withSignature is set.
	 */
	public static void drawLocalVariable(Graphics2D g, int x, int y, int w, int h, String label, boolean withSignature, Color color) {
		block(g, new Rectangle(x, y, w, h), x, y, w, h, withSignature ? label : null, true, color);
		g.setColor(LINE);
		g.drawLine(x + 4, y, x + 4, y + h);
	}

	/**
	 * Loop header: a box with cut corners, red outline until initialized.
	 */
	public static void drawLoopBlock(Graphics2D g, int x, int y, int w, int h, String label, boolean initialized, Color color) {
		// The cut is half the height, at most 8 pixels.
		int c = Math.min(h / 2, 8);
		Path2D.Double p = new Path2D.Double();
		p.moveTo(x + c, y);
		p.lineTo(x + w - c, y);
		p.lineTo(x + w, y + c);
		p.lineTo(x + w, y + h);
		p.lineTo(x, y + h);
		p.lineTo(x, y + c);
		p.closePath();
		block(g, p, x, y, w, h, label, initialized, color);
	}

	/**
	 * Body area of a loop: a dashed frame.
	 */
	public static void drawLoopArea(Graphics2D g, int x, int y, int w, int h) {
		g.setColor(LINE);
		g.setStroke(DASHED);
		g.drawRect(x, y, w, h);
		g.setStroke(DEFAULT_STROKE);
	}

	/**
	 * Decision: a diamond with the description, red outline when not legal, and the branch starts
	 * "true" at xTrue and "false" at xFalse (x relative to the block; dashed when the branches are
	 * optional). The refactoring and width arguments do not change the picture.
	 */
	public static void drawDecisionBlock(Graphics2D g, int x, int y, int w, int h, String description, boolean legal, Color color,
			boolean canBeDeleted, int refactoringX, int refactoringY, boolean optionalBranches, int xTrue, int xFalse, int inLegalWidth,
			int legalInWidth) {
		block(g, diamond(x, y, w, h), x, y, w, h, description, legal, color);
		g.setColor(LINE);
		g.setStroke(optionalBranches ? DASHED : DEFAULT_STROKE);
		int yb = y + h / 2;
		g.drawLine(x, yb, x + xTrue, yb);
		g.drawLine(x + w, yb, x + xFalse, yb);
		g.setStroke(DEFAULT_STROKE);
		// The "true" text stays to the left of the block even when xTrue is positive.
		text(g, "true", x + Math.min(xTrue, 0) + 2, yb - 3, LINE, false);
		text(g, "false", x + w + 2, yb - 3, LINE, false);
	}

	/**
	 * Return block: a rounded box with "return" and the returned expression; red outline when the
	 * expression is missing.
	 */
	public static void drawReturnBlock(Graphics2D g, int x, int y, int w, int h, String returnInput, boolean returnInputDefined, Color color) {
		// Corner arcs equal to the height give semicircular ends.
		block(g, new RoundRectangle2D.Double(x, y, w, h, h, h), x, y, w, h, returnInput == null ? "return" : "return " + returnInput,
				returnInputDefined, color);
	}

	/**
	 * Break block: a rounded box with "break" when withSignature is set.
	 */
	public static void drawBreakBlock(Graphics2D g, int x, int y, int w, int h, boolean withSignature, Color color) {
		block(g, new RoundRectangle2D.Double(x, y, w, h, h, h), x, y, w, h, withSignature ? "break" : null, true, color);
	}

	/**
	 * Link between blocks: a line of length len down from (x,y) with an arrow.
	 */
	public static void drawActionChartLink(Graphics2D g, int x, int y, int len) {
		g.setColor(LINE);
		g.setStroke(DEFAULT_STROKE);
		g.drawLine(x, y, x, y + len);
		arrowHead(g, x, y, x, y + len, 6);
	}

	// ------------------------------------------------------------------ model view: structure

	/**
	 * Port: a small filled square with its name.
	 */
	public static void drawPort(Panel panel, Graphics2D g, int x, int y, int w, int h, String name) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Rectangle(x, y, w, h), INFO, LINE);
		labelBelow(g, x, y, w, h, name, null, 0);
	}

	/**
	 * Connector along the points, with filled or hollow end dots.
	 */
	public static void drawConnector(Panel panel, Graphics2D g, int[] xs, int[] ys, boolean filled) {
		int n = xs.length;
		if (n == 0)
			return;
		g.setColor(LINE);
		g.setStroke(DEFAULT_STROKE);
		g.draw(polyline(xs, ys));
		// Both ends get a dot; a one-point connector draws it twice in the same place.
		for (int i : new int[] { 0, n - 1 })
			fillDraw(g, new Ellipse2D.Double(xs[i] - 3, ys[i] - 3, 6, 6), filled ? LINE : FILL, LINE);
	}

	/**
	 * Environment: a gridded square.
	 */
	public static void drawEnvironment(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Rectangle(x, y, w, h), SELECTED, LINE);
		g.setColor(LINE);
		for (int i = 1; i < 3; i++) {
			g.drawLine(x + w * i / 3, y, x + w * i / 3, y + h);
			g.drawLine(x, y + h * i / 3, x + w, y + h * i / 3);
		}
		// The centre cell is filled, inset by 1 pixel.
		g.fill(new Ellipse2D.Double(x + w / 3.0 + 1, y + h / 3.0 + 1, w / 3.0 - 2, h / 3.0 - 2));
		labelBelow(g, x, y, w, h, name, info, 0);
	}

	/**
	 * Embedded object: its own icon (shape -1) with its origin at (x,y), the text below the box.
	 */
	public static void drawEmbeddedObject(Panel panel, Graphics2D g, int x, int y, int w, int h, ActiveObject embedded, String text) {
		// The icon is drawn with its origin at (x,y); the caller's transform is restored
		// afterwards.
		AffineTransform t = g.getTransform();
		g.translate(x, y);
		// A presentation Shape draws itself; otherwise the object draws its shape -1.
		Object icon = embedded.getPersistentShape(-1);
		if (icon instanceof com.xj.anylogic.engine.presentation.Shape)
			((com.xj.anylogic.engine.presentation.Shape) icon).draw(panel, g, g.getTransform(), true);
		else
			embedded.drawShape(-1, panel, g, g.getTransform(), true);
		g.setTransform(t);
		labelBelow(g, x, y, w, h, text, null, 0);
	}

	/**
	 * Embedded object without an icon: a box (rounded for agents) with the class name, the text
	 * below.
	 */
	public static void drawEmbeddedObjectDefault(Panel panel, Graphics2D g, int x, int y, int w, int h, String text, String className,
			boolean agent) {
		Shape s = agent ? new RoundRectangle2D.Double(x, y, w, h, 10, 10) : new Rectangle(x, y, w, h);
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, s, SELECTED, LINE);
		centredText(g, className, x, y, w, h, NAME);
		labelBelow(g, x, y, w, h, text, null, 0);
	}

	// ------------------------------------------------------------------ model view: data element icons

	/** Icon frame; leaves the line colour set for the glyph drawn on top. */
	private static void iconBox(Graphics2D g, int x, int y, int w, int h, Color fill) {
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, new Rectangle(x, y, w, h), fill, LINE);
		g.setColor(LINE);
	}

	/** Database cylinder filling the box. */
	private static void cylinder(Graphics2D g, int x, int y, int w, int h) {
		// Each ellipse is a quarter of the box height, at least 4 pixels.
		int e = Math.max(4, h / 4);
		Path2D.Double body = new Path2D.Double();
		// Bottom half of the top ellipse left to right, the right side down, the bottom half of
		// the lower ellipse back to the left, closed along the left side.
		body.append(new Arc2D.Double(x, y, w, e, 180, 180, Arc2D.OPEN), false);
		body.lineTo(x + w, y + h - e / 2.0);
		body.append(new Arc2D.Double(x, y + h - e, w, e, 0, -180, Arc2D.OPEN), true);
		body.closePath();
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, body, SELECTED, LINE);
		// The top ellipse is drawn whole over the body, as the lid.
		fillDraw(g, new Ellipse2D.Double(x, y, w, e), FILL, LINE);
	}

	/** Paper sheet with a folded corner. */
	private static void sheet(Graphics2D g, int x, int y, int w, int h) {
		// The fold is a quarter of the width, at least 3 pixels.
		int c = Math.max(3, w / 4);
		Path2D.Double p = new Path2D.Double();
		p.moveTo(x, y);
		p.lineTo(x + w - c, y);
		p.lineTo(x + w, y + c);
		p.lineTo(x + w, y + h);
		p.lineTo(x, y + h);
		p.closePath();
		g.setStroke(DEFAULT_STROKE);
		fillDraw(g, p, FILL, LINE);
		g.drawLine(x + w - c, y, x + w - c, y + c);
		g.drawLine(x + w - c, y + c, x + w, y + c);
	}

	public static void drawPlainVariableIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info, boolean selected) {
		iconBox(g, x, y, w, h, selected ? SELECTED : FILL);
		g.fill(new Ellipse2D.Double(x + w / 3.0, y + h / 3.0, w / 3.0, h / 3.0));
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawCollectionIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		g.setStroke(DEFAULT_STROKE);
		// The back sheet (offset 4) is drawn first, so the sheet at the corner lies on top.
		for (int i = 2; i >= 0; i--)
			fillDraw(g, new Rectangle(x + i * 2, y + i * 2, w - 4, h - 4), FILL, LINE);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawFunctionIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		centredText(g, "f()", x, y, w, h, LINE);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawTableFunctionIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		int[] xs = { x + 2, x + w / 3, x + 2 * w / 3, x + w - 2 }, ys = { y + h - 3, y + h / 2, y + 2 * h / 3, y + 3 };
		g.draw(polyline(xs, ys));
		for (int i = 0; i < 4; i++)
			g.fill(new Rectangle2D.Double(xs[i] - 1.5, ys[i] - 1.5, 3, 3));
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawScheduleIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		calendar(g, x, y, w, h);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawDatasetIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		// Point heights from (i * 37) % 4 + 1 are 2, 3, 4 and 1 fifths of the height.
		for (int i = 1; i <= 4; i++)
			g.fill(new Ellipse2D.Double(x + w * i / 5.0 - 1.5, y + h - h * ((i * 37) % 4 + 1) / 5.0 - 1.5, 3, 3));
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawStatisticsIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		Path2D.Double bell = new Path2D.Double();
		for (int i = 0; i <= 20; i++) {
			// 21 samples of the normal curve exp(-u^2/2) for u from -2.5 to 2.5.
			double u = (i - 10) / 4.0, px = x + 2 + (w - 4) * i / 20.0, py = y + h - 2 - (h - 5) * Math.exp(-u * u / 2);
			if (i == 0)
				bell.moveTo(px, py);
			else
				bell.lineTo(px, py);
		}
		g.draw(bell);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawHistogramDataIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		double[] heights = { 0.3, 0.7, 0.9, 0.5, 0.2 };
		double bw = (w - 4) / 5.0;
		g.setColor(INFO);
		for (int i = 0; i < 5; i++)
			g.fill(new Rectangle2D.Double(x + 2 + i * bw, y + h - 2 - (h - 4) * heights[i], bw - 1, (h - 4) * heights[i]));
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawHistogram2DDataIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		double cw = (w - 2) / 4.0, ch = (h - 2) / 4.0;
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				// Alpha is 40, 90, 140 or 190, picked by (3i + 5j) % 4.
				g.setColor(new Color(INFO.getRed(), INFO.getGreen(), INFO.getBlue(), 40 + ((i * 3 + j * 5) % 4) * 50));
				g.fill(new Rectangle2D.Double(x + 1 + i * cw, y + 1 + j * ch, cw, ch));
			}
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawDatabaseIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		cylinder(g, x, y, w, h);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawQueryIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		cylinder(g, x, y, w, h);
		// Shifted down by an eighth of the height to centre on the body below the lid.
		centredText(g, "?", x, y + h / 8, w, h, LINE);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawInsertIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		cylinder(g, x, y, w, h);
		centredText(g, "+", x, y + h / 8, w, h, LINE);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawUpdateIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		cylinder(g, x, y, w, h);
		centredText(g, "=", x, y + h / 8, w, h, LINE);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawKeyValueTableIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		iconBox(g, x, y, w, h, FILL);
		g.drawLine(x + w / 3, y, x + w / 3, y + h);
		for (int i = 1; i < 4; i++)
			g.drawLine(x, y + h * i / 4, x + w, y + h * i / 4);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawTextFileIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		sheet(g, x, y, w, h);
		for (int i = 2; i < 5; i++)
			g.drawLine(x + 3, y + h * i / 6, x + w - 3, y + h * i / 6);
		labelRight(g, x, y, w, h, name, info);
	}

	public static void drawExcelFileIcon(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		sheet(g, x, y, w, h);
		g.setColor(new Color(0x207040));
		for (int i = 2; i < 6; i++)
			g.drawLine(x + 2, y + h * i / 6, x + w - 2, y + h * i / 6);
		g.drawLine(x + w / 2, y + h / 3, x + w / 2, y + h * 5 / 6);
		labelRight(g, x, y, w, h, name, info);
	}
}
