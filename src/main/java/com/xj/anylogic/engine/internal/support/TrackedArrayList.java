/*
 * ArrayList whose tracked iterators stay usable while the list changes, including changes made
 * through other iterators. Each tracked iterator adds itself to a shared set when created and
 * leaves it only on close. Every overridden mutator first calls the ArrayList method, then tells
 * each registered iterator where elements were added, removed or replaced, along with the new
 * modCount. The iterator shifts its indexes and accepts that count. A change that alters modCount
 * without going through these overrides makes the next next or previous throw
 * ConcurrentModificationException. The read-only flag wraps the plain iterators in unmodifiable
 * ones and makes tracked remove, set and add throw.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class TrackedArrayList<E>
	extends ArrayList<E>
{
	private static final long serialVersionUID = 5829465835793600985L;
	
	private final boolean readOnly;
	private transient Set<TrackedIterator> iterators;
	
	public TrackedArrayList() {
		this(false);
	}
	
	private TrackedArrayList(Collection<? extends E> c) {
		this(c, false);
	}

	public TrackedArrayList(int initialCapacity) {
		this(1, false);
	}
	
	public TrackedArrayList(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	private TrackedArrayList(Collection<? extends E> c, boolean readOnly) {
		super(c);
		this.readOnly = false;
	}
	
	private TrackedArrayList(int initialCapacity, boolean readOnly) {
		super(initialCapacity);
		this.readOnly = false;
	}

	public final ClosableIterator<E> trackedIterator() {
		return new TrackedIterator();
	}
	
	public final ClosableListIterator<E> trackedListIterator() {
		return trackedListIterator(0);
	}
	
	public final ClosableListIterator<E> trackedListIterator(int index) {
		if (index < 0 || index > size()) {
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}
		return new TrackedListIterator(index);
	}
	
	private void throwIfReadOnly() {
		if (readOnly) {
			throw new UnsupportedOperationException(Messages.readOnlyListMessage);
		}
	}
	
	@Override
	public Iterator<E> iterator() {
		final Iterator<E> iterator = super.iterator();
		if (readOnly) {
			return new UnmodifiableIterator<E>(iterator);
		}
		return iterator;
	}
	
	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}
	
	@Override
	public ListIterator<E> listIterator(int index) {
		final ListIterator<E> iterator = super.listIterator(index);
		if (readOnly) {
			return new UnmodifiableListIterator<E>(iterator);
		}
		return iterator;
	}

	@Override
	public boolean add(E o) {
		// The size taken before adding is the index where the new element lands. With an iterator
		// at the end, for example cursor 3 on three elements, the cursor moves to 4, so the
		// appended element is not visited.
		final int index = size();
		final boolean result = super.add(o);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				listener.onElementAdded(index, modCount);
			}
		}
		return result;
	}

	@Override
	public void add(int index, E o) {
		super.add(index, o);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				listener.onElementAdded(index, modCount);
			}
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		final int index = size();
		final boolean result = super.addAll(c);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				listener.onElementsAdded(index, c.size(), modCount);
			}
		}
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		final boolean result = super.addAll(index, c);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				listener.onElementsAdded(index, c.size(), modCount);
			}
		}
		return result;
	}

	@Override
	public void clear() {
		// For a cleared list of n elements the range is 0 to n-1, so every cursor goes back to 0
		// and lastReturned is cleared.
		final int lastIndex = size() - 1;
		super.clear();
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				listener.onRangeRemoved(0, lastIndex, modCount);
			}
		}
	}

	@Override
	public Object clone() {
		final TrackedArrayList<E> clone = (TrackedArrayList<E>) super.clone();
		// super.clone copies the field's reference, so it is dropped, and the copy never notifies
		// the original's iterators.
		clone.iterators = null;
		return clone;
	}

	@Override
	public E remove(int index) {
		final Object result = super.remove(index);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				listener.onElementRemoved(index, modCount);
			}
		}
		return (E) result;
	}

	@Override
	public boolean remove(Object o) {
		final int index = indexOf(o);
		if (index < 0) {
			return false;
		}
		// Goes through remove(int) so that the iterators are notified.
		remove(index);
		return true;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				// toIndex is exclusive here, the listeners expect the last removed index
				listener.onRangeRemoved(fromIndex, toIndex - 1, modCount);
			}
		}
	}

	@Override
	public E set(int index, E o) {
		final Object result = super.set(index, o);
		if (iterators != null) {
			final int modCount = this.modCount;
			for (TrackedIterator listener : iterators) {
				// Replacing an element shifts nothing; only the expected count is updated.
				listener.onSet(modCount);
			}
		}
		return (E) result;
	}
	
	/**
	 * Index-based iterator: cursor is the next index to read, and lastReturned is the index that
	 * remove or set acts on, or -1 when there is none.
	 */
	private class TrackedIterator
		implements ClosableIterator<E>
	{
		
		int cursor, lastReturned;
		private int expectedModCount;
		@SuppressWarnings("hiding") private TrackedArrayList list = TrackedArrayList.this;
		
		public TrackedIterator() {
			cursor = 0;
			lastReturned = -1;
			// Registration happens here, so an iterator that is never closed stays referenced by
			// the list and keeps being updated.
			expectedModCount = modCount;
			
			if (iterators == null) {
				iterators = new HashSet<TrackedIterator>();
			}
			iterators.add(this);
		}

		@Override
		public boolean hasNext() {
			// Not checked against modCount; only next, previous and the mutators detect outside
			// changes.
			return cursor != list.size();
		}

		@Override
		public E next() {
			checkForComodification();
			try {
				final Object next = list.get(cursor);
				lastReturned = cursor++;
				return (E) next;
			} catch (IndexOutOfBoundsException e) {
				checkForComodification();
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			if (list.readOnly) {
				throw new UnsupportedOperationException(Messages.readOnlyListMessage);
			}
			if (lastReturned == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();
			try {
				// The list's own remove also notifies this iterator, which moves the cursor back
				// one and clears lastReturned, so a second remove throws IllegalStateException.
				list.remove(lastReturned);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		final void checkForComodification() {
			if (list.modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}
		
		public void onElementRemoved(int index, int modCount) {
			// With cursor 2 and lastReturned 1, removing index 0 gives cursor 1 and lastReturned
			// 0, while removing index 1 gives cursor 1 and lastReturned -1. Removals at or after
			// the cursor change neither.
			if (index < cursor) {
				--cursor;
				if (index == lastReturned) {
					lastReturned = -1;
				} else if (lastReturned != -1) {
					--lastReturned;
				}
			}
			this.expectedModCount = modCount;
		}

		// toIndex is the last removed index (inclusive)
		public void onRangeRemoved(int fromIndex, int toIndex, int modCount) {
			if (cursor > fromIndex) {
				// Only the part of the range before the cursor moves it: with cursor 5 and indices
				// 2 to 7 removed, the length is min(5, 8) - 2 = 3 and the cursor becomes 2.
				final int rangeLength = Math.min(cursor, toIndex + 1) - fromIndex;
				cursor -= rangeLength;
				if (lastReturned > toIndex) {
					lastReturned -= rangeLength;
				} else {
					lastReturned = -1;
				}
			}
			this.expectedModCount = modCount;
		}
	
		public final void onElementAdded(int index, int modCount) {
			// An insert at or before the cursor pushes the cursor on, so next does not return the
			// new element; lastReturned is kept only when it lies above the index.
			if (cursor >= index) {
				++cursor;
				if (lastReturned > index) {
					++lastReturned;
				} else {
					lastReturned = -1;
				}
			}
			this.expectedModCount = modCount;
		}
	
		public final void onElementsAdded(int index, int count, int modCount) {
			if (cursor >= index) {
				cursor += count;
				if (lastReturned > index) {
					lastReturned += count;
				} else {
					lastReturned = -1;
				}
			}
			this.expectedModCount = modCount;
		}
	
		public final void onSet(int modCount) {
			this.expectedModCount = modCount;
		}
		
		@Override
		public final void close()
		{
			// Close only once; a second close finds nothing to remove and trips the assertion when
			// assertions are enabled.
			assert list.iterators != null;
			boolean result = list.iterators.remove(this);
			assert result;
		}
		
	}
	
	private final class TrackedListIterator
		extends TrackedIterator
		implements ClosableListIterator<E>
	{
		private TrackedArrayList list = TrackedArrayList.this;
		
		/**
		 * The superclass constructor has already registered the iterator and set cursor 0 before
		 * the start index is applied.
		 */
		TrackedListIterator(int start) {
			cursor = start;
		}

		@Override
		public final boolean hasPrevious() {
			return cursor != 0;
		}

		@Override
		public final E previous() {
			checkForComodification();
			try {
				final int i = cursor - 1;
				final E previous = (E) list.get(i);
				// After previous, lastReturned equals the cursor, which the base removal handlers
				// do not count as before the cursor; the overrides below clear it for that case.
				lastReturned = cursor = i;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				checkForComodification();
				throw new NoSuchElementException();
			}
		}

		@Override
		public final int nextIndex() {
			return cursor;
		}

		@Override
		public final int previousIndex() {
			return cursor-1;
		}

		@Override
		public final void set(E o) {
			if (list.readOnly) {
				throw new UnsupportedOperationException(Messages.readOnlyListMessage);
			}
			if (lastReturned == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();
			try {
				list.set(lastReturned, o);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}							

		@Override
		public final void add(E o) {
			if (list.readOnly) {
				throw new UnsupportedOperationException(Messages.readOnlyListMessage);
			}
			checkForComodification();
			try {
				// Inserting at the cursor triggers onElementAdded, which moves the cursor past the
				// new element, as ListIterator.add requires.
				list.add(cursor, o);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public final void onElementRemoved(int index, int modCount)
		{
			if (lastReturned == index) {
				lastReturned = -1;
			}
			super.onElementRemoved(index, modCount);
		}
		
		@Override
		public final void onRangeRemoved(int fromIndex, int toIndex, int modCount)
		{
			if (lastReturned >= fromIndex && lastReturned <= toIndex) {
				lastReturned = -1;
			}
			super.onRangeRemoved(fromIndex, toIndex, modCount);
		}
		
	}

}
