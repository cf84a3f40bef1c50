import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu of a letters match: skip answered no and yes, resume with the clock kept, sound, end match. */
public class PauseMenuTest {
    @Test
    public void pauseMenuSkipsResumesTogglesSoundAndEndsTheMatch() {
        Countdown game = Phone.toMainMenu();
        Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == 3);
        Phone.waitScreen(3);
        Phone.pick(196627);
        Phone.waitScreen(10);
        Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == 27);
        Phone.pause(800);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        GameScreen match = game.match;
        CountdownGame letters = (CountdownGame) Rounds.mode();
        Phone.keyUntil(Phone.LEFT_SOFT, () -> letters.getState() == 1);

        // skip, No: back to the deal with the consonants kept, and a vowel is still dealt
        for (int i = 0; i < 5; i++) Phone.keys(Phone.RIGHT, Phone.FIRE);
        Rounds.pauseMenu(1);
        Phone.waitFor("skip question", () -> letters.getState() == 100);
        Phone.keyUntil(Phone.RIGHT_SOFT, () -> letters.getState() != 100);
        assertEquals(1, letters.getState());
        Phone.keys(Phone.LEFT, Phone.FIRE);
        Phone.waitFor("a vowel after five consonants", () -> new String((char[]) Phone.get(letters, "roundLetters")).matches("[^AEIOU_]{5}[AEIOU]_{3}"));

        // skip, Yes: deals the rest of the letters at random
        Rounds.pauseMenu(1);
        Phone.waitFor("skip question", () -> letters.getState() == 100);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> letters.getState() != 100);
        Phone.waitFor("letters dealt", () -> letters.getState() == 2);
        assertEquals(9, new String((char[]) Phone.get(letters, "roundLetters")).replaceAll("[^A-Z]", "").length());
        Phone.keyUntil(Phone.LEFT_SOFT, () -> letters.getState() == 3);
        Phone.waitFor("clock", () -> match.lastSecondTick > 0);

        // resume: the clock stands while the menu is open and goes on from there
        Phone.keyUntil(Phone.LEFT_SOFT, Rounds::panelOpen);
        int seconds = match.secondsLeft;
        Phone.pause(4500);
        assertEquals(seconds, match.secondsLeft);
        Phone.key(Phone.FIRE);
        assertFalse(Rounds.panelOpen());
        assertTrue(match.secondsLeft >= seconds - 1);
        Phone.waitFor("clock running", () -> match.secondsLeft < seconds);

        // sound: the third entry turns the music on, and back off
        boolean music = game.isMusicOn;
        Rounds.pauseMenu(2);
        assertEquals(!music, game.isMusicOn);
        Phone.key(Phone.FIRE);
        assertEquals(music, game.isMusicOn);
        Phone.keyUntil(Phone.RIGHT_SOFT, () -> !Rounds.panelOpen());

        // end match: asks, records the round and returns to the front end's result screen
        Rounds.pauseMenu(3);
        assertTrue((Boolean) Phone.get(match, "endMatchConfirmOpen"));
        Phone.keyUntil(Phone.LEFT_SOFT, () -> !(Boolean) Phone.get(match, "endMatchConfirmOpen"));
        Rounds.playUntil(() -> Phone.screenState() != -1);
        int result = Phone.screenState();
        assertTrue("result " + result, result == 35 || result == 36 || result == 45);
        assertEquals("letters phase", 0, game.lastPhase);
        Phone.waitScreen(result);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == 2);
    }
}
