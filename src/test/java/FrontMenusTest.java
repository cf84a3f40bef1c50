/*
 * Walks the main menu by text id and by expected screen state. Each simple entry opens its screen
 * and goes back with the right soft key. The help pages, the profile page and the about page are
 * checked for their text. Quit is first declined and then accepted, which must clear the canvas
 * and the text source and detach the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu: each entry opens its screen and back returns; help, profile and about pages; quit. */
public class FrontMenusTest {
    @Test
    public void menuEntriesOpenAndReturnThenQuitEndsTheMidlet() {
        Countdown game = Phone.toMainMenu();
        // Each pair is a menu text id and the screen state it should open; the right soft key then
        // returns to screen 2.
        int[][] entries = {{196608, 3}, {196609, 16}, {196611, 13}};
        for (int[] entry : entries) {
            Phone.pick(entry[0]);
            Phone.waitScreen(entry[1]);
            Phone.keyTo(Phone.RIGHT_SOFT, 2);
        }

        // help menu: five pages, each returning to the help menu
        Phone.pick(196610);
        Phone.waitScreen(5);
        int[] pages = {196627, 196628, 196629, 196608, 196609};
        for (int i = 0; i < pages.length; i++) {
            Phone.pick(pages[i]);
            // The help pages are consecutive screen states starting at 37, one for each entry in
            // the order picked, and the left soft key returns to the help menu at 5.
            Phone.waitScreen(37 + i);
            assertTrue("help page " + i + " has text", Phone.widget(ScrollList.class).getTexts().length > 0);
            Phone.keyTo(Phone.LEFT_SOFT, 5);
        }
        Phone.keyTo(Phone.RIGHT_SOFT, 2);

        // profile page: name, number, records of each round kind, three rating rows
        Phone.pick(196613);
        Phone.waitScreen(11);
        // The texts are joined with '|', so "|BD|" matches only a name that stands as a whole
        // entry between two others.
        String all = String.join("|", texts());
        assertTrue(all, all.contains("|BD|") && all.contains(game.textSource.getString(720922) + " 30"));
        ScrollList records = Phone.widget(ScrollList.class);
        // Counts the RichTextBox items in the list's items vector; the profile page shows three
        // rating rows.
        assertEquals(3, ((java.util.Vector<?>) Phone.get(records, "items")).stream().filter(w -> w instanceof RichTextBox).count());
        for (int id : new int[] {131072, 131073, 131074, 131075, 131079, 131080}) {
            assertTrue("record row " + id, all.contains(game.textSource.getString(id)));
        }
        Phone.keyTo(Phone.RIGHT_SOFT, 2);

        // about page: scrolls, shows version 1.0
        Phone.pick(196614);
        Phone.waitScreen(12);
        ScrollList about = Phone.widget(ScrollList.class);
        assertTrue(String.join("|", about.getTexts()).contains("|1.0|"));
        // DOWN is pressed until scrollOffset becomes positive, which proves that the about text is
        // longer than the screen.
        Phone.keyUntil(Phone.DOWN, () -> (Integer) Phone.get(about, "scrollOffset") > 0);
        Phone.keyTo(Phone.LEFT_SOFT, 2);

        // quit: no returns to the menu, yes ends the MIDlet
        Phone.pick(2);
        Phone.waitScreen(126);
        Phone.keyTo(Phone.RIGHT_SOFT, 2);
        // The first quit prompt was declined with the right soft key; this second one is accepted
        // with the left soft key below.
        Phone.pick(2);
        Phone.waitScreen(126);
        GameCanvasScreen canvas = game.canvas;
        Phone.keyUntil(Phone.LEFT_SOFT, () -> game.canvas == null);
        // The pause gives shutdown time to run past clearing the canvas, because the text source
        // is cleared later in it.
        Phone.pause(300);
        assertNull("shutdown ran to its end", game.textSource);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    private static String[] texts() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Labels add one string each and scroll lists add all of theirs, in item order, from the
        // profile screen's controls.
        ItemContainer items = ((MenuBuilder) Phone.get(Phone.start().profileScreen, "controls")).itemList;
        for (int i = 0; i < items.size(); i++) {
            Widget w = items.getItem(i);
            if (w instanceof TextLabel) out.add(((TextLabel) w).getText());
            if (w instanceof ScrollList) out.addAll(java.util.Arrays.asList(((ScrollList) w).getTexts()));
        }
        return out.toArray(new String[0]);
    }
}
