/*
 * Keeps a share-of-total figure for each item of a one-dimensional chart. percentages runs
 * parallel to dataItems, and total holds their sum. Both constructors and addDataItem add one zero
 * share per item, and detachItem removes the share at the detached index. updatePercentages
 * recomputes total and the shares, and rewrites the legend titles when a legend is shown.
 * copyToClipboard exports titles, values and shares as text.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart1DSum extends Chart1D
{
	private static final long serialVersionUID = 779053203586275851L;

	@Override
	public String copyToClipboard()
	{
		// Builds one tab-separated row per item: title, raw value and share. The share comes from
		// percentages as a fraction (0.25, not 25). The text goes on the clipboard and is also
		// returned.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dataItems.size(); i++)
		{
			sb.append(titles.get(i)).append('\t');
			sb.append(dataItems.get(i)).append('\t');
			sb.append(Utilities.format(percentages.get(i).doubleValue())).append(EngineHelpers.lineSeparator);
		}
		String rv = sb.toString();
		Utilities.copyToClipboard(rv);
		return rv;
	}

	protected List<Double> percentages = new ArrayList<Double>();
	protected double total;

	/**
	 * Initializes 1D chart by items
	 */
	public Chart1DSum
	(
		Presentable owner,
		boolean clickable,
		int x,
		int y,
		int width,
		int height,
		Color backgroundColor,
		Color borderColor,
		int marginLeft,
		int marginTop,
		int picWidth,
		int picHeight,
		Color picBgColor,
		Color picBrdColor,
		Color legendTextColor,
		int legendSize,
		int legendPos,
		List<DataItem> dataItems,
		List<String> labels,
		List<Color> colors
	)
	{
		super
		(
				owner,
				clickable,
				x,
				y,
				width,
				height,
				backgroundColor,
				borderColor,
				marginLeft,
				marginTop,
				picWidth,
				picHeight,
				picBgColor,
				picBrdColor,
				legendTextColor,
				legendSize,
				legendPos,
				dataItems,
				labels,
				colors
		);
		initWeights();
	}

	public Chart1DSum(Presentable owner, final int xIndex, final int yIndex)
	{
		super(owner, xIndex, yIndex);
		initWeights();
	}

	/**
	 * Adds item to 1D chart
	 *
	 * @param dataItem   Data item to be added.
	 * @param label      Label which appear in the legend.
	 * @param color  Color of the data item.
	 */
	@Override
	public void addDataItem(DataItem dataItem, String label, Color color)
	{
		super.addDataItem(dataItem, label, color);
		// Keeps percentages the same length as dataItems before refreshIfIdle triggers any redraw.
		percentages.add(0.0);
		refreshIfIdle();
	}

	@Override
	protected final int detachItem(ChartItem item)
	{
		// The base class returns the index it removed; a negative index leaves percentages
		// untouched, otherwise the share at that index goes so the two lists stay aligned.
		int i = super.detachItem(item);

		if (i >= 0)
		{
			percentages.remove(i);
		}

		return i;
	}

	private void initWeights()
	{
		// When a legend is shown, each title gets a placeholder suffix until updatePercentages
		// replaces it.
		for (int i = 0; i < dataItems.size(); i++)
		{
			percentages.add(0.0);
		}
		if (properties.legendPos != NONE)
		{
			for (int i = 0; i < dataItems.size(); i++)
			{
				setLegendTitle(i, getLegendTitle(i) + " (100.0%)");
			}
		}
	}

	protected final void updatePercentages()
	{
		total = 0.0;

		for (int i = 0; i < dataItems.size(); i++)
		{
			double value = dataItems.get(i).getValue();
			// Titles are rebuilt from titles on every call, so suffixes from earlier calls do not
			// pile up.
			if (properties.legendPos != NONE)
			{
				setLegendTitle(i, titles.get(i) + ": " + Utilities.format(value));
			}

			total += value;
		}

		// Shares are fractions of the sum. Values 1 and 3 give total 4 and shares 0.25 and 0.75,
		// shown in the legend as 100 times that. A total of zero or less sets every share to 0 and
		// adds no percent suffix.
		for (int i = 0; i < dataItems.size(); i++)
		{
			if (total > 0)
			{
				percentages.set(i, dataItems.get(i).getValue() / total);
				if (properties.legendPos != NONE)
				{
					setLegendTitle(i, getLegendTitle(i) + " (" + decimalFormat.format(100 * percentages.get(i)) + "%)");
				}
			}
			else
			{
				percentages.set(i, 0.0);
			}
		}
	}
}
