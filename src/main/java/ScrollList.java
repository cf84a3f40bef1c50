import java.util.Vector;

public final class ScrollList extends Widget {

	private Vector items;

	private int width;
	private int height;

	private AnimatedSprite scrollbar;
	public boolean hasScrollbar;

	private int scrollOffset;
	private boolean needsScroll;

	private int selectedIndex;

	private boolean timedScroll;
	private int scrollStepA;
	private int scrollStepB;
	private int scrollDuration;
	private long scrollStartTime;

	private byte verticalAlign;
	private byte horizontalAlign;

	public ScrollList(GameCanvasScreen canvas, int width, int height, byte align, byte vAlign) {
		super(canvas);
		setSize(width, height);
		setAlignment2(align, vAlign);
		reset();
	}

	private void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		if (scrollbar != null)
			this.height -= ((scrollbar.frameHeight + 2) << 1);
	}

	private void setAlignment2(byte hAlign, byte vAlign) {
		
		horizontalAlign = hAlign;
		verticalAlign = vAlign;
	}

	public final void createScrollbar(int spriteID, int paletteID) {
		scrollbar = new AnimatedSprite(canvas, spriteID, paletteID);
		hasScrollbar = true;
	}

	public final int addImage(int imageID, byte alignNormal, byte alignFocused) {
		TextLabel item = new TextLabel(canvas, width, imageID, alignNormal, alignFocused);
		item.setAnchor((byte) 8, horizontalAlign);
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

	public final int addText(String text, byte alignNormal, byte alignFocused) {
		TextLabel item = new TextLabel(canvas, width, text, alignNormal, alignFocused);
		item.setAnchor((byte) 8, horizontalAlign);
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

	public final int addTexts(String[] text, byte alignNormal, byte alignFocused) {
		for (int i = 0; i < text.length; ++i) {
			addText(text[i], alignNormal, alignFocused);
		}
		return items.size() - 1;
	}

	public final int addItem(Widget item) {
		items.addElement(item);
		updateScrollable();
		return items.size() - 1;
	}

	public final int addNewline(byte alignNormal) {
		TextLabel item = new TextLabel(canvas, width, "\n", alignNormal, alignNormal);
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
		return height + y + x;
	}

	public final int getWidth() {
		return width + boundsWidth + boundsHeight;
	}

	public final boolean update() {
		boolean updated = super.update();
		if (enabled && updated) {
			if (timedScroll) {
				if (!isScrollDone() && (scrollStartTime < 0 || System.currentTimeMillis() - scrollStartTime >= scrollStepB)) {
					if (scrollBy(scrollStepA)) {
						scrollStartTime = System.currentTimeMillis();
					}
				}
			} else if (selectedIndex >= 0 && selectedIndex < items.size()) {
				// selectedIndex is the first item shown at the last paint; with none, nothing scrolls.
				if (canvas.consumeKey('\u0002', false) || (scrollbar != null && GameCanvasScreen.checkTouchSupport())) {
					Widget item = ((Widget) items.elementAt(selectedIndex));
					if (item instanceof TextLabel)
						scrollBy(-((TextLabel) item).getHeight2());
					else
						scrollBy(-item.getHeight());
				} else {
					if (canvas.consumeKey('\u0080', false) || (scrollbar != null && GameCanvasScreen.checkTouchSupport())) {
						Widget item = ((Widget) items.elementAt(selectedIndex));
						if (item instanceof TextLabel)
							scrollBy(((TextLabel) item).getHeight2());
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
		paintContent(getFrameIndex(), hAlign, getFrameTotal(), vAlign);
	}

	public final void paintContent(int refX, byte hAlign, int refY, byte vAlign) {
		int contentX = Painter.alignX(refX, hAlign, width);
		int contentY = Painter.alignY(refY, vAlign, height);

		int tempHeight = height;
		int clipY = contentY;
		if (needsScroll && scrollbar != null && contentHeight() > tempHeight) {
			int h2 = (scrollbar.frameHeight + 2) << 1;
			int clipHeight = tempHeight - h2;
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
		selectedIndex = -1;
		for (int i = 0; i < items.size(); ++i) {
			Widget item = (Widget) items.elementAt(i);
			if (contentY - scrollOffset + item.getHeight() > clipY && contentY - scrollOffset < bottomY) {
				if (selectedIndex < 0)
					selectedIndex = i;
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
		selectedIndex = 0;
		timedScroll = false;
		scrollStepA = scrollStepB = scrollDuration = 0;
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
