// Stand-in for the obfuscated Kotlin comparison functions: each hands on to kotlin.comparisons.ComparisonsKt.
package kotlin.h;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public class b_2 {
    public static <T extends Comparable<?>> int a(T a, T b) {
        return ComparisonsKt.compareValues(a, b);
    }

    public static <T extends Comparable<? super T>> Comparator<T> a() {
        return ComparisonsKt.naturalOrder();
    }
}
