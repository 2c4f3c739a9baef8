package com.xj.anylogic.engine.internal.progress;

/**
 * Task intended to be used with
 * {@link JobRunner#runWithDialog} or {@link JobRunner#runWithOverlay} methods.
 * Extend this class in your own code to provide asynchronous work.
 * <p>
 * Pass an object of type JobTask to {@link JobRunner#runWithDialog} or {@link JobRunner#runWithOverlay} as a parameter. Asynchronous execution will start automatically.
 * Report progress in the method execute by accepting a JobListener object and using its <code>onProgress(int)</code> and <code>onMessage(String)</code> methods.
 * Provide a fallback result for cancelled activities by overriding <code>getFallbackValue</code>.
 */
public abstract class JobTask<RESULT_VALUE_TYPE> {
	/**
	 * The actual work being carried out
	 * 
	 * @param listener listener for feedback from the running task
	 * @return RESULT_VALUE of the task execution
	 */
	public abstract RESULT_VALUE_TYPE execute(JobListener listener);
	/**
	 * Retrieve the fallback value used as the result when the task is cancelled.
	 * <p>
	 * By default <code>getFallbackValue</code> method returns <code>null</code>.
	 */
	public RESULT_VALUE_TYPE getFallbackValue() {
		// A null fallback means getValue does not use it and falls through to the failure or the
		// result.
		return null;
	}
}
