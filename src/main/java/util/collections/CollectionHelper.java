/*
 * Provides static collection helpers that call Kotlin function types from Java. addAllInto appends
 * elements to a collection, and retainMatching removes in place every element its predicate
 * rejects. Both public methods check their arguments for null through Kotlin's Intrinsics before
 * doing any work.
 */
package util.collections;

import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

class CollectionHelper extends BaseCollections {
    public static <T> boolean addAllInto(final Collection<? super T> collection, final Iterable<? extends T> elements) {
        Intrinsics.checkNotNullParameter(collection, "<this>");
        Intrinsics.checkNotNullParameter(elements, "elements");
        // A Collection source goes through a single addAll call. Any other Iterable is added one
        // element at a time, and the result is true if any single add changed the target.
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
     * Removes through the iterator every element whose predicate result is resultToRemove, so the
     * iterator must support remove. A null predicate result throws NullPointerException on
     * unboxing.
     */
    private static <T> boolean removeMatching(final Iterable<? extends T> list, final Function1<? super T, Boolean> predicate, boolean resultToRemove) {
        boolean removed = false;
        for (Iterator<? extends T> it = list.iterator(); it.hasNext(); ) {
            if (predicate.invoke(it.next()).booleanValue() == resultToRemove) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static <T> boolean retainMatching(final Iterable<? extends T> list, final Function1<? super T, Boolean> predicate) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        Intrinsics.checkNotNullParameter(predicate, "predicate");
        // Passing false removes the elements whose predicate returns false, so only matches
        // remain. For example, keeping even numbers from [1, 2, 3] leaves [2] and returns true.
        return removeMatching(list, predicate, false);
    }
}
