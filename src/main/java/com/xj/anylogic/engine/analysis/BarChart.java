/*
 * Draws one bar per data item, each in its own equal slot across the chart, with a length
 * proportional to the item's value measured from a zero line. refresh recomputes the minimum,
 * maximum and sum of the values, feeds the automatic scale and rewrites legend titles, and
 * drawBackground turns those figures into bar rectangles. The value range comes from the scale
 * type: automatic from the data or grid, fixed from the stored minimum and maximum, or percent
 * from zero to the sum. initScale builds the optional ScaleBase grid from the stored properties
 * and must run after they are set, as both constructors and setFixedScale do.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public class BarChart extends Chart1D {
    private static final long serialVersionUID = -4169997974951063449L;

    /**
     * Recomputed by refresh; min and max start at zero, so the range always includes zero.
     */
    private double minValue;
    private double maxValue;
    private double sumValue;

    /**
     * Reused for every bar so no rectangle is allocated per bar.
     */
    private transient Rectangle2D.Double barRect = new Rectangle2D.Double();
    /**
     * Null when gridPositionX is GRID_NONE; every use tests for that.
     */
    private ScaleBase grid;

    public BarChart(Presentable owner, boolean clickable, int left, int top, int width, int height,
                    Color fillColor, Color lineColor, int picOffsetX, int picOffsetY, int picWidth, int picHeight,
                    Color picBgColor, Color picBrdColor, Color legendTextColor,
                    int legendSize, int legendPos,
                    int barDirection, int scaleTypeX, double minimumX, double maximumX, double barWidth, int gridPositionX, Color gridLineColor, Color gridTextColor,
                    List<DataItem> dataItems, List<String> legendNames, List<Color> colors) {

        super(owner, clickable, left, top, width, height, fillColor, lineColor,
                picOffsetX, picOffsetY, picWidth, picHeight, picBgColor, picBrdColor, legendTextColor, legendSize, legendPos,
                dataItems, legendNames, colors);

        // These properties must be stored before initScale reads them.
        this.properties.barDirection = barDirection;
        this.properties.scaleTypeX = scaleTypeX;
        this.properties.minimumX = minimumX;
        this.properties.maximumX = maximumX;
        this.properties.relativeBarWidth = barWidth;
        this.properties.gridPositionX = gridPositionX;
        this.properties.gridLineColor = gridLineColor;
        this.properties.gridTextColor = gridTextColor;

        initScale();
    }

    public BarChart(Presentable owner, int left, int top) {
        super(owner, left, top);
        initScale();
    }

    @Override
    public void addDataItem(DataItem item, String name, Color color) {
        super.addDataItem(item, name, color);
        // The refresh runs after the superclass has appended the item, so it sees the new value.
        refreshIfIdle();
    }

    /**
     * Switches to a fixed range and rebuilds the grid; initScale throws if minX..maxX excludes
     * zero, after the properties have already been changed.
     */
    public void setFixedScale(double minX, double maxX) {
        this.properties.scaleTypeX = SCALE_FIXED;
        this.properties.minimumX = minX;
        this.properties.maximumX = maxX;
        initScale();
        invalidateCache();
    }

    @Override
    public void refresh() {
        // Starting at zero: values 3 and 7 give min 0 and max 7, and values -2 and 5 give min -2
        // and max 5.
        minValue = 0;
        maxValue = 0;
        sumValue = 0;

        double value;
        for (int i = 0; i < dataItems.size(); i++) {
            value = dataItems.get(i).getValue();

            sumValue += value;

            if (value < minValue) {
                minValue = value;
            }

            if (value > maxValue) {
                maxValue = value;
            }
        }

        // Only the automatic scale follows the data; fixed and percent ranges are set in
        // initScale.
        if (grid != null) {
            if (properties.scaleTypeX == SCALE_AUTO) {
                grid.setRange(minValue, maxValue);
            }
        }

        if (properties.legendPos != NONE) {
            for (int i = 0; i < dataItems.size(); i++) {
                value = dataItems.get(i).getValue();
                setLegendTitle(i, titles.get(i) + ": " + Utilities.format(value));
                // With the percent scale each legend also shows the item's share of the sum, value
                // * 100 / sum: 25 out of 200 gives 12.5 before formatting.
                if (properties.scaleTypeX == SCALE_100_PERCENT) {
                    setLegendTitle(i, getLegendTitle(i) + " (" + decimalFormat.format(value * 100 / sumValue) + "%)");
                }
            }
        }

        super.refresh();
    }

    // scale type: 0 dynamic, 1 fixed, 2 normalized to percent
    private void initScale() {
        // Every scale type requires minimumX..maximumX to contain zero, because bars are drawn
        // from a zero line; a range of 10..100 is rejected.
        if (!(properties.minimumX <= 0.0 && 0.0 <= properties.maximumX)) {
            throw new RuntimeException(Messages.scaleRangeExcludesZero);
        }

        // The grid is built from the current properties, so a later change to them takes effect
        // only after another initScale call.
        if (properties.gridPositionX != GRID_NONE) {
            grid = new ScaleBase(properties.barDirection, properties.scaleTypeX != SCALE_AUTO,
                    properties.scaleTypeX == SCALE_FIXED,
                    properties.gridPositionX,
                    ShapeGeometry.defaultFont(),
                    properties.gridLineColor,
                    properties.gridTextColor, true);

            grid.setSize(properties.picWidth, properties.picHeight);

            // The percent grid always spans 0..100 whatever the data; the automatic grid gets its
            // range in refresh.
            switch (properties.scaleTypeX) {
                case SCALE_100_PERCENT:
                    grid.setFormat("#'%'");
                    grid.setRange(0.0, 100.0);
                    break;
                case SCALE_AUTO:
                    break;
                case SCALE_FIXED:
                    grid.setRange(properties.minimumX, properties.maximumX);
                    break;
                default:
                    throw new RuntimeException(String.format(Messages.unknownScaleType, properties.scaleTypeX));
            }
        }

        // Percent legends start with a full 100% share; refresh replaces it with the real shares.
        if (properties.legendPos != NONE && properties.scaleTypeX == SCALE_100_PERCENT) {
            for (int i = 0; i < dataItems.size(); i++) {
                setLegendTitle(i, getLegendTitle(i) + " (100.0%)");
            }
        }
    }

    @Override
    protected final void drawBackground(Graphics2D g, int width, int height) {
        super.drawBackground(g, width, height);

        if (grid != null) {
            grid.setSize(width, height);
        }

        // Bars are drawn only with at least one item, which also keeps the slot division below
        // from dividing by zero; the grid is drawn either way.
        if (dataItems.size() > 0) {
            g.setClip(0, 0, width, height);

            // bar direction: 1 down, 2 left, 3 right, 4 up
            double offsetForward = 0;
            // Horizontal bars (EAST, WEST) are laid out down the height and vertical ones across
            // the width, one equal slot per item: width 300, 3 items and relativeBarWidth 0.5 give
            // 100-pixel slots, 50-pixel bars and a 25-pixel margin on each side.
            double stepForward = ( ( properties.barDirection != NORTH ) && ( properties.barDirection != SOUTH ) ) ? (height) : (width);
            stepForward = stepForward / dataItems.size();

            double barWidthPixels = stepForward * properties.relativeBarWidth;
            double barTopLeft = (stepForward - barWidthPixels) / 2.0d;

            double currentBarLength;
            double fromValue = 0d;
            double toValue = 0d;

            // The value range mapped onto the full bar axis; with the percent scale it is 0..sum,
            // so each bar's length is its share of the whole axis.
            switch (properties.scaleTypeX) {
                case SCALE_100_PERCENT:
                    fromValue = 0;
                    toValue = sumValue;
                    break;
                case SCALE_AUTO:
                    fromValue = (grid == null) ? minValue : grid.getMin();
                    toValue = (grid == null) ? maxValue : grid.getMax();
                    break;
                case SCALE_FIXED:
                    fromValue = properties.minimumX;
                    toValue = properties.maximumX;
                    break;
            }

            double fromValueToToValue = toValue - fromValue;
            double screenZeroPoint;

            // screenZeroPoint is the pixel of value zero along the bar axis: EAST with range
            // -50..150 and width 400 gives 50 / 200 * 400 = 100 pixels from the left, while WEST
            // measures toValue instead and puts zero at 300.
            switch (properties.barDirection) {
                case EAST:
                    screenZeroPoint = -fromValue / fromValueToToValue * width;
                    break;
                case SOUTH:
                    screenZeroPoint = -fromValue / fromValueToToValue * height;
                    break;
                case WEST:
                    screenZeroPoint = toValue / fromValueToToValue * width;
                    break;
                case NORTH:
                    screenZeroPoint = toValue / fromValueToToValue * height;
                    break;
                default:
                    throw new RuntimeException(String.format(Messages.unknownBarDirection, properties.barDirection));
            }

            double currentValue;

            for (int i = 0; i < dataItems.size(); i++) {
                currentValue = dataItems.get(i).getValue();

                if (properties.barDirection == SOUTH || properties.barDirection == NORTH) {
                    // Length in pixels, negative for negative values: value 4 on range 0..10 with
                    // height 200 gives 80.
                    currentBarLength = (currentValue * height) / fromValueToToValue;
                } else {
                    currentBarLength = (currentValue * width) / fromValueToToValue;
                }

                // Positive bars grow from the zero line in the bar direction and negative ones the
                // other way; rectangles need a non-negative size, so the start is shifted by the
                // length when needed, e.g. NORTH with zero at 200 and length 80 gives y 120 and
                // height 80.
                switch (properties.barDirection) {
                    case SOUTH:
                        barRect.setRect(offsetForward + barTopLeft, screenZeroPoint - ((currentBarLength < 0) ? (-currentBarLength) : (0d)), barWidthPixels, Math.abs(currentBarLength));
                        break;
                    case WEST:
                        barRect.setRect(screenZeroPoint - ((currentBarLength >= 0) ? (currentBarLength) : (0d)), offsetForward + barTopLeft, Math.abs(currentBarLength), barWidthPixels);
                        break;
                    case EAST:
                        barRect.setRect(screenZeroPoint - ((currentBarLength < 0) ? (-currentBarLength) : (0d)), offsetForward + barTopLeft, Math.abs(currentBarLength), barWidthPixels);
                        break;
                    case NORTH:
                        barRect.setRect(offsetForward + barTopLeft, screenZeroPoint - ((currentBarLength >= 0) ? (currentBarLength) : (0d)), barWidthPixels, Math.abs(currentBarLength));
                        break;
                }

                // While any item is selected, the unselected ones are drawn with a muted fill and
                // outline instead of their own color.
                if (!isSelected(i) && hasSelection()) {
                    g.setColor(gainsboroColor);
                    g.fill(barRect);
                    g.setColor(whiteSmokeColor);
                    g.setStroke(ShapeGeometry.defaultStroke());
                    g.draw(barRect);
                } else {
                    g.setColor(colors.get(i));
                    g.fill(barRect);
                }

                offsetForward += stepForward;
            }

            // The clip only confines bars to the plot area; it is removed before the grid is drawn
            // on top of them.
            g.setClip(null);
        }

        if (grid != null)
            grid.draw(g);
    }

    private void readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();

        // barRect is transient, so it is recreated after deserialization.
        this.barRect = new Rectangle2D.Double();
    }
}
