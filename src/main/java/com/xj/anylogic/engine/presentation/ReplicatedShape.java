package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group child holding any number of shapes of one kind (replicas). It is not a Shape itself:
 * replicas are drawn in list order, and clicks and hit tests go top-most (last) first.
 */
public class ReplicatedShape<T extends Shape> implements OwnerRestorable, Serializable
{
	private static final long serialVersionUID = 3262315749283651180L;

	/**
	 * The replicas, in draw order.
	 */
	List<T> shapes;

	/**
	 * Set by onClickAt when a replica has a click pending; read by the owning group.
	 */
	transient boolean dirty;

	/**
	 * Restored through restoreOwner after deserialization, like Shape's group.
	 */
	private transient ShapeGroup group;

	public ReplicatedShape()
	{
		this.shapes = new ArrayList<T>();
	}

	public ReplicatedShape(List<? extends T> replicas)
	{
		this.shapes = new ArrayList<T>(replicas);
	}

	/**
	 * Appends a replica; it joins the group this object belongs to.
	 */
	public void add(T shape)
	{
		this.shapes.add(shape);
		shape.setGroup(this.group);
	}

	public int size()
	{
		return this.shapes.size();
	}

	public T get(int index)
	{
		return this.shapes.get(index);
	}

	void setGroup(ShapeGroup group)
	{
		this.group = group;
		for (T shape : this.shapes)
			shape.setGroup(group);
	}

	public boolean onClickAt(double x, double y, boolean publicOnly)
	{
		this.dirty = false;
		for (int i = this.shapes.size() - 1; i >= 0; --i)
		{
			Shape shape = this.shapes.get(i);
			boolean handled = shape.onClickAt(x, y, publicOnly);
			this.dirty |= shape.clickPending;
			if (handled)
				return true;
		}
		return false;
	}

	public boolean contains(double x, double y)
	{
		for (int i = this.shapes.size() - 1; i >= 0; --i)
		{
			if (this.shapes.get(i).contains(x, y))
				return true;
		}
		return false;
	}

	/**
	 * Every replica is drawn from the same base transform.
	 */
	public void draw(Panel panel, Graphics2D g, AffineTransform original, boolean publicOnly)
	{
		for (T shape : this.shapes)
			shape.draw(panel, g, original, publicOnly);
	}

	/**
	 * Deep copy whose replicas belong to the given group.
	 */
	@SuppressWarnings("unchecked")
	ReplicatedShape<T> copyFor(ShapeGroup parent)
	{
		ReplicatedShape<T> ret = new ReplicatedShape<T>();
		for (T shape : this.shapes)
			ret.shapes.add((T) shape.copy(parent));
		ret.group = parent;
		return ret;
	}

	/**
	 * Refreshes the transforms of the replicas, as the 3D group does for its plain children.
	 */
	void updateShapes()
	{
		for (T shape : this.shapes)
			shape.refresh();
	}

	@Override
	public void restoreOwner(Object owner)
	{
		if (owner instanceof ShapeGroup)
			setGroup((ShapeGroup) owner);
	}
}
