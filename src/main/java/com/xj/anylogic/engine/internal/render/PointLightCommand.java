package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class PointLightCommand extends PositionedLightSource {
	public final double range;
	public final double radius;
	public final float attenuation;
	public final float intensity;

	/**
	 * shine is stored as attenuation and depth as intensity; radius comes before range in the
	 * arguments.
	 */
	public PointLightCommand(Light3D light, Color global, Color local, Color source, boolean on, float features,
			float beckmann, float intr, double radius, double range, float shine, float depth, float softness,
			float blur, float modulate, boolean smooth) {
		super(light, global, local, source, on, features, beckmann, intr, softness, blur, modulate, smooth);
		this.radius = radius;
		this.range = range;
		this.attenuation = shine;
		this.intensity = depth;
	}
}
