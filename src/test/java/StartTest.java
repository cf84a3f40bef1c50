import static org.junit.Assert.*;

import org.junit.Test;

/** First start: logo, loading, music prompt, title, then name entry. */
public class StartTest {
    @Test
    public void firstStartReachesNameEntry() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == 33);
        assertTrue(game.isMusicOn);
        Phone.waitScreen(6);
        assertNull(game.profile.name);
    }
}
