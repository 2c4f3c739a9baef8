/*
 * Abstract base for 3D view elements that also keeps, in a static field shared by every subclass
 * and instance, the input-event mask for the key used to rotate the view. The mask is computed
 * once when the class loads and again on each call to updateModifiers, from a setting read through
 * ResourceLookup; subclasses supply the camera, the component and the update and release steps.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Element3D_xjal;

import java.awt.Component;
import java.awt.event.InputEvent;

/**
 * Base for 3D view elements; holds the key modifiers used to rotate the view.
 */
public abstract class ModifierElement extends Element3D_xjal {
	private static double maxDistance = 2000.0;
	private static double minDistance = 10.0;
	private static double defaultAngle = 45.0;
	protected static int modifiers;
	private static String MODIFIER_KEY = "rotation3DModifier";
	private static String ALT_TOKEN = "alt";
	private static String SHIFT_TOKEN = "shift";
	private static String CTRL_TOKEN = "ctrl";
	
	static
	{
		updateModifiers();
	}
	
	public static void updateModifiers() {
		String prop = readModifierSetting();
		int mask = 0;
		// contains does substring matching, and ctrl assigns rather than ORs because mask is still
		// zero here; for example a setting of "ctrl+shift" gives CTRL_MASK | SHIFT_MASK and, with
		// mask nonzero, no alt.
		if (prop.contains(CTRL_TOKEN)) mask = InputEvent.CTRL_MASK;
		if (prop.contains(SHIFT_TOKEN)) mask |= InputEvent.SHIFT_MASK;
		// alt is used when nothing else was selected
		if (prop.contains(ALT_TOKEN) || mask == 0) mask |= InputEvent.ALT_MASK;
		modifiers = mask;
	}
	
	public static String readModifierSetting() {
		// The default handed to the lookup is ctrl on platform code 789 and alt on every other
		// platform.
		return com.xj.anylogic.engine.internal.support.ResourceLookup.getSetting(MODIFIER_KEY, EngineHelpers.getPlatformCode() == 789 ? CTRL_TOKEN : ALT_TOKEN);
	}

	public abstract Camera3D getCamera();
	
	public abstract Component getComponent();
	
	public abstract void update();
	
	public abstract void release();
}
