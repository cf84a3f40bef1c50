import static org.junit.Assert.*;

import org.junit.Test;

/** Options: difficulty and music are kept; change name goes to name entry; new profile asks first. */
public class FrontOptionsTest {
    @Test
    public void optionsKeepChoicesAndLeadToNameEntry() {
        Countdown game = Phone.toMainMenu();
        assertEquals(0, game.difficulty);
        assertFalse(game.isMusicOn);
        Phone.pick(196611);
        Phone.waitScreen(13);
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        Phone.keyTo(Phone.RIGHT_SOFT, 42);
        Phone.keyTo(Phone.LEFT_SOFT, 2);
        assertEquals("third level", 2, game.difficulty);
        assertTrue(game.isMusicOn);

        Phone.pick(196611);
        Phone.waitScreen(13);
        ItemList list = Phone.widget(ItemList.class);
        assertEquals(2, ((ChoiceText) list.getItem(0)).selectedIndex);
        assertEquals(0, ((ChoiceText) list.getItem(1)).selectedIndex);
        Phone.keyTo(Phone.RIGHT_SOFT, 2);
        game.loadProfiles();
        assertEquals("saved", 2, game.difficulty);
        assertTrue(game.isMusicOn);

        // change name: name entry with the current name, then the rest of the profile pages
        Phone.pick(196611);
        Phone.waitScreen(13);
        Phone.pick(196622);
        Phone.waitScreen(6);
        assertEquals("BD", Phone.get(Phone.get(game.profileScreen, "textInput"), "text").toString());
        Phone.keyTo(Phone.LEFT_SOFT, 7);
        Phone.keyTo(Phone.LEFT_SOFT, 8);
        Phone.keyTo(Phone.LEFT_SOFT, 9);
        Phone.keyTo(Phone.LEFT_SOFT, 34);
        Phone.keyTo(Phone.LEFT_SOFT, 13);

        // new profile: declining returns to options, accepting starts name entry afresh
        PlayerProfile old = game.profile;
        Phone.pick(196621);
        Phone.waitScreen(14);
        Phone.keyTo(Phone.RIGHT_SOFT, 13);
        assertSame(old, game.profile);
        Phone.pick(196621);
        Phone.waitScreen(14);
        Phone.keyTo(Phone.LEFT_SOFT, 6);
        assertNotSame(old, game.profile);
        assertNull(game.profile.name);
        assertEquals(0, game.profile.weight);
        assertEquals(7, game.profile.playerIndex);
    }
}
