package kotlin.h;

import java.util.Comparator;

/**
 * Each method only forwards its arguments to the matching static method of b_2 and returns its
 * result.
 */
public final class a_2 extends d_2 {
    public static <T extends Comparable<?>> int a(T comparable, T comparable1) {
        return b_2.a(comparable, comparable1);
    }

    public static <T extends Comparable<? super T>> Comparator<T> a() {
        return b_2.a();
    }
}
