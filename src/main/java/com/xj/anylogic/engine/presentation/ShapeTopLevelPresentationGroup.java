package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;

/**
 * A group shape of 3D shapes directly attached to an agent. Interacts with {@link ShapeEmbeddedObjectPresentation}.
 */
public class ShapeTopLevelPresentationGroup extends Shape3DGroup {

	private static final long serialVersionUID = -5725917056554505864L;

	private ShapeEmbeddedObjectPresentation owner;
	
	private final Configuration3D configuration3D;
	
	
	/**
	 * Creates the top level presentation group of the given owner
	 */
	public ShapeTopLevelPresentationGroup(Presentable owner, boolean clickable, double x, double y, double angle, double scale, Object ...shapes) {
		super(owner, clickable, x, y, 0, angle, shapes);
		this.scaleX = this.scaleY = this.transform3D.scale = scale;
		// Only agent owners get an embedded presentation owner and a 3D configuration; other
		// owners leave both null.
		if(owner instanceof ActiveObject) {
			this.owner = ((ActiveObject)owner).getOwnerShape();
			configuration3D = new Configuration3D(this);
		}
		else
			configuration3D = null;
	}

	/**
	 * Adds the shape with the given id to this group
	 */
	@Override
	public void add(int shapeId) {
		this.addInternal(shapeId);
	}
	/**
	 * Removes the shape with the given id from this group
	 * @return true, if the item was removed successfully
	 */
	@Override
	public boolean remove(int shapeId) {
		return removeInternal(shapeId);
	}

	
	/**
	 * Returns the list of all sub-shapes in this group shape.
	 */
	@Override
	public ArrayList<Object> getShapes() {
		return super.getShapes();
	}
	


	@Override
	final void setGroup(ShapeGroup inGroup) {
		// Group membership is fixed; it is moved with setOwner_xjal instead.
		throw new UnsupportedOperationException(String.format(Messages.GROUP_CHANGE_NOT_SUPPORTED, ShapeEmbeddedObjectPresentation.class.getSimpleName()));
	}
	

	/**
	 * @return the embedded object presentation this group belongs to
	 */
	public ShapeEmbeddedObjectPresentation getOwner() {
		return owner;
	}


	/**
	 * Retrieves the settings of the 3D projection relating to this top level presentation
	 */
	public Configuration3D getConfiguration3D() {
		return configuration3D;
	}

	@Override
	final void prepare3D(Panel panel, boolean publicOnly) {
		// Same guard as in the constructor, since configuration3D is null for other owners.
		if(presentable instanceof ActiveObject) {
			// The 3D settings go to the panel before the children are drawn, so they render with
			// this projection.
			configuration3D.applyTo(panel, publicOnly);
		}
		super.prepare3D(panel, publicOnly);
	}

	/**
	 * Moves this group to a different embedded object presentation
	 */
	public void setOwner_xjal(ShapeEmbeddedObjectPresentation newOwner) {
		if(owner == newOwner) {
			return;
		}
		
		// Only agent-owned groups have an embedded owner, so the move is refused otherwise.
		if(!(presentable instanceof ActiveObject)) {
			throw new RuntimeException(Messages.OWNER_CHANGE_NOT_SUPPORTED);
		}
		
		// move entity group from one presentation to another:
		transform3D.onShapeChanged(owner, newOwner);
		owner = newOwner;
	}
}
