/*
 * Runs a three-phase splash, stepped once per frame by advance and drawn by paint. In phase 0 the
 * title moves along a tween, in phase 1 the intro sprite plays, and in phase 2 the end image shows
 * until a timeout, a key or touch support ends it. init builds the images, tween and sprite, so it
 * must run before advance or paint; release drops them and the canvas.
 */
import javax.microedition.lcdui.Image;

/**
 * Splash screen: slides the title in, plays the intro animation and then waits for a key.
 */
public final class SplashScreen {
	private GameCanvasScreen game;
	private MainMidlet host;
	
	private Image titleImage, startImage, endImage, backgroundImage;

	private AnimatedSprite intro;
	private Tween titleTween;

	private byte phase;
	private long phaseStartTime;
	private boolean done;
	
	private int leftLabelId;
	
	public SplashScreen(MainMidlet midlet, int leftLabelId) {
		host = midlet;
		game = host.canvas;
		
		this.leftLabelId = leftLabelId;
	}
	
	public final void init() {
		backgroundImage = host.engine.getImage(0);
		endImage  = host.engine.getImage(1);
		// The x stays at the screen centre while y ends at the bottom of the title area, for
		// example 320/6 + 40 = 93 for a 320-pixel screen and a 40-pixel background.
		titleTween = new Tween(game.width >> 1, -1988, game.width >> 1, game.height / 6 +  Painter.imageHeight(backgroundImage), 40);
		titleTween.setMode((byte) 2);
		
		titleImage = host.engine.getImage(3);
		startImage  = host.engine.getImage(2);
		
		intro = new AnimatedSprite(game, 0);
		intro.setSequence(new byte[] { 0, 1 }, (byte)0, 1, 1);
		
		done = false;
		// Clears the flag and restarts at phase 0.
		phaseStartTime = phase = 0;
	}
	
	public final boolean advance() {
		switch (phase)
		{
		case 0:
			if (titleTween.update()) { phase = 1; }
			break;
			
		case 1:
			if (intro.update()) {
				// start...
				phase = 2;
				// The 60-tick timeout in phase 2 is counted from this tick.
				phaseStartTime = game.tick;
				game.updateLabel( 4096, this.leftLabelId );
			}
			break;
			
		// On a touch-supported device the condition holds at once, so phase 2 ends on its first
		// frame.
		case 2:
			// timed out or pressed fire..
			if (game.tick - phaseStartTime >= 60 || game.consumeKey( '\u0010', false ) || game.consumeKey( '\u1000', false ) || game.isTouchSupported()) {
				done = true;
			}
			break;
			
		default:
			// do nothing...
			break;
		}

		return done;
	}
	
	/**
	 * Paints the splash into the screen.
	 */
	public final void paint() {
		Painter painter = game.renderer;
		
		// draw screen contents
		int xoff = 0, yoff = 0;

		// clear the screen.
		painter.fillBounds(0);
		
		// limit drawing to the title area.
		painter.setBounds(0, 0, game.width, game.height / 6 +  Painter.imageHeight(backgroundImage));

		// move gfx to center of actual x and y rectangles.
		xoff = game.width >> 1;
		yoff = game.height / 6;
		
		painter.drawImageAnchored(backgroundImage, xoff, (byte)4, yoff, (byte)8);
		painter.drawImageAnchored(titleImage, titleTween.getX(), (byte)4, titleTween.getY(), (byte)16);
		
		switch (phase)
		{
		case 0:
			// The box is only drawn while the title slides in; it spans the start image width and
			// twice the title height.
			painter.drawRect(titleTween.getX(), (byte)4, titleTween.getY(), (byte)8, Painter.imageWidth(startImage), Painter.imageHeight(titleImage) << 1, 0xFFFFFF, true, 0);
			
			painter.drawImageAnchored(startImage, titleTween.getX(), (byte)4, titleTween.getY() + (Painter.imageHeight(titleImage) << 1), (byte)8);
			break;
			
		case 1:
			painter.resetClip();
			
			intro.draw(titleTween.getX(), 4, game.height / 6 +  Painter.imageHeight(backgroundImage) + (Painter.imageHeight(endImage) >> 1), 4, 0);
			break;
		
		case 2:
			painter.resetClip();
			
			painter.drawImageAnchored(endImage, titleTween.getX(), (byte)4, game.height / 6 +  Painter.imageHeight(backgroundImage), (byte)8);
			break;
		}
	}
	
	public final void release() {
		game = null;
		
		titleTween = null;
		
		backgroundImage = endImage = titleImage = startImage = null;
		intro.reset();
		intro = null;
	}
	
}
