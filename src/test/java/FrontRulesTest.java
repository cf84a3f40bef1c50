/*
 * Checks three pieces of code below the menus. The first is the name-entry pad's multi-tap state
 * (text, keyIndex, charIndex, keyMap) and its backspace. The second is RecordStoreBuffer writing
 * and reading typed values by record-store name. The third is wrapText breaking lines against
 * widths measured with the renderer's BitmapFont.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules beneath the front end: multi-tap typing, the record store buffer, text wrapping. */
public class FrontRulesTest {
    @Test
    public void multiTapCyclesAKeysLettersAndBackspaceDropsThePendingOneFirst() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        Phone.keyTo(Phone.RIGHT_SOFT, 6);
        Object pad = Phone.get(game.profileScreen, "textInput");
        Phone.keys('2', '2', '2');
        // Taps on one key change only the pending letter; nothing is committed until another key
        // is pressed or the timeout passes.
        assertEquals("", Phone.get(pad, "text").toString());
        assertEquals('c', pending(pad));
        // A different key commits the pending 'c' and starts its own pending letter.
        Phone.key('3');
        assertEquals("c", Phone.get(pad, "text").toString());
        assertEquals('d', pending(pad));
        Phone.keys('3', '3', '3', '3');
        // Counting the first '3', this is the fifth tap on that key, and the letter cycles back to
        // 'd'.
        assertEquals("fifth tap wraps to the first", 'd', pending(pad));
        Phone.key(Phone.RIGHT_SOFT);
        // Backspace first discards a pending letter, leaving keyIndex at -1, and only a later
        // press deletes committed text.
        assertEquals(-1, Phone.get(pad, "keyIndex"));
        assertEquals("c", Phone.get(pad, "text").toString());
        Phone.keys('0', '9');
        // '9' commits the pending space from '0', and its own letter is committed by the
        // five-second timeout.
        Phone.waitFor("pending letter committed after five seconds", () -> Phone.get(pad, "text").toString().equals("c w"));
        Phone.key(Phone.RIGHT_SOFT);
        // With nothing pending, backspace removes the last committed character, the 'w'.
        assertEquals("c ", Phone.get(pad, "text").toString());
    }

    private static char pending(Object pad) {
        // The pending character is keyMap[keyIndex][charIndex], so this lookup is only valid while
        // keyIndex is not -1.
        char[][] keys = (char[][]) Phone.get(pad, "keyMap");
        return keys[(Integer) Phone.get(pad, "keyIndex")][(Integer) Phone.get(pad, "charIndex")];
    }

    @Test
    public void recordStoreBufferReadsBackWhatItSaved() {
        Phone.start();
        RecordStoreBuffer out = new RecordStoreBuffer();
        out.reset();
        out.writeByte((byte) -7);
        out.writeBoolean(true);
        out.writeInt(-123456789);
        out.writeIntArray(new int[] {5, -1, 70000});
        out.writeIntArray(new int[0]);
        out.writeString("Zoë €5");
        out.writeString("");
        out.writeBoolean(false);
        out.save("FrontRulesTest");
        out.reset();
        out.writeInt(1);
        // Saving again under the same name replaces the record instead of adding a second one, so
        // only the single int is read back.
        out.save("FrontRulesTest");

        RecordStoreBuffer in = new RecordStoreBuffer();
        assertFalse(in.load("FrontRulesTest_missing"));
        assertTrue(in.load("FrontRulesTest"));
        assertEquals("second save overwrote record 1", 1, in.readInt());
        // Reading past the written data returns -1 instead of throwing.
        assertEquals(-1, in.readInt());
        out.reset();
        out.writeByte((byte) -7);
        out.writeBoolean(true);
        out.writeInt(-123456789);
        out.writeIntArray(new int[] {5, -1, 70000});
        // Null arrays and null strings are written in a form that reads back as null, unlike the
        // empty values in the first record.
        out.writeIntArray(null);
        out.writeString("Zoë €5");
        out.writeString(null);
        out.writeBoolean(false);
        out.save("FrontRulesTest");
        assertTrue(in.load("FrontRulesTest"));
        assertEquals(-7, in.readByte());
        assertTrue(in.readBoolean());
        assertEquals(-123456789, in.readInt());
        assertArrayEquals(new int[] {5, -1, 70000}, in.readIntArray());
        assertNull(in.readIntArray());
        assertEquals("Zoë €5", in.readString());
        assertNull(in.readString());
        assertFalse(in.readBoolean());
        assertEquals("past the end", -1, in.readByte());
    }

    @Test
    public void textLayoutWrapsAtWordsWithinTheWidth() {
        Countdown game = Phone.start();
        BitmapFont font = game.canvas.renderer.textStyle;
        // The limit is exactly the width of "aaa bbb", so that text fits and one more word does
        // not.
        int width = font.stringWidth(-1, "aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, game.textSource.wrapText("aaa bbb ccc", (byte) -1, 0, width));
        // A carriage return forces a line break even where the next word would fit.
        assertArrayEquals(new String[] {"aaa", "bbb ccc"}, game.textSource.wrapText("aaa\rbbb ccc", (byte) -1, 0, width));
        // A word wider than the limit is not split; it takes a line of its own.
        assertArrayEquals("a long word stays whole", new String[] {"aaaabbbbcccc", "d"},
            game.textSource.wrapText("aaaabbbbcccc d", (byte) -1, 0, width));
        // A slash is a break point, so "bb/" stays on the first line and "cccc" moves down.
        assertArrayEquals("break after the slash", new String[] {"aaa bb/", "cccc"},
            game.textSource.wrapText("aaa bb/cccc", (byte) -1, 0, width));
        // When the whole string fits, the slash does not cause a break.
        assertArrayEquals(new String[] {"and/or x"},
            game.textSource.wrapText("and/or x", (byte) -1, 0, font.stringWidth(-1, "and/or x")));
    }
}
