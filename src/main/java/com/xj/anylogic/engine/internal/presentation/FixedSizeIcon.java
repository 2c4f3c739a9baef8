/*
 * Copies another icon's width and height once at construction and reports that fixed size while
 * painting nothing, so it fills the same space as the source icon but stays blank.
 */
package com.xj.anylogic.engine.internal.presentation;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class FixedSizeIcon implements Icon {

  private final int width;
  private final int height;

  public FixedSizeIcon(Icon icon) {
    width = icon.getIconWidth();
    height = icon.getIconHeight();
  }

  @Override
  public final int getIconHeight() {
    return height;
  }

  @Override
  public final int getIconWidth() {
    return width;
  }

  @Override
  public final void paintIcon(Component c, Graphics g, int x, int y) {
    // paints nothing, only reports the size of the given icon
  }
}
