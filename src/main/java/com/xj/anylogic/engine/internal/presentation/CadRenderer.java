/*
 * Renders CAD drawings, made of named layers of GeneralPath shapes, into a cw by ch pixel area.
 * The constructor indexes layers by name. draw scales and shifts the world rectangle into the
 * area, then asks each requested visible layer to paint its paths, either in one override color or
 * in their own colors, optionally luminance-inverted by invertColor.
 */
package com.xj.anylogic.engine.internal.presentation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

public final class CadRenderer {
	
        private static final int INVERT_CAD_COLORS = 1;
    
	private final double originX;
	private final double originY;
	private final double width;
	private final double height;
	
	private final Map<String, CadLayer> layersByName;

	public CadRenderer(final Iterable<CadLayer> layers, 
					   final double originX, 
					   final double originY, 
					   final double width, 
					   final double height) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		
		this.layersByName = new HashMap<String, CadLayer>();
		// A repeated layer name throws a RuntimeException, so layer names must be unique.
		for (CadLayer layer : layers)
		    if (layersByName.put(layer.name, layer) != null)
		        throw new RuntimeException(String.format("CAD contains two layers with the same name %s", layer.name));
	}

	public final void draw(final Graphics2D g, 
						   final int cw, 
					       final int ch, 
					       final String[] layerNames, 
					       final boolean[] visibilities, 
					       final Color[] colors,
					       final int flags) {
		if (Double.isNaN(originX))
			return;
		final Color bc = g.getColor();
		// The smaller ratio fits the whole drawing without distortion: cw=800, ch=600, width=400,
		// height=100 gives min(2, 6) = 2.
		final double scale = Math.min(cw / width, ch / height);
		g.scale(scale, scale);
		g.translate(-originX, -originY);
		// A width of 1/scale in world units becomes one pixel after scaling.
		g.setStroke(new BasicStroke(1f / (float) scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4));
		// These are parallel arrays. A null visibilities array means all layers are visible, a
		// null color keeps the paths' own colors, a fully transparent color hides the layer, and
		// names with no layer are skipped.
		for (int i = 0; i < layerNames.length; ++i) {
			final Color clr = colors[i];
			if ((visibilities == null || visibilities[i]) && (clr == null || clr.getAlpha() != 0)) {
				final CadLayer layer = layersByName.get(layerNames[i]);
				if (layer != null) {
					layer.draw(g, clr, flags);
				}
			}
		}
		g.translate(originX, originY);
		g.scale(1/scale, 1/scale);
		g.setColor(bc);
	}
	
	public final static class CadLayer {
		private final String name;
		private final GeneralPath[] paths;
		private final Color[] colors;
		private final boolean[] filled;
		
		public CadLayer(final String name, 
						final GeneralPath[] paths, 
						final Color[] colors, 
						final boolean[] filled) {
			this.name = name;
			this.colors = colors;
			this.filled = filled;
			this.paths = paths;
		}
		
		public final void draw(final Graphics2D g, 
							   final Color layerColor, 
							   final int flags) {
			if (layerColor != null)
				g.setColor(layerColor);
			Color lastColor = null;
			final boolean invertCadColors = (flags & INVERT_CAD_COLORS) == INVERT_CAD_COLORS;
			for (int i = 0; i < paths.length; ++i) {
				// Colors are compared by reference, so setColor runs only when the Color object
				// changes between consecutive paths.
				if (layerColor == null && colors[i] != lastColor) {
					lastColor = colors[i];
					g.setColor(invertCadColors ? invertColor(lastColor) : lastColor);
				}
				if (filled[i])
					g.fill(paths[i]);
				else
					g.draw(paths[i]);								
			}
		}
	}
	
	// color of the same hue with the inverted luminance
	private static Color invertColor(final Color c) {
		final int r = c.getRed();
		final int g = c.getGreen();
		final int b = c.getBlue();
		// The factor (255 - y) / y makes the new luma 255 - y before clamping. Gray (100,100,100)
		// gives factor 1.55 and becomes (155,155,155); white gives factor 0 and becomes black.
		final float y = 0.299f * r + 0.587f * g + 0.114f * b;
		if (y == 0)
			return Color.WHITE;
		final float factor = Math.max(0, (255 - y) / y);
		return new Color(clampColorComponent(r * factor), 
						 clampColorComponent(g * factor),
						 clampColorComponent(b * factor));
	}
	

	private static int clampColorComponent(final float value) {
		// Adding 0.5 before truncating rounds the non-negative input to nearest, so 154.6 becomes
		// 155.
		return (int) (Math.min(255, value) + 0.5f);
	}
}
