/*
 * Base render node for a light, bound to its Light3D, holding three colors plus shadow and
 * visibility flags.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public abstract class LightSource extends PresentedNode {
   public final Color ambientColor;
   public final Color diffuseColor;
   public final Color specularColor;
   public final boolean castShadows;
   public final boolean visible;

   public LightSource(Light3D light, Color ambientColorArg, Color diffuseColorArg, Color specularColorArg, boolean castShadowsArg, boolean visibleArg) {
      super(light);
      // Null colors become black, so visitors can read all three color fields without null checks.
      this.ambientColor = ambientColorArg != null ? ambientColorArg : Color.BLACK;
      this.diffuseColor = diffuseColorArg != null ? diffuseColorArg : Color.BLACK;
      this.specularColor = specularColorArg != null ? specularColorArg : Color.BLACK;
      this.castShadows = castShadowsArg;
      this.visible = visibleArg;
   }

   /**
    * Being final, this accept also serves subclasses, so a SpotLight reaches the visitor's
    * LightSource overload.
    */
   @Override
   final void accept(RenderVisitor renderer) {
      renderer.visit(this);
   }
}
