/*
 * Opens the opponent browser from the play mode menu and steps right through all 18 cards. Each
 * card must show that opponent's name, weight, win ratio and three rating rows. One step left
 * picks the opponent, and the FIRE key and then the left soft key start a match between the
 * player's profile and that opponent.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Play: mode menu, opponent browser cycling the 18 opponents, versus screen, the match starts. */
public class FrontPlayTest {
    @Test
    public void pickedOpponentStartsTheMatch() {
        Countdown game = Phone.toMainMenu();
        Phone.pick(196608);
        Phone.waitScreen(3);
        Phone.pick(196628);
        Phone.waitScreen(10);
        ProfileScreen front = game.profileScreen;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 18; i++) {
            int at = front.selectedIndex;
            PlayerProfile shown = game.aiProfiles[at];
            String card = String.join("|", Phone.widget(ScrollList.class).getTexts());
            // The weight is matched with a leading space and a trailing separator, so a number
            // that only appears inside another number does not count.
            assertTrue(card, card.contains(shown.name) && card.contains(" " + shown.weight + "|")
                && card.contains(shown.winsD + "/" + shown.attemptsD));
            assertEquals(3, ((java.util.Vector<?>) Phone.get(Phone.widget(ScrollList.class), "items")).stream().filter(w -> w instanceof RichTextBox).count());
            seen.add(shown.name);
            Phone.key(Phone.RIGHT);
            // The index wraps modulo 18, so RIGHT on card 17 leads to card 0.
            Phone.waitFor("next card", () -> front.selectedIndex == (at + 1) % 18);
            Phone.pause(300);
        }
        assertEquals(18, seen.size());
        int start = front.selectedIndex;
        Phone.key(Phone.LEFT);
        // Adding 17 modulo 18 is one step back, so from card 0 LEFT leads to 17.
        Phone.waitFor("previous card", () -> front.selectedIndex == (start + 17) % 18);
        Phone.pause(300);
        PlayerProfile chosen = game.aiProfiles[front.selectedIndex];

        Phone.keyTo(Phone.FIRE, 27);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> game.match != null);
        // Starting the match releases the profile screen, so the front end must not be used
        // afterwards.
        assertNull(game.profileScreen);
        assertSame(chosen, game.match.opponentProfile);
        assertSame(game.profile, game.match.playerProfile);
    }
}
