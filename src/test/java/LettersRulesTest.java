/*
 * Checks several rules directly on the running MIDlet's objects: the word solver's answers, the
 * computer's word and score picks, the deal limits and the scoring of claims. screen() lazily
 * builds one GameScreen that all tests share, so they all share its WordSearchSolver too. solve()
 * resets that solver, reruns it and waits for it to finish, which keeps searches from overlapping.
 * round() builds a letters round and waits for its worker. set() writes private fields to stage a
 * claim.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Rules beneath the letters round and the conundrum, on the running MIDlet's objects. */
public class LettersRulesTest {
    private static GameScreen screen;

    /**
     * Builds the shared screen once, after the front end reaches state 46, with a player named
     * "ME" and the first computer profile as opponent.
     */
    private static synchronized GameScreen screen() {
        if (screen == null) {
            Countdown game = Phone.start();
            Phone.waitScreen(46);
            screen = new GameScreen(game, game.canvas);
            screen.playerProfile = new PlayerProfile();
            screen.playerProfile.name = "ME";
            screen.opponentProfile = game.aiProfiles[0];
            screen.wordSolver = new WordSearchSolver(game.canvas, screen, game.engine.loadBlock(17));
        }
        return screen;
    }

    private static WordSearchSolver solve(String letters) {
        WordSearchSolver s = screen().wordSolver;
        s.reset();
        // Only a single digit selects a search by length: "9" runs startByLength(9), while
        // "COUNTDOWN" or "10" are searched as letters.
        if (letters.matches("\\d")) s.startByLength(Integer.parseInt(letters));
        else s.startWithLetters(letters.toCharArray());
        Phone.waitFor("the search", () -> s.finished);
        return s;
    }

    /**
     * Looks only at fields declared on the object's own class, not its superclasses as Phone.get
     * does; reflection unboxes values for primitive fields.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A letters round whose worker has settled, its solver kept. */
    private static CountdownGame round() {
        GameScreen s = screen();
        CountdownGame round = new CountdownGame(s, s.ctx, false, true, false);
        Phone.waitFor("the worker", () -> (Byte) Phone.get(round, "pendingState") == 65);
        return round;
    }

    @Test
    public void dictionaryResourceAnswersByLengthAndByLetters() {
        String nine = solve("9").bestWord;
        assertEquals(9, nine.length());
        assertTrue(screen().playerProfile.containsName(nine));
        // Two length searches in a row must not give the same word.
        assertNotEquals("a word not used before", nine, solve("9").bestWord);
        WordSearchSolver s = solve(nine);
        assertTrue(nine, s.isFound(nine));
        s = solve("COUNTDOWN");
        assertTrue(s.isFound("COUNTDOWN") && s.isFound("COUNT") && s.isFound("DOWN"));
        assertFalse("not in the list", s.isFound("DOWNCOUNT"));
        // "TOWN".substring(1) is "OWN", three letters, below the four-letter minimum.
        assertFalse("shorter than four", s.isFound("TOWN".substring(1)));
        assertNull("no word of three letters", solve("3").bestWord);
    }

    @Test
    public void lettersModeAddsSuffixesAndUsesEachLetterOnce() {
        WordSearchSolver s = solve("COUNTEDSX");
        assertTrue(s.isFound("COUNTS") && s.isFound("COUNTED") && s.isFound("SECOND"));
        assertFalse(s.isFound("COUNTING"));
        for (String w : s.foundWords) {
            // Crosses off the first copy of each letter a word uses, so a repeated letter needs
            // its own copy: COUNTED leaves "SX".
            String left = "COUNTEDSX";
            for (char c : w.toCharArray()) {
                assertTrue(w, left.indexOf(c) >= 0);
                left = left.replaceFirst("" + c, "");
            }
            assertTrue(w, w.length() >= 4);
        }
    }

    @Test
    public void pickWordsCitesLongWordsNotClaimed() {
        WordSearchSolver s = screen().wordSolver;
        s.foundWords = new String[] {"CONE", "COUNTED", "SECONDS", "CONTEST", "DUCTS", "OCTANES"};
        // With SECONDS and OCTANES claimed, only COUNTED and CONTEST of length 7 remain, joined by
        // a carriage return; a null among the claims is passed over.
        assertEquals("COUNTED\rCONTEST", s.pickWords(3, new String[] {"SECONDS", null, "OCTANES"}, 7));
        assertNull(s.pickWords(3, new String[] {"COUNTED", "SECONDS", "CONTEST", "OCTANES"}, 7));
        s.foundWords = null;
        assertNull(s.pickWords(3, new String[0], 4));
    }

    @Test(timeout = 60000)
    public void pickWordTakesAListedWordOfAnAvailableLength() {
        RoundController c = new RoundController(screen());
        String[] words = {"CONE", "COUNTS", "COUNTED", "COUNTDOWN"};
        for (int level = 1; level <= 5; level++) {
            c.updateLevel(level, 0);
            int none = 0;
            for (int i = 0; i < 2000; i++) {
                String w = c.pickWord(words);
                if (w == null) none++;
                else assertTrue(w, Arrays.asList(words).contains(w));
            }
            // The misses may reach twice the expected (6 - level) percent plus ten: at level 1,
            // 2000*5/100*2+10 = 210.
            assertTrue("no word about " + (6 - level) + "%: " + none, none < 2000 * (6 - level) / 100 * 2 + 10);
        }
        assertNull(c.pickWord(null));
        for (int i = 0; i < 50; i++) {
            assertNull(c.pickWord(new String[0]));
            // The ten-letter word is never picked, so only CONE or null may come back.
            String w = c.pickWord(new String[] {"CONE", "COUNTDOWNS"});
            assertTrue(w, w == null || w.equals("CONE"));
        }
    }

    @Test
    public void rollScoreKeepsItsRangesAndWeights() {
        RoundController c = new RoundController(screen());
        // Expected zero and negative percentages per level, each within three points: at level 3
        // about 4000 of 20000 rolls are zero.
        int[][] weights = {{30, 30}, {25, 25}, {20, 20}, {15, 15}, {10, 10}};
        for (int level = 1; level <= 5; level++) {
            c.updateLevel(level, 0);
            int n = 20000, zero = 0, negative = 0;
            for (int i = 0; i < n; i++) {
                int v = c.rollScore();
                assertTrue(v + " within 1..30 either way", v >= -30 && v <= 30);
                if (v == 0) zero++;
                if (v < 0) negative++;
            }
            assertEquals("level " + level + " zero share", weights[level - 1][0], zero * 100.0 / n, 3);
            assertEquals("level " + level + " negative share", weights[level - 1][1], negative * 100.0 / n, 3);
        }
    }

    @Test
    public void dealingKeepsThreeVowelsAndFourConsonants() throws Exception {
        CountdownGame round = round();
        round.setState((byte) 1);
        round.consonantTurn = true;
        // Six consonants at most leave room for at least three vowels; five vowels at most, below,
        // leave four consonants.
        for (int i = 0; i < 6; i++) assertTrue(round.dealLetter());
        assertFalse("a seventh consonant", round.dealLetter());
        round.consonantTurn = false;
        for (int i = 0; i < 3; i++) assertTrue(round.dealLetter());
        assertEquals(2, round.getState());
        // Waits for the shared solver before the round is prepared again.
        Phone.waitFor("the search", () -> screen().wordSolver.finished);
        round.prepareRound(false, false);
        assertEquals(1, round.getState());
        round.consonantTurn = false;
        for (int i = 0; i < 5; i++) assertTrue(round.dealLetter());
        assertFalse("a sixth vowel", round.dealLetter());
        round.consonantTurn = true;
        for (int i = 0; i < 4; i++) assertTrue(round.dealLetter());
        String letters = new String((char[]) Phone.get(round, "roundLetters"));
        assertTrue(letters, letters.matches("[AEIOU]{5}[^AEIOU_]{4}"));
        Phone.waitFor("the search", () -> screen().wordSolver.finished);
    }

    @Test(timeout = 60000)
    public void poolsAreRefilledOverManyRounds() {
        CountdownGame round = round();
        // Forty rounds of five vowels draw 200 vowels, so dealLetter keeps succeeding only if the
        // pools refill between rounds.
        for (int r = 0; r < 40; r++) {
            round.prepareRound(false, false);
            round.consonantTurn = false;
            for (int i = 0; i < 5; i++) assertTrue("round " + r, round.dealLetter());
        }
    }

    @Test
    public void claimsScoreTheLongerWordAndNineLettersDouble() throws Exception {
        CountdownGame round = round();
        // player's word and claim, computer's word and claim -> player's and computer's points
        Object[][] cases = {
            {"COUNTED", 7, "CONE", 4, 7, 0},
            {"COUNTDOWN", 9, "COUNTED", 7, 18, 0},
            {"COUNT", 5, "DUCTS", 5, 5, 5},
            {"CONE", 4, "COUNTED", 7, 0, 7},
            {null, 7, "COUNTDOWN", 9, 0, 18},
            {"CONE", 4, null, 6, 4, 0},
            {null, 0, null, 5, 0, 0},
        };
        // Scores are zeroed for each case, then state 19 scores the staged claims. The longer word
        // earns its length, equal lengths score both sides, and a nine-letter word doubles to 18.
        // A null word scores nothing, while the other side still earns its word's length.
        for (Object[] c : cases) {
            set(round, "scoreA", 0);
            set(round, "scoreB", 0);
            round.typedWord = (String) c[0];
            set(round, "selectedLength", c[1]);
            round.opponentWord = (String) c[2];
            round.opponentLength = (Integer) c[3];
            round.setState((byte) 19);
            assertEquals(Arrays.toString(c), Arrays.asList(c[4], c[5]), List.of(round.getPlayerScore(), round.getOpponentScore()));
        }
    }
}
