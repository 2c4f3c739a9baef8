/*
 * Holds the data sets of a two-variable chart and turns them into a tab-separated text table.
 * Constructors take the sets from the arguments or from the owner. initDataSets then checks them
 * against the titles, makes items the same list and adds one legend entry per set. buildTable
 * walks all sets together in increasing x, like a merge, filling gaps between a set's points by
 * linear interpolation.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for graphical charts with two variables: argument (independent variable) and value (dependent variable).
 *
 */
public abstract class Chart2D extends Chart
{
	private static final long serialVersionUID = -7470567390314284417L;

	/**
	 * Table formed of the data data this chart
	 *
	 * @return Table formed of the data data this chart
	 */
	protected final String buildTable()
	{
		StringBuilder rv = new StringBuilder();
		rv.append('\t');
		for (String legend : titles)
		{
			rv.append(legend).append('\t');
		}
		rv.append(EngineHelpers.lineSeparator);

		// indices[k] is the last point of set k already written to the table; -1 means none yet.
		int[] indices = new int[dataSets.size()];
		Arrays.fill(indices, -1); // keep current indices in datasets

		double x = Double.POSITIVE_INFINITY;
		int w = 0;
		final int N = 1000;
		// Each pass writes one row, at most N rows in all; a pass that finds no unread point in
		// any set ends the loop.
		while (w < N)
		{
			// find data set with the leftmost index
			boolean flag = false;
			for (int k = 0; k < dataSets.size(); k++)
			{
				DataSet ds = dataSets.get(k);
				// Picks the smallest next x among sets that still have unread points; flag keeps
				// the x left from the previous pass out of the comparison.
				if (ds.size() > 0 && indices[k] + 1 < ds.size() && (!flag || ds.getX(indices[k] + 1) < x))
				{
					x = ds.getX(indices[k] + 1);
					flag = true;
				}
			}

			if (flag)
			{
				// increase leftmost indices
				for (int k = 0; k < dataSets.size(); k++)
				{
					DataSet ds = dataSets.get(k);
					// Every set whose next x equals the chosen x advances, so equal x values in
					// several sets share one row.
					if (indices[k] + 1 < ds.size() && ds.getX(indices[k] + 1) == x)
					{
						indices[k]++;
					}
				}

				// output current table line
				rv.append(Utilities.format(x)).append('\t');
				for (int k = 0; k < dataSets.size(); k++)
				{
					DataSet ds = dataSets.get(k);
					int i = indices[k];
					if (i < 0)
					{
						rv.append('\t');
					}
					else if (ds.getX(i) == x)
					{
						rv.append(Utilities.format(ds.getY(i))).append('\t');
					}
					else if (i < ds.size() - 1)
					{
						// With points (0, 0) and (2, 4) and x = 1, dy / dx = 2 and the cell is 0 +
						// 1 * 2 = 2. Before a set's first point or after its last, the cell stays
						// empty.
						double dx, dy;

						dx = ds.getX(i + 1) - ds.getX(i);
						dy = ds.getY(i + 1) - ds.getY(i);
						rv.append(
								Utilities.format(
										ds.getY(i) +
												(x - ds.getX(i)) * dy / dx
								)
						).append('\t');
					}
					else
					{
						rv.append('\t');
					}
				}
				rv.append(EngineHelpers.lineSeparator);
			}
			else
			{
				break;
			}
			w++;
		}

		// Reaching the row limit appends a note that the table was cut short.
		if (w >= N)
		{
			rv.append(Messages.tableTruncated).append(EngineHelpers.lineSeparator);
		}

		return rv.toString();
	}

	protected List<DataSet> dataSets;

	/**
	 * Initializes 2D chart based data {@link DataSet}
	 */

	public Chart2D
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
		int scaleTypeY,
		double minimumY,
		double maximumY,
		int gridPositionX,
		int gridPositionY,
		Color gridLineColor,
		Color gridTextColor,
		List<DataSet> dataSets,
		List<String> labels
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
				labels
		);
		properties.scaleTypeY = scaleTypeY;
		properties.minimumY = minimumY;
		properties.maximumY = maximumY;
		properties.gridPositionX = gridPositionX;
		properties.gridPositionY = gridPositionY;
		properties.gridLineColor = gridLineColor;
		properties.gridTextColor = gridTextColor;

		// A null list becomes an empty one, so data sets can still be added later.
		if (dataSets == null)
		{
			this.dataSets = new ArrayList<DataSet>();
		}
		else
		{
			this.dataSets = dataSets;
		}
		initDataSets();
	}

	public Chart2D(Presentable owner, final int xIndex, final int yIndex)
	{
		super(owner, xIndex, yIndex);
		dataSets = owner.getShapeChartDataSets(xIndex, yIndex);
		initDataSets();
	}

	protected void addDataSet(DataSet dataSet, String label)
	{
		// Keeps dataSets, titles and legend entries the same length; no redraw is requested here.
		dataSets.add(dataSet);
		titles.add(label);
		addLegendItem(label);
	}

	private void initDataSets()
	{
		for (DataSet dataSet : dataSets)
		{
			if (dataSet == null)
			{
				throw new RuntimeException(Messages.nullDataSet);
			}
		}

		if (titles.size() != dataSets.size())
		{
			throw new RuntimeException(Messages.labelCountMismatch);
		}

		// Shares the same list as items, so removals through the base class act on dataSets
		// as well.
		items = dataSets;

		for (int i = 0; i < dataSets.size(); i++)
		{
			addLegendItem(titles.get(i));
		}
	}
}
