import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet shell that wires together the main gameplay canvas, the asset
 * loader, and localized text resources. It is responsible for boot-strapping
 * subsystems and tearing them down during shutdown.
 */
public class MainMidlet extends MIDlet {
    /**
     * Created once by startApp and cleared by shutdown.
     */
    public GameCanvasScreen canvas;
    public SpriteLoader engine;
    public TextLayout textSource;

    /**
     * Initializes subsystems on first activation and brings the game canvas
     * to the foreground whenever the application becomes visible to the player.
     */
    public void startApp() {
        // These guards keep a resume after pauseApp from rebuilding the loader or the canvas. The
        // loader is created first.
        if (engine == null) {
            engine = new SpriteLoader(this);
        }

        if (canvas == null) {
            canvas = new GameCanvasScreen(this);
            canvas.setFullScreen(true);
            // The initialize hook runs only once, when the canvas is first created.
            initialize();
        }

        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    /**
     * Hook for subclasses, called once right after the canvas is created.
     */
    public void initialize() {}

    /**
     * Forwards the pause to the canvas.
     */
    public void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Responds to the MIDlet being destroyed. Does nothing by default.
     *
     * @param unconditional indicates whether the container requires immediate
     *     release of all external resources (ignored for now).
     */
    public void destroyApp(boolean unconditional) {}

    /** Stops the canvas, resets helpers, and requests the platform to exit. */
    public final void shutdown() {
        canvas.stopSounds();
        canvas.dismissOverlay();
        canvas = null;
        engine.reset();
        engine = null;
        // setTextSource must have been called before shutdown, because the text source is cleared here
        // without a null check.
        textSource.clear();
        textSource = null;
        // The canvas loop is stopped before the references are dropped. notifyDestroyed comes
        // last, as the MIDlet contract requires.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Supplies the localized text bundle and propagates it to the canvas.
     *
     * @param textSource text source that provides strings.
     */
    public final void setTextSource(TextLayout textSource) {
        this.textSource = textSource;
        // If no canvas exists yet, the source is only stored; a canvas created later does not
        // receive it here.
        if (canvas != null) {
            canvas.labelSource = this.textSource;
        }
    }

    /**
     * Convenience accessor that forwards to the MIDlet's application
     * descriptor properties.
     *
     * @param name property key to retrieve.
     * @return raw property value or {@code null} if it does not exist.
     */
    public final String getProperty(String name) {
        return getAppProperty(name);
    }
}
