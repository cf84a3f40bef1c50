import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rules beneath the pages, on the running MIDlet's objects: rich text wrapping, image encoding. */
public class WidgetRulesTest {
    @Test
    public void ratingRowWrapsWholeTokensOntoTheNextLine() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        RichTextBox box = new RichTextBox(game.canvas, 18, 60, true);
        for (int r = 0; r < 5; r++) {
            box.setCurrentIndex(r); // a label, a spacer and the stars; the wider stars wrap at 60
            int[] tokens = ((RoundData[]) Phone.get(box, "rounds"))[r].tokenWidths;
            int[] lines = (int[]) Phone.get(box, "lineWidths");
            assertEquals("round " + r, Arrays.stream(tokens).sum(), Arrays.stream(lines).sum());
        }
    }

    @Test
    public void imageWithARowStartingOnTheLastByteOfABlockIsEncoded() throws Exception {
        Method encode = SpriteLoader.class.getDeclaredMethod("encodePng", byte[].class, byte[].class, int.class, int.class, boolean.class);
        encode.setAccessible(true);
        byte[] pixels = new byte[126 * 300];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i / 126 % 2); // black and white rows
        // 127 stream bytes a row: row 258 starts at byte 32766, the last of the first stored block
        Image image = (Image) encode.invoke(Phone.start().engine, new byte[] {0, 0, 0, -1, -1, -1}, pixels, 126, 300, false);
        int[] rgb = new int[3];
        image.getRGB(rgb, 0, 1, 125, 257, 1, 3);
        assertEquals(300, image.getHeight());
        assertArrayEquals(new int[] {0xFFFFFF, 0, 0xFFFFFF}, Arrays.stream(rgb).map(c -> c & 0xFFFFFF).toArray());
    }
}
