import javax.microedition.lcdui.Image;

/**
 * Base class for on-screen controls. Widgets track alignment, bounds, focus
 * state, and can interpolate their position through a tween.
 */
public abstract class Widget {
    public GameCanvasScreen canvas;
    public ChangeListener listener;
    private Tween position;
    public byte hAlign;
    public byte vAlign;
    public int topInset;
    public int bottomInset;
    public int leftInset;
    public int rightInset;
    public boolean enabled;
    public boolean selectable;
    public byte justify;
    public Image image;

    /**
     * Creates a widget tied to the provided canvas and initializes defaults.
     *
     * @param canvas parent canvas responsible for rendering and input routing.
     */
    public Widget(GameCanvasScreen canvas) {
        this.canvas = canvas;
        // Runs before any subclass constructor body, so overrides of reset see subclass fields
        // that are not yet initialized.
        reset();
    }

    /**
     * Starts a timed transition from one point to another.
     *
     * @param fromX starting horizontal offset.
     * @param fromY starting vertical offset.
     * @param toX target horizontal offset.
     * @param toY target vertical offset.
     * @param duration animation length.
     * @param easing easing mode identifier understood by {@link Tween}.
     */
    public final void startTimeline(int fromX, int fromY, int toX, int toY, int duration, byte easing) {
        position = new Tween(fromX, fromY, toX, toY, duration);
        position.setMode(easing);
    }

    /**
     * Advances the active timeline towards a new target.
     *
     * @param toX new target X.
     * @param toY new target Y.
     * @param duration interpolation duration.
     * @param easing easing mode identifier.
     */
    public final void advanceTimeline(int toX, int toY, int duration, byte easing) {
        if (position != null) {
            position.moveTo(toX, toY, duration);
            position.setMode(easing);
        }
    }

    /**
     * Sets the timeline endpoint without any interpolation context.
     *
     * @param toX target X coordinate.
     * @param toY target Y coordinate.
     */
    public final void setTimeline(int toX, int toY) {
        position = new Tween(toX, toY);
    }

    /**
     * Concrete widgets must return their layout height for alignment math.
     *
     * @return widget height in pixels.
     */
    public abstract int getHeight();

    /**
     * Concrete widgets return the full width reserved for layout.
     *
     * @return widget width in pixels.
     */
    public abstract int getWidth();

    /**
     * Assigns the insets around the content.
     *
     * @param top space above the content in pixels.
     * @param bottom space below the content in pixels.
     * @param left space on one side of the content in pixels.
     * @param right space on the other side of the content in pixels.
     */
    public void setInsets(int top, int bottom, int left, int right) {
        this.topInset = top;
        this.bottomInset = bottom;
        leftInset = left;
        rightInset = right;
    }

    /**
     * Specifies alignment anchors that influence how computed coordinates are
     * interpreted during painting.
     *
     * @param horizontal horizontal alignment constant.
     * @param vertical vertical alignment constant.
     */
    public final void setAlignment(byte horizontal, byte vertical) {
        hAlign = horizontal;
        vAlign = vertical;
    }

    /**
     * Toggles interaction for the widget and notifies the listener when
     * newly enabled.
     *
     * @param enabled true to enable the widget.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The listener hears only enabling, with code 2; disabling is silent.
        if (this.enabled && listener != null) {
            listener.notifyChange(this, (byte) 2);
        }
    }

    /**
     * Registers a listener so widgets can bubble up state changes to the
     * owning screen.
     *
     * @param listener callback receiving widget events.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Loads a palette-mapped image from the global sprite loader.
     *
     * @param spriteId sprite identifier.
     * @param paletteId palette identifier.
     */
    public final void loadImage(int spriteId, int paletteId) {
        image = canvas.host.engine.getPaletteImage(spriteId, paletteId);
    }

    /**
     * Reports the disabled/enabled state.
     *
     * @return true when the widget is enabled.
     */
    public final boolean isActive() {
        return enabled;
    }

    /**
     * Convenience proxy to the X component of the current tween state.
     *
     * @return interpolated X value.
     */
    public final int getX() {
        // Paint uses the tween's current x coordinate as the horizontal anchor.
        return position.getX();
    }

    /**
     * Convenience proxy to the Y component of the current tween state.
     *
     * @return interpolated Y value.
     */
    public final int getY() {
        return position.getY();
    }

    /**
     * Default update implementation simply steps the underlying tween.
     *
     * @return the result of the tween update.
     */
    public boolean update() {
        // RichTextBox acts on input only when this returns true.
        return position.update();
    }

    /** Default painting method intentionally left empty for subclasses. */
    public void paint() {}

    /**
     * Paints the widget content using the computed alignment parameters. Each
     * widget implementation must override this method.
     *
     * @param x horizontal alignment anchor.
     * @param hAlign horizontal alignment flag.
     * @param y vertical alignment anchor.
     * @param vAlign vertical alignment flag.
     */
    public abstract void paintContent(int x, byte hAlign, int y, byte vAlign);

    /** Restores the default position, alignment, bounds, and state. */
    public void reset() {
        // The defaults are hAlign 1, vAlign 8 and justify 4. The listener is dropped, so it must
        // be registered again after a reset.
        position = new Tween(0, 0);
        hAlign = 1;
        vAlign = 8;
        topInset = 0;
        bottomInset = 0;
        leftInset = 0;
        rightInset = 0;
        enabled = true;
        selectable = true;
        listener = null;
        justify = 4;
    }

    /**
     * Returns the width that should be considered part of the widget's visible
     * content. Defaults to {@link #getWidth()} but can be overridden.
     *
     * @return logical width of the widget.
     */
    public int getContentWidth() {
        return getWidth();
    }
}
