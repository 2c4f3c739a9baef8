/*
 * Render command carrying one color, which accept hands to the visitor's color overload.
 */
package com.xj.anylogic.engine.internal.render;

import java.awt.Color;

public final class ColorNode extends CommandBase {
   public final Color color;

   public ColorNode(Color color) {
      this.color = color;
   }

   @Override
   final void accept(RenderVisitor renderer) {
      renderer.visit(this);
   }
}
