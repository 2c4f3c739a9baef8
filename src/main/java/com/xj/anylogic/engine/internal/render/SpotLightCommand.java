package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

/**
 * Spot light data; the constructor takes falloff before spread, the reverse of the field order.
 */
public final class SpotLightCommand extends LightSource {
	public final double spread;
	public final double falloff;
	
	public SpotLightCommand(Light3D light, Color global, Color local, Color source, boolean on, double falloff, double spread, boolean smooth) {
		super(light, global, local, source, on, smooth);
		this.falloff = falloff;
		this.spread = spread;
	}
}
