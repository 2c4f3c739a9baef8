package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.ClosableIterator;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Collection objects allow each {@link ActiveObject} to store other {@link ActiveObject}
 * entities inside as elements. Besides the common collection methods, e.g. <code>size()</code>,
 * <code>contains(Object o)</code>, <code>iterator()</code>, <code>_add(E e)</code>, <code>_remove(E
 * e)</code>, it calculates various statistics over its elements.</p>
 * 
 * <p>Implementations:</p>
 * <ul>
 * <li>{@link ActiveObjectArrayList}, which also gives access to an element by its index.</li>
 * <li>{@link ActiveObjectLinkedHashSet}, which keeps the elements in insertion order.</li>
 * </ul>
 * 
 * @see Utilities
 *
 */
public abstract class ActiveObjectCollection<E extends ActiveObject>
  implements OwnerRestorable, Serializable, Iterable<E> {
	private static final long serialVersionUID = 7760065713819349936L;

    /**
     * Adds an element to the Collection.
     * @param obj element to add
     */
    public abstract void _add(E obj);

    /**
     * Removes an element from the Collection.
     * @param obj element to remove
     * @return true if removed successfully, false otherwise
     */
    public abstract boolean _remove(E obj);

    
    /**
     * Returns the size of the collection.
     * @return the number of elements in the collection
     */
    public abstract int size();
    
    /**
     * Returns true if the collection is empty, else returns false.
     * @return true if the collection is empty
     */
    public abstract boolean isEmpty();
    /**
     * Returns true if the collection contains the element, else returns false.
     * @return true if the collection contains a given element
     */
    public abstract boolean contains(Object key);
    
    /**
     * Returns iterator that iterates over the collection elements.
     * @return iterator over the collection
     */
    @Override
    public abstract Iterator<E> iterator();

    /**
     * Callers must close the returned iterator. Subclasses use it to track iteration while the
     * collection changes.
     */
    abstract ClosableIterator<E> safeIterator();
    
    abstract E get(int index);
    
    /**
     * Throws on an empty collection instead of returning null.
     */
    E first() {
    	Iterator<E> it = iterator();
    	if (!it.hasNext()) throw new RuntimeException(Messages.EMPTY_COLLECTION);
    	return it.next();
    }
    
    /**
     * Lookup by position is only meaningful for ordered subclasses, which override this. Here it
     * always throws.
     */
    int indexOf(Object obj) {
    	throw new RuntimeException(Messages.INDEX_OF_UNSUPPORTED);
    }
    
	/** 
	 * Returns random element from the collection or null if collection is empty. 	 
	 * @return random element from the collection
	 */
    public E random() {
    	// Returns null when empty. Otherwise the index comes from the first element's
    	// uniform_discr, and the element is reached by walking the iterator, so the cost is O(n).
    	int n = size();
    	if (n == 0) return null;
    	Iterator<E> it = iterator();
    	E obj = it.next();
    	int k = obj.uniform_discr(0, n-1);
    	// Example: with n = 5 and k = 3, there is the first next() plus three more, so the element
    	// at index 3 is returned.
    	while (k > 0) {
    		obj = it.next();
    		k--;
    	}
    	return obj;
    }

	/**
	 * <p>Returns sum of the given field over the elements of collection that satisfy the condition.</p>
	 * 
	 * @see Utilities
	 * @return total sum of the field
	 */
    
    public double sum(String fieldLabel, String conditionLabel) {
    	return Utilities.sumField(this, fieldLabel, conditionLabel);
    }

	public double sum(String fieldLabel) {
		return Utilities.sumField(this, fieldLabel);
	}
	
	/**
	 * Returns the average value of the UI Field in the elements of collection. 
	 * @param fieldLabel
	 * @return the average value of the field
	 */
	public double average(String fieldLabel, String conditionLabel) {
		return Utilities.averageField(this, fieldLabel, conditionLabel);
	}

	public double average(String fieldLabel) {
		return Utilities.averageField(this, fieldLabel);
	}
	
	/**
	 * Returns the lowest value of the UI Field in the elements of collection. 
	 * @param fieldLabel
	 * @param conditionLabel
	 * @return the minimal value of the field
	 */
	
	public double min(Collection<? extends ActiveObject> coll, String fieldLabel, String conditionLabel) {
		return Utilities.minField(this, fieldLabel, conditionLabel);
	}

	public double min(String fieldLabel) {
		return Utilities.minField(this, fieldLabel);
	}

	/**
	 * Returns the highest value of the UI Field in the elements of collection.
	 * @param fieldLabel
	 * @return  a maximum value 
	 */
	public double max(String fieldLabel, String conditionLabel) {
		return Utilities.maxField(this, fieldLabel, conditionLabel);
	}	
	
	public double max(String fieldLabel) {
		return Utilities.maxField(this, fieldLabel);
	}	
	
	/**
	 * Calculates how many elements of the collection have the given condition. 
	 * @param conditionLabel UI field on an agent of type boolean preliminary marked as
	 *        a condition
	 * @return the number of elements with the condition = true.
	 */
	public int count(String conditionLabel) {
		return Utilities.countTrue(this, conditionLabel);
	}


	
    /**
     * restores the owner of each element of the collection
     */
    @Override
    public final void restoreOwner(Object owner) {
        // Every element receives the same owner.
        for (ActiveObject ao : this) {
            ao.restoreOwner(owner);
        }
    }

    @Override
	protected final Object clone() throws CloneNotSupportedException {
		// Cloning is always refused, and the method is final, so no subclass can allow it.
		throw new CloneNotSupportedException();
	}

    
    
}
