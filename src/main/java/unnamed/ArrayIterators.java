/*
 * Wraps a caller's Object array in a raw Iterator after a null check on the array.
 */
package unnamed;

import java.util.Iterator;

/*
 * A set of utilities for `Iterator`s.
 */
public abstract class ArrayIterators {
    public static final Iterator arrayIterator(Object[] array) {
        Preconditions.checkNotNull(array, "array");
        return new m4(array);
    }
}
