package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;

/**
 * The interface for elements that hold a reference to a {@link Presentable}.
 *
 */
public interface PresentableHolder extends Element3DHolder {

  /**
   * Gets the {@link Presentable} instance for this element.
   *
   * @return the presentable
   */
  Presentable getPresentable();


  /**
   * Sets the instance of the {@link Presentable} element.
   *
   * @param instance the presentable
   */
  void setContextReference_xjal(Presentable instance);
}
