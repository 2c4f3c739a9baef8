/*
 * Light source with spread and falloff values and no accept of its own; the constructor takes
 * falloff before spread.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class SpotLightCommand extends LightSource {
	public final double spread;
	public final double falloff;
	
	public SpotLightCommand(Light3D light, Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows, double falloff, double spread, boolean visible) {
		super(light, ambientColor, diffuseColor, specularColor, castShadows, visible);
		this.falloff = falloff;
		this.spread = spread;
	}
}
