/*
 * Abstract visitor over the render commands: each command's accept calls the visit overload for
 * its own type, so a subclass implements one protected visit per command kind plus begin,
 * visitCommand, end and render. Two static flags are fixed when the class loads: legacyMode from
 * the Java runtime version and the platform code, and fastPath from a setting whose key
 * PackedString builds.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.support.ResourceLookup;
import com.xj.anylogic.engine.presentation.ShapeWindow3D;

/**
 * Visitor over the render commands; each command dispatches itself to the
 * matching visit method.
 */
public abstract class RenderVisitor {
	public static final boolean legacyMode;

	protected static final boolean fastPath;

	private static final long seed = 2474796130467186886L;
	
	/**
	 * Built from the packed long array during class initialisation, ahead of the static block that
	 * reads it.
	 */
	public static final String configKey = new PackedString(new long[] {2918399036577432095L, 7829586483752705408L, -2310665612850013990L}).toString();
	
	public static String loadConfig() {
		// The default is the text "true" unless the platform code is 456, where it is "false"; the
		// static block parses whatever comes back with Boolean.parseBoolean.
		return ResourceLookup.getSetting(configKey, String.valueOf(EngineHelpers.getPlatformCode() != 456));
	}	

	public abstract void begin();

	protected void onStart() {
	}

	public abstract void visitCommand(CommandBase command);

	public abstract void end();

	public abstract void render(ShapeWindow3D main, ComponentEvent.ComponentEventType type, AnimationCommand camera);

	protected static void initialize() { }

	protected abstract void visit(PaintCommand command);

	protected abstract void visit(ColorNode command);

	protected abstract void visit(SizeCommand command);

	protected abstract void visit(TransformCommand command);

	protected abstract void visit(PointNode command);

	protected abstract void visit(GroupListCommand command);

	protected abstract void visit(AmbientNode command);

	protected abstract void visit(TargetPresentationCommand command);

	protected abstract void visit(TargetedCommand command);

	protected abstract void visit(TargetCommand command);

	protected abstract void visit(FlagCommand command);

	protected abstract void visit(ComponentEvent command);

	protected abstract void visit(AnimationCommand command);

	protected abstract void visit(ValueCommand command);

	protected abstract void visit(PolylineCommand command);

	protected abstract void visit(LinkNode command);

	protected abstract void visit(PositionedSegmentCommand command);

	protected abstract void visit(SizedCommand command);

	protected abstract void visit(LightSource command);

	protected abstract void visit(ShadowToggle command);

	protected abstract void visit(TextCommand command);

	protected abstract void visit(FontCommand command);

	protected abstract void visit(PointFCommand command);

	protected abstract void visit(PayloadCommand command);

	protected abstract void visit(PointCommand command);

	static {
		// Starts true, so a failure before the version comparison leaves legacy mode on.
		boolean legacy = true;
		// legacy mode for Java runtimes before 1.6.0_12, except on platforms 456 and 789
		try {
			int[] vInfo = EngineHelpers.getJavaVersionParts();
			legacy = EngineHelpers.compareVersions(vInfo, new int[] {1, 6, 0, 12}) < 0;
			if(EngineHelpers.getPlatformCode() == 456 || EngineHelpers.getPlatformCode() == 789)
				legacy = false;
		}
		catch(Throwable ex2) {
			// Unless rethrowIfThreadDeath throws, the error is absorbed here and legacy keeps
			// whatever value it held when the failure happened.
			EngineHelpers.rethrowIfThreadDeath(ex2);
		}
		legacyMode = legacy;
		// Any text other than "true", ignoring case, parses to false.
		fastPath = Boolean.parseBoolean(loadConfig());
	}
}
