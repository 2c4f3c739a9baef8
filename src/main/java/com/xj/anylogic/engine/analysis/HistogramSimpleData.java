package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;

/**
 * Histogram data with fixed lower and upper bounds.
 * Values below the lower or above the upper bound are counted separately.
 */
public class HistogramSimpleData extends HistogramData {
	private static final long serialVersionUID = 7264565415984050893L;

	private static final String pdfOutsideLowLabel = "\"PDF Outside Low\";";  //$NON-NLS-1$
	private static final String pdfOutsideHighLabel = "\"PDF Outside High\";";  //$NON-NLS-1$

	/** Min and max boundaries of the value range. */
	private double min, max;

	/** Counts of values outside of the range. */
	private int outsideLowCount = 0, outsideHighCount = 0;
	private int cumulativeStart = 0;
	private int cumulativeTotal = 0;


	public HistogramSimpleData(final int numberOfIntervals, final double min, final double max,
		final boolean cdfEnabled,
		final boolean percentilesEnabled, final double percentLow, final double percentHigh)
	{
		this(numberOfIntervals, min, max, cdfEnabled, percentilesEnabled, percentLow, percentHigh, null);
	}

	public HistogramSimpleData(final int numberOfIntervals,
		final double min, final double max,
		final boolean cdfEnabled,
		final boolean percentilesEnabled, final double percentLow, final double percentHigh,
		final DataUpdater updater)
	{
		super(numberOfIntervals, cdfEnabled, percentilesEnabled, percentLow, percentHigh, updater);

		if( min >= max ) throw new RuntimeException(Messages.invalidRange);
		// Example: 10 intervals over [0, 5) give width 0.5.
		intervalWidth = (max - min) / numberOfIntervals;
		this.min = min;
		this.max = max;
	}

/**
 * Changes min and max boundary because the range of data is known
 * @param min lower bound
 * @param max upper bound
 */
	public synchronized void setMinMax(final double min, final double max) {
		// Reset first: counts binned under the old bounds would be meaningless under the new ones.
		this.reset();
		this.min = min;
		this.max = max;
		intervalWidth = (max - min) / numberOfIntervals;
	}

/**
 * Resets all internal counters to prepare for a new analysis.
 */
	@Override
	public synchronized void reset()
	{
		super.reset();
		outsideLowCount = 0;
		outsideHighCount = 0;
		cumulativeStart = 0;
		cumulativeTotal = 0;
	}

/**
 * Adds next value from series.
 */
	@Override
	public synchronized void add(final double x)
	{
		int cellHits = 0;

		// Out-of-range values count toward statistics, so they affect the PDF denominator, but not
		// toward maxIntervalCount.
		if( x < min ) {
			++outsideLowCount;
		} else if( max <= x ) {
			++outsideHighCount;
		} else {
			// min <= x < max here, but rounding can still give the interval count, so the index is
			// capped at the last interval.
			int i = Math.min((int) ((x - min)/intervalWidth), intervalCounts.length - 1);
			++intervalCounts[i];
			cellHits = intervalCounts[i];
		}

		if( cellHits > maxIntervalCount )
			maxIntervalCount = cellHits;

		statistics.add(x);

		// With CDF disabled, cumulative counts and percentile indexes are left stale.
		if(cdfEnabled) {
			this.recomputeCumulative();
		}

		++version;
	}

	private void recomputeCumulative() {
		int intervals = intervalCounts.length;
		double count = statistics.count();

		// -2 and intervals + 1 mean "not reached yet"; -1 means the percentile lies below the range
		lowPercentIndex = -2;
		highPercentIndex = intervals + 1;

		cumulativeStart = outsideLowCount;
		if( percentilesEnabled ) {
			// Checks whether the below-range share alone already reaches a percentile; if so the
			// index is -1.
			double low = cumulativeStart / count;
			if( percentLow > 0 && low >= percentLow )
				lowPercentIndex = -1;
			if( percentHigh > 0 && low >= 1 - percentHigh )
				highPercentIndex = -1;
		}

		for( int i = 0; i < intervals; ++i ) {
			int previousCumulative = (i == 0) ? cumulativeStart : cumulativeCounts[i-1];
			cumulativeCounts[i] = previousCumulative + intervalCounts[i];
			if( percentilesEnabled ) {
				double value = cumulativeCounts[i] / count;
				if( lowPercentIndex == -2 &&
						percentLow > 0 && value >= percentLow )
					lowPercentIndex = i;
				// Each index takes the first interval where the running share crosses its
				// threshold; later intervals leave it unchanged.
				if( highPercentIndex == intervals + 1 &&
						percentHigh > 0 && value >= 1 - percentHigh )
					highPercentIndex = i;
			}
		}

		// Checks whether a percentile is reached only once the above-range count is included; if
		// so the index is the interval count.
		cumulativeTotal = cumulativeCounts[intervals - 1] + outsideHighCount;

		if( percentilesEnabled ) {
			double high = cumulativeTotal / count;
			if( lowPercentIndex == -2 &&
					percentLow > 0 && high >= percentLow )
				lowPercentIndex = intervals;
			if( highPercentIndex == intervals + 1 &&
					percentHigh > 0 && high >= 1 - percentHigh )
				highPercentIndex = intervals;
		}
	}

/**
 * Returns PDF for Out of range values below lower bound.
 */
	public double getPDFOutsideLow() {
		if( statistics.count() == 0 )
			return 0;
		return ((double) outsideLowCount) / statistics.count();
	}

/**
 * Returns PDF for Out of range values above upper bound.
 */
	public double getPDFOutsideHigh() {
		if( statistics.count() == 0 )
			return 0;
		return ((double) outsideHighCount) / statistics.count();
	}

	@Override
	public double getXMin() {
		return this.min;
	}

	@Override
	public double getXMax() {
		return this.max;
	}

	@Override
	protected final void writeExtra(final SnapshotWriter stream) {
		stream.write(pdfOutsideLowLabel);
		stream.writeLine(outsideLowCount);
		stream.write(pdfOutsideHighLabel);
		stream.writeLine(outsideHighCount);
	}

	@Override
	protected final String describe(final LineSource reader) {
		try {
			String typeLabel = SnapshotFileIO.parseTextField("\"Values Range\";", reader.readLine()); //$NON-NLS-1$
			if (!"Fixed".equalsIgnoreCase(typeLabel)) { //$NON-NLS-1$
				throw new Exception(Messages.rangeTypeMismatch);
			}
			int numberFromFile = SnapshotFileIO.parseIntField("\"Number Of Intervals\";", reader.readLine()); //$NON-NLS-1$
			// The saved interval count must match this instance, since the arrays are final and
			// sized at construction.
			if (numberFromFile != this.numberOfIntervals) {
				throw new Exception(Messages.intervalCountMismatch);
			}
			this.reset();
			String percentilesEnableFlag = SnapshotFileIO.parseTextField("\"Percentiles\";", reader.readLine()); //$NON-NLS-1$
			this.percentilesEnabled = "Enabled".equalsIgnoreCase(percentilesEnableFlag); //$NON-NLS-1$
			if (percentilesEnabled) {
				this.percentLow = SnapshotFileIO.parseDoubleField("\"Low Percent\";", reader.readLine()); //$NON-NLS-1$
				this.percentHigh = SnapshotFileIO.parseDoubleField("\"High Percent\";", reader.readLine()); //$NON-NLS-1$
			}

			this.outsideLowCount = SnapshotFileIO.parseIntField(pdfOutsideLowLabel, reader.readLine());
			this.outsideHighCount = SnapshotFileIO.parseIntField(pdfOutsideHighLabel, reader.readLine());
			// The statistics reader may return the next line or null; null means the header is
			// still to be read.
			String line = statistics.describe(reader);
			if (line == null) {
				line = reader.readLine();
			}

			//the statistics reader may already have returned the header line
			if ("\"From\";\"To\";\"PDF(hits)\";\"CDF(cum hits)\"".equals(line)) { //$NON-NLS-1$
				cdfEnabled = true;
			} else if ("\"From\";\"To\";\"PDF(hits)\"".equals(line)) { //$NON-NLS-1$
				cdfEnabled = false;
			} else {
				throw new Exception(String.format(Messages.unexpectedHeader, line));
			}

			int firstTime = 1;

			String nextIntervalTo = null;

			for (int i = startIndex(); i < startIndex() + endIndex(); i++) {
				line = reader.readLine();
				if (line == null) {
					throw SnapshotFileIO.unexpectedEndOfData();
				}

				// An empty line means fewer intervals were saved than expected; reading stops and
				// the rest stay zero.
				if (line.length() == 0) {
					Utilities.traceln(Messages.missingIntervals);
					break;
				}

				//fields: interval from; to; counts; cumulative counts (optional)

				int semicolonPos = line.indexOf(';');
				if (semicolonPos < 0) {
					throw new Exception(this.formatHeader());
				}

				int nextSemicolonPos = line.indexOf(';', semicolonPos + 1);
				if (nextSemicolonPos < 0) {
					throw new Exception(this.formatHeader());
				}

				nextIntervalTo = line.substring(semicolonPos + 1, nextSemicolonPos);

				// min and interval width come from the first row's bounds; later rows only supply
				// counts and the last upper bound.
				if (firstTime == 1) {
					firstTime = 0;
					min = SnapshotFileIO.parseDouble(line.substring(0, semicolonPos));
					intervalWidth = SnapshotFileIO.parseDouble(nextIntervalTo) - min;
				}

				int posCumulative;
				if (cdfEnabled) {
					posCumulative = line.indexOf(";", nextSemicolonPos + 1); //$NON-NLS-1$
					if (posCumulative < 0) {
						throw new Exception(this.formatHeader());
					}
				} else {
					posCumulative = line.length();
				}

				// The saved cumulative field is not parsed; it is rebuilt from the counts below.
				int counts = Integer.parseInt(line.substring(nextSemicolonPos + 1, posCumulative));
				intervalCounts[i] = counts;
				if (counts > maxIntervalCount) {
					maxIntervalCount = counts;
				}
			}
			// With no rows read, max falls back to min.
			max = nextIntervalTo != null ? SnapshotFileIO.parseDouble(nextIntervalTo) : min;

			// If the loop stopped on an empty line, that line was the terminator; otherwise one
			// more line is read to consume it or return it.
			if (line.length() > 0) {
				// All rows were read: the width is computed from the range as the constructor
				// does, since the difference of the first row's bounds may be off in the last bit.
				intervalWidth = (max - min) / numberOfIntervals;
				line = reader.readLine();
				if (line == null) {
					throw SnapshotFileIO.unexpectedEndOfData();
				}
				if (line.length() == 0) {
					line = null;
				}
			} else {
				line = null;
			}

			if (cdfEnabled) {
				recomputeCumulative();
			}

			++version;
			return line;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
