/*
 * Runs submitted tasks one at a time, in submission order, on a single worker thread created on
 * demand. The tasks list is both the queue and the monitor that guards the worker and the paused
 * state. The worker exits when a wait of up to 10 seconds ends with the queue still empty, and the
 * next submit creates a new one. shutdown pauses the executor so the worker exits and leaves
 * queued tasks, and resume starts a worker again if any remain. A task that throws is reported on
 * stderr and does not stop the worker.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.LinkedList;

@SuppressWarnings("nls")
public final class SerialExecutor {
	
	private static int IDLE_EXIT = 0;
	private static int IDLE_WAIT_FOREVER = 1;
	private static int IDLE_WAIT_TIMEOUT = 2;

	private final String threadName;
	private final LinkedList<Runnable> tasks;
	
	private final int priority;
	private final boolean daemon;
	private final int idleMode;
	
	private Thread worker;
	
	private boolean paused;
	
	public SerialExecutor(String threadName, int priority, boolean daemon) {
		this(threadName, priority, daemon, IDLE_WAIT_TIMEOUT);
	}
		
	private SerialExecutor(String threadName, int priority, boolean daemon, int idleMode) {
		super();
		this.tasks = new LinkedList<Runnable>();
		this.worker = null;
		this.paused = false;
		this.threadName = threadName;
		this.priority = priority;
		this.daemon = daemon;
		this.idleMode = IDLE_WAIT_TIMEOUT;
	}
	
	public final void submit(Runnable task) {
		synchronized (this.tasks) {
			this.tasks.add(task);
			// While paused, the task stays queued until resume.
			if (!this.paused) {
				ensureWorker();
			}
		}
	}
	
	/**
	 * Same as {@link #submit(Runnable)}.
	 */
	public final void enqueue(Runnable task) {
		submit(task);
	}
	
	/**
	 * Same as {@link #submit(Runnable)}.
	 */
	public final void post(Runnable task) {
		submit(task);
	}
	
	private void ensureWorker() {
		synchronized (this.tasks) {
			if (this.worker == null) {
				this.worker = new WorkerThread();
				this.worker.setDaemon(this.daemon);
				this.worker.setPriority(this.priority);
				this.worker.start();
			} else {
				// A live worker may be waiting on tasks; notify wakes it to take the new task.
				this.tasks.notify();
			}
		}
	}
	
	public final void shutdown(boolean wait) {
		if (this.paused) {
			return;
		}
		synchronized (this.tasks) {
			if (this.paused) {
				return;
			}
			this.paused = true;
			this.tasks.notify();
			// With wait, this blocks until the exiting worker clears worker and notifies; it
			// returns at once if no worker exists, and an interrupt ends the wait early.
			if (wait) {
				try {
					while (this.worker != null) {
						this.tasks.wait();
					}
				} catch (InterruptedException ignored) {	
				}
			}
		}
	}
	
	public final void resume() {
		if (!this.paused) {
			return;
		}
		synchronized (this.tasks) {
			if (!this.paused) {
				return;
			}
			this.paused = false;
			// A worker is started only when there is queued work.
			if (!this.tasks.isEmpty()) {
				ensureWorker();
			}
		}
	}
	
	private final class WorkerThread extends Thread {
				
		private WorkerThread() {
			super(SerialExecutor.this.threadName);
			setPriority(priority);
			setDaemon(daemon);
		}
		
		public final void run() {
			Runnable task;
			while (true) {
				synchronized (tasks) {
					while (tasks.isEmpty() && !paused) {
						if (idleMode == IDLE_WAIT_FOREVER) {
							try {
								tasks.wait();
							} catch (InterruptedException e) {
							}
						} else if (idleMode == IDLE_WAIT_TIMEOUT) {
							try {
								tasks.wait(10000L);
								// Woken with work, continue goes back to the loop test; woken or
								// timed out with an empty queue, the worker ends.
								if (!tasks.isEmpty()) {
									continue;
								}
								// worker is cleared under the lock so the next submit starts a new
								// thread; notify wakes a shutdown(true) caller waiting for this
								// exit.
								worker = null;
								tasks.notify();
								return;
							} catch (InterruptedException e) {
							}
						} else if (idleMode == IDLE_EXIT) {
							worker = null;
							tasks.notify();
							return;
						} else {
							throw new IllegalStateException();
						}
					}
					// paused is checked before a task is removed, so the remaining tasks stay
					// queued for resume.
					if (paused) {
						worker = null;
						tasks.notify();
						return;
					}
					task = tasks.removeFirst();
				}
				// The task runs outside the lock, so submit is not blocked while it executes.
				try {
					task.run(); 
				} catch (Throwable e) {
					EngineHelpers.rethrowIfThreadDeath(e); 
					System.err.println(String.format(Messages.taskFailed, threadName));
					e.printStackTrace(); 
				}
			}
		}

	}
		
}
