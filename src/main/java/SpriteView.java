/**
 * A sprite widget.
 */
public final class SpriteView extends Widget {
	/**
	 * reset sets this to null, and it also resets a sprite that was passed in through the second
	 * constructor.
	 */
	public AnimatedSprite sprite;
	
	/**
	 * Creates a widget with a new sprite.
	 */
	public SpriteView(GameCanvasScreen owner, int spriteId, int paletteId) {
		super(owner);
		createSprite(spriteId, paletteId);
	}

	public SpriteView(GameCanvasScreen owner, AnimatedSprite sprite) {
		super(owner);
		this.sprite = sprite;	
	}
	
	private void createSprite(int spriteId, int paletteId) {
		sprite = new AnimatedSprite(canvas, spriteId, paletteId);
	}

	/**
	 * Sets the sprite's frame index programmatically.
	 * 
	 * @param frameIndex New frame index.
	 */
	public final void setFrame(byte frameIndex) {
		sprite.frameIndex = frameIndex;
	}
	
	/**
	 * The size follows the current frame size plus the insets.
	 */
	public final int getHeight() { return sprite.frameHeight + topInset + bottomInset; }
	public final int getWidth()  { return sprite.frameWidth + leftInset + rightInset; }

	public final void paint() {
		sprite.draw(getX(), hAlign, getY(), vAlign, 0);
	}

	/**
	 * Paints this panel object default contents.
	 */
	public final void paintContent(int x, byte hAnchor, int y, byte vAnchor) {
		// Only the top inset shifts the drawing; x is used as given.
		sprite.draw(x, hAnchor, y + topInset, vAnchor, 0);
	}

	public final boolean update() {
		// The listener gets change 1 only when the base update reports a change, the widget is
		// enabled, a listener is set and touch is supported.
		boolean updated = super.update();
		
		if (updated) {
			if (enabled && this.listener != null) {
				getWidth();
				getHeight();

				if (GameCanvasScreen.checkTouchSupport()) {
					this.listener.notifyChange(this, (byte) 1);
				}
			}
		}
		
		return updated;
	}
	
	public final void reset() {
		super.reset();
		
		if (sprite != null) {
			sprite.reset();
			sprite = null;
		}

		selectable = false;
	}
}
