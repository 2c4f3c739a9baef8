/*
 * Runs SequencedTasks on a fixed set of daemon threads, sized by EngineHelpers.maxThreads, each
 * owning an engine created by the experiment. submit numbers each task and appends it to a shared
 * FIFO queue; workers remove tasks under the queue monitor, run them, then call finish. The queue
 * monitor guards the queue and each worker's timedOut flag, while the workers array is the monitor
 * for busy flags and idle waits. A worker idle for 20 seconds exits, and the next submit replaces
 * it with a new thread keeping its index and engine.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;

final class WorkerPool {
   private int nextToFinish = 0;
   private int nextSequence = 0;
   /**
    * Its monitor also wakes idle workers and waitForQueueEmpty.
    */
   private final LinkedList<SequencedTask> queue = new LinkedList();
   private final ReplicatedExperiment<?> experiment;
   private final SortedSet<SequencedTask> finished;
   private final boolean finishInOrder;
   final WorkerPool.Worker[] workers;

   WorkerPool(ReplicatedExperiment<?> experiment, boolean ordered) {
      this.experiment = experiment;
      this.finishInOrder = false;
      finished = null;
      this.workers = new WorkerPool.Worker[EngineHelpers.maxThreads];

      for(int i = 0; i < this.workers.length; ++i) {
         this.workers[i] = new WorkerPool.Worker(i);
      }

   }

   final void submit(SequencedTask task) {
      synchronized(this.queue) {
         // replace workers that exited after idling too long
         for(int i = 0; i < this.workers.length; ++i) {
            if (this.workers[i].timedOut) {
               // Done under the queue lock, the same lock under which a worker sets timedOut, so
               // no exited worker is missed; the replacement reuses the old engine.
               this.workers[i] = new WorkerPool.Worker(this.workers[i]);
               this.workers[i].start();
            }
         }

         // Numbers start at 0 and grow by one per submit.
         task.sequence = this.nextSequence++;
         this.queue.add(task);
         this.queue.notifyAll();
      }
   }

   public final WorkerPool.Worker[] getWorkers() {
      return this.workers;
   }

   public final void startAll() {
      int count = this.workers.length;

      for(int i = 0; i < count; ++i) {
         WorkerPool.Worker w;
         if ((w = this.workers[i]).getState() == Thread.State.NEW) {
            w.start();
         }
      }

   }

   /**
    * Woken each time a worker removes a task; an interrupt ends the wait early.
    */
   public final void waitForQueueEmpty() {
      try {
         while(true) {
            synchronized(this.queue) {
               if (this.queue.isEmpty()) {
                  return;
               }

               this.queue.wait();
            }
         }
      } catch (InterruptedException e) {
      }
   }

   /**
    * An empty queue is not enough because taken tasks may still be running, so this then waits
    * until no worker has busy set.
    */
   public final void waitForIdle() {
      this.waitForQueueEmpty();

      try {
         synchronized(this.workers) {
            while(this.anyBusy()) {
               this.workers.wait();
            }
         }
      } catch (InterruptedException e) {
      }
   }

   private boolean anyBusy() {
      synchronized(this.workers) {
         int count = this.workers.length;

         for(int i = 0; i < count; ++i) {
            if (this.workers[i].busy) {
               return true;
            }
         }

         return false;
      }
   }

   public final boolean allIdle() {
      int count = this.workers.length;

      for(int i = 0; i < count; ++i) {
         if (this.workers[i].busy) {
            return false;
         }
      }

      return true;
   }

   final class Worker extends Thread {
      private static final long idleTimeoutMillis = 20000L;
      private final int index;
      private final Engine engine;
      boolean busy = false;
      private volatile SequencedTask currentTask;
      private boolean timedOut = false;
	private WorkerPool owner;

      Worker(WorkerPool.Worker previous) {
         this(previous.index, previous.engine);
      }

      Worker(int index) {
         this(index, WorkerPool.this.experiment.createEngine());
      }

      private Worker(int index, Engine engine) {
         this.owner = WorkerPool.this;
         this.index = index;
         this.engine = engine;
         this.setName(Messages.workerThreadName + " " + index);
         this.setDaemon(true);
         this.setPriority(Thread.MIN_PRIORITY);
      }

      public final void run() {
         try {
            while(true) {
               SequencedTask task;
               synchronized(this.owner.queue) {
                  // Taken once per idle spell, so wakeups do not extend the total wait past 20
                  // seconds; after that the thread ends with timedOut set.
                  long start = System.currentTimeMillis();

                  while(this.owner.queue.isEmpty()) {
                     if (System.currentTimeMillis() - start >= idleTimeoutMillis) {
                        this.timedOut = true;
                        return;
                     }

                     this.owner.queue.wait(idleTimeoutMillis);
                  }

                  // Set while still holding the queue lock and before removal, so a waiter that
                  // finds the queue empty also finds this worker busy.
                  synchronized(this.owner.workers) {
                     this.busy = true;
                  }

                  this.currentTask = task = this.owner.queue.removeFirst();
                  this.owner.queue.notifyAll();
               }

               // Each task runs on the engine of the worker that took it.
               task.engine = this.engine;

               while(true) {
                  if (task.runsBefore) {
                     // Write mutex then read mutex, the same order for before and after.
                     synchronized(this.owner.experiment.getMutexWrite_xjal()) {
                        synchronized(this.owner.experiment.getMutexRead_xjal()) {
                           task.before();
                        }
                     }
                  }

                  task.execute();
                  if (task.runsAfter) {
                     synchronized(this.owner.experiment.getMutexWrite_xjal()) {
                        synchronized(this.owner.experiment.getMutexRead_xjal()) {
                           task.after();
                        }
                     }
                  }

                  if (!task.repeat()) {
                     break;
                  }
               }

               this.currentTask = null;
               if (this.owner.finishInOrder) {
                  // finish completed tasks strictly in submission order
                  synchronized(this.owner.finished) {
                     this.owner.finished.add(task);
                     Iterator iter = this.owner.finished.iterator();

                     while(iter.hasNext()) {
                        SequencedTask done;
                        if ((done = (SequencedTask)iter.next()).sequence == this.owner.nextToFinish) {
                           done.finish();
                           iter.remove();
                           this.owner.nextToFinish++;
                        } else if (done.sequence < this.owner.nextToFinish) {
                           throw new IllegalStateException();
                        } else {
                           break;
                        }
                     }
                  }
               } else {
                  task.finish();
               }

               synchronized(this.owner.workers) {
                  this.busy = false;
                  // Lets waitForIdle recheck anyBusy now this worker is free.
                  this.owner.workers.notifyAll();
               }
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         } finally {
            if (this.busy) {
               // a task failed: let submit start a replacement and release waitForIdle
               this.currentTask = null;
               synchronized(this.owner.queue) {
                  this.timedOut = true;
               }

               synchronized(this.owner.workers) {
                  this.busy = false;
                  this.owner.workers.notifyAll();
               }
            }
         }
      }

      final SequencedTask getCurrentTask() {
         return this.currentTask;
      }

      public final Engine getEngine() {
         return this.engine;
      }
   }
}
