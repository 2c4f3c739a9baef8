/*
 * Constant label strings for chart settings. Most ...Label constants wrap their text in double
 * quotes and end with a semicolon, so they can be joined into one semicolon-separated row. The
 * ...Text constants are plain unquoted values. xyLabels already holds two quoted fields and has no
 * trailing semicolon.
 */
package com.xj.anylogic.engine.internal.support;

public interface ChartLabels {
	
	public static final String xyLabels = 
			  "\"x\";"+ //$NON-NLS-1$
			  "\"y\""; //$NON-NLS-1$
			  
	public static final String envelopesLabel = "\"Envelopes\";"; //$NON-NLS-1$
	
	// bins labels
	public static final String countLabel = "\"Count\";"; //$NON-NLS-1$
	public static final String integralLabel = "\"Integral\";"; //$NON-NLS-1$
	public static final String valuesRangeLabel = "\"Values Range\";"; //$NON-NLS-1$
	public static final String fixedText = "Fixed"; //$NON-NLS-1$
	public static final String autoDetectedText = "Automatically detected"; //$NON-NLS-1$
	public static final String numberOfIntervalsLabel = "\"Number Of Intervals\";"; //$NON-NLS-1$
	
	// percentiles labels
	public static final String percentilesLabel = "\"Percentiles\";"; //$NON-NLS-1$
	public static final String enabledText = "Enabled"; //$NON-NLS-1$
	public static final String disabledText = "Disabled"; //$NON-NLS-1$
	public static final String lowPercentLabel = "\"Low Percent\";"; //$NON-NLS-1$
	public static final String highPercentLabel = "\"High Percent\";"; //$NON-NLS-1$
	public static final String initialIntervalWidthLabel = "\"Initial Interval Width\";"; //$NON-NLS-1$
	
}
