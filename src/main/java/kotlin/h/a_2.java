package kotlin.h;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

/**
 * Each method only forwards its arguments to the matching static method of ComparisonsKt and returns its
 * result.
 */
public final class a_2 {
    public static <T extends Comparable<?>> int a(T comparable, T comparable1) {
        return ComparisonsKt.compareValues(comparable, comparable1);
    }

    public static <T extends Comparable<? super T>> Comparator<T> a() {
        return ComparisonsKt.naturalOrder();
    }
}
