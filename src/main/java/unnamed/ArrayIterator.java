/*
 * Walks an array in index order for the Iterator protocol, returning each element once. The array
 * is kept without copying, and remove is always refused.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator implements Iterator, ReadOnlyIterator {

    public final Object[] elements;

    public int index;

    public ArrayIterator(Object[] array) {

        Preconditions.checkNotNull(array, "array");

        this.elements = array;
    }

    @Override
    public boolean hasNext() {
        return this.index < elements.length;
    }

    @Override
    public Object next() {
        try {
            return elements[this.index++];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Undoes the increment so index stays at the array length once the iterator is
            // exhausted.
            this.index--;
            throw new NoSuchElementException(ex.getMessage());
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

}
