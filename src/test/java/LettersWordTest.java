/*
 * Deals and starts a letters round, then types the first word the solver found. It takes the last
 * letter back with the right soft key, types it again and submits with fire. The word joins the
 * list marked "~" and the typing line clears. A four-letter run of the dealt letters that the
 * solver did not find is then listed marked "#".
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Letters round, job 2: building a word from the letters, taking one back, keeping words in the list. */
public class LettersWordTest {
    @Test
    public void typedWordsAreKeptMarkedKnownOrUnknown() {
        CountdownGame round = Letters.start(196627);
        Letters.dealAndStart(round);
        // Waits for the solver so the word list read next is filled.
        Phone.waitFor("the dictionary", () -> Rounds.match().wordSolver.finished);
        String word = Letters.words()[0];
        Letters.type(round, word);
        assertTrue(Letters.typed(round), Letters.typed(round).startsWith(word + "_"));
        Phone.key(Phone.RIGHT_SOFT);
        String less = word.substring(0, word.length() - 1);
        assertTrue(Letters.typed(round), Letters.typed(round).startsWith(less + "_"));
        Letters.type(round, word.substring(word.length() - 1));
        Phone.key(Phone.FIRE);
        ItemList list = Letters.list(round);
        assertEquals(1, list.getItemCount());
        // A known word is padded with "_" to nine and followed by "_~": "COUNT" shows as
        // "COUNT_____~".
        assertEquals((word + "_________").substring(0, 9) + "_~", ((TextLabel) list.getItem(0)).getText());
        assertEquals("_________", Letters.typed(round));

        String letters = Letters.letters(round), other = null;
        // Slides a four-letter window along the dealt letters until one is not among the solver's
        // words.
        for (int i = 0; other == null; i++) {
            String s = letters.substring(i, i + 4);
            if (!Arrays.asList(Letters.words()).contains(s)) other = s;
        }
        Letters.type(round, other);
        Phone.key(Phone.FIRE);
        assertEquals(2, list.getItemCount());
        assertEquals(other + "______#", ((TextLabel) list.getItem(1)).getText());
    }
}
