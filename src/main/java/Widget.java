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
    public int x;
    public int y;
    public int boundsWidth;
    public int boundsHeight;
    public boolean enabled;
    public boolean visible;
    public byte spacing;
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
     * Assigns the layout bounds.
     *
     * @param x left edge in pixels.
     * @param y top edge in pixels.
     * @param width assigned width in pixels.
     * @param height assigned height in pixels.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        boundsWidth = width;
        boundsHeight = height;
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
    public final int getFrameIndex() {
        // Despite its name, this returns the tween's current x coordinate, which paint uses as the
        // horizontal anchor.
        return position.getX();
    }

    /**
     * Convenience proxy to the Y component of the current tween state.
     *
     * @return interpolated Y value.
     */
    public final int getFrameTotal() {
        // Despite its name, this returns the tween's current y coordinate.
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
        // The defaults are hAlign 1, vAlign 8 and spacing 4. The listener is dropped, so it must
        // be registered again after a reset.
        position = new Tween(0, 0);
        hAlign = 1;
        vAlign = 8;
        x = 0;
        y = 0;
        boundsWidth = 0;
        boundsHeight = 0;
        enabled = true;
        visible = true;
        listener = null;
        spacing = 4;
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
