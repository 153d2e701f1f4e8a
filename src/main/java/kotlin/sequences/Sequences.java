/*
 * Java-callable wrappers for a few Kotlin sequence operations: viewing a sequence as an Iterable,
 * joining it into a string, taking a prefix, mapping lazily and collecting into a list.
 */
package kotlin.sequences;

import java.util.List;
import kotlin.jvm.functions.Function1;

/**
 * Every method here forwards its arguments to the static method of SequencesKt with the same name, and returns
 * that result; joinToString first applies its mask of defaults.
 */
public final class Sequences {
    public static <T> Iterable<T> asIterable(Sequence<? extends T> source) {
        return SequencesKt.asIterable(source);
    }

    /**
     * joinToString with a mask of the arguments left to their defaults: bit 0 separator, 1 prefix, 2 postfix,
     * 3 limit, 4 truncated, 5 transform.
     */
    public static String joinToString(Sequence source, CharSequence separator, CharSequence prefix, CharSequence postfix,
            int limit, CharSequence truncated, Function1 transform, int defaults, Object unused) {
        // Each set bit swaps in Kotlin's default and a clear bit keeps the caller's value: with
        // defaults = 5 (bits 0 and 2) the separator becomes ", " and the postfix "", while prefix,
        // limit, truncated and transform are kept. The default limit of -1 joins every element.
        return SequencesKt.joinToString(source, (defaults & 1) != 0 ? ", " : separator,
                (defaults & 2) != 0 ? "" : prefix, (defaults & 4) != 0 ? "" : postfix, (defaults & 8) != 0 ? -1 : limit,
                (defaults & 16) != 0 ? "..." : truncated, (defaults & 32) != 0 ? null : transform);
    }

    public static <T> Sequence<T> take(Sequence<? extends T> source, int n) {
        return SequencesKt.take(source, n);
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> source, Function1<? super T, ? extends R> function) {
        return SequencesKt.map(source, function);
    }

    public static <T> List<T> toList(Sequence<? extends T> source) {
        return SequencesKt.toList(source);
    }
}
