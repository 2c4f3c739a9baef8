/*
 * Draws one horizontal row per data set, filling a rectangle for each run of consecutive points
 * that map to the same color, inside an x window of width maximumX that ends at the largest x
 * seen. refresh recomputes windowStart from the data sets and moves the axis range to match, and
 * drawBackground then maps x values into pixels using that range. Colors come from the ColorMap
 * when one is set, otherwise from the owning presentable. The constructors must fill properties
 * before initDataSets runs, because it validates maximumX and builds the axis from those
 * properties.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Date;

/**
 * This chart shows colored rectangles for one or several lines of data.
 */
public class TimeColorChart extends Chart2D
{

  private static final long serialVersionUID = -1945226205240078170L;

  /**
   * When an instance is supplied, colorAt uses it in place of the presentable's color lookup; a
   * returned null color leaves that run undrawn.
   */
  public abstract static class ColorMap implements java.io.Serializable
  {

    private static final long serialVersionUID = -2279736616773309803L;

    /**
     * Override this to convert a double value to a <code>Color</code>.
     *
     * @param value the value
     *
     * @return the <code>Color</code> which corresponds to <code>value</code>.
     */
    public abstract Color colorFromDouble(double value);
  }

  /**
   * Creates a <code>TimeColorChart</code>.
   */
  public TimeColorChart(
      Presentable owner,
      boolean clickable,
      int x,
      int y,
      int width,
      int height,
      Color backgroundColor,
      Color borderColor,
      int picOffsetX,
      int picOffsetY,
      int picWidth,
      int picHeight,
      Color picBgColor,
      Color picBrdColor,
      Color legendTextColor,
      int legendSize,
      int legendPos,
      double maximumX,
      String dateFormatPattern,
      double relativeBarWidth,
      int gridPositionX,
      java.awt.Color gridLineColor,
      java.awt.Color gridTextColor,
      java.util.List<DataSet> dataSets,
      java.util.List<String> labels,
      ColorMap colorMap)
  {
    super(
        owner,
        clickable,
        x,
        y,
        width,
        height,
        backgroundColor,
        borderColor,
        picOffsetX,
        picOffsetY,
        picWidth,
        picHeight,
        picBgColor,
        picBrdColor,
        legendTextColor,
        legendSize,
        legendPos,
        0,
        0.0,
        0.0,
        gridPositionX,
        0,
        gridLineColor,
        gridTextColor,
        dataSets,
        labels);

    // These properties must be assigned before initDataSets, which reads maximumX,
    // dateFormatPattern and gridPositionX.
    properties.maximumX = maximumX;
    properties.relativeBarWidth = relativeBarWidth;
    properties.dateFormatPattern = dateFormatPattern;
    this.colorMap = colorMap;
    initDataSets();
  }

  /**
   * Creates a <code>TimeColorChart</code> with an owner and specified shape indices.
   */
  public TimeColorChart(Presentable owner, int xIndex, int yIndex)
  {
    super(owner, xIndex, yIndex);
    // Here maximumX comes only from state set up by the superclass; initDataSets throws unless it
    // is already positive.
    initDataSets();
  }

  @Override
  public void addDataSet(DataSet dataSet, String label)
  {
    super.addDataSet(dataSet, label);
    refreshIfIdle();
  }

  public void addDataSet(DataSet dataSet)
  {
    // Uses the shared default label text for every set added without one.
    addDataSet(dataSet, com.xj.anylogic.engine.internal.support.Messages.defaultDataSetLabel);
  }

  @Override
  public void refresh()
  {
    if (dataSets.size() > 0)
    {
      double _xMax = Double.NEGATIVE_INFINITY;

      for (DataSet ds : dataSets)
      {
        if (ds.getXMax() > _xMax)
        {
          _xMax = ds.getXMax();
        }
      }
      // Example: with maximumX 100, a largest x of 150 gives windowStart 50, while a largest x of
      // 40 gives 0, so the window never starts below zero.
      windowStart = _xMax < properties.maximumX ? 0.0 : _xMax - properties.maximumX;
      if (gridLayer != null)
      {
        // Keeps the axis range in step with the window so the bars and the tick labels share one x
        // mapping.
        gridLayer.setRange(windowStart, windowStart + properties.maximumX);
      }
    }
    super.refresh();
  }

  @Override
  public String copyToClipboard()
  {
    final String table = buildTable();
    Utilities.copyToClipboard(table);
    return table;
  }

  private void initDataSets()
  {
    // A non-positive window would make the x-to-pixel divisor zero or negative, so construction
    // fails instead.
    if (properties.maximumX <= 0.0)
    {
      throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.nonPositiveMaximumXError);
    }
    if (properties.gridPositionX != GRID_NONE)
    {
      if (properties.dateFormatPattern != null)
      {
        // A date pattern selects a date axis; otherwise a plain numeric scale is used.
        gridLayer = new com.xj.anylogic.engine.analysis.DateAxisScale(
            presentable, properties.gridPositionX,
            com.xj.anylogic.engine.internal.presentation.ShapeGeometry.defaultFont(), properties.gridLineColor,
            properties.gridTextColor,
            true, properties.dateFormatPattern);
      }
      else
      {
        gridLayer = new ScaleBase(
            EAST, true, false,
            properties.gridPositionX,
            com.xj.anylogic.engine.internal.presentation.ShapeGeometry.defaultFont(), properties.gridLineColor,
            properties.gridTextColor, true);
      }
      gridLayer.setSize(properties.picWidth, properties.picHeight);
      gridLayer.setRange(0.0, properties.maximumX);
      // No axis exists when gridPositionX is GRID_NONE, and drawBackground then falls back to
      // windowStart directly.
      windowStart = 0.0;
    }
  }

  /**
   * Can return null, which drawBars treats as "draw nothing" for that run.
   */
  private Color colorAt(double value)
  {
    if (colorMap != null)
    {
      return colorMap.colorFromDouble(value);
    }
    else
    {
      return presentable.getShapeChartColorFromDouble(
          xIndex, yIndex, value);
    }
  }

  @Override
  protected final void drawBackground(Graphics2D g, int width, int height)
  {
    super.drawBackground(g, width, height);

    if (gridLayer != null)
    {
      gridLayer.setSize(width, height);
    }
    if (dataSets.size() > 0)
    {
      g.setClip(0, 0, width, height);

      // Prefers the axis range so bars line up with the ticks; without an axis the window is
      // [windowStart, windowStart + maximumX].
      final double min = gridLayer == null ? windowStart : gridLayer.getMin();
      final double max = gridLayer == null ? windowStart + properties.maximumX : gridLayer.getMax();
      final double len = max - min;

      // With a selection, unselected rows are drawn greyed first and selected rows afterwards, so
      // the colored bars are painted over the grey ones.
      if (!hasSelection())
      {
        for (int i = 0; i < dataSets.size(); ++i)
        {
          drawBars(g, i, false, min, len, width, height);
        }
      }
      else
      {
        for (int i = 0; i < dataSets.size(); ++i)
        {
          if (!isSelected(i))
          {
            drawBars(g, i, true, min, len, width, height);
          }
        }
        for (int i = 0; i < dataSets.size(); ++i)
        {
          if (isSelected(i))
          {
            drawBars(g, i, false, min, len, width, height);
          }
        }
      }

      g.setClip(null);
      g.setRenderingHint(
          RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setColor(properties.legendTextColor);
      for (int i = 0; i < dataSets.size(); ++i)
      {
        // Places "i:" left of the plot, centred in its row; with height 200 and 4 sets, row 1 gets
        // y = 1.5 * 200 / 4 + 4 = 79.
        g.drawString(
            String.valueOf(i) + ":",
            -15,
            (int) ((i + .5) * height / dataSets.size()) + 4);
      }
      g.setRenderingHint(
          RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
    }
    if (gridLayer != null)
    {
      gridLayer.draw(g);
    }
  }

  private static boolean equalsNullSafe(Object e1, Object e2)
  {
    return e1 != null ? e1.equals(e2) : (e2 == null ? true : false);
  }

  private void drawBars(
      Graphics2D g,
      int dsIndex,
      boolean darkened,
      double min,
      double len,
      int width,
      int height)
  {
    final DataSet ds = dataSets.get(dsIndex);

    final int size = ds.size();
    // Example: height 100, 2 sets and relativeBarWidth 0.6 give lineHeight 50, barWidth 30, and
    // for row 1 barLeft = 50 + 10 = 60 with barHeight 30.
    final double lineHeight = (double) height / dataSets.size();
    final double barWidth = lineHeight * properties.relativeBarWidth;
    final int barLeft = (int) (dsIndex * lineHeight + (lineHeight - barWidth) / 2.0);
    final int barHeight = (int) barWidth;

    int start = 0;
    final double maxX = ds.getXMax();
    // Skips points older than this set's own maximum x minus maximumX; this cutoff uses the set's
    // own maximum, not the largest across all sets.
    for (; start < size && ds.getX(start) < maxX - properties.maximumX; ++start)
    {
    }

    if (start == size)
    {
      return;
    }

    // Steps back one point so the run that began before the cutoff is still drawn from its earlier
    // x and clipped at the edge.
    if (start > 0 && ds.getX(start) > maxX - properties.maximumX)
    {
      --start;
    }

    // each pass draws one run of points that map to the same color
    while (start < size - 1)
    {
      final int x = (int)((ds.getX(start) - min) / len * width);
      final Color color = colorAt(ds.getY(start));
      Color nextColor = null;
      while (start < size - 1)
      {
        ++start;
        if (
            start < size - 1
                && (nextColor = colorAt(ds.getY(start))) != null ? nextColor.equals(color) : (color == null))
        {

        }
        else
        {
          break;
        }
      }
      // The bar ends at the x of the point where the color changes, so each color lasts until the
      // next change.
      final int _x2 = (int)((ds.getX(start) - min) / len * width);

      final int w = _x2 - x;
      // A negative width means x values decreased within the data set, which the drawing treats as
      // an error.
      if (w < 0)
      {
        throw new RuntimeException(com.xj.anylogic.engine.internal.support.Messages.negativeBarWidthError);
      }

      // Bars entirely left or right of the plot, or narrower than one pixel, are skipped.
      if (x + w < 0 || x > width || w == 0)
      {
        continue;
      }

      // Greyed rows keep their run layout but lose their colors, showing a light fill with a
      // lighter outline.
      if (darkened)
      {
        g.setColor(gainsboroColor);
        g.fillRect(x, barLeft, w, barHeight);
        g.setColor(whiteSmokeColor);
        g.drawRect(x, barLeft, w, barHeight);
      }
      else if (color != null)
      {
        g.setColor(color);
        g.fillRect(x, barLeft, w, barHeight);
      }
    }
  }

  @Override
  protected final void drawLegendItem(Graphics2D g, int i)
  {
    g.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_OFF);
    if (isSelected(i))
    {
      // Selected items get white text, which presumably sits on a highlighted background drawn
      // elsewhere.
      g.setColor(whiteColor);
    }
    else
    {
      g.setColor(properties.legendTextColor);
    }
    g.setFont(com.xj.anylogic.engine.internal.presentation.ShapeGeometry.defaultFont());
    g.drawString(String.valueOf(i) + ":", 5, 14);
    g.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
  }

  /**
   * The cast succeeds only when gridLayer is a DateAxisScale, that is when both a grid position
   * and a date pattern were set.
   */
  public void setIDEDrivenMode_xjal(Date startDate, long duration)
  {
    ((com.xj.anylogic.engine.analysis.DateAxisScale) gridLayer).setTimeBase(
        startDate, duration);
  }

  @Override
  public void restoreOwner(Object owner)
  {
    super.restoreOwner(owner);
    // The date axis holds its own reference to the presentable, so it is pointed at the restored
    // owner too.
    if (gridLayer instanceof com.xj.anylogic.engine.analysis.DateAxisScale)
    {
      ((com.xj.anylogic.engine.analysis.DateAxisScale) gridLayer).setPresentable(owner);
    }
  }

  /**
   * Left edge of the visible x window, recomputed by each refresh.
   */
  private double windowStart;

  /**
   * Null when gridPositionX is GRID_NONE.
   */
  private ScaleBase gridLayer;
  private ColorMap colorMap;
}
