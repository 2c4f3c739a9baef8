/*
 * Extends the single-run controller to repeated iterations and replications, run either on the
 * inherited engine or, when a worker pool is attached, in parallel on one engine per worker.
 * Engine lookup, step and run counts, progress and presentation registration each branch on
 * whether workerPool is set, deferring to the parent or combining the workers' engines. The two
 * model mutexes are the engine's own locks when an engine exists, so pool workers and command
 * methods synchronize on the same objects.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.atomic.AtomicLong;

abstract class ReplicatedExperiment<ROOT extends ActiveObject> extends ExperimentRunner<ROOT> {
   /**
    * Non-null exactly when the experiment runs in parallel; isParallel tests this.
    */
   transient WorkerPool workerPool;
   private transient Object readLock;
   private transient Object writeLock;
   /**
    * Added to the engines' step counts in getStep and zeroed when a run starts from IDLE.
    */
   final AtomicLong stepCounter = new AtomicLong();
   /**
    * Codes 1 to 6 accepted as confidenceLevel by setVariableReplicationsNumber.
    */
   public static final int CONFIDENCE_LEVEL_80 = 1;
   public static final int CONFIDENCE_LEVEL_90 = 2;
   public static final int CONFIDENCE_LEVEL_95 = 3;
   public static final int CONFIDENCE_LEVEL_98 = 4;
   public static final int CONFIDENCE_LEVEL_99 = 5;
   public static final int CONFIDENCE_LEVEL_99_9 = 6;
   private static final long serialVersionUID = -3060513198050170620L;

   public ReplicatedExperiment(boolean withEngine) {
      super(withEngine);
      this.initLocks();
   }

   public final Engine getEngine() {
      if (this.isParallel()) {
         Thread t;
         // A worker thread gets its own engine; any other thread sees worker 0's engine.
         if ((t = Thread.currentThread()) instanceof WorkerPool.Worker) {
            return ((WorkerPool.Worker)t).getEngine();
         } else {
            return this.workerPool.workers[0].getEngine();
         }
      } else {
         return super.getEngine();
      }
   }

   public long getStep() {
      long step = this.stepCounter.get();
      if (this.isParallel()) {
         int count = this.workerPool.workers.length;

         for(int i = 0; i < count; ++i) {
            WorkerPool.Worker w = this.workerPool.workers[i];
            step += w.getEngine().getStep();
         }

         return step;
      } else {
         return step + super.getStep();
      }
   }

   void restoreShapeOwners() {
      super.restoreShapeOwners();
      this.stepCounter.set(0L);
      if (this.isParallel()) {
         int count = this.workerPool.workers.length;

         for(int i = 0; i < count; ++i) {
            WorkerPool.Worker w;
            // Only workers never started are started, so restarting from IDLE leaves running
            // workers alone.
            if ((w = this.workerPool.workers[i]).getState() == Thread.State.NEW) {
               w.start();
            }
         }

      }
   }

   public double getProgress() {
      if (this.getState() == IDLE) {
         return 0.0D;
      } else if (this.getState() != FINISHED && this.getState() != ERROR) {
         int maxIters;
         // -1 marks unknown progress, when there is no positive maximum or no valid completed
         // count; current iteration 4 of 10 gives 3 completed and 0.3.
         if ((maxIters = this.getMaximumIterations()) <= 0) {
            return -1.0D;
         } else {
            int nIter;
            if ((nIter = this.getNumberOfCompletedIterations()) < 0) {
               return -1.0D;
            } else {
               double progress = (double)nIter / (double)maxIters;

               return progress;
            }
         }
      } else {
         return 1.0D;
      }
   }

   public double[] getSimulationProgress_xjal(double[] progress) {
      if (this.isParallel()) {
         // The caller's array is reused when its length matches the worker count, giving one entry
         // per worker engine.
         if (progress == null || progress.length != this.workerPool.workers.length) {
            progress = new double[this.workerPool.workers.length];
         }

         int k = 0;
         int count = this.workerPool.workers.length;

         for(int i = 0; i < count; ++i) {
            WorkerPool.Worker w = this.workerPool.workers[i];
            progress[k++] = w.getEngine().getProgress();
         }

         return progress;
      } else {
         if (progress == null || progress.length != 1) {
            progress = new double[1];
         }

         progress[0] = this.getEngine().getProgress();
         return progress;
      }
   }

   public int getNumberOfCompletedIterations() {
      // The iteration in progress is not counted: current iteration 1 gives 0 completed.
      return this.getCurrentIteration() - 1;
   }

   public int getRunCount() {
      if (this.isParallel()) {
         int runs = 0;
         int count = this.workerPool.workers.length;

         for(int i = 0; i < count; ++i) {
            runs += this.workerPool.workers[i].getEngine().getRunCount();
         }

         return runs;
      } else {
         return super.getRunCount();
      }
   }

   public abstract int getCurrentIteration();

   public abstract int getMaximumIterations();

   @Deprecated
   public void setVariableReplicationsNumber(int min, int max, int confidenceLevel) {
      // Delegates with a fixed error percent of 0.5.
      this.setVariableReplicationsNumber(min, max, confidenceLevel, 0.5D);
   }

   public abstract void setVariableReplicationsNumber(int min, int max, int confidenceLevel, double errorPercent);

   public abstract void setFixedReplicationsNumber(int count);

   public abstract boolean isUseReplications();

   public abstract void setUseReplications(boolean useReplications);

   public abstract int getCurrentReplication();

   public abstract boolean isLastReplication();

   public void onAfterIteration() {
   }

   public Object getMutexRead_xjal() {
      return this.readLock;
   }

   public Object getMutexWrite_xjal() {
      return this.writeLock;
   }

   public void registerPresentaion_xjal(Presentation presentation) {
      super.registerPresentaion_xjal(presentation);
      if (this.isParallel()) {
         int count = this.workerPool.workers.length;

         for(int i = 0; i < count; ++i) {
            this.workerPool.workers[i].getEngine().setPresentation(presentation);
         }

      }
   }

   final boolean isParallel() {
      return this.workerPool != null;
   }

   public int getParallelEvaluatorsCount() {
      return this.isParallel() ? this.workerPool.workers.length : 1;
   }

   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      stream.defaultReadObject();
      this.initLocks();
   }

   // reuse the engine's locks when an engine exists, else use private ones
   private void initLocks() {
      Engine e = super.getEngine();
      // super.getEngine skips the workerPool branch; this runs again after deserialization because
      // both lock fields are transient.
      this.readLock = null == e ? new Object() : e.eventLock;
      this.writeLock = null == e ? new Object() : e.stateLock;
   }
}
