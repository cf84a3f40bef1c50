import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules beneath the numbers round: the computer's search and the scoring of a round. */
public class NumbersRulesTest {
    private static FormulaSearch search(int target, int... tiles) {
        FormulaSearch s = new FormulaSearch(Phone.start().canvas);
        s.search(tiles, target);
        Phone.waitFor("search", () -> s.finished);
        return s;
    }

    @Test
    public void searchFindsExactTargetElseNearestWithExactDivisionOnly() {
        FormulaSearch s = search(952, 100, 75, 50, 25, 3, 6);
        assertEquals(950, s.resultValue); // 952 and 951 cannot be reached
        s = search(103, 100, 75, 50, 25, 9, 7);
        assertEquals(102, s.resultValue); // 103 would need an inexact division
        s = search(999, 5, 5, 5, 5, 5, 5);
        assertEquals(750, s.resultValue); // at most five of the six tiles
        s = search(813, 100, 8, 7, 9, 2, 1);
        assertEquals(813, s.resultValue);
        assertTrue(s.resultFormula, s.resultFormula.endsWith(" = 813"));
        // On ties the shorter formula is kept: the tile itself rather than a longer way to it.
        assertEquals("100 = 100", search(100, 100, 5, 5, 4, 1, 1).resultFormula);
    }

    /** A match screen of the started game, off the game loop, for a round driven by the test. */
    private static GameScreen match() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        game.profile.name = "ME";
        GameScreen match = new GameScreen(game, game.canvas);
        match.playerProfile = game.profile;
        match.opponentProfile = game.aiProfiles[0];
        return match;
    }

    /** One key press handled by the round, the game loop kept off the canvas meanwhile. */
    private static void press(EquationGame eq, int code) {
        GameCanvasScreen canvas = Phone.start().canvas;
        synchronized (canvas) {
            canvas.keyPressed(code);
            eq.update();
            canvas.keyReleased(code);
        }
        Phone.pause(60);
    }

    @Test
    public void undoOfARepeatedNumberGivesBackTheTileItWasTakenFrom() {
        EquationGame eq = new EquationGame(match(), Phone.start().canvas, false);
        int[] tiles = {9, 7, 5, 2, 100, 9};
        System.arraycopy(tiles, 0, (int[]) Phone.get(eq, "slots"), 0, 6);
        eq.setState((byte) 5);
        for (int i = 0; i < 5; i++) press(eq, Phone.RIGHT);
        press(eq, Phone.FIRE);           // the second 9 into the line
        assertArrayEquals(new int[] {9, 7, 5, 2, 100, -1}, (int[]) Phone.get(eq, "slots"));
        for (int i = 0; i < 100 && !"".equals(((Calculator) Phone.get(eq, "expression")).expression); i++) {
            press(eq, Phone.RIGHT_SOFT); // undo, once the soft key's bar has slid in
        }
        assertArrayEquals(tiles, (int[]) Phone.get(eq, "slots"));
    }

    @Test
    public void undoOfAnOperatorTakesTheCursorBackToTheOperators() {
        EquationGame eq = new EquationGame(match(), Phone.start().canvas, false);
        System.arraycopy(new int[] {9, 7, 5, 2, 100, 9}, 0, (int[]) Phone.get(eq, "slots"), 0, 6);
        eq.setState((byte) 5);
        press(eq, Phone.FIRE);           // 9
        press(eq, Phone.FIRE);           // +
        for (int i = 0; i < 4; i++) press(eq, Phone.RIGHT);
        for (int i = 0; i < 100 && (Boolean) Phone.get(eq, "inEntry"); i++) {
            press(eq, Phone.RIGHT_SOFT); // undo the +, the cursor on the last number
        }
        press(eq, Phone.FIRE);           // the first operator, + again
        assertEquals("9 + ", ((Calculator) Phone.get(eq, "expression")).expression);
    }

    @Test
    public void roundScoresTenExactSevenWithinFourFiveWithinTen() throws Exception {
        GameScreen match = match();
        EquationGame eq = new EquationGame(match, match.app.canvas, false);
        // player's answer, computer's answer, target -> player's points, computer's points
        int[][] cases = {
            {500, 500, 500, 10, 10}, {500, 510, 500, 10, 0}, {497, 490, 500, 7, 0}, {504, 490, 500, 7, 0},
            {495, 490, 500, 5, 0}, {510, 520, 500, 5, 0}, {495, 505, 500, 0, 5}, {300, 503, 500, 0, 7},
            {300, 500, 500, 0, 10}, {489, 300, 500, 0, 0},
        };
        for (int[] c : cases) {
            set(eq, "playerAnswer", c[0]);
            match.opponentAi.answer = c[1];
            set(eq, "target", c[2]);
            eq.setState((byte) 11);
            String what = c[0] + " against " + c[1] + " for " + c[2];
            assertEquals(what, c[3], eq.getPlayerScore());
            assertEquals(what, c[4], eq.getOpponentScore());
        }
    }

    private static void set(Object target, String name, int value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(target, value);
    }
}
