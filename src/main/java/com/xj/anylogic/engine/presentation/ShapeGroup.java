/*
 * Groups child shapes under one position, rotation and scale, so drawing, hit testing and click
 * dispatch pass through the group's transform before reaching the children. The children sit in
 * one ordered list that mixes Shape objects, ReplicatedShape objects and Integer slots, and the
 * owning Presentable draws and hit-tests each Integer slot by its number. Drawing walks the list
 * from first to last, while clicks and containment walk it from last to first, so later children
 * are on top. The Presentable is transient and is set again through restoreOwner, and
 * deserialization hands this group to each restorable child.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Group of shapes
 * 
 */
public class ShapeGroup extends Shape implements OwnerRestorable {
	private static final long serialVersionUID = -7823786006829427094L;
	/**
	 * Entries are Shape, ReplicatedShape or Integer objects; draw also updates Camera3D entries
	 * and copy handles Presentation3DBase entries.
	 */
	ArrayList<Object> shapes;
	transient Presentable presentable;

	public ShapeGroup(Presentable presentable) {
		this.presentable = presentable;
		shapes = new ArrayList<>();
	}

	/**
	 * @param presentable
	 * @param clickable
	 * @param x
	 * @param y
	 * @param rotation
	 * @param objects Shape和{@link Integer}都可，后者表空白图形，干预用
	 */
	public ShapeGroup(Presentable presentable, boolean clickable, double x, double y, double rotation, Object ...objects) {
		this.presentable = presentable;
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.shapes = new ArrayList<>(objects.length);

		// An entry of any other type goes to checkChild, which rejects cameras and lights and
		// otherwise skips the entry without storing it.
		for(Object obj: objects) {
			if ( obj instanceof Shape ) {
				add((Shape)obj);
			} else if ( obj instanceof Integer) {
				add((Integer)obj);
			} else if ( obj instanceof ReplicatedShape) {
				add((ReplicatedShape<?>)obj);
			} else {
				checkChild(obj);
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for a Camera3D or a Light3D; any other object passes without
	 * effect.
	 */
	void checkChild(Object obj) {
		if ( obj instanceof Camera3D ) {
			throw new IllegalArgumentException(Messages.cameraInGroup);
		} else if ( obj instanceof Light3D ) {
			throw new IllegalArgumentException(Messages.lightInGroup);
		}
	}


	/**
	 * @return 列表，内部对象的类型只能为Shape，
	 * 外部显式添加的Spare Shape类型时Integer；类型为3DShape时代表Shape3DGroup子元素
	 */
	public ArrayList<Object> getShapes() {
		return shapes;
	}

	public int size() {
		return shapes.size();
	}

	public Object get(int index) {
		return shapes.get(index);
	}

	public int indexOf(Object shape) {
		return shapes.indexOf(shape);
	}

	public void add(Shape child) {
		// The compatibility check against this group and its Presentable runs before the child is
		// stored or linked to this group.
		EngineHelpers.checkShapeGroupCompatibility(child, this, presentable);
		shapes.add(child);
		child.setGroup(this);
	}

	/**
	 * 补充Spare Shape，预留干预图形
	 * 
	 * @param index
	 */
	public void add(int index) {
		// Stores the boxed number as a spare slot. Unlike Shape children it gets no compatibility
		// check and no group link, and the same number can be added more than once.
		shapes.add(index); // auto boxing
	}

	public void add(ReplicatedShape<?> child) {
		shapes.add(child);
		child.setGroup(this);
	}

	public boolean remove(Shape shape) {
		boolean ret;
		// The group link is cleared only when the shape was actually in the list, and only its
		// first occurrence is dropped.
		if ( ret = shapes.remove(shape) )
			shape.setGroup(null);
		return ret;
	}

	public boolean remove(int index) {
		// Finds the first Integer slot with this value; returning right after the removal means
		// the loop never continues over the changed list.
		for ( Object shape : shapes ) {
			if ( shape instanceof Integer && ((Integer)shape).intValue() == index ) {
				shapes.remove(shape);
				return true;
			}
		}
		return false;
	}

	public boolean remove(ReplicatedShape<?> rs) {
		boolean ret;
		if ( ret = shapes.remove(rs) )
			rs.setGroup(null);
		return ret;
	}

	public void clear() {
		// Unlinks every Shape and ReplicatedShape child before the list is emptied; Integer slots
		// have no link to clear.
		for ( Object shape : shapes ) {
			if ( shape instanceof Shape )
				((Shape)shape).setGroup(null);
			else if ( shape instanceof ReplicatedShape )
				((ReplicatedShape<?>)shape).setGroup(null);
		}
		shapes.clear();
	}

	@Override
	public boolean onClickAt(double wx, double wy, boolean publicOnly) { // get world coordinate
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}

		// locate to my own coordinate
		double lx = ShapeGeometry.toLocalX(wx, wy, x, y, rotation, scaleX); // place into group coordinate system
		double ly = ShapeGeometry.toLocalY(wx, wy, x, y, rotation, scaleY);

		boolean ret = clickChildren(publicOnly, lx, ly);
		
		// A child that handles the click wins. Otherwise, if some child was hit but did not handle
		// it, the group's own onClick gets the world coordinates, and with no hit the result is
		// false.
		return ret ? true : clickPending ? onClick(wx, wy) : false;
	}
	
	/**
	 * Walks from the last child to the first so the topmost child is offered the click first, and
	 * ORs each child's pending flag into the group's flag. An Integer slot that the Presentable
	 * handles also counts as pending.
	 */
	final boolean clickChildren(boolean publicOnly, double wx, double wy) {
		clickPending = false;
		for ( int i = shapes.size() - 1;  i >= 0;  --i ) {
			Object obj = shapes.get(i);
			if ( obj instanceof Shape ) {
				Shape shape = (Shape)obj;
				boolean handled = shape.onClickAt(wx, wy, publicOnly);
				clickPending |= shape.clickPending;
				if ( handled ) return true;
			} else if ( obj instanceof Integer ) {
				if ( presentable.onShapeClickAt((Integer)obj, wx, wy, publicOnly) ) {
					clickPending = true;
					return true;
				}
			} else if ( obj instanceof ReplicatedShape<?> ) {
				ReplicatedShape<?> rs = (ReplicatedShape<?>)obj;
				boolean handled = rs.onClickAt(wx, wy, publicOnly);
				// For a ReplicatedShape, its dirty field is what feeds the group's pending flag.
				clickPending |= rs.dirty;
				if ( handled ) return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(double wx, double wy) {
		double lx = ShapeGeometry.toLocalX(wx, wy, x, y, rotation, scaleX);
		double ly = ShapeGeometry.toLocalY(wx, wy, x, y, rotation, scaleY);
		return containsPoint(lx, ly);
	}
	
	/**
	 * Despite the names, wx and wy are already local here. The method returns true at the first
	 * child, scanned from the last, that contains the point.
	 */
	final boolean containsPoint(double wx, double wy) {
		for ( int i = shapes.size() - 1;  i >= 0;  --i ) {
			Object obj = shapes.get(i);
			if ( obj instanceof Shape ) {
				Shape shape = (Shape)obj;
				if ( shape.contains(wx, wy) ) return true;
			} else if ( obj instanceof Integer ) {
				if ( presentable.contains((Integer)obj, wx, wy) ) return true;
			} else if ( obj instanceof ReplicatedShape<?> ) {
				ReplicatedShape<?> rs = (ReplicatedShape<?>)obj;
				if ( rs.contains(wx, wy) ) return true;
			}
		}
		
		return false;
	}

	@Override
	public void draw(Panel panel, Graphics2D g2, AffineTransform orig, boolean publicOnly) {
		if (!isDrawable(publicOnly)) return;
		
		// Stacks the group's transform on orig, so children are drawn inside the group's frame.
		ShapeGeometry.applyTransform(g2, orig, x, y, rotation, scaleX, scaleY);
		
		// Every child draws against the group transform rt. The Presentable draws Integer slots,
		// and Camera3D entries are only updated, not drawn. Restoring rt afterwards undoes any
		// transform a child left on g2.
		drawChildren(panel, g2, publicOnly);

		// Runs after the children while g2 still holds the group transform; it is empty here, so
		// subclasses can override it.
		onDraw(panel, g2);
	}
	
	final void drawChildren(Panel panel, Graphics2D g2, boolean publicOnly) {
		AffineTransform rt = g2.getTransform();
		
		for ( Object child : shapes ) {
			if ( child instanceof Shape ) {
				((Shape)child).draw(panel, g2, rt, publicOnly);
			} else if ( child instanceof Integer ) {
				presentable.drawShape((Integer)child, panel, g2, rt, publicOnly);
			} else if ( child instanceof ReplicatedShape<?> ) {
				((ReplicatedShape<?>)child).draw(panel, g2, rt, publicOnly);
			} else if ( child instanceof Camera3D ) {
				((Camera3D)child).update();
			}
		}
		
		g2.setTransform(rt);
	}

	public void onDraw(Panel panel, Graphics2D g2) {}

	@Override
	public Presentable getPresentable() {
		return presentable;
	}

	@Override
	public void restoreOwner(Object agent) {
		if ( agent instanceof Presentable ) {
			// A Presentable becomes the owner; any other object goes to Shape's own restoreOwner.
			this.presentable = (Presentable)agent;	
		} else {
			super.restoreOwner(agent);
		}
	}

	@Override
	public ShapeGroup clone() {
		return (ShapeGroup) super.clone();
	}

	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		// After the default fields are read, each OwnerRestorable child receives this group
		// through restoreOwner.
		for ( Object obj : this.shapes ) {
			if ( obj instanceof OwnerRestorable ) {
				((OwnerRestorable)obj).restoreOwner(this);
			}
		}
	}

	@Override
	protected Shape copy(ShapeGroup moveTo) {
		// The new group gets its own list, so it never shares the original's. Shape and
		// ReplicatedShape children are copied and linked to the new group, and Integer slots are
		// carried over as they are. A Presentation3DBase child requires the copy to be a
		// Shape3DGroup, because of the cast.
		ShapeGroup ret = (ShapeGroup) super.copy(moveTo);
		
		ret.shapes = new ArrayList<>(this.shapes.size());
		for ( Object shape : this.shapes ) {
			if ( shape instanceof Shape ) {
				shape = ((Shape)shape).copy(ret);
			} else if ( shape instanceof ReplicatedShape<?> ) {
				shape = ((ReplicatedShape<?>)shape).copyFor(ret);
			} else if ( shape instanceof Presentation3DBase ) {
				shape = ((Presentation3DBase)shape).copyForGroup((Shape3DGroup)ret);	
			}
			ret.shapes.add(shape);
		}
		
		return ret;
	}
}
