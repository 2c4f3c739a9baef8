package com.xj.anylogic.tests.analysis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.DataUpdater;
import com.xj.anylogic.engine.analysis.StatisticsContinuous;

/**
 * A model as generated code builds it: an event at times 0, 1, 2, ... sets {@code value} to the
 * next of {@link #VALUES} and adds it to a time-weighted statistics. The presentation (shape 0)
 * groups a bar chart (shape 1) of a data item and a time plot (shape 2) of a data set, both taking
 * the value through their update.
 */
public final class ChartModel {

	/**
	 * Indexed by the rounded event time, so a run may cover times 0 to 7 only.
	 */
	static final double[] VALUES = { 2, 4, 4, 0, 6, 1, 3, 5 };

	private ChartModel() {
	}

	public static final class Root extends ActiveObject {
		private static final long serialVersionUID = 1L;

		/**
		 * Read by both the data item and the data set when they update.
		 */
		public double value;
		public final StatisticsContinuous statistics = new StatisticsContinuous();
		final EventTimeout tick = new EventTimeout(this);
		final DataItem item = new DataItem() {
			private static final long serialVersionUID = 1L;

			@Override
			public void update() {
				// The item takes the current value on each update, not the value at any event.
				setValue(value);
			}
		};
		final DataSet history = new DataSet(100, new DataUpdater() {
			private static final long serialVersionUID = 1L;

			@Override
			public double getDataXValue() {
				// Each point's x is the model time at which the update runs.
				return time();
			}

			@Override
			public void update(DataSet data) {
				// Adds one point per update, so the data set grows by one at each update.
				data.add(value);
			}
		});

		public Root(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			tick.start();
		}

		@Override
		public int getModeOf(EventTimeout event) {
			return EVENT_TIMEOUT_MODE_CYCLIC;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout event) {
			return 1;
		}

		@Override
		public void executeActionOf(EventTimeout event) {
			// Rounded because model time is a double, so a time just below an integer still
			// selects that integer's value.
			value = VALUES[(int) Math.round(time())];
			statistics.add(value, time());
		}

		@Override
		public int getShapeType(int index) {
			// Shape 1 is the bar chart, shape 2 the time plot, and every other index, shape 0
			// included, a group.
			return index == 1 ? SHAPE_CHART_BAR : index == 2 ? SHAPE_CHART_TIME_PLOT : SHAPE_GROUP;
		}

		@Override
		public int[] getShapeGroupContent(int index) {
			// Only group 0 has content: the two charts.
			return index == 0 ? new int[] { 1, 2 } : super.getShapeGroupContent(index);
		}

		@Override
		public double getShapeX(int index, int replica) {
			// The time plot sits beside the bar chart, both 300 x 200.
			return index == 2 ? 300 : 0;
		}

		@Override
		public double getShapeY(int index, int replica) {
			return 0;
		}

		@Override
		public double getShapeWidth(int index, int replica) {
			return 300;
		}

		@Override
		public double getShapeHeight(int index, int replica) {
			return 200;
		}

		@Override
		public Color getShapeFillColor(int index, int replica) {
			return Color.WHITE;
		}

		@Override
		public Chart.Properties getShapeChartProperties(int index, int replica) {
			Chart.Properties properties = new Chart.Properties();
			properties.picWidth = 240;
			properties.picHeight = 120;
			// No legend, so each chart's area shows only its plot and scales.
			properties.legendPos = Chart.NONE;
			return properties;
		}

		@Override
		public ArrayList<DataItem> getShapeChartDataItems(int index, int replica) {
			// A new list on each call. Both charts are handed the same item and data set objects.
			return new ArrayList<>(List.of(item));
		}

		@Override
		public ArrayList<DataSet> getShapeChartDataSets(int index, int replica) {
			return new ArrayList<>(List.of(history));
		}

		@Override
		public ArrayList<String> getShapeChartDataTitles(int index, int replica) {
			return new ArrayList<>(List.of("value"));
		}

		@Override
		public ArrayList<Color> getShapeChartDataColors(int index, int replica) {
			return new ArrayList<>(List.of(Color.RED));
		}

		@Override
		public ArrayList<Chart2DPlot.Appearance> getShapeChartDataPlotOptions(int index, int replica) {
			// Blue steps for the time plot, which the frame test looks for; the bar chart's item
			// is red.
			return new ArrayList<>(List.of(new Chart2DPlot.Appearance(Color.BLUE, true, Chart.INTERPOLATION_STEP, 2f, Chart.POINT_NONE)));
		}
	}

	public static final class Experiment extends ExperimentSimulation<Root> {
		private static final long serialVersionUID = 1L;

		@Override
		public Root createRoot(Engine engine) {
			return new Root(engine);
		}

		@Override
		public void setupRootParameters(Root root, boolean forceLoadSnapshotValue) {
		}

		@Override
		public int getShapeType(int index) {
			return SHAPE_GROUP;
		}
	}
}
