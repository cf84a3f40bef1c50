import javax.microedition.lcdui.Image;

public final class ImageSprite extends Widget
{
	public Image image2;
	public int x2;
	public int y2;

	public ImageSprite(GameCanvasScreen gamecanvasscreen, int i, int j)
	{
		super(gamecanvasscreen);
		initImage(i, j);
	}

	/**
	 * Both constructor arguments are kept and also used to look up the image from the engine
	 * palette.
	 */
	private void initImage(int i, int j)
	{
		x2 = i;
		y2 = j;
		image2 = canvas.host.engine.getPaletteImage(x2, y2);
	}

	public final int getHeight()
	{
		return Painter.imageHeight(image2) + x + y;
	}

	public final int getWidth()
	{
		return Painter.imageWidth(image2) + boundsWidth + boundsHeight;
	}

	public final void paint()
	{
		canvas.renderer.drawImageAnchored(image2, getFrameIndex(), hAlign, getFrameTotal(), vAlign);
	}

	public final void paintContent(int i, byte byte0, int j, byte byte1)
	{
		canvas.renderer.drawImageAnchored(image2, i, byte0, j + x, byte1);
	}

	/**
	 * Drops the image and hides the widget after the base reset.
	 */
	public final void reset()
	{
		super.reset();
		image2 = null;
		visible = false;
	}
}
