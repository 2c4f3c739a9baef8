/*
 * Base for charts that show one value per item, keeping three parallel lists, dataItems, titles
 * and colors, in which index i of each describes the same item. Constructors take the lists from
 * arguments or from the owner, and initItems checks that they match and builds one legend entry
 * per item. addDataItem and detachItem keep the lists in step, and drawLegendItem paints each
 * entry's color swatch.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart1D extends Chart {
    private static final long serialVersionUID = 4316363062680510302L;

    /**
     * initItems makes the inherited items list this same list, so a change through either is seen
     * by both.
     */
    protected List<DataItem> dataItems;
    protected List<Color> colors;

    @Override
    public String copyToClipboard() {
        StringBuilder sb = new StringBuilder();

        // One line per item: the title, a tab, then the item's string form.
        for (int i = 0; i < dataItems.size(); i++) {
            sb.append(titles.get(i)).append('\t').append(dataItems.get(i)).append(EngineHelpers.lineSeparator);
        }

        String result = sb.toString();
        Utilities.copyToClipboard(result);
        return result;
    }

    public Chart1D(Presentable owner, boolean clickable, int left, int top, int width, int height,
                   Color fillColor, Color lineColor,
                   int picOffsetX, int picOffsetY, int picWidth, int picHeight,
                   Color picBgColor, Color picBrdColor, Color legendTextColor,
                   int legendSize, int legendPos,
                   List<DataItem> dataItems, List<String> titles, List<Color> colors) {

        super(owner, clickable, left, top, width, height, fillColor, lineColor,
                picOffsetX, picOffsetY, picWidth, picHeight, picBgColor, picBrdColor, legendTextColor,
                legendSize,
                legendPos,
                titles);

        // Without data items the colors argument is ignored and both lists start empty; given
        // lists are stored as they are, so the caller still shares them.
        if (dataItems == null) {
            this.dataItems = new ArrayList<>();
            this.colors = new ArrayList<>();
        } else {
            this.dataItems = dataItems;
            this.colors = colors;
        }

        initItems();
    }

    public Chart1D(Presentable owner, int xIndex, int yIndex) {
        super(owner, xIndex, yIndex);
        // The lists come from the owner for the given indices and are checked in initItems.
        this.dataItems = owner.getShapeChartDataItems(xIndex, yIndex);
        this.colors = owner.getShapeChartDataColors(xIndex, yIndex);

        initItems();
    }

    public void addDataItem(DataItem dataItem, String name, Color color) {
        // All three lists grow together so each index keeps describing the same item.
        dataItems.add(dataItem);
        titles.add(name);
        colors.add(color);

        String value = Utilities.format(dataItem.getValue() != 0 ? dataItem.getValue() : 100.001);
        // The 100% suffix is added for Chart1DSum charts that show a legend, or for the percent
        // scale.
        addLegendItem(name + ": " + value + (((this instanceof Chart1DSum && properties.legendPos != NONE)
                || properties.scaleTypeX == SCALE_100_PERCENT) ? " (100.0%)" : ""));
    }

    public void addDataItem(DataItem dataItem) {
        addDataItem(dataItem, Messages.defaultDataItemTitle, UtilitiesColor.royalBlue);
    }

    @Override
    protected int detachItem(ChartItem item) {
        int result = super.detachItem(item);

        if (result >= 0) {
            // super.detachItem returns the removed index, negative if none, so colors drops the
            // entry at the same position.
            colors.remove(result);
        }

        return result;
    }

    public Color getColor(int i) {
        return colors.get(i);
    }

    private void initItems() {
        for (DataItem dataItem : dataItems) {
            if (dataItem == null)
                throw new RuntimeException(Messages.nullDataItem);
        }

        // Each list must have exactly one entry per item, otherwise construction fails.
        if (colors.size() != dataItems.size() || titles.size() != dataItems.size()) {
            throw new RuntimeException(Messages.listSizesMismatch);
        }

        items = dataItems;

        for (int i = 0; i < dataItems.size(); i++) {
            super.addLegendItem(titles.get(i) + ": " + Utilities.format(dataItems.get(i).getValue()));
        }
    }

    @Override
    protected final void drawLegendItem(Graphics2D g, int i) {
        // A 12 by 7 swatch in the item's color, drawn at offset (5, 7) within the legend entry.
        g.setColor(colors.get(i));
        g.fillRect(5, 7, 12, 7);
    }
}
