package com.xj.anylogic.engine.internal.support;

/**
 * Parts of a member that a {@link MemberInfo} marker refers to.
 */
public enum MemberPart {
	NAME,
	ARGUMENTS
}
