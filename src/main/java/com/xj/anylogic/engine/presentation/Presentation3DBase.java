package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentableHolder;
import com.xj.anylogic.engine.internal.render.AmbientNode;
import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.GroupListCommand;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.render.TargetPresentationCommand;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;

/**
 * Base class for presentation 3D objects 
 */
abstract class Presentation3DBase implements OwnerRestorable, PresentableHolder, Serializable, Cloneable
{
	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = -1053068432273421725L;

	/**
	 * Indicates if the object is always visible
	 */
	final boolean alwaysVisible;

	/**
	 * Parent group
	 */
	transient Shape3DGroup group;

	/**
	 * Object that can be used to manipulate the element in the 3D engine
	 */
	private transient Element3D_xjal element3D;

	/**
	 * Presentable to delegate to when no group is associated to the light
	 */
	private transient Presentable presentable;

	/**
	 * Indicates if the data in the 3d engine differ from the one stored in this object
	 */
	transient boolean dirty;

	/**
	 * Constructor
	 * @param alwaysVisible a boolean indicating if the object should always be visible
	 */
	Presentation3DBase(final boolean alwaysVisible)
	{
		this.alwaysVisible = alwaysVisible;
	}

	/**
	 * Refreshes the state of the object
	 */
	abstract void refreshState();

	/**
	 * Called before the object is updated in a panel; does nothing by default
	 */
	public void update()
	{
		// does nothing
	}
	
	/**
	 * Sets the group
	 * @param group a group of null if the object is detached
	 */
	void setGroup(final Shape3DGroup group)
	{
		// check for redundancy
		if(group == this.group)
		{
			return;
		}

		// attach the object
		Shape3DGroup previousGroup = this.group;
		this.group = group;
		if(group != null)
		{
			this.dirty = true;
		}
		else
		{
			// remove the light from the renderer
			RenderVisitor visitor;
			// The redundancy check guarantees a non-null previous group here. With a renderer, an
			// unregister message is sent; otherwise only the local element reference is dropped.
			if((visitor = previousGroup.getPresentable().getPresentation().getPanel().getRenderVisitor()) != null)
			{
				// unregister the light
				visitor.visitCommand(new AmbientNode(this));
			}
			else
			{
				// simply reset the element		
				this.element3D = null;
			}
		}
	}

	/**
	 * Gets the presentable associated to the object
	 * @return a presentable
	 */
	@Override
	public Presentable getPresentable()
	{
		Presentable presentable;
		// An assigned group always takes precedence over the stored presentable.
		if(this.group != null)
		{
			presentable = this.group.getPresentable();
		}
		else
		{
			presentable = this.presentable;
		}
		return presentable;		
	}
	
	/**
	 * Creates a message describing the object's current owning group
	 * @return a message
	 */
	private TargetPresentationCommand createOwnerMessage()
	{
		// create the message
		return new TargetPresentationCommand(this,this.group);
	}	

	/**
	 * Gets number of messages required to initialize a group
	 * @return an int
	 */
	int countMessages()
	{
		return 1;
	}

	/**
	 * Creates the messages required to send to the renderer to initialize the group
	 * @return an array of messages
	 */
	CommandBase[] buildMessages()
	{
		// build a message for the owning group and subclass attributes
		CommandBase[] messages = new CommandBase[countMessages()];
		// Slot 0 always holds the owner message. Subclasses that raise countMessages fill the
		// remaining slots.
		messages[0] = this.createOwnerMessage();
		return messages;
	}

	/**
	 * Flushes any pending updates to the renderer
	 */
	void flushPending(final RenderVisitor visitor)
	{
		// check the owning group
		if(this.dirty)
		{
			// dirty is set whenever a new non-null group is assigned, so the renderer learns the
			// new owner on the next flush.
			visitor.visitCommand(this.createOwnerMessage());
			this.dirty = false;
		}
	}

	/**
	 * Updates the 3D object in terms of color, location and visibility
	 * @param panel a 3D panel
	 * @param publicOnly when set, the object is only shown if it is always visible
	 */
	void prepare3D(final Panel panel, final boolean publicOnly)
	{
		// if renderer is not available, fail
		RenderVisitor visitor;
		// The object is hidden when no renderer exists, when publicOnly is set and the object
		// is not alwaysVisible, or when it belongs to another panel. Only a present renderer gets
		// the unregister message.
		if((visitor = panel.getRenderVisitor()) == null ||
			!(!publicOnly || this.alwaysVisible) ||
			!(ShapePresentation.matchesPanel(this,panel)))
		{
			// the element is hidden from the target panel,
			// so simply clear it from the renderer
			if(visitor != null)
			{
				visitor.visitCommand(new AmbientNode(this));
			}
			return;
		}

		// do what is necessary to update
		this.update();

		// no repository element available
		if(this.element3D == null)
		{
			// complete re-registration is required
			if(ShapePresentation.matchesPanel(this,panel))
			{
				// With no element yet, the full message set is sent so the renderer registers the
				// object from scratch.
				visitor.visitCommand(new GroupListCommand(this,this.buildMessages()));
			}
			return;
		}

		// repository element is up to date, so send only necessary updates
		this.flushPending(visitor);
	}
	
	/**
	 * Copies the presentation3DBase data for use in another group
	 * @param group another group
	 * @return a presentation data object containing the same data (new object)
	 */
	final Presentation3DBase copyForGroup(final Shape3DGroup group)
	{
		// clone myself as required
		Presentation3DBase result;
		try
		{
			result = (Presentation3DBase) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(String.format(Messages.CLONE_FAILED,this.getClass().getName()),e);
		}
		
		// clear and assign some attributes
		result.group = group;
		// The copy must not share the original's renderer element. Clearing it forces a full
		// registration on the copy's first refresh.
		result.element3D = null;
		
		// try assigning the presentable
		if(group != null && group.getPresentable() != null)
		{
			// The presentable is replaced only when the new group has one; otherwise the cloned
			// value stays.
			result.presentable = group.getPresentable();
		}
		return result;
	}

	/**
	 * Restores the owner group if the given owner is a 3D group
	 * @param owner an Object
	 */
	@Override
	public final void restoreOwner(final Object owner)
	{
		// Owners that are not 3D groups leave the group unchanged. The field is transient, so it
		// stays null after deserialization until restored here.
		if(owner instanceof Shape3DGroup)
		{
			this.group = (Shape3DGroup) owner;
		}
	}

	/**
	 * Sets the presentable used when no group is associated
	 * @param presentable a presentable
	 */
	@Override
	public void setContextReference_xjal(final Presentable presentable)
	{
		// set the presentable
		this.presentable = presentable;
	}

	/**
	 * Sets the 3D element object
	 * @param element3D an element
	 */
	@Override
	public void set3DElement_xjal(final Element3D_xjal element3D)
	{
		this.element3D = element3D;
	}

	/**
	 * Gets the 3D element object
	 * @return an element
	 */
	@Override
	public Element3D_xjal get3DElement_xjal()
	{
		return this.element3D;
	}
}
