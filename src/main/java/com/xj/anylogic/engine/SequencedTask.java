/*
 * A unit of work for WorkerPool: before and after run under the experiment's write and read
 * mutexes only when their flags are set, execute runs unlocked, repeat loops the cycle, and finish
 * follows. The sequence number, set at submission, orders tasks through compareTo.
 */
package com.xj.anylogic.engine;

import java.io.Serializable;

abstract class SequencedTask implements Serializable, Comparable {
   int sequence;
   Engine engine;
   final boolean runsBefore;
   final boolean runsAfter;
   private static final long serialVersionUID = 3471884133844121179L;

   public SequencedTask(boolean runsBefore, boolean runsAfter) {
      this.runsBefore = runsBefore;
      this.runsAfter = runsAfter;
   }

   void before() {
   }

   abstract void execute();

   void after() {
   }

   boolean repeat() {
      return false;
   }

   void finish() {
   }

   private static boolean isReady() {
      return false;
   }

   private int compareSequence(SequencedTask other) {
      if (this.sequence < other.sequence) {
         return -1;
      } else {
         return this.sequence > other.sequence ? 1 : 0;
      }
   }

   public int compareTo(Object other) {
      return this.compareSequence((SequencedTask)other);
   }
}
