/*
 * Render node bound to a 3D element holder; it carries no data and passes itself to the visitor's
 * matching visit overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class AmbientNode extends PresentedNode {
   private static final long CLASS_ID = -3704149210655828907L;

   public AmbientNode(Element3DHolder element3D) {
      super(element3D);
   }

   @Override
   final void accept(RenderVisitor renderer) {
      renderer.visit(this);
   }
}
