/*
 * Wraps one Shape and places it in 3D space. Its own 2D position and rotation are used together
 * with elevation, extra rotations and a third scale kept in a Shape3DPhantomPresentation. draw
 * applies the phantom's transform and then draws the wrapped shape under it; onClickAt and
 * contains map points into local coordinates and delegate to the wrapped shape. prepare3D may hand
 * the wrapped shape a Presentable, prepares it, and only then updates its own presentation.
 * Outside a group, getPresentable falls back to a context reference set through
 * setContextReference_xjal.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Drawable3D;
import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.presentation.PresentableHolder;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * 包装一个形状并将其放置在3D空间中的形状。
 */
public class Shape3DPhantom extends Shape implements Locatable3D, Drawable3D {
    private static final long serialVersionUID = 8618579946916385176L;

    // 3d成员
    private Shape3DPhantomPresentation transform3D;

    // 形状
    Shape shape;

    // 不在组中时使用的Presentable
    private transient Presentable contextReference;

    /**
     * The shape is assigned directly here, unlike setShape, which goes through the presentation.
     */
    public Shape3DPhantom(boolean clickable, double x, double y, double z, double rotation, Shape shape) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.transform3D = new Shape3DPhantomPresentation(this);
        transform3D.elevation = z;
        this.shape = shape;
    }

    /**
     * With no wrapped shape, isDrawable, canHandleClick and contains all return false until one is
     * set.
     */
    public Shape3DPhantom() {
        this.transform3D = new Shape3DPhantomPresentation(this);
    }

    /**
     * 返回图像。
     */
    public Shape getShape() {
        return shape;
    }

    /**
     * 设置图像。
     */
    public void setShape(Shape shape) {
        // The shape field is not written here; the change is passed to the presentation's
        // setOverlay.
        transform3D.setOverlay(shape);
    }

    @Override
    protected final boolean isDrawable(boolean publicOnly) {
        // The wrapped shape must also be drawable under the same publicOnly flag, e.g. an
        // invisible wrapped shape hides the phantom.
        return super.isDrawable(publicOnly) && transform3D.scale != 0 && shape != null && shape.isDrawable(publicOnly);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform original, boolean publicOnly) {

        // 对于不可见形式不画形状
        if (!isDrawable(publicOnly))
            return;

        // 应用自身的变换
        ShapeGeometry.applyTransform(g, original,
                x, y, rotation,
                transform3D.getProjectedScaleX(), transform3D.getProjectedScaleY());

        // 用当前变换绘制包装的形状
        AffineTransform transform = g.getTransform();
        // The transform read back after applyTransform becomes the wrapped shape's base, so it is
        // drawn inside the phantom's position, rotation and scale.
        shape.draw(panel, g, transform, publicOnly);
    }

    @Override
    final void prepare3D(Panel panel, boolean publicOnly) {

        // Nothing is done when the phantom has no 3D element and the wrapped shape is not an
        // Element3DHolder.
        if (get3DElement_xjal() == null && !(shape instanceof Element3DHolder))
            return;

        // 包装的3D形状没有自己的Presentable时，传给它当前的Presentable
        if (isDrawable(publicOnly) && shape instanceof PresentableHolder && shape.getPresentable() == null
                && getPresentable() != null) {
            ((PresentableHolder) shape).setContextReference_xjal(getPresentable());
        }

        // The wrapped shape is prepared before this phantom's transform. The shape may be null
        // even when the first guard passes.
        if (shape != null)
            shape.prepare3D(panel, publicOnly);
        // The return value is not used here, unlike Shape3DGroup, which gates its children on it.
        transform3D.updatePresentation(panel, publicOnly);
    }

    @Override
    public boolean canHandleClick(boolean publicOnly) {
        // A null wrapped shape makes the phantom unclickable, so onClickAt can call the shape
        // without a null check.
        return super.canHandleClick(publicOnly) && shape != null;
    }

    @Override
    public boolean onClickAt(double px, double py, boolean publicOnly) {

        if (!canHandleClick(publicOnly)) {
            clickPending = false;
            return false;
        }

        // 将坐标转换为形状坐标系统
        double x = ShapeGeometry.toLocalX(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleX());

        // 将坐标转换为形状坐标系统
        double y = ShapeGeometry.toLocalY(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleY());

        // 把点击传递给包装的形状
        boolean res = shape.onClickAt(x, y, publicOnly);

        // 沿用包装形状的点击标志
        clickPending = shape.clickPending;
        // The wrapped shape's answer is returned as is; the phantom's own onClick is never called.
        return res;
    }

    @Override
    public boolean contains(double px, double py) {

        // contains does not go through canHandleClick, so the null shape has to be checked here.
        if (shape == null)
            return false;

        // 将坐标转换为形状坐标系统
        double x = ShapeGeometry.toLocalX(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleX());

        // 将坐标转换为形状坐标系统
        double y = ShapeGeometry.toLocalY(px, py, this.x, this.y, rotation, this.transform3D.getProjectedScaleY());

        // 交给包装的形状判断
        return shape.contains(x, y);
    }

    @Override
    public final Shape3DPhantom clone() {
        return (Shape3DPhantom) super.clone();
    }

    @Override
    protected final Shape copy(ShapeGroup parent) {
        // The superclass copy is shallow; the new presentation keeps the copy from moving with the
        // source.
        Shape3DPhantom val = (Shape3DPhantom) super.copy(parent);
        // Gives the copy its own Shape3DPhantomPresentation. The wrapped shape reference is still shared
        // with the source.
        val.transform3D = new Shape3DPhantomPresentation(val, transform3D);
        return val;
    }

    @Override
    public void setX(double x) {
        // Routed through the presentation; the x field is not written directly here.
        transform3D.setX(x);
    }

    @Override
    public void setY(double y) {
        transform3D.setY(y);
    }

    public void setZ(double value) {
        transform3D.setElevation(value);
    }

    @Override
    public double getZ() {
        return transform3D.elevation;
    }

    @Override
    public double getZOffset() {
        return transform3D.getBaseOffset();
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
        // Writes the scale field that getScaleZ returns and isDrawable tests against zero.
        transform3D.setScale(value);
    }

    public double getScaleZ() {
        return transform3D.scale;
    }

    /// ///////////////////////////////旋转//////////////////////////////////////////////////////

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
        // Reads the inherited field, while every rotation setter goes through the presentation.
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
    public void setVisible(boolean visible) {
        // Visibility is routed through the presentation rather than the inherited field.
        transform3D.setVisible(visible);
    }

    @Override
    final void setGroup(ShapeGroup group) {
        // The presentation sees the old group before the field is replaced.
        transform3D.onShapeChanged(getGroup(), group);
        super.setGroup(group);
    }

    @Override
    public Presentable getPresentable() {
        // The group's Presentable wins; contextReference is used only when that is null, and the
        // result is null when both are null.
        Presentable presentable = super.getPresentable();
        return presentable != null ? presentable : contextReference;
    }

    @Override
    public Element3D_xjal get3DElement_xjal() {
        return transform3D.element3D;
    }

    @Override
    public void set3DElement_xjal(Element3D_xjal element) {
        transform3D.element3D = element;
    }

    @Override
    final ShapePresentation<?> getTransform() {
        return transform3D;
    }

    @Override
    public void setContextReference_xjal(Presentable context) {
        // The field is transient, so this fallback is lost on serialization.
        this.contextReference = context;
    }
}
