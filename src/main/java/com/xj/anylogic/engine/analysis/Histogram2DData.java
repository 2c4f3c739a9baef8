/*
 * Builds a two-dimensional histogram: x is split into xIntervals columns, and each column counts y
 * values in yIntervals cells, plus separate counts below yMin and at or above yMax. add maps a
 * point to its column and cell, raises that column's maximum and total, then rebuilds only that
 * column's cumulative counts. The PDF and CDF getters divide by the column total. applyState
 * writes the envelopes, the x headers, then rows from the above-range counts down through the
 * cells to the below-range counts, and describe reads that layout back after a reset. Every
 * mutator increments the inherited version counter.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Data model for a 2D histogram chart.
 */
public class Histogram2DData extends ChartItem {
	private static final long serialVersionUID = -788586858355134292L;

	/**
	 * Written by applyState as the last line of each snapshot block, after the below-range row.
	 */
	private static final String closingLine = new PackedString(new long[] {2152653032586120000L}).toString();

/** Envelope levels. Values should be specified in ascending order. The default is [0.4, 0.6, 0.8]. */
	double[] envelopes = {0.4, 0.6, 0.8};

	/**
	 * Fixed at construction; every array below is sized from these two counts.
	 */
	private final int xIntervals, yIntervals;
	private final double xMin, xMax;
	private final double yMin, yMax;
	/**
	 * Indexed [column of x][cell of y].
	 */
	int cellCounts[][];
	private int outsideLowCounts[];
	private int outsideHighCounts[];

	/**
	 * cumulativeCounts[i][j] is the below-range count of column i plus cells 0..j of that column.
	 */
	int cumulativeCounts[][];
	private int cumulativeActual[];
	/**
	 * After a rebuild, this holds the last cumulative value plus the above-range count, which is
	 * the column total.
	 */
	private int cumulativeTotals[];

	/**
	 * Points per column, including those with y outside the range; this is the denominator of
	 * every PDF and CDF getter.
	 */
	private int columnCounts[];
	/**
	 * Largest single counter in each column, taken over its cells and its below-range and
	 * above-range counters.
	 */
	int maxCounts[];

	private DataUpdater updater;

/**
 * Allocates internal structures for the specified number of intervals.
 */
	public Histogram2DData(final int xIntervals, final double xMin, final double xMax, final int yIntervals,
		final double yMin, final double yMax, final double[] envelopes)
	{
		this(xIntervals, xMin, xMax, yIntervals, yMin, yMax, envelopes,
			null);
	}

/**
 * Allocates internal structures for the specified number of intervals.
 */
	public Histogram2DData(final int xIntervals, final double xMin, final double xMax, final int yIntervals,
		final double yMin, final double yMax, final double[] envelopes, final DataUpdater updater)
	{
		// Equal bounds would make the divisor in add zero, so they are rejected along with
		// reversed bounds.
		if( xMin >= xMax ) throw new RuntimeException(Messages.invalidXRange);
		if( yMin >= yMax ) throw new RuntimeException(Messages.invalidYRange);
		this.xIntervals = xIntervals;
		this.yIntervals = yIntervals;

		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;

/* distribution tables */
		cellCounts = new int[xIntervals][yIntervals];
		cumulativeCounts = new int[xIntervals][yIntervals];

/* per-column counters */
		maxCounts = new int[xIntervals];
		outsideLowCounts = new int[xIntervals];
		outsideHighCounts = new int[xIntervals];

		cumulativeActual = new int[xIntervals];
		cumulativeTotals = new int[xIntervals];
		columnCounts = new int[xIntervals];

		if (envelopes != null)
			setEnvelopes(envelopes);

		// A null updater falls back to the shared DataUpdater.INSTANCE, so update() always has a
		// target.
		this.updater = (updater != null) ? updater : DataUpdater.INSTANCE;
	}

	/**
	 * Detaches a custom updater; later update() calls go to the shared default.
	 */
	public void destroyUpdater() {
		updater = DataUpdater.INSTANCE;
	}

/**
 * Resets all statistics.
 */
	public synchronized void reset()
	{
		for (int i = 0; i < xIntervals; ++i) {
			Arrays.fill(cellCounts[i], 0);
			Arrays.fill(cumulativeCounts[i], 0);
		}

		Arrays.fill(maxCounts, 0);
		Arrays.fill(outsideLowCounts, 0);
		Arrays.fill(outsideHighCounts, 0);
		Arrays.fill(cumulativeActual, 0);
		Arrays.fill(cumulativeTotals, 0);
		Arrays.fill(columnCounts, 0);

		++version;
	}

/**
 * Adds a new point to the series.
 */
	public synchronized void add(final double x, final double y)
	{
		// Unlike y, an x outside [xMin, xMax) is dropped entirely and counted in no column.
		if( x < xMin || xMax <= x )
			return;
		// Maps x into [0, xIntervals); x < xMax here, but rounding can still give xIntervals, so
		// the index is capped at the last interval. Example: xMin 0, xMax 10, 5 intervals, x 7.3
		// gives 3.
		int i = Math.min((int) (xIntervals * (x - xMin) / (xMax - xMin)), xIntervals - 1);

		// Receives the new value of whichever counter was incremented, so maxCounts is compared
		// against it in all three cases.
		int hits;
		if( y < yMin )
			hits = ++outsideLowCounts[i];
		else if( yMax <= y )
			hits = ++outsideHighCounts[i];
		else {
			// Same mapping and cap for y, only reached when yMin <= y < yMax.
			int j = Math.min((int) (yIntervals * (y - yMin) / (yMax - yMin)), yIntervals - 1);
			hits = ++cellCounts[i][j];
		}
		if( hits > maxCounts[i] )
			maxCounts[i] = hits;
		++columnCounts[i];

/* recompute CDF for column */
		cumulativeActual[i] = outsideLowCounts[i];
		// Only column i is rebuilt, in yIntervals steps. Example: below 2, cells [1,3,0] gives
		// cumulative [3,6,6]; with 1 above, the total is 7, equal to columnCounts[i].
		for( int j = 0; j < yIntervals; ++j ) {
			int previousCumulative = (j == 0) ? cumulativeActual[i] : cumulativeCounts[i][j-1];
			cumulativeCounts[i][j] = previousCumulative + cellCounts[i][j];
		}

		cumulativeTotals[i] = cumulativeCounts[i][yIntervals - 1] + outsideHighCounts[i];

		++version;
	}

/**
 * Adds a new dataset to the series.
 */
	public synchronized void add(final DataSet set)
	{
		// Each point goes through add(x, y); the monitor is reentrant, so the nested synchronized
		// call does not block.
		for( int i = 0; i < set.size(); ++i ) {
			this.add(set.getX(i), set.getY(i));
		}
	}

	@Override
	public void update() {
		updater.update(this);
	}

/**
 * Changes envelope levels.
 * @param values ascending values (each in [0, 1]) denoting envelope levels, must not be empty.
 */
	public void setEnvelopes(final double[] values)
	{
		// Rules: the array is non-empty, the first value is at least 0, each later value is
		// strictly greater than the one before, and none exceeds 1. For example, [0.4, 0.4] is
		// rejected.
		if (values.length == 0) {
			throw new RuntimeException(Messages.emptyEnvelopes);
		}
		for (int k = 0; k < values.length; ++k) {
			if (k == 0 && values[k] < 0 ||
				k > 0 && values[k] <= values[k-1] ||
				values[k] > 1) {
				throw new RuntimeException(Messages.invalidEnvelopeValues); }
		}

		// The caller's array is kept by reference, not copied.
		envelopes = values;
		++version;
	}

	public int getNumberOfXIntervals() {
		return this.xIntervals;
	}

	public int getNumberOfYIntervals() {
		return this.yIntervals;
	}

/**
 * Returns PDF for each of the interval.
 */
	public synchronized double getPDF(final int i, final int j) {
		// An empty column gives 0 instead of dividing by zero; out-of-bounds i or j throws from
		// the array access.
		if( columnCounts[i] == 0 ) return 0;
		return ((double) cellCounts[i][j]) / columnCounts[i];
	}

	public synchronized double getCDF(final int i, final int j) {
		if( columnCounts[i] == 0 ) return 0;
		// Cumulative counts start from the below-range count, so getCDF(i, 0) is at least
		// getPDFOutsideLow(i).
		return ((double) cumulativeCounts[i][j]) / columnCounts[i];
	}

	public double getPDFOutsideLow(final int i) {
		if( columnCounts[i] == 0 ) return 0;
		return ((double) outsideLowCounts[i]) / columnCounts[i];
	}

	public double getPDFOutsideHigh(final int i) {
		if( columnCounts[i] == 0 ) return 0;
		return ((double) outsideHighCounts[i]) / columnCounts[i];
	}

	public int count(final int i) {
		return columnCounts[i];
	}

	public double getXMin() {
		return this.xMin;
	}

	public double getXMax() {
		return this.xMax;
	}

	public double getYMin() {
		return this.yMin;
	}

	public double getYMax() {
		return this.yMax;
	}

	@Override
	public synchronized String toString() {
		// Width of one x column, used to label both header rows.
		final double xInc = (this.getXMax() - this.getXMin()) / this.xIntervals;
		StringBuilder result = new StringBuilder();
		result.append('\t').append(Messages.fromColumnTitle).append('\t');
		for (int i = 0; i < this.xIntervals; ++i) {
			result.append(Utilities.format(this.getXMin() + xInc * i)).append('\t');
		}
		result.append(EngineHelpers.lineSeparator);

		result.append(Messages.fromColumnTitle).append('\t').append(Messages.toColumnTitle).append('\t');
		for (int i = 0; i < this.xIntervals; ++i)
		{
			result.append(Utilities.format(this.getXMin() + xInc * (i + 1))).append('\t');
		}
		result.append(EngineHelpers.lineSeparator);

		double yMax = this.getYMax();
		double yInc = (this.getYMax() - this.getYMin()) / this.yIntervals;

		// Rows run from the top y cell down, each labelled with its lower and upper bound. For
		// example, with yMin 0, yMax 10 and 2 intervals, the rows are 5..10 and then 0..5.
		for (int j = this.yIntervals - 1; j >= 0; --j) {
			double previousYMax = yMax;
			yMax = this.getYMin() + yInc * j;
			result.append(Utilities.format(yMax)).append('\t');
			result.append(Utilities.format(previousYMax)).append('\t');

			for (int i = 0; i < this.xIntervals; ++i) {
				result.append(cellCounts[i][j]).append('\t');
			}
			result.append(EngineHelpers.lineSeparator);
		}

		return result.toString();
	}

	@Override
	protected final void applyState(final SnapshotWriter stream, final boolean binary) {
		{
			//write down all parameters
			stream.write("\"Envelopes\";"); //$NON-NLS-1$
			for (int i = 0; i < envelopes.length; i++) {
				stream.write(SnapshotFileIO.formatDouble(envelopes[i]));
				if (i + 1 < envelopes.length) {
					stream.write(';');
				}
			}
			stream.newLine();
		}

		{
			// Row layout must match what describe reads: the envelopes line, two x header lines,
			// the above-range row, the cells from top to bottom, then the below-range row.
			final double xInc = (this.getXMax() - this.getXMin()) / this.xIntervals;
			stream.write(";\"From\""); //$NON-NLS-1$
			for (int i = 0; i < this.xIntervals; ++i) {
				stream.write(';');
				stream.write(SnapshotFileIO.formatDouble(this.getXMin() + xInc * i));
			}
			stream.newLine();

			stream.write("\"From\";\"To\""); //$NON-NLS-1$
			for (int i = 0; i < this.xIntervals; ++i)
			{
				stream.write(';');
				stream.write(SnapshotFileIO.formatDouble(this.getXMin() + xInc * (i + 1)));
			}
			stream.newLine();

			double yMax = this.getYMax();
			stream.write(SnapshotFileIO.formatDouble(yMax));
			stream.write(";");
			// The above-range row is labelled from yMax to positive infinity.
			stream.write(SnapshotFileIO.formatDouble(Double.POSITIVE_INFINITY));
			for (int i = 0; i < xIntervals; ++i)
			{
				stream.write(';');
				stream.write(outsideHighCounts[i]);
			}
			stream.newLine();

			double yInc = (this.getYMax() - this.getYMin()) / this.yIntervals;
			for (int j = this.yIntervals - 1; j >= 0; --j) {
				double previousYMax = yMax;
				yMax = this.getYMin() + yInc * j;
				stream.write(SnapshotFileIO.formatDouble(yMax));
				stream.write(';');
				stream.write(SnapshotFileIO.formatDouble(previousYMax));

				for (int i = 0; i < this.xIntervals; ++i) {
					stream.write(';');
					stream.write(cellCounts[i][j]);
				}
				stream.newLine();
			}

			// After the loop, the local yMax has reached yMin + yInc * 0, so this row is labelled
			// from negative infinity to yMin.
			stream.write(SnapshotFileIO.formatDouble(Double.NEGATIVE_INFINITY));
			stream.write(";");
			stream.write(SnapshotFileIO.formatDouble(yMax));
			for (int i = 0; i < xIntervals; ++i)
			{
				stream.write(';');
				stream.write(outsideLowCounts[i]);
			}
			stream.newLine();

			stream.writeLine(closingLine);
		}
	}

	@Override
	protected final String describe(final LineSource reader) {
		try{
			String line = reader.readLine();
			if (line == null){
				throw SnapshotFileIO.unexpectedEndOfData();
			}

			final String prefix = "\"Envelopes\";"; //$NON-NLS-1$
			if (!line.startsWith(prefix)) {
				throw new Exception(Messages.envelopesExpected);
			}

			// Reset comes after the first-line check and before parsing, because readRow and
			// readCellRow add into columnCounts and compare against maxCounts.
			this.reset();

			Pattern splitPattern = Pattern.compile("\\s*\\;\\s*"); //$NON-NLS-1$

			{
				// Only the text after the prefix is split, so each token is a single envelope
				// value.
				String[] tokens = splitPattern.split(line.substring(prefix.length()));
				double[] envelopesRead = new double[tokens.length];

				for (int i = 0; i < tokens.length; i++) {
					envelopesRead[i] = SnapshotFileIO.parseDouble(tokens[i]);
				}

				//setEnvelopes validates the values read
				this.setEnvelopes(envelopesRead);
			}

			line = reader.readLine();
			if (line == null){
				throw SnapshotFileIO.unexpectedEndOfData();
			}
			String firstLinePrefix = ";\"From\""; //$NON-NLS-1$
			// The header lines are only prefix-checked; their bounds are not parsed, and the
			// configured intervals stay in force.
			if (!line.startsWith(firstLinePrefix)) {
				throw new Exception(Messages.intervalsHeaderExpected);
			}

			line = reader.readLine();
			if (line == null){
				throw SnapshotFileIO.unexpectedEndOfData();
			}
			String secondLinePrefix = "\"From\";\"To\""; //$NON-NLS-1$
			if (!line.startsWith(secondLinePrefix)) {
				throw new Exception(Messages.intervalsHeaderExpected);
			}

			//read line upper state
			this.readRow(reader, this.outsideHighCounts, splitPattern);

			for (int j = this.yIntervals - 1; j >= 0; --j) {
				this.readCellRow(reader, this.cellCounts, j, splitPattern);
			}

			//read line below state
			this.readRow(reader, this.outsideLowCounts, splitPattern);

			// Rebuilds every column's cumulative arrays the same way add does, since only raw
			// counts were read.
			for (int i = 0; i < cellCounts.length; i++) {
				cumulativeActual[i] = outsideLowCounts[i];
				for (int j = 0; j < this.yIntervals; ++j) {
					int previousCumulative = (j == 0) ? cumulativeActual[i] : cumulativeCounts[i][j-1];
					cumulativeCounts[i][j] = previousCumulative + cellCounts[i][j];
				}
				cumulativeTotals[i] = cumulativeCounts[i][yIntervals - 1] + outsideHighCounts[i];
			}

			++version;

			// Consumes the line after the block and returns it, or null when that line is empty.
			line = reader.readLine();
			if (line == null){
				throw SnapshotFileIO.unexpectedEndOfData();
			}

			return line.length() > 0 ? line : null;
		}
		catch (Throwable th) {
			// Checked exceptions escape unchanged through this method's unchecked signature.
			throw rethrow(th);
		}
	}

	/**
	 * Tokens 0 and 1 are the range labels, so a row needs at least the column count plus 2 fields;
	 * extra tokens are ignored, and a non-integer count throws NumberFormatException.
	 */
	private void readRow(final LineSource reader, final int[] counts, final Pattern splitPattern) throws Exception {
		String line = reader.readLine();
		if (line == null){
			throw SnapshotFileIO.unexpectedEndOfData();
		}

		String[] tokens = splitPattern.split(line);

		if (tokens.length < counts.length + 2) {
			throw new Exception(String.format(Messages.tooFewFields,
					counts.length + 2
			));
		}

		for (int index = 0; index < counts.length; index++) //skip the two range fields
		{
			int cellCount = Integer.parseInt(tokens[index + 2]);
			counts[index] = cellCount;
			if (cellCount > this.maxCounts[index]) {
				this.maxCounts[index] = cellCount;
			}
			this.columnCounts[index] += cellCount;
		}
	}

	/**
	 * counts.length is the outer dimension (xIntervals), so each token fills column index at y
	 * cell j.
	 */
	private void readCellRow(final LineSource reader, final int[][] counts, final int j, final Pattern splitPattern) throws Exception {
		String line = reader.readLine();
		if (line == null){
			throw SnapshotFileIO.unexpectedEndOfData();
		}

		String[] tokens = splitPattern.split(line);

		if (tokens.length < counts.length + 2) {
			throw new Exception(String.format(Messages.tooFewFields,
					counts.length + 2
			));
		}

		for (int index = 0; index < counts.length; index++) //skip the two range fields
		{
			int cellCount = Integer.parseInt(tokens[index + 2]);
			counts[index][j] = cellCount;
			if (cellCount > this.maxCounts[index]) {
				this.maxCounts[index] = cellCount;
			}
			this.columnCounts[index] += cellCount;
		}
	}

	/**
	 * Because of erasure, the cast to T is not checked, so the original Throwable is thrown
	 * without wrapping; the RuntimeException return type lets callers write "throw rethrow(th)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
