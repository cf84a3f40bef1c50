/*
 * Plays quick-play conundrums with the player's keys. A first round is answered with the word the
 * round picked, which scores 10 and records the buzz time as the profile's minimum. A second round
 * is answered with a wrong arrangement, which ends quick play on the result screen with the phase,
 * round and best level recorded. The profile is then reloaded through loadProfiles to show that
 * the time was saved.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Conundrum, job 4: a new nine-letter word scrambled, buzzing in, right and wrong answers, time kept and saved. */
public class ConundrumTest {
    /**
     * Sorting the characters lets two strings be compared as multisets of letters, so the jumble
     * can be checked to be a rearrangement of the solution.
     */
    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    @Test
    public void rightAnswerScoresTenAndKeepsTheTimeAWrongOneEndsQuickPlay() {
        Countdown game = Phone.start();
        CountdownGame round = Letters.start(196629);
        Phone.waitFor("the jumble", () -> Letters.state() == 2);
        String first = round.solution;
        assertEquals(9, first.length());
        assertTrue(game.profile.containsName(first));
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 3);
        assertEquals(sorted(first), sorted(Letters.letters(round)));
        Phone.keyUntil(Phone.FIRE, () -> Letters.state() != 3);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 28);
        Letters.type(round, first);
        Phone.keyUntil(Phone.FIRE, () -> Letters.state() == 14);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 19);
        Letters.waitState(round, 19);
        assertEquals(10, round.getPlayerScore());
        int elapsed = round.answerTime;
        // FIRE is pressed as soon as the clock starts, so the recorded answer time should be under
        // five.
        assertTrue("buzzed in at once: " + elapsed, elapsed >= 0 && elapsed < 5);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 2);
        assertEquals(10, Rounds.match().score1);
        assertEquals(elapsed, game.profile.minimum);
        // After a correct answer the next conundrum has a different solution, and both words
        // appear in the profile's name list.
        assertNotEquals(first, round.solution);
        assertTrue(game.profile.containsName(first) && game.profile.containsName(round.solution));

        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 3);
        String jumble = Letters.letters(round);
        Phone.keyUntil(Phone.FIRE, () -> Letters.state() != 3);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 28);
        // If the jumble happens to spell the solution, only its first eight letters are typed, so
        // this answer is always wrong.
        Letters.type(round, jumble.equals(round.solution) ? jumble.substring(0, 8) : jumble);
        Phone.keyUntil(Phone.FIRE, () -> Letters.state() == 14);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 29);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() != 29);
        // If the wrong answer returns the round to the jumble screen, option 1 of the pause menu
        // is taken so that the match still ends.
        if (Letters.state() == 3) Rounds.pauseMenu(1);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() != -1);
        assertEquals(35, Phone.screenState());
        assertEquals(2, game.lastPhase);
        assertEquals(1, game.lastRound);
        assertEquals(1, game.profile.bestLevel);
        assertEquals(elapsed, game.profile.minimum);
        Phone.waitScreen(35);                // the main menu saves; a restart loads the time again
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == 2);
        game.loadProfiles();
        assertEquals(elapsed, game.profile.minimum);
    }
}
