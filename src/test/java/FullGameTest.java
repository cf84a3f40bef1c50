/*
 * Plays a whole full-game match through the front menus and Rounds.playUntil. It checks that each
 * round's kind follows the stop table for the current difficulty. It then expects a result screen,
 * a match lost on score, and attempt and win counts on both profiles. After a reload through
 * loadProfiles, the counts must still be there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Main menu, Play, Full game: a whole match with the player's keys, then its result and records. */
public class FullGameTest {
    @Test
    public void matchFollowsStopsAndEndsOnTheResultScreenWithRecordsSaved() {
        Countdown game = Phone.toMainMenu();
        // Each screen is followed by a pause so that the next FIRE press is not taken by the
        // screen that is leaving.
        Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == 3);
        Phone.pause(800);
        Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == 10);
        Phone.pause(800);
        Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == 27);
        Phone.pause(800);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        GameScreen match = game.match;
        PlayerProfile player = game.profile, opponent = match.opponentProfile;
        byte[] stops = GameScreen.stops[game.difficulty];
        for (int round = 0; round <= stops[3]; round++) {
            // A round equal to stops[3] is the last and must be in state 2; one equal to stops[0],
            // stops[1] or stops[2] must be in state 1; any other must be in state 0.
            int kind = round == stops[3] ? 2 : round == stops[0] || round == stops[1] || round == stops[2] ? 1 : 0;
            assertEquals("round " + round, kind, ((Byte) Phone.get(match, "state")).intValue());
            int r = round;
            // Play continues until the round number moves on or a menu screen (any state other
            // than -1) takes over.
            Rounds.playUntil(() -> match.round != r || Phone.screenState() != -1);
        }
        Phone.waitFor("result screen", () -> Phone.screenState() != -1);
        int result = Phone.screenState();
        assertTrue("result " + result, result == 35 || result == 36 || result == 45);
        assertEquals("full game phase", 3, game.lastPhase);
        assertTrue(match.score2 > match.score1);
        assertEquals(3, player.attemptsA);
        assertEquals(3, player.attemptsB);
        assertTrue(player.attemptsC >= 1);
        assertEquals(1, player.attemptsD);
        assertEquals(0, player.winsD);
        assertEquals(1, opponent.attemptsD);
        assertEquals(1, opponent.winsD);
        // bestDurationTries ends up equal to the player's score in this match.
        assertEquals(match.score1, player.bestDurationTries);
        Phone.waitScreen(result);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == 2);
        // The opponent's slot is found before the reload, because loadProfiles replaces the
        // profile objects, so the old reference no longer works as a key.
        int slot = java.util.Arrays.asList(game.aiProfiles).indexOf(opponent);
        game.loadProfiles();
        assertEquals(1, game.profile.attemptsD);
        assertEquals(3, game.profile.attemptsA);
        assertEquals(1, game.aiProfiles[slot].winsD);
    }
}
