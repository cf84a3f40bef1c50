import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Main menu, Career: start, next opponent, a match, the end of the match, the list and a reload. */
public class CareerTest {
    @Test
    public void careerStartsPlaysIsSavedAndIsTakenUpAfterReload() {
        Countdown game = Phone.toMainMenu();
        Phone.pick(196609);
        Phone.waitScreen(16);
        PlayerProfile p = game.profile;
        Phone.keyUntil(Phone.LEFT_SOFT, () -> game.profile.stage == 0);
        assertEquals(0, p.stage);
        assertEquals(game.difficulty, p.careerDifficulty);
        Set<Integer> picked = new HashSet<>();
        for (int t : p.targets) picked.add(t);
        for (int c : p.choices) picked.add(c);
        assertEquals("11 + 4 distinct opponents", 15, picked.size());
        Phone.waitScreen(24);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == 26);
        Phone.waitScreen(26);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        GameScreen match = game.match;
        assertSame(game.aiProfiles[p.targets[0]], match.opponentProfile);
        assertTrue("career match", match.careerMatch && match.fullMatch);

        // one round, then end the match: the round is kept in the career
        Rounds.playUntil(() -> match.round == 1);
        int score2 = match.score2;
        Rounds.pauseMenu(3);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> !(Boolean) Phone.get(match, "endMatchConfirmOpen"));
        Rounds.playUntil(() -> Phone.screenState() != -1);
        assertEquals(2, Phone.screenState());
        Phone.waitScreen(2);

        // reload through the program's own loading code; the career goes on where it was
        int[] targets = p.targets.clone();
        game.loadProfiles();
        p = game.profile;
        assertArrayEquals(targets, p.targets);
        assertEquals(1, p.phase);
        assertEquals(0, p.stage);
        Phone.pick(196609);
        Phone.waitScreen(15);
        Phone.pick(917514);
        Phone.waitScreen(18);
        assertEquals(1, p.buildPromptLines(game).length);
        Phone.keyUntil(Phone.RIGHT_SOFT, () -> Phone.screenState() == 15);
        Phone.waitScreen(15);
        Phone.pick(196624);
        Phone.waitScreen(26);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        GameScreen again = game.match;
        assertEquals(1, again.round);
        assertEquals(score2, again.score2);

        // the rest of the match, then the career message and the saved result
        Rounds.playUntil(() -> Phone.screenState() != -1);
        int message = Phone.screenState();
        assertTrue("career message " + message, message == 21 || message == 44);
        assertEquals(0, p.stage);
        assertEquals(0, p.phase);
        assertEquals(again.score2, game.aiProfiles[p.targets[0]].values[0]);
        Phone.waitScreen(message);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == 26);
        game.loadProfiles();
        assertEquals(again.score2, game.aiProfiles[targets[0]].values[0]);
    }
}
