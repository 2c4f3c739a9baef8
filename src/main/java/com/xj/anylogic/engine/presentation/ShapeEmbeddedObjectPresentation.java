package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Drawable3D;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Draws an embedded ActiveObject's presentation inside this shape's transform. Position, scale,
 * rotation and visibility setters go through ShapePresentation so the 3D element stays in sync.
 */
public class ShapeEmbeddedObjectPresentation extends Shape implements Locatable3D, Drawable3D
{
	private static final long serialVersionUID = -406130619750328026L;

	/**
	 * The field is transient, so it is null after deserialization until restoreOwner supplies it.
	 */
	private transient Presentable presentable;
	private ActiveObject embeddedObject;
	private ShapePresentation<ShapeEmbeddedObjectPresentation> placement;
	final boolean showIn3D;

	public ShapeEmbeddedObjectPresentation(Presentable presentable,
			boolean clickable,
			double x, double y, double z,
			double rotation,
			boolean showIn3D,
			ActiveObject embeddedObject)
	{

		this.presentable = presentable;
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.showIn3D = showIn3D;
		// Set through the setter so the embedded object's owner shape points back here.
		setEmbeddedObject_xjal(embeddedObject);
		// Created after the fields are set. z lives only in the placement.
		this.placement = new ShapePresentation< ShapeEmbeddedObjectPresentation >(this);
		this.placement.elevation = z;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Presentable getPresentable() {
		return presentable;
	}

	/**
	 * Returns reference to object embedded into this presentation shape
	 * @return reference to object embedded into this presentation shape
	 */
	public ActiveObject getEmbeddedObject()
	{
		return embeddedObject;
	}

	/**
	 * Sets reference to embedded object
	 */
	public void setEmbeddedObject_xjal(ActiveObject newEmbeddedObject)
	{
		// Reassigning the same object is a no-op, so the owner link is not cleared and set again.
		if(embeddedObject == newEmbeddedObject)
			return;
		ActiveObject oldEmbeddedObject = embeddedObject;
		embeddedObject = newEmbeddedObject;

		// The old object's back link is cleared only if it still points here, so a link since
		// claimed by another shape is kept.
		if(oldEmbeddedObject != null && oldEmbeddedObject.getOwnerShape() == this)
			oldEmbeddedObject.setOwnerShape_xjal(null);

		if(embeddedObject != null)
			embeddedObject.setOwnerShape_xjal(this);
	}

	@Override
	public void restoreOwner(Object owner)
	{
		// A Presentable owner restores only the transient presentable. Any other owner goes to the
		// superclass.
		if(owner instanceof Presentable)
		{
			presentable = (Presentable)owner;
			return;
		}
		super.restoreOwner(owner);
	}

	/**
	 * Draws the shape given graphics object and transform
	 * @param g 2D graphics object
	 * @param tr transform
	 */
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform tr, boolean publicOnly)
	{
		// With no embedded object, nothing is drawn, nothing is contained and no click is taken.
		if(embeddedObject == null)
			return;
		if(!isDrawable(publicOnly))
			return;
		// The transform is applied to g directly, so the embedded drawing is in this shape's local
		// coordinates.
		ShapeGeometry.applyTransform(g, tr, x, y, rotation, scaleX, scaleY);
		embeddedObject.drawPresentation(panel, g, true);
	}

	@Override
	final void prepare3D(Panel panel, boolean publicOnly)
	{
		if(!showIn3D)
			return;
		// The 3D placement is updated even when the shape is not drawable, so it stays current.
		// Drawing still checks drawability.
		placement.updatePresentation(panel, publicOnly);
		if(embeddedObject != null && isDrawable(publicOnly))
			Presentation3D.draw(embeddedObject, panel, true);
	}

	/**
	 * For the Shape, checks if given point lies inside the shape.
	 * @param x x coordinate of point
	 * @param y y coordinate of point
	 * @return true if point lies inside shape contour
	 */
	@Override
	public boolean contains(double x, double y)
	{
		if(embeddedObject == null)
			return false;

		double shapeX = ShapeGeometry.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double shapeY = ShapeGeometry.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		return embeddedObject.presentationContains(shapeX, shapeY);
	}

	@Override
	public boolean onClickAt(double x, double y, boolean publicOnly)
	{
		if(embeddedObject == null || !canHandleClick(publicOnly))
		{
			clickPending = false;
			return false;
		}

		double shapeX = ShapeGeometry.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double shapeY = ShapeGeometry.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		boolean result = embeddedObject.onClickPresentationAt(shapeX, shapeY, true);

		// Extract shape, which has pending click, to propagate it upstream
		Object presentation = embeddedObject.getPersistentShape(0);
		clickPending = presentation instanceof ShapeGroup && ((ShapeGroup) presentation).clickPending;
		return result;
	}

	@Override
	public final Shape clone()
	{
		return super.clone();
	}

	@Override
	protected final Shape copy(ShapeGroup newParent)
	{
		// Copying always throws, because the shape is tied to one embedded object instance.
		throw new UnsupportedOperationException(String.format(Messages.unsupportedOperationFormat, Messages.embeddedPresentationCopy));
	}

	/**
	 * The setters below bypass the superclass fields and route through the placement to keep 2D
	 * and 3D in step.
	 */
	@Override
	public void setX(double x)
	{
		placement.setX(x);
	}

	@Override
	public void setY(double y)
	{
		placement.setY(y);
	}

	public void setZ(double z)
	{
		placement.setElevation(z);
	}

	//TODO: may be move to ShapePresentation?
	@Override
	public double getZ()
	{
		return placement.elevation;
	}

	//TODO: may be move to ShapePresentation?
	@Override
	public double getZOffset()
	{
		return placement.getBaseOffset();
	}

	@Override
	public void setPos(double x, double y)
	{
		placement.setXY(x, y);
	}

	public void setPos(double x, double y, double z)
	{
		placement.setPosition3D(x, y, z);
	}

	@Override
	public void setScale(double scale)
	{
		placement.setUniformScale(scale);
	}

	@Override
	public void setScale(double scaleX, double scaleY)
	{
		placement.setSize(scaleX, scaleY);
	}

	@Override
	public void setScaleX(double scaleX)
	{
		placement.setWidth(scaleX);
	}

	@Override
	public void setScaleY(double scaleY)
	{
		placement.setHeight(scaleY);
	}

	public void setScaleZ(double scaleZ) {
		placement.setScale(scaleZ);
	}

	//TODO: move into ShapePresentation?
	public double getScaleZ()
	{
		return placement.scale;
	}

	@Override
	public void setRotation(double rotation)
	{
		placement.setAngle(rotation);
	}

	@Override
	public void setVisible(boolean visible)
	{
		placement.setVisible(visible);
	}

	@Override
	final void setGroup(ShapeGroup group)
	{
		// The placement is told about the group change before the superclass updates the group,
		// while the old group is still readable.
		placement.onShapeChanged(getGroup(), group);
		super.setGroup(group);
	}

	@Override
	public Element3D_xjal get3DElement_xjal() {
		return placement.element3D;
	}

	@Override
	public void set3DElement_xjal(Element3D_xjal element3D) {
		placement.element3D = element3D;
	}

	@Override
	final ShapePresentation< ? > getTransform()
	{
		return placement;
	}

	/**
	 * Does nothing. Presentable is set in constructor
	 * 
	 * @param presentable new reference to presentable
	 */
	@Override
	public void setContextReference_xjal(Presentable presentable) {
	}

	public boolean isShowIn3D()
	{
		return showIn3D;
	}

}
