/*
 * Holds two kinds of fonts, chosen by the sign of a font id. Positive ids name device fonts at
 * slot id-1, and negative ids name image fonts at slot -(id+1), so -1 is slot 0 and -2 is slot 1.
 * Id 0 selects neither. loadGlyphTables fills both kinds from one loaded block, and the width,
 * height and draw methods branch on the sign. An image font glyph is drawn by clipping to its box
 * and painting the whole image shifted so that the glyph lands there.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private GameCanvasScreen engine;
	private Font[] fonts;
	private int[] fontColors;
	private Image[] glyphImages;
	/**
	 * Per image font and character code, these give the glyph's source position and advance width;
	 * character codes must be below 256.
	 */
	private int[][] glyphOffsetX;
	private int[][] glyphOffsetY;
	private int[][] glyphAdvance;
	private int[] lineHeights;
	private int[] imageSpacing;
	private byte[] spriteIds;
	private byte[] imageIds;

	public BitmapFont(GameCanvasScreen engine, boolean postLoading)
	{
		this.engine = engine;
		reset();
		if (postLoading)
		{
			loadGlyphTables();
		}
	}

	private void loadGlyphTables()
	{
		SpriteLoader loader;
		byte[] data;
		byte fontCount;

		// Byte 0 counts device fonts and byte 1 counts image fonts. Records follow, tagged 0 for a
		// device font and 15 for an image font, and other bytes are passed over.
		if ((fontCount = (data = (loader = engine.host.engine).loadBlock(16))[0]) > 0)
		{
			initFonts(fontCount);
		}

		int fontIndex = 0;
		int imageIndex = 0;
		glyphImages = new Image[data[1]];
		glyphOffsetX = new int[data[1]][256];
		glyphOffsetY = new int[data[1]][256];
		glyphAdvance = new int[data[1]][256];
		lineHeights = new int[data[1]];
		imageSpacing = new int[data[1]];
		spriteIds = new byte[data[1]];
		imageIds = new byte[data[1]];

		int spare = 0;
		int spare1 = 0;
		int spare2 = 0;

		for (int i = 2; i < data.length; i++)
		{
			if (data[i] == 0)
			{
				byte face = data[++i];
				byte style = data[++i];
				byte size = data[++i];
				spare = data[++i] & 255;
				// The colour is four little-endian bytes. The masks drop sign extension, so bytes
				// 0x01, 0x02, 0, 0 give 513.
				spare1 = spare | (data[++i] << 8 & 65280);
				spare2 = spare1 | (data[++i] << 16 & 16711680);
				spare2 |= data[++i] << 24 & -16777216;
				// setFont ignores id 0 and stores id n at slot n-1, so the ids start at 1.
				setFont(++fontIndex, face, style, size, spare2);
			}
			else if (data[i] == 15)
			{
				// A zero after the tag marks a font cut from a sprite grid; any other value is
				// followed by the image id.
				if ((data[++i] & 255) == 0)
				{
					spriteIds[imageIndex] = data[++i];
					imageIds[imageIndex] = -1;
					glyphImages[imageIndex] = loader.getSpriteImage(spriteIds[imageIndex], -1);
					spare = loader.width;
					spare1 = loader.height;
					spare2 = loader.scaleX;
					// In this branch the line height is the cell height.
					lineHeights[imageIndex] = spare1;

					for (int j = 0; j < 256 && i + 1 < data.length; j++)
					{
						// Each byte names the grid cell for the next character code. With 8
						// columns and 10 by 12 cells, cell 19 gives x 30 and y 24.
						int cell = data[++i] & 255;
						glyphOffsetX[imageIndex][j] = cell % spare2 * spare;
						glyphOffsetY[imageIndex][j] = cell / spare2 * spare1;
						glyphAdvance[imageIndex][j] = spare;
					}
				}
				else
				{
					imageIds[imageIndex] = data[++i];
					spriteIds[imageIndex] = -1;
					glyphImages[imageIndex] = loader.getPaletteImage(imageIds[imageIndex], -1);
					lineHeights[imageIndex] = data[++i] & 255;
					imageSpacing[imageIndex] = data[++i] & 255;

					// Each glyph takes six bytes: 16-bit little-endian x, y and advance. The loop
					// stops early where fewer than six bytes are left.
					for (int j = 0; j < 256 && i + 6 < data.length; j++)
					{
						glyphOffsetX[imageIndex][j] = data[++i] & 255 | (data[++i] & 255) << 8;
						glyphOffsetY[imageIndex][j] = data[++i] & 255 | (data[++i] & 255) << 8;
						glyphAdvance[imageIndex][j] = data[++i] & 255 | (data[++i] & 255) << 8;
					}
				}
				imageIndex++;
			}
		}
	}

	public final void drawImages()
	{
		if (glyphImages != null)
		{
			Painter painter = engine.renderer;

			for (int i = 0; i < glyphImages.length; i++)
			{
				painter.drawImageAnchored(glyphImages[i], engine.width, (byte) 1, 0, (byte) 8);
			}
		}
	}

	private void initFonts(int count)
	{
		fonts = new Font[count + 1];
		fontColors = new int[count + 1];
	}

	private void setFont(int fontId, int face, int style, int size, int color)
	{
		if (fontId > 0)
		{
			fonts[fontId - 1] = Font.getFont(face, style, size);
			fontColors[fontId - 1] = color;
		}
	}

	public final int getLineHeight(int fontId)
	{
		if (fontId > 0)
		{
			// A device font's line height is its baseline position plus two pixels.
			return fonts[fontId - 1].getBaselinePosition() + 2;
		}
		else if (fontId < 0)
		{
			return lineHeights[(fontId + 1) * -1];
		}

		return 0;
	}

	public final int stringWidth(int fontId, String text)
	{
		if (fontId > 0)
		{
			return fonts[fontId - 1].stringWidth(text);
		}
		else if (fontId < 0) // Bitmap sprite font.
		{
			// Every glyph of a grid font advances by the cell width, so the width is the length
			// times the advance of code 0. imageSpacing is never set for these fonts and stays 0.
			if (spriteIds[(fontId + 1) * -1] >= 0)
			{
				return text.length() * glyphAdvance[(fontId + 1) * -1][0];
			}

			int width = 0;

			for (int i = 0; i < text.length(); i++)
			{
				// Other image fonts sum each glyph's own advance plus the spacing.
				width += charWidth(fontId, text.charAt(i));
			}

			return width;
		}

		return 0;
	}

	public final int maxStringWidth(int fontId, String[] strings)
	{
		int maxWidth = 0;

		for (int i = 0; i < strings.length; i++)
		{
			int w;

			if ((w = stringWidth(fontId, strings[i])) > maxWidth)
			{
				maxWidth = w;
			}
		}

		return maxWidth;
	}

	public final int charWidth(int fontId, char ch)
	{
		if (fontId > 0)
		{
			return fonts[fontId - 1].stringWidth(String.valueOf(ch));
		}
		else if (fontId < 0)
		{
			int index = (fontId + 1) * -1;
			return glyphAdvance[index][ch] + imageSpacing[index];
		}

		// Id 0 counts every character as 8 pixels wide.
		return 8;
	}

	public final int charsWidth(int fontId, char[] chars)
	{
		int total = 0;

		for (int i = 0; i < chars.length; i++)
		{
			total += charWidth(fontId, chars[i]);
		}

		return total;
	}

	public final int drawChar(Painter painter, int fontId, char ch, int x, byte hanchor, int y, byte vanchor)
	{
		if (fontId < 0)
		{
			int index = (fontId + 1) * -1;
			int advance = glyphAdvance[index][ch];
			int glyphHeight = lineHeights[index];

			// A space draws nothing but still moves the pen.
			if (ch != ' ')
			{
				// The clip is narrowed to the glyph box, and the image is drawn offset so that the
				// glyph's source position falls on x, y. applyClip is then called.
				painter.intersectClip(x, y, advance, glyphHeight);
				painter.drawImageAnchored(glyphImages[index], x - glyphOffsetX[index][ch], hanchor, y - glyphOffsetY[index][ch], vanchor);
				painter.applyClip();
			}

			return advance + imageSpacing[index];
		}

		return 0;
	}

	public final Font getFont(int fontId)
	{
		if (fontId > 0)
		{
			return fonts[fontId - 1];
		}

		return null;
	}

	public final int getFontColor(int fontId)
	{
		if (fontId > 0)
		{
			return fontColors[fontId - 1];
		}

		return 0;
	}

	private void reset()
	{
		fonts = null;
		fontColors = null;
		glyphImages = null;
		glyphOffsetX = glyphOffsetY = glyphAdvance = null;
		lineHeights = null;
		spriteIds = null;
	}
}
