/*
 * Stores the latest points of an x-y series in a fixed-size ring buffer, dropping the oldest once
 * full, and keeps running x and y bounds. head is the newest cell and wrapped marks a full buffer;
 * together they give size and the oldest cell. getX and getY therefore index from oldest to
 * newest. Each mutator is synchronized and bumps version. Points can also be copied from another
 * set or a table function, and saved to or read from a semicolon-separated snapshot.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;

public class DataSet extends ChartItem {
  private static final long serialVersionUID = 879409527620309777L;

  private int capacity;
  private boolean allowDuplicateX = true;
  private boolean allowDuplicateY = true;
  private double[] xs;
  private double[] ys;
  /**
   * head is -1 when empty; wrapped turns true once all cells are used and stays so until reset or
   * setCapacity.
   */
  private int head;
  private boolean wrapped;
  private double xMin;
  private double xMax;
  private double yMin;
  private double yMax;
  private DataUpdater updater;

  public DataSet(int capacity) {
    this(capacity, null);
  }

  public DataSet(int capacity, DataUpdater updater) {
    super();
    if (capacity <= 0)
      throw new RuntimeException(String.format(Messages.invalidCapacityFormat, capacity));

    this.capacity = capacity;
    this.xs = new double[capacity];
    this.ys = new double[capacity];
    // Without an updater, DataUpdater.INSTANCE is used, which also supplies x for add(y).
    this.updater = updater != null ? updater : DataUpdater.INSTANCE;
    reset();
  }

  public void destroyUpdater() {
    this.updater = DataUpdater.INSTANCE;
  }

  public synchronized void reset() {
    // The arrays are not cleared: head -1 with wrapped false gives size 0, and an empty set
    // reports xMin as positive infinity.
    this.xMin = Double.POSITIVE_INFINITY;
    this.xMax = Double.NEGATIVE_INFINITY;
    this.yMin = Double.POSITIVE_INFINITY;
    this.yMax = Double.NEGATIVE_INFINITY;
    this.head = -1;
    this.wrapped = false;
    ++version;
  }

  public synchronized void setCapacity(int capacity) {
    if (capacity <= 0)
      throw new RuntimeException(String.format(Messages.invalidCapacityFormat, capacity));
    double[] nxs = new double[capacity];
    double[] nys = new double[capacity];
    // Shrinking keeps only the newest points: five points moved into capacity 3 keep the last
    // three.
    int n = Math.min(size(), capacity);

    xMin = Double.POSITIVE_INFINITY;
    xMax = Double.NEGATIVE_INFINITY;
    yMin = Double.POSITIVE_INFINITY;
    yMax = Double.NEGATIVE_INFINITY;

    int p = head;
    // Walks back from head and writes from index n - 1 down, so the new arrays start with the
    // oldest kept point at 0. The bounds are rebuilt from the kept points only.
    for (int i = n - 1; i >= 0; --i) {
      nxs[i] = xs[p];
      if (nxs[i] < xMin)
        xMin = nxs[i];
      if (xMax < nxs[i])
        xMax = nxs[i];
      nys[i] = ys[p];
      if (nys[i] < yMin)
        yMin = nys[i];
      if (yMax < nys[i])
        yMax = nys[i];
      p = (this.capacity + p - 1) % this.capacity;
    }

    this.capacity = capacity;
    this.xs = nxs;
    this.ys = nys;
    this.head = n - 1;
    // wrapped is set only when the kept points exactly fill the new capacity.
    this.wrapped = n == capacity;
    ++version;
  }

  public int getCapacity() {
    return capacity;
  }

  public void allowDuplicateY(boolean val) {
    allowDuplicateY = val;
  }

  public boolean duplicateYAllowed () {
    return allowDuplicateY;
  }

  public void allowDuplicateX(boolean val) {
    allowDuplicateX = val;
  }

  public boolean duplicateXAllowed () {
    return allowDuplicateX;
  }

  public synchronized void add(double x, double y) {
    ++version;

    boolean bPlaceInCurrentCell = false;
    // With duplicates disallowed, a point equal in x (or y) to the newest point overwrites that
    // newest cell instead of taking a new one.
    if (!allowDuplicateX && head >= 0 && x == xs[head]) {
      ys[head] = y;
      bPlaceInCurrentCell = true;
    }

    if (!allowDuplicateY && head >= 0 && y == ys[head]) {
      xs[head] = x;
      bPlaceInCurrentCell = true;
    }

    if (x < xMin)
      xMin = x;
    if (x > xMax)
      xMax = x;
    if (y < yMin)
      yMin = y;
    if (y > yMax)
      yMax = y;

    // A replaced value may have been a bound, so the bounds are rescanned.
    boolean recalculate = bPlaceInCurrentCell;
    if (!bPlaceInCurrentCell) {
      // With capacity 3, the fourth add finds head 2, sets wrapped, moves head to 0 and overwrites
      // the first point.
      if (!wrapped && head + 1 == capacity)
        wrapped = true;

      head = (head + 1) % capacity;

      // Once full, the new point replaces the oldest; if the evicted x or y sat on a bound, the
      // bounds are rescanned.
      if (wrapped) {
        double ox = xs[head];
        double oy = ys[head];
        recalculate = ox <= xMin || xMax <= ox || oy <= yMin || yMax <= oy;
      }

      xs[head] = x;
      ys[head] = y;
    }

    if (recalculate) {
      xMin = Double.POSITIVE_INFINITY;
      xMax = Double.NEGATIVE_INFINITY;
      yMin = Double.POSITIVE_INFINITY;
      yMax = Double.NEGATIVE_INFINITY;
      // Scans the points held: indexes 0..head, or the whole array when wrapped.
      for (int i = 0; i < size(); ++i) {
        double ox = xs[i];
        double oy = ys[i];
        if (ox < xMin)
          xMin = ox;
        if (ox > xMax)
          xMax = ox;
        if (oy < yMin)
          yMin = oy;
        if (oy > yMax)
          yMax = oy;
      }
    }
  }

  public synchronized void add(double y) {
    add(updater.getDataXValue(), y);
  }

  public synchronized void fillFrom(DataSet src) {
    // Copies the buffer, head, wrapped and bounds; this set's updater and duplicate flags stay as
    // they were.
    capacity = src.capacity;
    this.xs = new double[src.xs.length];
    this.ys = new double[src.ys.length];
    System.arraycopy(src.xs, 0, this.xs, 0, src.xs.length);
    System.arraycopy(src.ys, 0, this.ys, 0, src.ys.length);
    head = src.head;
    wrapped = src.wrapped;
    xMin = src.xMin;
    xMax = src.xMax;
    yMin = src.yMin;
    yMax = src.yMax;
    ++version;
  }

  public synchronized void fillFrom(TableFunction src) {
    reset();
    double[] xs = src.getArguments();
    double[] ys = src.getValues();
    // Capacity becomes the argument count, so every pair fits; the duplicate settings still apply
    // to each add.
    setCapacity(xs.length);
    for (int i = 0; i < xs.length; ++i)
      add(xs[i], ys[i]);
    ++version;
  }

  @Override
  public void update() {
    updater.update(this);
  }

  public double getXMin() { return xMin; }
  public double getXMax() { return xMax; }
  public double getYMin() { return yMin; }
  public double getYMax() { return yMax; }

  public synchronized int size() {
    if (wrapped)
      return capacity;
    return head + 1;
  }

  private int offset() {
    // With capacity 3 and head 0 after wrapping, the oldest cell is 1, so getX(0) reads xs[1].
    if (wrapped)
      return (head + 1) % capacity;
    return 0;
  }

  public synchronized double getX(int i) {
    if (i < 0 || size() <= i)
      throw new RuntimeException(String.format(Messages.indexOutOfRangeFormat, i));
    return xs[(offset() + i) % capacity];
  }

  public synchronized double getY(int i) {
    if (i < 0 || size() <= i)
      throw new RuntimeException(String.format(Messages.indexOutOfRangeFormat, i));
    return ys[(offset() + i) % capacity];
  }

  @Override
  public synchronized String toString() {
    StringBuilder rv = new StringBuilder();
    int n = Math.min(size(), 1000);
    for (int i = 0; i < n; ++i)
      rv.append(Utilities.format(getX(i))).append('\t').append(Utilities.format(getY(i))).append(EngineHelpers.lineSeparator);
    if (size() > n) {
      rv.append(String.format(Messages.moreRowsFormat, size() - n));
    }
    return rv.toString();
  }

  @Override
  protected final void applyState(SnapshotWriter writer, boolean full) {
    // Snapshot layout: a header line, then one x;y line per point from oldest to newest, then an
    // empty line as terminator.
    writer.writeLine("\"x\";\"y\"");
    int n = size();
    for (int i = 0; i < n; ++i) {
      writer.write(SnapshotFileIO.formatDouble(getX(i)));
      writer.writeChar(';');
      writer.write(SnapshotFileIO.formatDouble(getY(i)));
      writer.newLine();
    }
    writer.newLine();
  }

  @Override
  protected final String describe(LineSource reader) {
    try {
      String s = reader.readLine();
      if (!"\"x\";\"y\"".equals(s))
        throw new Exception(String.format(Messages.invalidHeaderFormat, s));

      reset();
      while ((s = reader.readLine()) != null) {
        // The empty line ends the data; reaching the end of input before it throws.
        if (s.length() == 0)
          return null;
        int i = s.indexOf(';');
        if (i < 0)
          throw new Exception(Messages.missingSeparator);

        // Points go through add, so duplicate rules and capacity apply, and more points than
        // capacity leave only the newest.
        add(SnapshotFileIO.parseDouble(s.substring(0, i)), SnapshotFileIO.parseDouble(s.substring(i + 1)));
      }
      throw SnapshotFileIO.unexpectedEndOfData();
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
