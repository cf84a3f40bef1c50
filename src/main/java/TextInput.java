/**
 * Multi-tap text entry widget: each update reads the canvas's current key and repeat count and
 * keeps one pending character, chosen by how many times that key was pressed. The pending
 * character is appended to the text when a different key is pressed, when key 16 is consumed, or
 * when 5 seconds pass. A key map whose rows hold at most one char each switches to direct mode, in
 * which every press appends at once. paintContent draws the text plus either the pending char or
 * the cursor char while the blinking cursor is shown, wrapped to the widget width. keyIndex,
 * charIndex and keyTimestamp are set to -1 together to mean that no char is pending, and getText
 * commits any pending char first.
 */
public final class TextInput extends Widget {
    /**
     * Indexed by key number; each row lists the chars that repeated presses of that key cycle
     * through.
     */
    private char[][] keyMap;
    private StringBuffer text;
    /**
     * Key of the pending char, or -1 when none is pending.
     */
    private int keyIndex;
    private long keyTimestamp;
    private int charIndex;
    /**
     * Start time of the current cursor blink phase.
     */
    private long lastKeyTime;
    private boolean cursorShown;
    /**
     * Stays -1 after reset, which means no limit. A positive value stops typing once the text
     * reaches that length.
     */
    public int maxLength;
    public char cursorChar;
    // Multi-tap characters per key
    private static final char[][] KEYS = {
        new char[]{' '}, // 0
        new char[]{'1','!'}, // 1

        new char[]{'a','b','c','2'}, // 2
        new char[]{'d','e','f','3'}, // 3
        new char[]{'g','h','i','4'}, // 4
        new char[]{'j','k','l','5'}, // 5
        new char[]{'m','n','o','6'}, // 6
        new char[]{'p','q','r','s','7'}, // 7
        new char[]{'t','u','v','8'}, // 8
        new char[]{'w','x','y','z','9'}, // 9

        new char[]{'*'}, // 10
        new char[]{'#'} // 11
    };
    public byte fontId;
    /**
     * True only when no row of the key map holds more than one char.
     */
    private boolean singleCharKeys;
    private int width;
    private int height;

    public TextInput(GameCanvasScreen canvas, int width, int height) {
        super(canvas);
        reset();
        // reset() zeroes width and height, so they must be set after it.
        this.width = width;
        this.height = height;
        this.text = new StringBuffer();
        this.keyMap = KEYS;
    }

    public final void setText(String s) {
        this.text = new StringBuffer(s);
        // New text starts with no pending char.
        this.keyIndex = -1;
        this.charIndex = -1;
        this.keyTimestamp = -1;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getText() {
        if (this.keyIndex >= 0 && this.keyIndex < this.keyMap.length && this.keyMap[this.keyIndex] != null) {
            // The pending character is committed to the stored text, not only to the returned
            // string, so it is no longer pending.
            this.text.append(this.keyMap[this.keyIndex][this.charIndex]);
            this.keyIndex = -1;
            this.charIndex = -1;
            this.keyTimestamp = -1;
        }
        return this.text.toString();
    }

    public final void setEnabled(boolean value) {
        super.setEnabled(value);
        if (this.enabled) {
            this.canvas.setMode((byte) 1, 5);
            this.canvas.setRepeatLimitsFromLengths(false, this.keyMap);
        }
    }

    public final void setKeyMap(char[][] keyMap) {
        this.keyMap = keyMap;
        // The default map is not single-char: row 2 holds four chars.
        this.singleCharKeys = true;
        for (int i = 0; i < keyMap.length; i++) {
            if (this.keyMap[i] != null && this.keyMap[i].length > 1) {
                this.singleCharKeys = false;
                break;
            }
        }
        this.canvas.setRepeatLimitsFromLengths(false, this.keyMap);
    }

    public final void backspace() {
        // Backspace first discards the pending char without touching the stored text. Only when
        // nothing is pending does it remove the last stored char.
        if (this.keyIndex >= 0) {
            this.keyIndex = -1;
            this.charIndex = -1;
            this.keyTimestamp = -1;
            return;
        }
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }
    }

    public final void resetKeyMap() {
        setKeyMap(KEYS);
    }

    public final boolean update() {
        boolean updated;
        if (updated = super.update()) {
            int key = this.canvas.keypadKey;
            int count = this.canvas.repeatCount;
            // Set when the pending character is to be committed (key 16 consumed or 5 seconds passed)
            boolean commit = this.canvas.consumeKey('\u0010', true) || System.currentTimeMillis() - this.keyTimestamp >= 5000;

            // block typing if max length reached
            if (this.maxLength > 0 && this.text.length() >= this.maxLength) {
                // At the limit, the pending char is dropped rather than appended.
                this.keyIndex = -1;
                this.charIndex = -1;
                this.keyTimestamp = -1;
                this.cursorShown = false;
                return updated;
            }

            if (this.singleCharKeys) {
                if (key >= 0 && key < this.keyMap.length && this.keyMap[key] != null && count >= 1) {
                    // count picks the row position, so a count of 1 gives the first char.
                    this.text.append(this.keyMap[key][count - 1]);
                    this.canvas.resetKeyState();
                }
                this.cursorShown = true;
                this.lastKeyTime = System.currentTimeMillis();
            } else if ((key >= 0 && count > 0) || commit) {
                // Pressing 2 twice leaves 'b' pending. Pressing 3 then appends 'b' and makes 'd'
                // pending.
                if (this.keyIndex != key || commit) {
                    if (this.keyIndex >= 0 && this.keyIndex < this.keyMap.length && this.keyMap[this.keyIndex] != null) {
                        this.text.append(this.keyMap[this.keyIndex][this.charIndex]);
                    }
                }
                this.keyIndex = key;
                // While the same key is still held or repeated, only charIndex moves, so the
                // pending char cycles through the row without being appended.
                this.charIndex = count - 1;
                this.keyTimestamp = System.currentTimeMillis();
                if (!commit) {
                    this.lastKeyTime = this.keyTimestamp;
                }
                this.cursorShown = true;
                this.lastKeyTime = System.currentTimeMillis();
            }
            // Toggle the cursor: shown for 300 ms, hidden for 250 ms
            long elapsed = System.currentTimeMillis() - this.lastKeyTime;
            // paintContent shows the pending or cursor character only while cursorShown is true.
            if (this.cursorShown) {
                if (elapsed < 300) {
                    return updated;
                }
                this.cursorShown = false;
                this.lastKeyTime = System.currentTimeMillis();
            } else {
                if (elapsed < 250) {
                    return updated;
                }
                this.cursorShown = true;
                this.lastKeyTime = System.currentTimeMillis();
            }
        }
        return updated;
    }

    public final void paint() {
        paintContent(getX(), this.hAlign, getY(), this.vAlign);
    }

    public final void paintContent(int posX, byte alignX, int posY, byte alignY) {
        // A copy is used so that the displayed pending or cursor char never becomes part of the
        // stored text.
        StringBuffer stringBuffer = new StringBuffer(this.text.toString());
        if (this.cursorShown) {
            if (this.keyIndex >= 0 && this.keyIndex < this.keyMap.length && this.keyMap[this.keyIndex] != null) {
                stringBuffer.append(this.keyMap[this.keyIndex][this.charIndex]);
            } else {
                stringBuffer.append(this.cursorChar);
            }
        }
        // The string is wrapped to the widget width in the chosen font, then drawn with the
        // widget's alignment and justification.
        this.canvas.renderer.drawLines(this.canvas.host.textSource.wrapText(stringBuffer.toString(), this.fontId, 0, this.width), this.fontId, posX, alignX, posY,
                alignY, this.justify);
    }

    public final void reset() {
        super.reset();
        this.text = new StringBuffer();
        // The constructor sets width and height again after calling reset.
        this.width = 0;
        this.height = 0;
        this.keyIndex = -1;
        this.charIndex = -1;
        this.keyTimestamp = -1;
        this.lastKeyTime = 0;
        this.cursorShown = false;
        this.singleCharKeys = false;
        this.maxLength = -1;
    }
}
