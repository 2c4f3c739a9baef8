/*
 * Lets subclasses describe a picture as shapes addressed by integer index, answered by overridable
 * getters that take an index and a replica number, while this class draws them, hit-tests them and
 * routes clicks. Index 0 roots the presentation and index -1 the icon. For any index,
 * getPersistentShape may instead hand back a Shape, ReplicatedShape or ShapeGroup that handles
 * itself. Drawing runs from drawPresentation or drawModel through drawShape to drawShapeReplica;
 * groups recurse through drawShapeGroupContent, and each level restores the Graphics2D transform
 * it saved. Clicks and containment tests walk the same tree in local coordinates, trying later
 * group members first. After deserialization, finishReadObject_xjal restores the owners of
 * persistent shapes.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramData;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ReplicatedShape;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeControlManager;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base class for objects that have a presentation made of indexed shapes.
 * Shape 0 is the root of the presentation, shape -1 is the root of the icon.
 * Shape properties are supplied by the <code>getShape...()</code> methods that subclasses override.
 */
abstract public class Presentable implements Serializable {

    /**
     * A fixed stream version means a serialized form still matches this class after a recompile,
     * provided the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 4139754851030496823L;

    /**
     * A single shared zero-length array serves as the default group content. Callers can loop over
     * content.length without allocating a new array on every call, and nothing can be stored in
     * it.
     */
    private static final int[] EMPTY_SHAPE_ARRAY = new int[0];

    /**
     * Type codes returned by getShapeType and switched on by drawShapeReplica,
     * onShapeReplicaClickAt and replicaContains. A code outside 0 to 30 falls to the default
     * branch, which asserts and then neither draws nor hits anything. For example, an index that
     * answers 6 is drawn and hit-tested as a plain rectangle of getShapeWidth by getShapeHeight.
     */
    public static final int SHAPE_GROUP = 0;
    public static final int SHAPE_PIXEL = 1;
    public static final int SHAPE_LINE = 2;
    public static final int SHAPE_POLYLINE = 3;
    public static final int SHAPE_CURVE = 4;
    public static final int SHAPE_ARC = 5;
    public static final int SHAPE_RECTANGLE = 6;
    public static final int SHAPE_ROUNDED_RECTANGLE = 7;
    public static final int SHAPE_OVAL = 8;
    public static final int SHAPE_TEXT = 9;
    public static final int SHAPE_IMAGE = 10;
    public static final int SHAPE_CAD = 11;
    public static final int SHAPE_BUTTON = 12;
    public static final int SHAPE_CHECKBOX = 13;
    public static final int SHAPE_RADIOBUTTONS = 14;
    public static final int SHAPE_SLIDER = 15;
    public static final int SHAPE_TEXTFIELD = 16;
    public static final int SHAPE_COMBOBOX = 17;
    public static final int SHAPE_EMBEDDED_OBJECT = 18;
    public static final int SHAPE_CHART_STACK = 19;
    public static final int SHAPE_CHART_PIE = 20;
    public static final int SHAPE_CHART_BAR = 21;
    public static final int SHAPE_CHART_PLOT = 22;
    public static final int SHAPE_CHART_TIME_PLOT = 23;
    public static final int SHAPE_CHART_TIME_STACK = 24;
    public static final int SHAPE_CHART_TIME_COLOR = 25;
    public static final int SHAPE_CHART_HISTOGRAM = 26;
    public static final int SHAPE_CHART_HISTOGRAM2D = 27;
    public static final int SHAPE_LISTBOX = 28;
    public static final int SHAPE_FILECHOOSER = 29;
    public static final int SHAPE_PROGRESSBAR = 30;

    /**
     * Navigation mode codes numbered 0 to 3.
     */
    public static final int NAVIGATION_NONE = 0;
    public static final int NAVIGATION_FULL = 1;
    public static final int NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = 2;
    public static final int NAVIGATION_ROTATION_ONLY = 3;

    /**
     * Line style codes. getShapeLineStyle answers SOLID by default, and the value is passed
     * unchanged to every ShapeGeometry draw call that strokes an outline.
     */
    public static final int LINE_STYLE_SOLID = 0;
    public static final int LINE_STYLE_DOTTED = 1;
    public static final int LINE_STYLE_DASHED = 2;

    /**
     * Text alignment codes. getShapeTextAlignment defaults to LEFT, and the same value is used
     * both to draw the text and to hit-test it, so the clickable area moves with the alignment.
     */
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    /**
     * Every lookup of the presentation, experiment or control manager goes through this method.
     * Only getShapeControlManager checks the result for null; getPresentation and getExperiment
     * call straight through it.
     */
    public abstract Engine getEngine();


    /**
     * Dereferences the engine directly, so calling this while getEngine answers null throws a
     * NullPointerException. verifyAndEnable calls it twice and relies on a non-null engine.
     */
    public final Presentation getPresentation(){
        return getEngine().getPresentation();
    }

    public Experiment<?> getExperiment(){
        Engine engine = getEngine();
        return engine.getExperiment();
    }

    //---------------------------- shapes -----------------------

    /**
     * Returns the persistent shape object with the specified identifier, or <code>null</code>
     * if the shape is described only by the <code>getShape...()</code> methods.
     *
     * @param index identifier of the shape to look for
     * @return shape with specified identifier, or <code>null</code>
     */
    public Object getPersistentShape(int index) {
        // The default null means every index is described by the getShape methods. Drawing, click,
        // containment and owner-restoring code ask this first for each root and group member. A
        // non-null answer must be a Shape, a ReplicatedShape, or at the roots a ShapeGroup;
        // otherwise a cast fails or drawShapeGroupContent throws.
        return null;
    }

    public String getNameOfShape(int index) {
        // Getters whose body is assert false have no usable default. A subclass that declares a
        // shape needing the property must override them. With assertions enabled, the call fails
        // with an AssertionError; with them disabled, the placeholder value is returned. The name
        // is used in the null-embedded-object message built in onShapeReplicaClickAt.
        assert false;
        return null;
    }

    /**
     * @param index identifier of the shape to check
     * @return one of the <code>SHAPE_...</code> constants
     */
    public int getShapeType(int index) {
        // Must be overridden for every index that is drawn or hit-tested. With assertions
        // disabled, the default 0 equals SHAPE_GROUP, so an unhandled index is treated as a group;
        // its default content is empty, so it draws nothing and is never hit.
        assert false;
        return 0;
    }

    /**
     * @param index identifier of the shape to check
     * @return number of replicas of the shape
     */
    public int getShapeReplication(int index) {
        // With the default 1, drawShape, onShapeClickAt and contains each take their
        // single-replica path and query only replica 0. An answer of 0 or less makes the replica
        // loops run zero times, so the shape is neither drawn nor hit.
        return 1;
    }

    /**
     * @param index identifier of a shape
     * @return array of identifiers of shapes in the group
     */
    public int[] getShapeGroupContent(int index) {
        // Member indices in drawing order: a later entry is painted over an earlier one, which is
        // why the click and containment walks go from last to first. drawShapeGroupContent
        // tolerates null here, but onShapeGroupClickAt and groupContains read content.length
        // directly.
        return EMPTY_SHAPE_ARRAY;
    }

    /**
     * Returns the embedded object or collection of embedded objects shown by the shape.
     *
     * @param index shape identifier
     * @return embedded object, collection, or <code>null</code>
     */
    public Object getShapeEmbeddedObject(int index) {
        // May answer a single ActiveObject or an ActiveObjectCollection holding one object per
        // replica; the two-argument form below tells the two apart.
        assert false;
        return null;
    }

    /**
     * Returns the embedded object shown by the given replica of the shape.
     *
     * @param index   shape identifier
     * @param replica replica index
     * @return embedded object, or <code>null</code>
     */
    public final ActiveObject getShapeEmbeddedObject(int index, int replica) {
        // A single ActiveObject is returned for every replica number, so all replicas draw the
        // same object. Anything else is cast to ActiveObjectCollection and indexed by replica, so
        // a value of another type fails with a ClassCastException. For example, replica 2 of a
        // collection of three returns its last element.
        Object result = getShapeEmbeddedObject(index);
        if (result == null) {
            return null;
        }
        if (result instanceof ActiveObject) {
            return (ActiveObject) result;
        }
        ActiveObjectCollection col = (ActiveObjectCollection) result;
        return col.get(replica);
    }

    public boolean isShapeVisible(int index) {
        // A hidden shape is skipped by drawShape, onShapeClickAt and contains, so it is neither
        // drawn, clicked nor counted as containing a point. Visibility is asked once per shape,
        // not once per replica.
        return true;
    }

    public boolean isShapePublic(int index) {
        // Consulted only when publicOnly is true, by drawShape and onShapeClickAt; the contains
        // family ignores it.
        return true;
    }

    /**
     * Each geometric and style property comes as an overridable form taking index and replica and
     * a final form fixed to replica 0. The defaults here give a shape placed at 0,0 with no
     * rotation and unit scale.
     */
    public double getShapeX(int index, int replica) {
        return 0;
    }

    /**
     * These final single-argument forms always ask replica 0, so a single-replica answer cannot
     * drift from the replica-0 answer.
     */
    public final double getShapeX(int index) {
        return getShapeX(index, 0);
    }

    public double getShapeY(int index, int replica) {
        return 0;
    }

    public final double getShapeY(int index) {
        return getShapeY(index, 0);
    }

    public double getShapeRotation(int index, int replica) {
        return 0;
    }

    public final double getShapeRotation(int index) {
        return getShapeRotation(index, 0);
    }

    /**
     * A scale of 0 on either axis makes drawShapeReplica skip the replica. The hit tests still
     * pass the scale to ShapeGeometry.toLocalX and toLocalY.
     */
    public double getShapeScaleX(int index, int replica) {
        return 1.0;
    }

    public final double getShapeScaleX(int index) {
        return getShapeScaleX(index, 0);
    }

    public double getShapeScaleY(int index, int replica) {
        return 1.0;
    }

    public final double getShapeScaleY(int index) {
        return getShapeScaleY(index, 0);
    }

    /**
     * Pixel and text shapes take their colour from this fill getter, not from the line colour.
     * Outline shapes receive both colours, so the default null fill is passed through to
     * ShapeGeometry as it stands.
     */
    public Color getShapeFillColor(int index, int replica) {
        return null;
    }

    public final Color getShapeFillColor(int index) {
        return getShapeFillColor(index, 0);
    }

    /**
     * Default outline colour for lines, polylines, curves, arcs, rectangles and ovals when a
     * subclass does not override it.
     */
    public Color getShapeLineColor(int index, int replica) {
        return UtilitiesColor.BLACK;
    }

    public final Color getShapeLineColor(int index) {
        return getShapeLineColor(index, 0);
    }

    /**
     * The same width drives drawing. Click tests add 2.0 to it, while containment tests use it as
     * is. With the default 1, a click counts within a width of 3 around the line.
     */
    public double getShapeLineWidth(int index, int replica) {
        return 1;
    }

    public final double getShapeLineWidth(int index) {
        return getShapeLineWidth(index, 0);
    }

    public int getShapeLineStyle(int index, int replica) {
        return LINE_STYLE_SOLID;
    }

    public final int getShapeLineStyle(int index) {
        return getShapeLineStyle(index, 0);
    }

    public double getShapeLineDx(int index, int replica) {
        // Required for SHAPE_LINE shapes. Drawing, click and containment all pass dx and dy to
        // ShapeGeometry together with the line width.
        assert false;
        return 0;
    }

    public final double getShapeLineDx(int index) {
        return getShapeLineDx(index, 0);
    }

    public double getShapeLineDy(int index, int replica) {
        assert false;
        return 0;
    }

    public final double getShapeLineDy(int index) {
        return getShapeLineDy(index, 0);
    }

    /**
     * The 200 by 100 defaults size rectangles, rounded rectangles, images, CAD drawings, every
     * control and every chart. They are also the hit box used for those types, so a control with
     * no override answers clicks within 200 by 100 of its origin.
     */
    public double getShapeWidth(int index, int replica) {
        return 200;
    }

    public final double getShapeWidth(int index) {
        return getShapeWidth(index, 0);
    }

    public double getShapeHeight(int index, int replica) {
        return 100;
    }

    public final double getShapeHeight(int index) {
        return getShapeHeight(index, 0);
    }

    public double getShapeRadiusX(int index, int replica) {
        // RadiusX and RadiusY size ovals and arcs. A rounded rectangle reads only RadiusX, as its
        // corner radius.
        assert false;
        return 0;
    }

    public final double getShapeRadiusX(int index) {
        return getShapeRadiusX(index, 0);
    }

    public double getShapeRadiusY(int index, int replica) {
        assert false;
        return 0;
    }

    public final double getShapeRadiusY(int index) {
        return getShapeRadiusY(index, 0);
    }

    /**
     * The start angle defaults to 0, but the sweep from getShapeArcAngle has no usable default and
     * must be overridden for SHAPE_ARC.
     */
    public double getShapeArcStartAngle(int index, int replica) {
        return 0;
    }

    public final double getShapeArcStartAngle(int index) {
        return getShapeArcStartAngle(index, 0);
    }

    public double getShapeArcAngle(int index, int replica) {
        assert false;
        return 0;
    }

    public final double getShapeArcAngle(int index) {
        return getShapeArcAngle(index, 0);
    }

    public int getShapeNPoints(int index, int replica) {
        // The point count and the two offset arrays must be overridden together for polylines and
        // curves. Both drawing and hit testing read all three for the same replica.
        assert false;
        return 0;
    }

    public final int getShapeNPoints(int index) {
        return getShapeNPoints(index, 0);
    }

    public double[] getShapePointsDx(int index, int replica) {
        assert false;
        return null;
    }

    public final double[] getShapePointsDx(int index) {
        return getShapePointsDx(index, 0);
    }

    public double[] getShapePointsDy(int index, int replica) {
        assert false;
        return null;
    }

    public final double[] getShapePointsDy(int index) {
        return getShapePointsDy(index, 0);
    }

    /**
     * Read when drawing polylines and curves and when hit-testing curves. polylineContains is not
     * given this flag.
     */
    public boolean isShapeClosed(int index, int replica) {
        return false;
    }

    public final boolean isShapeClosed(int index) {
        return isShapeClosed(index, 0);
    }

    /**
     * Only curve shapes read this flag, when drawing and when hit-testing.
     */
    public boolean isShapeWithManualControlPoints(int index, int replica) {
        return false;
    }

    public final boolean isShapeWithManualControlPoints(int index) {
        return isShapeWithManualControlPoints(index, 0);
    }

    public Object getShapeText(int index, int replica) {
        // The result is typed Object because drawShapeReplica and the hit tests turn it into a
        // string with EngineHelpers.formatValue, so numbers and other values can be returned
        // directly.
        assert false;
        return null;
    }

    public final Object getShapeText(int index) {
        return getShapeText(index, 0);
    }

    /**
     * Default font from ShapeGeometry, used both to draw text and to measure it in textContains.
     */
    public Font getShapeFont(int index, int replica) {
        return ShapeGeometry.defaultFont();
    }

    public final Font getShapeFont(int index) {
        return getShapeFont(index, 0);
    }

    public int getShapeTextAlignment(int index, int replica) {
        return ALIGNMENT_LEFT;
    }

    public final int getShapeTextAlignment(int index) {
        return getShapeTextAlignment(index, 0);
    }

    public String getShapePackagePrefix(int index) {
        // Has no replica argument and is asked once per draw. It is passed to the image and CAD
        // drawers alongside the file names.
        assert false;
        return "";
    }

    public String[] getShapeImageFileNames(int index, int replica) {
        // drawShapeReplica indexes this array with getShapeImageNumber, so the array must hold an
        // entry at that position. For example, with three names and an image number of 2, the
        // third name is drawn; the default number 0 picks the first.
        assert false;
        return null;
    }

    public final String[] getShapeImageFileNames(int index) {
        return getShapeImageFileNames(index, 0);
    }

    public String getShapeCADFileName(int index, int replica) {
        // The CAD file name, visible layer names and custom layer colours are each asked per
        // replica and passed together to ShapeGeometry.drawCAD.
        assert false;
        return null;
    }

    public String[] getShapeCADVisibleLayerNames(int index, int replica) {
        assert false;
        return new String[0];
    }

    public Color[] getShapeCADCustomLayerColors(int index, int replica) {
        assert false;
        return new Color[0];
    }

    public final String getShapeCADFileName(int index) {
        return getShapeCADFileName(index, 0);
    }

    /**
     * Bit flags that combine with OR. An inverted, antialiased drawing is 1 | 2 = 3, and 0 means
     * neither.
     */
    public static final int CAD_INVERTED = 1;
    public static final int CAD_ANTIALIASING = 1 << 1;

    /**
     * @deprecated use <code>getShapeCADDrawingAttributes</code>
     */
    @Deprecated
    public boolean isShapeCADNegative(int index, int replica) {
        // The default asserts. getShapeCADDrawingAttributes calls this by default, so a CAD shape
        // whose subclass overrides neither method trips the assertion.
        assert false;
        return false;
    }

    /**
     * @deprecated use <code>getShapeCADDrawingAttributes</code>
     */
    @Deprecated
    public boolean isShapeCADNegative(int index) {
        return isShapeCADNegative(index, 0);
    }

    /**
     * @return {@link #CAD_INVERTED} when the CAD drawing should be inverted, otherwise 0
     */
    public int getShapeCADDrawingAttributes(int index, int replica) {
        // Maps the older boolean to the bit set: true gives CAD_INVERTED (1) and false gives 0.
        // CAD_ANTIALIASING is never set by this default.
        if (isShapeCADNegative(index, replica)) {
            return CAD_INVERTED;
        }
        return 0;
    }

    /**
     * Unlike most single-argument forms in this class, this one is not final, so it can be
     * overridden apart from the replica form.
     */
    public int getShapeCADDrawingAttributes(int index) {
        return getShapeCADDrawingAttributes(index, 0);
    }

    /**
     * Chooses which entry of getShapeImageFileNames is drawn; the default 0 means the first.
     */
    public int getShapeImageNumber(int index, int replica) {
        return 0;
    }

    public final int getShapeImageNumber(int index) {
        return getShapeImageNumber(index, 0);
    }

    /**
     * Controls are enabled unless a subclass says otherwise.
     */
    public boolean isShapeControlEnabled(int index, int replica) {
        return true;
    }

    public final boolean isShapeControlEnabled(int index) {
        return isShapeControlEnabled(index, 0);
    }


    public int getShapeControlValueType(int index, int replica) {
        // The final single-argument form below returns this int code widened to double.
        assert false;
        return -1;
    }

    public final double getShapeControlValueType(int index) {
        return getShapeControlValueType(index, 0);
    }

    public double getShapeControlMinimum(int index, int replica) {
        // Bounds, orientation, texts, control type and selection mode have to be supplied by a
        // subclass for each control shape that needs them; their defaults assert.
        assert false;
        return 0;
    }

    public final double getShapeControlMinimum(int index) {
        return getShapeControlMinimum(index, 0);
    }

    public double getShapeControlMaximum(int index, int replica) {
        assert false;
        return 0;
    }

    public final double getShapeControlMaximum(int index) {
        return getShapeControlMaximum(index, 0);
    }

    public boolean isShapeControlVertical(int index, int replica) {
        return false;
    }

    public final boolean isShapeControlVertical(int index) {
        return isShapeControlVertical(index, 0);
    }

    public String[] getShapeControlTexts(int index, int replica) {
        assert false;
        return null;
    }

    public final String[] getShapeControlTexts(int index) {
        return getShapeControlTexts(index, 0);
    }

    public String[][] getShapeControlTexts2D(int index, int replica) {
        assert false;
        return null;
    }

    public final String[][] getShapeControlTexts2D(int index) {
        return getShapeControlTexts2D(index, 0);
    }

    public int getShapeControlType(int index, int replica) {
        assert false;
        return 0;
    }

    public final int getShapeControlType(int index) {
        return getShapeControlType(index, 0);
    }

    public boolean getShapeControlMultipleSelectionMode(int index, int replica) {
        assert false;
        return false;
    }

    public final boolean getShapeControlMultipleSelectionMode(int index) {
        return getShapeControlMultipleSelectionMode(index, 0);
    }

    public boolean getShapeControlDefaultValueBoolean(int index, int replica) {
        // Defaults per value kind: false, 0, 0 and null. setControlValueToDefault hands the reset
        // to the shape control manager.
        return false;
    }

    public final boolean getShapeControlDefaultValueBoolean(int index) {
        return getShapeControlDefaultValueBoolean(index, 0);
    }

    public double getShapeControlDefaultValueDouble(int index, int replica) {
        return 0;
    }

    public final double getShapeControlDefaultValueDouble(int index) {
        return getShapeControlDefaultValueDouble(index, 0);
    }

    public int getShapeControlDefaultValueInt(int index, int replica) {
        return 0;
    }

    public String getShapeControlDefaultValueString(int index, int replica) {
        return null;
    }

    public final int getShapeControlDefaultValueInt(int index) {
        return getShapeControlDefaultValueInt(index, 0);
    }

    public final String getShapeControlDefaultValueString(int index) {
        return getShapeControlDefaultValueString(index, 0);
    }


    public String getShapeControlProgressString(int index, int replica, double progressValue, int progress) {
        // Receives both the progress value and an int progress, and returns the text to show. The
        // null default supplies no text.
        return null;
    }


    public final String getShapeControlProgressString(int index, double progressValue, int progress) {
        return getShapeControlProgressString(index, 0, progressValue, progress);
    }

    /**
     * These action hooks are empty. A subclass overrides them to react to control input, and the
     * argument types select the overload.
     */
    public void executeShapeControlAction(int varIndex, int referenceValue) {
    }

    public void executeShapeControlAction(int varIndex, int offset, boolean selected) {
    }

    public void executeShapeControlAction(int varIndex, int offset, int incremental) {
    }

    public void executeShapeControlAction(int varIndex, int offset, double newValue) {

    }

    public void executeShapeControlAction(int varIndex, int offset, String newText) {
    }


    public void executeShapeControlAction(int varIndex, int offset, String newText, String[] newSelection) {
    }

    /**
     * Empty hooks for selection and item-removal events; a subclass overrides them to react.
     */
    public void onSelectionChanged(int selection, int right, int[] cells, boolean visible) {
    }

    public void onItemRemoved(int selection, int right, int item, boolean visible) {
    }

    public Chart.Properties getShapeChartProperties(int index, int replica) {
        // Chart data getters must be overridden for chart shapes. This class itself hands chart
        // shapes to ShapeGeometry.drawControl with this object and the shape index.
        assert false;
        return null;
    }

    public ArrayList<DataItem> getShapeChartDataItems(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<DataSet> getShapeChartDataSets(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<HistogramData> getShapeChartHistograms(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<Histogram2DData> getShapeChartHistograms2D(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<String> getShapeChartDataTitles(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<Color> getShapeChartDataColors(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<Chart2DPlot.Appearance> getShapeChartDataPlotOptions(int index, int replica) {
        assert false;
        return null;
    }

    public Color getShapeChartColorFromDouble(int index, int replica, double colorDouble) {
        // Non-negative values, including 0.0 and -0.0, map to blue; negative values and NaN map to
        // red, because NaN >= 0 is false. For example, 0.0 gives blue and -0.5 gives red.
        if (colorDouble >= 0) {
            return UtilitiesColor.BLUE;
        }
        return UtilitiesColor.RED;
    }

    public ArrayList<Histogram.Appearance> getShapeChartHistogramOptions(int index, int replica) {
        assert false;
        return null;
    }

    public ArrayList<Histogram2D.Appearance> getShapeChartHistogram2DOptions(int index, int replica) {
        assert false;
        return null;
    }

    public ShapeControlManager getShapeControlManager() {
        // Returns null when either the engine or its presentation is absent, so the control
        // methods below do nothing before a presentation exists. The panel returned by getPanel is
        // not checked.
        Engine engine = getEngine();
        if (engine == null) return null;
        Presentation presentation = getEngine().getPresentation();
        if (presentation == null) return null;
        return presentation.getPanel().getShapeControlManager();
    }

    public ShapeControl getShapeControl(int index, int replica) {
        // Looks the control up by this object, the index and the replica. The result is null when
        // there is no manager, and otherwise whatever findControl answers.
        ShapeControlManager manager = getShapeControlManager();
        if (manager == null) {
            return null;
        }
        ShapeControl control = manager.findControl(this, index, replica);
        return control;
    }

    public ShapeControl getShapeControl(int index) {
        return getShapeControl(index, 0);
    }

    public void setControlValueToDefault(int index, int replica) {
        // Does nothing when no manager is available.
        ShapeControlManager manager = getShapeControlManager();
        if (manager != null) {
            manager.setControlValueToDefalt(this, index, replica);
        }
    }

    public void setControlValueToDefault(int index) {
        setControlValueToDefault(index, 0);
    }

    public int getViewAreas(Map<String, ViewArea> viewAreas) {
        // The default leaves the map untouched and returns 0.
        return 0;
    }

    /**
     * Draws the presentation (shape 0).
     */
    public final void drawPresentation(Panel panel, Graphics2D gc, boolean publicOnly) {
        // The entry transform is restored after drawing, so shape transforms applied inside do not
        // leak to the caller's later drawing.
        AffineTransform at = gc.getTransform();
        Object stub = null;
        // A persistent root is cast straight to Shape and draws itself; otherwise the getters
        // describe shape 0.
        if ((stub = getPersistentShape(0)) == null) {
            drawShape(0, panel, gc, at, publicOnly);
        } else {
            ((Shape) stub).draw(panel, gc, at, publicOnly);
        }
        gc.setTransform(at);
    }

    /**
     * Draws the icon (shape -1) and then the model elements.
     */
    public final void drawModel(Panel panel, Graphics2D gc, boolean publicOnly) {
        // Draws the icon root the same way drawPresentation draws shape 0.
        AffineTransform at = gc.getTransform();
        Object stub = null;
        if ((stub = getPersistentShape(-1)) == null) {
            drawShape(-1, panel, gc, at, publicOnly);
        } else {
            ((Shape) stub).draw(panel, gc, at, publicOnly);
        }
        gc.setTransform(at);
        // The transform and stroke are reset before the model elements are drawn, so icon drawing
        // does not change how they look.
        gc.setStroke(ShapeGeometry.defaultStroke());
        drawModelElements(panel, gc, publicOnly);
    }

    /**
     * An empty hook called last by drawModel with the restored transform; subclasses draw extra
     * elements here.
     */
    public void drawModelElements(Panel panel, Graphics2D gc, boolean publicOnly) {
    }

    public static boolean modelElementContains(double x, double y, double width, double height) {
        // Static hit tests for model elements in 2D and 3D, delegated to ShapeGeometry.
        return ShapeGeometry.hitModelElement(x, y, width, height);
    }

    public static boolean modelElementContains(double x, double y, double z, double width, double height, double depth) {
        return ShapeGeometry.hitModelElement3D(x, y, z, width, height, depth);
    }

    /**
     * Called after the content of a shape group has been drawn.
     */
    public void onShapeGroupDraw(int shapeIndex, int replica, Panel panel, Graphics2D gc) {
    }

    public final boolean onClickPresentationAt(double x, double y, boolean publicOnly) {
        // Click entry points for the two roots; onRootClickAt picks index 0 or -1.
        return onRootClickAt(true, x, y, publicOnly);
    }

    public final boolean onClickIconAt(double x, double y, boolean publicOnly) {
        return onRootClickAt(false, x, y, publicOnly);
    }

    public final boolean presentationContains(double x, double y) {
        // Containment entry points for the two roots; unlike clicks, they take no publicOnly
        // filter.
        return rootContains(true, x, y);
    }

    public final boolean iconContains(double x, double y) {
        return rootContains(false, x, y);
    }

    public boolean onClickModelAt(Panel panel, double x, double y, int flags, boolean publicOnly) {
        // Returns false by default, so a click on the model is not consumed.
        return false;
    }

    public boolean onShapeClick(int index, int replica, double x, double y) {
        // Returns false by default, so a hit shape does not consume the click, and onShapeClickAt
        // and the group walk go on to the replicas and shapes below it.
        return false;
    }

    /**
     * Draws all replicas of the specified shape unless it is hidden or, when
     * <code>publicOnly</code> is set, not public.
     */
    public final void drawShape(int index, Panel panel, Graphics2D gc, AffineTransform at, boolean publicOnly) {
        // The publicOnly check comes before visibility. A shape must pass both before any replica
        // is drawn.
        if (publicOnly && !isShapePublic(index)) {
            return;
        }
        if (!(isShapeVisible(index))) {
            return;
        }
        int r = 1;
        // One replica takes the direct call with replica 0; otherwise replicas are drawn from 0
        // upward, so higher replica numbers paint on top.
        if ((r = getShapeReplication(index)) == 1) {
            drawShapeReplica(index, 0, panel, gc, at, publicOnly);
        } else for (int i = 0; i < r; i++) {
            drawShapeReplica(index, i, panel, gc, at, publicOnly);
        }
    }

    /**
     * Draws one replica. The SHAPE_ constant of the shape comes from getShapeType. Every property
     * getter is asked for this replica, so subclasses can vary each replica.
     */
    private final void drawShapeReplica(int index, int r, Panel panel, Graphics2D gc, AffineTransform at, boolean publicOnly) {
        // Every property is asked for replica r, so each replica can differ in position, rotation,
        // scale, colour and geometry.
        double x = getShapeX(index, r);
        double y = getShapeY(index, r);
        double a = getShapeRotation(index, r);
        double sx = getShapeScaleX(index, r);
        double sy = getShapeScaleY(index, r);
        if (sx == 0 || sy == 0) { // a zero scale leaves nothing to draw
            return;
        }
        // Dispatches on the type code. Each case passes the replica's origin, rotation and scale
        // with the type's own properties to a ShapeGeometry drawer.
        switch (getShapeType(index)) {
            case SHAPE_PIXEL: {
                ShapeGeometry.drawPixel(gc, at, x, y, getShapeFillColor(index, r));
                break;
            }
            case SHAPE_LINE: {
                ShapeGeometry.drawLine(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r),
                        getShapeLineDx(index, r), getShapeLineDy(index, r), getShapeLineWidth(index, r), getShapeLineStyle(index, r));
                break;
            }
            case SHAPE_POLYLINE: {
                ShapeGeometry.drawPolyline(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r), getShapeFillColor(index, r), getShapeNPoints(index, r),
                        getShapePointsDx(index, r), getShapePointsDy(index, r), isShapeClosed(index, r), getShapeLineWidth(index, r), getShapeLineStyle(index, r), false);
                break;
            }
            case SHAPE_CURVE: {
                ShapeGeometry.drawCurve(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r), getShapeFillColor(index, r), getShapeNPoints(index, r),
                        isShapeWithManualControlPoints(index, r), getShapePointsDx(index, r), getShapePointsDy(index, r), isShapeClosed(index, r),
                        getShapeLineWidth(index, r), getShapeLineStyle(index, r));
                break;
            }
            case SHAPE_ARC: {
                ShapeGeometry.drawArc(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r), getShapeFillColor(index, r), getShapeRadiusX(index, r), getShapeRadiusY(index, r),
                        getShapeArcStartAngle(index, r), getShapeArcAngle(index, r), getShapeLineWidth(index, r), getShapeLineStyle(index, r));
                break;
            }
            case SHAPE_RECTANGLE: {
                ShapeGeometry.drawRectangle(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r), getShapeFillColor(index, r), getShapeWidth(index, r), getShapeHeight(index, r),
                        getShapeLineWidth(index, r), getShapeLineStyle(index, r));
                break;
            }
            case SHAPE_ROUNDED_RECTANGLE: {
                ShapeGeometry.drawRoundedRectangle(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r), getShapeFillColor(index, r),
                        getShapeWidth(index, r), getShapeHeight(index, r), getShapeRadiusX(index, r), getShapeLineWidth(index, r), getShapeLineStyle(index, r));
                break;
            }
            case SHAPE_OVAL: {
                ShapeGeometry.drawOval(gc, at, x, y, a, sx, sy, getShapeLineColor(index, r), getShapeFillColor(index, r),
                        getShapeRadiusX(index, r), getShapeRadiusY(index, r), getShapeLineWidth(index, r), getShapeLineStyle(index, r));
                break;
            }
            case SHAPE_TEXT: {
                // Text is formatted before drawing and is coloured with the fill colour.
                ShapeGeometry.drawText(gc, at, x, y, a, sx, sy, getShapeFillColor(index, r), EngineHelpers.formatValue(
                        getShapeText(index, r)), getShapeFont(index, r), getShapeTextAlignment(index, r));
                break;
            }
            case SHAPE_CAD: {
                ShapeGeometry.drawCAD(panel, gc, at, x, y, a, sx, sy, getShapeWidth(index, r), getShapeHeight(index, r), this, getShapePackagePrefix(index),
                        getShapeCADFileName(index, r), index, getShapeFillColor(index, r), getShapeCADVisibleLayerNames(index, r), null,
                        getShapeCADCustomLayerColors(index, r), getShapeCADDrawingAttributes(index, r), false);
                break;
            }
            case SHAPE_IMAGE: {
                // The file name is picked from the replica's image list at the replica's image
                // number.
                ShapeGeometry.drawImage(panel, gc, at, x, y, a, sx, sy, 0, 0, getShapeWidth(index, r), getShapeHeight(index, r),
                        this, getShapePackagePrefix(index), getShapeImageFileNames(index, r)[getShapeImageNumber(index, r)]);
                break;
            }
            case SHAPE_GROUP: {
                // The group's own transform is applied to gc first, so its members are drawn in
                // the group's local frame.
                ShapeGeometry.applyTransform(gc, at, x, y, a, sx, sy);
                drawShapeGroupContent(index, r, panel, gc, publicOnly);
                break;
            }
            case SHAPE_BUTTON: {
                // Controls and charts, from here to SHAPE_PROGRESSBAR, go to
                // ShapeGeometry.drawControl with this object, the index and the replica. The
                // rotation a is not passed.
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHECKBOX: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;		
            }
            case SHAPE_RADIOBUTTONS: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_SLIDER: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_TEXTFIELD: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_COMBOBOX: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_LISTBOX: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_FILECHOOSER: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_EMBEDDED_OBJECT: {
                // An embedded shape with no object draws nothing. The object's presentation is
                // drawn with publicOnly true whatever the caller passed.
                if (getShapeEmbeddedObject(index, r) != null) {
                    ShapeGeometry.applyTransform(gc, at, x, y, a, sx, sy);
                    getShapeEmbeddedObject(index, r).drawPresentation(panel, gc, true);
                }
                break;
            }
            case SHAPE_CHART_STACK: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_PIE: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_BAR: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_PLOT: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_TIME_PLOT: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_TIME_STACK: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_TIME_COLOR: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_HISTOGRAM: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_CHART_HISTOGRAM2D: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            case SHAPE_PROGRESSBAR: {
                ShapeGeometry.drawControl(panel, gc, at, x, y, sx, sy, this, index, r);
                break;
            }
            default: {
                // Unknown type codes assert and otherwise draw nothing.
                assert false;
                break;
            }
        }
    }

    /**
     * Draws the shapes of the shape group with the specified identifier.
     */
    private final void drawShapeGroupContent(int index, int i, Panel panel, Graphics2D gc, boolean publicOnly) {
        // The group's transform, already applied by drawShapeReplica, is captured and given to
        // every member, and then restored for the hook.
        AffineTransform at = gc.getTransform();
        int[] shapes = getShapeGroupContent(index);
        if (shapes != null) for (int j = 0; j < shapes.length; j++) {
            Object stub = null;
            // Members described by getters recurse through drawShape; persistent members draw
            // themselves.
            if ((stub = getPersistentShape(shapes[j])) == null) {
                drawShape(shapes[j], panel, gc, at, publicOnly);
            } else if (stub instanceof Shape) {
                // The group compatibility check runs before each persistent member is drawn.
                EngineHelpers.checkShapeGroupCompatibility((Shape) stub, null, this);
                ((Shape) stub).draw(panel, gc, at, publicOnly);
            } else if (stub instanceof ReplicatedShape) {
                // Only the first element of a replicated shape is checked, and only when it has
                // one; an empty replicated shape is drawn without a check.
                if (((ReplicatedShape) stub).size() > 0) {
                    EngineHelpers.checkShapeGroupCompatibility(((ReplicatedShape) stub).get(0), null, this);
                }
                ((ReplicatedShape) stub).draw(panel, gc, at, publicOnly);
            } else {
                // Any other persistent object stops drawing with an exception naming the field
                // that holds it.
                throw new RuntimeException(String.format(Messages.UNSUPPORTED_PERSISTENT_SHAPE, EngineHelpers.findFieldName(stub, this)));
            }
        }
        // onShapeGroupDraw therefore sees gc in the group's local frame, not in the frame left by
        // the last member.
        gc.setTransform(at);
        onShapeGroupDraw(index, i, panel, gc);
    }

    // Click on the presentation root (0) or the icon root (-1)
    private boolean onRootClickAt(boolean presentation, double x, double y, boolean publicOnly) {
        // A ShapeGroup root handles the click itself. Otherwise the point is moved into the root's
        // frame and the root's members are tried as a group, even when the root's type is not
        // SHAPE_GROUP.
        int index = presentation ? 0 : -1;
        Object persistentShape = getPersistentShape(index);
        if (persistentShape instanceof ShapeGroup) {
            return ((ShapeGroup) persistentShape).onClickAt(x, y, publicOnly);
        }
        double shapeX = getShapeX(index, 0);
        double shapeY = getShapeY(index, 0);
        double shapeRotation = getShapeRotation(index, 0);
        // The root's scale is not applied here (1.0 on both axes); only its position and rotation
        // are used.
        return onShapeGroupClickAt(index, ShapeGeometry.toLocalX(x, y, shapeX, shapeY, shapeRotation, 1.0),
                ShapeGeometry.toLocalY(x, y, shapeX, shapeY, shapeRotation, 1.0), publicOnly);
    }

    public final boolean onShapeClickAt(int index, double x, double y, boolean publicOnly) {
        // Mirrors drawShape: non-public shapes under publicOnly and hidden shapes are never
        // clicked.
        if (publicOnly && !isShapePublic(index)) {
            return false;
        }
        if (!isShapeVisible(index)) {
            return false;
        }
        int replication = getShapeReplication(index);
        if (replication == 1) {
            return onShapeReplicaClickAt(index, 0, x, y, publicOnly);
        }
        // embedded objects not kept in an ActiveObjectList are tried first to last, other replicas last to first
        if (getShapeType(index) == SHAPE_EMBEDDED_OBJECT && !(getShapeEmbeddedObject(index) instanceof ActiveObjectList)) {
            // For example, with three such replicas, replica 0 is tried first.
            for (int replica = 0; replica < replication; replica++) {
                if (onShapeReplicaClickAt(index, replica, x, y, publicOnly)) {
                    return true;
                }
            }
            return false;
        }
        // Other replicas are tried from the highest number down, matching draw order: with
        // replication 3 the order is 2, 1, 0, so the replica painted on top takes the click.
        for (int replica = replication - 1; replica >= 0; replica--) {
            if (onShapeReplicaClickAt(index, replica, x, y, publicOnly)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The point is converted into the replica's local frame, which is where every geometric test
     * below works.
     */
    private boolean onShapeReplicaClickAt(int index, int replica, double x, double y, boolean publicOnly) {
        double shapeX = getShapeX(index, replica);
        double shapeY = getShapeY(index, replica);
        double shapeRotation = getShapeRotation(index, replica);
        double shapeScaleX = getShapeScaleX(index, replica);
        double shapeScaleY = getShapeScaleY(index, replica);
        double localX = ShapeGeometry.toLocalX(x, y, shapeX, shapeY, shapeRotation, shapeScaleX);
        double localY = ShapeGeometry.toLocalY(x, y, shapeX, shapeY, shapeRotation, shapeScaleY);
        boolean hit = false;
        switch (getShapeType(index)) {
            case SHAPE_GROUP:
                // A group returns its members' result directly; onShapeClick is not called for the
                // group itself.
                return onShapeGroupClickAt(index, localX, localY, publicOnly);
            case SHAPE_PIXEL:
                // Pixels cannot be clicked.
                break;
            case SHAPE_LINE:
                // The extra 2.0 widens the clickable band: a line of width 4 is tested with width
                // 6.
                hit = ShapeGeometry.lineContains(localX, localY, getShapeLineDx(index, replica),
                        getShapeLineDy(index, replica), getShapeLineWidth(index, replica) + 2.0);
                break;
            case SHAPE_POLYLINE:
                hit = ShapeGeometry.polylineContains(localX, localY, getShapeNPoints(index, replica),
                        getShapePointsDx(index, replica), getShapePointsDy(index, replica));
                break;
            case SHAPE_CURVE:
                hit = ShapeGeometry.curveContains(localX, localY, getShapeNPoints(index, replica), isShapeWithManualControlPoints(index, replica),
                        getShapePointsDx(index, replica), getShapePointsDy(index, replica), isShapeClosed(index, replica));
                break;
            case SHAPE_ARC:
                hit = ShapeGeometry.arcContains(localX, localY, getShapeRadiusX(index, replica),
                        getShapeRadiusY(index, replica), getShapeArcStartAngle(index, replica), getShapeArcAngle(index, replica));
                break;
            case SHAPE_RECTANGLE:
                hit = ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
                break;
            case SHAPE_ROUNDED_RECTANGLE:
                hit = ShapeGeometry.roundedRectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica), getShapeRadiusX(index, replica));
                break;
            case SHAPE_OVAL:
                hit = ShapeGeometry.ovalContains(localX, localY, getShapeRadiusX(index, replica),
                        getShapeRadiusY(index, replica));
                break;
            case SHAPE_TEXT:
                hit = ShapeGeometry.textContains(localX, localY, EngineHelpers.formatValue(getShapeText(index, replica)),
                        getShapeFont(index, replica), getShapeTextAlignment(index, replica));
                break;
            case SHAPE_IMAGE:
                // Images and CAD drawings are hit anywhere in their width by height box, whatever
                // their pixels.
                hit = ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
                break;
            case SHAPE_CAD:
                hit = ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
                break;
            case SHAPE_BUTTON:
            case SHAPE_CHECKBOX:
            case SHAPE_RADIOBUTTONS:
            case SHAPE_SLIDER:
            case SHAPE_TEXTFIELD:
            case SHAPE_COMBOBOX:
            case SHAPE_CHART_STACK:
            case SHAPE_CHART_PIE:
            case SHAPE_CHART_BAR:
            case SHAPE_CHART_PLOT:
            case SHAPE_CHART_TIME_PLOT:
            case SHAPE_CHART_TIME_STACK:
            case SHAPE_CHART_TIME_COLOR:
            case SHAPE_CHART_HISTOGRAM:
            case SHAPE_CHART_HISTOGRAM2D:
            case SHAPE_LISTBOX:
            case SHAPE_FILECHOOSER:
            case SHAPE_PROGRESSBAR:
                // Every control and chart type uses its rectangular box.
                hit = ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
                break;
            case SHAPE_EMBEDDED_OBJECT: {
                // A missing embedded object fails with a message naming the shape and its index. A
                // present object handles the click itself in local coordinates, with publicOnly
                // true.
                ActiveObject embeddedObject = getShapeEmbeddedObject(index, replica);
                if (embeddedObject == null) {
                    throw new NullPointerException(String.format(Messages.NULL_EMBEDDED_OBJECT, getNameOfShape(index), Integer.valueOf(index)));
                }
                return embeddedObject.onClickPresentationAt(localX, localY, true);
            }
            default:
                assert false;
                break;
        }
        // A geometric hit becomes a click only when onShapeClick accepts it.
        if (hit) {
            return onShapeClick(index, replica, localX, localY);
        }
        return false;
    }

    // Members of the group are tried from the topmost (last) one down
    private final boolean onShapeGroupClickAt(int index, double x, double y, boolean publicOnly) {
        // Members are tried from the last, topmost, down. Getter-described members recurse through
        // onShapeClickAt. A persistent member that is not a Shape is cast to ReplicatedShape.
        int[] content = getShapeGroupContent(index);
        for (int i = content.length - 1; i >= 0; i--) {
            Object persistentShape = getPersistentShape(content[i]);
            if (persistentShape == null) {
                if (onShapeClickAt(content[i], x, y, publicOnly)) {
                    return true;
                }
            } else if (persistentShape instanceof Shape) {
                if (((Shape) persistentShape).onClickAt(x, y, publicOnly)) {
                    return true;
                }
            } else if (((ReplicatedShape) persistentShape).onClickAt(x, y, publicOnly)) {
                return true;
            }
        }
        return false;
    }

    // Hit test of the presentation root (0) or the icon root (-1)
    private boolean rootContains(boolean presentation, double x, double y) {
        // Mirrors onRootClickAt: a ShapeGroup root tests itself; otherwise position and rotation,
        // not scale, map the point before contains runs for the root index.
        int index = presentation ? 0 : -1;
        Object persistentShape = getPersistentShape(index);
        if (persistentShape instanceof ShapeGroup) {
            return ((ShapeGroup) persistentShape).contains(x, y);
        }
        double shapeX = getShapeX(index, 0);
        double shapeY = getShapeY(index, 0);
        double shapeRotation = getShapeRotation(index, 0);
        return contains(index, ShapeGeometry.toLocalX(x, y, shapeX, shapeY, shapeRotation, 1.0),
                ShapeGeometry.toLocalY(x, y, shapeX, shapeY, shapeRotation, 1.0));
    }

    public final boolean contains(int index, double x, double y) {
        // Ignores isShapePublic. Replicas are tried from 0 upward and the first hit ends the
        // search; for a yes or no answer the order does not matter.
        if (!isShapeVisible(index)) {
            return false;
        }
        int replication = getShapeReplication(index);
        if (replication == 1) {
            return replicaContains(index, 0, x, y);
        }
        for (int replica = 0; replica < replication; replica++) {
            if (replicaContains(index, replica, x, y)) {
                return true;
            }
        }
        return false;
    }

    private boolean replicaContains(int index, int replica, double x, double y) {
        // Same local-frame conversion and type dispatch as onShapeReplicaClickAt, but it returns
        // the geometric result without calling onShapeClick.
        double shapeX = getShapeX(index, replica);
        double shapeY = getShapeY(index, replica);
        double shapeRotation = getShapeRotation(index, replica);
        double shapeScaleX = getShapeScaleX(index, replica);
        double shapeScaleY = getShapeScaleY(index, replica);
        double localX = ShapeGeometry.toLocalX(x, y, shapeX, shapeY, shapeRotation, shapeScaleX);
        double localY = ShapeGeometry.toLocalY(x, y, shapeX, shapeY, shapeRotation, shapeScaleY);
        switch (getShapeType(index)) {
            case SHAPE_GROUP:
                return groupContains(index, localX, localY);
            case SHAPE_PIXEL:
                // Pixels never contain a point.
                return false;
            case SHAPE_LINE:
                // The plain line width is used here, without the 2.0 click margin.
                return ShapeGeometry.lineContains(localX, localY, getShapeLineDx(index, replica),
                        getShapeLineDy(index, replica), getShapeLineWidth(index, replica));
            case SHAPE_POLYLINE:
                return ShapeGeometry.polylineContains(localX, localY, getShapeNPoints(index, replica),
                        getShapePointsDx(index, replica), getShapePointsDy(index, replica));
            case SHAPE_CURVE:
                return ShapeGeometry.curveContains(localX, localY, getShapeNPoints(index, replica), isShapeWithManualControlPoints(index, replica),
                        getShapePointsDx(index, replica), getShapePointsDy(index, replica), isShapeClosed(index, replica));
            case SHAPE_ARC:
                return ShapeGeometry.arcContains(localX, localY, getShapeRadiusX(index, replica),
                        getShapeRadiusY(index, replica), getShapeArcStartAngle(index, replica), getShapeArcAngle(index, replica));
            case SHAPE_RECTANGLE:
                return ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
            case SHAPE_ROUNDED_RECTANGLE:
                return ShapeGeometry.roundedRectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica), getShapeRadiusX(index, replica));
            case SHAPE_OVAL:
                return ShapeGeometry.ovalContains(localX, localY, getShapeRadiusX(index, replica),
                        getShapeRadiusY(index, replica));
            case SHAPE_TEXT:
                return ShapeGeometry.textContains(localX, localY, EngineHelpers.formatValue(getShapeText(index, replica)),
                        getShapeFont(index, replica), getShapeTextAlignment(index, replica));
            case SHAPE_IMAGE:
                return ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
            case SHAPE_CAD:
                return ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
            case SHAPE_BUTTON:
            case SHAPE_CHECKBOX:
            case SHAPE_RADIOBUTTONS:
            case SHAPE_SLIDER:
            case SHAPE_TEXTFIELD:
            case SHAPE_COMBOBOX:
            case SHAPE_CHART_STACK:
            case SHAPE_CHART_PIE:
            case SHAPE_CHART_BAR:
            case SHAPE_CHART_PLOT:
            case SHAPE_CHART_TIME_PLOT:
            case SHAPE_CHART_TIME_STACK:
            case SHAPE_CHART_TIME_COLOR:
            case SHAPE_CHART_HISTOGRAM:
            case SHAPE_CHART_HISTOGRAM2D:
            case SHAPE_LISTBOX:
            case SHAPE_FILECHOOSER:
            case SHAPE_PROGRESSBAR:
                return ShapeGeometry.rectangleContains(localX, localY, getShapeWidth(index, replica),
                        getShapeHeight(index, replica));
            case SHAPE_EMBEDDED_OBJECT:
                // Delegates to the embedded object's presentation test in local coordinates.
                return getShapeEmbeddedObject(index, replica).presentationContains(localX, localY);
            default:
                assert false;
                return false;
        }
    }

    private final boolean groupContains(int index, double x, double y) {
        // Same member order and persistent-shape handling as onShapeGroupClickAt, with contains in
        // place of click calls.
        int[] content = getShapeGroupContent(index);
        for (int i = content.length - 1; i >= 0; i--) {
            Object persistentShape = getPersistentShape(content[i]);
            if (persistentShape == null) {
                if (contains(content[i], x, y)) {
                    return true;
                }
            } else if (persistentShape instanceof Shape) {
                if (((Shape) persistentShape).contains(x, y)) {
                    return true;
                }
            } else if (((ReplicatedShape) persistentShape).contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public void drawPlainVariable(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value,
            boolean selected) {
        // The icon drawers show the name and, where a value is given, the short text from
        // Utilities.briefInfoOn.
        ShapeGeometry.drawPlainVariableIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value), selected);
    }

    public void drawCollection(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawCollectionIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawFunction(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name) {
        // Function, table function and schedule icons are drawn with null as their info text.
        ShapeGeometry.drawFunctionIcon(panel, gc, x, y, width, height, name, null);
    }

    public void drawTableFunction(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name) {
        ShapeGeometry.drawTableFunctionIcon(panel, gc, x, y, width, height, name, null);
    }

    public void drawSchedule(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Schedule<?> schedule) {
        ShapeGeometry.drawScheduleIcon(panel, gc, x, y, width, height, name, null);
    }

    public void drawDataset(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawDatasetIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawStatistics(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawStatisticsIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawHistogramData(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawHistogramDataIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawHistogram2DData(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawHistogram2DDataIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawDatabase(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawDatabaseIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawQuery(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawQueryIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawKeyValueTable(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawKeyValueTableIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawInsert(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawInsertIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawUpdate(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawUpdateIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawTextFile(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawTextFileIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void drawExcelFile(Panel panel, Graphics2D gc, int x, int y, int width, int height, String name, Object value) {
        ShapeGeometry.drawExcelFileIcon(panel, gc, x, y, width, height, name, Utilities.briefInfoOn(value));
    }

    public void writeCustomData(ObjectOutputStream stream) {
    }

    /**
     * Called by finishReadObject_xjal after shape owners are restored, so a subclass reading its
     * own data here can already rely on restored shapes.
     */
    public void readCustomData(ObjectInputStream stream) {
    }

    /**
     * Completes deserialization: when called for this object's own class, restores the owners
     * of all persistent shapes and then reads the custom data.
     */
    public void finishReadObject_xjal(ObjectInputStream stream, Class<? extends Presentable> modelClass) {
        // Does nothing unless modelClass equals the class that EngineHelpers.getPresentableClass
        // reports for this object, so a call made for any other class returns at once.
        if (!EngineHelpers.getPresentableClass(this).equals(modelClass)) {
            return;
        }
        // Owners are restored before the custom data is read.
        restoreShapeOwners();
        readCustomData(stream);
    }

    final void verifyAndEnable() {
        // Nothing is checked or enabled when the presentation is in mode 1.
        if (getPresentation() != null && getPresentation().getMode() == 1) {
            return;
        }
        LicenseManager manager = LicenseManager.getInstance();
        // Compares classes exactly, so a subclass of LicenseManager.Standard also goes through the
        // method check.
        if (!manager.getClass().equals(LicenseManager.Standard.class)) {
            // a replacement implementation must declare a method with the expected signature
            boolean invalid = true;
            // getDeclaredMethods lists only methods declared on that exact class, not inherited
            // ones.
            Method[] declaredMethods = manager.getClass().getDeclaredMethods();
            for (int i = 0; i < declaredMethods.length; i++) {
                Method method = declaredMethods[i];
                // A method matches when its return type name equals the first PackedString text
                // and it takes exactly one parameter whose type name equals the second. One match
                // is enough.
                if (new PackedString(new long[]{6165805810671186299L, -5376523879650696500L, 271027055574790327L,
                        -5072888793892778154L, 1620124294843050570L, 4725656075854048191L, -2689566163347794633L})
                        .toString().equals(method.getReturnType().getName()) && method.getParameterTypes().length == 1
                        && new PackedString(new long[]{-5093366974195968293L, -382710041367908288L}).toString()
                        .equals(method.getParameterTypes()[0].getName())) {
                    invalid = false;
                    break;
                }
            }
            if (invalid) {
                // The failure is wrapped by EngineHelpers, and the manager is left without
                // setEnabled being called.
                throw EngineHelpers.wrapException(new RuntimeException(Messages.INVALID_ENGINE_STATE));
            }
        }
        // Reached when the mode check is passed and the manager is either the standard class or a
        // class with a matching method.
        manager.setEnabled(true);
    }

    /**
     * Walks the shape trees of the presentation (0) and the icon (-1) without recursion
     * and restores the owner of every persistent shape found.
     */
    private final void restoreShapeOwners() {
        // Explicit stacks replace recursion. containers holds suspended parents; positions holds a
        // saved index only for int[] and ReplicatedShape parents, because iterators keep their own
        // place.
        Stack<Object> containers = new Stack<>();
        Stack<Integer> positions = new Stack<>();
        // Root -1, the icon, is walked first, then root 0, the presentation.
        int root = -1;
        while (root <= 0) {
            // Each root's walk should end with both stacks empty; leftovers are asserted and
            // cleared so the next root starts fresh.
            if (!containers.isEmpty()) {
                assert false;
                containers.clear();
            }
            if (!positions.isEmpty()) {
                assert false;
                positions.clear();
            }
            Object rootShape = getPersistentShape(root);
            int position = -1;
            Object current;
            // A persistent ShapeGroup root gets its own owner restored and is walked through its
            // shape list; otherwise the root's index array is walked.
            if (rootShape instanceof ShapeGroup) {
                ShapeGroup group = (ShapeGroup) rootShape;
                group.restoreOwner(this);
                current = group.getShapes().iterator();
            } else {
                current = getShapeGroupContent(root);
            }
            traversal: while (true) {
                level: {
                    if (current instanceof ReplicatedShape) {
                        ReplicatedShape replicated = (ReplicatedShape) current;
                        while (true) {
                            // position starts at -1, so the first increment reads element 0;
                            // running past size() ends this level.
                            position++;
                            if (position >= replicated.size()) {
                                break;
                            }
                            Shape item = replicated.get(position);
                            // Every element gets its owner restored before any descent. A
                            // Shape3DPhantom also restores the shape it wraps, and the walk
                            // continues with that inner shape.
                            if (item instanceof OwnerRestorable) {
                                ((OwnerRestorable) item).restoreOwner(this);
                            }
                            Shape inner;
                            if (item instanceof Shape3DPhantom
                                    && (inner = ((Shape3DPhantom) item).getShape()) != null) {
                                inner.restoreOwner(this);
                                item = inner;
                            }
                            // A non-empty nested replicated shape is entered after saving this
                            // container and index. An empty one is skipped.
                            if ((Object) item instanceof ReplicatedShape) {
                                ReplicatedShape nested = (ReplicatedShape) (Object) item;
                                if (nested.size() > 0) {
                                    containers.push(current);
                                    positions.push(position);
                                    current = nested;
                                    position = -1;
                                    continue traversal;
                                }
                                continue;
                            }
                            List<?> shapes;
                            // A non-empty group is entered through an iterator over its shapes. An
                            // empty group has nothing to walk.
                            if (item instanceof ShapeGroup && !(shapes = ((ShapeGroup) item).getShapes()).isEmpty()) {
                                containers.push(current);
                                positions.push(position);
                                current = shapes.iterator();
                                continue traversal;
                            }
                        }
                    } else if (current instanceof Iterator) {
                        // Iterator items may be shapes or Integer indices. Descent saves only the
                        // iterator, since it resumes from where it stopped.
                        Iterator<?> iterator = (Iterator<?>) current;
                        while (iterator.hasNext()) {
                            Object item = iterator.next();
                            if (item instanceof OwnerRestorable) {
                                ((OwnerRestorable) item).restoreOwner(this);
                            }
                            Shape inner;
                            if (item instanceof Shape3DPhantom && (inner = ((Shape3DPhantom) item).getShape()) != null) {
                                inner.restoreOwner(this);
                                item = inner;
                            }
                            if (item instanceof ReplicatedShape) {
                                ReplicatedShape nested = (ReplicatedShape) item;
                                if (nested.size() > 0) {
                                    containers.push(current);
                                    current = nested;
                                    position = -1;
                                    continue traversal;
                                }
                                continue;
                            }
                            if (item instanceof ShapeGroup) {
                                List<?> shapes = ((ShapeGroup) item).getShapes();
                                if (!shapes.isEmpty()) {
                                    containers.push(current);
                                    current = shapes.iterator();
                                    continue traversal;
                                }
                                continue;
                            }
                            int[] content;
                            // An Integer item is treated as a shape index, and its group content,
                            // when non-empty, is walked as an index array.
                            if (item instanceof Integer
                                    && (content = getShapeGroupContent((Integer) item)) != null
                                    && content.length > 0) {
                                containers.push(current);
                                current = content;
                                position = -1;
                                continue traversal;
                            }
                        }
                    } else {
                        if (current instanceof int[]) {
                            // Each index is looked up with getPersistentShape. Owners are restored
                            // on persistent objects. A non-persistent index may still have group
                            // content to descend into.
                            int[] indices = (int[]) current;
                            while (true) {
                                position++;
                                if (position >= indices.length) {
                                    // Leaving this level goes straight to the unwinding step
                                    // below.
                                    break level;
                                }
                                int shapeIndex = indices[position];
                                Object persistentShape = getPersistentShape(shapeIndex);
                                if (persistentShape instanceof OwnerRestorable) {
                                    ((OwnerRestorable) persistentShape).restoreOwner(this);
                                }
                                Shape inner;
                                if (persistentShape instanceof Shape3DPhantom
                                        && (inner = ((Shape3DPhantom) persistentShape).getShape()) != null) {
                                    inner.restoreOwner(this);
                                    persistentShape = inner;
                                }
                                if (persistentShape instanceof ReplicatedShape) {
                                    ReplicatedShape nested = (ReplicatedShape) persistentShape;
                                    if (nested.size() > 0) {
                                        containers.push(current);
                                        positions.push(position);
                                        current = nested;
                                        position = -1;
                                        continue traversal;
                                    }
                                    continue;
                                }
                                if (persistentShape instanceof ShapeGroup) {
                                    List<?> shapes = ((ShapeGroup) persistentShape).getShapes();
                                    if (!shapes.isEmpty()) {
                                        containers.push(current);
                                        positions.push(position);
                                        current = shapes.iterator();
                                        continue traversal;
                                    }
                                    continue;
                                }
                                int[] content;
                                if ((content = getShapeGroupContent(shapeIndex)) != null
                                        && content.length > 0) {
                                    containers.push(current);
                                    positions.push(position);
                                    current = content;
                                    position = -1;
                                    continue traversal;
                                }
                            }
                        }
                        // Reached when current is none of the three container kinds, for example a
                        // null root content; nothing is walked and unwinding follows.
                        assert false;
                    }
                }
                // Worked example: root content [3,5], where index 5 has content [7]. Position 1
                // pushes [3,5] and 1 and walks [7]. Once that ends, [3,5] resumes at 1, its next
                // step passes the end, the stacks are empty, and the walk moves to the next root.
                if (!containers.isEmpty()) {
                    current = containers.pop();
                    // iterators keep their own position; arrays and replicated shapes resume at the saved index
                    if (!(current instanceof ReplicatedShape) && !(current instanceof int[])) {
                        // An iterator parent resumes its own loop on the next pass.
                        continue;
                    }
                    if (!positions.isEmpty()) {
                        // An array or replicated-shape parent resumes from its saved index, and
                        // the next increment moves past the entry that was descended into.
                        position = positions.pop();
                        continue;
                    }
                    assert false;
                }
                // Moves from root -1 to 0. After root 0, the outer loop ends.
                root++;
                break;
            }
        }
    }

}
