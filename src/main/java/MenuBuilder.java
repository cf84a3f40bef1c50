public final class MenuBuilder {
    private ProfileScreen game;
    private GameCanvasScreen screen;
    public boolean needsRedraw;
    private boolean busy;
    public boolean ready;
    public ItemContainer itemList;
    private ImageSprite pageSprite;
    private ImageSprite selector;
    private ImageSprite header;

    public MenuBuilder(ProfileScreen g, GameCanvasScreen s) {
        this.game = g;
        this.screen = s;
        this.itemList = new ItemContainer(this.screen);
        this.itemList.listener = this.game;
    }

    /**
     * Releases every item and drops the cached page, selector and header, so the next open loads
     * those images again.
     */
    public final void reset() {
        this.itemList.release();
        this.pageSprite = null;
        this.selector = null;
        this.header = null;
        this.screen.collectGarbage();
    }

    /**
     * needsRedraw is cleared only on a call where busy was already false. busy is recomputed
     * afterwards, so the flag stays set for one more call after the items finish updating.
     */
    public final void update() {
        if (!busy)
            needsRedraw = false;
        busy = !this.itemList.allItemsUpdated();
    }

    public final void setHighlights(boolean inputMode, int[] indices) {
        this.itemList.refresh(inputMode, indices);
    }

    /**
     * When a page sprite is cached and forceReload is false, imageId is ignored and the cached
     * sprite is added again.
     */
    private void buildPage(int imageId, boolean forceReload) {
        if (forceReload || pageSprite == null) {
            // The old reference is dropped before collecting, so the old image can be reclaimed
            // before the new one is created.
            pageSprite = null;
            this.screen.collectGarbage();
            pageSprite = new ImageSprite(this.screen, imageId, -1);
            pageSprite.setTimeline(this.screen.width >> 1, this.screen.height >> 1);
            pageSprite.setAlignment((byte) 4, (byte) 4);
            pageSprite.setEnabled(false);
            pageSprite.selectable = false;
        }
        itemList.addItem(pageSprite);
    }

    /**
     * As with the page, a cached selector keeps its image unless forceReload is set.
     */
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
            // Slides from twice its height above the top edge down to twice its height below it.
            selector.startTimeline(this.screen.width >> 1, -(selector.getHeight() << 1), this.screen.width >> 1, selector.getHeight() << 1, 20, (byte) 2);
            this.needsRedraw = true;
        } else
            selector.setTimeline(this.screen.width >> 1, selector.getHeight() << 1);
        itemList.addItem(selector);
    }

    /**
     * The header is never reloaded here. A different imageId has no effect until reset clears it.
     */
    public final void buildHeader(int imageId) {
        if (header == null) {
            header = new ImageSprite(this.screen, imageId, -1);
            header.setAlignment((byte) 4, (byte) 16);
            header.setEnabled(false);
            header.selectable = false;
        }
        // Anchored at the bottom edge, horizontally centred.
        header.setTimeline(this.screen.width >> 1, this.screen.height);
        itemList.addItem(header);
    }

    /**
     * The first argument builds the selector and the last builds the page. A negative id skips
     * that part. open always passes false for the page, so a new page id needs reset first.
     */
    public final ItemContainer open(int selectorId, boolean forceReload, boolean animate, int pageId) {
        itemList.reset();
        needsRedraw = false;
        ready = false;
        if (pageId >= 0)
            buildPage(pageId, false);
        if (selectorId >= 0)
            buildSelector(selectorId, forceReload, animate);
        return this.itemList;
    }

    public final void addOptions(int pageId, int selectorId, byte alignMode, int headerId, boolean fullPage, boolean useSelector) {
        // When the page is not full-page, pageId goes into the selector slot with a forced reload.
        open(fullPage ? -1 : pageId, true, false, headerId);
        if (fullPage) {
            // The full-page image is a fresh sprite on every call and is not cached in pageSprite.
            ImageSprite selSprite = new ImageSprite(this.screen, pageId, -1);
            selSprite.setTimeline(this.screen.width >> 1, this.screen.height >> 1);
            selSprite.setAlignment((byte) 4, (byte) 4);
            selSprite.setEnabled(false);
            selSprite.selectable = false;
            itemList.addItem(selSprite);
        }
        if (useSelector)
            buildHeader(16);
        if (selectorId >= 0) {
            TextLabel optionLabel = new TextLabel(screen, screen.width - 10, selectorId, alignMode, alignMode);
            // Full-page mode builds no selector, so the label starts at 10 from the top, as in
            // addChoiceBox.
            optionLabel.setTimeline(screen.width >> 1, fullPage ? 10 : selector.getY() + (selector.getHeight() << 1));
            optionLabel.setAlignment((byte) 4, (byte) 8);
            itemList.addItem(optionLabel);
        }
    }

    public final Widget[] addItemRow(int listHeight, boolean registerClick, int headerId, int metaId, int[] itemIds, int listHeightMax, byte alignModeA, byte alignModeB) {
        Widget[] rows = new Widget[itemIds.length];
        int included = 0;
        open(listHeight, false, registerClick, headerId);
        buildHeader(16);
        int listY = listHeight >= 0 ? (itemList.getItem(1).getHeight() * 3) : screen.renderer.textStyle.getLineHeight(alignModeA);
        if (metaId >= 0) {
            TextLabel metaLabel = new TextLabel(screen, screen.width - 10, metaId, alignModeB, alignModeB);
            metaLabel.startTimeline(screen.width + metaLabel.maxWidth, listY, screen.width >> 1, listY, 20, (byte) 2);
            metaLabel.setAlignment((byte) 4, (byte) 8);
            metaLabel.setEnabled(false);
            metaLabel.selectable = false;
            itemList.addItem(metaLabel);
            listY += metaLabel.getHeight();
            listY += 5;
        }
        // Inset 5 on each side and reaching down to menuTop. With width 240 the list is 230 wide.
        ItemList listView = new ItemList(this.screen, 5, listY, this.screen.width - 10, this.screen.menuTop - listY, true, (byte) 4, (byte) 8);
        listView.setAlignment((byte) 1, (byte) 8);
        listView.createScrollBar(listHeightMax, -1);
        for (int ii = 0; ii < itemIds.length; ii++) {
            rows[ii] = new TextLabel(screen, listView.width, itemIds[ii], alignModeA, alignModeB);
            rows[ii].setInsets(0, 0, 0, 0);
            listView.addItem(rows[ii]);
        }
        listView.setEnabled(true);
        listView.arrangeItems(true);
        // rows slide in alternately from the left and right edges
        for (int rr = 0; rr < itemIds.length; rr++) {
            // included starts at 0, so row 0 enters from screen.width, row 1 from 0, and so on.
            listView.placeItem(rr, (included != 0) ? 0 : screen.width, (included != 0) ? 2 : 1, 20, (byte) 2);
            included = included == 0 ? 1 : 0;
        }
        itemList.addItem(listView);
        return rows;
    }

    public final TextInput addNumberPad(int metaId, byte metaAlign, boolean numericMode, String prefill, byte keyboardMode, int headerId, boolean registerClick, int selectorId) {
        open(headerId, false, registerClick, selectorId);
        // As in addChoiceBox, without a header id no selector is built and the pad starts at 10.
        int ptr = 10;
        if (headerId >= 0)
            ptr = (screen.height >> 2) + (selector.getHeight() >> 1) + 5;
        if (metaId >= 0) {
            TextLabel metaLabel = new TextLabel(screen, screen.width - 10, metaId, metaAlign, metaAlign);
            metaLabel.startTimeline(screen.width + metaLabel.maxWidth, ptr, screen.width >> 1, ptr, 20, (byte) 2);
            metaLabel.setAlignment((byte) 4, (byte) 8);
            metaLabel.setEnabled(false);
            metaLabel.selectable = false;
            itemList.addItem(metaLabel);
            ptr += metaLabel.getHeight();
            ptr += 5;
        }
        TextInput field = new TextInput(this.screen, this.screen.width - 10, this.screen.menuTop - ptr);
        field.fontId = keyboardMode;
        field.startTimeline(this.screen.width >> 1, this.screen.height, this.screen.width >> 1, ptr, 20, (byte) 2);
        field.setAlignment((byte) 4, (byte) 8);
        field.cursorChar = '_';
        if (!numericMode) {
            // Without numericMode only digits are accepted, up to 2 characters. The last two keys
            // of the 12-key map are left empty.
            field.setKeyMap(new char[][]{{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, null, null});
            field.maxLength = 2;
        } else {
            field.resetKeyMap();
            field.maxLength = 6;
        }
        if (prefill != null)
            field.setText(prefill);
        field.setEnabled(true);
        itemList.addItem(field);
        return field;
    }

    public final ScrollList addChoiceBox(int labelId, byte labelAlign, int flagId, byte flagAlign, int scrollBarId, int headerId, boolean registerClick, int selectorId) {
        open(headerId, false, registerClick, selectorId);
        // Without a header id no selector is built here, so the content starts at 10 from the top.
        int heightMark = 10;
        if (headerId >= 0)
            heightMark = (screen.height >> 2) + (selector.getHeight() >> 1) + 5;
        if (labelId >= 0) {
            TextLabel caption = new TextLabel(screen, screen.width, labelId, labelAlign, labelAlign);
            caption.startTimeline(screen.width + caption.getContentWidth(), heightMark, screen.width >> 1, heightMark, 20, (byte) 2);
            caption.setAlignment((byte) 4, (byte) 8);
            caption.setEnabled(false);
            caption.selectable = false;
            itemList.addItem(caption);
            heightMark += caption.getHeight();
            heightMark += 5;
        }
        ScrollList selector2 = new ScrollList(this.screen, this.screen.width - 6, this.screen.menuTop - heightMark, (byte) 4, (byte) 4);
        selector2.createScrollbar(scrollBarId, -1);
        selector2.startTimeline(-selector2.getWidth(), heightMark, 3, heightMark, 20, (byte) 2);
        selector2.setAlignment((byte) 1, (byte) 8);
        if (flagId >= 0)
            selector2.addTextById(flagId, flagAlign, flagAlign);
        selector2.setEnabled(true);
        itemList.addItem(selector2);
        return selector2;
    }

    public final void addLabel(GameCanvasScreen v, int w, int stringId, byte alignMode, int anchorMode, int vAlignMode) {
        TextLabel label = new TextLabel(v, w, stringId, alignMode, alignMode);
        label.setAlignment((byte) 4, (byte) 4);
        label.setTimeline(anchorMode, vAlignMode);
        label.setEnabled(false);
        label.selectable = false;
        itemList.addItem(label);
    }

    public final void addLabel(GameCanvasScreen v, int w, String name, byte dockDirection, int nameWidth, int x) {
        TextLabel label = new TextLabel(v, w, name, dockDirection, dockDirection);
        label.setAlignment((byte) 4, (byte) 4);
        label.setTimeline(nameWidth, x);
        label.setEnabled(false);
        label.selectable = false;
        itemList.addItem(label);
    }

    /**
     * ready and busy stay set until update sees every item finished.
     */
    public final void redraw(boolean exit) {
        needsRedraw = true;
        ready = true;
        busy = true;
        if (exit) {
            selector.startTimeline(selector.getX(), selector.getY(), selector.getX(), -(selector.getHeight() << 1), 20, (byte) 1);
        }
        int item_cnt = itemList.size();
        // items slide out alternately to the left and right edges
        boolean item_sw = true;
        for (int n = 0; n < item_cnt; n++) {
            Widget t = itemList.getItem(n);
            // The selector, page and header do not take part in the alternating slide-out. Only
            // the selector moves, and only on exit.
            if (t != selector && t != pageSprite && t != header) {
                if (t instanceof ItemList) {
                    try {
                        ItemList nodeList = (ItemList) t;
                        int cnt = nodeList.getItemCount();
                        // Each row of a list slides out on its own, and the left/right alternation
                        // carries on across all items.
                        for (int cc = 0; cc < cnt; cc++) {
                            nodeList.placeItemAnchored(cc, item_sw ? 0 : screen.width, item_sw ? 2 : 1, 20, (byte) 1);
                            item_sw = item_sw == false;
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    t.advanceTimeline(item_sw ? 0 : screen.width, t.getY(), 20, (byte) 1);
                    item_sw = item_sw == false;
                }
            }
        }
    }
}
