/*
 * Draws a map scale ruler in the bottom-right corner of a cw by ch view for an OpenMap projection.
 * drawRuler converts the projection scale to meters per pixel and rounds an 80-pixel span to a
 * multiple of a power of ten meters. It then paints a white-haloed black bracket with a meter or
 * kilometer label and restores the stroke, font and color.
 */
package com.xj.anylogic.engine.internal.presentation;

import com.bbn.openmap.proj.Planet;
import com.bbn.openmap.proj.Proj;
import com.bbn.openmap.proj.Projection;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class GISUtils {
    private static final BasicStroke rulerStroke = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10);

    private static int pixelsPerMeter(Projection proj) {
        // Proj instances supply their own pixels per meter; other projections fall back to the
        // planet default.
        return proj instanceof Proj ? ((Proj) proj).getPPM() : Planet.defaultPixelsPerMeter;
    }

    public static void drawRuler(final Graphics2D g, final Projection proj, final int cw, int ch, final double screenPpi) {
    	final int ppm = pixelsPerMeter(proj); // pixels in a meter
        final int rulerHeight = ch;
        final int rulerPadding = 10;
        // Converts the projection scale into real meters covered by one screen pixel, using the
        // projection's pixels-per-meter.
        final double metersPerPixel = proj.getScale() / ppm;
        final double unr = RULER_UNIT_SCREEN_WIDTH * metersPerPixel; // unrounded ruler length in meters, corresponds to RULER_UNIT_SCREEN_WIDTH pixels on the screen
        final double e10 = Math.pow(10, Math.floor(Math.log10(unr))); // power of 10, such that e10 <= unr < 10*e10
        assert e10 >= 1;
        final double er = unr / e10; // unr / e10
        assert er >= 1;
        assert er < 10;
        // At 3.7 meters per pixel, unr = 296, e10 = 100 and er = 2.96, so mant = 300, which gives
        // an 81-pixel ruler labeled 300 meters.
        final long mant = (long) (Math.round(er) * e10); // ruler mantissa, the ruler has 1-9 mantissa with some power of 10
        final int mantPixelCount = (int) Math.round(mant / metersPerPixel);
        // Nothing is drawn when the view is shorter than 20 pixels or narrower than the ruler plus
        // 20.
        if (rulerHeight < MINIMAL_PADDING_RULER || cw < MINIMAL_PADDING_RULER + mantPixelCount) {
            return; // no space
        }
        final Stroke oldStroke = g.getStroke();
        final Font oldFont = g.getFont();
        final Color oldColor = g.getColor();
        // The bracket ends 10 pixels from the right and bottom edges, with 3-pixel ticks rising at
        // both ends.
        final int l = cw - mantPixelCount - rulerPadding;
        final int b = rulerHeight - rulerPadding;
        final int r = l + mantPixelCount;
        final int t = b - 3;
        final GeneralPath path = ShapeGeometry.sharedPath.get();
        // The shared path is reset first because it may still hold an earlier shape.
        path.reset();
        path.moveTo(l, t);
        path.lineTo(l, b);
        path.lineTo(r, b);
        path.lineTo(r, t);
        g.setColor(Color.WHITE);
        g.setStroke(rulerStroke);
        // This first pass draws a wide white stroke. The same path is redrawn later in black with
        // the default stroke, which leaves a white halo around it.
        g.draw(path);
        g.setStroke(ShapeGeometry.defaultStroke());
        // Kilometers use integer division, which is exact because any mant of 1000 or more is a
        // multiple of 1000.
        final String txt = mant < 1000 ? Long.toString(mant) + Messages.RULER_METERS_SUFFIX : Long.toString(mant / 1000) + Messages.RULER_KILOMETERS_SUFFIX;
        final Font font = ShapeGeometry.defaultFont();
        final FontRenderContext frc = ShapeGeometry.fontRenderContext.get();
        final Rectangle2D bounds = font.getStringBounds(txt, frc);
        g.setFont(font);
        final int fontHeight = (int) font.getLineMetrics(txt, frc).getAscent();
        final int x = (int) ((l + r - bounds.getWidth()) / 2);
        final int y = b - 2;
        // While the color is still white, this box with 2 pixels of side padding clears the ruler
        // under the centered label.
        g.fillRect(x - 2, y - fontHeight, (int) bounds.getWidth() + 4, fontHeight + 1);
        g.setColor(Color.BLACK);
        g.drawString(txt, x, y);
        g.draw(path);
        g.setStroke(oldStroke);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    private static final int RULER_UNIT_SCREEN_WIDTH = 80;
    private static final int MINIMAL_PADDING_RULER = 20;
    
    private static String formatScaleLabel(long mant) {
        return mant < 1000 ? Long.toString(mant) + Messages.RULER_METERS_SUFFIX : Long.toString(mant / 1000) + Messages.RULER_KILOMETERS_SUFFIX;
    }
}
