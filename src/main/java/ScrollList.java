import java.util.Vector;

public final class ScrollList extends Widget {

	private Vector items;

	private int width;
	private int height;

	private AnimatedSprite scrollbar;
	public boolean hasScrollbar;

	private int scrollOffset;
	private boolean needsScroll;

	private int firstShownIndex;

	private boolean timedScroll;
	private int scrollAmount;
	private int scrollInterval;
	private int scrollDuration;
	private long scrollStartTime;

	private byte verticalAlign;
	private byte horizontalAlign;

	public ScrollList(GameCanvasScreen canvas, int width, int height, byte hAlign, byte vAlign) {
		super(canvas);
		setSize(width, height);
		setContentAlignment(hAlign, vAlign);
		reset();
	}

	private void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		if (scrollbar != null)
			this.height -= ((scrollbar.frameHeight + 2) << 1);
	}

	private void setContentAlignment(byte hAlign, byte vAlign) {
		
		horizontalAlign = hAlign;
		verticalAlign = vAlign;
	}

	public final void createScrollbar(int spriteID, int paletteID) {
		scrollbar = new AnimatedSprite(canvas, spriteID, paletteID);
		hasScrollbar = true;
	}

	public final int addTextById(int stringId, byte focusFont, byte normalFont) {
		TextLabel item = new TextLabel(canvas, width, stringId, focusFont, normalFont);
		item.setAnchor((byte) 8, horizontalAlign);
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

	public final int addText(String text, byte focusFont, byte normalFont) {
		TextLabel item = new TextLabel(canvas, width, text, focusFont, normalFont);
		item.setAnchor((byte) 8, horizontalAlign);
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

	public final int addTexts(String[] text, byte focusFont, byte normalFont) {
		for (int i = 0; i < text.length; ++i) {
			addText(text[i], focusFont, normalFont);
		}
		return items.size() - 1;
	}

	public final int addItem(Widget item) {
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

	public final int addNewline(byte font) {
		TextLabel item = new TextLabel(canvas, width, "\n", font, font);
		item.setAnchor((byte) 8, horizontalAlign);
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

    public final String[] getTexts() {
        int nItems = items.size();
        if(nItems > 0) {
			String[] texts = new String[nItems];
			for(int i=0; i<nItems; ++i) {
				Widget w;
				if(((w = ((Widget)items.elementAt(i))) instanceof TextLabel))
					texts[i] = ((TextLabel)w).getText();
				else
					texts[i] = "\n";
			}
            return texts;
        }
        return null;
    }

	private void updateScrollable() {
		needsScroll = (contentHeight() > height);
	}

	private int contentHeight() {
		int h = 0;
		for (int i = 0; i < items.size(); ++i) {
			h += ((Widget) items.elementAt(i)).getHeight();
		}
		return h;
	}

	private boolean isScrollDone() {
		if (timedScroll) {
			if (System.currentTimeMillis() - scrollStartTime >= scrollDuration && scrollOffset >= contentHeight() - height)
				return true;
		} else if (scrollOffset >= contentHeight() - height)
			return true;
		return false;
	}

	public final int getHeight() {
		return height + bottomInset + topInset;
	}

	public final int getWidth() {
		return width + leftInset + rightInset;
	}

	public final boolean update() {
		boolean updated = super.update();
		if (enabled && updated) {
			if (timedScroll) {
				if (!isScrollDone() && (scrollStartTime < 0 || System.currentTimeMillis() - scrollStartTime >= scrollInterval)) {
					if (scrollBy(scrollAmount)) {
						scrollStartTime = System.currentTimeMillis();
					}
				}
			} else if (firstShownIndex >= 0 && firstShownIndex < items.size()) {
				// selectedIndex is the first item shown at the last paint; with none, nothing scrolls.
				if (canvas.consumeKey('\u0002', false) || (scrollbar != null && GameCanvasScreen.checkTouchSupport())) {
					Widget item = ((Widget) items.elementAt(firstShownIndex));
					if (item instanceof TextLabel)
						scrollBy(-((TextLabel) item).getLineHeight());
					else
						scrollBy(-item.getHeight());
				} else {
					if (canvas.consumeKey('\u0080', false) || (scrollbar != null && GameCanvasScreen.checkTouchSupport())) {
						Widget item = ((Widget) items.elementAt(firstShownIndex));
						if (item instanceof TextLabel)
							scrollBy(((TextLabel) item).getLineHeight());
						else
							scrollBy(item.getHeight());
					}
				}
			}
		}
		return updated;
	}

	private boolean scrollBy(int value) {
		boolean ret = needsScroll;
		int h = height;
		if (needsScroll) {
			
			if (scrollbar != null)
				h -= ((scrollbar.frameHeight + 2) << 1);
			
			scrollOffset += value;
			if (value < 0 && scrollOffset < 0) {
				scrollOffset = 0;
				ret = false;
			}
			if (value > 0 && scrollOffset > contentHeight() - h) {
				scrollOffset = contentHeight() - h;
				ret = false;
			}
		}
		return ret;
	}

	public final void paint() {
		paintContent(getX(), hAlign, getY(), vAlign);
	}

	public final void paintContent(int refX, byte hAlign, int refY, byte vAlign) {
		int contentX = Painter.alignX(refX, hAlign, width);
		int contentY = Painter.alignY(refY, vAlign, height);

		int tempHeight = height;
		int clipY = contentY;
		if (needsScroll && scrollbar != null && contentHeight() > tempHeight) {
			int clipHeight = tempHeight - ((scrollbar.frameHeight + 2) << 1);
			if (hasScrollbar) {
				if (scrollOffset > 0)
					scrollbar.drawFrame(contentX + (width >> 1), 4, clipY, 8, 0, 0);
			}
			contentY = clipY = clipY + (scrollbar.frameHeight + 2);
			if (hasScrollbar) {
				if (scrollOffset < contentHeight() - clipHeight) {
					scrollbar.drawFrame(contentX + (width >> 1), 4, clipY + clipHeight + 2, 8, 1, 0);
				}
			}
			tempHeight = clipHeight;
		}
		if (contentHeight() < tempHeight) {
			switch (verticalAlign) {
				case 4: // centred
					clipY = contentY += (tempHeight - contentHeight()) >> 1;
					break;
				case 16: // bottom
					clipY = contentY += tempHeight - contentHeight();
					break;
			}
		}

		canvas.renderer.setBounds(contentX, clipY, width, tempHeight);

		int bottomY = clipY + tempHeight;
		firstShownIndex = -1;
		for (int i = 0; i < items.size(); ++i) {
			Widget item = (Widget) items.elementAt(i);
			if (contentY - scrollOffset + item.getHeight() > clipY && contentY - scrollOffset < bottomY) {
				if (firstShownIndex < 0)
					firstShownIndex = i;
				switch (horizontalAlign) {
					case 1: // left
						item.paintContent(contentX, (byte) 1, contentY - scrollOffset, (byte) 8);
						break;
					case 4: // centred
						item.paintContent(contentX + (width >> 1), (byte) 4, contentY - scrollOffset, (byte) 8);
						break;
					case 2: // right
						item.paintContent(contentX + width, (byte) 2, contentY - scrollOffset, (byte) 8);
						break;
				}
			}
			contentY += item.getHeight();
		}
		canvas.renderer.resetClip();
	}

	public final void reset() {
		super.reset();
		clearItems();
		items = new Vector();
		scrollOffset = 0;
		enabled = false;
		needsScroll = false;
		firstShownIndex = 0;
		timedScroll = false;
		scrollAmount = scrollInterval = scrollDuration = 0;
		scrollStartTime = 0;
		hasScrollbar = false;
	}

	private void clearItems() {
		items = null;
		if (scrollbar != null) {
			scrollbar.reset();
			scrollbar = null;
		}
	}

}
