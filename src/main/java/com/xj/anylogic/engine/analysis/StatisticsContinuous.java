package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;

/**
 * Creates a summary of continuous values.
 */
public class StatisticsContinuous extends com.xj.anylogic.engine.internal.support.FormatterBase
    implements java.io.Serializable
{

  private static final long serialVersionUID = 226695909222961877L;

  /**
   * Creates a <code>StatisticsContinuous</code> without an updater.
   */
  public StatisticsContinuous()
  {
    this(null);
  }

  /**
   * Creates a <code>StatisticsContinuous</code>.
   * <code>updater<code> may be <code>null</code>.
   */
  public StatisticsContinuous(DataUpdater updater)
  {
    // A null updater is replaced by DataUpdater.INSTANCE, so update() never dereferences null.
    this.updater = updater != null ? updater : DataUpdater.INSTANCE;
    // reset() leaves lastValue, lastTime and startTime as they are. The first add() after it sets
    // both times, so a stale lastValue is multiplied by a zero interval and adds nothing.
    reset();
  }

  public void destroyUpdater()
  {
    updater = DataUpdater.INSTANCE;
  }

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
   * Returns the time-weighted average of the values passed to add() up to the last time-step passed to add().
   */
  public synchronized double mean()
  {
    // Evaluated at lastTime, the last value has held for zero time, so only the completed
    // intervals count.
    return mean(lastTime);
  }

  /**
   * Returns the time-weighted average of the values passed to add() up to the time-step passed to this method.
   */
  public synchronized double mean(double time)
  {
    // Each value is treated as holding from its add() time until the next add(), or until time for
    // the last one. For example, add(2, 0) then add(4, 10) gives integralBase = 20, and mean(20) =
    // (20 + 4 * 10) / 20 = 3.
    if (sampleCount == 0)
    {
      return 0.0;
    }
    // time may not precede the last add() time. Equal times are accepted.
    checkTime(time);
    // A zero elapsed time would divide by zero, so the current value is the mean of an instant.
    if (time == startTime)
    {
      return lastValue;
    }
    return (integralBase + lastValue * (time - lastTime)) / (time - startTime);
  }

  /**
   * Returns the time-weighted variance of the values passed to add() up to the last time-step passed to add().
   */
  public synchronized double variance()
  {
    return variance(lastTime);
  }

  /**
   * Returns the time-weighted variance of the values passed to add() up to the time-step passed to this method.
   */
  public synchronized double variance(double time)
  {
    if (sampleCount == 0)
    {
      return 0.0;
    }
    // Same rule as mean(time): times before the last add() throw.
    checkTime(time);
    if (time == startTime)
    {
      return 0.0;
    }
    final double meanValue = mean(time);
    // This is E[x^2] - mean^2 over the elapsed time. For the example in mean(time),
    // squaredIntegral = 40, so (40 + 16 * 10) / 20 - 9 = 1. The clamp stops rounding from giving a
    // small negative variance, which would make deviation() NaN.
    return Math.max(0.0, (squaredIntegral + lastValue * lastValue * (time - lastTime)) / (time - startTime) - meanValue * meanValue);
  }

  /**
   * Returns the standard deviation (square root of the time-weighted variance) of the values
   * passed to add() up to the last time-step passed to add().
   */
  public synchronized double deviation()
  {
    return deviation(lastTime);
  }

  /**
   * Returns the standard deviation (square root of the time-weighted variance) of the values
   * passed to add() up to the time-step passed to this method.
   */
  public double deviation(double time)
  {
    return Math.sqrt(variance(time));
  }

  /**
   * Returns the half-width of the 95% confidence interval of the values passed to add() up to the last time-step passed to add().
   */
  public synchronized double meanConfidence()
  {
    return meanConfidence(lastTime);
  }

  /**
   * Returns the half-width of the 95% confidence interval of the values passed to add() up to the time-step passed to this method.
   */
  public synchronized double meanConfidence(double time)
  {
    // Infinity marks "no interval yet": when there are no samples, no elapsed time, or a single
    // sample.
    if (sampleCount == 0)
    {
      return Double.POSITIVE_INFINITY;
    }
    checkTime(time);
    if (time == startTime)
    {
      return Double.POSITIVE_INFINITY;
    }
    if (sampleCount < 2)
    {
      return Double.POSITIVE_INFINITY;
    }
    // The deviation is divided by the square root of the elapsed time, not of the sample count.
    return 1.96 * deviation(time) / Math.sqrt(time - startTime);
  }

  /**
   * Returns the time-weighted integral of the values passed to add() up to the last time-step passed to add().
   */
  public synchronized double integral()
  {
    return integral(lastTime);
  }

  /**
   * Returns the time-weighted integral of the values passed to add() up to the time-step passed to this method.
   */
  public synchronized double integral(double time)
  {
    if (sampleCount == 0)
    {
      return 0.0;
    }
    checkTime(time);
    // No division happens here, so time == startTime needs no special case and gives integralBase.
    return integralBase + lastValue * (time - lastTime);
  }

  public synchronized void reset()
  {
    sampleCount = 0;
    minimum = Double.POSITIVE_INFINITY;
    maximum = Double.NEGATIVE_INFINITY;
    integralBase = 0.0;
    squaredIntegral = 0.0;
  }

  /**
   * Values must be added in non-decreasing time order; an earlier time throws from checkTime().
   */
  public synchronized void add(double value, double time)
  {
    if (sampleCount == 0)
    {
      this.startTime = time;
      // Setting lastTime = time makes the first interval zero long.
      lastTime = time;
    }
    else
    {
      checkTime(time);
    }
    ++sampleCount;

    // This closes the interval of the previous value, so it must run before lastValue is
    // overwritten. squaredIntegral gains dt * v^2 from the same delta.
    final double delta = (time - lastTime) * lastValue;
    integralBase += delta;
    squaredIntegral += delta * lastValue;
    lastTime = time;
    lastValue = value;

    // min and max stay at +/-infinity until the first add().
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
    ret.append(com.xj.anylogic.engine.internal.support.Messages.integralText).append('\t').append(Utilities.format(
        integral())).append(com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator);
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
    // describe() reads these lines back in exactly this order. A change here must be mirrored
    // there.
    writer.writeLabel("\"Count\";");
    writer.writeValue(count());
    writer.writeLabel(meanLabel);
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
    writer.writeLabel("\"Integral\";");
    writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(
        integral()));
    // The time and last-value lines exist only for a non-empty sample, and describe() reads them
    // under the same condition.
    if (sampleCount > 0)
    {
      writer.writeLabel(StatisticsContinuous.startTimeLabel);
      writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(startTime));
      writer.writeLabel(StatisticsContinuous.lastTimeLabel);
      writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(lastTime));
      writer.writeLabel(StatisticsContinuous.lastValueLabel);
      writer.writeValue(com.xj.anylogic.engine.internal.support.SnapshotFileIO.formatDouble(lastValue));
    }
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
    // Count is parsed before reset() and stored after it, because reset() zeroes sampleCount.
    final int sampleCount = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseIntField("\"Count\";",
        reader.readLine());
    reset();
    this.sampleCount = sampleCount;
    final double mean = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(StatisticsContinuous.meanLabel,
        reader.readLine());
    minimum = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(StatisticsContinuous.minLabel,
        reader.readLine());
    maximum = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(StatisticsContinuous.maxLabel,
        reader.readLine());
    final double deviation = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(
        StatisticsContinuous.deviationLabel, reader.readLine());
    // the mean confidence line is skipped
    reader.readLine();
    integralBase = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField("\"Integral\";",
        reader.readLine());
    if (this.sampleCount > 0)
    {
      startTime = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(
          StatisticsContinuous.startTimeLabel,
          reader.readLine());
      lastTime = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(
          StatisticsContinuous.lastTimeLabel,
          reader.readLine());
      lastValue = com.xj.anylogic.engine.internal.support.SnapshotFileIO.parseDoubleField(
          StatisticsContinuous.lastValueLabel,
          reader.readLine());
      if (startTime == lastTime)
      {
        squaredIntegral = 0.0;
      }
      else
      {
        // This inverts variance() at lastTime, where the open-interval term is zero:
        // squaredIntegral / T = variance + mean^2, with T = lastTime - startTime. The deviation
        // and mean read from the record are used, so the rebuilt value carries their formatting
        // precision.
        squaredIntegral = (deviation * deviation + mean * mean) * (lastTime - startTime);
      }
    }
    else
    {
      startTime = 0.0;
      lastTime = 0.0;
      lastValue = 0.0;
      squaredIntegral = 0.0;
    }
    // A blank line and the end of input both give null.
    String ret = reader.readLine();
    if (ret == null || ret.length() == 0)
    {
      ret = null;
    }
    return ret;
  }

  private void checkTime(double time)
  {
    if (time < lastTime)
    {
      throw new RuntimeException(String.format(com.xj.anylogic.engine.internal.support.Messages.timeOrderErrorFormat,
          Utilities.format(time),
          Utilities.format(lastTime)));
    }
  }

  private static final String meanLabel = "\"Mean\";";
  private static final String maxLabel = "\"Max\";";
  private static final String minLabel = "\"Min\";";
  private static final String deviationLabel = "\"Deviation\";";
  private static final String startTimeLabel = "\"Start Time\";";
  private static final String lastTimeLabel = "\"Last Time\";";
  private static final String lastValueLabel = "\"Last Value\";";

  private int sampleCount;
  private double minimum;
  private double maximum;
  private double lastValue;
  private double lastTime;
  private double startTime;
  private double integralBase;
  private double squaredIntegral;

  private DataUpdater updater;
}
