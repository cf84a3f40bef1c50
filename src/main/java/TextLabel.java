public class TextLabel extends Widget {
	public String lines[];
	public int maxWidth, textHeight;
	public byte anchor, focusAlign, normalAlign;
	public boolean locked;

	public TextLabel(GameCanvasScreen c) {
		super(c);
		maxWidth = canvas.width;
		setAnchor((byte) 4, (byte) 4);
	}

	public TextLabel(GameCanvasScreen c, int w, int idx, byte a, byte b) {
		super(c);
		maxWidth = w;
		setTextById(idx, a, b);
		setAnchor((byte) 4, (byte) 4);
	}

	public TextLabel(GameCanvasScreen c, int w, String s, byte a, byte b) {
		super(c);
		maxWidth = w;
		layoutText(s, a, b);
		setAnchor((byte) 4, (byte) 4);
	}

	public final void setTextById(int idx, byte a, byte b) {
		layoutText(canvas.host.screen.getString(idx), a, b);
	}

	public final void setText(String str) {
		layoutText(str, focusAlign, normalAlign);
	}

	public final void setFocusAlign(byte a) {
		focusAlign = a;
		if (lines != null)
			textHeight = lines.length
					* canvas.renderer.textStyle.getBaseline(getCurrentAlign());
	}

	public final void setNormalAlign(byte b) {
		normalAlign = b;
		if (lines != null)
			textHeight = lines.length
					* canvas.renderer.textStyle.getBaseline(getCurrentAlign());
	}

	/**
	 * Only the second argument is kept, and the first is ignored.
	 */
	public final void setAnchor(byte a, byte b) {
		anchor = b;
	}

	/**
	 * The aligns are set first because wrapping and the line height both use getCurrentAlign.
	 */
	public final void layoutText(String s, byte a, byte b) {
		setFocusAlign(a);
		setNormalAlign(b);
		// The wrap width is maxWidth less boundsWidth and boundsHeight.
		lines = canvas.host.screen.wrapText(s, getCurrentAlign(), 0, maxWidth
				- boundsWidth - boundsHeight);
		textHeight = lines.length
				* canvas.renderer.textStyle.getBaseline(getCurrentAlign());
	}

	/**
	 * focusAlign applies while enabled and either there is no listener or the listener reports
	 * active.
	 */
	public final byte getCurrentAlign() {
		if (listener == null)
			return enabled ? focusAlign : normalAlign;
		else
			return enabled && listener.isActive() ? focusAlign : normalAlign;
	}

	/**
	 * Lines are joined with single spaces, so the original line breaks are lost.
	 */
	public String getText() {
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
		// The listener is notified with 1 only after super.update returns true, and locked blocks
		// only the second key.
		if ((ret = super.update()) && enabled && listener != null
				&& ((GameCanvasScreen.checkTouchSupport())
						|| canvas.consumeKey('\u0010', false)
						|| (!locked && canvas.consumeKey('\u1000',
								false))))
			listener.notifyChange(this, (byte) 1);
		return ret;
	}

	public final void paint() {
		canvas.renderer.drawLines(lines, getCurrentAlign(), getFrameIndex(),
				hAlign, x + getFrameTotal(), vAlign, anchor);
	}

	public final void paintContent(int x, byte hAlign, int y, byte vAlign) {
		canvas.renderer.drawLines(lines, getCurrentAlign(), x, hAlign, y
				+ this.x, vAlign, anchor);
	}

	public void reset() {
		super.reset();
		lines = null;
		visible = false;
		maxWidth = textHeight = 0;
		anchor = 4;
		focusAlign = normalAlign = 0;
		locked = false;
	}

	/**
	 * Returns zero until text has been laid out.
	 */
	public final int getHeight() {
		return lines != null ? textHeight + x + y : 0;
	}

	public final int getHeight2() {
		return canvas.renderer.textStyle.getBaseline(getCurrentAlign()) + x + y;
	}

	public final int getWidth() {
		return maxWidth;
	}

	/**
	 * Returns the width of the widest non-null line in the current style, or 0 when there are no
	 * lines.
	 */
	public final int getContentWidth() {
		int maxWidth = 0;
		BitmapFont font = canvas.renderer.textStyle;
		for (int i = 0; lines != null && i < lines.length; i++)
			if (lines[i] != null
					&& font.stringWidth2(getCurrentAlign(), lines[i]) > maxWidth)
				maxWidth = font.stringWidth2(getCurrentAlign(), lines[i]);
		return maxWidth;
	}
}
