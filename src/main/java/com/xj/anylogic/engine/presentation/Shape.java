/*
 * Base type for 2D presentation shapes. It holds position, rotation, per-axis scale, visibility
 * and clickability, plus a transient link to the owning ShapeGroup; the Presentable and the
 * shape's name are both looked up through that link. Subclasses supply contains and draw, and may
 * override onClickAt and onClick, whose defaults do nothing and return false. copy makes a shallow
 * Object.clone and attaches it to a given parent, and clone calls it with no parent. After
 * deserialization the group stays null until restoreOwner puts it back.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Locatable2D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * 界面形状图像的基类。
 */
public abstract class Shape implements Locatable2D, OwnerRestorable, Serializable, Cloneable {
    private static final long serialVersionUID = -4238647246355254248L;

    /**
     * 形状是否被点击。该标志由{@link #onClickAt(double, double, boolean)}更新。
     */
    protected boolean clickPending;

    /**
     * 设置为可见或隐藏状态。
     */
    protected boolean visible = true;

    /**
     * 是否可以被点击.
     */
    protected boolean clickable = true;

    /**
     * x位置
     */
    protected double x = 0;

    /**
     * y位置
     */
    protected double y = 0;

    /**
     * 旋转角度
     */
    protected double rotation = 0;

    /**
     * X轴缩放因子。
     */
    protected double scaleX = 1;

    /**
     * Y轴缩放因子。
     */
    protected double scaleY = 1;

    /**
     * 形状所在的组。
     */
    private transient ShapeGroup group;

    /**
     * 未知形状名称。
     */
    public static final String UNKNOWN_NAME = Messages.UNKNOWN_SHAPE_NAME;

    /**
     * 设置为可见或隐藏状态
     */
    public void setVisible(boolean visible) {
        // Plain field write; the 3D subclasses override this and route visibility through their
        // presentation object instead.
        this.visible = visible;
    }

    /**
     * 返回true，如果形状是可见的
     */
    public boolean isVisible() {
        return visible;
    }
    /**
     * 设置x坐标
     */
    public void setX(double x) {
        this.x = x;
    }

    /**
     * 返回x坐标
     */
    @Override
    public double getX() {
        return x;
    }

    /**
     * 设置y坐标
     */
    public void setY(double y) {
        this.y = y;
    }

    /**
     * 返回y坐标
     */
    @Override
    public double getY() {
        return y;
    }

    /**
     * 设置x,y坐标
     */
    public void setPos(double x, double y) {
        // Both fields are written directly rather than through setX and setY, so a subclass that
        // overrides those setters must also override setPos; Shape3DGroup and Shape3DPhantom do.
        this.x = x;
        this.y = y;
    }

    /**
     * 设置旋转角度。
     */
    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    /**
     * 返回旋转角度。
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * 设置x轴比例尺
     */
    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * 返回x轴比例尺
     */
    public double getScaleX() {
        return scaleX;
    }

    /**
     * 设置y轴比例尺
     */
    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * 返回y轴比例尺
     */
    public double getScaleY() {
        return scaleY;
    }

    /**
     * 设置x,y轴比例尺
     */
    public void setScale(double scaleX, double scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * 设置x,y轴比例尺
     */
    public void setScale(double scale) {
        // One value for both axes, e.g. setScale(2) leaves scaleX = 2 and scaleY = 2.
        this.scaleX = this.scaleY = scale;
    }

    // 设置形状所在的组
    void setGroup(ShapeGroup group) {
        // Package-private, so only code in this package can attach or detach a shape; the field is
        // transient and is lost on serialization.
        this.group = group;
    }

    // 获取形状的组
    public ShapeGroup getGroup() {
        return group;
    }

    /**
     * 返回形状的名称。
     */
    public String getName() {
        // The name is resolved against the Presentable found through the group; a shape outside
        // any group passes null as the Presentable.
        return EngineHelpers.findFieldName(this, getPresentable());
    }

    /**
     * 返回形状所在组的Presentable，不在组中时返回null。
     */
    public Presentable getPresentable() {
        // Also null after deserialization until restoreOwner has been called with the owning
        // group.
        return group == null ? null : group.getPresentable();
    }

    /**
     * 是否可以处理用户的点击。
     */
    public boolean canHandleClick(boolean publicOnly) {
        // Without publicOnly the shape need not be clickable; with publicOnly it must be clickable.
        // In both cases the shape must be visible.
        return (!publicOnly || clickable) && visible;
    }

    /**
     * 处理指定位置的点击；默认不处理，返回false。
     */
    public boolean onClickAt(double px, double py, boolean publicOnly) {
        // Leaves clickPending untouched; subclasses that hit-test override this and set the flag
        // themselves.
        return false;
    }

    /**
     * 形状被点击时调用；默认返回false。
     */
    public boolean onClick(double px, double py) {
        return false;
    }

    /**
     * 如果指定坐标在形状坐标系中的点位于图形内，则返回true。
     */
    public abstract boolean contains(double px, double py);

    /**
     * 画出形状，点的坐标在指定的实际画布上。
     */
    public abstract void draw(Panel panel, Graphics2D g,
                              AffineTransform original, boolean publicOnly);

    // 默认不做任何事，3D形状会覆盖该方法。
    void prepare3D(Panel panel, boolean publicOnly) {
    }

    // 返回形状的变换；默认没有。
    ShapePresentation<?> getTransform() {
        return null;
    }

    // 仅对不可点击的形状刷新其变换
    void refresh() {

        // Clickable shapes return here; a non-clickable one refreshes its transform, which for a
        // plain Shape is null, so nothing happens.
        if (clickable)
            return;

        ShapePresentation<?> t = getTransform();
        // The null check covers shapes that keep the default getTransform.
        if (t != null) t.refresh();
    }

    // 反序列化后恢复所属的组
    @Override
    public void restoreOwner(Object owner) {

        // Any owner that is not a ShapeGroup, including null, leaves the group as it was.
        if (owner instanceof ShapeGroup)
            group = (ShapeGroup) owner;
    }

    // 复制形状并设置新的组
    protected Shape copy(ShapeGroup parent) {
        Shape val;
        try {
            // Shape implements Cloneable, so Object.clone makes a field-by-field shallow copy; the
            // catch only wraps the checked exception with the class name.
            val = (Shape) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(String.format(Messages.CLONE_FAILED, getClass().getName()), e);
        }

        // Only the copy is re-parented; the source keeps its own group.
        val.group = parent;
        return val;
    }

    @Override
    public Shape clone() {
        // The copy has no group; subclass overrides of copy still run, so they can replace
        // per-instance state.
        return copy(null);
    }

    // 形状可见、可处理点击且缩放不为0时返回true
    protected boolean isDrawable(boolean publicOnly) {
        // A zero scale on either axis collapses the shape, so drawing is skipped. The publicOnly flag
        // applies the same clickable rule as canHandleClick.
        return (!publicOnly || clickable) && visible && scaleX != 0 && scaleY != 0;
    }
}
