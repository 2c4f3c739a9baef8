/*
 * Draws each data set as a line over a sliding time window of width maximumX that ends at the
 * largest X of all data sets. refresh finds that window and the finite Y range of the data and
 * passes them to the scales. drawBackground maps every point into pixels against the scale ranges,
 * or against the stored window and data range when a scale is absent, and hands each series to
 * drawSeries. initDataSets checks the settings and builds the scales, and runs again when the
 * fixed vertical range changes. Values beyond the vertical range are marked by thick strokes along
 * the top or bottom edge.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Date;
import java.util.List;

/**
 * Displays item values as a function of simulation time (i.e. as a strip chart).
 */
public class TimePlot extends Chart2DPlot {

    private static final long serialVersionUID = -5064208791699955583L;

    /**
     * Lowest and highest finite Y over all data sets, filled in by refresh and used for the
     * vertical mapping when no vertical scale is shown.
     */
    private double dataMinY;
    private double dataMaxY;
    /**
     * Left end of the visible time window; the right end is startX plus maximumX.
     */
    private double startX;

    /**
     * Horizontal and vertical scales; each stays null when its grid position is GRID_NONE.
     */
    private ScaleBase gridX;
    private ScaleBase gridY;

    /**
     * Special constructor for internal use only.
     */
    public TimePlot(
            Presentable owner,
            boolean clickable,
            int posX,
            int posY,
            int width,
            int height,
            Color color,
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
            double minimumY,
            double maximumY,
            int gridPositionX,
            int gridPositionY,
            Color gridLineColor,
            Color gridTextColor,
            List<DataSet> dataSets,
            List<String> names,
            List<Appearance> appearances) {
        super(
                owner,
                clickable,
                posX,
                posY,
                width,
                height,
                color,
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
                minimumY,
                maximumY,
                gridPositionX,
                gridPositionY,
                gridLineColor,
                gridTextColor,
                dataSets,
                names,
                appearances);
        // Set after the superclass constructor and before initDataSets, which reads them and
        // rejects a window that is not positive.
        properties.maximumX = maximumX;
        properties.dateFormatPattern = dateFormatPattern;
        initDataSets();
    }

    /**
     * Creates a new plot.
     *
     * @param owner  an owner.
     * @param xIndex the index of the shape in the owner.
     * @param yIndex the replica index of the shape.
     */
    public TimePlot(Presentable owner, int xIndex, int yIndex) {
        super(owner, xIndex, yIndex);
        initDataSets();
    }

    /**
     * Sets a fixed vertical axis scale mode.
     *
     * @param minimumY a minimal Y value.
     * @param maximumY a maximal Y value.
     */
    @Override
    public void setFixedVerticalScale(double minimumY, double maximumY) {
        // The vertical scale is rebuilt so that a new fixed range reaches it at once instead of
        // waiting for the next refresh. The horizontal scale and its window are kept.
        super.setFixedVerticalScale(minimumY, maximumY);
        // initDataSets also recreates the horizontal scale with range [0, maximumX] and sets
        // startX to 0, so both are saved here and put back afterwards.
        ScaleBase oldGridX = gridX;
        double oldStartX = startX;
        initDataSets();
        gridX = oldGridX;
        startX = oldStartX;
        invalidateCache();
    }

    /**
     * Re-draws the image including scales, data sets and so on.
     */
    @Override
    public void refresh() {
        DataSet ds;
        // Infinite bounds are skipped, so a data set reporting an unbounded minimum or maximum
        // does not stretch the range; with no data sets dataMinY stays positive infinity and
        // dataMaxY negative infinity.
        double maxX = Double.NEGATIVE_INFINITY;
        dataMinY = Double.POSITIVE_INFINITY;
        dataMaxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < dataSets.size(); i++) {
            if ((ds = dataSets.get(i)).getXMax() > maxX) maxX = ds.getXMax();
            if (ds.getYMin() < dataMinY && ds.getYMin() != Double.NEGATIVE_INFINITY) dataMinY = ds.getYMin();
            if (ds.getYMax() > dataMaxY && ds.getYMax() != Double.POSITIVE_INFINITY) dataMaxY = ds.getYMax();
        }
        // The window ends at the newest X once that is past maximumX. Example: maximumX 100 and
        // newest X 150 give startX 50 and the range [50, 150]; a newest X of 40 keeps [0, 100].
        startX = maxX < properties.maximumX ? 0.0: maxX - properties.maximumX;
        if (gridX != null) gridX.setRange(startX, startX + properties.maximumX);

        // only the automatic vertical scale follows the data
        if (gridY != null && properties.scaleTypeY == SCALE_AUTO)
            gridY.setRange(dataMinY, dataMaxY);

        // Called last so the superclass redraws with the ranges just computed.
        super.refresh();
    }

    /**
     * Copies the chart data to the clipboard and returns it.
     */
    @Override
    public String copyToClipboard() {
        String result;
        // buildTable comes from the superclass; the same text is put on the clipboard and
        // returned.
        Utilities.copyToClipboard(result = buildTable());
        return result;
    }

    /**
     * Validates the settings and creates the scales.
     */
    private void initDataSets() {
        // Written as a negated comparison so that NaN is rejected as well as zero and negative
        // windows.
        if (!(properties.maximumX > 0))
            throw new RuntimeException(Messages.timeWindowNotPositive);

        // Fixed mode needs a strictly increasing range; NaN bounds fail the same way.
        if (properties.scaleTypeY == SCALE_FIXED && !(properties.minimumY < properties.maximumY))
            throw new RuntimeException(Messages.minimumYNotLessThanMaximumY);

        if (properties.gridPositionX != GRID_NONE) {
            // A date format pattern selects a date-labelled scale, otherwise the axis shows plain
            // numbers; either way it starts at [0, maximumX] until refresh moves it.
            gridX = (properties.dateFormatPattern != null ? new DateAxisScale(presentable, properties.gridPositionX,
                    ShapeGeometry.defaultFont(), properties.gridLineColor, properties.gridTextColor, true, properties.dateFormatPattern) :
                    new ScaleBase(EAST, true, false, properties.gridPositionX,
                    ShapeGeometry.defaultFont(), properties.gridLineColor, properties.gridTextColor, true));
            gridX.setSize(properties.picWidth, properties.picHeight);
            gridX.setRange(0.0, properties.maximumX);
            startX = 0.0;
        }
        if (properties.gridPositionY != GRID_NONE) {
            // The scale type is checked here only when a vertical grid is shown; the automatic
            // scale gets its range later from refresh.
            gridY = new ScaleBase(NORTH, properties.scaleTypeY != SCALE_AUTO,
                    properties.scaleTypeY == SCALE_FIXED, properties.gridPositionY,
                    ShapeGeometry.defaultFont(), properties.gridLineColor, properties.gridTextColor, true);
            gridY.setSize(properties.picWidth, properties.picHeight);
            switch (properties.scaleTypeY) {
                case SCALE_AUTO:
                    return;
                case SCALE_FIXED:
                    gridY.setRange(properties.minimumY, properties.maximumY);
                    return;
                default:
                    throw new RuntimeException(String.format(Messages.unsupportedScaleTypeY, properties.scaleTypeY));
            }
        }
    }

    /**
     * Paints the data sets and the scales.
     */
    @Override
    protected final void drawBackground(Graphics2D g2d, int width, int height) {
        super.drawBackground(g2d, width, height);
        // The scales are resized to the actual drawing area on each paint, which may differ from
        // the picture size set in initDataSets.
        if (gridX != null) gridX.setSize(width, height);
        if (gridY != null) gridY.setSize(width, height);
        if (dataSets.size() > 0) {
            // Clipping keeps lines that run past the edges, including the segment reaching back
            // before the window, inside the plot area.
            g2d.setClip(0, 0, width, height);
            // Scale ranges are used when present so that the data lines match the drawn grid.
            double minimumX = gridX == null ? startX: gridX.getMin();
            double maximumX = gridX == null ? startX + properties.maximumX: gridX.getMax();
            double minimumY = 0.0, maximumY = 0.0;
            switch (properties.scaleTypeY) {
                case SCALE_AUTO:
                    minimumY = gridY == null ? dataMinY: gridY.getMin();
                    maximumY = gridY == null ? dataMaxY: gridY.getMax();
                    break;
                case SCALE_FIXED:
                    minimumY = properties.minimumY;
                    maximumY = properties.maximumY;
                    break;
                default:
                    break;
            }
            // div_x and div_y are the spans of the ranges used to turn values into pixels.
            double div_x = maximumX - minimumX, div_y = maximumY - minimumY;

            // With a selection, the other series are drawn first in the darkened color, so the
            // selected ones end up on top.
            if (!hasSelection()) {
                for (int i = 0; i < dataSets.size(); i++)
                    drawSeries(g2d, i, false, minimumX, div_x, minimumY, div_y, width, height);
            } else {
                for (int i = 0; i < dataSets.size(); i++)
                    if (!isSelected(i)) drawSeries(g2d, i, true, minimumX, div_x, minimumY, div_y, width, height);
                for (int i = 0; i < dataSets.size(); i++)
                    if (isSelected(i)) drawSeries(g2d, i, false, minimumX, div_x, minimumY, div_y, width, height);
            }
            g2d.setClip(null);
        }
        if (gridX != null) gridX.draw(g2d);
        if (gridY != null) gridY.draw(g2d);
    }

    /**
     * Draws one series as points and/or a line from the first point the window needs up to its
     * end, converting each value to pixels with the given offsets and spans; darkened replaces the
     * series color with the grey used for unselected series.
     */
    private void drawSeries(Graphics2D g2d, int seriesId, boolean darkened, double minimumX, double div_x, double minimumY, double div_y, int width, int height) {
        DataSet ds = dataSets.get(seriesId);
        Appearance app = appearances.get(seriesId);

        int last;
        if ((last = ds.size()) == 0) return;

        g2d.setColor(darkened ? gainsboroColor: app.color);
        g2d.setStroke(app.stroke);

        int i = 0;
        // Computed from this series' own newest X. Example: X values 0, 10, 20, 30 with maximumX
        // 15 give visibleStart 15; the search stops at index 2 (X 20) and steps back to index 1 (X
        // 10), so the segment crossing the left edge is drawn and then clipped.
        double visibleStart = ds.getXMax() - properties.maximumX;

        // find visible start
        while (i < last && ds.getX(i) < visibleStart) i++;
        // No point reaches the window, so nothing is drawn.
        if (i == last) return;
        if (i > 0 && ds.getX(i) > visibleStart) i--;

        // Value to pixel: with minimumX 50, div_x 100 and width 200, X 75 lands at 50; Y is
        // flipped so minimumY maps to height (the bottom) and the top of the range to 0.
        int lastX = (int) ((ds.getX(i) - minimumX) / div_x * width);
        int lastY = (int) (height - (ds.getY(i) - minimumY) / div_y * height);
        if (app.pointStyle != POINT_NONE && isInside(lastX, lastY, width, height))
            drawPoint(g2d, lastX, lastY, app.pointStyle);

        int prevX, prevY;
        boolean wasThick = false;
        for (i++; i < last; i++) {
            int thisX = (int) ((ds.getX(i) - minimumX) / div_x * width);
            int thisY = (int) (height - (ds.getY(i) - minimumY) / div_y * height);
            // X values must not decrease; a backwards step in pixels raises an error naming the
            // two X values.
            if (thisX < lastX)
                throw new RuntimeException(String.format(Messages.timePlotXNotIncreasing, ds.getX(i - 1), ds.getX(i)));
            // The unpinned pixel position is kept so the next segment starts from the real point
            // even when lastY or thisY is pinned to an edge below.
            prevX = thisX;
            prevY = thisY;
            // Points on the same pixel as the previous one are skipped; lastX and lastY stay on
            // the earlier point.
            if (thisX == lastX && thisY == lastY) continue;

            // Truncate previous stroke
            if (wasThick) {
                g2d.setStroke(app.stroke);
                wasThick = false;
            }

            // Draw point at this position
            if (app.pointStyle != POINT_NONE && isInside(thisX, thisY, width, height))
                drawPoint(g2d, thisX, thisY, app.pointStyle);

            // draw line
            if (app.drawLine) {
                // Segments wholly above or below the area would be clipped away entirely, so they
                // are shown as a thick line on the edge they passed.
                if (lastY < 0 && thisY < 0) {
                    // both points above the area; draw a thick line along the top edge
                    wasThick = true;
                    g2d.setStroke(app.thickStroke);
                    g2d.drawLine(lastX, 0, thisX, 0);
                } else if (lastY > height && thisY > height) {
                    // both points below the area; draw a thick line along the bottom edge
                    wasThick = true;
                    g2d.setStroke(app.thickStroke);
                    g2d.drawLine(lastX, lastY = height, thisX, lastY);
                } else if (app.interpolation == INTERPOLATION_LINEAR) {
                    // draw a straight line between two neighbour points
                    g2d.drawLine(lastX, lastY, thisX, thisY);
                    // After the line, the part of the segment lying beyond the top or bottom edge
                    // is marked with a thick line along that edge up to the crossing point;
                    // integer division means a very short part gives extX 0 and no mark.
                    if (thisY != lastY) {
                        int extX = 0, extY = 0;
                        if (lastY < 0) {
                            // Crossing of the top edge: with lastY -20, thisY 30 and a horizontal
                            // distance of 50, extX = 50 * -20 / -50 = 20, so the mark runs from
                            // lastX to lastX + 20 at y 0.
                            extX = (thisX - lastX) * lastY / (lastY - thisY);
                            extY = 0;
                        } else if (lastY > height) {
                            extX = (thisX - lastX) * (lastY - height) / (lastY - thisY);
                            extY = height;
                        }
                        if (extX != 0) {
                            wasThick = true;
                            g2d.setStroke(app.thickStroke);
                            g2d.drawLine(lastX, extY, lastX + extX, extY);
                            extX = 0;
                        }
                        if (thisY < 0) {
                            // Here extX comes out negative and the mark ends at thisX: with lastY
                            // 30, thisY -20 and distance 50, extX = 50 * -20 / 50 = -20, giving a
                            // mark from thisX - 20 to thisX.
                            extX = (thisX - lastX) * thisY / (lastY - thisY);
                            extY = 0;
                        } else if (thisY > height) {
                            extX = (thisX - lastX) * (thisY - height) / (lastY - thisY);
                            extY = height;
                        }
                        if (extX != 0) {
                            wasThick = true;
                            g2d.setStroke(app.thickStroke);
                            g2d.drawLine(thisX + extX, extY, thisX, extY);
                        }
                    }
                } else {    // draw a step
                    // Step mode holds the previous value until thisX and then jumps; an
                    // out-of-range previous value is pinned to the edge and its horizontal run is
                    // drawn thick.
                    if (lastY < 0) {
                        wasThick = true;
                        lastY = 0;
                    } else if (lastY > height) {
                        wasThick = true;
                        lastY = height;
                    }
                    if (thisY < 0)
                        thisY = 0;
                    else if (thisY > height)
                        thisY = height;
                    // The vertical jump is drawn with the normal stroke, before the stroke is
                    // thickened for the horizontal run.
                    g2d.drawLine(thisX, lastY, thisX, thisY);
                    if (wasThick) g2d.setStroke(app.thickStroke);
                    g2d.drawLine(lastX, lastY, thisX, lastY);
                }
            }
            // Restoring from prevX and prevY undoes any pinning of lastY or thisY done above.
            lastX = prevX;
            lastY = prevY;
        }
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
        // super restores the owner first; a date scale keeps its own owner reference, so it is
        // given the restored one as well.
        super.restoreOwner(owner);
        if (gridX instanceof DateAxisScale) {
            ((DateAxisScale) gridX).setPresentable(owner);
        }
    }
}
