/*
 * Draws one picture, chosen by index from a list of image file names, in a rotated and scaled
 * width-by-height rectangle in the image's own frame, and uses the same rectangle for contains and
 * click tests. Files are resolved against a fixed basePath and drawn with the help of the
 * transient Presentable, which restoreOwner sets again after deserialization.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * Icon displayed in 2D layer
 * 
 */
public class ShapeImage extends Shape implements OwnerRestorable {
	private static final long serialVersionUID = -1448395744671401944L;
	
	double width = 50;
	double height = 50;
	ArrayList<String> imageFileNames;

	/**
	 * Selects the file to draw. Any value outside 0 to size minus one draws nothing, including 0
	 * while the list is empty, and setIndex stores any value without checking it.
	 */
	int index = 0;
	final String basePath;
	transient Presentable presentable;

	/**
	 * @deprecated
	 * @param presentable
	 * @param clickable
	 * @param x
	 * @param y
	 * @param rotation
	 * @param width
	 * @param height
	 * @param imageName
	 */
	@Deprecated
	public ShapeImage(Presentable presentable, boolean clickable, double x, double y, double rotation, double width, double height, String[] imageName) {
		// The deprecated form takes basePath from the Presentable's package path and otherwise
		// works the same.
		this(presentable, clickable, x, y, rotation, width, height, EngineHelpers.getPackagePath(presentable), imageName);
	}
	
	public ShapeImage(Presentable presentable, boolean clickable, double x, double y, double rotation, double width, double height, String basePath, String[] imageName) {
		imageFileNames = new ArrayList<>();
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.width = width;
		this.height = height;
		this.presentable = presentable;
		this.basePath = basePath;
		// The names are copied into a new list, so later changes to the caller's array don't reach
		// this shape; a null array throws NullPointerException here.
		for(String n: imageName) {
			imageFileNames.add(n);
		}
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getHeight() {
		return height;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * Returns the live list, so changes made through it act on this shape directly.
	 */
	public ArrayList<String> getImageFileNames() {
		return imageFileNames;
	}

	public String getImageFileName(int i) {
		return imageFileNames.get(i);
	}

	public void add(String imageName) {
		imageFileNames.add(imageName);
	}

	public void remove(int i) {
		// Removing a name shifts the later names down, so index may then point to a different file
		// or past the end.
		imageFileNames.remove(i);
	}

	@Override
	public boolean onClickAt(double wx, double wy, boolean publicOnly) { // get world coordinate
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}

		double lx = ShapeGeometry.toLocalX(wx, wy, x, y, rotation, scaleX);
		double ly = ShapeGeometry.toLocalY(wx, wy, x, y, rotation, scaleY);

		// Clicks use the same rectangle test as contains, and onClick receives local rather than
		// world coordinates.
		clickPending = ShapeGeometry.rectangleContains(lx, ly, width, height);

		return clickPending ? onClick(lx, ly) : false;
	}

	@Override
	public boolean contains(double wx, double wy) {
		double lx = ShapeGeometry.toLocalX(wx, wy, x, y, rotation, scaleX);
		double ly = ShapeGeometry.toLocalY(wx, wy, x, y, rotation, scaleY);
		return ShapeGeometry.rectangleContains(lx, ly, width, height);
	}

	@Override
	public void draw(Panel panel, Graphics2D g2, AffineTransform orig, boolean publicOnly) {
		if (!isDrawable(publicOnly)) return;
		
		if ( index >= 0 && index < imageFileNames.size() ) {
			ShapeGeometry.drawImage(panel, g2, orig, x, y, rotation, scaleX, scaleY, 0.0, 0.0, width, height, presentable, basePath, imageFileNames.get(index));
		}
	}

	@Override
	public Presentable getPresentable() {
		return presentable;
	}

	@Override
	public void restoreOwner(Object agent) {
		if ( agent instanceof Presentable ) {
			this.presentable = (Presentable)agent;
		} else {
			super.restoreOwner(agent);
		}
	}

	@Override
	public ShapeImage clone() {
		return (ShapeImage) super.clone();
	}

	@Override
	protected Shape copy(ShapeGroup moveTo) {
		ShapeImage ret = (ShapeImage) super.copy(moveTo);
		// The copy gets its own shallow clone of the name list, so adding or removing names on
		// either shape leaves the other unchanged.
		ret.imageFileNames = (ArrayList<String>) this.imageFileNames.clone();
		return ret;
	}
}
