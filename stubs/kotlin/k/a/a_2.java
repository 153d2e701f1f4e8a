// Stand-in for the obfuscated Kotlin one-argument function type: kotlin.jvm.functions.Function1.
package kotlin.k.a;

public interface a_2<P, R> extends kotlin.jvm.functions.Function1<P, R> {
}
