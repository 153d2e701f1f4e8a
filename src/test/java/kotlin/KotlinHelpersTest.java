package kotlin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import kotlin.sequences.Sequence;
import org.junit.Test;

public class KotlinHelpersTest {
    private final Sequence<Integer> numbers = () -> asList(3, 1, 2, 5).iterator();

    @Test
    public void sequenceHelpersTakeMapListAndJoin() {
        Sequence<String> firstThree = kotlin.m.d_2.a(kotlin.m.d_2.a(numbers, 3), n -> "#" + n);
        assertEquals(asList("#3", "#1", "#2"), kotlin.m.d_2.b(firstThree));
        List<Integer> all = new ArrayList<>();
        kotlin.m.d_2.a(numbers).forEach(all::add);
        assertEquals(asList(3, 1, 2, 5), all);
        // Only the separator and prefix are given; the mask 0b111100 takes the other defaults.
        assertEquals("[3; 1; 2; 5", kotlin.m.d_2.a(numbers, "; ", "[", null, 0, null, null, 60, null));
    }

    @Test
    public void comparisonHelpersOrderNullsFirst() {
        assertTrue(kotlin.h.a_2.a(null, 1) < 0);
        assertTrue(kotlin.h.a_2.a("b", "a") > 0);
        List<Integer> sorted = new ArrayList<>(asList(3, 1, 2));
        sorted.sort(kotlin.h.a_2.<Integer>a());
        assertEquals(asList(1, 2, 3), sorted);
    }
}
