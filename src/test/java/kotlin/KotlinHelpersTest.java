/*
 * Checks the Sequences and Comparisons helpers on a fixed four-number sequence. The sequence
 * helpers take, map, list, iterate and join it. The comparison helpers put null first and serve as
 * a sort comparator.
 */
package kotlin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import kotlin.comparisons.Comparisons;
import kotlin.sequences.Sequence;
import kotlin.sequences.Sequences;
import org.junit.Test;

public class KotlinHelpersTest {
    /**
     * The lambda returns a fresh iterator on each call, so every assertion can read the sequence
     * again from its start.
     */
    private final Sequence<Integer> numbers = () -> asList(3, 1, 2, 5).iterator();

    @Test
    public void sequenceHelpersTakeMapListAndJoin() {
        // take(3) of 3, 1, 2, 5 keeps 3, 1 and 2, and map then turns each into "#" plus the
        // number.
        Sequence<String> firstThree = Sequences.map(Sequences.take(numbers, 3), n -> "#" + n);
        assertEquals(asList("#3", "#1", "#2"), Sequences.toList(firstThree));
        List<Integer> all = new ArrayList<>();
        Sequences.asIterable(numbers).forEach(all::add);
        assertEquals(asList(3, 1, 2, 5), all);
        // Only the separator and prefix are given; the mask 0b111100 takes the other defaults.
        assertEquals("[3; 1; 2; 5", Sequences.joinToString(numbers, "; ", "[", null, 0, null, null, 60, null));
    }

    @Test
    public void comparisonHelpersOrderNullsFirst() {
        assertTrue(Comparisons.compareValues(null, 1) < 0);
        assertTrue(Comparisons.compareValues("b", "a") > 0);
        List<Integer> sorted = new ArrayList<>(asList(3, 1, 2));
        sorted.sort(Comparisons.<Integer>naturalOrder());
        assertEquals(asList(1, 2, 3), sorted);
    }
}
