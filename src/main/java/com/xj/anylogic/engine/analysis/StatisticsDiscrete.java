package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;

/**
 * Creates a summary of a data sample.
 */
public class StatisticsDiscrete extends com.xj.anylogic.engine.internal.support.FormatterBase
    implements java.io.Serializable
{

  private static final long serialVersionUID = 952432677804061163L;

  /**
   * Creates a <code>StatisticsDiscrete</code> without an updater.
   */
  public StatisticsDiscrete()
  {
    this(null);
  }

  /**
   * Creates a <code>StatisticsDiscrete<code> with the given updater.
   * <code>updater<code> may be <code>null</code>, in which case DataUpdater.INSTANCE is used.
   */
  public StatisticsDiscrete(DataUpdater updater)
  {
    // A null updater is replaced by DataUpdater.INSTANCE, so update() never dereferences null.
    this.updater = updater != null ? updater : DataUpdater.INSTANCE;
    reset();
  }

  /**
   * Sets the updater to DataUpdater.INSTANCE.
   */
  public void destroyUpdater()
  {
    updater = DataUpdater.INSTANCE;
  }

  /**
   * Returns the number of values passed to add().
   */
  public int count()
  {
    return sampleCount;
  }

  /**
   * Returns the smallest value passed to add().
   */
  public double min()
  {
    return minimum;
  }

  /**
   * Returns the largest value passed to add().
   */
  public double max()
  {
    return maximum;
  }

  /**
   * Returns the average of the values passed to add().
   */
  public synchronized double mean()
  {
    // With no samples, mean is 0 while min and max stay at +/-infinity.
    if (sampleCount == 0)
    {
      return 0.0;
    }
    return sum / sampleCount;
  }

  /**
   * Returns the variance of the values passed to add().
   */
  public synchronized double variance()
  {
    if (sampleCount < 2)
    {
      return 0.0;
    }
    double mean = mean();
    // This is the sample variance with an n - 1 divisor. For values 1 and 3: sum = 4, sumOfSquares
    // = 10, mean = 2, so (10 / 2 - 4) * 2 / 1 = 2. The clamp removes small negative results from
    // rounding.
    return Math.max(0.0, (sumOfSquares / sampleCount - mean * mean) * sampleCount / (sampleCount - 1));
  }

  /**
   * Returns the square root of the variance of the values passed to add().
   */
  public double deviation()
  {
    return Math.sqrt(variance());
  }

  /**
   * Returns the half-width of the 95% confidence interval of the values passed to add().
   */
  public synchronized double meanConfidence()
  {
    if (sampleCount < 2)
    {
      return Double.POSITIVE_INFINITY;
    }
    // This normal-distribution value is used only when the degrees of freedom exceed the last
    // table row (100).
    double tOmega = 1.96;
    double sn = deviation() / Math.sqrt(sampleCount);
    for (int i = 0; i < tTable.length; ++i)
    {
      // The first row with degrees of freedom >= n - 1 is taken. Degrees of freedom absent from
      // the table use the next larger row; for example, 17 uses 18 -> 2.103. With n = 5, t =
      // 2.776.
      if (tTable[i][0] >= sampleCount - 1)
      {
        return tTable[i][1] * sn;
      }
    }
    return tOmega * sn;
  }

  /**
   * Returns the sum of the values passed to add().
   */
  public double sum()
  {
    return sum;
  }

  /**
   * Clears all the data passed to {@link #add}.
   */
  public synchronized void reset()
  {
    sampleCount = 0;
    minimum = Double.POSITIVE_INFINITY;
    maximum = Double.NEGATIVE_INFINITY;
    sum = 0.0;
    sumOfSquares = 0.0;
  }

  /**
   * Add value
   */
  public synchronized void add(double value)
  {
    ++sampleCount;
    sum += value;
    sumOfSquares += value * value;
    if (value < minimum)
    {
      minimum = value;
    }
    if (value > maximum)
    {
      maximum = value;
    }
  }

  /**
   * Passes this object to the updater.
   */
  public void update()
  {
    updater.update(this);
  }

  /**
   * Returns the entire statistics in a text form.
   */
  @Override
  public synchronized String toString()
  {
    final StringBuilder ret = new StringBuilder(100);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.countText).append('\t').append(
        Utilities.format(count())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.meanText).append('\t').append(Utilities.format(
        mean())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.minText).append('\t').append(
        Utilities.format(min())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.maxText).append('\t').append(
        Utilities.format(max())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.deviationText).append('\t').append(Utilities.format(
        deviation())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.meanConfidenceText).append('\t').append(Utilities.format(
        meanConfidence())).
        append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    ret.append(com.xj.anylogic.engine.internal.support.Messages.sumText).append('\t').append(Utilities.format(
        sum())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
    return ret.toString();
  }

  /**
   * Writes the statistics as labelled values.
   */
  @Override
  protected final void applyState(
      com.xj.anylogic.engine.internal.support.SnapshotWriter writer,
      boolean finish)
  {
    // describe() reads these lines back in this order. sumOfSquares is not written and is rebuilt
    // from the deviation.
    writer.writeLabel("\"Count\";");
    writer.writeValue(count());
    writer.writeLabel("\"Mean\";");
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        mean()));
    writer.writeLabel(minLabel);
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        min()));
    writer.writeLabel(maxLabel);
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        max()));
    writer.writeLabel(deviationLabel);
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        deviation()));
    writer.writeLabel("\"Mean confidence\";");
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        meanConfidence()));
    writer.writeLabel(sumLabel);
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        sum()));
    if (finish)
    {
      writer.endRecord();
    }
  }

  /**
   * Restores the statistics written by {@link #applyState}; returns the next non-empty line, or null.
   */
  @Override
  protected final String describe(com.xj.anylogic.engine.internal.support.LineSource reader)
  {
    final int sampleCount = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseIntField("\"Count\";",
        reader.readLine());
    // Count is parsed before reset() and stored after it, because reset() zeroes sampleCount.
    reset();
    this.sampleCount = sampleCount;
    // the mean line is skipped
    reader.readLine();
    minimum = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(minLabel,
        reader.readLine());
    maximum = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(maxLabel,
        reader.readLine());
    final double deviation = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(
        deviationLabel, reader.readLine());
    // the mean confidence line is skipped
    reader.readLine();
    sum = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(sumLabel, reader.readLine());
    if (this.sampleCount == 0)
    {
      sumOfSquares = 0.0;
    }
    else
    {
      if (this.sampleCount == 1)
      {
        // With a single sample, that value equals sum, so its square is sum * sum.
        sumOfSquares = sum * sum;
      }
      else
      {
        double variance = deviation * deviation;
        // mean() relies on sum and sampleCount, both restored above, so this must stay after the
        // sum is read.
        final double meanValue = mean();
        // This inverts variance(): sumOfSquares / n = variance * (n - 1) / n + mean^2. For 1 and
        // 3: (2 * 1 / 2 + 4) * 2 = 10.
        variance = (variance * (this.sampleCount - 1) / this.sampleCount + meanValue * meanValue) * this.sampleCount;
        sumOfSquares = variance;
      }
    }
    // A blank line and the end of input both give null.
    String ret = reader.readLine();
    if (ret == null || ret.length() == 0)
    {
      ret = null;
    }
    return ret;
  }

  private static final String sumLabel = "\"Sum\";";
  private static final String deviationLabel = "\"Deviation\";";
  private static final String maxLabel = "\"Max\";";
  private static final String minLabel = "\"Min\";";

  private int sampleCount;
  private double minimum;
  private double maximum;
  private double sum;
  private double sumOfSquares;
  // two-sided 95% Student's t values by degrees of freedom
  private static final double tTable[][] = {
  {1., 12.706},
  {2., 4.303},
  {3., 3.182},
  {4., 2.776},
  {5., 2.571},
  {6., 2.447},
  {7., 2.365},
  {8., 2.306},
  {9., 2.262},
  {10., 2.228},
  {11., 2.201},
  {12., 2.179},
  {13., 2.160},
  {14., 2.145},
  {15., 2.131},
  {16., 2.12},
  {18., 2.103},
  {20., 2.086},
  {25., 2.060},
  {30., 2.042},
  {35., 2.030},
  {40., 2.021},
  {45., 2.014},
  {50., 2.008},
  {60., 2.000},
  {70., 1.995},
  {80., 1.990},
  {90., 1.987},
  {100., 1.984}};
  private DataUpdater updater;
}
