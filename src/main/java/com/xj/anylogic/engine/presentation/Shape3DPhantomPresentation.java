package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.PresentableHolder;
import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.PointNode;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.render.TargetCommand;

/**
 * Presentation data for Shape3DPhantom. It adds two rotations and a message targeting its inner
 * overlay shape.
 */
final class Shape3DPhantomPresentation extends ShapePresentation<Shape3DPhantom>
{
	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = 4084359036942592395L;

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
	 * Indicates that the overlay has been changed
	 */
	private transient boolean dirtyOverlay;

	/**
	 * Constructor
	 * @param shape a shape
	 */
	Shape3DPhantomPresentation(final Shape3DPhantom shape)
	{
		super(shape);
	}

	/**
	 * Constructor
	 * @param shape a shape
	 * @param presentation a presentation object
	 */
	Shape3DPhantomPresentation(final Shape3DPhantom shape, final Shape3DPhantomPresentation presentation)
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
		// Example: scaleX 3 at rotationY 0 stays 3, and at π/2 it drops to almost 0.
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
		// The overlay message exists only when the inner shape is a PresentableHolder.
		// createMessages uses the same test, so the array size and the filled slots agree.
		return super.getMessageCount()+1+(this.shape.shape instanceof PresentableHolder ? 1 : 0);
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
		int offset = super.getMessageCount();
		messages[offset] = this.createRotationMessage();
		if(this.shape.shape instanceof PresentableHolder)
		{
			messages[offset+1] = this.createOverlayMessage();
		}
		return messages;
	}
	/**
	 * Creates a message describing the overlay of the phantom
	 * @return a message
	 */
	private TargetCommand createOverlayMessage()
	{
		// During full registration the target is never null. After the overlay changes to a
		// non-holder, a flush sends a null target to clear the old link.
		return new TargetCommand(this.shape,this.shape.shape instanceof PresentableHolder ? (PresentableHolder) this.shape.shape : null);
	}

	/**
	 * Verifies if the shape should be displayed in the environment
	 * @param publicOnly a boolean
	 * @return a boolean
	 */
	@Override
	final boolean isRenderable(final boolean publicOnly)
	{
		// With publicOnly set, a present overlay must be clickable too. A missing
		// overlay does not block rendering.
		return super.isRenderable(publicOnly) &&
			(!publicOnly || this.shape.shape == null || this.shape.shape.clickable);
	}

	/**
	 * Sets the overlay shape of the phantom
	 * @param overlay an overlay
	 */
	final void setOverlay(final Shape overlay)
	{
		// check for redundancy
		if(overlay == this.shape.shape)
		{
			return;
		}
		
		// update the overlay
		this.dirtyOverlay |= this.shape.shape instanceof PresentableHolder ||
			overlay instanceof PresentableHolder;
		// The flag above is raised when either the old or the new overlay is a holder, so
		// switching to a plain shape still sends a clearing message. The |= keeps an earlier
		// unflushed change.
		this.shape.shape = overlay;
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
			visitor.visitCommand(this.createRotationMessage());
			this.dirtyRotation = false;
		}
		// The overlay is sent after the base messages and the rotation, once per change.
		if(this.dirtyOverlay)
		{
			visitor.visitCommand(this.createOverlayMessage());
			this.dirtyOverlay = false;
		}
	}
}
