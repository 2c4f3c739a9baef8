/*
 * Holds one finite number for a chart. Each change is counted in version, and the value is saved
 * and restored as a single snapshot line.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;

public class DataItem extends ChartItem {
  private static final long serialVersionUID = 3218494690348778002L;

  private double value = 0;

  public void setValue(double value) {
    // NaN and both infinities are rejected; loading a snapshot with such a value throws too, since
    // describe goes through setValue.
    if (Double.isNaN(value) || value == Double.NEGATIVE_INFINITY || value == Double.POSITIVE_INFINITY)
      throw new RuntimeException(String.format(Messages.invalidValueFormat, value));
    this.value = value;
    ++version;
  }

  public final double getValue() {
    return value;
  }

  @Override
  public String toString() {
    return Utilities.format(value);
  }

  @Override
  public void update() {}

  @Override
  protected final void applyState(SnapshotWriter writer, boolean full) {
    // The value is written alone on one line, the form describe reads back.
    writer.writeLine(SnapshotFileIO.formatDouble(value));
  }

  @Override
  protected final String describe(LineSource reader) {
    setValue(SnapshotFileIO.parseDouble(reader.readLine()));
    return null;
  }

}
