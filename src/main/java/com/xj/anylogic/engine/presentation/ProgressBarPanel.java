package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.PackedString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Drawing panel used to display progress bars
 */
final class ProgressBarPanel extends JPanel
{
	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = 7971516545197058440L;

	/**
	 * Stores the values associated to the bars
	 */
	private double[] values = new double[1];

	/**
	 * Timer used to delay the display of decreasing values
	 */
	private Timer timer = null;

	// Styles of progress base
	// --

	private Color barColor;

	private Color fillColor;

	private Color borderColor;

	/**
	 * Panel constructor
	 */
	ProgressBarPanel()
	{
		// setup fixed sizes
		this.setMinimumSize(new Dimension(50,18));
		// Height is fixed at 18 pixels. When the panel is taller, paintComponent centers an
		// 18-pixel strip instead of stretching the bars.
		this.setPreferredSize(new Dimension(100,18));
		this.setMaximumSize(new Dimension(100,18));

		// get colors
		this.barColor = UIManager.getColor(new PackedString(new long[]{-4511860384723549263L,
			-1884726633534274611L,-3483369027192379385L,-1188043528841697697L}).toString());
		// Each color falls back to a fixed color when the look and feel defines no value for the
		// key.
		if(this.barColor == null)
		{
			this.barColor = Color.blue;
		}
		this.fillColor = UIManager.getColor(new PackedString(new long[]{1930272739728961726L,
			-1648200515026837488L,-3845193402066521673L,-1188159714487107718L}).toString());
		if(this.fillColor == null)
		{
			this.fillColor = Color.white;
		}
		this.borderColor = UIManager.getColor(new PackedString(new long[]{-20061134077943095L,
			-3791709644232210722L,2108586727384772334L,-4250954240779047077L}).toString());
		if(this.borderColor == null)
		{
			this.borderColor = Color.gray;
		}
	}
	
	/**
	 * Sets the timer used to schedule the delayed value updates
	 * @param timer a timer
	 */
	public final void setTimer(final Timer timer)
	{
		this.timer = timer;
	}

	/**
	 * Task restoring a value that has been masked
	 */
	private final class ValueRestoreTask extends TimerTask
	{
		/**
		 * Index of the value to restore
		 */
		private final int index;

		/**
		 * Value to restore
		 */
		private final double value;
		
		/**
		 * Constructor
		 * @param index an int
		 * @param value a double
		 */
		public ValueRestoreTask(final int index, final double value)
		{
			super();
			this.index = index;
			this.value = value;
		}
	
		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public final void run()
		{
			// The restore applies only while the index still exists and still holds the 1.0 mask.
			// If a newer value replaced the mask during the 200 ms delay, the restore is dropped.
			if(this.index < values.length && values[this.index] == 1.0)
			{
				values[this.index] = this.value;
				repaint();
			}
		}
	}

	/**
	 * Sets all the progress bars values
	 * @param values an array of double
	 */
	final void setValues(final double[] values)
	{
		// check for replacements to schedule
		if(this.timer != null)
		{
			// Only indexes present in both the old and new arrays are compared. Extra bars in a
			// longer new array are shown at once.
			int len = Math.min(this.values.length,values.length);
			for(int i=0; i<len; i++)
			{
				// A decrease is first shown as a full bar and then restored after 200 ms. An old
				// value already masked at 1.0 is not rescheduled. The mask is written into the
				// caller's array, which then becomes the stored array.
				if(values[i] < this.values[i] && this.values[i] != 1.0)
				{
					// attach the task
					this.timer.schedule(new ValueRestoreTask(i,values[i]),200);

					// mask the current value
					values[i] = 1.0;
				}
			}
		}

		// save the values
		this.values = values;

		// schedule a repaint
		repaint();
	}	

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected final void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		
		// creates a graphics on the panel
		Graphics2D panelG2D = (Graphics2D) g.create();
		int w = this.getWidth();
		int h = this.getHeight();
		try
		{
			// Taller panels keep an 18-pixel strip, centered by shifting down half the extra
			// height.
			if(h > 18)
			{
				panelG2D.translate(0,(h-18)/2);
				h = 18;
			}

			// draw border
			panelG2D.setStroke(UtilitiesDrawing.getDefaultStroke());
			panelG2D.setColor(this.borderColor);
			// The border is one pixel wide on each side, so the inner area is 2 pixels smaller in
			// both directions.
			panelG2D.drawRect(0,0,w-1,h-1);

			// account for border
			w -= 2;
			h -= 2;
			
			// draw inside
			if(w > 0 && h > 0)
			{
				// set clipping rectangle
				panelG2D.setClip(1,1,w,h);

				// move origin inside border
				panelG2D.translate(1,1);

				// fill background 
				panelG2D.setColor(this.fillColor);
				panelG2D.fillRect(0,0,w,h);

				// scale for progress bar display				
				panelG2D.scale(((double) w)/1000,((double) h)/this.values.length);
				// Horizontally, 1000 units span the inner width. Vertically, each bar gets one
				// unit row, and the half-unit shift draws each line through the middle of its row.
				// Example: an inner width of 98 and a value of 0.5 give x = 500 units, about 49
				// pixels.
				panelG2D.translate(0,0.5);
				
				// draw the bars
				panelG2D.setColor(this.barColor);
				panelG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				for(int i=0; i<this.values.length; i++)
				{
					// Zero or negative values draw nothing.
					if(this.values[i] > 0)
					{
						panelG2D.drawLine(0,i,(int) Math.round(
							this.values[i]*1000),i);
					}
				}
			}
		}
		finally
		{
			panelG2D.dispose();
		}
	}
}
