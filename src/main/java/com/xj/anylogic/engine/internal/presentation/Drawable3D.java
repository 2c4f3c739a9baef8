package com.xj.anylogic.engine.internal.presentation;

/**
 * Marks shapes that take part in the 3D pass on their own, such as 3D groups, phantoms and
 * embedded object presentations.
 */
public interface Drawable3D extends PresentableHolder {
}
