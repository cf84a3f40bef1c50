/**
 * Shows a prefix followed by one value that the user steps through with keys. In mode 0 the value
 * is the entry of choices at selectedIndex. In mode 3 it is selectedIndex itself as a number,
 * moved by step within minIndex..maxIndex. Every setter that changes what is shown calls
 * updateText, which rebuilds the string and hands it to layoutText with both fonts. update first
 * runs the base update, and only when the label is enabled and that update returned true does it
 * read keys, move the value and notify the listener with event type 1.
 */
public final class ChoiceText extends TextLabel {

	/**
	 * Picks what follows the prefix: 0 shows choices[selectedIndex], 3 shows selectedIndex as a
	 * number, and any other value shows the prefix alone.
	 */
	public byte mode;

	public String prefix;
	public String[] choices;

	/**
	 * In mode 0 this must stay within the bounds of choices, because updateText indexes the array
	 * with it directly.
	 */
	public int selectedIndex;

	/**
	 * Bounds and increment used only by mode 3; reset sets all three to zero.
	 */
	public int minIndex;
	public int maxIndex;
	public int step;

	/**
	 * When true, stepping past either end jumps to the other end; when false the value stops at
	 * that end.
	 */
	public boolean wrap;

	public ChoiceText(GameCanvasScreen canvas, int[] stringIDs, int maxWidth, byte focusFont, byte normalFont, boolean wrap) {
		super(canvas);
		// reset runs first so the indices are zeroed before setChoices lays out the first text.
		reset();
		setChoices(stringIDs, maxWidth, focusFont, normalFont, wrap);
	}

	public ChoiceText(GameCanvasScreen canvas, String[] choices, int maxWidth, byte focusFont, byte normalFont, boolean wrap) {
		super(canvas);
		reset();
		setChoices(choices, maxWidth, focusFont, normalFont, wrap);
	}

	public final void setPrefix(String prefix, byte focusFont, byte normalFont) {
		this.prefix = prefix;
		this.focusFont = focusFont;
		this.normalFont = normalFont;
		updateText();
	}

	/**
	 * Resolves each string ID through the host's text source; a null array leaves choices null, so
	 * only the prefix is shown.
	 */
	private void setChoices(int[] stringIDs, int maxWidth, byte focusFont, byte normalFont, boolean wrap) {

		this.mode = 0;
		this.choices = null;
		if (stringIDs != null) {
			this.choices = new String[stringIDs.length];
			for (int i = 0; i < this.choices.length; ++i)
				this.choices[i] = canvas.host.textSource.getString(stringIDs[i]);
		}
		this.maxWidth = maxWidth;
		this.focusFont = focusFont;
		this.normalFont = normalFont;
		this.wrap = wrap;
		updateText();
	}

	private void setChoices(String[] choices, int maxWidth, byte focusFont, byte normalFont, boolean wrap) {
		
		this.mode = 0;
		this.choices = null;
		if (choices != null) {
			this.choices = new String[choices.length];
			// Copying into a new array means later changes to the caller's array do not alter the
			// shown choices.
			System.arraycopy(choices, 0, this.choices, 0, this.choices.length);
		}
		this.maxWidth = maxWidth;
		this.focusFont = focusFont;
		this.normalFont = normalFont;
		this.wrap = wrap;
		updateText();
	}

	/**
	 * Like setSelectedIndex and setInsets, this lays the text out again after the base state
	 * changes.
	 */
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateText();
	}

	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		updateText();
	}

	public final void setInsets(int top, int bottom, int left, int right) {
		super.setInsets(top, bottom, left, right);
		updateText();
	}

	public final String getText() {
		return prefix;
	}

	public final void updateText() {
		StringBuffer sb = new StringBuffer();
		if (prefix != null)
			sb.append(prefix);
		switch (mode) {
			case 0:
				// The choice is appended whenever there are choices, the first layout included.
				if (choices != null)
					sb.append(choices[selectedIndex]);
				break;
			case 3:
				sb.append(Integer.toString(selectedIndex));
				break;
		}
		layoutText(sb.toString(), focusFont, normalFont);
	}

	public final boolean update() {
		boolean updated = super.update();
		if (enabled && updated) {
			switch (mode) {
				case 0:
					// Backspace steps back: with three choices at index 0 the index becomes -1,
					// then 2 if wrap is set, otherwise 0.
					if (canvas.consumeKey('\b', false)) {
						if (--selectedIndex < 0)
							selectedIndex = wrap ? (choices.length - 1) : 0;
						updateText();
						if (listener != null)
							listener.notifyChange(this, (byte) 1);
					} else if (canvas.consumeKey(' ', false) || canvas.consumeKey('\u0010', false)
							|| GameCanvasScreen.checkTouchSupport()) {
						// Stepping forward from index 2 of three choices gives 3, which becomes 0
						// with wrap, otherwise 2.
						if (++selectedIndex >= choices.length)
							selectedIndex = wrap ? 0 : (choices.length - 1);
						updateText();
						if (listener != null)
							listener.notifyChange(this, (byte) 1);
					}
					break;
				case 3:
					if (canvas.consumeKey('\b', false)) {
						// With minIndex 0, maxIndex 10 and step 5, index 0 minus 5 gives -5, which
						// becomes 10 with wrap or 0 without.
						if ((selectedIndex -= step) < minIndex)
							selectedIndex = wrap ? maxIndex : minIndex;
						updateText();
						if (listener != null)

							listener.notifyChange(this, (byte) 1);
					} else if (canvas.consumeKey(' ', false) || canvas.consumeKey('\u0010', false)
							|| GameCanvasScreen.checkTouchSupport()) {
						if ((selectedIndex += step) > maxIndex)
							selectedIndex = wrap ? minIndex : maxIndex;
						updateText();
						if (listener != null)
							listener.notifyChange(this, (byte) 1);
					}
					break;
			}
		}
		// Returns the base result whether or not a key was handled.
		return updated;
	}

	public final void reset() {
		super.reset();
		clearLines();
		// mode is not touched here; the setChoices methods set it to 0.
		selectedIndex = minIndex = maxIndex = step = 0;

		locked = true;
	}

	private void clearLines() {
		lines = null;

	}

}
