import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Quick play, numbers, against the computer, driven by a player's keys to the result screen. */
public class NumbersRoundTest {
    private static Countdown game;

    private static EquationGame eq() {
        return (EquationGame) Phone.get(game.match, "mode");
    }

    private static Object field(String name) {
        return Phone.get(eq(), name);
    }

    private static TextLabel item(int i) {
        return (TextLabel) ((ItemList) field("equationList")).getItem(i);
    }

    private static BooleanSupplier at(int state) {
        return () -> game.match != null && eq().state == state;
    }

    /** From the board prompt: six tiles taken by arrows and fire, then the target rolled. */
    private static int[] tilesAndTarget(int... moves) {
        Phone.keyUntil(Phone.LEFT_SOFT, at(2));
        int[] board = ((int[]) field("board")).clone();
        Phone.keys(moves);
        for (int i = 0; i < 6; i++) Phone.key(Phone.FIRE);
        assertEquals(3, eq().state);
        int[] slots = (int[]) field("slots");
        int taken = 0;
        for (int i = 0; i < 25; i++) if (((int[]) field("board"))[i] != board[i]) assertEquals(board[i], slots[taken++]);
        assertEquals("six tiles taken off the board", 6, taken);
        return rolled();
    }

    /** The rolled target confirmed, the thinking time starts. */
    private static int[] rolled() {
        Phone.waitFor("target rolled", at(4));
        int target = (Integer) field("target");
        assertTrue("target " + target, target >= 100 && target <= 999);
        Phone.keyUntil(Phone.LEFT_SOFT, at(26));
        Phone.keyUntil(Phone.LEFT_SOFT, at(5));
        return ((int[]) field("slots")).clone();
    }

    private static void endThinkingTime() {
        game.match.setSecondsLeft(1);
        Phone.waitFor("time up", at(6));
        Phone.waitFor("finishing prompt", at(27));
        Phone.keyUntil(Phone.LEFT_SOFT, at(7));
    }

    private static int answer;

    /** Answers, confirms and returns the player's points once the round is scored. */
    private static int answer() {
        Phone.key('*');
        Phone.waitFor("confirmation", at(8));
        Phone.keyUntil(Phone.LEFT_SOFT, at(9));
        Phone.waitFor("scores", at(11));
        Phone.waitFor("hint", at(12));
        int points = eq().getPlayerScore();
        answer = (Integer) field("playerAnswer");
        Phone.keyUntil(Phone.LEFT_SOFT, () -> game.match == null || eq().state != 12);
        return points;
    }

    @Test
    public void quickPlayNumbersToTheResultScreen() {
        game = Phone.toMainMenu();
        Phone.keyTo(Phone.FIRE, 3);
        Phone.pick(196628);
        Phone.waitScreen(10);
        Phone.keyTo(Phone.FIRE, 27);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        Phone.waitFor("board prompt", at(1));
        int[] slots = tilesAndTarget(Phone.RIGHT, Phone.DOWN);

        // a + b '=' keeps the sum as result 1 of the list
        Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(2 + 1, ((ItemList) field("equationList")).getItemCount());
        assertEquals(Integer.toString(slots[0] + slots[1]), item(1).getText());
        assertTrue(item(1).selectable);
        Phone.key('1');                      // picked by its keypad number
        assertEquals(Integer.toString(slots[0] + slots[1]), ((Calculator) field("expression")).expression);
        assertFalse(item(1).selectable);
        Phone.key(Phone.RIGHT_SOFT);         // undo puts it back
        assertEquals("", ((Calculator) field("expression")).expression);
        assertTrue(item(1).selectable);
        Phone.keys(Phone.LEFT, Phone.FIRE);  // picked from the list
        assertFalse(item(1).selectable);
        assertEquals(Boolean.FALSE, field("inEntry"));
        endThinkingTime();
        assertEquals("the open line counted at time-out", slots[0] + slots[1], field("bestValue"));

        // The best way the game itself finds for these numbers, typed in by keys.
        Phone.waitFor("hint", () -> field("hintText") != null);
        String hint = (String) field("hintText");
        for (String token : hint.replaceAll("[()]", "").split(" ")) {
            if (token.matches("\\d+")) {
                if (hint.endsWith(" = " + token)) break;
                int value = Integer.parseInt(token);
                int[] live = (int[]) field("slots");
                int slot = 0;
                while (live[slot] != value) slot++;
                final int s = slot;
                Phone.keyUntil(Phone.RIGHT, () -> (Integer) field("cursor") == s);
            } else {
                Phone.keyUntil(Phone.RIGHT, () -> EquationGame.operators[(Integer) field("cursor")] == token.charAt(0));
            }
            Phone.key(Phone.FIRE);
        }
        int target = (Integer) field("target"), best = (Integer) field("hintValue");
        int points = answer();
        assertEquals(hint, best, answer);
        if (answer == target) assertEquals(10, points);
        int rounds = 0, score = points;
        while (points > 0) {                 // quick play goes on while the player scores
            rounds++;
            assertEquals(score, Phone.get(game.match, "score1"));
            rolled();                          // this round the computer picks the tiles
            endThinkingTime();
            points = answer();                 // no answer: no points
            assertEquals(0, points);
        }
        Phone.waitFor("result screen", () -> Phone.screenState() > 0);
        assertEquals(rounds > 0 ? 35 : 45, Phone.screenState());
        assertEquals(rounds, game.profile.bestHits);
        assertEquals(score, game.profile.bestHitsTries);
    }
}
