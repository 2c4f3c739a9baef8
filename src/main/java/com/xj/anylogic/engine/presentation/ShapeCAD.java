package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shape that displays a CAD drawing. Layers in this drawing can be
 * made visible or hidden from the code.
 */
public class ShapeCAD extends Shape implements OwnerRestorable {

    private static final long serialVersionUID = 7524622851694713382L;
    private transient Presentable presentable;
    private double              width        = 50;
    private double              height       = 50;
    private final String        name;
    private final String        imageFileName;
    private final int           imageIndex;
    private Color  backgroundColor;
    private final String[]                layerNames;
    private final Map<String, Integer>    layerIndexMap;
    private       boolean[]               layerVisible;
    private       Color[]                 layerColors;
    private final int                     flags;
    private       boolean                 needsRedraw;

    /**
     * Convenience overload that maps flipX to the int flags form: true gives 1, false gives 0.
     */
    public ShapeCAD(Presentable presentable, boolean clickable,
                    double x, double y, double width, double height,
                    String name, String imageFileName, int imageIndex, Color backgroundColor,
                    String[] layerNames, Color[] layerColors, boolean flipX) {
        this(presentable, clickable, x, y, width, height, name, imageFileName, imageIndex, backgroundColor, layerNames, layerColors, flipX ? 1 : 0);
    }

    /**
     * Builds the shape with every layer visible. layerNames and layerColors must both be non-null
     * and the same length. Duplicate names keep the index of the last occurrence in the lookup
     * map.
     */
    public ShapeCAD(Presentable presentable, boolean clickable,
                    double x, double y, double width, double height,
                    String name, String imageFileName, int imageIndex, Color backgroundColor,
                    String[] layerNames, Color[] layerColors, int flags) {

        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.presentable = presentable;
        this.name = name;
        this.imageFileName = imageFileName;
        this.imageIndex = imageIndex;
        this.backgroundColor = backgroundColor;
        // The check comes before any layer array is used, so a mismatch fails fast and per-layer
        // lookups can always index both arrays.
        if (layerNames == null || layerColors == null || layerNames.length != layerColors.length) {
            throw new IllegalArgumentException(Messages.LAYER_ARRAYS_MISMATCH);
        }
        this.layerNames = layerNames;
        // Maps each layer name to its array position so that lookups by name are constant time.
        this.layerIndexMap = new HashMap<>();
        for (int i = 0; i < layerNames.length; i++) {
            this.layerIndexMap.put(layerNames[i], i);
        }
        this.layerVisible = new boolean[layerNames.length];
        // A new shape shows all layers.
        Arrays.fill(this.layerVisible, true);
        // The colors array is kept, not copied, so later changes through setCustomLayerColor write
        // into it.
        this.layerColors = layerColors;
        this.flags = flags;
        // Fails construction when the engine reports no enabled flags. This check runs only after
        // all fields are assigned.
        if (((IntFlags) presentable.getEngine().getVMethods()).getMaskedFlags() == 0) {
            RuntimeException exception = new RuntimeException(String.format(Messages.SHAPE_UNAVAILABLE, getClass().getSimpleName()));
            StackTraceElement[] stackTrace = exception.getStackTrace();
            // Trims the stack trace to its outermost frame. An empty trace is left as it is.
            exception.setStackTrace(stackTrace.length <= 0 ? stackTrace : new StackTraceElement[]{stackTrace[stackTrace.length - 1]});
            throw exception;
        }
    }

    /**
     * Set width of the image in the graphics coordinate system.
     * @param width the scaled width of the image
     */
    public void setWidth(double width) {
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Set height of the image in the graphics coordinate system.
     * @param height the scaled height of the image
     */
    public void setHeight(double height) {
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String[] getLayerNames() {
        return layerNames;
    }

    /**
     * Get check for visibility of a layer in the CAD drawing.
     *
     * @param layerName name of a layer
     * @return <code>true</code> if a layer visible in the image, <code>false</code> if it is hidden
     *         or does not exist in the drawing
     */
    public boolean isLayerVisible(String layerName) {
        // An unknown or null name is treated as hidden rather than raising an error.
        Integer index = layerIndexMap.get(layerName);
        if (index == null) return false;
        return layerVisible[index];
    }

    /**
     * Show or hide a layer in the CAD drawing.
     *
     * @param layerName name of a layer; the layer must exist in the drawing, otherwise an exception is thrown
     * @param visible <code>true</code> to show layer in the image,
     *                <code>false</code> to hide it, a newly created shape shows all layers
     */
    public void setLayerVisible(String layerName, boolean visible) {
        Integer index = layerIndexMap.get(layerName);
        if (index == null) {
            throw new RuntimeException(String.format(Messages.LAYER_NOT_FOUND, layerName));
        }
        // Only a real change marks the drawing for redraw, so repeated calls with the same value
        // cost nothing.
        if (layerVisible[index] != visible) {
            layerVisible[index] = visible;
            needsRedraw = true;
        }
    }

    /**
     * Hide all layers except for specific layers chosen by a passed list
     * @param layerNames names of layers, visible in the image; all other layers are hidden
     */
    public void setVisibleLayers(String... layerNames) {
        // Clears every layer first, so any layer not named ends up hidden, and an empty list hides
        // everything. Unknown names throw partway through, leaving earlier names already visible.
        Arrays.fill(layerVisible, false);
        for (String name : layerNames) setLayerVisible(name, true);
        // Set unconditionally, because the fill above may already have changed visibility even
        // when no name triggers a change.
        needsRedraw = true;
    }

    /**
     * Get custom color of a layer in the CAD drawing.
     * @param layerName name of a layer
     * @return custom color of the layer or <code>null</code> if not specified or the layer does not exist
     */
    public Color getCustomLayerColor(String layerName) {
        Integer index = layerIndexMap.get(layerName);
        if (index == null) return null;
        return layerColors[index];
    }

    /**
     * Set custom color of a layer in the CAD drawing.
     *
     * @param layerName name of a layer; the layer must exist in the drawing, otherwise an exception is thrown
     * @param color new custom color of the layer, <code>null</code> to use a default color
     */
    public void setCustomLayerColor(String layerName, Color color) {
        Integer index = layerIndexMap.get(layerName);
        if (index == null) {
            throw new RuntimeException(String.format(Messages.LAYER_NOT_FOUND, layerName));
        }
        // Null-aware comparison: a change from null to null, or between equal colors, is ignored.
        if (color == null ? layerColors[index] != null : !color.equals(layerColors[index])) {
            layerColors[index] = color;
            // A color change on a hidden layer does not affect the image, so it does not request a
            // redraw.
            if (layerVisible[index]) needsRedraw = true;
        }
    }

    /**
     * Get background color of the panel behind an image
     * @return background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set background color of the panel behind an image
     * @param backgroundColor new background color
     */
    public void setBackgroundColor(Color backgroundColor) {
        // Null-aware equality check, so setting the same color again does not request a redraw.
        if (backgroundColor == null ? this.backgroundColor == null : backgroundColor.equals(this.backgroundColor)) return;
        this.backgroundColor = backgroundColor;
        needsRedraw = true;
    }

    @Override
    public boolean onClickAt(double px, double py, boolean publicOnly) {
        if (!this.canHandleClick(publicOnly)) {
            clickPending = false;
            return false;
        }
        // Converts the click into the shape's unrotated, unscaled local frame before the rectangle
        // test.
        double rotatedPx = ShapeGeometry.toLocalX(px, py, x, y, rotation, scaleX);
        double rotatedPy = ShapeGeometry.toLocalY(px, py, x, y, rotation, scaleY);
        // clickPending records whether this click landed on the shape. It is cleared above when
        // the shape cannot handle the click.
        clickPending = ShapeGeometry.rectangleContains(rotatedPx, rotatedPy, width, height);
        return clickPending ? onClick(rotatedPx, rotatedPy) : false;
    }

    @Override
    public boolean contains(double px, double py) {
        double rotatedPx = ShapeGeometry.toLocalX(px, py, x, y, rotation, scaleX);
        double rotatedPy = ShapeGeometry.toLocalY(px, py, x, y, rotation, scaleY);
        return ShapeGeometry.rectangleContains(rotatedPx, rotatedPy, width, height);
    }

    @Override
    public void draw(Panel panel, Graphics2D graphics, AffineTransform transform, boolean publicOnly) {
        // needsRedraw is cleared only after a real draw. A skipped draw keeps a pending redraw
        // request.
        if (!isDrawable(publicOnly)) return;
        ShapeGeometry.drawCAD(panel, graphics, transform, x, y, rotation, scaleX, scaleY, width, height, presentable, name, imageFileName, imageIndex, backgroundColor, layerNames, layerVisible, layerColors, flags, needsRedraw);
        // The render call received the flag, so pending layer, color or background changes are
        // consumed here.
        needsRedraw = false;
    }

    @Override
    public Presentable getPresentable() {
        return presentable;
    }

    @Override
    public void restoreOwner(Object owner) {
        if (owner instanceof Presentable) {
            // Only a Presentable owner replaces the transient presentable. Other owner types go to
            // the base class.
            this.presentable = (Presentable) owner;
        } else {
            super.restoreOwner(owner);
        }
    }

    @Override
    public final ShapeCAD clone() {
        return (ShapeCAD) super.clone();
    }

    @Override
    protected final Shape copy(ShapeGroup parent) {
        // The layer arrays are mutable, so the copy gets its own arrays. Changing layers on the
        // copy does not affect the original. layerNames and layerIndexMap stay shared because they
        // are never modified.
        ShapeCAD shape = (ShapeCAD) super.copy(parent);
        shape.layerVisible = new boolean[layerVisible.length];
        System.arraycopy(layerVisible, 0, shape.layerVisible, 0, layerVisible.length);
        shape.layerColors = new Color[layerColors.length];
        System.arraycopy(layerColors, 0, shape.layerColors, 0, layerColors.length);
        return shape;
    }
}
