/*
 * Connects agents so that messages pass between them. Flat links are symmetric: connect stores
 * each port in the other's flat list, and the peer's message types are swapped, so what one port
 * sends the other receives. Mappings are directional: map records dest as a down link here and
 * this port as an up link of dest. Messages go up through up links in send and down through down
 * links to mapped statecharts in receive, and the owner's callbacks gate each step. Each link list
 * stays null until first used, and the transient owner is set again through restoreOwner.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Port<InMessageType,OutMessageType> implements OwnerRestorable, Serializable{

	private static final long serialVersionUID = 6949707144945160129L;
	
	/** Owner agent */
	private transient ActiveObject owner;
	/** Flat links to other ports */
	private List<Port<OutMessageType, InMessageType>> flatLinks;
	/** Up down links */
	private List<Port<InMessageType, OutMessageType>> upLinks, downLinks;
	/** Statecharts this port is mapped to */
	private List<Statechart> statechartLinks; 
	
	public String getName(){
		// The owner supplies the name, so this throws NullPointerException while owner is null,
		// such as after deserialization but before restoreOwner.
		return owner.getNameOf(this);
	}
	
	public String getFullName(){
		return this.owner.getFullName()+'.'+getName();
	}
	
	@Override
	public String toString(){
		return this.getFullName();
	}
	
	public ActiveObject getActiveObject(){
		return this.owner;
	}
	
	// FLAT LINKS:
	// -----------------------------------------------------------------
	
	/** Create a flat link */
	public void connect(Port<OutMessageType,InMessageType> dest){
		if(this.flatLinks == null){
			createFlatLinks();
		}else{
			//Disallow duplicate links:
			if(this.flatLinks.contains(dest)){
				return;
			}
		}
		if(dest.flatLinks == null){
			dest.createFlatLinks();
		}
		this.flatLinks.add(dest);
		dest.flatLinks.add(this);
	}
	
	/** Remove flat link */
	public void disconnect(Port<OutMessageType,InMessageType> port2){
		// Both ports must have been connected before, because neither list is checked for null
		// here.
		this.flatLinks.remove(port2);
		port2.flatLinks.remove(this);
	}
	
	// UP DOWN LINKS:
	// -----------------------------------------------------------------

	/** Creates up-down link */
	public void map(Port<InMessageType, OutMessageType> dest) {
		// Unlike connect, duplicates are not filtered, so mapping the same pair twice forwards
		// each message twice.
		if (this.downLinks == null) {
			this.createDownLinks();			
		}
		if(dest.upLinks == null){
			dest.createUpLinks();
		}
		
		this.downLinks.add(dest);
		dest.upLinks.add(this);
	}
	
	/** Removes up-down link */
	public void unmap(Port<InMessageType, OutMessageType> port2){
		this.downLinks.remove(port2);
		port2.upLinks.remove(this);
	}
	
	// PORT-STATECHART MAPPINGS:
	// -----------------------------------------------------------------

	/** Creates up-down link to a statechart */
	public void map(Statechart dest) {
		// The statechart keeps no reference back, so only this port's list records the mapping.
		if (this.statechartLinks == null) {
			this.createStatechartLinks();			
		}
		this.statechartLinks.add(dest);		
	}
	
	/** Removes up-down link to a statechart */
	public void unmap(Statechart statechart){
		this.statechartLinks.remove(statechart);
	}
	
	// UTILITY:
	// -----------------------------------------------------------------
	
	public void disconnectAndUnmapAll(){
		//Disconnect all flat ports:
		if(this.flatLinks != null ){
			// Each peer drops this port before this list is cleared, so no peer keeps a one-sided
			// link.
			for(Port<OutMessageType,InMessageType> port: this.flatLinks){
				port.flatLinks.remove(this);
			}
			this.flatLinks.clear();
		}
		
		// Unmap all port-port mappings:
		// Unmap all up ports:
		if(this.upLinks != null ){
			for(Port<InMessageType,OutMessageType> port: this.upLinks){
				port.downLinks.remove(this);
			}
			this.upLinks.clear();
		}
		
		// Unmap all down ports:
		if(this.downLinks != null ){
			for(Port<InMessageType,OutMessageType> port: this.downLinks){				
				port.upLinks.remove(this);
			}
			this.downLinks.clear();
		}
		
		// Unmap all states:
		if(this.statechartLinks != null ){
			this.statechartLinks.clear();
		}		
	}

	@SuppressWarnings("unchecked") // raw port types are used when delegating
	public void send(OutMessageType msg){
		// A false result from the owner's send action stops the message before any forwarding.
		if(!this.owner.executeOnSendActionOf(this, msg)){
			return;
		}
		// Delegate to up ports:
		if(this.upLinks != null){
			// Each up port runs its own owner's send action and forwards further up, and only
			// after that do flat peers receive.
			for(Port port: this.upLinks){
				port.send(msg);
			}
		}
		
		// Flat links:
		if(this.flatLinks != null){
			for(Port port: this.flatLinks){
				port.receive(msg);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void receive(InMessageType msg){
		boolean consume = this.owner.executeOnReceiveActionOf(this, msg);
		// onChange runs even when the message is not consumed, so the owner reacts to every
		// arrival.
		this.owner.onChange();
		if(!consume){
			return;
		}
		
		// Delegate to down ports:
		if(this.downLinks != null){
			// Down ports repeat this method, which lets a message climb up from one agent and
			// descend into the matched agents.
			for(Port port: this.downLinks){
				port.receive(msg);
			}
		}
		
		// Statecharts:
		if(this.statechartLinks != null){
			for(Statechart statechart: this.statechartLinks){
				statechart.receiveMessage(msg);
			}
		}
	}
		
	public List<Port<OutMessageType,InMessageType>> getFlatLinks(){
		if(this.flatLinks != null){
			// The unmodifiable view reflects later link changes but rejects edits made through it.
			return Collections.unmodifiableList(this.flatLinks);
		}
		
		return Collections.emptyList();
	}
	
	public List<Port<InMessageType,OutMessageType>> getUpLinks(){
		if(this.upLinks != null){
			return Collections.unmodifiableList(this.upLinks);
		}
		
		return Collections.emptyList();
	}
	
	public List<Port<InMessageType,OutMessageType>> getDownLinks(){
		if(this.downLinks != null){
			return Collections.unmodifiableList(this.downLinks);
		}
		
		return Collections.emptyList();
	}
	
	public List<Statechart> getStatechartLinks(){
		if(this.statechartLinks != null){
			return Collections.unmodifiableList(this.statechartLinks);
		}
		
		return Collections.emptyList();
	}
	
	// CONSTRUCTION:
	// -----------------------------------------------------------------
	public Port(ActiveObject owner){
		this.owner = owner;
	}
	
	public void onDestroy(){
		this.disconnectAndUnmapAll();
	}
	
	// PRIVATE LINK CONSTRUCTION:
	// -----------------------------------------------------------------
	
	private void createFlatLinks(){		
		this.flatLinks = new LinkedList<Port<OutMessageType, InMessageType>>();
	}
	
	private void createUpLinks(){		
		this.upLinks = new LinkedList<Port<InMessageType, OutMessageType>>(); 
	}

	private void createDownLinks(){		
		this.downLinks = new LinkedList<Port<InMessageType, OutMessageType>>(); 
	}

	private void createStatechartLinks(){		
		this.statechartLinks = new LinkedList<Statechart>(); 
	}
	
	//************************ OwnerRestorable methods ******************************
	@Override
	public void restoreOwner(Object owner){
		//Convert the parameter to proper type:
		if(owner instanceof ActiveObject){
			// Any other argument is ignored, leaving the owner unchanged.
			this.owner = (ActiveObject)owner;
		}
	}

	//********************* End of OwnerRestorable methods **************************

}
