/*
 * Plays the letters round from quick play. The solver's longest word is typed, then a claim that
 * is too short is refused before the true length is claimed. The loop records the distinct states
 * the round passes through until state 34, together with both scores and the computer's word when
 * it reaches 19. The claim order, the scoring rule and the match score are checked against these.
 * A second round in which the player scores nothing must end quick play, and the best score and
 * its try count are recorded on the profile.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Letters round, job 3: claims at time-out, the computer's word, scoring, and the end of quick play. */
public class LettersClaimTest {
    @Test
    public void claimsAreComparedScoredAndARoundWithoutPointsEndsQuickPlay() {
        Countdown game = Phone.start();
        CountdownGame round = Letters.start(196627);
        Letters.dealAndStart(round);
        Phone.waitFor("the dictionary", () -> Rounds.match().wordSolver.finished);
        String word = "";
        for (String w : Letters.words()) if (w.length() > word.length()) word = w;
        Letters.type(round, word);
        Phone.key(Phone.FIRE);
        Letters.waitState(round, 4);
        // A claim of three letters does not match the typed word, so the round goes to state 6 and
        // the left soft key returns it to the claim prompt in state 7.
        Phone.key('3');
        Phone.waitFor("too short", () -> Letters.state() == 6);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 7);
        Letters.waitState(round, 7);
        Phone.key('0' + word.length());
        Phone.waitFor("the claim to confirm", () -> Letters.state() == 5);
        List<Integer> seen = new ArrayList<>();
        int[] scores = new int[2];
        String theirs = null;
        while (Letters.state() != 34) {
            int s = Letters.state();
            // Only changes of state are recorded, so a state that lasts over several key presses
            // appears once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            if (s == 19) {
                // Scores are read only once the round is no longer busy, because it fills them in
                // while entering state 19.
                Phone.waitFor("the scores", () -> Letters.state() != 19 || !(Boolean) Phone.get(round, "busy"));
                scores = new int[] {round.getPlayerScore(), round.getOpponentScore()};
                theirs = round.opponentWord;
            }
            Phone.key(s == 13 ? Phone.FIRE : Phone.LEFT_SOFT);
        }
        int mine = word.length(), max = round.opponentLength;
        assertTrue(theirs, theirs == null || Arrays.asList(Letters.words()).contains(theirs) && theirs.length() == max);
        assertTrue("the shorter claim shows first: " + seen,
                seen.indexOf(mine <= max ? 11 : 10) < seen.indexOf(mine <= max ? 10 : 11));
        // Nine letters score 18 and any other length scores its length, so a seven-letter word
        // gives 7.
        int points = mine == 9 ? 18 : mine;
        // The computer scores the same points only when it has a word of exactly the player's
        // length; otherwise it scores 0.
        assertArrayEquals(new int[] {points, theirs != null && max == mine ? points : 0}, scores);
        assertTrue(seen.toString(), seen.contains(63));
        assertEquals(points, Rounds.match().score1);
        assertEquals(1, Rounds.match().round);

        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 2);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 3);
        Rounds.pauseMenu(1);
        // After option 1 of the pause menu, the right soft key at the claim prompt claims nothing,
        // so this round gives the player no points and quick play ends.
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 7);
        Phone.keyUntil(Phone.RIGHT_SOFT, () -> Letters.state() == 5);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() != -1);
        assertEquals(35, Phone.screenState());
        assertEquals(0, game.lastPhase);
        assertEquals(1, game.lastRound);
        assertEquals(1, game.profile.bestScore);
        assertEquals(points, game.profile.bestScoreTries);
    }
}
