/*
 * Checks profile and match rules: the success rating, the career's opponent draw, stage scores and
 * the career's end, the pausable match timer, and the round kind a resumed match enters. game()
 * starts the shared MIDlet and waits for front-end state 46 before a test uses it.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Rules beneath the match and the career, on the running MIDlet's objects where they need them. */
public class MatchRulesTest {
    private static Countdown game() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        return game;
    }

    @Test
    public void ratingsScaleWinsPerAttemptFromOneToFive() {
        PlayerProfile p = new PlayerProfile();
        assertEquals(1, p.getSuccessRateA());
        // Each case is attempts, wins among the first attempts and the expected rating: three wins
        // in four rate 3, four in four rate 5, none in three still rate 1.
        int[][] cases = {{4, 3, 3}, {4, 4, 5}, {4, 2, 2}, {10, 1, 1}, {3, 0, 1}};
        for (int[] c : cases) {
            p = new PlayerProfile();
            for (int i = 0; i < c[0]; i++) p.recordPhaseB(i < c[1]);
            assertEquals(c[0] + " attempts " + c[1] + " wins", c[2], p.getSuccessRateB());
        }
    }

    @Test
    public void assignTargetsPicksElevenAndFourDistinctOpponents() {
        Countdown game = game();
        // Runs 200 times because the draw is random: 11 distinct targets plus 4 choices distinct
        // from them, all valid computer profile indexes.
        for (int n = 0; n < 200; n++) {
            PlayerProfile p = new PlayerProfile();
            p.assignTargets(game.profileScreen);
            Set<Integer> all = new HashSet<>();
            for (int t : p.targets) all.add(t);
            assertEquals(11, all.size());
            for (int c : p.choices) all.add(c);
            assertEquals(15, all.size());
            for (int i : all) assertTrue(i >= 0 && i < game.aiProfiles.length);
            assertEquals(0, p.stage);
            assertEquals(0, game.aiProfiles[p.targets[3]].values[0]);
        }
    }

    @Test
    public void submitAnswerStoresScoresFlagsTheBracketAndEndsTheCareerOnTheFinal() {
        Countdown game = game();
        PlayerProfile p = new PlayerProfile();
        p.assignTargets(game.profileScreen);
        p.recordStageScores(12, 30, game, true);
        assertEquals(12, p.getCurrentValue());
        assertEquals(30, p.getTargetScore(game));
        // Winning stage 8 flags choices 0 and 2 but not 3; winning stage 9 also flags choice 3.
        p.stage = 8;
        p.recordStageScores(40, 20, game, true);
        assertTrue(game.aiProfiles[p.choices[0]].flagA && game.aiProfiles[p.choices[2]].flagA);
        assertFalse(game.aiProfiles[p.choices[3]].flagA);
        p.stage = 9;
        p.recordStageScores(40, 20, game, true);
        assertTrue(game.aiProfiles[p.choices[3]].flagA);
        p.stage = 10;
        // At stage 10 the career is won only by a call passing true with the player ahead; false
        // or a loss leave it unset.
        p.recordStageScores(40, 20, game, false);
        assertFalse("not before the final's end", p.careerWon);
        p.recordStageScores(20, 40, game, true);
        assertFalse("a lost final", p.careerWon);
        p.recordStageScores(40, 20, game, true);
        assertTrue("a won final ends the career", p.careerWon);
        assertEquals(10, p.buildPromptLines(game).length);
    }

    @Test
    public void timerStandsWhilePausedAndRestoresWhatWasSaved() {
        Countdown game = game();
        GameScreen m = new GameScreen(game, game.canvas);
        m.startTimer(30, 60, true);
        // 30 shown and 60 real seconds give a 2000 ms tick, two real seconds per shown second.
        assertEquals(2000, m.tickMs);
        m.pauseTimer();
        long tick = m.lastSecondTick;
        Phone.pause(500);
        m.resumeTimer();
        assertEquals(-1L, m.pausedAt);
        // Resuming moves the last tick forward by the paused time; pausedAt -1 marks a running
        // clock.
        assertTrue("paused time not counted", m.lastSecondTick - tick >= 500);
        m.saveTimer();
        m.resetTimer();
        Phone.pause(300);
        m.restoreTimer();
        assertEquals(30, m.secondsLeft);
        assertEquals(60, m.realSecondsLeft);
        assertEquals(2000, m.tickMs);
        // 500 ms paused plus 300 ms between reset and restore move the tick at least 800 ms.
        assertTrue("saved time not counted", m.lastSecondTick - tick >= 800);
        assertEquals(-1L, m.pausedAt);
    }

    @Test
    public void resumedMatchTakesTheRoundKindFromStops() {
        Countdown game = game();
        GameScreen m = new GameScreen(game, game.canvas);
        PlayerProfile p = new PlayerProfile();
        p.attach(game.canvas, 7);
        p.assignTargets(game.profileScreen);
        m.playerProfile = p;
        m.opponentProfile = game.aiProfiles[p.targets[0]];
        for (int d = 0; d < 3; d++) {
            byte[] stops = GameScreen.stops[d];
            StringBuilder kinds = new StringBuilder();
            // stops[d][3] is the last round's index, and each round's state is appended as a
            // digit: difficulty 0 gives seven rounds, "0101012".
            for (int round = 0; round <= stops[3]; round++) {
                p.careerDifficulty = d;
                p.phase = round;
                m.setState(4);
                kinds.append(Phone.get(m, "state"));
            }
            String want = d == 0 ? "0101012" : d == 1 ? "0010010012" : "000010000100012";
            assertEquals("difficulty " + d, want, kinds.toString());
        }
    }
}
