/*
 * Wins a full-game match through the front menus. Every round before stops[3] is played by a
 * helper chosen by the round's class. Letters rounds claim the solver's longest word, and numbers
 * rounds enter the formula from the round's own hint. The conundrum is then answered with its
 * solution, again after any tie, until the match level rises. After that the new match must have
 * empty scores and a fresh round, and the profiles' win and attempt counts must have moved by one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Full game won with the player's best play (the solver's longest word, the game's best formula,
 * the conundrum at once): letters never give the computer more, numbers only on a tied distance,
 * the conundrum 10 to the player. The win is recorded on both cards, the next match is level + 1.
 */
public class FullGameWinTest {
    @Test
    public void wonMatchIsRecordedAndTheNextStartsOneLevelUp() {
        Countdown game = Phone.toMainMenu();
        // The same FIRE presses as in a plain full game pass the three front screens, with pauses
        // so that no press spills into the next screen.
        for (int s : new int[] {3, 10, 27}) {
            Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == s);
            Phone.pause(800);
        }
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        GameScreen match = game.match;
        PlayerProfile player = game.profile, opponent = match.opponentProfile;
        // The level and the four counts are copied now, because the assertions at the end compare
        // against their values before the match.
        int level = match.level, winsD = player.winsD, triesD = player.attemptsD, theirWins = opponent.winsD, theirTries = opponent.attemptsD;
        byte[] stops = GameScreen.stops[game.difficulty];
        for (int r = 0; r < stops[3]; r++) {
            int round = r;
            Phone.waitFor("round " + r, () -> Rounds.mode() != null);
            if (Rounds.mode() instanceof EquationGame) numbers(match, (EquationGame) Rounds.mode()); else letters(match, (CountdownGame) Rounds.mode());
            Phone.keyUntil(Phone.LEFT_SOFT, () -> match.round != round);
        }
        CountdownGame round = (CountdownGame) Rounds.mode();
        // The level only changes when the match is won, so a tied conundrum repeats this block on
        // the new jumble.
        do {                                  // a tie replays the conundrum
            Phone.waitFor("the jumble", () -> Letters.state() == 2);
            Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 3);
            Phone.keyUntil(Phone.FIRE, () -> Letters.state() != 3);
            Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 28);
            Letters.type(round, round.solution);
            Phone.keyUntil(Phone.FIRE, () -> Letters.state() == 14);
            Phone.keyUntil(Phone.LEFT_SOFT, () -> Letters.state() == 19);
            Letters.waitState(round, 19);
            assertEquals(10, round.getPlayerScore());
            // Stops when the level changes or when the round goes back to a state below 19, which
            // is a replayed conundrum.
            Phone.keyUntil(Phone.LEFT_SOFT, () -> match.level != level || Letters.state() < 19);
        } while (match.level == level);
        assertEquals(-1, Phone.screenState());
        assertEquals(level + 1, match.level);
        // round, score1 and score2 are never negative, so a sum of 0 means all three were reset
        // for the next match.
        assertEquals(0, match.round + match.score1 + match.score2);
        assertTrue(Rounds.mode() instanceof CountdownGame && Rounds.mode() != round);
        assertEquals(winsD + 1, player.winsD);
        assertEquals(triesD + 1, player.attemptsD);
        assertEquals(theirWins, opponent.winsD);
        assertEquals(theirTries + 1, opponent.attemptsD);
    }

    private static void letters(GameScreen match, CountdownGame round) {
        Letters.dealAndStart(round);
        Phone.waitFor("the dictionary", () -> match.wordSolver.finished);
        String word = "";
        // If the solver found no words, word stays empty and nothing is typed.
        if (Letters.words() != null) for (String w : Letters.words()) if (w.length() > word.length()) word = w;
        Letters.type(round, word);
        Phone.key(Phone.FIRE);
        // Setting one second left makes the clock run out almost at once, so the claim prompt in
        // state 4 comes quickly.
        match.setSecondsLeft(1);
        Letters.waitState(round, 4);
        // The claim is the word's length typed as a single digit key; for a seven-letter word, '7'
        // is pressed.
        Phone.key('0' + word.length());
        Phone.waitFor("the claim to confirm", () -> Letters.state() == 5);
        while (Letters.state() != 19) Phone.key(Letters.state() == 13 ? Phone.FIRE : Phone.LEFT_SOFT);
        Letters.waitState(round, 19);
        assertTrue(round.getPlayerScore() >= round.getOpponentScore());
    }

    private static void numbers(GameScreen match, EquationGame eq) {
        Phone.waitFor("target rolled", () -> eq.state == 4);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> eq.state == 26);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> eq.state == 5);
        match.setSecondsLeft(1);
        // Running out the clock leads to state 6, and the left soft key then opens the entry
        // screen in state 7, where the hint is shown.
        Phone.waitFor("time up", () -> eq.state == 6);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> eq.state == 7);
        Phone.waitFor("hint", () -> Phone.get(eq, "hintText") != null);
        String hint = (String) Phone.get(eq, "hintText");
        // The hint is cut after its last '=', its brackets are dropped and it is split on spaces.
        // For example "(2 + 3) * 4 = 20" becomes the tokens 2, +, 3, *, 4, =, which enter left to
        // right in the same order as the bracketing.
        for (String token : hint.substring(0, hint.lastIndexOf('=') + 1).replaceAll("[()]", "").trim().split(" +")) {
            if (token.matches("\\d+")) {
                int slot = 0;
                while (((int[]) Phone.get(eq, "slots"))[slot] != Integer.parseInt(token)) slot++;
                int s = slot;
                Phone.keyUntil(Phone.RIGHT, () -> (Integer) Phone.get(eq, "cursor") == s);
            } else {
                // Operator tokens, '=' among them, are reached by moving right until the cursor's
                // entry in EquationGame.operators matches the token's character.
                Phone.keyUntil(Phone.RIGHT, () -> EquationGame.operators[(Integer) Phone.get(eq, "cursor")] == token.charAt(0));
            }
            Phone.key(Phone.FIRE);
        }
        Phone.key('*');
        Phone.waitFor("confirmation", () -> eq.state == 8);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> eq.state == 9);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> eq.state == 12);
        // The hint is the failure message; the round's best value and the player's entered answer
        // must be equal.
        assertEquals(hint, Phone.get(eq, "hintValue"), Phone.get(eq, "playerAnswer"));
    }
}
