/**
 * A sprite widget.
 */
public final class SpriteView extends Widget {
	public AnimatedSprite sprite;
	
	/**
	 * Creates a widget with a new sprite.
	 */
	public SpriteView(GameCanvasScreen owner, int width, int height) {
		super(owner);
		createSprite(width, height);
	}

	/**
	 * Uses the given sprite as is; reset() will reset it and drop the reference.
	 */
	public SpriteView(GameCanvasScreen owner, AnimatedSprite ss) {
		super(owner);
		this.sprite = ss;	
	}
	
	private void createSprite(int width, int height) {
		sprite = new AnimatedSprite(canvas, width, height);
	}

	/**
	 * Sets the sprite's frame index programmatically.
	 * 
	 * @param frameIndex New frame index.
	 */
	public final void setFrame(byte frameIndex) {
		sprite.frameIndex = frameIndex;
	}
	
	public final int getHeight() { return sprite.frameHeight + x + y; }
	public final int getWidth()  { return sprite.frameWidth + boundsWidth + boundsHeight; }

	public final void paint() {
		sprite.draw(getFrameIndex(), hAlign, getFrameTotal(), vAlign, 0);
	}

	/**
	 * Paints this panel object default contents.
	 */
	public final void paintContent(int hPaint, byte hAnchor, int vPaint, byte vAnchor) {
		sprite.draw(hPaint, hAnchor, vPaint + x, vAnchor, 0);
	}

	public final boolean update() {
		boolean finishedSound = super.update();
		
		if (finishedSound) {
			// The listener gets change code 1 only when super.update() returns true, the widget is
			// enabled, a listener is set and touch is supported.
			if (enabled && this.listener != null) {
				getWidth();
				getHeight();

				if (GameCanvasScreen.checkTouchSupport()) {
					this.listener.notifyChange(this, (byte) 1);
				}
			}
		}
		
		return finishedSound;
	}
	
	public final void reset() {
		super.reset();
		
		if (sprite != null) {
			sprite.reset();
			// After reset the sprite is null, so setFrame and paint need a sprite assigned first.
			sprite = null;
		}

		visible = false;
	}
}
