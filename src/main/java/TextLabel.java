/**
 * Shows a string as wrapped lines in one of two fonts, chosen by getCurrentFont from the enabled
 * flag and the listener's state. layoutText wraps the text to maxWidth less the insets and caches
 * textHeight, and the font setters refresh that cache once lines exist. update tells the listener
 * of activation, and the paint methods draw the cached lines through the canvas renderer.
 */
public class TextLabel extends Widget {
	public String lines[];
	public int maxWidth, textHeight;
	public byte anchor, focusFont, normalFont;
	public boolean locked;

	public TextLabel(GameCanvasScreen canvas) {
		super(canvas);
		// This constructor sets no text, so lines stays null and getHeight returns 0 until a
		// set-text call.
		maxWidth = canvas.width;
		setAnchor((byte) 4, (byte) 4);
	}

	public TextLabel(GameCanvasScreen canvas, int w, int stringId, byte focusFont, byte normalFont) {
		super(canvas);
		maxWidth = w;
		setTextById(stringId, focusFont, normalFont);
		setAnchor((byte) 4, (byte) 4);
	}

	public TextLabel(GameCanvasScreen canvas, int w, String s, byte focusFont, byte normalFont) {
		super(canvas);
		maxWidth = w;
		layoutText(s, focusFont, normalFont);
		setAnchor((byte) 4, (byte) 4);
	}

	public final void setTextById(int stringId, byte focusFont, byte normalFont) {
		layoutText(canvas.host.textSource.getString(stringId), focusFont, normalFont);
	}

	public final void setText(String str) {
		layoutText(str, focusFont, normalFont);
	}

	public final void setFocusFont(byte font) {
		focusFont = font;
		// A font change can change the current font and so the line height; textHeight is only
		// refreshed once lines exist.
		if (lines != null)
			textHeight = lines.length
					* canvas.renderer.textStyle.getLineHeight(getCurrentFont());
	}

	public final void setNormalFont(byte font) {
		normalFont = font;
		if (lines != null)
			textHeight = lines.length
					* canvas.renderer.textStyle.getLineHeight(getCurrentFont());
	}

	public final void setAnchor(byte verticalAnchor, byte horizontalAnchor) {
		anchor = horizontalAnchor;
	}

	/**
	 * The fonts are set first because wrapping and the line height both use getCurrentFont.
	 */
	public final void layoutText(String s, byte focusFont, byte normalFont) {
		setFocusFont(focusFont);
		setNormalFont(normalFont);
		// The wrap width is maxWidth less leftInset and rightInset.
		lines = canvas.host.textSource.wrapText(s, getCurrentFont(), 0, maxWidth
				- leftInset - rightInset);
		// For example, 3 wrapped lines at a line height of 12 give a textHeight of 36.
		textHeight = lines.length
				* canvas.renderer.textStyle.getLineHeight(getCurrentFont());
	}

	/**
	 * focusFont applies while enabled and either there is no listener or the listener reports
	 * active.
	 */
	public final byte getCurrentFont() {
		if (listener == null)
			return enabled ? focusFont : normalFont;
		else
			return enabled && listener.isActive() ? focusFont : normalFont;
	}

	public String getText() {
		// The result is the wrapped lines joined by single spaces, so it need not equal the string
		// first passed in.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	public boolean update() {
		boolean ret;
		if ((ret = super.update()) && enabled && listener != null
				&& ((GameCanvasScreen.checkTouchSupport())
						|| canvas.consumeKey('\u0010', false)
						|| (!locked && canvas.consumeKey('\u1000',
								false))))
			listener.notifyChange(this, (byte) 1);
		return ret;
	}

	public final void paint() {
		canvas.renderer.drawLines(lines, getCurrentFont(), getX(),
				hAlign, topInset + getY(), vAlign, anchor);
	}

	public final void paintContent(int x, byte hAlign, int y, byte vAlign) {
		canvas.renderer.drawLines(lines, getCurrentFont(), x, hAlign, y
				+ this.topInset, vAlign, anchor);
	}

	public void reset() {
		super.reset();
		lines = null;
		selectable = false;
		maxWidth = textHeight = 0;
		anchor = 4;
		focusFont = normalFont = 0;
		locked = false;
	}

	public final int getHeight() {
		// The insets count only when there is text, so an empty label takes no height.
		return lines != null ? textHeight + topInset + bottomInset : 0;
	}

	public final int getLineHeight() {
		return canvas.renderer.textStyle.getLineHeight(getCurrentFont()) + topInset + bottomInset;
	}

	public final int getWidth() {
		return maxWidth;
	}

	public final int getContentWidth() {
		// This local shadows the field and holds the widest line measured in the current font.
		int maxWidth = 0;
		BitmapFont font = canvas.renderer.textStyle;
		for (int i = 0; lines != null && i < lines.length; i++)
			if (lines[i] != null
					&& font.stringWidth(getCurrentFont(), lines[i]) > maxWidth)
				maxWidth = font.stringWidth(getCurrentFont(), lines[i]);
		return maxWidth;
	}
}
