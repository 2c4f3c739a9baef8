/*
 * Link segment command that adds a 2D start point to the length, width and endpoints passed to
 * SegmentCommand.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class LinkNode extends SegmentCommand {
   public final double startX;
   public final double startY;

   public LinkNode(Element3DHolder element, double startX, double startY, float width, double totalLen, Object start, Object end) {
      // The superclass takes totalLen before width, the reverse of this constructor's order.
      super(element, totalLen, width, start, end);
      this.startX = startX;
      this.startY = startY;
   }

   @Override
   final void accept(RenderVisitor renderer) {
      renderer.visit(this);
   }
}
