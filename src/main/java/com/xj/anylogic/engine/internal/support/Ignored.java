/*
 * Marker annotation for types, methods and fields, kept only in source, so it cannot be seen
 * through reflection at run time.
 */
package com.xj.anylogic.engine.internal.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD,ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface Ignored {
}
