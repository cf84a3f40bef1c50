public final class TextInput extends Widget {
    private char[][] keyMap;
    private StringBuffer text;
    private int keyIndex;
    private long keyTimestamp;
    private int charIndex;
    private long lastKeyTime;
    private boolean keyDown;
    public int maxLength;
    public char pendingChar;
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
    public byte mode;
    private boolean singleCharKeys;
    private int row;
    private int col;

    public TextInput(GameCanvasScreen host, int h, int v) {
        super(host);
        reset();
        // reset() zeroes row and col, so they must be set after it; row is the width and col the
        // height.
        this.row = h;
        this.col = v;
        this.text = new StringBuffer();
        this.keyMap = KEYS;
    }

    public final void setText(String s) {
        this.text = new StringBuffer(s);
        // Replacing the text drops any pending character.
        this.keyIndex = -1;
        this.charIndex = -1;
        this.keyTimestamp = -1;
    }

    public final int getWidth() {
        return this.row;
    }

    public final int getHeight() {
        return this.col;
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
        // Keys type directly, with no pending state, only when every non-null row holds at most
        // one character.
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
        // The first backspace discards the pending character; only later ones delete committed
        // text.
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
        boolean handled;
        if (handled = super.update()) {
            int key = this.canvas.currentAction;
            int count = this.canvas.repeatCount;
            // Set when the pending character is to be committed (key 16 consumed or 5 seconds passed)
            boolean commit = this.canvas.consumeKey('\u0010', true) || System.currentTimeMillis() - this.keyTimestamp >= 5000;

            // block typing if max length reached
            if (this.maxLength > 0 && this.text.length() >= this.maxLength) {
                this.keyIndex = -1;
                this.charIndex = -1;
                this.keyTimestamp = -1;
                this.keyDown = false;
                return handled;
            }

            if (this.singleCharKeys) {
                if (key >= 0 && key < this.keyMap.length && this.keyMap[key] != null && count >= 1) {
                    this.text.append(this.keyMap[key][count - 1]);
                    this.canvas.resetKeyState();
                }
                this.keyDown = true;
                this.lastKeyTime = System.currentTimeMillis();
            } else if ((key >= 0 && count > 0) || commit) {
                // A different key, or a commit, flushes the old pending character. The same key
                // only moves charIndex to count - 1, so three presses of key 2 show 'c'.
                if (this.keyIndex != key || commit) {
                    if (this.keyIndex >= 0 && this.keyIndex < this.keyMap.length && this.keyMap[this.keyIndex] != null) {
                        this.text.append(this.keyMap[this.keyIndex][this.charIndex]);
                    }
                }
                this.keyIndex = key;
                this.charIndex = count - 1;
                this.keyTimestamp = System.currentTimeMillis();
                if (!commit) {
                    this.lastKeyTime = this.keyTimestamp;
                }
                this.keyDown = true;
                this.lastKeyTime = System.currentTimeMillis();
            }
            // Toggle the cursor: shown for 300 ms, hidden for 250 ms
            long elapsed = System.currentTimeMillis() - this.lastKeyTime;
            // keyDown doubles as the cursor flag, and paintContent shows the pending or cursor
            // character only while it is true.
            if (this.keyDown) {
                if (elapsed < 300) {
                    return handled;
                }
                this.keyDown = false;
                this.lastKeyTime = System.currentTimeMillis();
            } else {
                if (elapsed < 250) {
                    return handled;
                }
                this.keyDown = true;
                this.lastKeyTime = System.currentTimeMillis();
            }
        }
        return handled;
    }

    public final void paint() {
        paintContent(getFrameIndex(), this.hAlign, getFrameTotal(), this.vAlign);
    }

    public final void paintContent(int posX, byte alignX, int posY, byte alignY) {
        // Works on a copy, so the pending character is drawn without being committed.
        StringBuffer stringBuffer = new StringBuffer(this.text.toString());
        if (this.keyDown) {
            if (this.keyIndex >= 0 && this.keyIndex < this.keyMap.length && this.keyMap[this.keyIndex] != null) {
                stringBuffer.append(this.keyMap[this.keyIndex][this.charIndex]);
            } else {
                stringBuffer.append(this.pendingChar);
            }
        }
        String[] strArr = this.canvas.host.screen.wrapText(stringBuffer.toString(), this.mode, 0, this.row);
        this.canvas.renderer.drawLines(strArr, this.mode, posX, alignX, posY,
                alignY, this.spacing);
    }

    public final void reset() {
        super.reset();
        this.text = new StringBuffer();
        this.row = 0;
        this.col = 0;
        this.keyIndex = -1;
        this.charIndex = -1;
        this.keyTimestamp = -1;
        this.lastKeyTime = 0;
        this.keyDown = false;
        this.singleCharKeys = false;
        // A value of -1 means no limit, since only positive limits are enforced.
        this.maxLength = -1;
    }
}
