package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineInputStream;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Variable delay is an object that simulates delay with possibly changing delay
 * time.
 *
 * <p>
 * This is an abstract class and does not contain definitions for the delay time
 * and an input value.
 * </p>
 */
public abstract class VariableDelay implements Serializable {

  /**
   * Instances are serialized; the engine and the scratch array are transient and restored or
   * rebuilt after reading.
   */
  private static final long serialVersionUID = -7758956657883566283L;

  /**
   * Delay type that specifies where to store input value in case of delay
   * increase or where to remove value in case of delay decrease.
   */
  public static enum Type {
    /**
     * On a delay decrease the oldest samples are dropped; on an increase
     * missing values are inserted before the oldest sample.
     */
    EXACT_DELAY,
    /**
     * On a delay decrease the newest samples are dropped; on an increase
     * the last stored value is repeated.
     */
    INFORMATION_DELAY,
    /**
     * On a delay decrease new input is added to already occupied samples;
     * on an increase missing values are appended without overwriting
     * occupied samples.
     */
    MATERIAL_DELAY;
  }

  /*
   * Fields specified at construction
   */
  private final Dimension[] dimensions;
  /**
   * Fixed at construction; every resize and fill branch below switches on it.
   */
  private final Type type;

  /*
   * Parameters specified at construction
   */
  private final double timeStep;

  /*
   * Internal fields
   */
  private transient Engine engine;
  /**
   * Sampling starts at the engine time at construction, and a delay change at exactly this time
   * resets the whole buffer instead of adjusting it.
   */
  private final double startTime;
  /**
   * Negative until the first sample is stored; getScalar, getArray and the resize methods use this
   * to tell that no data exists yet.
   */
  private double lastDelayTime;
  /**
   * readIndex and writeIndex always advance together by one per stored sample, so the buffered
   * span only changes when the delay time changes.
   */
  private int readIndex; // Index of the oldest sample.
  private int writeIndex; // Index of the newest sample + 1.
  private double nextSampleTime;
  /**
   * Starts at negative infinity so the first shrink is not held back by the resize period.
   */
  private double nextResizeTime;
  /**
   * Minimum time between two shrinks, so a delay that oscillates does not reallocate on every
   * sample.
   */
  private final double resizePeriod;
  /**
   * Exactly one of samples and hyperArrays is non-null, chosen by whether dimensions were given.
   */
  private double[] samples; // Holds delayed scalar samples.
  private HyperArray[] hyperArrays; // Holds delayed hyperarray samples.
  /**
   * A set bit marks a slot that already holds material, so further input into it is added rather
   * than replacing it.
   */
  private BitSet occupiedFlags; // Marks occupied samples (MATERIAL_DELAY only).
  private transient HyperArray tempArray;

  /**
   * Creates a <code>VariableDelay</code> object of the specified type that
   * delays scalar values.
   *
   * @param type
   *          type of the delay object
   * @param ao
   *          the active object providing the simulation engine
   * @throws IllegalArgumentException
   *           thrown in the case where the type or the active object is
   *           <code>null</code>
   */
  public VariableDelay(final Type type, final ActiveObject ao) {
    this(type, ao, null);
  }

  /**
   * Creates a <code>VariableDelay</code> object of the specified type. If
   * dimensions are given, the delay object delays hyperarrays of these
   * dimensions; otherwise it uses simple double-type scalar samples.
   *
   * @param type
   *          the type of the delay object (EXACT_DELAY, INFORMATION_DELAY or
   *          MATERIAL_DELAY)
   * @param ao
   *          the active object providing the simulation engine
   * @param dims
   *          the dimensions of the delayed hyperarrays, or <code>null</code>
   *          for scalar samples
   * @throws IllegalArgumentException
   *           thrown in the case where the type or the active object is
   *           <code>null</code>
   */
  public VariableDelay(final Type type, final ActiveObject ao, final Dimension... dims) {
    if(type == null)
      throw new IllegalArgumentException(Messages.NULL_TYPE);
    if(ao == null)
      throw new IllegalArgumentException(Messages.NULL_ACTIVE_OBJECT);

    this.type = type;
    this.dimensions = dims;
    this.lastDelayTime = -1.0D;
    this.readIndex = this.writeIndex = 0;
    this.nextResizeTime = Double.NEGATIVE_INFINITY;
    this.samples = dims != null ? null : new double[0];
    this.hyperArrays = dims != null ? new HyperArray[0] : null;
    this.occupiedFlags = type == Type.MATERIAL_DELAY ? new BitSet() : null;
    this.engine = ao.getEngine();
    this.timeStep = engine.getHTOL();
    this.startTime = engine.time();
    // With a finite run from 0 to 100 the period is 10; with an infinite stop time it is 10000
    // time steps.
    this.resizePeriod = !Double.isInfinite(engine.getStopTime()) && engine.getStopTime() > engine.getStartTime() ? (engine
        .getStopTime() - engine.getStartTime())
        / 10.0d
        : this.timeStep * 10000.0d;
    this.nextSampleTime = this.startTime;
  }

  /**
   * Extends the buffer with the new sample using the value returned by
   * {@link #getInput()}.
   */
  public final void storeSample() {
    final double now = engine.time();
    advanceTo(now);
  }

  /**
   * Advances internal sample buffer to the given time.
   */
  final void advanceTo(final double now) {
    // The delay time is read again on every stored sample, so a subclass may change it at any
    // time; NaN or infinity aborts, and negative values are clamped to zero.
    final double delayTime = getDelayTime();
    if(Double.isNaN(delayTime) || Double.isInfinite(delayTime))
      throw new RuntimeException(new StringBuilder(String.valueOf(Messages.INVALID_DELAY_TIME)).append(delayTime).toString());

    final double effDelayTime = delayTime >= 0.0D ? delayTime : 0.0D;
    // Buffer geometry is adjusted only when the effective delay changes; otherwise only the
    // current input is stored.
    if(effDelayTime != lastDelayTime) {
      // Extend buffer up to the current simulation time using existing delay time.
      // But buffer management with current delay time is needed for
      // the buffer to be ready when new limit becomes effective.
      extendTo(now);

      // Before any sample, and for a zero delay, the length is 1, which matches getSteps(0).
      final int oldLength = lastDelayTime > 0.0D ? getSteps(lastDelayTime) : 1;
      final int curLength = getSteps(effDelayTime);
      // A change at the start time, or the first sample whenever it comes, has no history to
      // preserve, so the buffer is simply refilled with the initial value.
      if(now == startTime || lastDelayTime < 0.0D) {
        resetBuffer(curLength);
        nextSampleTime = now;
      } else {
        final int actualCapacity = dimensions == null ? samples.length : hyperArrays.length;

        // A shorter delay drops samples: EXACT_DELAY moves the read end forward, skipping the
        // oldest values, while the other types pull the write end back, discarding the newest.
        if(curLength < oldLength) {
          final int deltaLength = oldLength - curLength; // Old size was larger
          switch(type) {
            case EXACT_DELAY:
              readIndex = (readIndex + deltaLength) % actualCapacity;
              break;
            case INFORMATION_DELAY:
            case MATERIAL_DELAY:
              writeIndex = (writeIndex - deltaLength + actualCapacity) % actualCapacity;
              if(writeIndex < 0) // Should never happen.
                throw new IllegalStateException();
              break;
          }
        }

        // Capacity can differ from curLength; all later index arithmetic must use the returned
        // capacity, not the old one.
        final int realCapacity = ensureCapacity(curLength, now);

        // The delay grew: fill in the added samples according to the delay type.
        if(curLength > oldLength) {
          int addedLength = curLength - oldLength;
          switch(type) {
            case EXACT_DELAY: {
              // Copy values over boundary with most recent value at the end.
              if(dimensions == null) {
                // The current oldest value is first copied to the slot that becomes the new
                // oldest, then the slots in between are filled going backwards from readIndex.
                samples[(readIndex - addedLength + realCapacity)
                    % realCapacity] = samples[readIndex];
                final double fillValue = getMissingValue();
                for(int i = addedLength; i > 0; --i) {
                  samples[readIndex] = fillValue;
                  readIndex = (readIndex - 1 + realCapacity) % realCapacity;
                }
              } else { // ArrayType
                hyperArrays[(readIndex - addedLength + realCapacity)
                      % realCapacity].copyFrom(hyperArrays[readIndex]);
                // The slot at readIndex is reused as the fill source, so it is overwritten with
                // the missing value before being copied to the other added slots.
                final HyperArray fillValue = hyperArrays[readIndex];
                getMissingValue(fillValue);
                readIndex = (readIndex - 1 + realCapacity) % realCapacity;
                for(int i = addedLength - 1; i > 0; --i) {
                  hyperArrays[readIndex].copyFrom(fillValue);
                  readIndex = (readIndex - 1 + realCapacity) % realCapacity;
                }
              }
              break;
            }
            case INFORMATION_DELAY:
            case MATERIAL_DELAY:
              // Append missing values at the end.
              if(dimensions == null) {
                // INFORMATION_DELAY repeats the newest stored value; MATERIAL_DELAY fills with the
                // missing value but leaves occupied slots untouched.
                final double v = type != Type.INFORMATION_DELAY ?
                    getMissingValue() :
                    samples[(writeIndex - 1 + realCapacity) % realCapacity];
                for(int i = addedLength; i > 0; --i) {
                  if(type != Type.MATERIAL_DELAY || !occupiedFlags.get(writeIndex))
                    samples[writeIndex] = v;
                  writeIndex = (writeIndex + 1) % realCapacity;
                }
              } else { // ArrayType
                if(type == Type.MATERIAL_DELAY) // Skip occupied samples.
                  while(addedLength > 0 && occupiedFlags.get(writeIndex)) {
                    writeIndex = (writeIndex + 1) % realCapacity;
                    --addedLength;
                  }
                if(addedLength > 0) {
                  final HyperArray v = hyperArrays[writeIndex];
                   if(type == Type.MATERIAL_DELAY) // Use initial missing value.
                     getMissingValue(v);
                   else // Use the last value.
                     v.copyFrom(hyperArrays[(writeIndex - 1 + realCapacity) % realCapacity]);
                  writeIndex = (writeIndex + 1) % realCapacity;
                  for(int i = addedLength - 1; i > 0; --i) {
                    if(type != Type.MATERIAL_DELAY || !occupiedFlags.get(writeIndex))
                      hyperArrays[writeIndex].copyFrom(v);
                    writeIndex = (writeIndex + 1) % realCapacity;
                  }
                }
              }
              break;
          }
        }
      }
      // Recorded only after the buffer matches the new length, so the next call compares against
      // the geometry actually in place.
      lastDelayTime = effDelayTime;
    }

    // Store the current input sample.
    final int realCapacity;
    if(dimensions == null) {
      realCapacity = samples.length;
      // When writeIndex equals readIndex the ring is full and this slot holds the oldest sample,
      // which is being replaced, so it is overwritten rather than added to.
      if(type == Type.MATERIAL_DELAY && writeIndex != readIndex && occupiedFlags.get(writeIndex))
        samples[writeIndex] += getInput(); // Additive storage for MATERIAL_DELAY.
      else
        samples[writeIndex] = getInput();
    } else { // ArrayType
      realCapacity = hyperArrays.length;
      if(type == Type.MATERIAL_DELAY && writeIndex != readIndex && occupiedFlags.get(writeIndex)) {
        if(tempArray == null)
          tempArray = new HyperArray(dimensions);
        getInput(tempArray);
        hyperArrays[writeIndex].add(tempArray);
      } else // Replace value.
        getInput(hyperArrays[writeIndex]);
    }
    // The read slot is released and the write slot is claimed before both indices advance.
    if(type == Type.MATERIAL_DELAY) {
      occupiedFlags.clear(readIndex);
      occupiedFlags.set(writeIndex);
    }
    writeIndex = (writeIndex + 1) % realCapacity;
    readIndex = (readIndex + 1) % realCapacity;
    nextSampleTime += this.timeStep;
  }

  /**
   * Fills the internal sample buffer up to the current time by repeating the
   * latest stored sample for each elapsed time step.
   *
   * Does NOT alter buffer size.
   */
  private void extendTo(final double now) {
    // Each whole time step elapsed since the last stored sample gets a copy of the newest value; a
    // leftover fraction of a step is carried to the next call.
    double deltaTime = now - nextSampleTime;

    // nothing to repeat before the first sample (the buffer is still empty)
    if(deltaTime < 0.0D || lastDelayTime < 0.0D)
      return;

    final int realCapacity;

    if(dimensions == null) {
      realCapacity = samples.length;
      for(; deltaTime >= timeStep; deltaTime -= this.timeStep) {
        // The newest value sits just before writeIndex; the added capacity term keeps the index
        // non-negative when writeIndex is 0.
        samples[this.writeIndex] = this.samples[(this.writeIndex - 1 + realCapacity) % realCapacity];
        if(type == Type.MATERIAL_DELAY) {
          occupiedFlags.clear(readIndex);
          occupiedFlags.set(writeIndex);
        }
        this.writeIndex = (writeIndex + 1) % realCapacity;
        this.readIndex = (readIndex + 1) % realCapacity;
        this.nextSampleTime += this.timeStep;
      }
    } else { // ArrayType
      realCapacity = hyperArrays.length;
      for(; deltaTime >= timeStep; deltaTime -= this.timeStep) {
        hyperArrays[this.writeIndex].copyFrom(this.hyperArrays[(this.writeIndex - 1 + realCapacity) % realCapacity]);
        if(type == Type.MATERIAL_DELAY) {
          occupiedFlags.clear(readIndex);
          occupiedFlags.set(writeIndex);
        }
        this.writeIndex = (writeIndex + 1) % realCapacity;
        this.readIndex = (readIndex + 1) % realCapacity;
        this.nextSampleTime += this.timeStep;
      }
    }
  }

  /**
   * In case the delay time has changed since the last call, the internal
   * buffer is adjusted according to the delay type.
   */
  private void changeDelayTime(final double now) {
    final double delayTime = getDelayTime();
    if(Double.isNaN(delayTime) || Double.isInfinite(delayTime))
      throw new RuntimeException(new StringBuilder(String.valueOf(Messages.INVALID_DELAY_TIME)).append(delayTime).toString());

    final double effDelayTime = delayTime >= 0.0D ? delayTime : 0.0D;
    if(effDelayTime == lastDelayTime)
      return;

    // Simulate internal data flow up to current time using existing delay time.
    // But buffer management with current delay time is needed for
    // the buffer to be ready when new limit becomes effective.
    extendTo(now);

    final int oldLength = lastDelayTime > 0.0D ? getSteps(lastDelayTime) : 1;
    final int curLength = getSteps(effDelayTime);

    if(now == startTime) {
      resetBuffer(curLength);
      lastDelayTime = effDelayTime;
      return;
    }

    final int actualCapacity = dimensions == null ? samples.length : hyperArrays.length;

    if(curLength < oldLength) {
      final int deltaLength = oldLength - curLength; // Old size was larger
      switch(type) {
        case EXACT_DELAY:
          readIndex = (readIndex + deltaLength) % actualCapacity;
          break;
        case INFORMATION_DELAY:
        case MATERIAL_DELAY:
          writeIndex = (writeIndex - deltaLength + actualCapacity) % actualCapacity;
          if(writeIndex < 0) // Should never happen.
            throw new IllegalStateException();
          break;
      }
    }

    final int realCapacity = ensureCapacity(curLength, now);

    // The delay grew: fill in the added samples according to the delay type.
    if(curLength > oldLength) {
      int addedLength = curLength - oldLength;
      switch(type) {
        case EXACT_DELAY: {
          // Copy values over boundary with most recent value at the end.
          if(dimensions == null) {
            samples[(readIndex - addedLength + realCapacity)
                % realCapacity] = samples[readIndex];
            final double fillValue = getMissingValue();
            for(int i = addedLength; i > 0; --i) {
              samples[readIndex] = fillValue;
              readIndex = (readIndex - 1 + realCapacity) % realCapacity;
            }
          } else { // ArrayType
            hyperArrays[(readIndex - addedLength + realCapacity)
                  % realCapacity].copyFrom(hyperArrays[readIndex]);
            final HyperArray fillValue = hyperArrays[readIndex];
            getMissingValue(fillValue);
            readIndex = (readIndex - 1 + realCapacity) % realCapacity;
            for(int i = addedLength - 1; i > 0; --i) {
              hyperArrays[readIndex].copyFrom(fillValue);
              readIndex = (readIndex - 1 + realCapacity) % realCapacity;
            }
          }
          break;
        }
        case INFORMATION_DELAY:
        case MATERIAL_DELAY:
          // Append missing values at the end.
          if(dimensions == null) {
            final double v = type != Type.INFORMATION_DELAY ?
                getMissingValue() :
                samples[(writeIndex - 1 + realCapacity) % realCapacity];
            for(int i = addedLength; i > 0; --i) {
              if(type != Type.MATERIAL_DELAY || !occupiedFlags.get(writeIndex))
                samples[writeIndex] = v;
              writeIndex = (writeIndex + 1) % realCapacity;
            }
          } else { // ArrayType
            if(type == Type.MATERIAL_DELAY) // Skip occupied samples.
              while(addedLength > 0 && occupiedFlags.get(writeIndex)) {
                writeIndex = (writeIndex + 1) % realCapacity;
                --addedLength;
              }
            if(addedLength > 0) {
              final HyperArray v = hyperArrays[writeIndex];
               if(type == Type.MATERIAL_DELAY) // Use initial missing value.
                 getMissingValue(v);
               else // Use the last value.
                 v.copyFrom(hyperArrays[(writeIndex - 1 + realCapacity) % realCapacity]);
              writeIndex = (writeIndex + 1) % realCapacity;
              for(int i = addedLength - 1; i > 0; --i) {
                if(type != Type.MATERIAL_DELAY || !occupiedFlags.get(writeIndex))
                  hyperArrays[writeIndex].copyFrom(v);
                writeIndex = (writeIndex + 1) % realCapacity;
              }
            }
          }
          break;
      }
    }
    lastDelayTime = effDelayTime;
  }

  /**
   * Number of slots for a delay, counting the current sample; for example a delay of 0.25 with a
   * time step of 0.1 gives ceil(2.5) + 1 = 4.
   */
  private int getSteps(final double delayTime) {
    return (int)Math.ceil(delayTime / timeStep) + 1;
  }

  // Returns the new buffer length;
  private int ensureCapacity(final int requiredCapacity, final double now) {
    // Growth happens whenever the required length exceeds the current capacity; shrinking needs
    // the extra conditions in shouldShrink and restarts the resize period.
    if(dimensions == null) {
      final int curCapacity = samples.length;
      if(requiredCapacity > curCapacity) {
        resizeSamples(computeNewSize(curCapacity, requiredCapacity, now));
      } else if(shouldShrink(curCapacity, requiredCapacity, now)) {
        resizeSamples(growCapacity(requiredCapacity));
        this.nextResizeTime = now + this.resizePeriod;
      }
      return samples.length;
    } else { // ArrayType
      final int curCapacity = hyperArrays.length;
      if(requiredCapacity > curCapacity) {
        resizeArrays(computeNewSize(curCapacity, requiredCapacity, now));
      } else if(shouldShrink(curCapacity, requiredCapacity, now)) {
        resizeArrays(growCapacity(requiredCapacity));
        this.nextResizeTime = now + this.resizePeriod;
      }
      return hyperArrays.length;
    }
  }

  private static int growCapacity(final int requestedSize) {
    // Leaves headroom so small later increases do not reallocate; for example 10 gives 16.
    return requestedSize * 3 / 2 + 1;
  }

  // Sets content of internal storage to all initial values.
  private void resetBuffer(final int requiredCapacity) {
    // Contents are not preserved; only new hyperarray slots are allocated, while existing ones are
    // overwritten with the initial value.
    int curCapacity;

    if(dimensions == null) { // Scalars
      curCapacity = samples.length;
      if(requiredCapacity > curCapacity) {
        samples = new double[requiredCapacity];
        curCapacity = requiredCapacity;
      }
      final double missingValue = getInitialValue();
      Arrays.fill(samples, missingValue);
    } else { // ArrayType
      curCapacity = hyperArrays.length;
      if(requiredCapacity > curCapacity) {
        final HyperArray[] newArrays = new HyperArray[requiredCapacity];
        final int n = Math.min(hyperArrays.length, newArrays.length);
        System.arraycopy(hyperArrays, 0, newArrays, 0, n);
        for(int i = n; i < newArrays.length; ++i)
          newArrays[i] = new HyperArray(dimensions);
        hyperArrays = newArrays;
        curCapacity = requiredCapacity;
      }
      if(curCapacity > 0) {
        final HyperArray missingValue = hyperArrays[0];
        getInitialValue(missingValue);
        for(int i = 1; i < curCapacity; ++i)
          hyperArrays[i].copyFrom(missingValue);
      }
    }
    readIndex = 0;
    // When capacity equals the required length this is 0, so both indices coincide and the ring is
    // full of initial values.
    writeIndex = requiredCapacity % curCapacity;
    if(type == Type.MATERIAL_DELAY)
      occupiedFlags.set(0, requiredCapacity);
  }

  // Works for EXACT_DELAY, INFORMATION_DELAY and MATERIAL_DELAY.
  // Copies data between old indices and resets them to 0.
  private void resizeSamples(final int requiredCapacity) {
    if(type == Type.MATERIAL_DELAY)
      resizeFlags(requiredCapacity, samples.length);
    final double[] newArray = new double[requiredCapacity];
    // Before the first sample there is nothing to keep, so the new array stays zeroed and the
    // indices are left as they are.
    if(lastDelayTime >= 0.0D) { // Old data needs to be preserved.
      if(readIndex < writeIndex) { // No over-boundary in old array.
        if(type != Type.MATERIAL_DELAY) {
          final int size = writeIndex - readIndex;
          System.arraycopy(samples, readIndex, newArray, 0, size);
        } else { // Preserve old positions of all occupied samples.
          // MATERIAL_DELAY copies the whole ring from readIndex, not just up to writeIndex, so
          // occupied slots beyond the write end keep their relative positions.
          final int l = Math.min(samples.length - readIndex, requiredCapacity);
          System.arraycopy(samples, readIndex, newArray, 0, l);
          int o;
          if((o = Math.min(readIndex, requiredCapacity - l)) > 0)
            System.arraycopy(samples, 0, newArray, l, o);
        }
        writeIndex = (writeIndex - readIndex) % requiredCapacity;
        readIndex = 0;
      } else { // Old over-boundary contiguous region in old array.
        // Copy part from readIndex to the end of old array.
        final int l = samples.length - readIndex;
        System.arraycopy(samples, readIndex, newArray, 0, l);
        // Copy part from 0 to writeIndex of old array.
        if(type != Type.MATERIAL_DELAY)
          System.arraycopy(samples, 0, newArray, l, writeIndex);
        else {
          final int o = Math.min(readIndex, requiredCapacity - l);
          System.arraycopy(samples, 0, newArray, l, o);
        }
        // The live region is moved to start at 0; for example readIndex 6, writeIndex 2 and old
        // length 8 give l = 2 and a new writeIndex of 4.
        writeIndex = (writeIndex + l) % requiredCapacity;
        readIndex = 0;
      }
    }
    this.samples = newArray;
  }

  // Copies data between readIndex and writeIndex.
  private void resizeArrays(final int requiredCapacity) {
    // The flags are remapped first because resizeFlags reads the old readIndex and writeIndex,
    // which the copy below resets.
    if(type == Type.MATERIAL_DELAY)
      resizeFlags(requiredCapacity, hyperArrays.length);
    final HyperArray[] newArray = new HyperArray[requiredCapacity];
    int i = 0;
    if(lastDelayTime >= 0.0D) { // Old data needs to be preserved.
      if(readIndex < writeIndex) { // No over-boundary in old array.
        final int l = Math.min(hyperArrays.length - readIndex, requiredCapacity);
        System.arraycopy(hyperArrays, readIndex, newArray, 0, l);
        int o;
        if((o = Math.min(readIndex, requiredCapacity - l)) > 0)
          System.arraycopy(hyperArrays, 0, newArray, l, o);
        writeIndex = (writeIndex - readIndex) % requiredCapacity;
        readIndex = 0;
        i = l + o;
      } else { // Old over-boundary contiguous region in old array.
        // Copy part from readIndex to the end of old array.
        final int l = hyperArrays.length - readIndex;
        System.arraycopy(hyperArrays, readIndex, newArray, 0, l);
        final int o = Math.min(readIndex, requiredCapacity - l);
        System.arraycopy(hyperArrays, 0, newArray, l, o);
        writeIndex = (writeIndex + l) % requiredCapacity;
        readIndex = 0;
        i = l + o;
      }
    }
    hyperArrays = newArray;
    // Slots not filled from the old array get fresh hyperarrays, so no element of the new array is
    // left null.
    for(; i < hyperArrays.length; ++i) // Initialize added arrays.
      hyperArrays[i] = new HyperArray(dimensions);
  }

  private void resizeFlags(final int requiredCapacity, final int curCapacity) {
    final int l;
    final BitSet newFlags;
    if(readIndex < writeIndex) { // No over-boundary in old array.
      l = Math.min(curCapacity - readIndex, requiredCapacity);
      // The copy starts at bit 0, which realigns the flags with data moved to start at index 0.
      newFlags = occupiedFlags.get(readIndex, readIndex + l); // Copies and shifts.
      int o;
      if((o = Math.min(readIndex, requiredCapacity - l)) > 0)
        for(int i = occupiedFlags.nextSetBit(0);
            i >= 0 && i < o;
            i = occupiedFlags.nextSetBit(i+1))
          newFlags.set(l + i);
    } else { // Old over-boundary contiguous region in old array.
      // Copy part from readIndex to the end of old array.
      l = curCapacity - readIndex;
      newFlags = occupiedFlags.get(readIndex, curCapacity);
      final int o = Math.min(readIndex, requiredCapacity - l);
      if(o > 0)
        for(int i = occupiedFlags.nextSetBit(0);
            i >= 0 && i < o;
            i = occupiedFlags.nextSetBit(i+1))
          newFlags.set(l + i);
    }
    occupiedFlags = newFlags;
  }

  /**
   * Returns <code>true</code> only if the buffer should be truncated.
   *
   * Truncation conditions:
   * (1) Cost: Does not need more than 1/3 of current buffer size;
   * (2) Time: The resize period has passed since the last truncation.
   * (3) For MATERIAL_DELAY only: all occupied samples fall within the
   *     new capacity.
   */
  private boolean shouldShrink(final int curCapacity, final int requiredCapacity, final double now) {
    // Shrinking needs the required length to be under a third of the capacity and the resize
    // period to have passed; for example a capacity of 30 only shrinks for a requirement of 9 or
    // less.
    if(requiredCapacity < curCapacity / 3 && now >= nextResizeTime) {
      switch(type) {
        case EXACT_DELAY:
        case INFORMATION_DELAY:
          return true;
        case MATERIAL_DELAY:
          // For MATERIAL_DELAY, shrinking is refused if any occupied slot lies outside the live
          // span, since the compacting copy would lose it.
          if(readIndex < writeIndex) {
            if(writeIndex - readIndex > requiredCapacity) // Occupied samples more than length
              return false;
            int i;
            if((i = occupiedFlags.nextSetBit(writeIndex)) >= 0) // Check that behind writeIndex all is free.
              return false;
            else if((i = occupiedFlags.nextSetBit(0)) >= 0 && i < readIndex)
              return false; // Occupied samples exist in front of readIndex.
            return true;
          } else { // readIndex > writeIndex
            if(writeIndex + curCapacity - readIndex > requiredCapacity)
              return false;
            int i;
            if((i = occupiedFlags.nextSetBit(writeIndex)) >= 0 && i < readIndex)
              return false;
            return true;
          }
      }
    }
    return false;
  }

  /**
   * Computes the new buffer size when the required capacity exceeds the
   * current one. For EXACT_DELAY at or before the start time the required
   * capacity is returned as is; otherwise the current capacity is grown by
   * half, but never to less than the required capacity.
   */
  private int computeNewSize(final int curCapacity, final int requiredCapacity, final double now) {
    // At or before the start time an EXACT_DELAY buffer gets the exact size; later growth adds
    // half the capacity plus one, but at least the required size.
    if(type == Type.EXACT_DELAY && !(now > startTime))
      return requiredCapacity;
    // For example a capacity of 10 grows to 16 for a requirement of 12, but to 20 for a
    // requirement of 20.
    final int grown = curCapacity * 3 / 2 + 1;
    if(grown < requiredCapacity) {
      return requiredCapacity;
    }
    return grown;
  }

  /**
   * Returns a current value of the input being delayed.
   * This method is called whenever a new sample is stored.
   *
   * @return the value of an input element being delayed
   */
  public double getInput() {
    throw new RuntimeException(Messages.INPUT_NOT_DEFINED);
  }

  /**
   * Returns time-independent initial value of the delay object.
   * The default implementation returns zero value.
   *
   * @return the stationary initial value
   */
  public double getInitialValue() {
    return 0.0D;
  }

  /**
   * Returns the value used to fill samples that are added when the delay
   * time grows.
   *
   * For EXACT_DELAY this is the oldest sample in the buffer, otherwise zero.
   *
   * @return the value used for added samples
   *
   * @see #getInitialValue
   */
  public double getMissingValue() {
    // For EXACT_DELAY the added slots repeat the oldest buffered value, so the output does not
    // jump when the delay grows.
    if(type == Type.EXACT_DELAY)
      return samples[readIndex]; // Most old sample used as missing.
    else
      return 0.0D;
  }

  public void getInput(final HyperArray result) {
    throw new RuntimeException(Messages.INPUT_NOT_DEFINED);
  }

  public void getInitialValue(final HyperArray result) {
    Arrays.fill(result.getData(), 0.0D);
  }

  public void getMissingValue(final HyperArray result) {
    if(type == Type.EXACT_DELAY)
      result.copyFrom(hyperArrays[readIndex]);
    else
      Arrays.fill(result.getData(), 0.0D);
  }

  /**
   * Returns the delay time in time units.
   * This method is invoked every time a sample is stored.
   *
   * @return the delay time in time units
   */
  public abstract double getDelayTime();

  /**
   * Returns the delayed value for the current time as a scalar.
   * Before the first sample is stored, the initial value is returned.
   *
   * @return the delayed value as a scalar
   */
  public final double getScalar() {
    // Before the first stored sample a one-slot buffer holding the initial value is created on
    // demand and returned.
    if(lastDelayTime < 0.0D) {
      if(samples.length == 0) {
        samples = new double[1];
        samples[0] = getInitialValue();
      }
      return samples[0];
    }
    final double now = engine.time();
    return samples[indexAt(now, samples.length)];
  }

  public final HyperArray getArray() {
    if(lastDelayTime < 0.0D) {
      if(hyperArrays.length == 0) {
        hyperArrays = new HyperArray[] { new HyperArray(dimensions) };
        getInitialValue(hyperArrays[0]);
      }
      return hyperArrays[0];
    }
    final double now = engine.time();
    return hyperArrays[indexAt(now, hyperArrays.length)];
  }

  // Returns the buffer index of the sample to be read at the given time.
  private int indexAt(final double now, final int capacity) {
    // Walks one slot forward from the oldest sample for each time step elapsed since the next
    // sample was due, stopping at the newest stored sample.
    double dt = now - nextSampleTime;
    if(dt < 0.0D)
      return readIndex;
    int index = this.readIndex;
    do {
      index = (index + 1) % capacity;
      if(index == writeIndex)
        return (writeIndex - 1 + capacity) % capacity; // At the end, the most recent sample.
    } while((dt -= timeStep) >= 0.0D);
    return index;
  }

  private void readObject(final ObjectInputStream ois)
      throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    // The engine is not serialized, so it is taken from the stream that is rebuilding the model.
    engine = EngineInputStream.engineOf(ois);
  }
}
