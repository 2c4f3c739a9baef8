/*
 * Elliptical arc built on the oval's radii, with a start angle and a sweep. Clicks and contains
 * convert the point into local coordinates using position, rotation and per-axis scale, then test
 * it with ShapeGeometry.arcContains. draw passes the same values to ShapeGeometry.drawArc after
 * the drawable check.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * 表示椭圆弧的规范
 */
public class ShapeArc extends ShapeOval {
    private static final long serialVersionUID = 5572144571178867357L;

    // 弧的起始角度和角度
    protected double angleStart = 0;
    /**
     * With the defaults the arc starts at 0 and sweeps Math.PI / 2.
     */
    protected double angle = Math.PI / 2;

    public ShapeArc() {
    }

    // 颜色参数为Color
    public ShapeArc(boolean clickable, double x, double y, double rotation, Color lineColor, Color fillColor, double radiusX, double radiusY, double angleStart, double angle, double lineWidth, int lineStyle) {
        // The casts select the Object overload; without them this call would resolve to this same
        // constructor.
        this(clickable, x, y, rotation, (Object) lineColor, (Object) fillColor, radiusX, radiusY, angleStart, angle, lineWidth, lineStyle);
    }

    // 颜色参数为Object
    public ShapeArc(boolean clickable, double x, double y, double rotation, Object lineColor, Object fillColor, double radiusX, double radiusY, double angleStart, double angle, double lineWidth, int lineStyle) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.angleStart = angleStart;
        this.angle = angle;
        // The width is narrowed to float, so precision beyond float is dropped.
        this.lineWidth = (float) lineWidth;
        this.lineStyle = lineStyle;
    }

    public void setAngleStart(double value) {
        angleStart = value;
    }

    public double getAngleStart() {
        return angleStart;
    }

    public void setAngle(double value) {
        angle = value;
    }

    public double getAngle() {
        return angle;
    }

    // 点击位于弧内时，以本地坐标调用onClick。
    @Override
    public boolean onClickAt(double px, double py, boolean publicOnly) {


        if (!canHandleClick(publicOnly)) {
            clickPending = false;
            return false;
        }

        // 将坐标转换为形状坐标系统
        double x = ShapeGeometry.toLocalX(px, py, this.x, this.y, rotation, scaleX);
        // Each axis is divided out with its own scale, so a non-uniform scale still maps the point
        // onto the unscaled arc.
        double y = ShapeGeometry.toLocalY(px, py, this.x, this.y, rotation, scaleY);

        // 检查点是否在弧内
        clickPending = ShapeGeometry.arcContains(x, y, radiusX, radiusY, angleStart, angle);

        // onClick receives the local coordinates, whereas Shape3DGroup passes the original px and
        // py.
        return clickPending && onClick(x, y);
    }

    /**
     * 如果指定坐标在形状坐标系中的点位于图形内，则返回true。
     */
    @Override
    public boolean contains(double px, double py) {
        // Unlike onClickAt, this does not check visibility or clickability.
        double x = ShapeGeometry.toLocalX(px, py, this.x, this.y, rotation, scaleX);
        double y = ShapeGeometry.toLocalY(px, py, this.x, this.y, rotation, scaleY);
        return ShapeGeometry.arcContains(x, y, radiusX, radiusY, angleStart, angle);
    }


    /**
     * 画出形状，点的坐标在指定的实际画布上。
     */
    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform original, boolean publicOnly) {

        // Skips drawing when invisible, not clickable under publicOnly, or scaled to zero on
        // either axis.
        if (!isDrawable(publicOnly))
            return;

        ShapeGeometry.drawArc(g, original,
                x, y, rotation,
                scaleX, scaleY,
                lineColor, fillColor,
                radiusX, radiusY, angleStart, angle,
                lineWidth, lineStyle);
    }

    @Override
    public ShapeArc clone() {
        // The cast holds because the inherited copy clones the runtime class.
        return (ShapeArc) super.clone();
    }
}
