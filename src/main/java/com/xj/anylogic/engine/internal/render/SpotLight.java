/*
 * Spot light node that adds nothing to LightSource; it forwards all arguments and, through the
 * inherited final accept, reaches the visitor's LightSource overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class SpotLight extends LightSource {
   public SpotLight(Light3D light, Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadowsArg, boolean visibleArg) {
      super(light, ambientColor, diffuseColor, specularColor, castShadowsArg, visibleArg);
   }
}
