import java.util.Vector;

public final class ItemList extends Widget implements ChangeListener {

	private Vector items;

	public int selectedIndex;
	public int width;
	public int height;
	private int scrollOffset;

	private byte verticalAlign;

	private AnimatedSprite scrollBar;

	private boolean wrapAround;
	private boolean scrollable;

	private boolean allValid;

	private char prevKeyCode;
	private char nextKeyCode;
	private char customPrevKey;
	private char customNextKey;

	public ItemList(GameCanvasScreen canvas, int x, int y, int width, int height, boolean wrapAround, byte horizontalAlign, byte verticalAlign) {
		super(canvas);
		reset();
		super.setTimeline(x, y);
		items = new Vector();
		setSize(width, height);
		this.wrapAround = wrapAround;
		this.verticalAlign = verticalAlign;
	}

	private void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public final void setVerticalAlign(byte horizontalAlign, byte verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public final void createScrollBar(int spriteId, int paletteId) {
		scrollBar = new AnimatedSprite(canvas, spriteId, paletteId);
		scrollable = true;
	}

	public final void setEnabled(boolean enable) {
		if (items == null || items.size() <= 0) {
			enable = false;
		}

		if (enable) {
			boolean noneSelectable = true;
			for (int i = 0; i < items.size(); i++) {
				if (getItem(i).selectable) {
					noneSelectable = false;
					break;
				}
			}

			enable = !noneSelectable;
		}

		super.setEnabled(enable);

		if (enabled) {
			selectItem(0);
			if (!getItem(selectedIndex).selectable) {
				selectItem(findSelectableIndex(+1));
			}
		}
	}

	private int totalHeight() {
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			total += ((Widget) items.elementAt(i)).getHeight();
		}
		return total;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final Widget getItem(int index) {
		return (Widget) items.elementAt(index);
	}

	public final int indexOf(Widget item) {
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final int addItem(Widget item) {
		int index = items.size();
		if (index < 0) {
			index = 0;
		}

		items.addElement(item);
		item.setListener(this);

		if (selectedIndex < 0) {
			selectedIndex = index;
			selectItem(selectedIndex);
		} else {
			adjustScroll(index, false);
		}

		setItemSelectable(index, true);

		if (item instanceof ChoiceText) {
			((ChoiceText) item).updateText();
		}

		return index;
	}

	private void adjustScroll(int index, boolean focused) {
		Widget item = getItem(index);
		item.setEnabled(focused);

		int itemY = item.getY();
		int itemTop = item.vAlign;
		int itemWidth = item.getContentWidth();

		itemTop = Painter.alignY(itemY, itemTop, item.getHeight());

		if (allValid) {
			if (itemTop + item.getHeight() + scrollOffset > getY() + height) {
				scrollOffset = -(itemTop + item.getHeight() - (getY() + height));
			} else if (itemTop + scrollOffset < getY()) {
				scrollOffset = 0;

				for (int i = 0; i < index; i++) {
					scrollOffset -= getItem(i).getHeight();
				}
			}
		}
	}

	private void setItemSelectable(int index, boolean selectable) {
		getItem(index).selectable = selectable;
	}

	public final void placeItem(int index, int x, int ax, int duration, byte easing) {
		Widget item = getItem(index);
		placeItemAt(index, x, ax, item.getY(), item.vAlign, duration, easing);
	}

	private void placeItemAt(int index, int x, int ax, int y, int ay, int duration, byte easing) {
		Widget item = getItem(index);
		int itemWidth = item.getContentWidth();
		int itemHeight = item.getHeight();

		int sx = Painter.alignX(item.getX(), item.hAlign, itemWidth);
		int sy = Painter.alignY(item.getY(), item.vAlign, itemHeight);

		int dx = Painter.alignX(x, ax, itemWidth);
		int dy = Painter.alignY(y, ay, itemHeight);

		item.setTimeline(dx, dy);
		item.setAlignment((byte) 1, (byte) 8);
		item.advanceTimeline(sx, sy, duration, easing);
	}

	public final void placeItemAnchored(int index, int x, int ax, int duration, byte easing) {
		Widget item = getItem(index);
		placeItemAnchoredAt(index, x, ax, item.getY(), item.vAlign, duration, easing);
	}

	private void placeItemAnchoredAt(int index, int anchorX, int ax, int anchorY, int ay, int duration, byte easing) {
		Widget item = getItem(index);
		int itemWidth = item.getContentWidth();
		int itemHeight = item.getHeight();

		int sx = Painter.alignX(item.getX(), item.hAlign, itemWidth);
		int sy = Painter.alignY(item.getY(), item.vAlign, itemHeight);

		int dx = Painter.alignX(anchorX, ax, itemWidth);
		int dy = Painter.alignY(anchorY, ay, itemHeight);

		item.setTimeline(sx, sy);
		item.setAlignment((byte) 1, (byte) 8);
		item.advanceTimeline(dx, dy, duration, easing);
	}

	public final void setListener(ChangeListener listener) {
		super.setListener(listener);
	}

	public final void arrangeItems(boolean reset) {
		layoutItems(getX(), hAlign, getY(), vAlign, reset);
	}

	private void layoutItems(int x, byte ax, int y, byte ay, boolean reset) {
		int dx = Painter.alignX(x, ax, width);
		int dy = Painter.alignY(y, ay, height);

		int targetHeight = height;

		if (scrollable && scrollBar != null && totalHeight() > height) {
			targetHeight -= (scrollBar.frameHeight + 2) << 1;
			if (scrollOffset > 0) {
				scrollBar.drawFrame(dx + (width >> 1), 4, dy, 8, 0, 0);
			}

			dy += scrollBar.frameHeight + 2;
			if (scrollOffset < totalHeight() - targetHeight) {
				scrollBar.drawFrame(dx + (width >> 1), 4, dy + targetHeight + 2, 8, 1, 0);
			}
		}

		if (totalHeight() < targetHeight) {
			switch (verticalAlign) {
			case 16:
				dy += height - totalHeight();
				break;
			case 4:
				dy += (height - totalHeight()) >> 1;
				break;
			}
		}

		for (int i = 0; i < items.size(); i++) {
			Widget item = getItem(i);
			switch (item.justify) {
			case 1:
				item.setTimeline(dx, dy);
				item.setAlignment((byte) 1, (byte) 8);
				break;
			case 2:
				item.setTimeline(dx + width, dy);
				item.setAlignment((byte) 2, (byte) 8);
				break;
			case 4:
				item.setTimeline(dx + (width >> 1), dy);
				item.setAlignment((byte) 4, (byte) 8);
				break;
			default:
				break;
			}
			dy += item.getHeight();
		}

		if (reset) {
			selectItem(0);
		}
	}

	public final void selectItem(int index) {
		if (index < 0) {
			if (!wrapAround) {
				if (listener != null) {
					listener.notifyChange(this, (byte) 0);
					return;
				}
			} else {
				adjustScroll(selectedIndex, false);
				selectedIndex = items.size();
				selectedIndex = findSelectableIndex(-1);
				adjustScroll(selectedIndex, true);
				return;
			}
		} else if (index >= items.size()) {
			if (!wrapAround) {
				if (listener != null) {
					listener.notifyChange(this, (byte) 0);
					return;
				}
			} else {
				adjustScroll(selectedIndex, false);
				selectedIndex = -1;
				selectedIndex = findSelectableIndex(+1);
				adjustScroll(selectedIndex, true);
				return;
			}
		} else if (index >= 0 && index < items.size()) {
			adjustScroll(selectedIndex, false);
			selectedIndex = index - 1;
			selectedIndex = findSelectableIndex(+1);
			adjustScroll(selectedIndex, true);
			return;
		}
	}

	public final void setCustomKeys(char prev, char next) {
		customPrevKey = prev;
		customNextKey = next;
	}

	public final boolean update() {

		allValid = super.update();

		for (int i = 0; i < items.size(); i++) {
			Widget item = getItem(i);

			if (!item.update()) {
				allValid = false;
			}

			if (enabled && allValid && items.size() > 0) {
				if (item.selectable) {
					int itemWidth = item.getWidth();
					int itemHeight = item.getHeight();

					if (GameCanvasScreen.checkTouchSupport()) {
						selectItem(i);
					}
				}
			}
		}

		if (enabled && allValid && items.size() > 0) {
			if (canvas.consumeKey(prevKeyCode, true)
					|| canvas.consumeKey(customPrevKey, true)) {
				selectItem(findSelectableIndex(-1));
			} else if (canvas.consumeKey(nextKeyCode, true)
					|| canvas.consumeKey(customNextKey, true)) {
				selectItem(findSelectableIndex(+1));
			}
		}

		return allValid;
	}

	private int findSelectableIndex(int dir) {
		if (items.size() <= 1) {
			return 0;
		}

		Widget item = null;
		int newIndex = selectedIndex;

		do {
			newIndex += dir;
			if (newIndex < 0) {
				if (!wrapAround) {
					return -1;
				}
				newIndex = items.size() - 1;
			} else if (newIndex >= items.size()) {
				if (!wrapAround) {
					return items.size();
				}
				newIndex = 0;
			}
			item = getItem(newIndex);
		} while (!item.selectable);

		return newIndex;
	}

	public final void paint() {

		Widget item = null;

		canvas.renderer.setBounds(getX(), getY(), width,
				height);

		if (image != null) {
			canvas.renderer.tileImage(image, getX(), hAlign,
					getY(), vAlign, width, height);
		}

		for (int i = 0; i < items.size(); i++) {
			item = getItem(i);
			item.paintContent(item.getX(), item.hAlign,
					item.getY() + scrollOffset, item.vAlign);
		}

		canvas.renderer.resetClip();
	}

	public final void drawOutline(int outline, boolean fill) {
		canvas.renderer.drawRect(getX(), hAlign, getY(),
				vAlign, width, height, outline, fill, 0);
	}

	public final void paintContent(int x, byte ax, int y, byte ay) {

		Widget item = null;

		layoutItems(x, ax, y, ay, false);

		canvas.renderer.setBounds(getX(), getY(), width,
				height);

		if (image != null) {
			canvas.renderer.tileImage(image, getX(), hAlign,
					getY(), vAlign, width, height);
		}

		for (int i = 0; i < items.size(); i++) {
			item = getItem(i);
			item.paintContent(item.getX(), item.hAlign,
					item.getY() + scrollOffset, item.vAlign);
		}

		canvas.renderer.resetClip();
	}

	public final void reset() {
		super.reset();
		release();
		selectedIndex = -1;
		width = 0;
		height = 0;
		scrollOffset = 0;
		wrapAround = false;
		scrollable = false;
		allValid = false;
		verticalAlign = 4;
		prevKeyCode = '\u0002';
		nextKeyCode = '\u0080';
		customPrevKey = '\u0002';
		customNextKey = '\u0080';
	}

	public final void clearItems() {
		selectedIndex = -1;
		items = new Vector();
	}

	public final void release() {
		items = null;
		if (scrollBar != null) {
			scrollBar.reset();
			scrollBar = null;
		}
	}

	public final void notifyChange(Widget widget, byte notification) {

		final byte value = notification;
		switch (value) {
		case 0: {
		}
			break;

		default: {
			if (widget instanceof ChoiceText) {
				if (value == 1) {
					arrangeItems(false);
				}
			}

			if (listener != null) {
				listener.notifyChange(widget, notification);
			}
		}
		}
	}

}
