package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.presentation.PresentableHolder;
import com.xj.anylogic.engine.internal.render.AmbientNode;
import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.FlagCommand;
import com.xj.anylogic.engine.internal.render.GroupListCommand;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.render.TargetPresentationCommand;
import com.xj.anylogic.engine.internal.render.TransformCommand;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;

/**
 * Holds presentation data and 3D references for a shape
 */
class ShapePresentation<T extends Shape & PresentableHolder> implements Serializable
{
	private static final long serialVersionUID = 5603737883337964315L;

	/**
	 * Stores the shape to apply the presentation data to
	 */
	final T shape;

	/**
	 * Elevation of the shape
	 */
	double elevation = 0;

	/**
	 * Scale to apply to the size
	 */
	double scale = 1;

	/**
	 * Object that can be used to manipulate the element in the 3D engine
	 */
	transient Element3D_xjal element3D;

	/**
	 * Flag set to indicate that the geometry of the shape has changed
	 */
	private transient boolean dirtyGeometry;

	/**
	 * Flag set to indicate that the visibility of the shape has to be sent again
	 */
	private transient boolean dirtyVisibility;

	/**
	 * Flag used to indicate an update of the presentation object is required
	 */
	private transient boolean dirtyOwner;

	/**
	 * Compares two objects that may carry 3D textures
	 * @param objA any Object or null
	 * @param objB any Object or null
	 * @return a boolean
	 */
	static boolean areEquivalent(final Object objA, final Object objB)
	{
		return !EngineHelpers.hasTexture3D(objA) && !EngineHelpers.hasTexture3D(objB) &&
			EngineHelpers.isNotNull(objA) == EngineHelpers.isNotNull(objB);
	}
	
	/**
	 * Constructor
	 * @param shape a shape
	 */
	ShapePresentation(final T shape)
	{
		this.shape = shape;
	}

	/**
	 * Constructor
	 * @param shape a shape
	 * @param presentation a presentation object
	 */
	ShapePresentation(final T shape, final ShapePresentation<?> presentation)
	{
		this(shape);
		if(presentation != null)
		{
			// Only elevation and scale are copied. Position, size and rotation live on the shape
			// itself.
			this.elevation = presentation.elevation;
			this.scale = presentation.scale;
		}
	}

	// GEOMETRY --------------------------------------------------------------------------------------------------------
	
	/**
	 * Sets the x position of the shape's center
	 * @param x the new x position
	 */
	final void setX(final double x)
	{
		// check for redundancy
		if(this.shape.x == x)
		{
			return;
		}

		// update
		this.shape.x = x;
		// Unchanged values return early so no message is sent. Changes only set dirtyGeometry, and
		// one geometry message carries all of them at the next flush.
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the y position of the shape's center
	 * @param y the new y position
	 */
	final void setY(final double y)
	{
		// check for redundancy
		if(this.shape.y == y)
		{
			return;
		}

		// update
		this.shape.y = y;
		this.dirtyGeometry = true;
	}
	
	/**
	 * Sets the elevation of the shape
	 * @param elevation the new elevation
	 */
	final void setElevation(final double elevation)
	{
		// check for redundancy
		if(this.elevation == elevation)
		{
			return;
		}

		// update
		this.elevation = elevation;
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the x and y position of the shape's center
	 * @param x the new x position
	 * @param y the new y position
	 */
	final void setXY(final double x, final double y)
	{
		// check for redundancy
		if(this.shape.x == x && this.shape.y == y)
		{
			return;
		}

		// update
		this.shape.x = x;
		this.shape.y = y;
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the x, y and z position of the shape's center
	 * @param x the new x position
	 * @param y the new y position
	 * @param z the new z position
	 */
	final void setPosition3D(final double x, final double y, final double z)
	{
		// check for redundancy
		if(this.shape.x == x && this.shape.y == y && this.elevation == z)
		{
			return;
		}

		// update
		this.shape.x = x;
		this.shape.y = y;
		this.elevation = z;
		this.dirtyGeometry = true;
	}
	
	// --- SCALE ---
	
	/**
	 * Sets a uniform scale of the shape
	 * @param scale uniform scale
	 */
	final void setUniformScale(final double scale)
	{
		// check for redundancy
		if(this.shape.scaleX == scale && this.shape.scaleY == scale && this.scale == scale)
		{
			return;
		}

		// check for special value
		if(scale == 0 || this.shape.scaleX == 0 || this.shape.scaleY == 0 || this.scale == 0)
		{
			// Visibility depends on every scale being non-zero, so any change to or from 0 also
			// resends visibility. Example: going from 0 to 2 makes the shape visible again. Other
			// changes send only geometry.
			this.dirtyVisibility = true;
		}

		// update
		this.shape.scaleX = scale;
		this.shape.scaleY = scale;
		this.scale = scale;
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the scale of the shape's width and height
	 * @param scaleX the new value for width
	 * @param scaleY the new value for height
	 */
	final void setSize(final double scaleX, final double scaleY)
	{
		// check for redundancy
		if(this.shape.scaleX == scaleX && this.shape.scaleY == scaleY)
		{
			return;
		}

		// check for special value
		if(scaleX == 0 || this.shape.scaleX == 0 || scaleY == 0 || this.shape.scaleY == 0)
		{
			this.dirtyVisibility = true;
		}

		// update
		this.shape.scaleX = scaleX;
		this.shape.scaleY = scaleY;
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the scale of the shape's width
	 * @param scale the new width scale
	 */
	final void setWidth(final double scale)
	{
		// check for redundancy
		if(this.shape.scaleX == scale)
		{
			return;
		}

		// check for special value
		if(scale == 0 || this.shape.scaleX == 0)
		{
			this.dirtyVisibility = true;
		}

		// update
		this.shape.scaleX = scale;
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the scale of the shape's height
	 * @param scale the new height scale
	 */
	final void setHeight(final double scale)
	{
		// check for redundancy
		if(this.shape.scaleY == scale)
		{
			return;
		}

		// check for special value
		if(scale == 0 || this.shape.scaleY == 0)
		{
			this.dirtyVisibility = true;
		}

		// update
		this.shape.scaleY = scale;
		this.dirtyGeometry = true;
	}

	/**
	 * Sets the scale of the shape
	 * @param scale the new value
	 */
	final void setScale(final double scale)
	{
		// check for redundancy
		if(this.scale == scale)
		{
			return;
		}

		// check for special value
		if(scale == 0 || this.scale == 0)
		{
			this.dirtyVisibility = true;
		}

		// update
		this.scale = scale;
		this.dirtyGeometry = true;
	}

	/**
	 * Gets the uniform scale value to use for an object
	 * @return a double, NaN if the scale is not uniform
	 */
	private double getUniformScale()
	{
		// NaN signals a non-uniform scale. NaN never compares equal, so callers cannot mistake it
		// for a real scale.
		if(this.shape.scaleX == this.scale && this.shape.scaleY == this.scale)
		{
			return this.scale;
		}
		else
		{
			return Double.NaN;
		}
	}

	/**
	 * Gets the base offset value of the shape
	 * @return a double
	 */
	double getBaseOffset()
	{
		return 0d;
	}

	/**
	 * Sets the rotation of the shape (in rad)
	 * @param angle a double
	 */
	final void setAngle(final double angle)
	{
		// check for redundancy
		if(this.shape.rotation == angle)
		{
			return;
		}

		// update
		this.shape.rotation = angle;
		this.dirtyGeometry = true;
	}

	/**
	 * Creates a message describing the shape geometry
	 * @return a message
	 */
	private TransformCommand createGeometryMessage()
	{
		// create the message
		return new TransformCommand((Element3DHolder) this.shape,this.shape.scaleX,this.shape.scaleY,this.scale,
			this.shape.x,this.shape.y,this.elevation,this.shape.rotation);
	}

	// VISIBILITY ------------------------------------------------------------------------------------------------------

	/**
	 * Creates a message describing the shape's visibility
	 * @return a message
	 */
	private FlagCommand createVisibilityMessage()
	{
		// returns false, if either the shape or its scale is 0
		return new FlagCommand((Element3DHolder) this.shape,
			this.shape.visible && this.shape.scaleX != 0 && this.shape.scaleY != 0 && this.scale != 0);
	}

	/**
	 * Sets the visibility of the shapes
	 * @param visible a boolean
	 */
	final void setVisible(final boolean visible)
	{
		// check for redundancy
		if(this.shape.visible == visible)
		{
			return;
		}

		// update
		this.shape.visible = visible;
		// Visibility travels through the same flag as zero scales, because the visibility message
		// combines both.
		this.dirtyVisibility = true;
	}

	// PRESENTATION OBJECT ---------------------------------------------------------------------------------------------

	/**
	 * Gets number of messages required to initialize a group
	 * @return an int
	 */
	int getMessageCount()
	{
		// The messages are presentation owner, visibility and geometry, in that order. Subclasses
		// append after index 2 and must override both the count and createMessages.
		return 3;
	}

	/**
	 * Creates the messages required to send to the renderer to initialize the
	 * group
	 * @return an array of messages
	 */
	CommandBase[] createMessages()
	{
		// generate messages
		CommandBase[] messages = new CommandBase[this.getMessageCount()];
		messages[0] = this.createPresentationMessage();
		messages[1] = this.createVisibilityMessage();
		messages[2] = this.createGeometryMessage();
		return messages;
	}
	
	/**
	 * Flushes any pending updates to the renderer
	 */
	void flushPending(final RenderVisitor visitor)
	{
		// check the owning group
		if(this.dirtyOwner)
		{
			// The flush follows the same order as full registration: owner, then visibility, then
			// geometry.
			visitor.visitCommand(this.createPresentationMessage());
			this.dirtyOwner = false;
		}

		// check the visibility
		if(this.dirtyVisibility)
		{
			// visibility or scale settings have been changed to or reset from 0
			visitor.visitCommand(this.createVisibilityMessage());
			this.dirtyVisibility = false;
		}

		// simply update the geometry
		if(this.dirtyGeometry)
		{
			visitor.visitCommand(this.createGeometryMessage());
			this.dirtyGeometry = false;
		}
	}

	/**
	 * Handles any change to the shape object associated to the presentation
	 * @param originalShape the previous shape
	 * @param newShape a non-null shape if the object has to be moved
	 */
	final void onShapeChanged(final Shape originalShape, final Shape newShape)
	{
		// check whether the shape has changed
		if(newShape == originalShape)
		{
			return;
		}

		// check the parent
		if(newShape != null)
		{
			// mark the owner as changed
			this.dirtyOwner = true;
			// A move to another shape only flags the owner for the next flush. When newShape is
			// null, the element is detached through the old shape's panel renderer, so
			// originalShape must be non-null then.
			return;
		}

		// shape removed, need to clear
		this.detachFrom(originalShape.getPresentable().getPresentation().getPanel().getRenderVisitor());
	}
	
	/**
	 * Marks the owner, visibility and geometry for sending again at the next flush
	 */
	final void refresh()
	{
		this.dirtyOwner = true;
		this.dirtyVisibility = true;
		this.dirtyGeometry = true;
	}

	/**
	 * Flags the object as requiring an update
	 */
	final void markGroupDirty()
	{
		this.dirtyOwner = true;
	}

	/**
	 * Disconnects the group and all its members from the renderer
	 * @param visitor a visitor, null if detached object is to be destroyed
	 */
	void detachFrom(final RenderVisitor visitor)
	{
		// simply unregister the element
		if(visitor != null)
		{
			// With a renderer, an unregister message is sent. A null visitor only drops the local
			// element reference.
			visitor.visitCommand(new AmbientNode((Element3DHolder) this.shape));
		}
		else
		{
			this.element3D = null;
		}
	}
	
	/**
	 * Creates a message describing the object's current presentation owner
	 * @return a message
	 */
	private TargetPresentationCommand createPresentationMessage()
	{
		// check the shape
		if(this.shape instanceof ShapeTopLevelPresentationGroup)
		{
			// A top-level group targets its embedded object owner. A shape inside a 3D group
			// targets that group. A shape with a presentable but no 3D group gets a null target.
			// Anything else has no owner and fails.
			ShapeEmbeddedObjectPresentation owner = ((ShapeTopLevelPresentationGroup) this.shape).getOwner();
			return new TargetPresentationCommand((Element3DHolder) this.shape,owner);
		}
		else if(this.shape.getGroup() instanceof Shape3DGroup)
		{
			// create the message for the group
			return new TargetPresentationCommand((Element3DHolder) this.shape,(Shape3DGroup) this.shape.getGroup());
		}
		else if(this.shape.getPresentable() != null)
		{
			// create a message with no group
			return new TargetPresentationCommand((Element3DHolder) this.shape,(Shape3DGroup) null);
		}
		else
		{
			throw new RuntimeException(String.format(Messages.SHAPE_WITHOUT_OWNER,this.shape,this.shape.getPresentable()));
		}
	}

	/**
	 * Updates the presentation object held by the shape
	 * @param panel a foreground panel
	 * @param publicOnly a boolean
	 */
	final boolean updatePresentation(final Panel panel, final boolean publicOnly)
	{
		// get renderer access
		RenderVisitor visitor;
		// The shape is drawn only with a renderer, a renderable state and a matching panel. In
		// every other case it is detached, and a null visitor just clears the element. Returns
		// true only when the shape was drawn.
		if((visitor = panel.getRenderVisitor()) != null && this.isRenderable(publicOnly) &&
			ShapePresentation.matchesPanel(this.shape,panel))
		{
			// check whether the element has already been created
			if(this.element3D == null)
			{		
				// complete re-registration of the shape and all its children
				visitor.visitCommand(new GroupListCommand((Element3DHolder) this.shape,this.createMessages()));
			}
			else
			{
				// flush pending updates only
				this.flushPending(visitor);
			}

			// done
			return true;
		}
		else
		{
			// simply unregister
			this.detachFrom(visitor);
			return false;
		}
	}
	
	/**
	 * Verifies if the shape should be displayed in the environment
	 * @param publicOnly a boolean
	 * @return a boolean
	 */
	boolean isRenderable(final boolean publicOnly)
	{
		// When only clickable shapes are wanted, the shape must itself be clickable.
		return this.shape.clickable || !publicOnly;
	}

	/**
	 * Verifies if an element is associated to a target panel
	 * @return a boolean
	 */
	static boolean matchesPanel(final PresentableHolder owner, final Panel panel)
	{
		Presentable presentable = owner.getPresentable();
		// This is an identity check, so a null presentable matches a panel whose presentable is
		// also null.
		if(presentable == panel.getPresentable())
		{
			return true;
		}
		else if(presentable == null)
		{
			return false;
		}
		
		// check that the persistent shape is an object group
		Object persistentShape = presentable.getPersistentShape(0);
		// This climbs through embedded object owners, so an object shown inside another
		// presentable matches the outer one's panel. Any owner with showIn3D off hides it. The
		// recursion stops at a null presentable or a persistent shape that is not a top-level
		// group.
		if(persistentShape instanceof ShapeTopLevelPresentationGroup)
		{
			// check that there is an owner assigned
			ShapeEmbeddedObjectPresentation parent;
			if((parent = ((ShapeTopLevelPresentationGroup) persistentShape).getOwner()) != null)
			{
				// check whether the parent is visible in 3D environments
				if(!parent.showIn3D)
				{
					return false;
				}
				
				// check the parent against the panel
				return ShapePresentation.matchesPanel(parent,panel);
			}
		}
		
		return false;
	}

	/**
	 * Sets the 3D element object
	 * @param element3D a 3D element
	 */
	final void setElement3D(final Element3D_xjal element3D)
	{
		this.element3D = element3D;
	}

	/**
	 * Compares two objects, authorizing null as a value
	 * @param a an Object
	 * @param b an Object
	 * @return a boolean
	 */
	static boolean equalsNullSafe(final Object a, final Object b)
	{
		// Null equals only null; otherwise a's equals decides.
		return a != null ? a.equals(b) : b == null;
	}
}
