package util.collections;

import java.util.Collection;
import java.util.Iterator;

import checks.NullChecks;
import functions.Predicate;

class CollectionHelper extends BaseCollections {
    public static <T> boolean addAllInto(final Collection<? super T> collection, final Iterable<? extends T> elements) {
        NullChecks.checkParameterNotNull(collection, "<this>");
        NullChecks.checkParameterNotNull(elements, "elements");
        // A Collection argument goes through a single addAll call, so its result follows the
        // target's own addAll; other iterables are added one at a time.
        if (elements instanceof Collection) {
            return collection.addAll((Collection<? extends T>)elements);
        }
        boolean changed = false;
        for (final T element : elements) {
            if (collection.add(element)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes through the iterator every element whose predicate result equals retain, so the
     * iterator must support remove. A null predicate result throws NullPointerException on
     * unboxing.
     */
    private static <T> boolean removeMatching(final Iterable<? extends T> list, final Predicate<? super T, Boolean> predicate, boolean retain) {
        boolean removed = false;
        for (Iterator<? extends T> it = list.iterator(); it.hasNext(); ) {
            if (predicate.apply(it.next()).booleanValue() == retain) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static <T> boolean retainMatching(final Iterable<? extends T> list, final Predicate<? super T, Boolean> predicate) {
        NullChecks.checkParameterNotNull(list, "<this>");
        NullChecks.checkParameterNotNull(predicate, "predicate");
        // Passing false removes the elements the predicate rejects, so only matches remain.
        return removeMatching(list, predicate, false);
    }
}
