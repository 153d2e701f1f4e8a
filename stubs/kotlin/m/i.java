// Stand-in for the obfuscated Kotlin sequence functions: each hands on to kotlin.sequences.SequencesKt.
package kotlin.m;

import java.util.List;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public class i {
    public static <T> Iterable<T> a(c_2<? extends T> source) {
        return SequencesKt.asIterable((Sequence<T>) source);
    }

    // joinToString with the defaults mask: bit 0 separator, 1 prefix, 2 postfix, 3 limit, 4 truncated, 5 transform.
    public static String a(c_2 source, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
            CharSequence truncated, kotlin.k.a.a_2 transform, int mask, Object unused) {
        return SequencesKt.joinToString(source, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, (mask & 8) != 0 ? -1 : limit, (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    public static <T> c_2<T> a(c_2<? extends T> source, int n) {
        return of(SequencesKt.take((Sequence<T>) source, n));
    }

    public static <T, R> c_2<R> a(c_2<? extends T> source, kotlin.k.a.a_2<? super T, ? extends R> function) {
        return of(SequencesKt.map((Sequence<T>) source, function));
    }

    public static <T> List<T> b(c_2<? extends T> source) {
        return SequencesKt.toList((Sequence<T>) source);
    }

    private static <T> c_2<T> of(Sequence<T> sequence) {
        return sequence::iterator;
    }
}
