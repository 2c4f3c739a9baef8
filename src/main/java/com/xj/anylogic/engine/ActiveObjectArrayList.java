package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.ClosableIterator;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.TrackedArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Collection of ActiveObject entities backed by an array list, with access to elements by index.</p>
 */
public class ActiveObjectArrayList<E extends ActiveObject> extends ActiveObjectList<E> {

	private static final long serialVersionUID = -2133625258338586328L;

	/**
	 * Holds the elements in insertion order and allows duplicates. Only _add and _remove change
	 * it.
	 */
	private final ElementList elements;

	/**
	 * Cache for indexOf. Both fields are transient, so after deserialization lastObject is null
	 * and the first lookup searches the whole list.
	 */
	private transient Object lastObject = null;
	private transient int lastIndex;

	public ActiveObjectArrayList() {
		this.elements = new ElementList();
	}

	@Override
	public void _add(E obj) {
		// Nulls are rejected because the indexOf cache uses null to mean "no cached object".
		if (obj == null)
			throw new IllegalArgumentException(Messages.NULL_ELEMENT);
		elements.add(obj);
		// A cached -1 (absent object) may now be out of date, so the cache is dropped.
		if (lastIndex < 0) lastObject = null;
	}

	@Override
	public boolean _remove(E obj) {
		int idx = indexOf(obj);
		if (idx < 0)
			return false;
		// Removing at or before the cached position shifts that position, so the cache is dropped.
		if (idx <= lastIndex) lastObject = null;
		elements.remove(idx);
		return true;
	}
	

	@Override
	public boolean contains(Object key) {
		return elements.contains(key);
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	final ClosableIterator<E> safeIterator() {
		return elements.trackedIterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public E get(int index) {
		return elements.get(index);
	}

	@Override
	final int indexOf(Object obj) {
		// checks the cached position and its neighbours before searching the whole list
		if (lastObject == null) {
			lastObject = obj;
			lastIndex = elements.indexOf(obj);
		} else if (lastObject != obj) {
			// The neighbour checks make index lookups during forward or backward traversal O(1). A
			// miss falls back to a linear search, and -1 is cached for an absent object.
			if ((lastIndex + 1 < elements.size()) && elements.get(lastIndex + 1) == obj) 
				lastIndex = lastIndex + 1;
			else if ((lastIndex > 0) && elements.get(lastIndex - 1) == obj) 
				lastIndex = lastIndex - 1;
			else lastIndex = elements.indexOf(obj);
			lastObject = obj;
		}
		return lastIndex;
	}

	
	@Override
	public E random() {
		int n = elements.size();
		if (n == 0) return null;
		// Draws an index in 0..n-1 through the first element's uniform_discr, then reads it
		// directly, in O(1).
		int k = elements.get(0).uniform_discr(0, n-1);
		return elements.get(k); 
	} 
	
	@Override
	public String toString() {
		if (elements == null) return "null"; //$NON-NLS-1$
		return elements.toString();
	}
	
	private final class ElementList extends TrackedArrayList<E> {
		
		private static final long serialVersionUID = 8759566117478683870L;
		
		private ActiveObjectArrayList owner;
		
		public ElementList() {
			super(true);
			// Kept as a field so the owner is serialized with the list and is available in
			// readObject.
			this.owner = ActiveObjectArrayList.this;
		}
		
		/**
		 * Writes the connections of each agent in the collection after the default data.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			// Format: the default data, then one connections list for each Agent element in
			// iteration order. readObject must read in exactly this order.
			out.defaultWriteObject();
			for(ActiveObject ao : this) {
				if(ao instanceof Agent)
					out.writeObject(((Agent)ao).getConnections());
			}
		}

		/**
		 * Restores the owner collection of each element and the connections of each agent.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
	
			// restore owner and links:
			for(ActiveObject ao : this) {
				// Every element gets its collection back, but only Agents consume a connections
				// entry. This matches what writeObject wrote.
				ao.setReplicatedCollection(owner);
				if(ao instanceof Agent) 
					((Agent)ao).restoreConnections_xjal((LinkedList) in.readObject());
			}
		}
	}


}
