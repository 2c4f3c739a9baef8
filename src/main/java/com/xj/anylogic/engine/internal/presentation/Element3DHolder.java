package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.presentation.Element3D_xjal;

/**
 * interface for any class that requires {@link Element3D_xjal} to work.
 *
 */
public interface Element3DHolder {

  /**
   * Gets 3D element.
   *
   * @return 3D view associated with the element.
   */
  Element3D_xjal get3DElement_xjal();

  /**
   * Sets 3D element used in the 3D view.
   *
   * @param element the 3D element
   */
  void set3DElement_xjal(Element3D_xjal element);


}
