/*
 * Positioned light with a range, radius, attenuation and intensity; every colour, shadow and
 * shading argument passes through to PositionedLightSource. It overrides no accept method.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class PointLightCommand extends PositionedLightSource {
	public final double range;
	public final double radius;
	public final float attenuation;
	public final float intensity;

	/**
	 * radius comes before range in the arguments.
	 */
	public PointLightCommand(Light3D light, Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows, float features,
			float beckmann, float intr, double radius, double range, float attenuation, float intensity, float softness,
			float blur, float modulate, boolean visible) {
		// softness, blur and modulate are passed straight after intr, skipping the four values
		// this class stores.
		super(light, ambientColor, diffuseColor, specularColor, castShadows, features, beckmann, intr, softness, blur, modulate, visible);
		this.radius = radius;
		this.range = range;
		this.attenuation = attenuation;
		this.intensity = intensity;
	}
}
