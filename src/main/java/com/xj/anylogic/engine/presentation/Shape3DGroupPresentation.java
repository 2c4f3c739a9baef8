package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.GroupCommand;
import com.xj.anylogic.engine.internal.render.PointNode;
import com.xj.anylogic.engine.internal.render.RenderVisitor;

/**
 * Presentation data for Shape3DGroup
 */
final class Shape3DGroupPresentation extends ShapePresentation<Shape3DGroup>
{
	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = 4084359036942592395L;

	/**
	 * Overlay group
	 */
	Shape3DGroup overlay = null;

	/**
	 * Object X rotation
	 */
	double rotationX = 0;

	/**
	 * Object Y rotation
	 */
	double rotationY = 0;

	/**
	 * Indicates that the rotations have been changed
	 */
	private transient boolean dirtyRotation;

	/**
	 * Constructor
	 * @param shape a shape
	 */
	Shape3DGroupPresentation(final Shape3DGroup shape)
	{
		super(shape);
	}

	/**
	 * Constructor
	 * @param shape a shape
	 * @param presentation a presentation object
	 */
	Shape3DGroupPresentation(final Shape3DGroup shape, final Shape3DGroupPresentation presentation)
	{
		super(shape,presentation);
		if(presentation != null)
		{
			this.rotationY = presentation.rotationY;
			this.rotationX = presentation.rotationX;
		}
	}

	/**
	 * Sets the object X rotation
	 * @param rotationX a double
	 */
	final void setRotationX(final double rotationX)
	{
		// check for redundancy
		if(this.rotationX == rotationX)
		{
			return;
		}
		
		// update
		this.rotationX = rotationX;
		this.dirtyRotation = true;
	}

	/**
	 * Sets the object Y rotation
	 * @param rotationY a double
	 */
	final void setRotationY(final double rotationY)
	{
		// check for redundancy
		if(this.rotationY == rotationY)
		{
			return;
		}
		
		// update
		this.rotationY = rotationY;
		this.dirtyRotation = true;
	}

	/**
	 * Gets the X scale projected by the Y rotation
	 * @return a double
	 */
	final double getProjectedScaleX()
	{
		// The cosine shrinks the visible width as the group tilts about Y. Example: scaleX 2 at
		// rotationY π/3 gives 1.0, and at π/2 it gives almost 0.
		return this.shape.scaleX*Math.cos(this.rotationY);
	}

	/**
	 * Gets the Y scale projected by the X rotation
	 * @return a double
	 */
	final double getProjectedScaleY()
	{
		return this.shape.scaleY*Math.cos(this.rotationX);
	}

	/**
	 * Creates a message describing the rotations of the 3D object
	 * @return a message
	 */
	private PointNode createRotationMessage()
	{
		return new PointNode(this.shape,this.rotationX,this.rotationY);
	}

	/**
	 * Gets number of messages required to initialize a group
	 * @return an int
	 */
	@Override
	final int getMessageCount()
	{
		// Adds one rotation message after the base messages, and one overlay message only when an
		// overlay is set. This must stay in step with createMessages.
		return super.getMessageCount()+1+(this.overlay != null ? 1 : 0);
	}

	/**
	 * Creates the messages required to send to the renderer to initialize the group
	 * @return an array of messages
	 */
	@Override
	final CommandBase[] createMessages()
	{
		// check number of messages required
		CommandBase[] messages = super.createMessages();
		// The base class sizes the array through the overridden getMessageCount, so slots from
		// offset onward exist for the extra messages.
		int offset = super.getMessageCount();
		messages[offset] = createRotationMessage();
		if(this.overlay != null)
		{
			messages[offset+1] = new GroupCommand(this.overlay);
		}
		return messages;
	}

	/**
	 * Flushes any pending updates to the renderer
	 */
	@Override
	final void flushPending(final RenderVisitor visitor)
	{
		super.flushPending(visitor);
		if(this.dirtyRotation)
		{
			visitor.visitCommand(createRotationMessage());
			this.dirtyRotation = false;
		}
	}
	
	/**
	 * Disconnects the group and all its members from the renderer
	 * @param visitor a visitor, null if detached object is to be destroyed
	 */
	@Override
	final void detachFrom(final RenderVisitor visitor)
	{
		// Without a renderer, the element references of the whole subtree are cleared locally
		// instead of sending one unregister message.
		if(visitor == null)
		{
			// need to finalize all children
			this.detachRecursive(this.shape);
		}
		else
		{
			super.detachFrom(visitor);
		}
	}

	/**
	 * Unregisters all children from the element repository
	 * @param parent parent of the iterated children
	 */
	private void detachRecursive(final Shape3DGroup parent)
	{
		// Nested groups recurse. Children holding a 3D element get it cleared, and the group
		// itself is cleared last.
		for(Object child : parent.getShapes())
		{
			if(child instanceof Shape3DGroup)
			{
				this.detachRecursive((Shape3DGroup) child);
			}
			else if(child instanceof Element3DHolder)
			{
				((Element3DHolder) child).set3DElement_xjal(null);
			}
		}

		// unregister the group
		parent.set3DElement_xjal(null);
	}
	
	/**
	 * Sets the overlay of the group
	 * @param overlay an overlay
	 */
	final void setOverlay(final Shape3DGroup overlay)
	{
		this.overlay = overlay;
	}
	
	/**
	 * Indicates if the group has no overlay or is its own overlay
	 * @return a boolean
	 */
	final boolean isOverlaySelfOrAbsent()
	{
		// A group that is its own overlay counts the same as having none.
		return this.overlay == null || this.overlay == this.shape;
	}
}
