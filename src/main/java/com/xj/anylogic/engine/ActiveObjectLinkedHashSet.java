package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.ClosableIterator;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.support.UnmodifiableIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * <p>Collection of ActiveObject entities backed by a LinkedHashSet.</p>
 */
public class ActiveObjectLinkedHashSet<E extends ActiveObject> extends ActiveObjectList<E> {

	private static final long serialVersionUID = 2842716364488022989L;

	/**
	 * Format string for the ConcurrentModificationException messages in SafeIterator; each throw
	 * site supplies its own argument.
	 */
	private static final String concurrentModificationMessage;
	static {
		PackedString str1 = new PackedString(new long[] {
				-5362159816552458456L, 6742985959419997346L, 3073800010397631357L, 2863774643726713315L, -456995097733749672L, 6177086654563977480L, 3067619971679870574L, 1363491207712017846L, -767942772708431866L
				});
		concurrentModificationMessage = str1.toString();
	}
	
	private final Set<E> elements;
	/**
	 * Created lazily by the first SafeIterator. An iterator stays registered and keeps receiving
	 * notifications until close() is called.
	 */
	private transient Set<SafeIterator> activeIterators;
	
	public ActiveObjectLinkedHashSet() {
		this.elements = new ElementSet();
	}

	
	@Override
	public boolean contains(Object obj) {
		return elements.contains(obj);
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return new UnmodifiableIterator<E>(elements.iterator());
	}

	@Override
	final ClosableIterator<E> safeIterator() {
		return new SafeIterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	/**
	 * Cursor for get(): a forward request such as get(3) followed by get(5) advances the cached
	 * iterator by two steps. A backward request restarts from the head.
	 */
	private transient int cachedIndex = -1;
	private transient Iterator<E> cachedIterator;
	private transient E cachedElement;
	
	@Override
	public E get(int index) {
		if (index < 0 || index >= elements.size()) throw new IndexOutOfBoundsException("Index: "+index+", Size: "+elements.size()); //$NON-NLS-1$ //$NON-NLS-2$
		// cache iterator over the set at the given position.
		int i = cachedIndex;
		if (i != -1 && index >= i) {
			Iterator<E> it = cachedIterator;
			E obj = cachedElement;
			if (it != null && obj != null) {
				for (int j = i; j < index; j++) obj = it.next();
				// The walk is committed only if no other call reset the cache meanwhile.
				if (i == cachedIndex) {
					cachedIndex = index;
					cachedElement = obj;
					return obj;
				}
			}
		}
		// Cache miss: walk from the head, O(index).
		cachedIndex = -1;
		Iterator<E> iter = elements.iterator();
		int k = 0;
		while (k < index) {
			iter.next();
			k++;
		}
		E obj = iter.next();
		cachedElement = obj;
		cachedIterator = iter;
		cachedIndex = index;
		return obj; 
	}

	private transient Object lastQueried = null;
	private transient int lastIndexResult;
	
	@Override
	final int indexOf(Object obj) {
		if (obj != lastQueried) {
			// If obj is the element last returned by get, its index is already known. Otherwise a
			// linear search runs, returning -1 if obj is absent.
			if (obj != cachedElement) {
				lastIndexResult = -1;
				int idx = 0;
				for (ActiveObject obj2 : elements) {
					if (obj2 == obj) {
						lastIndexResult = idx;
						break;
					}
					idx++;
				}
			} else lastIndexResult = cachedIndex;
			lastQueried = obj;
		}
		return lastIndexResult;
	}

	@Override
	public void _add(E obj) {
		if (obj == null)
			throw new IllegalArgumentException(Messages.NULL_ELEMENT);
		// The cached iterator belongs to the LinkedHashSet and fails on its next use after a
		// change, so the cache is dropped before mutating.
		cachedIndex = -1; cachedElement = null; cachedIterator = null;
		boolean changed = elements.add(obj);
		lastQueried = null;
		// A duplicate add changes nothing and leaves open iterators alone. A real add makes them
		// rebuild on their next use.
		if (changed && activeIterators != null) {
			for (SafeIterator it : activeIterators)
				it.invalidate();
		}
		cachedIndex = -1;
	}

	@Override
	public boolean _remove(E obj) {
		cachedIndex = -1; cachedElement = null; cachedIterator = null;
		boolean changed = elements.remove(obj);
		// Open iterators get the removed element so they can reposition relative to it.
		if (changed) {
			lastQueried = null;
			if (activeIterators != null) {
				for (SafeIterator it : activeIterators)
					it.onElementRemoved(obj);
			}
		}
		cachedIndex = -1;
		return changed;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A transient int is deserialized as 0, which would look like a valid cached index.
		cachedIndex = -1;
	}
	
	private final class SafeIterator implements ClosableIterator<E> {

		private Iterator<E> delegate = null;
		/**
		 * The iterator itself is the sentinel for "nothing consumed yet". null means the element
		 * was removed.
		 */
		private Object current = this;
		private Object previous = this;
		private ActiveObjectLinkedHashSet owner = ActiveObjectLinkedHashSet.this;
		public SafeIterator() {
			if (activeIterators == null) activeIterators = new HashSet<SafeIterator>();
			activeIterators.add(this);
		}

		@Override
		public final void close() {
			// Each iterator must be closed exactly once; the assert checks it was still
			// registered.
			assert (this.owner.activeIterators != null);
			boolean r = this.owner.activeIterators.remove(this);
			assert(r);
		}
		
		@Override
		public final boolean hasNext() {
			resync();
			return delegate.hasNext();
		}
		
		private E nextElement() {
			resync();
			E e = delegate.next();
			previous = current;
			current = e;
			return e;
		}
		
		@Override
		public final E next() {
			return nextElement();
		}
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException(Messages.REMOVE_UNSUPPORTED);
		}

		public final void invalidate() {
			delegate = null;
		}
		
		public final void onElementRemoved(E element) {
			delegate = null;
			// If the current element was removed, resync resumes after the previous one. If the
			// previous one was removed, resync resumes at the current one.
			if (element == current) {
				current = (previous == this) ? this : null;
				resync();
			} else if (element == previous){
				previous = null;
				resync();
			}
		}
		
		// recreates the underlying iterator after the set changed and moves it back to the current element
		private void resync() {
			// A delegate is rebuilt only after invalidate or onElementRemoved. Rebuilding costs
			// O(position).
			if (delegate != null) return;
			delegate = this.owner.elements.iterator();
			// Nothing consumed yet, so a fresh iterator from the head is already in the right
			// place.
			if (current == this) return;
			// Exactly one element consumed: it must still be first in the set, otherwise an
			// exception is thrown.
			if (previous == this) {
				if (!(delegate.hasNext() && (delegate.next() == current)))
					throw new ConcurrentModificationException(
									String.format(concurrentModificationMessage, 
											new PackedString(new long[]{-4561652237195167289L, -7538982730335140154L, 6028465769436823777L, 7652877093007475813L, -7501382995243382563L,-5758686200014723286L}).toString())
								);
				return;
			}
			// Walks from the head to the surviving anchor element so that it becomes current
			// again. If the anchor is gone, an exception is thrown.
			Object end = (current != null) ? current : previous;
			if (end != null) {
				current = this;
				previous = this;
				while (true) {
					if (!delegate.hasNext()) 
						throw new ConcurrentModificationException(
								String.format(concurrentModificationMessage, 
										new PackedString(new long[]{-2393270047557898860L, 461756254138224006L, 1752798840255805976L, 8806906067707322525L}).toString())
							);
					E e = delegate.next();
					previous = current;
					current = e;
					if (e == end) {
						return;
					}
				}
			}
			// Reached only when both the current and previous elements were removed.
			throw new ConcurrentModificationException(
					String.format(concurrentModificationMessage, 
							new PackedString(new long[]{5728045479056939680L, -4469294360417118281L, 3137645258101502041L, 1762061312597867729L, -1240472313019340912L, -3817567865975507702L}).toString())
					);
		}
		
	}
	
	private final class ElementSet extends LinkedHashSet<E> {
		
		private static final long serialVersionUID = -4444320885593035829L;
		private ActiveObjectLinkedHashSet owner;
		
		private ElementSet() {
			super();
			this.owner = ActiveObjectLinkedHashSet.this;
		}
		
		/**
		 * Writes each agent of the collection with its connections, followed by null
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			// Format: the default data, then an (agent, connections) pair for each Agent element,
			// then a null terminator that readObject stops on.
			out.defaultWriteObject();
			for(ActiveObject ao : this) {
				if(ao instanceof Agent){
					Agent agent = (Agent)ao;
					out.writeObject(agent);
					out.writeObject(agent.getConnections());
				}
			}
			out.writeObject(null);
		}

		/**
		 * Restores the owner collection of each element and the connections of each agent
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// Every element gets this collection back first. Then agent and connections pairs are
			// read until the null terminator.
			in.defaultReadObject();
	
			// restore owner and links:
			for(ActiveObject ao : this) 
				ao.setReplicatedCollection(owner);	
			Agent agent;
			while ((agent = (Agent)in.readObject()) !=  null)
				agent.restoreConnections_xjal((LinkedList)in.readObject());
		
		}

		
	
	}


}
