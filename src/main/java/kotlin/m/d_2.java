package kotlin.m;

import java.util.List;

/**
 * Every method here forwards its arguments unchanged to the static method of i with the same name
 * and parameters, and returns that result.
 */
public final class d_2 extends i {
    public static <T> Iterable<T> a(c_2<? extends T> source) {
        return i.a(source);
    }

    /**
     * All nine arguments are passed through in the same order.
     */
    public static String a(c_2 source, CharSequence sequence, CharSequence sequence1, CharSequence sequence2, int i1,
            CharSequence sequence3, kotlin.k.a.a_2 function, int i2, Object o) {
        return i.a(source, sequence, sequence1, sequence2, i1, sequence3, function, i2, o);
    }

    public static <T> c_2<T> a(c_2<? extends T> source, int i1) {
        return i.a(source, i1);
    }

    public static <T, R> c_2<R> a(c_2<? extends T> source, kotlin.k.a.a_2<? super T, ? extends R> function) {
        return i.a(source, function);
    }

    public static <T> List<T> b(c_2<? extends T> source) {
        return i.b(source);
    }
}
