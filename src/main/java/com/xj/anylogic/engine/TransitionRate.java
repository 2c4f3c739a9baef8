/*
 * Implements a statechart transition fired after an exponentially distributed delay whose rate the
 * active object evaluates. start registers it and schedules the delay, refreshRate reschedules it
 * when the rate changes, and execute checks the guard before leaving the statechart.
 */
package com.xj.anylogic.engine;

/**
 * 封装速度型事件的转移控制逻辑的类。
 */
public class TransitionRate extends Transition {

	private static final long serialVersionUID = 5829160005564839859L;
	
	private double rate = 0.0;
	
	/**
	 * 返回元素的名称。
	 * 
	 */
	public String getName()
	{
		return getActiveObject().getNameOf(this);
	}
	
	/**
	 * 创建一种速度型的转移。
	 * 
	 * @param activeObject 主动对象
	 */
	public TransitionRate(ActiveObject activeObject)
	{
		super(activeObject);
	}
	
	/**
	 * 激活转移。根据运行时速度安排事件触发。
	 */
	public void start() {
		getActiveObject().getStatechartOf(this).addTransition(this);

		rate = getActiveObject().evaluateRateOf(this);
		// A rate of zero or below schedules nothing; the transition stays registered without an
		// event.
		if (rate > 0) {
			scheduleIn(getActiveObject().exponential(rate));
		}
	}

	/**
	 * 停止接收和处理事件。
	 * 
	 */
	public void cancel()
	{
		cancelScheduled();
		getActiveObject().getStatechartOf(this).removeTransition(this);
	}
	
	void execute()
	{
		super.execute();

		if (!getActiveObject().testGuardOf(this))
		{
			getActiveObject().nothingChanged();
			return;
		}
		
		getActiveObject().getStatechartOf(this).removeTransition(this);
		getActiveObject().executeActionOf(this);
	}
	
	final void refreshRate()
	{
		double newRate = getActiveObject().evaluateRateOf(this);
		
		if (newRate == rate)
		{
			return;
		}
		
		// The rate is kept, so a later return to a nonzero rate reschedules.
		if (newRate == 0)
		{
			cancelScheduled();
			rate = newRate;
			return;
		}
		else
		{
			// Redrawing the delay from the new rate is valid because the exponential distribution
			// is memoryless.
			cancelScheduled();
			rate = newRate;
			scheduleIn(getActiveObject().exponential(rate));
		}
	}
}
