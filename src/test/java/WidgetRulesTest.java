import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Rules beneath the pages, on the running MIDlet's objects: rich text wrapping. */
public class WidgetRulesTest {
    @Test
    public void ratingRowWrapsWholeTokensOntoTheNextLine() {
        Countdown game = Phone.start();
        Phone.waitScreen(46);
        RichTextBox box = new RichTextBox(game.canvas, 18, 60, true);
        for (int r = 0; r < 5; r++) {
            box.setCurrentIndex(r); // a label, a spacer and the stars; the wider stars wrap at 60
            int[] tokens = ((RoundData[]) Phone.get(box, "rounds"))[r].intTableA;
            int[] lines = (int[]) Phone.get(box, "lineWidths");
            assertEquals("round " + r, Arrays.stream(tokens).sum(), Arrays.stream(lines).sum());
        }
    }
}
