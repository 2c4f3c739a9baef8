package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;

/**
 * Histogram data with an automatically adjusted lower bound and
 * interval width.
 * <p>
 * The lower bound is chosen so that the first added value lies in
 * the middle of the intervals. When a value falls outside the
 * current range, the bins are shifted and, if needed, collapsed,
 * which increases the width of the intervals. {@link #reset()}
 * restores the initial interval width.
 *
 * @see HistogramData
 */
public class HistogramSmartData extends HistogramData {
	// Serialization.
	private static final long serialVersionUID = 2312395612428666557L;

	/* Fixed members. */
	private final static String LOWER_BOUND_HEADER = "\"Lower Bound\";";

	/* Fixed members. */
	private final double initialIntervalWidth; /* Interval width to be used by reset(). */

	/* Editable members. */
	private double lowerBound; /* Minimal acceptable value. */

	private int firstBin = 0; /* First active bin. */
	private int binCount = 0; /* Number of active bins. */

	public HistogramSmartData(
			int pNumberOfIntervals,
			double pInitialIntervalWidth,
			boolean pPercentilesEnabled,
			boolean pCdfEnabled,
			double pPercentLow,
			double pPercentHigh) {
		this(pNumberOfIntervals, pInitialIntervalWidth,
				pPercentilesEnabled, pCdfEnabled, pPercentLow, pPercentHigh, null);
	}

	public HistogramSmartData(
			int pNumberOfIntervals,
			double pInitialIntervalWidth,
			boolean pPercentilesEnabled,
			boolean pCdfEnabled,
			double pPercentLow, /* Low percent. */
			double pPercentHigh, /* High percent. */
			DataUpdater pUpdater) {
		super(pNumberOfIntervals, pCdfEnabled, pPercentilesEnabled, pPercentLow, pPercentHigh, pUpdater);

		initialIntervalWidth = pInitialIntervalWidth;
		intervalWidth = pInitialIntervalWidth;
	}

	@Override
	public synchronized void reset() {
		super.reset();

		intervalWidth = initialIntervalWidth;
		firstBin = 0;
		binCount = 0; // No active bins after reset().
	}

	@Override
	public synchronized void add(double pValue) {
		int size = intervalCounts.length;
		int bin;
		double max; // Maximum bound of the last bin.
		double length; // Length of the x-axis interval.

		// Adjust lower bound.
		if (statistics.count() == 0) {
			// The first value fixes the bin grid so that it lands near the middle bin. For
			// example, value 7, width 2 and 10 bins give floor(3.5) - 5 = -2, so the lower bound
			// is -4, the range is [-4, 16) and 7 goes to bin 5.
			lowerBound = (Math.floor(pValue / intervalWidth) - size / 2) * intervalWidth;
		}
		else if (pValue - lowerBound > (double)Integer.MAX_VALUE * intervalWidth) {
			// Keeps the bin index below, computed as (pValue - lowerBound) / intervalWidth, within
			// int range, so the cast cannot overflow.
			throw new RuntimeException(String.format(Messages.VALUE_TOO_FAR_FROM_LOWER_BOUND, pValue));
		}

		max = lowerBound + size * intervalWidth;
		// Width of the whole range covered by the array, equal to size * intervalWidth.
		length = max - lowerBound;
		// Compute bin index for 'pValue'. Note that round toward zero doesn't work.
		bin = (int)Math.floor((pValue - lowerBound) / intervalWidth); // No cast error as long as (pValue - lowerBound) < (double) Integer.MAX_VALUE * intervalWidth.
		if (bin >= size || pValue >= max) {
			// Moves the bin of the smallest recorded value to index 0, freeing room on the right.
			// lowerBound moves by the same amount, so bin edges keep their absolute positions.
			shiftBinsLeft((int)((statistics.min() - lowerBound) / intervalWidth)); // Give space for the new entry.
			if (pValue >= lowerBound + size * intervalWidth) { // If the new bin index still doesn't belong to the allowed range...
				// Number of current bins merged into each new bin so that pValue fits. For
				// example, lowerBound 0, width 1, 10 bins and value 25 give ceil(2.5) = 3, so the
				// new range is [0, 30).
				int count = (int)Math.ceil((pValue - lowerBound) / length);

				/* If 'pValue' lies exactly on the right bound of one of the collapsed bins, then rounding of (pValue - lowerBound) / length
				can lead to 'count' being one point low. */
				if (pValue >= lowerBound + size * intervalWidth * count) {
					// For value 20 the ceil gives exactly 2, but the range [0, 20) excludes its
					// upper edge, so one more merge is needed.
					++count;
				}

				collapseBins(count);
			}
		}
		else if (bin < 0) {
			// The highest occupied bin index; the bins above it are free, so the shift right below
			// is zero only when the last bin is occupied.
			int maxBin = (int)((statistics.max() - lowerBound) / intervalWidth);

			// Give space for the new entry.
			shiftBinsRight(size - 1 - maxBin);
			/* If the new bin index still doesn't belong to the allowed range but is already valid for collapsed bins... */
			if (bin + size - 1 - maxBin < 0) {
				// Mirror of the right-hand case. The count is measured from the upper edge, which
				// stays fixed while bins collapse backward.
				int count = (int)Math.ceil((lowerBound + length - pValue) / length);

				/* If 'pValue' lies exactly on the left bound of one of the collapsed bins, then rounding of (lowerBound + length - pValue) / length
				can lead to 'count' being one point low. */
				if (pValue < lowerBound - size * intervalWidth * (count - 1)) {
					++count;
				}

				// Collapses toward the last bin and moves lowerBound down, so the upper edge of
				// the range is unchanged.
				collapseBinsBackward(count);
			}
		}
		/* It is LEGAL for 'pValue' to match exactly one of the lower bounds of the bins. 'pValue' == 'max'
		is possible only due to the rounding errors but still should be added to the last bin. */
		if (bin == intervalCounts.length - 1 && pValue >= lowerBound + size * intervalWidth) {
			System.err.println("HistogramSmartData.add(): ival == pdf.length - 1 && val >= (low + n * intervalWidth)");
		}
		// At this point, 'bin' is already valid.
		bin = (int)((pValue - lowerBound) / intervalWidth);
		++intervalCounts[bin];
		if (intervalCounts[bin] > maxIntervalCount) {
			maxIntervalCount = intervalCounts[bin];
		}

		// Update statistics data.
		statistics.add(pValue);
		// firstBin is the bin of the minimum. Counting runs at least to the last array bin. For
		// example, with 10 bins, min in bin 2 and max in bin 5, binCount is 9 - 2 + 1 = 8.
		firstBin = (int)((statistics.min() - lowerBound) / intervalWidth);
		binCount =
				Math.max(size - 1, (int)((statistics.max() - lowerBound) / intervalWidth))
				+ 1 - firstBin;
		if (cdfEnabled) {
			// Must follow the firstBin and binCount update, because computeCumulative only walks
			// the active bins.
			computeCumulative();
		}

		++version;
	}

	/* 'firstBin' and 'binCount' must be already up-to-date. */
	private void computeCumulative() {
		int n = intervalCounts.length;
		double dataCount = statistics.count(); // Hits total for this histogram.

		// -1 and n mean that no bin has reached the percent yet.
		lowPercentIndex = -1;
		highPercentIndex = n;
		// Bins outside the active range keep their old cumulative values.
		for (int i = firstBin; i < firstBin + binCount; ++i) {
			if (i == firstBin) { // No previous cumulative count for this bin.
				cumulativeCounts[i] = intervalCounts[i];
			}
			else {
				cumulativeCounts[i] = cumulativeCounts[i - 1] + intervalCounts[i];
			}

			if (percentilesEnabled) {
				double percentage = cumulativeCounts[i] / dataCount; // 0 <= percent <= 1;

				// Update percentile indices.
				if (lowPercentIndex == -1 && percentLow > 0 && percentage >= percentLow) {
					lowPercentIndex = i;
				}
				if (highPercentIndex == n && percentHigh > 0 && percentage >= 1 - percentHigh) {
					highPercentIndex = i;
				}
			}
		}
	}

	public double getIntervalWidth() {
		return intervalWidth;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	@Override
	public double getXMin() {
		return lowerBound + firstBin * intervalWidth;
	}

	@Override
	public double getXMax() {
		return lowerBound + (firstBin + binCount) * intervalWidth;
	}

	@Override
	protected final int startIndex() {
		return firstBin;
	}

	@Override
	protected final int endIndex() {
		return binCount;
	}

	/**
	 * Writes the initial interval width and the lower bound.
	 * @param pWriter destination for written data.
	 */
	@Override
	protected final void writeExtra(final SnapshotWriter pWriter) {
		pWriter.writeKey("\"Initial Interval Width\";");
		pWriter.writeValue(SnapshotFileIO.formatDouble(initialIntervalWidth));

		pWriter.writeKey(LOWER_BOUND_HEADER);
		pWriter.writeValue(SnapshotFileIO.formatDouble(lowerBound));
	}

	/**
	 * Reads smart histogram data. It is assumed that the current number of intervals
	 * and initial interval width match the values read.
	 * @param pSource source for written data.
	 * @return the next read string, or null.
	 */
	@Override
	protected final String describe(final LineSource pSource) {
		try {
			int numberFromFile;
			double dLine;
			String sLine;

			sLine = pSource.readLine();
			String valuesRange = SnapshotFileIO.parseTextField("\"Values Range\";", sLine);
			if (!"Automatically detected".equalsIgnoreCase(valuesRange)) {
				throw new Exception(String.format(Messages.UNSUPPORTED_VALUES_RANGE, "Automatically detected"));
			}
			sLine = pSource.readLine();
			numberFromFile = SnapshotFileIO.parseIntField("\"Number Of Intervals\";", sLine);
			if (numberFromFile != numberOfIntervals) {
				throw new Exception(Messages.NUMBER_OF_INTERVALS_MISMATCH);
			}
			// Destructive actions begin here.
			reset(); // Reset data. Doesn't change 'numberOfIntervals'.

			// Percentiles.
			sLine = pSource.readLine();
			String percentilesState = SnapshotFileIO.parseTextField("\"Percentiles\";", sLine);
			percentilesEnabled = "Enabled".equalsIgnoreCase(percentilesState);
			if (percentilesEnabled) {
				sLine = pSource.readLine();
				percentLow = SnapshotFileIO.parseDoubleField("\"Low Percent\";", sLine);
				sLine = pSource.readLine();
				percentHigh = SnapshotFileIO.parseDoubleField("\"High Percent\";", sLine);
			}
			// If 'percentilesEnabled', they are considered to be unchanged after this point.

			// Initial interval width.
			sLine = pSource.readLine();
			dLine = SnapshotFileIO.parseDoubleField("\"Initial Interval Width\";", sLine);
			// Must match exactly, because the bin edges read below are interpreted on this grid.
			if (dLine != initialIntervalWidth) {
				throw new Exception(Messages.INTERVAL_WIDTH_MISMATCH);
			}

			// Lower bound is private in {@link HistogramSmartData}.
			sLine = pSource.readLine();
			lowerBound = SnapshotFileIO.parseDoubleField(LOWER_BOUND_HEADER, sLine);

			// Statistics.
			sLine = statistics.describe(pSource);
			if (sLine == null) {
				sLine = pSource.readLine();
			}
			if ("\"From\";\"To\";\"PDF(hits)\";\"CDF(cum hits)\"".equals(sLine)) {
				cdfEnabled = true;
			}
			else if ("\"From\";\"To\";\"PDF(hits)\"".equals(sLine)) {
				cdfEnabled = false;
			}
			else {
				throw new Exception(String.format(Messages.UNEXPECTED_BINS_HEADER, sLine));
			}

			// Read bins headers and contents.
			int semicolon1, semicolon2; // Indices of the two first semicolons in the string.
			int i;
			boolean firstBinRead = true;

			// Provisional range over all bins; it is replaced as soon as the first bin line gives
			// the real width.
			binCount = numberOfIntervals;
			firstBin = 0;
			for (i = firstBin; i < firstBin + binCount; ++i) {
				// Read one bin.
				sLine = pSource.readLine();
				if (sLine == null) {
					throw SnapshotFileIO.unexpectedEndOfData();
				}
				if (sLine.length() == 0) { // Empty line detected.
					Utilities.traceln(Messages.EMPTY_BIN_LINE);
					if (firstBinRead) { // If no bin was read...
						intervalWidth = initialIntervalWidth;
						firstBin = 0;
						binCount = 0;
					}
					break;
				}

				// Read left edge.
				semicolon1 = sLine.indexOf(';');
				if (semicolon1 < 0) {
					throw new Exception(formatHeader());
				}

				// Read right edge.
				semicolon2 = sLine.indexOf(';', semicolon1 + 1);
				if (semicolon2 < 0) {
					throw new Exception(formatHeader());
				}

				// Compute interval width for the first read bin.
				if (firstBinRead) {
					firstBinRead = false;
					// The width is the To minus From of the first bin line. It can be wider than
					// the initial width if the saved histogram had collapsed.
					intervalWidth =
							SnapshotFileIO.parseDouble(sLine.substring(semicolon1 + 1, semicolon2)) -
							SnapshotFileIO.parseDouble(sLine.substring(0, semicolon1));
					// Limit got transformed, so we need to recompute all 'firstBin', 'binCount' and 'i'.
					firstBin = (int) ((statistics.min() - lowerBound) / intervalWidth);
					binCount = Math.max(numberOfIntervals - 1, (int) ((statistics.max() - lowerBound) / intervalWidth)) + 1 - firstBin;
					// The first bin line is stored at the recomputed firstBin, and the following
					// lines continue from there.
					i = firstBin; // Value of 'i' is taken into account for the first iteration.
				}

				// Read bins count.
				if (cdfEnabled) {
					semicolon1 = sLine.indexOf(";", semicolon2 + 1);
				}
				else {
					semicolon1 = sLine.length();
				}
				if (semicolon1 < 0) {
					throw new Exception(formatHeader());
				}

				// The line format is From;To;PDF, plus ;CDF when CDF columns are present. The
				// count is the third field.
				intervalCounts[i] = Integer.parseInt(sLine.substring(semicolon2 + 1, semicolon1));
				if (intervalCounts[i] > maxIntervalCount) {
					maxIntervalCount = intervalCounts[i];
				}
			}

			/* After the last bin line, read the next line; an empty line
			or an empty line in place of the bins gives null. */
			if (sLine.length() <= 0 || (sLine = pSource.readLine()) == null || sLine.length() == 0) {
				sLine = null; // Drop empty string.
			}

			// Note that interval counts are already filled.
			if (cdfEnabled) {
				computeCumulative();
			}

			++version; // Data changed.

			return sLine;
		}
		catch (Throwable e) {
			// Rethrows checked exceptions unchanged, without wrapping them.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Merges each group of pCount bins from the left into one bin. lowerBound stays fixed and the
	 * width is multiplied by pCount. For example, 10 bins and pCount 3 give groups {0-2}, {3-5},
	 * {6-8} and {9} in bins 0 to 3, and the rest are zeroed.
	 */
	private void collapseBins(final int pCount) {
		/* Collapse bins.
		Here count is the number of original bins that will fit
		into each collapsed bin. Note that it doesn't require any
		bound checks because only integer division is performed.
		*/
		if (pCount == 1) {
			return;
		}

		int increment; // Increment for the current pdf index.
		int sum; // Sum of the 'count' elements.
		int size = intervalCounts.length;
		int i = 0, j;

		for (j = 0; j < size; j += pCount) { // 'j' - current interval counts data index.
			for (sum = 0, increment = j; increment < j + pCount && increment < size; ++increment) {
				sum += intervalCounts[increment];
			}

			// i is never greater than j, so each write goes to a slot that has already been read.
			i = j / pCount;
			intervalCounts[i] = sum;
			if (intervalCounts[i] > maxIntervalCount) {
				maxIntervalCount = intervalCounts[i];
			}
			// 'i' is valid after the break as long as size != 0.
		}

		// Fill the rest of the array with 0 data.
		for (j = i + 1; j < size; ++j) {
			intervalCounts[j] = 0;
		}

		intervalWidth *= pCount;
	}

	/* This method is intended for the values added from the left to the first bin. */
	private void collapseBinsBackward(final int pCount) {
		if (pCount == 1) {
			return;
		}

		int length = intervalCounts.length;
		int i = 0, j, k, sum;

		for (k = length-1; k > -1; k -= pCount) { // 'k' - current interval counts data index.
			for (sum = 0, j = k; j > k - pCount && j > -1; --j) {
				sum += intervalCounts[j];
			}
			// Maps a group's top index to its target slot. For 10 bins and pCount 3, k = 9, 6, 3,
			// 0 map to i = 9, 8, 7, 6.
			i = ((pCount-1) * (length-1) + k) / pCount;

			intervalCounts[i] = sum;
			if (intervalCounts[i] > maxIntervalCount) {
				maxIntervalCount = intervalCounts[i];
			}
		}

		// Fill the rest of the array with 0 data.
		for (k = i-1; k > -1; --k) {
			intervalCounts[k] = 0;
		}
		// The old upper edge is L + 10w. The new lower bound is L - 20w, and with width 3w the
		// upper edge is again L + 10w.
		lowerBound -= length * intervalWidth * (pCount-1);
		intervalWidth *= pCount;
	}

	/**
	 * Drops the pCount lowest bins and pads the top with zeros. pCount is expected to be between 0
	 * and the array length.
	 */
	private void shiftBinsLeft(final int pCount) {
		int length;

		if (pCount == 0) {
			return;
		}

		length = intervalCounts.length;
		// Shift available non-empty bins to the left.
		for (int i = 0; i + pCount < length; ++i) {
			intervalCounts[i] = intervalCounts[i + pCount];
		}
		// Fill the rest of the array with 0 data.
		for (int i = length - pCount; i < length; ++i) {
			intervalCounts[i] = 0;
		}

		// Keeps every remaining count on the same absolute interval.
		lowerBound += pCount * intervalWidth;
	}

	private void shiftBinsRight(final int pCount) {
		int length;
		if (pCount == 0) {
			return;
		}

		length = intervalCounts.length;
		// Shift available non-empty bins to the right.
		for (int i = length-1; i > pCount-1; --i) {
			intervalCounts[i] = intervalCounts[i - pCount];
		}
		// Fill the rest of the array with 0 data.
		for (int i = pCount-1; i > -1; --i) {
			intervalCounts[i] = 0;
		}

		// Keeps every remaining count on the same absolute interval.
		lowerBound -= pCount * intervalWidth;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable pThrown) throws T {
		throw (T) pThrown;
	}
}
