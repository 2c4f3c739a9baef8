package com.xj.anylogic.engine.internal.progress;

import javax.swing.SwingUtilities;

/**
 * Base class of Jobs that can be started in a standard way, and that provide
 * storage of and access to their result
 */
abstract class Job<T> {

   /**
    * The result of our Thread's work
    */
   private T result;

   /**
    * Returns the result stored by the worker thread
    */
   private synchronized T getResult() {
      return result;
   }

   /**
    * This method can be called by the worker thread to set its result
    */
   private synchronized void setResult(T result) {
      this.result = result;
   }

   /**
    * Method implemented by the Job that computes its result
    */
   public abstract T compute();

   /**
    * Method that is invoked on the EDT when Job is completed
    */
   public void onFinished() {
   }

   /**
    * Attempt to cancel this Job
    */
   public void cancel() {
      // The reference is cleared even if the thread keeps running, so await returns at once after
      // a cancel.
      Thread t = tt.getThread();
      if (t != null)
         t.interrupt();
      tt.clearThread();
   }

   /**
    * Await the result of this Job. Returns null if the waiting thread is
    * interrupted.
    */
   public final T await() {
      Thread t;
      // Loops because the reference is cleared only once the worker is done; a cleared reference
      // means the result is final.
      while ((t = tt.getThread()) != null) {
         try {
            t.join();
         } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before returning null.
            Thread.currentThread().interrupt();
            return null;
         }
      }
      return getResult();
   }

   /**
    * Create a new Job. The caller must then invoke start() to execute it
    */
   public Job() {
      final Runnable finishedRunnable = new Runnable() {
         @Override
         public final void run() {
            onFinished();
         }
      };
      // The reference is cleared before onFinished is queued, so code on the EDT never sees a live
      // thread for this job.
      final Runnable workRunnable = new Runnable() {
         @Override
         public final void run() {
            try {
               T result = compute();
               setResult(result);
            } finally {
               /*
                * Clear the Thread reference since it's now dead.
                */
               tt.clearThread();
            }
            /*
             * Invoke the finishedRunnable on EDT
             */
            SwingUtilities.invokeLater(finishedRunnable);
         }
      };
      Thread t = new Thread(workRunnable);
      tt = new ThreadHolder(t);
   }

   /**
    * Start this Job's worker thread
    */
   public final void start() {
      // Does nothing after cancel, since the reference is then null.
      Thread t = tt.getThread();
      if (t != null)
         t.start();
   }

   private static final class ThreadHolder {
      private Thread thread;

      ThreadHolder(Thread thread) {
         this.thread = thread;
      }

      final synchronized Thread getThread() {
         return thread;
      }

      final synchronized void clearThread() {
         this.thread = null;
      }
   }

   private ThreadHolder tt;
}
