/*
 * Drives a single simulation run through the inherited state codes, either on a background daemon
 * thread (run) or synchronously on the caller's thread (step), while pause and stop wait for that
 * thread to exit. The state, the suspended flag, the start time and the accumulated milliseconds
 * are shared between the command methods and the run thread, which stores the state returned by
 * runModel. Pause and stop requested while the caller holds a model mutex are queued rather than
 * applied. Subclasses supply runModel and the run thread's name.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.EngineInputStream;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Run state uses the Experiment state codes: IDLE, PAUSED, RUNNING, FINISHED and ERROR terminal,
 * PLEASE_WAIT transitional while a command is being applied.
 */
abstract class ExperimentRunner<ROOT extends ActiveObject> extends Experiment<ROOT> {
   private int state;
   private transient Engine engine;
   private transient Thread runThread;
   /**
    * Written by the command methods and read through isSuspended, possibly from the run thread,
    * hence volatile.
    */
   private volatile boolean suspended;
   private long startTime;
   private long elapsedMillis;
   private static final long serialVersionUID = -4736019522965827625L;

   public ExperimentRunner(boolean withEngine) {
      if (withEngine) {
         this.engine = this.createEngine();
      }

   }

   /**
    * WorkerPool also calls this, so each worker's engine is wired to this experiment the same way.
    */
   final Engine createEngine() {
      Engine engine = new Engine();
      engine.setExperiment(this);
      this.initDefaultRandomNumberGenerator(engine);
      this.setupEngine(engine);
      return engine;
   }

   public Engine getEngine() {
      return this.engine;
   }

   public final int getState() {
      return this.state;
   }

   public double getProgress() {
      if (this.state == IDLE) {
         return 0.0D;
      } else {
         // Without an iteration count, every state other than IDLE, FINISHED or ERROR reports a
         // fixed 0.1, e.g. RUNNING or PAUSED.
         return this.state != FINISHED && this.state != ERROR ? 0.1D : 1.0D;
      }
   }

   public final double getRunTimeSeconds() {
      long millis = this.elapsedMillis;
      // The running segment is not yet in elapsedMillis, so its live duration is added: 1500 ms
      // stored plus 500 ms since startTime gives 2.0 seconds.
      if (this.state == RUNNING) {
         millis += System.currentTimeMillis() - this.startTime;
      }

      return (double)millis / 1000.0D;
   }

   public final void run() {
      if (this.isCommandEnabled(RUN)) {
         // Only a run from IDLE resets the experiment; any other enabled state continues, so the
         // thread later calls runModel with fromStart false.
         boolean resumed = this.state != IDLE;
         if (this.state == IDLE) {
            this.state = PLEASE_WAIT;
            this.restoreShapeOwners();
         }

         this.prepareRun();
         this.suspended = false;
         this.startTime = System.currentTimeMillis();
         this.state = RUNNING;
         ExperimentThread runThread = new ExperimentThread(resumed, getRunThreadName());
         runThread.start();
         // Blocking until the thread has stored itself in runThread means a pause or stop right
         // after run finds a thread to join.
         runThread.awaitStart();
      }
   }

   final boolean isSuspended() {
      return this.suspended;
   }

   abstract String getRunThreadName();

   public final void step() {
      if (this.isCommandEnabled(STEP)) {
         // Unlike run, this calls runModel on the caller's thread with suspended already true, and
         // returns only when runModel does.
         boolean fromStart = this.state == IDLE;
         this.state = PLEASE_WAIT;
         if (fromStart) {
            this.restoreShapeOwners();
         }

         this.suspended = true;
         this.startTime = System.currentTimeMillis();

         Throwable error;
         try {
            this.state = this.runModel(fromStart);
            error = null;
         } catch (Throwable t) {
            error = t;
            EngineHelpers.rethrowIfThreadDeath(t);
            // A failed step leaves ERROR; the elapsed time is still added, and a dialog is shown
            // only when a presentation exists.
            this.state = ERROR;
         }

         this.elapsedMillis += System.currentTimeMillis() - this.startTime;
         if (error != null && this.getExperiment().getPresentation() != null) {
            this.getExperiment().getPresentation().showErrorDialog(EngineHelpers.describeThrowable(error), Messages.errorDialogTitle);
         }

      }
   }

   public final void pause() {
      if (this.isCommandEnabled(PAUSE)) {
         // Joining the run thread while holding a mutex it may need could block forever, which is
         // why the locked case is queued.
         if (!Thread.holdsLock(this.getMutexRead_xjal()) && !Thread.holdsLock(this.getMutexWrite_xjal())) {
            this.state = PLEASE_WAIT;
            this.suspended = true;
            this.joinRunThread();
            // PAUSED is set only after the run thread has exited, so the next run resumes with
            // fromStart false.
            this.state = PAUSED;
         } else {
            // called while holding a model lock: defer until the lock is released
            this.modelExecutionCommandQueue.enqueue(new Runnable() {
               public final void run() {
                  ExperimentRunner.this.pause();
               }
            });
         }
      }
   }

   public final void stop() {
      // Accepted while RUNNING even when STOP is not enabled; ending in IDLE makes the next run or
      // step start from scratch.
      if (this.isCommandEnabled(STOP) || this.getState() == RUNNING) {
         if (!Thread.holdsLock(this.getMutexRead_xjal()) && !Thread.holdsLock(this.getMutexWrite_xjal())) {
            this.state = PLEASE_WAIT;
            this.suspended = true;
            this.joinRunThread();
            this.state = IDLE;
            System.gc();
         } else {
            this.modelExecutionCommandQueue.enqueue(new Runnable() {
               public final void run() {
                  ExperimentRunner.this.stop();
               }
            });
         }
      }
   }

   abstract int runModel(boolean fromStart);

   private void joinRunThread() {
      Thread thread = this.runThread;
      // A run thread that pauses or stops itself would wait on its own exit forever, so the join
      // is skipped.
      if (thread != null && Thread.currentThread() != thread) {
         try {
            thread.join();
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }

   }

   void restoreShapeOwners() {
      this.reset();
      this.elapsedMillis = 0L;
   }

   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      stream.defaultReadObject();
      // The engine is transient and comes from the engine-aware input stream rather than the
      // serialized fields.
      this.engine = EngineInputStream.engineOf(stream);
   }

   public void registerPresentaion_xjal(Presentation presentation) {
      if (this.engine != null) {
         super.registerPresentaion_xjal(presentation);
      }

   }

   private final class ExperimentThread extends Thread {
      private boolean started;
      private final Object startLock;
      private final boolean resumed;
      private ExperimentRunner owner;

      public ExperimentThread(boolean resumed, String name) {
         this.owner=ExperimentRunner.this;
         this.started = false;
         this.startLock =new Object();
         this.resumed = resumed;
         this.setName(name);
         this.setDaemon(true);
         this.setPriority(Thread.MIN_PRIORITY);
      }

      public final void run() {
         // Set before notifying startLock so awaitStart releases the caller only once
         // joinRunThread can see this thread.
         this.owner.runThread = Thread.currentThread();
         synchronized(this.startLock) {
            this.started = true;
            this.startLock.notify();
         }

         this.owner.prepareRun();
         Throwable error = null;

         try {
            this.owner.state = this.owner.runModel(!this.resumed);
         } catch (Throwable t) {
            error = t;
            EngineHelpers.rethrowIfThreadDeath(t);
            this.owner.state = ERROR;
         }

         this.owner.elapsedMillis = this.owner.elapsedMillis + (System.currentTimeMillis() - this.owner.startTime);
         if (this.owner.getExperiment().getPresentation() != null) {
            this.owner.getExperiment().getPresentation().refresh();
         }
         // Cleared only after elapsed time and the presentation are updated, and before any error
         // is reported to the engine.
         this.owner.runThread = null;
         if (error != null && this.owner.getEngine() != null) {
            this.owner.getEngine().reportError(error, null);
         }

      }

      // blocks the caller until run() has registered this thread
      public final synchronized void awaitStart() {
         synchronized(this.startLock) {
            while(!this.started) {
               try {
                  this.startLock.wait();
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

         }
      }
   }
}
