/*
 * Implements a statechart transition fired by a message: start registers it, acceptMessage stores
 * a message that passes the test and schedules an immediate event, and execute checks the guard
 * before leaving the statechart and running the action.
 */
package com.xj.anylogic.engine;

/**
 * 封装相关消息类型的特定转移逻辑的类。该类实例将执行以下功能：  
 * 状态图流程中的转移控制（转移注册与取消注册）  
 * 保存待处理的消息  
 * 执行警卫和转移操作  
 *
 */
public class TransitionMessage extends Transition {

	private static final long serialVersionUID = -3268846626063793546L;

	private Object pendingMessage;

	private int messageIndex;


	public String getName()
	{
		return getActiveObject().getNameOf(this);
	}

	
	/**
	 * 创建一条消息类型的转移。
	 * 
	 * @param activeObject 主动对象
	 */
	public TransitionMessage(ActiveObject activeObject)
	{
		super(activeObject);
	}

	/**
	 * 
	 * 激活转移。开始接收和处理消息。
	 * 
	 */
	public void start()
	{
		getActiveObject().getStatechartOf(this).addTransition(this);
	}

	/**
	 * 
	 * 停止接收和处理消息。
	 * 
	 */
	public void cancel()
	{
		cancelScheduled();
		getActiveObject().getStatechartOf(this).removeTransition(this);
		pendingMessage = null;
	}

	/**
	 * 尝试接受消息。如果转移尚未激活且消息通过检查，则保存该消息并安排立即执行。
	 * 
	 * @param message 要接受的消息
	 * @return 如果消息被接受，返回<code>true</code>，否则返回<code>false</code> 
	 */
	final boolean acceptMessage(Object message)
	{
		// Accepts a message only when isActive() is false, so a second message arriving before the
		// event runs is refused rather than overwriting the pending one.
		if (!isActive() && getActiveObject().testMessageOf(this, message))
		{
			scheduleIn(0);
			pendingMessage = message;
			return true;
		}
		else
		{
			return false;
		}
	}

	void execute()
	{
		super.execute();

		// A failed guard leaves the transition registered, so it can fire later.
		if (!getActiveObject().testGuardOf(this))
		{
			getActiveObject().nothingChanged();
			return;
		}
		
		getActiveObject().getStatechartOf(this).removeTransition(this);
		
		if (pendingMessage != null)
		{
			Object message = pendingMessage;
			// The message is cleared before the action runs, so no stale message remains.
			pendingMessage = null;
			getActiveObject().executeActionOf(this, message);
		}
		else
		{
			getActiveObject().executeActionOf(this, 0);
		}
	}

}
