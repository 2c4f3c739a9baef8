/*
 * STAND-IN: not the 3D renderer. The real renderer is outside code that this project does not have and
 * does not rebuild; this plain stand-in takes its place. It takes the render command tree, hands out
 * Element3D_xjal handles, gives a 3D window a blank component, and draws nothing.
 */
package com.xj.anylogic.stubs.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.render.AmbientNode;
import com.xj.anylogic.engine.internal.render.AnimationCommand;
import com.xj.anylogic.engine.internal.render.ColorNode;
import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.ComponentEvent;
import com.xj.anylogic.engine.internal.render.FlagCommand;
import com.xj.anylogic.engine.internal.render.FontCommand;
import com.xj.anylogic.engine.internal.render.GroupListCommand;
import com.xj.anylogic.engine.internal.render.LightSource;
import com.xj.anylogic.engine.internal.render.LinkNode;
import com.xj.anylogic.engine.internal.render.PaintCommand;
import com.xj.anylogic.engine.internal.render.PayloadCommand;
import com.xj.anylogic.engine.internal.render.PointCommand;
import com.xj.anylogic.engine.internal.render.PointFCommand;
import com.xj.anylogic.engine.internal.render.PointNode;
import com.xj.anylogic.engine.internal.render.PolylineCommand;
import com.xj.anylogic.engine.internal.render.PositionedSegmentCommand;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.render.ShadowToggle;
import com.xj.anylogic.engine.internal.render.SizeCommand;
import com.xj.anylogic.engine.internal.render.SizedCommand;
import com.xj.anylogic.engine.internal.render.TargetCommand;
import com.xj.anylogic.engine.internal.render.TargetPresentationCommand;
import com.xj.anylogic.engine.internal.render.TargetedCommand;
import com.xj.anylogic.engine.internal.render.TextCommand;
import com.xj.anylogic.engine.internal.render.TransformCommand;
import com.xj.anylogic.engine.internal.render.ValueCommand;
import com.xj.anylogic.engine.presentation.Element3D_xjal;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeWindow3D;

/**
 * Visitor of the stand-in: a registration (GroupListCommand) gives its object a handle, an
 * AmbientNode takes it back (from a whole 3D group), a window's CREATE gives it a
 * {@link StandInView} and DESTROY releases that; camera moves of a window are kept by its view.
 * Every other command is taken and ignored.
 */
public class StandInVisitor extends RenderVisitor
{
	/**
	 * Handle of a registered object; it holds nothing
	 */
	private static final class Handle extends Element3D_xjal
	{
	}

	@Override
	public void begin()
	{
	}

	@Override
	public void end()
	{
	}

	@Override
	public void visitCommand(final CommandBase command)
	{
		command.dispatch(this);
	}

	@Override
	public void render(final ShapeWindow3D main, final ComponentEvent.ComponentEventType type, final AnimationCommand camera)
	{
		visitCommand(new ComponentEvent(main, type, camera));
	}

	@Override
	protected void visit(final GroupListCommand command)
	{
		command.getOwner().set3DElement_xjal(new Handle());
		for (final CommandBase part : command.parts)
			part.dispatch(this);
	}

	@Override
	protected void visit(final AmbientNode command)
	{
		release(command.getOwner());
	}

	/**
	 * Takes the handle back from the object and, for a 3D group, from everything in it
	 */
	private static void release(final Element3DHolder holder)
	{
		if (holder instanceof Shape3DGroup)
			for (final Object child : ((Shape3DGroup) holder).getShapes())
				if (child instanceof Element3DHolder)
					release((Element3DHolder) child);
		holder.set3DElement_xjal(null);
	}

	@Override
	protected void visit(final ComponentEvent command)
	{
		final ShapeWindow3D window = (ShapeWindow3D) command.getOwner();
		switch (command.type)
		{
		case CREATE:
			window.set3DElement_xjal(new StandInView(command.camera));
			break;
		case DESTROY:
			window.set3DElement_xjal(null);
			break;
		default:
			// a blank component needs nothing on resize
			break;
		}
	}

	@Override
	protected void visit(final AnimationCommand command)
	{
		final Element3D_xjal view = command.getOwner().get3DElement_xjal();
		if (view instanceof StandInView)
			((StandInView) view).moveCamera(command);
	}

	@Override
	protected void visit(final PaintCommand command)
	{
	}

	@Override
	protected void visit(final ColorNode command)
	{
	}

	@Override
	protected void visit(final SizeCommand command)
	{
	}

	@Override
	protected void visit(final TransformCommand command)
	{
	}

	@Override
	protected void visit(final PointNode command)
	{
	}

	@Override
	protected void visit(final TargetPresentationCommand command)
	{
	}

	@Override
	protected void visit(final TargetedCommand command)
	{
	}

	@Override
	protected void visit(final TargetCommand command)
	{
	}

	@Override
	protected void visit(final FlagCommand command)
	{
	}

	@Override
	protected void visit(final ValueCommand command)
	{
	}

	@Override
	protected void visit(final PolylineCommand command)
	{
	}

	@Override
	protected void visit(final LinkNode command)
	{
	}

	@Override
	protected void visit(final PositionedSegmentCommand command)
	{
	}

	@Override
	protected void visit(final SizedCommand command)
	{
	}

	@Override
	protected void visit(final LightSource command)
	{
	}

	@Override
	protected void visit(final ShadowToggle command)
	{
	}

	@Override
	protected void visit(final TextCommand command)
	{
	}

	@Override
	protected void visit(final FontCommand command)
	{
	}

	@Override
	protected void visit(final PointFCommand command)
	{
	}

	@Override
	protected void visit(final PayloadCommand command)
	{
	}

	@Override
	protected void visit(final PointCommand command)
	{
	}
}
