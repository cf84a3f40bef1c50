import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * New profile from a first start (name, number, avatar, options, difficulty page), saved with the
 * AI roster and read back when the MIDlet starts again, which then opens the main menu.
 */
public class FrontNewProfileTest {
    @Test
    public void newProfileIsSavedAndReadBackAfterRestart() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        Phone.keyTo(Phone.RIGHT_SOFT, 6);
        assertFalse(game.isMusicOn);
        Phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals("blank name refused", 6, Phone.screenState());
        // a space still pending is taken once, however often the blank name is refused
        Phone.keys('0', Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals("blank name refused", 6, Phone.screenState());
        Phone.keys('4', '4', '4');
        Phone.keyTo(Phone.LEFT_SOFT, 7);
        assertEquals("I", game.profile.name);
        Phone.keyTo(Phone.RIGHT_SOFT, 6);
        assertNull(game.profile.name);
        Phone.keys('6', '6');
        Phone.pause(1500);
        Phone.key('2');
        Phone.keyTo(Phone.LEFT_SOFT, 7);
        assertEquals("NA", game.profile.name);
        Phone.keyTo(Phone.LEFT_SOFT, 8);

        Phone.keys('*', '4', '#', '2', '7');
        Phone.keyTo(Phone.LEFT_SOFT, 9);
        assertEquals("digits only, two of them", 42, game.profile.weight);
        Phone.keyTo(Phone.RIGHT_SOFT, 8);
        Phone.keys('1', '9');
        Phone.keyTo(Phone.LEFT_SOFT, 9);
        assertEquals(19, game.profile.weight);
        Phone.keyTo(Phone.LEFT_SOFT, 34);

        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        Phone.keyTo(Phone.LEFT_SOFT, 13);
        assertEquals("third avatar", 9, game.profile.playerIndex);
        assertEquals(18, game.aiProfiles.length);
        for (PlayerProfile ai : game.aiProfiles) assertNotEquals(9, ai.playerIndex);
        Phone.keyTo(Phone.RIGHT_SOFT, 42);
        Phone.keyTo(Phone.LEFT_SOFT, 2);
        String[] roster = names(game.aiProfiles);

        // restart: the MIDlet's own start hook builds the front end again and loads the store
        synchronized (game.canvas) {
            game.initialize();
        }
        assertEquals("NA", game.profile.name);
        assertEquals(19, game.profile.weight);
        assertEquals(9, game.profile.playerIndex);
        assertFalse(game.isMusicOn);
        assertArrayEquals(roster, names(game.aiProfiles));
        Phone.waitScreen(46);
        Phone.keyTo(Phone.LEFT_SOFT, 33);
        Phone.waitScreen(2);
    }

    private static String[] names(PlayerProfile[] profiles) {
        return Arrays.stream(profiles).map(p -> p.name + p.playerIndex).toArray(String[]::new);
    }
}
