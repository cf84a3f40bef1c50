/**
 * Builds menu screens by filling one shared ItemContainer with sprites, labels, lists and input
 * fields, each placed or animated with timelines relative to the screen size. Every add method
 * first calls open, which resets the container and flags and then adds the cached page and
 * selector sprites if their ids are given. Each add method then stacks its own widgets below,
 * keeping a running y coordinate. close sets animating, ready and busy and starts the slide-out
 * animations, and update is polled afterwards until animating clears. The page, selector and
 * footer sprites are kept across opens until reset or a forced reload replaces them.
 */
public final class MenuBuilder {
    private ProfileScreen owner;
    private GameCanvasScreen screen;
    /**
     * Set by an animated selector build and by close, and cleared only through update once the
     * items have finished.
     */
    public boolean animating;
    private boolean busy;
    /**
     * Cleared by open and set by close.
     */
    public boolean ready;
    public ItemContainer itemList;
    private ImageSprite pageSprite;
    private ImageSprite selector;
    private ImageSprite footer;

    public MenuBuilder(ProfileScreen owner, GameCanvasScreen screen) {
        this.owner = owner;
        this.screen = screen;
        this.itemList = new ItemContainer(this.screen);
        // The owner receives the container's listener callbacks.
        this.itemList.listener = this.owner;
    }

    /**
     * Releases every item and drops the cached page, selector and footer, so the next open loads
     * those images again.
     */
    public final void reset() {
        this.itemList.release();
        this.pageSprite = null;
        this.selector = null;
        this.footer = null;
        this.screen.collectGarbage();
    }

    /**
     * animating is cleared only on a call where busy was already false. busy is recomputed
     * afterwards, so the flag stays set for one more call after the items finish updating.
     */
    public final void update() {
        if (!busy)
            animating = false;
        busy = !this.itemList.allItemsUpdated();
    }

    public final void paintItems(boolean paintListed, int[] indices) {
        this.itemList.refresh(paintListed, indices);
    }

    private void buildPage(int imageId, boolean forceReload) {
        // The old sprite reference is dropped and garbage is collected before the new image is
        // loaded. A cached sprite is reused when it exists and no reload is forced.
        if (forceReload || pageSprite == null) {
            pageSprite = null;
            this.screen.collectGarbage();
            pageSprite = new ImageSprite(this.screen, imageId, -1);
            // Centred on the screen, for example at (120, 160) on a 240 by 320 screen.
            pageSprite.setTimeline(this.screen.width >> 1, this.screen.height >> 1);
            pageSprite.setAlignment((byte) 4, (byte) 4);
            pageSprite.setEnabled(false);
            pageSprite.selectable = false;
        }
        // The sprite is added on every call, cached or not, because open resets the container
        // first.
        itemList.addItem(pageSprite);
    }

    private void buildSelector(int imageId, boolean forceReload, boolean animate) {
        if (forceReload || selector == null) {
            selector = null;
            this.screen.collectGarbage();
            selector = new ImageSprite(this.screen, imageId, -1);
            selector.setAlignment((byte) 4, (byte) 4);
            selector.setEnabled(false);
            selector.selectable = false;
        }
        if (animate) {
            // The selector slides in from above the screen, from y = -2h to y = 2h over 20 with
            // mode 2. With a height of 20 it moves from -40 to 40.
            selector.startTimeline(this.screen.width >> 1, -(selector.getHeight() << 1), this.screen.width >> 1, selector.getHeight() << 1, 20, (byte) 2);
            this.animating = true;
        } else
            selector.setTimeline(this.screen.width >> 1, selector.getHeight() << 1);
        itemList.addItem(selector);
    }

    /**
     * The footer is never reloaded here. A different imageId has no effect until reset clears it.
     */
    public final void buildFooter(int imageId) {
        if (footer == null) {
            footer = new ImageSprite(this.screen, imageId, -1);
            footer.setAlignment((byte) 4, (byte) 16);
            footer.setEnabled(false);
            footer.selectable = false;
        }
        // The position is reapplied on every call: centred horizontally at the bottom edge of the
        // screen.
        footer.setTimeline(this.screen.width >> 1, this.screen.height);
        itemList.addItem(footer);
    }

    public final ItemContainer open(int selectorId, boolean forceReload, boolean animate, int pageId) {
        itemList.reset();
        animating = false;
        ready = false;
        if (pageId >= 0)
            buildPage(pageId, false);
        if (selectorId >= 0)
            buildSelector(selectorId, forceReload, animate);
        return this.itemList;
    }

    public final void addOptions(int imageId, int textId, byte alignMode, int pageId, boolean fullPage, boolean withFooter) {
        // In full-page mode imageId becomes a separate centred sprite and no selector is built.
        // Otherwise imageId is the selector, and forceReload is true, so that image is loaded
        // again on every call.
        open(fullPage ? -1 : imageId, true, false, pageId);
        if (fullPage) {
            ImageSprite fullPageSprite = new ImageSprite(this.screen, imageId, -1);
            fullPageSprite.setTimeline(this.screen.width >> 1, this.screen.height >> 1);
            fullPageSprite.setAlignment((byte) 4, (byte) 4);
            fullPageSprite.setEnabled(false);
            fullPageSprite.selectable = false;
            itemList.addItem(fullPageSprite);
        }
        // The footer always uses the fixed image id 16, the same as in addItemRow.
        if (withFooter)
            buildFooter(16);
        if (textId >= 0) {
            TextLabel optionLabel = new TextLabel(screen, screen.width - 10, textId, alignMode, alignMode);
            // Full-page mode builds no selector, so the label starts at 10 from the top, as in
            // addChoiceBox.
            optionLabel.setTimeline(screen.width >> 1, fullPage ? 10 : selector.getY() + (selector.getHeight() << 1));
            optionLabel.setAlignment((byte) 4, (byte) 8);
            itemList.addItem(optionLabel);
        }
    }

    public final Widget[] addItemRow(int selectorId, boolean animate, int pageId, int titleId, int[] itemIds, int scrollBarId, byte focusAlign, byte normalAlign) {
        Widget[] rows = new Widget[itemIds.length];
        int fromLeft = 0;
        open(selectorId, false, animate, pageId);
        buildFooter(16);
        // With a selector, the list starts at three times the height of the container's item at
        // index 1. Without one, it starts one line height of the focus style down.
        int listY = selectorId >= 0 ? (itemList.getItem(1).getHeight() * 3) : screen.renderer.textStyle.getLineHeight(focusAlign);
        if (titleId >= 0) {
            TextLabel titleLabel = new TextLabel(screen, screen.width - 10, titleId, normalAlign, normalAlign);
            titleLabel.startTimeline(screen.width + titleLabel.maxWidth, listY, screen.width >> 1, listY, 20, (byte) 2);
            titleLabel.setAlignment((byte) 4, (byte) 8);
            titleLabel.setEnabled(false);
            titleLabel.selectable = false;
            itemList.addItem(titleLabel);
            listY += titleLabel.getHeight();
            // The title pushes the list down by its own height plus a gap of 5.
            listY += 5;
        }
        // The list fills the space from listY down to menuTop, with a margin of 5 on each side.
        ItemList listView = new ItemList(this.screen, 5, listY, this.screen.width - 10, this.screen.menuTop - listY, true, (byte) 4, (byte) 8);
        listView.setAlignment((byte) 1, (byte) 8);
        listView.createScrollBar(scrollBarId, -1);
        for (int ii = 0; ii < itemIds.length; ii++) {
            rows[ii] = new TextLabel(screen, listView.width, itemIds[ii], focusAlign, normalAlign);
            rows[ii].setInsets(0, 0, 0, 0);
            listView.addItem(rows[ii]);
        }
        listView.setEnabled(true);
        // Rows are arranged in their final places before the slide-in offsets are applied.
        listView.arrangeItems(true);
        // rows slide in alternately from the left and right edges
        for (int rr = 0; rr < itemIds.length; rr++) {
            // fromLeft starts at 0, so row 0 enters from the right edge (x = width, mode 1) and
            // row 1 from the left (x = 0, mode 2).
            listView.placeItem(rr, (fromLeft != 0) ? 0 : screen.width, (fromLeft != 0) ? 2 : 1, 20, (byte) 2);
            fromLeft = fromLeft == 0 ? 1 : 0;
        }
        itemList.addItem(listView);
        return rows;
    }

    public final TextInput addNumberPad(int titleId, byte titleAlign, boolean allowLetters, String prefill, byte textAlign, int selectorId, boolean animate, int pageId) {
        open(selectorId, false, animate, pageId);
        // As in addChoiceBox, without a selector id no selector is built and the pad starts at 10.
        int fieldY = 10;
        if (selectorId >= 0)
            fieldY = (screen.height >> 2) + (selector.getHeight() >> 1) + 5;
        if (titleId >= 0) {
            TextLabel titleLabel = new TextLabel(screen, screen.width - 10, titleId, titleAlign, titleAlign);
            titleLabel.startTimeline(screen.width + titleLabel.maxWidth, fieldY, screen.width >> 1, fieldY, 20, (byte) 2);
            titleLabel.setAlignment((byte) 4, (byte) 8);
            titleLabel.setEnabled(false);
            titleLabel.selectable = false;
            itemList.addItem(titleLabel);
            fieldY += titleLabel.getHeight();
            fieldY += 5;
        }
        TextInput field = new TextInput(this.screen, this.screen.width - 10, this.screen.menuTop - fieldY);
        // The font of the field is taken from the textAlign argument.
        field.fontId = textAlign;
        // The field slides up from the bottom edge to fieldY, and its height reaches down to
        // menuTop.
        field.startTimeline(this.screen.width >> 1, this.screen.height, this.screen.width >> 1, fieldY, 20, (byte) 2);
        field.setAlignment((byte) 4, (byte) 8);
        field.cursorChar = '_';
        if (!allowLetters) {
            // Without allowLetters only digits are accepted, up to 2 characters. The last two keys
            // of the 12-key map are left empty.
            field.setKeyMap(new char[][]{{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, null, null});
            field.maxLength = 2;
        } else {
            field.resetKeyMap();
            // With letters allowed, the default key map applies and up to 6 characters are
            // accepted.
            field.maxLength = 6;
        }
        // The prefill is set after the key map and maxLength have been configured.
        if (prefill != null)
            field.setText(prefill);
        field.setEnabled(true);
        itemList.addItem(field);
        return field;
    }

    public final ScrollList addChoiceBox(int labelId, byte labelAlign, int textId, byte textAlign, int scrollBarId, int selectorId, boolean animate, int pageId) {
        open(selectorId, false, animate, pageId);
        // Without a selector id no selector is built here, so the content starts at 10 from the top.
        int heightMark = 10;
        if (selectorId >= 0)
            heightMark = (screen.height >> 2) + (selector.getHeight() >> 1) + 5;
        if (labelId >= 0) {
            TextLabel caption = new TextLabel(screen, screen.width, labelId, labelAlign, labelAlign);
            // The caption starts just past the right edge, offset by its content width, and slides
            // to the centre.
            caption.startTimeline(screen.width + caption.getContentWidth(), heightMark, screen.width >> 1, heightMark, 20, (byte) 2);
            caption.setAlignment((byte) 4, (byte) 8);
            caption.setEnabled(false);
            caption.selectable = false;
            itemList.addItem(caption);
            heightMark += caption.getHeight();
            heightMark += 5;
        }
        // The box is 6 narrower than the screen and slides in from fully off the left edge (x =
        // -width) to x = 3.
        ScrollList textBox = new ScrollList(this.screen, this.screen.width - 6, this.screen.menuTop - heightMark, (byte) 4, (byte) 4);
        textBox.createScrollbar(scrollBarId, -1);
        textBox.startTimeline(-textBox.getWidth(), heightMark, 3, heightMark, 20, (byte) 2);
        textBox.setAlignment((byte) 1, (byte) 8);
        if (textId >= 0)
            textBox.addTextById(textId, textAlign, textAlign);
        textBox.setEnabled(true);
        itemList.addItem(textBox);
        return textBox;
    }

    /**
     * A centred, static, non-selectable label is built on the given canvas, not on the builder's
     * own screen.
     */
    public final void addLabel(GameCanvasScreen canvas, int w, int stringId, byte alignMode, int x, int y) {
        TextLabel label = new TextLabel(canvas, w, stringId, alignMode, alignMode);
        label.setAlignment((byte) 4, (byte) 4);
        label.setTimeline(x, y);
        label.setEnabled(false);
        label.selectable = false;
        itemList.addItem(label);
    }

    public final void addLabel(GameCanvasScreen canvas, int w, String text, byte alignMode, int x, int y) {
        TextLabel label = new TextLabel(canvas, w, text, alignMode, alignMode);
        label.setAlignment((byte) 4, (byte) 4);
        label.setTimeline(x, y);
        label.setEnabled(false);
        label.selectable = false;
        itemList.addItem(label);
    }

    public final void close(boolean exit) {
        // All three flags are set together. update clears animating only after a call that finds
        // busy false, which can happen only once the items report they have finished.
        animating = true;
        ready = true;
        busy = true;
        if (exit) {
            // On exit the selector slides from where it is up to -2h, so a selector must have been
            // built.
            selector.startTimeline(selector.getX(), selector.getY(), selector.getX(), -(selector.getHeight() << 1), 20, (byte) 1);
        }
        int itemCount = itemList.size();
        // items slide out alternately to the left and right edges
        boolean toLeft = true;
        for (int n = 0; n < itemCount; n++) {
            Widget item = itemList.getItem(n);
            // The selector, page and footer do not take part in the alternating slide-out. Only
            // the selector moves, and only on exit.
            if (item != selector && item != pageSprite && item != footer) {
                if (item instanceof ItemList) {
                    // Any exception while placing rows is swallowed. Rows already placed keep
                    // their animation, and the loop goes on with the next item.
                    try {
                        ItemList nodeList = (ItemList) item;
                        int cnt = nodeList.getItemCount();
                        for (int cc = 0; cc < cnt; cc++) {
                            nodeList.placeItemAnchored(cc, toLeft ? 0 : screen.width, toLeft ? 2 : 1, 20, (byte) 1);
                            toLeft = toLeft == false;
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // The item moves only horizontally and keeps its current y.
                    item.advanceTimeline(toLeft ? 0 : screen.width, item.getY(), 20, (byte) 1);
                    toLeft = toLeft == false;
                }
            }
        }
    }
}
