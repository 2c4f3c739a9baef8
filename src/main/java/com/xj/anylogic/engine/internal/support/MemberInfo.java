/*
 * Source-only annotation for methods and types that lists which MemberPart values apply, NAME and
 * ARGUMENTS by default.
 */
package com.xj.anylogic.engine.internal.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface MemberInfo {
	MemberPart [] parts() default { MemberPart.NAME, MemberPart.ARGUMENTS };
}
