// Stand-in for the obfuscated Kotlin comparisons facade part between kotlin.h.a_2 and b_2.
package kotlin.h;

public class d_2 extends b_2 {
}
