/**
 * A widget that lays out one of several "rounds", each a list of tokens that
 * switch among the main text, spacers, extra strings, sprite frames, line
 * breaks, and marker sprites.
 */
public final class RichTextBox extends Widget {
    /**
     * Main text, measured and drawn for every kind-0 token.
     */
    private String        text;
    private byte          normalStyle;
    private byte          focusedStyle;
    private AnimatedSprite[]  frames;
    private String[]      strings;
    private byte          normalStringStyle;
    private byte          focusedStringStyle;
    private       AnimatedSprite markerSprite;
    private       byte[] markers;
    private       int[]  markerX;
    private       int[]  markerY;
    private       RoundData[] rounds;
    public        int currentIndex;
    public        int width;
    public        int height;
    private int[] lineWidths;
    private int[] lineHeights;
    private boolean wrapAround;

    /**
     * Creates a rich text box from a packed binary blueprint.
     * @param loaderId id of the data block holding the box definition.
     * @param wrapWidth width at which lines are wrapped.
     * @param wrap whether navigation wraps around to the first/last round.
     * @param canvas the owning canvas providing assets and rendering utilities.
     */
    public RichTextBox(GameCanvasScreen canvas, int loaderId, int wrapWidth, boolean wrap) {
        super(canvas);
        reset();
        setWidth(wrapWidth);
        wrapAround = wrap;
        byte[] buffer = canvas.host.engine.loadBlock(loaderId);
        int pos = 0;
        int i = 0;
        int j = 0;
        // Little-endian 32-bit read; the masks drop the sign extension of the later bytes. For
        // example, bytes 10 00 00 00 give 16. A negative id means the box has no main text.
        int textId = (buffer[pos++] & 255) | (buffer[pos++] << 8 & 65280) | (buffer[pos++] << 16 & 16711680) | (buffer[pos++] << 24 & -16777216);
        setText(textId);

        // The two style bytes are in the blob only when a text id is present, so the read position
        // depends on this test.
        if (textId >= 0) {
            focusedStyle = buffer[pos++];
            normalStyle = buffer[pos++];
        }

        // The count is read unsigned (0..255). Each frame entry is 8 bytes: a sprite id, then a
        // palette-map id.
        int frameCount = buffer[pos++] & 255;
        if (frameCount > 0) {
            frames = new AnimatedSprite[frameCount];

            for (i = 0; i < frames.length; i++) {
                j = (buffer[pos++] & 255) | (buffer[pos++] << 8 & 65280) | (buffer[pos++] << 16 & 16711680) | (buffer[pos++] << 24 & -16777216);
                int palMap = (buffer[pos++] & 255) | (buffer[pos++] << 8 & 65280) | (buffer[pos++] << 16 & 16711680) | (buffer[pos++] << 24 & -16777216);
                setFrame(i, j, palMap);
            }
        }

        int stringCount = buffer[pos++] & 255;
        if (stringCount > 0) {
            strings = new String[stringCount];

            for (i = 0; i < strings.length; i++) {
                j = (buffer[pos++] & 255) | (buffer[pos++] << 8 & 65280) | (buffer[pos++] << 16 & 16711680) | (buffer[pos++] << 24 & -16777216);
                setString(i, j);
            }

            // The palette bytes follow only when at least one string was declared.
            focusedStringStyle = buffer[pos++];
            normalStringStyle = buffer[pos++];
        }

        i = (buffer[pos++] & 255) | (buffer[pos++] << 8 & 65280) | (buffer[pos++] << 16 & 16711680) | (buffer[pos++] << 24 & -16777216);
        j = (buffer[pos++] & 255) | (buffer[pos++] << 8 & 65280) | (buffer[pos++] << 16 & 16711680) | (buffer[pos++] << 24 & -16777216);
        // A negative marker sprite id leaves the box without marker sprites. Kind-5 tokens then
        // cannot be measured or drawn.
        markerSprite = i >= 0 ? new AnimatedSprite(canvas, i, j) : null;

        // There are always four marker slots. A position of -1 means that marker was not drawn in
        // the last paint.
        markers = new byte[4];
        markerX = new int[4];
        markerY = new int[4];

        for (i = 0; i < markers.length; i++) {
            markers[i] = buffer[pos++];
            markerX[i] = -1;
            markerY[i] = -1;
        }

        // Overrides the Widget default justify of 4.
        justify = buffer[pos++];
        // Read as a signed byte, so a value above 127 yields no rounds.
        int roundCount = buffer[pos++];
        if (roundCount > 0) {
            rounds = new RoundData[roundCount];

            for (i = 0; i < rounds.length; i++) {
                rounds[i] = new RoundData();
                int tokenCount = buffer[pos++];
                if (tokenCount > 0) {
                    rounds[i].tokens = new byte[tokenCount][];

                    for (j = 0; j < rounds[i].tokens.length; j++) {
                        // Each token starts with a kind byte. The kinds are 0 main text, 1 spacer,
                        // 2 extra string, 3 sprite list, 4 line break and 5 marker. Kinds 1, 2, 4
                        // and 5 carry one payload byte.
                        switch (buffer[pos++]) {
                            case 0:
                                rounds[i].tokens[j] = new byte[1];
                                rounds[i].tokens[j][0] = 0;
                                break;
                            case 1:
                                rounds[i].tokens[j] = new byte[2];
                                rounds[i].tokens[j][0] = 1;
                                rounds[i].tokens[j][1] = buffer[pos++];
                                break;
                            case 2:
                                rounds[i].tokens[j] = new byte[2];
                                rounds[i].tokens[j][0] = 2;
                                rounds[i].tokens[j][1] = buffer[pos++];
                                break;
                            case 3:
                                int tripletCount = buffer[pos++];
                                if (tripletCount > 0) {
                                    // Stored as the kind plus (frame index, frame argument) pairs.
                                    // For example, 3 pairs give a 7-byte entry.
                                    rounds[i].tokens[j] = new byte[2 * tripletCount + 1];
                                    rounds[i].tokens[j][0] = 3;

                                    for (int k = 1; k < rounds[i].tokens[j].length; k += 2) {
                                        rounds[i].tokens[j][k] = buffer[pos++];
                                        rounds[i].tokens[j][k + 1] = buffer[pos++];
                                    }
                                } else {
                                    rounds[i].tokens[j] = new byte[] {3}; // a sprite list with no frames
                                }
                                break;
                            case 4:
                                rounds[i].tokens[j] = new byte[2];
                                rounds[i].tokens[j][0] = 4;
                                rounds[i].tokens[j][1] = buffer[pos++];
                                break;
                            case 5:
                                rounds[i].tokens[j] = new byte[2];
                                rounds[i].tokens[j][0] = 5;
                                rounds[i].tokens[j][1] = buffer[pos++];
                        }
                    }
                } else {
                    rounds[i].tokens = new byte[0][]; // a round with no tokens is one empty line
                }
            }
        }

        // Measuring needs the text, strings, frames and marker sprites loaded above, so it must come
        // last.
        computeMetrics();
    }

    /**
     * Fills tokenWidths with each token's width and tokenHeights with its height. Both are measured
     * once for all rounds.
     */
    private void computeMetrics() {
        BitmapFont font = canvas.renderer.textStyle;

        for (int i = 0; i < rounds.length; i++) {
            rounds[i].tokenWidths = new int[rounds[i].tokens.length];
            rounds[i].tokenHeights = new int[rounds[i].tokens.length];

            for (int j = 0; j < rounds[i].tokens.length; j++) {
                switch (rounds[i].tokens[j][0]) {
                    case 0:
                        // Measured with the focused style and palette whatever the focus state, so
                        // focus changes never force a relayout.
                        rounds[i].tokenWidths[j] = font.stringWidth(focusedStyle, text);
                        rounds[i].tokenHeights[j] = font.getLineHeight(focusedStyle);
                        break;
                    case 1:
                        rounds[i].tokenWidths[j] = rounds[i].tokens[j][1];
                        // A spacer adds only width, so it never makes a line taller.
                        rounds[i].tokenHeights[j] = 0;
                        break;
                    case 2:
                        rounds[i].tokenWidths[j] = font.stringWidth(focusedStringStyle, strings[rounds[i].tokens[j][1]]);
                        rounds[i].tokenHeights[j] = font.getLineHeight(focusedStringStyle);
                        break;
                    case 3:
                        rounds[i].tokenWidths[j] = 0;
                        rounds[i].tokenHeights[j] = 0;

                        // Widths add up and the height is the tallest frame. For example, frames
                        // 8x10 and 12x16 give 20 wide and 16 high.
                        for (int k = 1; k < rounds[i].tokens[j].length; k += 2) {
                            rounds[i].tokenWidths[j] += frames[rounds[i].tokens[j][k]].frameWidth;
                            if (frames[rounds[i].tokens[j][k]].frameHeight > rounds[i].tokenHeights[j]) {
                                rounds[i].tokenHeights[j] = frames[rounds[i].tokens[j][k]].frameHeight;
                            }
                        }
                        break;
                    case 4:
                        rounds[i].tokenWidths[j] = 0;
                        // A line break has no width; its payload byte is the height it adds.
                        rounds[i].tokenHeights[j] = rounds[i].tokens[j][1];
                        break;
                    case 5:
                        rounds[i].tokenWidths[j] = markerSprite.frameWidth;
                        rounds[i].tokenHeights[j] = markerSprite.frameHeight;
                }
            }
        }

        layoutLines();
    }

    /**
     * Lays out only the current round. The first pass counts lines to size the arrays, and the
     * second fills the width and height of each line.
     */
    private void layoutLines() {
        // The constructor's setWidth call runs before any rounds exist, so it returns here. The
        // real layout happens in computeMetrics.
        if (width <= 0 || rounds == null) {
            return;
        }

        int lines = 1;
        int lineWidth = 0;

        for (int i = 0; i < rounds[currentIndex].tokenWidths.length; i++) {
            // A token starts a new line when it would pass the wrap width or when it is an
            // explicit line break.
            if (lineWidth + rounds[currentIndex].tokenWidths[i] > width || rounds[currentIndex].tokens[i][0] == 4) {
                // The token opens the new line, as paintContent draws it (a break has no width).
                lines++;
                lineWidth = rounds[currentIndex].tokenWidths[i];
            } else {
                lineWidth += rounds[currentIndex].tokenWidths[i];
            }
        }

        lineWidths = new int[lines];
        lineHeights = new int[lines];
        int line = 0;

        for (int i = 0; i < rounds[currentIndex].tokenWidths.length; i++) {
            if (lineWidths[line] + rounds[currentIndex].tokenWidths[i] > width || rounds[currentIndex].tokens[i][0] == 4) {
                if (rounds[currentIndex].tokens[i][0] == 4) {
                    // A line break's height is added to the line it ends.
                    lineHeights[line] += rounds[currentIndex].tokenHeights[i];
                }

                line++;
                lineWidths[line] = rounds[currentIndex].tokenWidths[i];
                lineHeights[line] = rounds[currentIndex].tokens[i][0] == 4 ? 0 : rounds[currentIndex].tokenHeights[i];
            } else {
                lineWidths[line] += rounds[currentIndex].tokenWidths[i];
                if (rounds[currentIndex].tokenHeights[i] > lineHeights[line]) {
                    lineHeights[line] = rounds[currentIndex].tokenHeights[i];
                }
            }
        }

        height = 0;

        // The total height is the sum of the line heights, with no spacing between lines.
        for (int i = 0; i < lineHeights.length; i++) {
            height += lineHeights[i];
        }
    }

    private void setWidth(int w) {
        width = w;
        layoutLines();
    }

    private void setText(int stringId) {
        text = canvas.host.textSource.getString(stringId);
    }

    private void setFrame(int index, int spriteId, int paletteId) {
        frames[index] = new AnimatedSprite(canvas, spriteId, paletteId);
    }

    private void setString(int index, int stringId) {
        strings[index] = canvas.host.textSource.getString(stringId);
    }

    /**
     * Retrieves the total laid out height of the box in pixels.
     * @return total height of all lines.
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Returns the nominal width configured for wrapping.
     * @return wrap width in pixels.
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Calculates the maximum rendered line width.
     * @return widest line width in pixels.
     */
    public final int getContentWidth() {
        int w = 0;

        for (int i = 0; i < lineWidths.length; i++) {
            if (lineWidths[i] > w) {
                w = lineWidths[i];
            }
        }

        return w;
    }

    /**
     * Chooses the appropriate style index based on focus state.
     * @return focused or normal style depending on {@link #enabled}.
     */
    private byte getStyle() {
        return enabled ? focusedStyle : normalStyle;
    }

    /**
     * Chooses the palette/color index based on focus state.
     * @return palette index for the current state.
     */
    private byte getStringStyle() {
        return enabled ? focusedStringStyle : normalStringStyle;
    }

    /**
     * Steps the base widget and, when enabled, moves between rounds on key or
     * touch input.
     * @return the result of the base widget update.
     */
    public final boolean update() {
        boolean updated = super.update();

        // Round changes happen only while enabled and when the base update reports true.
        if (enabled && updated) {
            // On a touch-capable device, a box with marker sprites always steps back and one without
            // always steps forward.
            if (canvas.consumeKey('\b', false) || markerSprite != null && GameCanvasScreen.checkTouchSupport()) {
                currentIndex--;
                if (currentIndex < 0) {
                    // With 3 rounds, stepping back from 0 gives 2 when wrapping and stays at 0
                    // otherwise.
                    currentIndex = wrapAround ? rounds.length - 1 : 0;
                }

                // The relayout comes before the notification so the listener sees the new height.
                layoutLines();
                if (listener != null) {
                    listener.notifyChange(this, (byte) 1);
                }
            } else {
                boolean advance = canvas.consumeKey(' ', false) || canvas.consumeKey('\u0010', false);
                if (!advance && markerSprite == null) {
                    // the result is not used
                    getContentWidth();
                }

                if (advance || GameCanvasScreen.checkTouchSupport()) {
                    currentIndex++;
                    if (currentIndex >= rounds.length) {
                        currentIndex = wrapAround ? 0 : rounds.length - 1;
                    }

                    layoutLines();
                    if (listener != null) {
                        listener.notifyChange(this, (byte) 1);
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Jumps directly to a specific round index in the table.
     * @param index zero-based index of the round to display.
     */
    public final void setCurrentIndex(int index) {
        currentIndex = index;
        layoutLines();
        if (listener != null) {
            listener.notifyChange(this, (byte) 1);
        }
    }

    /**
     * Retrieves the laid out height for a specific rendered line.
     * @param line zero-based line index.
     * @return height in pixels of the requested line.
     */
    public final int getLineHeight(int line) {
        return lineHeights[line];
    }

    /**
     * Paints the content at the current tween position with the stored alignment.
     */
    public final void paint() {
        paintContent(getX(), hAlign, getY(), vAlign);
    }

    /**
     * Paints the rich text box honoring line wrapping and embedded elements.
     * @param anchorX horizontal anchor.
     * @param horizontal requested horizontal alignment.
     * @param anchorY vertical anchor.
     * @param vertical requested vertical alignment.
     */
    public final void paintContent(int anchorX, byte horizontal, int anchorY, byte vertical) {
        int curX = 0;
        int line = 0;
        Painter painter = canvas.renderer;
        int x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
        int y = Painter.alignY(anchorY, vertical, height);
        // y tracks the vertical middle of the current line, and each line is realigned
        // horizontally by its own width.
        y += lineHeights[line] >> 1;

        // Positions are cleared on every paint, so only markers drawn in the current round report
        // coordinates.
        for (int i = 0; i < markerX.length; i++) {
            markerX[i] = -1;
            markerY[i] = -1;
        }

        for (int i = 0; i < rounds[currentIndex].tokens.length; i++) {
            switch (rounds[currentIndex].tokens[i][0]) {
                case 0:
                    if (curX + rounds[currentIndex].tokenWidths[i] > width) {
                        line++;
                        // Moving to the next line adds half of each line's height. For example,
                        // heights 10 and 14 move y by 5 + 7 = 12. Halving floors odd heights.
                        y += (lineHeights[line - 1] >> 1) + (lineHeights[line] >> 1);
                        x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
                        curX = 0;
                    }

                    // Drawn with the style for the current focus state, although the width was
                    // measured with the focused style.
                    painter.drawText(text, getStyle(), x + curX, (byte) 1, y, (byte) 4);
                    curX += rounds[currentIndex].tokenWidths[i];
                    break;
                case 1:
                    if (curX + rounds[currentIndex].tokenWidths[i] > width) {
                        line++;
                        y += (lineHeights[line - 1] >> 1) + (lineHeights[line] >> 1);
                        x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
                        // A spacer that overflows is carried to the start of the new line as
                        // leading space.
                        curX = rounds[currentIndex].tokenWidths[i];
                    } else {
                        curX += rounds[currentIndex].tokenWidths[i];
                    }
                    break;
                case 2:
                    if (curX + rounds[currentIndex].tokenWidths[i] > width) {
                        line++;
                        y += (lineHeights[line - 1] >> 1) + (lineHeights[line] >> 1);
                        x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
                        curX = 0;
                    }

                    painter.drawText(strings[rounds[currentIndex].tokens[i][1]], getStringStyle(), x + curX, (byte) 1, y, (byte) 4);
                    curX += rounds[currentIndex].tokenWidths[i];
                    break;
                case 3:
                    if (curX + rounds[currentIndex].tokenWidths[i] > width) {
                        line++;
                        y += (lineHeights[line - 1] >> 1) + (lineHeights[line] >> 1);
                        x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
                        curX = 0;
                    }

                    int offX = 0;

                    for (int j = 1; j < rounds[currentIndex].tokens[i].length; j += 2) {
                        frames[rounds[currentIndex].tokens[i][j]]
                                .drawMappedFrame(x + curX + offX, 1, y, 4, rounds[currentIndex].tokens[i][j + 1], 0);
                        offX += frames[rounds[currentIndex].tokens[i][j]].frameWidth;
                    }

                    curX += rounds[currentIndex].tokenWidths[i];
                    break;
                case 4:
                    line++;
                    y += (lineHeights[line - 1] >> 1) + (lineHeights[line] >> 1);
                    x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
                    curX = 0;
                    break;
                case 5:
                    if (curX + rounds[currentIndex].tokenWidths[i] > width) {
                        line++;
                        y += (lineHeights[line - 1] >> 1) + (lineHeights[line] >> 1);
                        x = Painter.alignX(anchorX, horizontal, lineWidths[line]);
                        curX = 0;
                    }

                    byte markerIndex = rounds[currentIndex].tokens[i][1];
                    markerX[markerIndex] = x + curX;
                    markerY[markerIndex] = y;
                    markerSprite.drawMappedFrame(x + curX, 1, y, 4, markers[markerIndex], 0);
                    curX += rounds[currentIndex].tokenWidths[i];
            }
        }
    }

    /**
     * Clears all stored content, leaving the widget idle.
     */
    public final void reset() {
        super.reset();
        text = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i].reset();
                    frames[i] = null;
                }
            }

            frames = null;
        }

        if (markerSprite != null) {
            markerSprite.reset();
            markerSprite = null;
        }

        markers = null;
        markerX = null;
        markerY = null;
        strings = null;
        rounds = null;
        currentIndex = 0;
    }
}
