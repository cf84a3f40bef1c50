import java.util.function.BooleanSupplier;

/** Test helper: plays rounds of a running match with the player's keys, the quickest honest way. */
final class Rounds {
    private Rounds() {}

    static GameScreen match() {
        return Phone.start().match;
    }

    static GameView mode() {
        return (GameView) Phone.get(match(), "mode");
    }

    static int modeState() {
        return mode().getState();
    }

    static boolean panelOpen() {
        return ((ItemList) Phone.get(match(), "buttonPanel")).enabled;
    }

    /** Opens the pause menu (left soft) and picks its entry: 0 resume, 1 skip, 2 sound, 3 end match. */
    static void pauseMenu(int entry) {
        Phone.keyUntil(Phone.LEFT_SOFT, Rounds::panelOpen);
        for (int i = 0; i < entry; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    /**
     * Until done: skips every step that takes input through the pause menu (answering yes), claims
     * no word (key 0) and confirms every message with the left soft key.
     */
    static void playUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 240000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("match did not move on: " + match() + " " + (match() == null ? "" : modeState()));
            GameScreen m = match();
            if (m != null && !Boolean.TRUE.equals(Phone.get(m, "endMatchConfirmOpen"))) {
                GameView mode = mode();
                int s = mode.getState();
                if (panelOpen() || mode.acceptsInput()) {
                    if (!panelOpen()) Phone.keyUntil(Phone.LEFT_SOFT, Rounds::panelOpen);
                    while (((ItemList) Phone.get(m, "buttonPanel")).selectedIndex != 1) Phone.key(Phone.DOWN);
                    Phone.key(Phone.FIRE);
                    Phone.waitFor("skip question", () -> mode.getState() == 100);
                    Phone.keyUntil(Phone.LEFT_SOFT, () -> mode.getState() != 100);
                    continue;
                } else if (mode instanceof CountdownGame && (s == 4 || s == 7)) {
                    Phone.key('0');
                    continue;
                }
            }
            Phone.key(Phone.LEFT_SOFT);
        }
    }
}
