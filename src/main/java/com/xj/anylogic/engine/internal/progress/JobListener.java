package com.xj.anylogic.engine.internal.progress;

/**
 * Interface to provide feedback on the progress of a Job in
 * JobTask#execute by calling its method
 * 
 * @see JobTask
 */
public interface JobListener {

	/**
	 * Update the progress of the job
	 * 
	 * @param progress_percent completion percentage to report to the user. The
	 *                         value of -1 indicates unknown progress. Values
	 *                         outside the range [-1..100] will be clamped to that
	 *                         range.
	 */
	void onProgress(int progress_percent);

	/**
	 * Provide a message update to any handlers listening for one.
	 * 
	 * @param str_message String to put in the progress text field (if applicable)
	 */
	void onMessage(String str_message);
}
