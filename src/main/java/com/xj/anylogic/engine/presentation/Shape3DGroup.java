/*
 * Group of shapes that is also placed in 3D. Elevation, rotations about all three axes and a third
 * scale live in a Shape3DGroupPresentation held in transform3D, and most setters delegate to it
 * instead of writing the inherited fields. Children may be Shapes, ReplicatedShapes or
 * Presentation3DBase objects such as lights and cameras. prepare3D first updates the group's own
 * 3D state and then walks the children; refresh updates each child by kind. draw applies the
 * group's transform with the projected scales before drawing the children, and onClickAt and
 * contains map points into local coordinates the same way. The public index-based add and remove
 * do no work; package code uses addInternal and removeInternal.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Drawable3D;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 3D形状组
 */
public class Shape3DGroup extends ShapeGroup implements Locatable3D, Drawable3D {

    private static final long serialVersionUID = -1403451276075003315L;

    /**
     * Each group gets a presentation bound to itself; copy replaces it so that clones never share
     * one.
     */
    Shape3DGroupPresentation transform3D = new Shape3DGroupPresentation(this);

    public Shape3DGroup(Presentable presentable) {
        super(presentable);
    }

    public Shape3DGroup(Presentable presentable, boolean clickable, double x, double y, double z, double rotation, Object... elements) {
        super(presentable, clickable, x, y, rotation, elements);
        // Elevation is written straight to the presentation's field, not through setElevation.
        transform3D.elevation = z;
    }

    @Override
    final void checkChild(Object obj) {
        // Only Presentation3DBase objects are added here; any other object passed to this check is
        // ignored.
        if (obj instanceof Presentation3DBase) {
            addElement((Presentation3DBase) obj);
        }
    }

    @Override
    public ArrayList<Object> getShapes() {
        return super.getShapes();
    }

    /**
     * 返回表示位置的对象。
     */
    @Override
    public Object get(int index) {
        return super.get(index);
    }

    /**
     * 将灯光对象添加到场景描述中。
     */
    public void add(Light3D lightObject) {
        addElement(lightObject);
    }

    /**
     * 从场景描述中删除灯光对象。
     *
     * @return 如果指定的对象位于组中并被删除，返回true。
     */
    public boolean remove(Light3D lightObject) {
        return removeElement(lightObject);
    }

    /**
     * 添加相机对象到场景描述中。
     */
    public void add(Camera3D cameraObject) {
        addElement(cameraObject);
    }

    /**
     * 从场景描述中删除相机对象。
     *
     * @return 如果指定的对象位于组中并被删除，返回true。
     */
    public boolean remove(Camera3D cameraObject) {
        return removeElement(cameraObject);
    }

    /**
     * 不支持，总是抛出UnsupportedOperationException。
     */
    @Override
    public void add(int index) {
        // Callers cannot add by index; package code uses addInternal, which reaches the ShapeGroup
        // version.
        throw new UnsupportedOperationException(Messages.ADD_BY_INDEX_UNSUPPORTED);
    }

    // 内部添加形状的方法
    final void addInternal(int index) {
        super.add(index);
    }

    // 添加对象
    private void addElement(Presentation3DBase element) {
        // The element joins the list first and is then given this group as its owner.
        this.shapes.add(element);
        element.setGroup(this);
    }

    // 从组中删除对象，成功时清除其父组
    private boolean removeElement(Presentation3DBase element) {
        // The owner is cleared only when the element was actually in the list; the cast on null
        // picks the setGroup overload that takes a Shape3DGroup.
        boolean removed = this.shapes.remove(element);
        if (removed) {
            element.setGroup((Shape3DGroup) null);
        }

        return removed;
    }

    /**
     * 不支持，总是返回false。
     */
    @Override
    public boolean remove(int index) {
        // Returns false with no change; removeInternal is the path that really removes.
        return false;
    }

    // 内部删除形状的方法
    final boolean removeInternal(int index) {
        return super.remove(index);
    }

    @Override
    protected final boolean isDrawable(boolean publicOnly) {
        // Adds the third-axis scale to the base check, e.g. 2D scales of 1 with a z-scale of 0
        // give false.
        return super.isDrawable(publicOnly) && transform3D.scale != 0;
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform original, boolean publicOnly) {

        // Returns before any transform is applied, so g is left as it came in.
        if (!isDrawable(publicOnly))
            return;

        // 应用组的变换
        ShapeGeometry.applyTransform(g, original,
                x, y, rotation,
                transform3D.getProjectedScaleX(), transform3D.getProjectedScaleY());

        // 绘制子形状
        drawChildren(panel, g, publicOnly);

        // Runs only after every child has been drawn with the group transform in place.
        onDraw(panel, g);
    }

    @Override
    void prepare3D(Panel panel, boolean publicOnly) {

        // 先更新组自身的3D变换
        boolean needDraw = this.transform3D.updatePresentation(panel, publicOnly);

        // 仅在没有父组或父组就是当前上下文组时处理子对象
        if (needDraw && isDrawable(publicOnly)
                && transform3D.isOverlaySelfOrAbsent()) {

            // Children are visited only when the group's own update says it must be drawn, it is
            // drawable, and its overlay is itself or absent.
            for (Object object : this.shapes) {
                // 普通形状
                if (object instanceof Shape) {
                    ((Shape) object).prepare3D(panel, publicOnly);
                }

                // 复制的形状，仅当其元素为3D形状时处理
                else if (object instanceof ReplicatedShape) {
                    ReplicatedShape replicated = (ReplicatedShape) object;
                    // Only the first element is checked for Drawable3D, and an empty replica list
                    // is skipped; every element is then cast to Shape.
                    if (!replicated.shapes.isEmpty() && replicated.shapes.get(0) instanceof Drawable3D) {
                        for (Iterator iterator = replicated.shapes.iterator(); iterator.hasNext();) {
                            Shape shape = (Shape) iterator.next();
                            shape.prepare3D(panel, publicOnly);
                        }
                    }
                }

                // 灯光、相机等3D对象
                else if (object instanceof Presentation3DBase) {
                    ((Presentation3DBase) object).prepare3D(panel, publicOnly);
                }
            }
        }
    }

    @Override
    final void refresh() {

        // The base call refreshes the group's own transform only when it is not clickable; the
        // children below are refreshed in every case.
        super.refresh();

        // 循环遍历所有形状，更新内容
        for (Object child : this.shapes) {
            if (child instanceof Shape) {
                ((Shape) child).refresh();
            } else if (child instanceof ReplicatedShape) {
                ((ReplicatedShape) child).updateShapes();
            } else if (child instanceof Presentation3DBase) {
                ((Presentation3DBase) child).refreshState();
            }
        }
    }

    @Override
    public boolean onClickAt(double px, double py, boolean publicOnly) {

        // A rejected click clears the pending flag so no earlier state carries over.
        if (!canHandleClick(publicOnly)) {
            clickPending = false;
            return false;
        }

        // 将坐标转换为形状坐标系统
        double x = ShapeGeometry.toLocalX(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleX());

        // 将坐标转换为形状坐标系统
        double y = ShapeGeometry.toLocalY(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleY());

        // Children get the local coordinates; the first child that handles the click stops the
        // search.
        if (clickChildren(publicOnly, x, y)) {
            return true;
        }

        // 子形状未处理点击时，由组自己处理
        return clickPending && onClick(px, py);
    }

    @Override
    public boolean contains(double px, double py) {

        // 将坐标转换为形状坐标系统
        double x = ShapeGeometry.toLocalX(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleX());

        // 将坐标转换为形状坐标系统
        double y = ShapeGeometry.toLocalY(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleY());

        // Uses the local coordinates worked out above with the projected scales.
        return containsPoint(x, y);
    }

    @Override
    public final Shape3DGroup clone() {
        // The cast holds because copy below always returns a Shape3DGroup.
        return (Shape3DGroup) super.clone();
    }

    @Override
    protected final Shape copy(ShapeGroup parent) {
        // The superclass copy is shallow, so without the next line the clone would share the
        // source's transform3D.
        Shape3DGroup val = (Shape3DGroup) super.copy(parent);
        // A new Shape3DGroupPresentation bound to the copy is made so that the clone does not share or move the
        // source's transform.
        val.transform3D = new Shape3DGroupPresentation(val, transform3D);
        return val;
    }

    // 设置父级
    final void setParentGroup(Shape3DGroup parent) {
        // The stored overlay is what isOverlaySelfOrAbsent tests in prepare3D.
        transform3D.setOverlay(parent);
    }

    @Override
    public void setX(double value) {
        // The x field is not written here; the position change goes through the presentation
        // object.
        transform3D.setX(value);
    }

    @Override
    public void setY(double value) {
        transform3D.setY(value);
    }

    public void setZ(double value) {
        transform3D.setElevation(value);
    }

    @Override
    public double getZ() {
        // getZ reads the presentation's elevation, which setZ and setPos(x, y, z) write through
        // it.
        return transform3D.elevation;
    }

    @Override
    public void setPos(double x, double y) {
        // Overridden because the base setPos writes x and y directly.
        transform3D.setXY(x, y);
    }

    public void setPos(double x, double y, double z) {
        transform3D.setPosition3D(x, y, z);
    }

    @Override
    public void setScale(double value) {
        // Sets a uniform scale through the presentation; setScaleZ is handled separately.
        transform3D.setUniformScale(value);
    }

    @Override
    public void setScale(double sx, double sy) {
        transform3D.setSize(sx, sy);
    }

    @Override
    public void setScaleX(double value) {
        transform3D.setWidth(value);
    }

    @Override
    public void setScaleY(double value) {
        transform3D.setHeight(value);
    }

    public void setScaleZ(double value) {
        // Writes the presentation's scale field, which is what getScaleZ returns and isDrawable
        // tests against zero.
        transform3D.setScale(value);
    }

    public double getScaleZ() {
        return transform3D.scale;
    }

    @Override
    public void setRotation(double value) {
        // The plain 2D rotation is the rotation about Z.
        setRotationZ(value);
    }

    public void setRotationZ(double value) {
        transform3D.setAngle(value);
    }

    public void setRotationY(double value) {
        transform3D.setRotationY(value);
    }

    public void setRotationX(double value) {
        transform3D.setRotationX(value);
    }

    @Override
    public double getRotation() {
        // Reads the inherited rotation field, while every rotation setter goes through the
        // presentation object.
        return super.getRotation();
    }

    public double getRotationZ() {
        return getRotation();
    }

    public double getRotationY() {
        return transform3D.rotationY;

    }

    public double getRotationX() {
        return transform3D.rotationX;
    }

    @Override
    public double getZOffset() {
        return transform3D.getBaseOffset();
    }

    @Override
    public void setVisible(boolean visible) {
        // Visibility is routed through the presentation rather than the inherited field.
        transform3D.setVisible(visible);
    }

    @Override
    void setGroup(ShapeGroup group) {
        // The presentation is told about the old and new group before the field changes, so
        // getGroup still returns the old group here.
        transform3D.onShapeChanged(getGroup(), group);
        super.setGroup(group);
    }

    @Override
    public Element3D_xjal get3DElement_xjal() {
        return transform3D.element3D;
    }

    @Override
    public void set3DElement_xjal(Element3D_xjal element) {
        // The 3D element is kept on the presentation, so a copy made with a new presentation gets
        // its own reference slot.
        transform3D.element3D = element;

    }

    @Override
    final ShapePresentation<?> getTransform() {
        // Returning the presentation lets Shape.refresh refresh it for non-clickable groups.
        return transform3D;
    }

    /**
     * The given context is ignored; unlike Shape3DPhantom, no fallback Presentable is stored.
     */
    @Override
    public void setContextReference_xjal(Presentable context) {

    }
}
