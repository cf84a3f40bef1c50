/*
 * Widget that draws one image, fetched from the engine by sprite id and palette id, and sizes
 * itself as that image plus its insets.
 */
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Widget
{
	public Image spriteImage;
	public int spriteId;
	public int paletteId;

	public ImageSprite(GameCanvasScreen canvas, int spriteId, int paletteId)
	{
		super(canvas);
		initImage(spriteId, paletteId);
	}

	private void initImage(int spriteId, int paletteId)
	{
		this.spriteId = spriteId;
		this.paletteId = paletteId;
		// getWidth and getHeight take their size from this palette image.
		spriteImage = canvas.host.engine.getPaletteImage(spriteId, paletteId);
	}

	public final int getHeight()
	{
		return Painter.imageHeight(spriteImage) + topInset + bottomInset;
	}

	public final int getWidth()
	{
		return Painter.imageWidth(spriteImage) + leftInset + rightInset;
	}

	public final void paint()
	{
		canvas.renderer.drawImageAnchored(spriteImage, getX(), hAlign, getY(), vAlign);
	}

	/**
	 * Draws at the caller's position instead of the widget's own, adding only the top inset.
	 */
	public final void paintContent(int x, byte hAlign, int y, byte vAlign)
	{
		canvas.renderer.drawImageAnchored(spriteImage, x, hAlign, y + topInset, vAlign);
	}

	public final void reset()
	{
		super.reset();
		spriteImage = null;
		selectable = false;
	}
}
