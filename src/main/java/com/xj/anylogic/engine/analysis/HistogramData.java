package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;

import java.util.Arrays;

/**
 * Data model for histogram chart items.
 */
public abstract class HistogramData extends ChartItem
{
	private static String pdfHeader = "\"From\";\"To\";\"PDF(hits)\"";  //$NON-NLS-1$
	private static String pdfCdfHeader = "\"From\";\"To\";\"PDF(hits)\";\"CDF(cum hits)\"";  //$NON-NLS-1$
	private static final long serialVersionUID = -3476562413821055783L;

	/** Whether percentile markers are collected. */
	protected boolean percentilesEnabled = true;
	/** Low percentile as a fraction of data points counted from the bottom, in [0, 1]. The default is 0.1. */
	protected double percentLow = 0.1;
	/** High percentile as a fraction of data points counted from the top, in [0, 1]. The default is 0.1. */
	protected double percentHigh = 0.1;

	/** Whether cumulative counts are collected. */
	protected boolean cdfEnabled = true;

	protected final int numberOfIntervals;
	/** Hits per interval, i.e. the discrete density function. */
	protected final int[] intervalCounts;
	/** Cumulative counters used to build the CDF. */
	protected final int[] cumulativeCounts;

	/** Width of one interval. */
	protected double intervalWidth;

	/**
	 * Set by subclasses when they rebuild cumulative counts; meaning of special values is defined
	 * there.
	 */
	protected int lowPercentIndex = 0;
	protected int highPercentIndex = 0;
	protected int maxIntervalCount = 0;

/**
 * Statistics of all added values.
 */
	protected final StatisticsDiscrete statistics = new StatisticsDiscrete();

	private DataUpdater updater;


/**
 * Resets all statistics.
 */
	public synchronized void reset()
	{
		java.util.Arrays.fill(intervalCounts, 0);
		java.util.Arrays.fill(cumulativeCounts, 0);

		lowPercentIndex = 0;
		highPercentIndex = 0;

		maxIntervalCount = 0;
		statistics.reset();
		++version;
	}

/**
 * Counts a new value to the data series.
 */
	abstract public void add(double x);

	@Override
	public void update() {
		updater.update(this);
	}

/**
 * Returns PDF for interval [x, x+intervalWidth) of given index.
 */
	public synchronized double getPDF(final int i)
	{
		// The denominator is the total of all added values, outside-range ones included.
		if( statistics.count() == 0 ) return 0;
		return ((double) intervalCounts[i]) / statistics.count();
	}

/**
 * Returns the maximum of PDF values.
 */
	public synchronized double getMaxPDF()
	{
		if( statistics.count() == 0 ) return 0;
		return (double) maxIntervalCount / statistics.count();
	}

/**
 * Returns CDF at given interval: sum of PDFs of that and previous intervals.
 */
	public synchronized double getCDF(final int i)
	{
		if( statistics.count() == 0 ) return 0;
		return ((double) cumulativeCounts[i]) / statistics.count();
	}

/**
 * Returns statistics: count, min, max, mean, standard deviation.
 */
	public StatisticsDiscrete getStatistics() {
		return this.statistics;
	}

	public int count() {
		return this.statistics.count();
	}

	public double mean() {
		return this.statistics.mean();
	}

	public double min() {
		return this.statistics.min();
	}

	public double max() {
		return this.statistics.max();
	}

	public double deviation() { return this.statistics.deviation(); }

	public double meanConfidence() { return this.statistics.meanConfidence(); }

/**
 * Returns the number of bars in histogram.
 */
	public int getNumberOfIntervals()
	{
		return this.numberOfIntervals;
	}

/**
 * Enable or disable output of CDF.
 */
	public void setCDFEnabled(final boolean value) {
		cdfEnabled = value;
		++version;
	}

	public boolean isCDFEnabled() {
		return cdfEnabled;
	}

/**
 * Enable or disable percentile markers collection.
 */
	public void setPercentilesEnabled(final boolean flag) {
		percentilesEnabled = flag;
		++version;
	}

/**
 * Returns true if percentile low and high markers are collected.
 */
	public boolean arePercentilesEnabled() {
		return percentilesEnabled;
	}

/**
 * Changes percentile parameters -
 *  help to determine what is considered range.
 * @param low the low percentile (for instance 0.05) or zero to ignore.
 * @param high the fraction of points above the high percentile (for instance 0.05) or zero to ignore.
 */
	public void setPercents(final double low, final double high)
	{
		// Checked only when assertions are enabled; otherwise any pair is accepted.
		assert low <= 1 - high;
		this.percentLow = low;
		this.percentHigh = high;
		++version;
	}

	public double getPercentLow() {
		return percentLow;
	}

	public double getPercentHigh() {
		return percentHigh;
	}

	abstract public double getXMin();

	abstract public double getXMax();

	@Override
	synchronized public String toString()
	{
		StringBuilder result = new StringBuilder(statistics.toString());
		result.append(Messages.fromColumnTitle).append('\t').append(Messages.toColumnTitle).append('\t').append(Messages.pdfColumnTitle);
		if (cdfEnabled) {
			result.append('\t').append(Messages.cdfColumnTitle);
		}
		result.append(EngineHelpers.lineSeparator);
		int start = startIndex();
		// endIndex returns a count, so the end is start plus that count.
		int end = start + endIndex();
		int i = start, m = 1;
		double value = this.getXMin();
		while( i < end ) {
			result.append(Utilities.format(value)).append('\t');
			// Each bound is computed from xMin and a multiplier rather than by repeated addition,
			// so rounding error does not build up across intervals.
			value = this.getXMin() + m * intervalWidth;
			result.append(Utilities.format(value)).append('\t');
			result.append(Utilities.format(intervalCounts[i]));

			if (cdfEnabled) {
				result.append('\t').append(Utilities.format(cumulativeCounts[i]));
			}
			result.append(EngineHelpers.lineSeparator);
			++i;
			++m;
		}
		return result.toString();
	}


///// Methods working with stream saving-loading of histogram statistics

	int startIndex()
	{
		return 0;
	}

	int endIndex() {
		return this.numberOfIntervals;
	}

	protected HistogramData(final int numberOfIntervals, final boolean cdfEnabled, final boolean percentilesEnabled,
		final double percentLow, final double percentHigh, final DataUpdater updater)
	{
		this.numberOfIntervals = numberOfIntervals;

		this.cdfEnabled = cdfEnabled;
		this.percentilesEnabled = percentilesEnabled;

		this.percentLow = percentLow;
		this.percentHigh = percentHigh;

		intervalCounts = new int[numberOfIntervals];
		cumulativeCounts = new int[numberOfIntervals];

		this.updater = (updater != null) ? updater : DataUpdater.INSTANCE;
	}

	public void destroyUpdater() {
		updater = DataUpdater.INSTANCE;
	}

	@Override
	protected final void applyState(final SnapshotWriter stream, final boolean binary) {
		stream.write("\"Values Range\";"); //$NON-NLS-1$
		// The subclass type decides the range label, and readers check it on load.
		stream.writeLine(quote(this instanceof HistogramSmartData ? "Automatically detected" : "Fixed")); //$NON-NLS-1$ //$NON-NLS-2$
		stream.write("\"Number Of Intervals\";"); //$NON-NLS-1$
		stream.writeLine(numberOfIntervals);

		// percentiles
		stream.write("\"Percentiles\";"); //$NON-NLS-1$
		stream.writeLine(quote(percentilesEnabled ? "Enabled" : "Disabled")); //$NON-NLS-1$ //$NON-NLS-2$
		if (percentilesEnabled) {
			stream.write("\"Low Percent\";"); //$NON-NLS-1$
			stream.writeLine(SnapshotFileIO.formatDouble(percentLow));
			stream.write("\"High Percent\";"); //$NON-NLS-1$
			stream.writeLine(SnapshotFileIO.formatDouble(percentHigh));
		}

		writeExtra(stream);
		statistics.applyState(stream, false);
		// The header line tells a reader whether each row has a fourth, cumulative field.
		stream.writeLine(cdfEnabled ? pdfCdfHeader : pdfHeader);

		int left = startIndex();
		int right = left + endIndex();
		int i = left;
		int step = 1;

		double intervalStart = this.getXMin();
		while (i < right) {
			stream.write(SnapshotFileIO.formatDouble(intervalStart));
			stream.write(';');
			intervalStart = this.getXMin() + step * intervalWidth;
			stream.write(SnapshotFileIO.formatDouble(intervalStart));
			stream.write(';');
			stream.write(SnapshotFileIO.formatDouble(intervalCounts[i]));

			if (cdfEnabled) {
				stream.write(';');
				stream.write(SnapshotFileIO.formatDouble(cumulativeCounts[i]));
			}

			stream.newLine();

			++i;
			++step;
		}
		// An empty line ends the interval table; readers rely on it.
		stream.newLine();
	}

	abstract protected void writeExtra(final SnapshotWriter stream);

	protected final String formatHeader() {
		// Three fields per row without CDF, four with it.
		return String.format(Messages.wrongFieldCount,
				cdfEnabled ? 4 : 3
		);
	}
}
