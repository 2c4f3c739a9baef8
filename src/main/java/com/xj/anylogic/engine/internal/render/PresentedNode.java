/*
 * Base for render nodes owned by a 3D element holder.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public abstract class PresentedNode extends CommandBase {
   private static final long CLASS_ID = -1619768594011182611L;
   private Element3DHolder owner;

   /**
    * A null owner here behaves like a detached node.
    */
   PresentedNode(Element3DHolder owner) {
      this.owner = owner;
   }

   public final Element3DHolder getOwner() {
      return this.owner;
   }

   /**
    * After detach the owner is null, so dispatch skips the node entirely.
    */
   public final void detach() {
      this.owner = null;
   }

   @Override
   public final void dispatch(RenderVisitor renderer) {
      if (this.owner != null) {
         super.dispatch(renderer);
      }

   }
}
