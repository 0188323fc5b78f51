/*
 * A Vector whose removals run in constant time by moving the last element into the freed slot, so
 * element order is not kept. Index-based and object-based removals all go through the same swap.
 */
package com.sun.javawand.util;

import java.util.Vector;

public final class WeakOrderVector extends Vector {
    public WeakOrderVector() {
        super();
    }
    public WeakOrderVector(int initialCapacity) {
        super(initialCapacity);
    }

    private void checkIndex(int index) {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        } else if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * Callers must check the index first. Removing index 1 from [a, b, c, d] leaves [a, d, c]. The
     * last slot is nulled so the removed reference is not kept, and modCount is bumped so Vector's
     * iterators detect the change.
     */
    private void removeElementAtUnchecked(int index) {
        modCount++;

        elementCount--;
        if (elementCount > 0) {
            elementData[index] = elementData[elementCount];
        }

        elementData[elementCount] = null;
    }

    public final synchronized void removeElementAt(int index) {
        checkIndex(index);
        removeElementAtUnchecked(index);
    }

    public final synchronized Object remove(int index) {
        checkIndex(index);
        Object oldObj = elementData[index];

        removeElementAtUnchecked(index);

        return oldObj;
    }

    /**
     * Removes only the first occurrence found by indexOf, and returns false when the object is
     * absent.
     */
    public final boolean remove(Object obj) {
        int i = indexOf(obj);
        if (i >= 0) {
            removeElementAt(i);
            return true;
        }
        return false;
    }

    public final Object removeElement(int index) {
        return remove(index);
    }
}
