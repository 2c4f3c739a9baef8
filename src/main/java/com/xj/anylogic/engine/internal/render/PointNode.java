/*
 * Render node for a single 2D point bound to a 3D element holder; accept passes it to the
 * visitor's point overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class PointNode extends PresentedNode {
   private static final long CLASS_ID = 3263927369519594717L;
   public final double x;
   public final double y;

   public PointNode(Element3DHolder element3D, double x, double y) {
      super(element3D);
      this.x = x;
      this.y = y;
   }

   @Override
   final void accept(RenderVisitor renderer) {
      renderer.visit(this);
   }
}
