/*
 * Java-callable wrappers for Kotlin's comparison helpers: comparing two Comparable values and
 * getting the natural-order Comparator.
 */
package kotlin.comparisons;

import java.util.Comparator;

/**
 * Each method only forwards its arguments to the matching static method of ComparisonsKt and returns its
 * result.
 */
public final class Comparisons {
    /**
     * Kotlin's compareValues orders null before any non-null value.
     */
    public static <T extends Comparable<?>> int compareValues(T a, T b) {
        return ComparisonsKt.compareValues(a, b);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return ComparisonsKt.naturalOrder();
    }
}
