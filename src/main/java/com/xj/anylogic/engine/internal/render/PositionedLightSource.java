package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

/**
 * Base for lights placed in the scene; the six light parameters are passed to the renderer as they
 * are.
 */
public abstract class PositionedLightSource extends LightSource {
	public final float features;
	public final float beckmann;
	public final float intr;
	public final float softness;
	public final float blur;
	public final float modulate;

	/**
	 * The six floats are adjacent and of the same type, so swapping two arguments still compiles.
	 * No value is checked or clamped here.
	 */
	public PositionedLightSource(Light3D light, Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows,
			float features, float beckmann, float intr, float softness, float blur, float modulate, boolean visible) {
		super(light, ambientColor, diffuseColor, specularColor, castShadows, visible);
		this.features = features;
		this.beckmann = beckmann;
		this.intr = intr;
		this.softness = softness;
		this.blur = blur;
		this.modulate = modulate;
	}
}
