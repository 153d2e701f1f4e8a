// Stand-in for the obfuscated Kotlin Sequence type: a kotlin.sequences.Sequence of the real stdlib.
package kotlin.m;

public interface c_2<T> extends kotlin.sequences.Sequence<T> {
}
