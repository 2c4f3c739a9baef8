package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/**
 * Field inspection widget settings shared with the icon registry.
 */
public final class FieldWidget
{
	/**
	 * Tint of the highlighted inspection icons.
	 */
	public static Color limeColor = UtilitiesColor.LIME;

	private FieldWidget()
	{
	}
}
