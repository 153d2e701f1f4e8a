package kotlin.m;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Every method here forwards its arguments to the static method of SequencesKt with the same name, and returns
 * that result.
 */
public final class d_2 {
    public static <T> Iterable<T> a(Sequence<? extends T> source) {
        return SequencesKt.asIterable(source);
    }

    /**
     * joinToString with a mask of the arguments left to their defaults: bit 0 separator, 1 prefix, 2 postfix,
     * 3 limit, 4 truncated, 5 transform.
     */
    public static String a(Sequence source, CharSequence sequence, CharSequence sequence1, CharSequence sequence2, int i1,
            CharSequence sequence3, Function1 function, int i2, Object o) {
        return SequencesKt.joinToString(source, (i2 & 1) != 0 ? ", " : sequence, (i2 & 2) != 0 ? "" : sequence1,
                (i2 & 4) != 0 ? "" : sequence2, (i2 & 8) != 0 ? -1 : i1, (i2 & 16) != 0 ? "..." : sequence3,
                (i2 & 32) != 0 ? null : function);
    }

    public static <T> Sequence<T> a(Sequence<? extends T> source, int i1) {
        return SequencesKt.take(source, i1);
    }

    public static <T, R> Sequence<R> a(Sequence<? extends T> source, Function1<? super T, ? extends R> function) {
        return SequencesKt.map(source, function);
    }

    public static <T> List<T> b(Sequence<? extends T> source) {
        return SequencesKt.toList(source);
    }
}
