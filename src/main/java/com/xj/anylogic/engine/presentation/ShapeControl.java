/*
 * Base for control shapes that pair a Swing component with a Presentable owner and forward changes
 * to it. Subclasses supply the component and action(), and their listeners call fireChange.
 * fireChange ignores silent updates, runs performAction at once while updating is set, and
 * otherwise hands the control to the owner's ShapeControlManager. performAction runs action() and
 * then, for an ActiveObject owner, its onChange. Hit testing maps a point into the control's
 * rotated, scaled frame and checks it against the width by height rectangle.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

/**
 * Base class for control shapes
 */
public abstract class ShapeControl extends Shape implements OwnerRestorable {

	private static final long serialVersionUID = -6664736475155082359L;
	
	/**
	 * Value type codes used by subclasses such as ShapeComboBox to decide how text values are
	 * parsed.
	 */
	public static final int TYPE_DOUBLE = 0, TYPE_INT = 1, TYPE_STRING = 2;
	
	/**
	 * Shape handler associated with the peer control
	 */
	protected transient Presentable presentable;

	/**
	 * Set by the index constructor and by setRuntimeCreated; being transient, it reads false after
	 * deserialization.
	 */
	private transient boolean runtimeCreated;

	/**
	 * Index of control (if presentable owns several) in presentable
	 */
	protected final int xIndex, yIndex;

	/**
	 * Bounding box
	 */
	protected double width, height;

	/**
	 * Flags shared with subclasses around programmatic changes: silent makes fireChange do
	 * nothing, and updating makes it act at once instead of scheduling.
	 */
	protected transient boolean updating = false;
	protected transient boolean silent = false;

	/**
	 * Action to be executed in on change event 
	 */
	public abstract void action();
	
	/**
	 * Set enable flag for associated with shape control 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		getJComponent().setEnabled(enabled);
	}

	/**
	 * Get enable flag for associated with shape control 
	 */
	public boolean isEnabled() {
		return getJComponent().isEnabled();
	}
	
	/**
	 * Restore default value of the shape
	 */
	public void setValueToDefault() {};
	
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
	
	public abstract JComponent getJComponent();

	protected ShapeControl(Presentable owner, boolean clickable, int x, int y, int width, int height) {
		// Controls placed by position use xIndex -1 and yIndex 0, so matches() finds them only for
		// those indices.
		xIndex = -1;
		yIndex = 0;
		this.presentable = owner;
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	protected ShapeControl(Presentable owner, int xIndex, int yIndex) {
		// Position and size aren't set here, so width and height stay 0 until set later.
		this.presentable = owner;
		this.xIndex = xIndex;
		this.yIndex = yIndex;
		this.runtimeCreated = true;
	}

	void fireChange() {
		if (silent) {
			return;
		}
		if (updating) {
			performAction();
			return;
		}
		// Changes from the user are handed to the owner's ShapeControlManager through
		// scheduleControlUpdate rather than acted on here.
		ShapeControlManager shapeControlManager = this.presentable.getShapeControlManager();
		shapeControlManager.scheduleControlUpdate(this);
	}
	
	void performAction() {
		action();
		Presentable owner = getPresentable();
		if (owner instanceof ActiveObject) {
			((ActiveObject) owner).onChange();
		}
	}

	final void setRuntimeCreated(boolean runtimeShape) {
		this.runtimeCreated = runtimeShape;
	}
	
	final boolean isRuntimeCreated() {
		return runtimeCreated;
	}
	
	void setInPanel(boolean inPanel) {
		// Adding or removing is skipped when the component's parent already matches the request,
		// so repeated calls don't add it twice.
		if (inPanel == isInPanel()) return;
		if (inPanel) {
			this.presentable.getPresentation().getPanel().add(getJComponent());
		} else {
			this.presentable.getPresentation().getPanel().remove(getJComponent());
		}
	}

	final boolean isInPanel() {
 		return getJComponent().getParent() == this.presentable.getPresentation().getPanel();  
	}
	
	@Override
	public boolean onClickAt(double x, double y, boolean publicOnly) {
		if (!this.canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}
		// The point is mapped into the control's local frame using its rotation and scale;
		// clickPending records whether it fell inside the width by height rectangle, and onClick
		// runs only then.
		double rotatedX = ShapeGeometry.toLocalX(x, y, this.x, this.y, this.rotation, this.scaleX);
		double rotatedY = ShapeGeometry.toLocalY(x, y, this.x, this.y, this.rotation, this.scaleY);
		clickPending = ShapeGeometry.rectangleContains(rotatedX, rotatedY, this.width, this.height);
		return clickPending ? onClick(rotatedX, rotatedY) : false;
	}

	@Override
	public boolean contains(double x, double y) {
		double rotatedX = ShapeGeometry.toLocalX(x, y, this.x, this.y, this.rotation, this.scaleX);
		double rotatedY = ShapeGeometry.toLocalY(x, y, this.x, this.y, this.rotation, this.scaleY);
		return ShapeGeometry.rectangleContains(rotatedX, rotatedY, this.width, this.height);
	}
	
	final boolean matches(Presentable owner, int xIndex, int yIndex) {
		// The owner is compared by identity, not by equals.
		return owner == this.presentable
			&& xIndex == this.xIndex
			&& yIndex == this.yIndex;
	}

	/**
	 * Return owner of the Shape
	 */
	@Override
	public Presentable getPresentable() {
		return this.presentable;
	}

	@Override
	public void restoreOwner(Object owner) {
		if (owner instanceof Presentable) {
			this.presentable = (Presentable) owner;
		} else {
			super.restoreOwner(owner);
		}
	}

	public void update() {}

	@Override
	public void draw(Panel panel, Graphics2D graphics, AffineTransform global, boolean publicOnly) {
		if (!isDrawable(publicOnly)) return;
		ShapeGeometry.drawControl(panel, graphics, global, this);
	}
	
	static void applyBackground(JComponent component, Color backgroundColor) {
		// CONTROL_DEFAULT is compared by reference and leaves the Swing look untouched. A fully
		// transparent color makes the component non-opaque instead of painting a background. Null
		// trips the assertion only when assertions are enabled and is otherwise ignored.
		if (backgroundColor == UtilitiesColor.CONTROL_DEFAULT) {
			return;
		} else if (backgroundColor != null) {
			if (backgroundColor.getAlpha() == 0) component.setOpaque(false);
			else component.setBackground(backgroundColor);
		} else {
			assert false : "Background color of control cannot be null";
		}
	}

	static void applyForeground(JComponent component, Color foregroundColor) {
		if (foregroundColor == UtilitiesColor.CONTROL_DEFAULT) {
			return;
		}
		assert foregroundColor != null : "Foreground color of control cannot be null";
		component.setForeground(foregroundColor);
	}

	@Override
	protected Shape copy(ShapeGroup parent) {
		// Control shapes can't be copied into a group; any attempt throws.
		throw new UnsupportedOperationException(Messages.COPY_NOT_SUPPORTED);
	}
	
	@Override
	public Shape clone() {
		return super.clone();
	}
	
}
