package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.render.ColorNode;
import com.xj.anylogic.engine.internal.render.PaintCommand;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Class incapsulates a set of 3D panel properties that store whether grid is visible and its color,
 * background color and so on.
 *
 */
public class Configuration3D implements Serializable {

  private static final long serialVersionUID = -58493464655540774L;

  /**
   * A null grid colour means the grid is hidden.
   */
  private Color gridColor = null;
  private Color backgroundColor = Color.gray;
  private float gridSize = 100;

  private final ShapeTopLevelPresentationGroup group;

  /**
   * Dirty flags are transient and set again after deserialization, so the first apply always
   * redraws.
   */
  private transient boolean gridDirty = true;
  private transient boolean backgroundDirty = true;

  Configuration3D(ShapeTopLevelPresentationGroup group) {
    this.group = group;
  }

  /**
   * Returns grid color, it is null if grid is invisible.
   *
   * @return grid color, null if grid is invisible
   */
  public Color getGridColor() {
    return gridColor;
  }

  /**
   * Sets grid color. Null means that grid is invisible.
   *
   * @param color grid color
   */
  public void setGridColor(Color color) {
    if (ShapePresentation.equalsNullSafe(color, gridColor)) {
      return;
    }

    this.gridColor = color;
    gridDirty = true;
  }

  /**
   * Returns background color of the view, it is never null.
   *
   * @return background color, never null
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Sets background color for the 3D view.
   *
   * @param color background color
   * @throws IllegalArgumentException background color is null
   */
  public void setBackgroundColor(Color color) {
    if (color == null) {
      throw new IllegalArgumentException(Messages.BACKGROUND_COLOR_IS_NULL);
    }

    if (ShapePresentation.equalsNullSafe(color, backgroundColor)) {
      return;
    }

    this.backgroundColor = color;
    // The grid command carries the background colour too, so the grid has to be redrawn when it
    // changes.
    gridDirty = true;
    backgroundDirty = true;
  }

  final void applyTo(Panel panel, boolean publicOnly) {
    final RenderVisitor visitor = panel.getRenderVisitor();
    // Nothing is sent without a visitor, with publicOnly set, or when the group is not shown on this
    // panel; the flags stay set so a later call still redraws.
    if (visitor == null || publicOnly || !ShapePresentation.matchesPanel(group, panel)) {
      return;
    }
    if (gridDirty) {
      Color gc = this.gridColor;
      final Color bc;
      float gs;
      if (gc != null) {
        bc = this.backgroundColor;
        gs = this.gridSize;
        // A non-finite grid size hides the grid instead of passing a bad size to the renderer; 10
        // is then only a placeholder size.
        if (Float.isNaN(gs) || Float.isInfinite(gs)) {
          gc = null;
          gs = 10.0F;
        }
      } else {
        // With no grid, the command is sent with no colours, which turns the grid off.
        bc = null;
        gs = 10.0F;
      }
      visitor.visitCommand(new PaintCommand(gc, bc, gs));
      gridDirty = false;
    }

    if (backgroundDirty) {
      visitor.visitCommand(new ColorNode(this.backgroundColor));
      backgroundDirty = false;
    }
  }

  /**
   * Mark 3D configuration for full refresh during update.
   */
  final void markDirty() {
    this.gridDirty = true;
    this.backgroundDirty = true;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    markDirty();
  }

}
