/*
 * Draws data sets as stacked bands over a sliding time window of width maximumX, each band sitting
 * on the sum of those listed before it, in absolute units or scaled to 100% of the total at each
 * moment. The colors list is kept index-aligned with the data sets by the constructors, addDataSet
 * and detachItem. refresh finds the window and an upper bound for the stack height and passes them
 * to the scales. drawBackground walks the merged X values of all series in increasing order,
 * interpolates every series at each of them, and fills one quadrilateral per band between
 * consecutive X values; interpolateValue throws on any negative value it uses.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Displays, optionally stacked to 100%, several types of data as function from simulation time.
 */
public class TimeStackChart extends Chart2D {

    private static final long serialVersionUID = -2225974088372403325L;

    /**
     * One fill color per data set, at the same index.
     */
    private List<Color> colors;

    /**
     * Reused corner buffers for one band segment: entries 0 and 1 are the left edge (lower,
     * upper), 2 and 3 the right edge (upper, lower).
     */
    private int[] polyX = new int[4];
    private int[] polyY = new int[4];

    /**
     * Sum of each series' finite maximum, set by refresh; it is at least the highest point of the
     * stack. Example: maxima 5 and 3 give 8 even when the two peaks fall at different times.
     */
    private double stackedMaxY;
    private double startX;

    private ScaleBase gridX;
    private ScaleBase gridY;

    /**
     * Called internally only.
     */
    public TimeStackChart(
            Presentable owner,
            boolean clickable,
            int posX,
            int posY,
            int width,
            int height,
            Color fillColor,
            Color lineColor,
            int marginLeft,
            int marginTop,
            int picWidth,
            int picHeight,
            Color picBgColor,
            Color picBrdColor,
            Color legendTextColor,
            int legendSize,
            int legendPos,
            double maximumX,
            String dateFormatPattern,
            int scaleTypeY,
            double maximumY,
            int gridPositionX,
            int gridPositionY,
            Color gridLineColor,
            Color gridTextColor,
            List<DataSet> dataSets,
            List<String> names,
            List<Color> colors) {
        // The lower vertical bound is passed as 0.0 because bands stack from zero.
        super(
                owner,
                clickable,
                posX,
                posY,
                width,
                height,
                fillColor,
                lineColor,
                marginLeft,
                marginTop,
                picWidth,
                picHeight,
                picBgColor,
                picBrdColor,
                legendTextColor,
                legendSize,
                legendPos,
                scaleTypeY,
                0.0,
                maximumY,
                gridPositionX,
                gridPositionY,
                gridLineColor,
                gridTextColor,
                dataSets,
                names);
        properties.maximumX = maximumX;
        properties.dateFormatPattern = dateFormatPattern;
        // A null list counts as no colors, so construction then succeeds only with no data sets.
        if (colors == null) this.colors = new ArrayList<>();
        else this.colors = colors;
        if (this.colors.size() != this.dataSets.size())
            throw new RuntimeException(Messages.colorCountMismatch);
        initDataSets();
    }

    /**
     * Special constructor for internal use only.
     *
     * @param owner  an owner.
     * @param xIndex the index of the shape in the owner.
     * @param yIndex the replica index of the shape.
     */
    public TimeStackChart(Presentable owner, int xIndex, int yIndex) {
        super(owner, xIndex, yIndex);
        // Colors are taken from the owner for this shape and replica index.
        colors = owner.getShapeChartDataColors(xIndex, yIndex);
        initDataSets();
    }

    /**
     * Adds a new data set.
     */
    public void addDataSet(DataSet dataSet, String title, Color color) {
        // The color is appended before the data set so both lists gain the new entry at the same
        // index.
        colors.add(color);
        super.addDataSet(dataSet, title);
        refreshIfIdle();
    }

    /**
     * Adds a new data set with royal blue as default color.
     */
    public void addDataSet(DataSet dataSet) {
        addDataSet(dataSet, Messages.defaultDataSetTitle, UtilitiesColor.royalBlue);
    }

    /**
     * Sets a new fixed vertical maximum value for the scale mode.
     *
     * @param maximumY a new maximum value for the vertical scale.
     */
    public void setFixedVerticalScale(double maximumY) {
        properties.scaleTypeY = SCALE_FIXED;
        properties.maximumY = maximumY;
        // initDataSets rebuilds both scales; the horizontal one goes back to [0, maximumX] until
        // the next refresh.
        initDataSets();
        invalidateCache();
    }

    /**
     * Removes a data set together with its color.
     *
     * @param item the item to remove.
     * @return the index of the removed data set.
     */
    @Override
    protected final int detachItem(ChartItem item) {
        int result = super.detachItem(item);
        // A negative result means the item was not found, and the colors are left untouched.
        if (result >= 0) {
            colors.remove(result);
        }
        return result;
    }

    public Color getColor(int index) {
        return colors.get(index);
    }

    /**
     * Re-draws the image.
     */
    @Override
    public void refresh() {
        DataSet ds;
        // With no data sets the window and stackedMaxY keep their previous values.
        if (dataSets.size() > 0) {
            double maxX = Double.NEGATIVE_INFINITY;
            stackedMaxY = 0.0;
            for (int i = 0; i < dataSets.size(); i++) {
                if ((ds = dataSets.get(i)).getXMax() > maxX) maxX = ds.getXMax();
                if (ds.getYMax() != Double.POSITIVE_INFINITY)
                    stackedMaxY += ds.getYMax();
            }
            // The window ends at the newest X: maximumX 60 and newest X 100 give [40, 100]; a
            // newest X below 60 keeps [0, 60].
            startX = maxX < properties.maximumX ? 0.0: maxX - properties.maximumX;
            if (gridX != null) gridX.setRange(startX, startX + properties.maximumX);

            // only the automatic vertical scale follows the data
            if (gridY != null && properties.scaleTypeY == SCALE_AUTO)
                gridY.setRange(0.0, stackedMaxY);
        }
        super.refresh();
    }

    /**
     * Copies the chart data to the clipboard and returns it.
     */
    @Override
    public String copyToClipboard() {
        // buildTable comes from the superclass; the same text is put on the clipboard and
        // returned.
        String result;
        Utilities.copyToClipboard(result = buildTable());
        return result;
    }

    /**
     * Validates the settings and creates the scales.
     */
    private void initDataSets() {
        if (!(properties.maximumX > 0.0))
            throw new RuntimeException(Messages.timeWindowNotPositive);

        // Only fixed mode needs a positive maximum; the negated comparison rejects NaN too.
        if (properties.scaleTypeY == SCALE_FIXED && !(properties.maximumY > 0.0))
            throw new RuntimeException(Messages.maximumYNotPositive);

        if (properties.gridPositionX != GRID_NONE) {
            gridX = (properties.dateFormatPattern != null ? new DateAxisScale(presentable, properties.gridPositionX,
                    ShapeGeometry.defaultFont(), properties.gridLineColor, properties.gridTextColor, true, properties.dateFormatPattern) :
                    new ScaleBase(EAST, true, false, properties.gridPositionX,
                    ShapeGeometry.defaultFont(), properties.gridLineColor, properties.gridTextColor, true));
            gridX.setSize(properties.picWidth, properties.picHeight);
            gridX.setRange(0.0, properties.maximumX);
            startX = 0.0;
        }
        if (properties.gridPositionY != GRID_NONE) {
            gridY = new ScaleBase(NORTH, properties.scaleTypeY != SCALE_AUTO,
                    properties.scaleTypeY == SCALE_FIXED, properties.gridPositionY,
                    ShapeGeometry.defaultFont(), properties.gridLineColor, properties.gridTextColor, true);
            gridY.setSize(properties.picWidth, properties.picHeight);
            switch (properties.scaleTypeY) {
                case SCALE_AUTO:
                    return;
                case SCALE_FIXED:
                    gridY.setRange(0.0, properties.maximumY);
                    return;
                case SCALE_100_PERCENT:
                    // stacked to 100%
                    gridY.setFormat("#'%'");
                    gridY.setRange(0.0, 100.0);
                    return;
                default:
                    throw new RuntimeException(String.format(Messages.unsupportedScaleTypeY, properties.scaleTypeY));
            }
        }
    }

    /**
     * Paints the stacked areas and the scales.
     */
    @Override
    protected final void drawBackground(Graphics2D g2d, int width, int height) {
        super.drawBackground(g2d, width, height);
        // The scales are resized to the actual drawing area on each paint.
        if (gridX != null) gridX.setSize(width, height);
        if (gridY != null) gridY.setSize(width, height);
        if (dataSets.size() > 0) {
            g2d.setClip(0, 0, width, height);
            // Scale ranges are used when present so the bands line up with the drawn grid; in 100%
            // mode maximumY stays 0 here and is set per segment further down.
            double minimumX = gridX == null ? startX: gridX.getMin();
            double maximumX = gridX == null ? startX + properties.maximumX: gridX.getMax();
            double maximumY = 0.0;
            switch (properties.scaleTypeY) {
                case SCALE_AUTO:
                    maximumY = gridY == null ? stackedMaxY: gridY.getMax();
                    break;
                case SCALE_FIXED:
                    maximumY = properties.maximumY;
                    break;
                default:
                    break;
            }
            double div_x = maximumX - minimumX;

            // state[j] is the index of the last point of series j already reached, -1 before its
            // first point; ys1 holds the cumulative tops at the previous X and ys2 those at the
            // current X.
            int state[] = new int[dataSets.size()];
            double ys1[] = new double[dataSets.size()];
            double ys2[] = new double[dataSets.size()];
            Arrays.fill(state, -1);
            double lastX = 0.0;
            boolean first = true;

            // skip the points that lie before the visible time window
            double maxX = Double.NEGATIVE_INFINITY;
            for (DataSet ds : dataSets) if (ds.getXMax() > maxX) maxX = ds.getXMax();
            if (!Double.isInfinite(maxX)) {
                double visibleStart = maxX - properties.maximumX;
                for (int j = 0; j < dataSets.size(); j++) {
                    DataSet ds = dataSets.get(j);
                    for (int k = 1; k < ds.size(); k++)
                        if ((ds.getX(k)) < visibleStart)
                            state[j] = k - 1;
                        else
                            break;
                }
            }
            // Each pass takes the smallest next X over all series; once every series is used up it
            // stays positive infinity and the loop ends.
            while (true) {
                DataSet ds;
                double x = Double.POSITIVE_INFINITY;
                for (int j = 0; j < dataSets.size(); j++) {
                    ds = dataSets.get(j);
                    if (ds.size() > (state[j] + 1) && ds.getX(state[j] + 1) < x)
                        x = ds.getX(state[j] + 1);
                }
                // The merged X sequence must not decrease.
                if (x < lastX && !first)
                    throw new RuntimeException(Messages.stackXNotIncreasing);
                if (x == Double.POSITIVE_INFINITY) break;

                // cumulative values at x
                for (int j = 0; j < dataSets.size(); j++) {
                    ds = dataSets.get(j);
                    // Only series with a point exactly at x advance; the others are interpolated
                    // between their current and next points.
                    if (ds.size() > (state[j] + 1) && ds.getX(state[j] + 1) == x)
                        state[j]++;
                    // Each entry adds this series' value to the one below, so the last entry is
                    // the total height of the stack.
                    ys2[j] = (j == 0 ? 0.0: ys2[j - 1]) + interpolateValue(ds, state[j], x);
                }

                // The first X only seeds ys1, since a band segment needs two X values.
                if (!first) {
                    polyX[0] = polyX[1] = (int) ((lastX - minimumX) / div_x * width);
                    polyX[2] = polyX[3] = (int) ((x - minimumX) / div_x * width);

                    // Segments entirely left or right of the area, or less than one pixel wide,
                    // are not filled; their values still carry over through the swap below.
                    if (polyX[2] >= 0 && polyX[0] <= width && polyX[0] != polyX[2]) {
                        for (int j = 0; j < dataSets.size(); j++) {
                            // In 100% mode each edge is scaled by its own total, so both edges
                            // reach full height. Example: total 8 at the left edge and a band top
                            // of 2 put that corner a quarter of the height above the bottom.
                            if (properties.scaleTypeY == SCALE_100_PERCENT)
                                maximumY = ys1[dataSets.size() - 1];

                            polyY[0] = (int) (height - (j == 0 ? 0.0: ys1[j - 1]) / maximumY * height);
                            polyY[1] = (int) (height - ys1[j] / maximumY * height);

                            if (properties.scaleTypeY == SCALE_100_PERCENT)
                                maximumY = ys2[dataSets.size() - 1];

                            polyY[3] = (int) (height - (j == 0 ? 0.0: ys2[j - 1]) / maximumY * height);
                            polyY[2] = (int) (height - ys2[j] / maximumY * height);

                            // With a selection, unselected bands are painted in the greyed-out colors,
                            // with a line along their top edge.
                            if (hasSelection() && !isSelected(j)) {
                                g2d.setColor(gainsboroColor);
                                g2d.fillPolygon(polyX, polyY, 4);
                                g2d.setColor(whiteSmokeColor);
                                g2d.drawLine(polyX[1], polyY[1], polyX[2], polyY[2]);
                            } else {
                                // Selected bands, and all bands when nothing is selected, use
                                // their own color.
                                g2d.setColor(colors.get(j));
                                g2d.fillPolygon(polyX, polyY, 4);
                            }
                        }
                    }
                }
                // Swapping the arrays makes the current tops the previous ones for the next pass
                // without copying.
                lastX = x;
                double[] swap = ys1;
                ys1 = ys2;
                ys2 = swap;
                first = false;
            }
            g2d.setClip(null);
        }
        if (gridX != null) gridX.draw(g2d);
        if (gridY != null) gridY.draw(g2d);
    }

    /**
     * Interpolates the value of the specified data set.
     *
     * @param ds    data set to figure out the value in.
     * @param index an index of the value to figure out.
     * @param x     the X coordinate to percept the value for.
     * @return the appropriate value from the data set array.
     * @throws RuntimeException if a used value is negative.
     */
    private static double interpolateValue(DataSet ds, int index, double x) {
        double value;
        // Before its first point a series counts with its first value, or 0 when it is empty.
        if (index < 0) {
            if ((value = ds.size() > 0 ? ds.getY(0): 0.0) < 0.0)
                throw new RuntimeException(Messages.negativeStackValue);
            return value;
        }

        // On a point, or at or past the last point, the point's own value is used, so a series
        // holds its last value to the right.
        if (x <= ds.getX(index) || index == ds.size() - 1) {
            if ((value = ds.getY(index)) < 0.0)
                throw new RuntimeException(Messages.negativeStackValue);
            return value;
        }

        double ys1 = ds.getY(index);
        double ys2 = ds.getY(index + 1);
        if (ys1 < 0.0 || ys2 < 0.0)
            throw new RuntimeException(Messages.negativeStackValue);
        // Linear interpolation: points (10, 2) and (20, 6) at x 15 give 2 + 4 * 5 / 10 = 4.
        return ys1 + (ys2 - ys1) * (x - ds.getX(index)) / (ds.getX(index + 1) - ds.getX(index));
    }

    /**
     * Legend swatch: a 12 by 7 rectangle in the series color.
     */
    @Override
    protected final void drawLegendItem(Graphics2D g2d, int index) {
        g2d.setColor(colors.get(index));
        g2d.fillRect(5, 7, 12, 7);
    }

    /**
     * Called for IDE driven mode.
     *
     * @param startDate start date.
     * @param duration  duration.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setIDEDrivenMode_xjal(Date startDate, long duration) {
        ((DateAxisScale) gridX).setTimeBase(startDate, duration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreOwner(Object owner) {
        // super restores the owner first; a date scale keeps its own owner reference, which is
        // updated to match.
        super.restoreOwner(owner);
        if (gridX instanceof DateAxisScale) {
            ((DateAxisScale) gridX).setPresentable(owner);
        }
    }
}
