package com.xj.anylogic.engine.internal.support;

import java.util.ListIterator;

/**
 * List iterator that holds resources; callers must call close() when they stop iterating.
 */
public interface ClosableListIterator<E> extends ClosableIterator<E>, ListIterator<E> {

}
