/*
 * Keeps an ArrayList in ascending comparator order by routing every insertion through add(E),
 * which places each element by a linear scan; the index arguments of the other add methods are
 * ignored.
 */
package bitset;

import app.database.LocationComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * An ascending ordered ArrayList
 */
public final class SortedList<E> extends ArrayList<E> {
    public final Comparator comparator;

    public SortedList(LocationComparator locationComparator) {
        comparator = locationComparator;
    }

    @Override
    public final boolean add(final E e) {
        boolean isAdded = false;
        int target = 0;
        // The scan stops at the first element comparing greater than e, so e goes after any equal
        // ones; adding 2 to [1,2,3] compares against 1 and 2, stops at 3 and inserts at index 2.
        while (!isAdded && target < this.size()) {
            if(comparator.compare(e, (E) get(target)) < 0) {
                isAdded = true;
            } else {
                isAdded = false;
                target++;
            }
        }
        super.add(target, e);
        return true;
    }

    @Override
    public final void add(final int index, final E element) {
        add(element);
    }

    @Override
    public final boolean addAll(final Collection<? extends E> collection) {
        for(E e : collection) {
            add(e);
        }
        // Returns true for any non-empty collection.
        return collection.size()!=0;
    }

    @Override
    public final boolean addAll(final int index, final Collection<? extends E> collection) {
        return addAll(collection);
    }

}
