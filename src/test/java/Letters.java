/** Test helper: the letters round and the conundrum played with the player's keys. */
final class Letters {
    private Letters() {}

    /** From a first start into a quick-play match of the mode menu entry with the text id. */
    static CountdownGame start(int modeText) {
        Phone.toMainMenu();
        Phone.keyTo(Phone.FIRE, 3);
        Phone.pick(modeText);
        Phone.waitScreen(10);
        Phone.keyUntil(Phone.FIRE, () -> Phone.screenState() == 27);
        Phone.waitScreen(27);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> Phone.screenState() == -1);
        Phone.waitFor("the round", () -> Rounds.mode() != null);
        return (CountdownGame) Rounds.mode();
    }

    static int state() {
        return Rounds.modeState();
    }

    /** Waits for the round to enter the state and finish entering it (it clears the keys last). */
    static void waitState(CountdownGame round, int state) {
        Phone.waitFor("state " + state, 100, () -> state() == state && !(Boolean) Phone.get(round, "busy"));
    }

    static String letters(CountdownGame round) {
        return new String((char[]) Phone.get(round, "roundLetters"));
    }

    /** Deals five consonants (right, fire) and four vowels (left, fire), then starts the clock. */
    static void dealAndStart(CountdownGame round) {
        Phone.keyUntil(Phone.LEFT_SOFT, () -> state() == 1);
        for (int i = 0; i < 9; i++) Phone.keys(i < 5 ? Phone.RIGHT : Phone.LEFT, Phone.FIRE);
        Phone.waitFor("all nine letters", () -> state() == 2);
        Phone.keyUntil(Phone.LEFT_SOFT, () -> state() == 3);
    }

    /** Places the word's letters: right moves the cursor over the letters, down places one. */
    static void type(CountdownGame round, String word) {
        for (char c : word.toCharArray()) {
            char[] letters = (char[]) Phone.get(round, "roundLetters");
            boolean[] used = (boolean[]) Phone.get(round, "usedSlots");
            int slot = 0;
            while (letters[slot] != c || used[slot]) slot++;
            int at = slot;
            Phone.keyUntil(Phone.RIGHT, () -> (Byte) Phone.get(round, "cursor") == at && (list(round) == null || !list(round).enabled));
            Phone.key(Phone.DOWN);
        }
    }

    static String typed(CountdownGame round) {
        return new String((char[]) Phone.get(round, "typedLetters"));
    }

    static ItemList list(CountdownGame round) {
        return (ItemList) Phone.get(round, "itemList");
    }

    static String[] words() {
        return Rounds.match().wordSolver.foundWords;
    }
}
