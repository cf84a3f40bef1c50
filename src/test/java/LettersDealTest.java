/*
 * Plays a letters deal by keys. RIGHT then FIRE draws a consonant and LEFT then FIRE draws a
 * vowel, as the patterns show, with "_" marking an empty slot. A seventh consonant is refused and
 * the count stays at six. After nine letters the round waits in state 2 until the left soft key
 * starts the clock.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Letters round, job 1: picking vowels and consonants within the limits, nine letters start the clock. */
public class LettersDealTest {
    @Test
    public void dealingStopsAtTheLimitsAndNineLettersStartTheClock() {
        CountdownGame round = Letters.start(196627);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 1);
        for (int i = 0; i < 6; i++) Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertTrue(Letters.letters(round), Letters.letters(round).matches("[^AEIOU_]{6}___"));
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertTrue("a seventh consonant is refused", round.drawRefused);
        assertEquals(6, ((Byte) Phone.get(round, "letterCount")).intValue());
        // Left soft clears the refusal before the vowels are drawn.
        Phone.keyUntil(Phone.LEFT_SOFT, () -> !round.drawRefused);
        GameScreen match = Rounds.match();
        for (int i = 0; i < 3; i++) Phone.keys(Phone.LEFT, Phone.FIRE);
        assertTrue(Letters.letters(round), Letters.letters(round).matches("[^AEIOU_]{6}[AEIOU]{3}"));
        Phone.waitFor("all nine letters", () -> Letters.state() == 2);
        // A negative last tick means the clock has not started.
        assertTrue("no clock before the player starts it", match.lastSecondTick < 0);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 3);
        // Allows one second between the difficulty's round time and the real seconds left.
        assertEquals(CountdownGame.ROUND_TIMES[Phone.start().difficulty], match.realSecondsLeft, 1);
        Phone.waitFor("the clock to move", () -> match.secondsLeft < 29);
        assertEquals(3, Letters.state());
    }
}
