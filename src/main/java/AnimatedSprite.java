/*
 * Plays frame animations from a sprite sheet cut into an equal grid of cells. setSprite loads the
 * sheet and its grid from the shared loader, and initFrameOrder gives a default order of every
 * cell. setSequence then sets a custom order, a play mode, a loop count and a tick delay. Each
 * update call steps frameIndex through frameOrder once the delay has passed, and draw maps
 * frameIndex through frameOrder to a cell that drawFrame cuts out with drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	private GameCanvasScreen engine;
	private Painter painter;
	public int frameCount;
	public byte columns;
	public byte rows;
	public byte frameIndex;
	/**
	 * Cell numbers in play order, stored as bytes and read back with & 255; null while no sheet is
	 * loaded.
	 */
	private byte[] frameOrder;
	private byte playMode;
	private byte loopCount;
	private byte playedCount;
	private boolean forward;
	private byte frameDelay;
	private long lastFrameTime;
	public int frameWidth;
	public int frameHeight;
	public int spriteId;
	public int paletteId;
	public Image image;

	public AnimatedSprite(GameCanvasScreen engine, int spriteId)
	{
		this.engine = engine;
		// engine is set first because reset calls setSequence, which reads engine.tick.
		reset();
		setSprite(spriteId, -1);
	}

	public AnimatedSprite(GameCanvasScreen engine, int spriteId, int paletteId)
	{
		this.engine = engine;
		reset();
		setSprite(spriteId, paletteId);
	}

	private void setSprite(int spriteId, int paletteId)
	{
		if (spriteId < 0)
		{
			return;
		}

		// The sheet is reloaded only when the id or palette changes or either is still unset;
		// after reset both are -1, so construction always loads.
		if (this.spriteId == -1 || this.spriteId != spriteId || this.paletteId == -1 || this.paletteId != paletteId)
		{
			image = engine.host.engine.getSpriteMask(spriteId, paletteId);
			columns = engine.host.engine.scaleX;
			rows = engine.host.engine.scaleY;
			// A 64-pixel-wide sheet with 4 columns gives 16-pixel cells.
			frameWidth = engine.host.engine.width / columns;
			frameHeight = engine.host.engine.height / rows;
			frameCount = columns * rows;
			this.spriteId = spriteId;
			this.paletteId = paletteId;

			// A palette of -1 is replaced by the sprite's own palette, so a later call passing -1
			// again sees a change and reloads.
			if (this.paletteId == -1)
			{
				this.paletteId = SpriteLoader.getSpritePaletteId(this.spriteId);
			}

			drawFrame(engine.width, 1, engine.height, 8, 0, 0);
		}

		initFrameOrder();
	}

	private boolean advanceFrame(boolean wrap)
	{
		if (frameOrder != null)
		{
			if (++ frameIndex >= frameOrder.length)
			{
				frameIndex = wrap ? (byte) 0 : (byte) (frameIndex - 1);
				return true;
			}
		}

		return false;
	}

	private boolean rewindFrame(boolean wrap)
	{
		if (frameOrder != null)
		{
			if (-- frameIndex < 0)
			{
				frameIndex = wrap ? (byte) (frameOrder.length - 1) : (byte) 0;
				return true;
			}
		}

		return false;
	}

	private void initFrameOrder()
	{
		if (frameCount > 0)
		{
			frameOrder = new byte[frameCount];

			for (int index = 0; index < frameCount; index++)
			{
				frameOrder[index] = (byte) index; // read back unsigned, so up to 256 frames
			}
		}
		else
		{
			frameOrder = null;
		}

		setSequence(null, (byte) 0, -1, 1);
	}

	/**
	 * frames is copied, so the caller may reuse its array. A null frames keeps the current order,
	 * or builds 0..frameCount-1 when there is none. times is cut to a byte, and -1 plays without
	 * end.
	 */
	public final void setSequence(byte[] frames, byte mode, int times, int delay)
	{
		if (frames != null)
		{
			frameOrder = new byte[frames.length];
			System.arraycopy(frames, 0, frameOrder, 0, frames.length);
		}
		else if (frameOrder == null && frameCount > 0)
		{
			frameOrder = new byte[frameCount];

			for (int index = 0; index < frameCount; index ++)
			{
				frameOrder[index] = (byte) index;
			}
		}

		playMode = mode;
		loopCount = (byte) times;
		frameDelay = (byte) delay;

		if (frameDelay < 0)
		{
			frameDelay = 0;
		}

		lastFrameTime = engine.tick;
		playedCount = 0;

		switch (playMode)
		{
			case 0:
				frameIndex = 0;
				break;

			case 1:
				if (frameOrder != null)
				{
					frameIndex = (byte) (frameOrder.length - 1);
				}

				break;

			case 2:
				frameIndex = 0;
				forward = true;
				break;
		}
	}

	public final boolean update()
	{
		// With a delay of 0 every call moves a frame; with 3, a frame moves once three ticks have
		// passed.
		if (engine.tick - lastFrameTime >= frameDelay)
		{
			lastFrameTime = engine.tick;

			if (loopCount == -1 || playedCount < loopCount)
			{
				boolean done;

				switch (playMode)
				{
					case 0: // forward
						// Only the final pass stops without wrapping. With loopCount 2 and four
						// frames, the first pass wraps to 0 and counts 1. The second pass stops on
						// frame 3 and counts 2, and the next due update returns true.
						done = playedCount == loopCount - 1 ? advanceFrame(false) : advanceFrame(true);
						break;

					case 1: // reverse
						done = playedCount == loopCount - 1 ? rewindFrame(false) : rewindFrame(true);
						break;

					// Mode 2 moves forward while forward is true. Only the end of the backward
					// leg is counted, so one count is a full there-and-back.
					case 2: // alternate
						if (forward)
						{
							if (done = advanceFrame(false))
							{
								forward = false;
							}

							return false;
						}
						else if (done = rewindFrame(false))
						{
							forward = true;
						}

						break;

					default:
						return false;
				}

				if (done)
				{
					playedCount ++;
				}

				return false;
			}

			// true means every loop has played, and it is returned on each later due call until
			// setSequence runs again.
			return true;
		}

		return false;
	}

	public final void drawFrame(int x, int hanchor, int y, int vanchor, int frameIndex, int transform)
	{
		this.painter = engine.renderer;

		if (this.painter == null || this.painter.graphics == null)
		{
			return;
		}

		int left = Painter.alignX(x, hanchor, frameWidth);
		int top = Painter.alignY(y, vanchor, frameHeight);

		// Map the game's transform codes to the drawRegion transform values.
		switch (transform)
		{
			case 1:
				transform = 2;
				break;
			case 10:
				transform = 2;
				break;

			case 2:
				transform = 1;
				break;
			case 9:
				transform = 1;
				break;

			case 4:
				transform = 6;
				break;
			case 19:
				transform = 6;
				break;

			case 5:
				transform = 7;
				break;
			case 18:
				transform = 7;
				break;

			case 6:
				transform = 4;
				break;
			case 17:
				transform = 4;
				break;

			case 7:
				transform = 5;
				break;
			case 16:
				transform = 5;
				break;

			case 8:
				transform = 3;
				break;

			case 11:
				transform = 0;
				break;
		}

		if (this.painter != null && this.painter.graphics != null)
		{
			// Cells are counted row by row: with 4 columns, cell 6 is column 2 of row 1, so its
			// source x is 2 * frameWidth and its source y is frameHeight.
			this.painter.graphics.drawRegion(image, frameIndex % columns * frameWidth, frameIndex / columns * frameHeight, frameWidth, frameHeight, transform, left, top, Graphics.TOP | Graphics.LEFT);
		}

		this.painter.applyClip();
	}

	public final void drawMappedFrame(int x, int hanchor, int y, int vanchor, int frameIndex, int transform)
	{
		if (frameOrder != null)
		{
			// frameIndex here is a position in frameOrder, turned into a cell number that the
			// range check then bounds to the grid.
			frameIndex = frameOrder[frameIndex] & 255;
		}

		if (frameIndex >= 0 && frameIndex < frameCount)
		{
			drawFrame(x, hanchor, y, vanchor, frameIndex, transform);
		}
	}

	public final void draw(int x, int hanchor, int y, int vanchor, int transform)
	{
		drawMappedFrame(x, hanchor, y, vanchor, frameIndex, transform);
	}

	public final void reset()
	{
		frameCount = 0;
		columns = rows = frameIndex = 0;
		frameWidth = frameHeight = 0;
		// frameOrder is cleared before setSequence, so with frameCount 0 no default order is
		// built.
		frameOrder = null;
		setSequence(null, (byte) 0, -1, 1);
		spriteId = paletteId = -1;
		image = null;
	}
}
