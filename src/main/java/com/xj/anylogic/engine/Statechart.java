package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/** A state transition system (statechart) of an agent.
*/ 
public class Statechart implements OwnerRestorable, Serializable{	
	
	/** Owner agent */
	private transient ActiveObject owner;	
	/** The current leaf state */
	private short activeState;

	/**
	 * Currently active transitions; only the first activeTransitionCount entries are in use
	 */
	private Transition[] transitions;
	
	/**
	 * Bounded by the array length set in the constructor.
	 */
	private int activeTransitionCount = 0;
	
	/* Pending events */
	private LinkedList<Object> pendingEvents;
	/**
	 * Model time at which the queued events were fired; a later time makes them all outdated.
	 */
	private double pendingEventTime = Double.NEGATIVE_INFINITY;
	
	private static final long serialVersionUID = -1292165324460661780L;
	
	
	public String getName(){
		return this.owner.getNameOf(this);
	}
	
	public String getFullName(){
		return this.owner.getFullName()+'.'+getName();
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(this.getFullName());
		
		sb.append(EngineHelpers.lineSeparator);
		sb.append(Messages.activeStateLabel).append(getActiveObject().getNameOfState(getActiveSimpleState())).append(EngineHelpers.lineSeparator);
		
		sb.append(Messages.activeTransitionsLabel).append(" [").append(this.activeTransitionCount).append("]:");
		for(int i=0;i<this.activeTransitionCount;i++){
			sb.append(transitions[i]).append(' ');
		}
		
		if(pendingEvents!=null){			
			sb.append(EngineHelpers.lineSeparator);
			sb.append(Messages.pendingEventsLabel).append(" [").append(pendingEvents.size()).append("]:").append(EngineHelpers.lineSeparator);
			int i=0;
			for(Object o:pendingEvents){
				sb.append(i).append(": ").append(o).append(EngineHelpers.lineSeparator);
				// At most 10 events are printed, followed by "...".
				if(i==9){
					sb.append("...").append(EngineHelpers.lineSeparator);
					break;
				}
				i++;
			}
		}
		return sb.toString();		
	}
	
	public ActiveObject getActiveObject(){
		return this.owner;
	}
	
	/**
	 * Sends a message to all enabled by message transitions. Returns true if at
	 * least one transition is activated by the message
	 * 
	 * @param message
	 * @return boolean Whether or not any transitions were caused by this message.
	 */
	public boolean receiveMessage(Object message) {
		
		boolean b = false;
		// Every active message transition is offered the message; the loop does not stop at the
		// first acceptance.
		for (int i = 0; i < this.activeTransitionCount; i++) {
			Transition t = this.transitions[i];
			if (t instanceof TransitionMessage && ((TransitionMessage) t).acceptMessage(message)) {
				b = true;
			}
		}
		return b;
	}

	/**
	 * Sends a message to all enabled by message transitions. Returns true if at
	 * least one transition is activated by the message.
	 * @param message
	 * @return boolean Whether or not any transitions were caused by this message.
	 */
	public boolean receiveMessage(int message) {
		// Boxed, so message transitions see an Integer.
		return receiveMessage(Integer.valueOf(message));
	}

	/**
	 * Returns whether or not the given state is active in this statechart. The
	 * given state might be a substate of an active state.
	 * 
	 * @param state
	 * @return boolean Whether or not the given state is active in this
	 *         statechart. The given state might be a substate of an active
	 *         state.
	 */
	public boolean isStateActive(short state) {
		// The given state may be an ancestor of the active leaf state.
		return (state == this.activeState) ? true : this.owner.stateContainsState(state,
				this.activeState);
	}


	/**
	 * Returns the id of the active leaf state.
	 * 
	 * @return short The id of the active leaf state.
	 */
	public short getActiveSimpleState(){
		return this.activeState;
	}

	/**
	 * Fires an event: it is queued and offered to the active message transitions.
	 * Events queued at an earlier model time are discarded.
	 * 
	 * @param event
	 */
	public void fireEvent(Object event) {
		if (this.pendingEvents == null) {
			this.pendingEvents = new LinkedList<Object>();
		}

		// Delete outdated events
		double tnow = this.getActiveObject().time();
		// Events fired at the same model time accumulate; those from an earlier time are dropped
		// first.
		if (this.pendingEventTime < tnow) {
			this.pendingEvents.clear();
		}

		this.pendingEvents.addLast(event);
		this.pendingEventTime = tnow;
		this.processPendingEvents();
	}

	/** Constructs a new statechart in given agent.
	 * @param owner
	 * @param transitionCount the maximum number of simultaneously active transitions
	 */
	public Statechart(ActiveObject owner, short transitionCount){
		
		this.owner = owner;
		// Capacity is fixed; activating more transitions than this at once throws
		// ArrayIndexOutOfBoundsException.
		this.transitions = new Transition[transitionCount];
	}
	
	/** Starts the statechart */
	public void start(){
		this.owner.executeActionOf(this);
	}
	
	/** A setter conventionally named - used by initializer. Not intended for other use 
	 *  (hence the special name) 
	 * @param activeState
	 */
	public void setActiveState_xjal(short activeState){
		this.activeState = activeState;
	}
	
	// INTERNAL METHODS - to be used by xjal code:
	// -----------------------------------------------------------

	final void addTransition(Transition transition){
		this.transitions[this.activeTransitionCount++] = transition;
		
		// A newly activated transition may accept a pending event:
		this.processPendingEvents();
	}

	
	final void removeTransition(Transition transition){
		int i = 0;
		do{
			if(this.transitions[i] == transition){
				// Shifts later entries left to keep activation order; matching is by identity.
				for(int j=i;j<this.activeTransitionCount-1;j++){
					transitions[j] = transitions[j+1];
				}
				--this.activeTransitionCount;
				return;
			}
			i++;
		}while(i < this.activeTransitionCount);
		throw new RuntimeException("INTERNAL ERROR: a statechart transition being deactivated is not active");
	}

	
	public void onChange(){
		for (int i = 0; i < this.activeTransitionCount; i++) {
			Transition transition = this.transitions[i];
			if (transition instanceof TransitionRate) {
				((TransitionRate) transition).refreshRate();
			}else if(transition instanceof TransitionCondition){
				((TransitionCondition) transition).recheckCondition();
			}
		}
	}
	
	public void onDestroy(){
		// Destroy all active transitions:
		for (int i = 0; i < this.activeTransitionCount; i++) {
			Transition transition = this.transitions[i];
			transition.onDestroy();
		}
		// Array entries are not cleared, only the count is reset.
		this.activeTransitionCount = 0;
	}

	//*************************************************
	//Private methods:

	private void processPendingEvents(){
		if(this.pendingEvents == null){
			return;
		}
		
		// Events from an earlier model time can no longer be accepted and are dropped.
		if(this.getActiveObject().time() > this.pendingEventTime){
			this.pendingEvents.clear();
			return;
		}
		
		// Try to process pending events:
		// Process from earliest, and stop once an event is accepted:
		int processed = 0; // Index of the accepted event
		Iterator<Object> iterator = this.pendingEvents.iterator();
		// Queue A, B, C with B accepted gives processed = 1: A and B are removed and C stays.
		while(iterator.hasNext() && !receiveMessage(iterator.next())){
			++processed;
		}
		
		// When no event was accepted the queue is kept, so transitions activated later at the same
		// time can still take them.
		if(processed < this.pendingEvents.size()){
			// Delete the accepted event and all before it
			for(int i=0; i<=processed; ++i){
				this.pendingEvents.removeFirst();
			}
			return;
		}
		
		// Do not delete anything:
			
	}
	
	//************************ OwnerRestorable methods ******************************
	@Override
	public void restoreOwner(Object owner){
		//Convert the parameter to proper type:
		if(owner instanceof ActiveObject){
			this.owner = (ActiveObject)owner;
		}
	}

	//********************* End of OwnerRestorable methods **************************
	
}
