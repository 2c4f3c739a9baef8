/*
 * Render node bound to a Light3D, carrying a flag that enables or disables its shadows, sent to
 * the visitor's overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Light3D;

public final class ShadowToggle extends PresentedNode {
   public final boolean enabled;

   public ShadowToggle(Light3D light, boolean enabledArg) {
      super(light);
      this.enabled = enabledArg;
   }

   @Override
   final void accept(RenderVisitor renderer) {
      renderer.visit(this);
   }
}
