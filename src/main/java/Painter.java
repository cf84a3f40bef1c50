/*
 * Wraps the host canvas's MIDP Graphics for drawing. It keeps a stored bounds rectangle in the
 * clip fields: setBounds records one and narrows the live Graphics clip to it, and resetClip
 * returns it to the full host size. paint(g) attaches the Graphics for the frame and must come
 * before any draw call. The draw methods turn an anchor point and anchor bits into a top-left
 * corner, draw a padded fill box and a border box, then draw text. Positive font ids use the
 * Graphics font; other ids go to drawGlyphs, which draws only for negative ids.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

	/**
	 * Hold the bounds last given to setBounds or resetClip. intersectClip trims against them and
	 * applyClip restores them, so they can differ from the live Graphics clip.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	public Graphics graphics;
	/**
	 * Keeps the Graphics from the latest paint call; drawing goes through graphics, which attach
	 * sets from it.
	 */
	private Graphics currentGraphics;

	public BitmapFont textStyle;

	private int borderColor;
	private int borderStyle;
	public int fillColor;

	/**
	 * Stays true from construction until the first paint, so textStyle.drawImages runs exactly
	 * once.
	 */
	private boolean needsInit;

	/**
	 * Held as a byte, so setPadding wraps values outside -128..127.
	 */
	private byte padding;

	private GameCanvasScreen host;

	public Painter(MainMidlet midlet, GameCanvasScreen host) {
		this.host = host;
		// Set initial clip with the given width and height.
		setBounds(0, 0, this.host.width, this.host.height);
		// No Graphics is attached yet, so this only records the full host size and applyClip does
		// nothing.
		resetClip();

		initTextStyle();

		needsInit = true;
		reset();
	}

	private void initTextStyle() {
		if (textStyle == null) {
			textStyle = new BitmapFont(host, true);
		}
	}

	/**
	 * setBounds first narrows the incoming Graphics clip to the full area, then resetClip sets the
	 * clip fields and the Graphics clip back to the whole host size.
	 */
	private void attach(Graphics graphics, int width, int height) {
		this.graphics = graphics;

		setBounds(0, 0, width, height);
		resetClip();
	}

	/**
	 * The draw methods dereference graphics without a null check, so this has to run each frame
	 * before them.
	 */
	public final void paint(Graphics g) {
		currentGraphics = g;
		if (needsInit) {
			needsInit = false;
			textStyle.drawImages();
		}
		attach(currentGraphics, host.width, host.height);
	}

	/**
	 * Trims one edge at a time against the clip fields. With clip 0,0,100,100, a rectangle at
	 * x=-10 with width 50 becomes x=0, width 40, and one at x=80 with width 50 becomes width 20.
	 */
	public final void intersectClip(int x, int y, int width, int height) {
		if (x < clipX) {
			width -= clipX - x;
			x = clipX;
		}

		if (x + width > (clipX + clipWidth)) {
			width -= (x + width) - (clipX + clipWidth);
		}

		if (y < clipY) {
			height -= clipY - y;
			y = clipY;
		}

		if (y + height > (clipY + clipHeight)) {
			height -= (y + height) - (clipY + clipHeight);
		}

		graphics.setClip(x, y, width, height);
	}

	/**
	 * Does nothing until paint has attached a Graphics.
	 */
	public final void applyClip() {
		if (graphics != null) {
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final void resetClip() {
		clipX = 0;
		clipY = 0;
		clipWidth = host.width;
		clipHeight = host.height;

		applyClip();
	}

	/**
	 * Intersects the current Graphics clip with the new bounds, so repeated calls can only shrink
	 * the drawable area until resetClip.
	 */
	public final void setBounds(final int x, final int y, final int width, final int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;

		if (graphics != null) {
			intersectClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		}
	}

	// Horizontal anchors: 2 = right, 4 = centre; vertical anchors: 16 = bottom, 4 = centre.
	public final void drawImageAnchored(Image image, int xc, byte ha, int yc, byte va) {
		int x = xc;
		int y = yc;
		final int iw = image.getWidth();
		final int ih = image.getHeight();

		// These are bit tests, so a value with both 2 and 4 set acts as right. alignX and alignY,
		// by contrast, match exact values.
		if ((ha & 2) == 2) {
			x -= iw;
		} else if ((ha & 4) == 4) {
			x -= (iw >> 1);
		}

		if ((va & 0x10) == 0x10) {
			y -= ih;
		} else if ((va & 4) == 4) {
			y -= (ih >> 1);
		}

		if (graphics != null) {
			graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static int imageWidth(Image image) {
		return image.getWidth();
	}

	public static int imageHeight(Image image) {
		return image.getHeight();
	}

	/**
	 * Each character is drawn left/top anchored at x2, and x2 then advances by the value
	 * BitmapFont.drawChar returns.
	 */
	private void drawGlyphs(final String value, final int fontId, final int x, final int y) {
		if (fontId < 0) {
			int x2 = x;
			for (int i = 0; i < value.length(); i++) {
				if ((value.charAt(i) & 0xFF) < 256) {
					x2 += textStyle.drawChar(this, fontId, value.charAt(i), x2, (byte) 1, y, (byte) 8);
				}
			}
		}
	}

	/**
	 * The box is the text size plus twice the padding, and the text sits one padding inside its
	 * corner. With x=100, ax=4, width 40 and padding 3, the box is 46 wide from x=77 and the text
	 * starts at 80.
	 */
	public final void drawText(final String str, final int fontId, final int x, final byte ax, final int y, final byte ay) {
		if (str == null) {
			return;
		}

		final int cy = graphics.getClipY();
		final int ch = graphics.getClipHeight();
		int textWidth = textStyle.stringWidth(fontId, str);
		int textHeight = textStyle.getLineHeight(fontId);

		this.drawRect(x, ax, y, ay, textWidth + (padding << 1), textHeight + (padding << 1), this.fillColor, true, 0);
		this.drawRect(x, ax, y, ay, textWidth + (padding << 1), textHeight + (padding << 1), this.borderColor, false, this.borderStyle);

		if (fontId > 0) {
			graphics.setFont(textStyle.getFont(fontId));
		}

		int xa = x;
		int ya = y;

		if ((ax & 2) == 2) {
			xa = x - textWidth - (padding << 1);
		} else if ((ax & 4) == 4) {
			xa = x - (textWidth >> 1) - padding;
		}

		if ((ay & 0x10) == 0x10) {
			ya = y - textHeight - (padding << 1);
		} else if ((ay & 4) == 4) {
			ya = y - (textHeight >> 1) - padding;
		}

		if (fontId > 0) {
			graphics.setColor(textStyle.getFontColor(fontId));
		}

		// Culls vertically. Text is skipped when its row lies wholly above or below the Graphics
		// clip read at the start.
		if (ya + padding + textHeight > cy && ya + padding < cy + ch) {
			if (fontId > 0) {
				graphics.drawString(str, xa+padding, ya+padding, Graphics.LEFT | Graphics.TOP);
			} else {
				this.drawGlyphs(str, fontId, xa+padding, ya+padding);
			}
		}
	}

	/**
	 * Uses the same box and anchor steps as drawText for a single character, but without the
	 * vertical culling.
	 */
	public final void drawChar(final char ch, final int fontId, final int x, final byte ax, final int y, final byte ay) {
		int charWidth = textStyle.charWidth(fontId, ch);
		int textHeight = textStyle.getLineHeight(fontId);

		this.drawRect(x, ax, y, ay, charWidth + (padding << 1), textHeight + (padding << 1), this.fillColor, true, 0);
		this.drawRect(x, ax, y, ay, charWidth + (padding << 1), textHeight + (padding << 1), this.borderColor, false, this.borderStyle);

		if (fontId > 0) {
			graphics.setFont(textStyle.getFont(fontId));
		}

		int xa = x;
		int ya = y;

		if ((ax & 2) == 2) {
			xa = x - charWidth - (padding << 1);
		} else if ((ax & 4) == 4) {
			xa = x - (charWidth >> 1) - padding;
		}

		if ((ay & 0x10) == 0x10) {
			ya = y - textHeight - (padding << 1);
		} else if ((ay & 4) == 4) {
			ya = y - (textHeight >> 1) - padding;
		}

		if (fontId > 0) {
			graphics.setColor(textStyle.getFontColor(fontId));
		}

		if (fontId > 0) {
			graphics.drawString(String.valueOf(ch), xa+padding, ya+padding, Graphics.LEFT | Graphics.TOP);
		} else {
			this.drawGlyphs(String.valueOf(ch), fontId, xa+padding, ya+padding);
		}
	}

	/**
	 * Measures the whole array with charsWidth, then lays it out like drawText with no culling.
	 */
	public final void drawCharArray(final char[] str, final int fontId, final int x, final byte ax, final int y, final byte ay) {
		int strWidth = textStyle.charsWidth(fontId, str);
		int strHeight = textStyle.getLineHeight(fontId);

		this.drawRect(x, ax, y, ay, strWidth + (padding << 1), strHeight + (padding << 1), this.fillColor, true, 0);
		this.drawRect(x, ax, y, ay, strWidth + (padding << 1), strHeight + (padding << 1), this.borderColor, false, this.borderStyle);

		if (fontId > 0) {
			graphics.setFont(textStyle.getFont(fontId));
		}

		int xa = x;
		int ya = y;

		if ((ax & 2) == 2) {
			xa = x - strWidth - (padding << 1);
		} else if ((ax & 4) == 4) {
			xa = x - (strWidth >> 1) - padding;
		}

		if ((ay & 0x10) == 0x10) {
			ya = y - strHeight - (padding << 1);
		} else if ((ay & 4) == 4) {
			ya = y - (strHeight >> 1) - padding;
		}

		if (fontId > 0) {
			graphics.setColor(textStyle.getFontColor(fontId));
		}

		if (fontId > 0) {
			graphics.drawString(String.valueOf(str), xa+padding, ya+padding, Graphics.LEFT | Graphics.TOP);
		} else {
			this.drawGlyphs(String.valueOf(str), fontId, xa+padding, ya+padding);
		}
	}

	public final void drawLines(final String[] lines, final int fontId, final int x, final byte ax, final int y, final byte ay, final byte style) {
		if (lines == null) {
			return;
		}

		// The box is as wide as the widest non-null line. Its height counts every entry, so null
		// entries leave blank rows.
		int rectWidth = 0;
		int rectHeight = 0;
		int textWidth = 0;
		int textHeight = 0;
		final int cy = graphics.getClipY();
		final int ch = graphics.getClipHeight();

		if (fontId > 0) {
			graphics.setFont(textStyle.getFont(fontId));
		}

		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				if (textStyle.stringWidth(fontId, lines[i]) > textWidth) {
					textWidth = textStyle.stringWidth(fontId, lines[i]);
				}
			}
		}

		textHeight = textStyle.getLineHeight(fontId);

		this.drawRect(x, ax, y, ay, textWidth + (padding << 1), textHeight * lines.length + (padding << 1), this.fillColor, true, 0);
		this.drawRect(x, ax, y, ay, textWidth + (padding << 1), textHeight * lines.length + (padding << 1), this.borderColor, false, this.borderStyle);

		rectWidth = textWidth;
		rectHeight = textHeight * lines.length;

		int xa = x;
		int ya = y;

		if ((ax & 2) == 2) {
			xa = x - rectWidth - (padding << 1);
		} else if ((ax & 4) == 4) {
			xa = x - (rectWidth >> 1) - padding;
		}

		if ((ay & 0x10) == 0x10) {
			ya = y - rectHeight - (padding << 1);
		} else if ((ay & 4) == 4) {
			ya = y - (rectHeight >> 1) - padding;
		}

		if (fontId > 0) {
			graphics.setColor(textStyle.getFontColor(fontId));
		}

		int y2 = ya+padding;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				int x2 = xa;

				// For example, with rectWidth 60 and a 40-wide line, style 4 gives x2 = xa + 10 +
				// padding. Any style other than 1, 2 or 4 leaves x2 at xa with no padding.
				switch (style) {
				case 1:
					x2 += padding;
					break;
				case 2:
					x2 += rectWidth - textStyle.stringWidth(fontId, lines[i]);
					x2 += padding;
					break;
				case 4:
					x2 += (rectWidth - textStyle.stringWidth(fontId, lines[i])) >> 1;
					x2 += padding;
					break;
				}

				// Each line is culled on its own against the clip, using its row offset of
				// textHeight times i.
				if (y2 + (textHeight * i) + textHeight > cy && y2 + (textHeight * i) < cy + ch) {
					if (fontId > 0) {
						graphics.drawString(lines[i], x2, y2 + (textHeight * i), Graphics.LEFT | Graphics.TOP);
					} else {
						this.drawGlyphs(lines[i], fontId, x2, y2 + (textHeight * i));
					}
				}
			}
		}
	}

	private void setBorder(final int color, final int style) {
		this.borderColor = color;
		this.borderStyle = style;
	}

	public final void setPadding(final int value) {
		this.padding = (byte) value;
	}

	/**
	 * As an int, 0xFFFFFFFF is -1, which drawRect's colour test rejects. Until fillColor is set to
	 * a non-negative value, text boxes get no fill, and no border either.
	 */
	public final void reset() {
		this.fillColor = 0xFFFFFFFF;
		setBorder(0xFFFFFFFF, Graphics.SOLID);
		setPadding(0);
	}

	/**
	 * Anchors 1 and 8 fall to the default case of alignX and alignY, so the stored bounds are
	 * filled from their top-left.
	 */
	public final void fillBounds(final int color) {
		drawRect(clipX, (byte) 1, clipY, (byte) 8, clipWidth, clipHeight, color, true, 0);
	}

	/**
	 * Tiles from the aligned top-left in steps of the image size, and the narrowed clip cuts the
	 * last row and column. With w=50 and a 16-pixel image, tiles start at 0, 16, 32 and 48, and
	 * the last shows 2 pixels.
	 */
	public final void tileImage(Image image, int x, int ax, int y, int ay, int w, int h) {
		if (image == null) {
			return;
		}

		x = alignX(x, ax, w);
		y = alignY(y, ay, h);

		intersectClip(x, y, w, h);
		for (int y2 = 0; y2 < h; y2 += imageHeight(image)) {
			for (int x2 = 0; x2 < w; x2 += imageWidth(image)) {
				drawImageAnchored(image, x + x2, (byte) 1, y + y2, (byte) 8);
			}
		}
		// Puts the Graphics clip back to the stored bounds after the narrowing for the tiled area.
		applyClip();
	}

	/**
	 * A negative colour draws nothing. The caller's colour and stroke style are restored
	 * afterwards, so drawing a box never changes them.
	 */
	public final void drawRect(int x, byte ax, int y, byte ay, int width, int height, int color, boolean fill, int strokeStyle) {
		if (color >= 0) {
			int x2 = alignX(x, ax, width);
			int y2 = alignY(y, ay, height);

			// Graphics.drawRect covers width+1 by height+1 pixels, so an outline shrinks by one to
			// match a fill of the same size.
			if (!fill) {
				width--;
			}

			if (!fill) {
				height--;
			}

			int previousColor = graphics.getColor();
			graphics.setColor(color);
			if (fill) {
				graphics.fillRect(x2, y2, width, height);
			} else {
				int previousStrokeStyle = graphics.getStrokeStyle();
				graphics.setStrokeStyle(strokeStyle);
				graphics.drawRect(x2, y2, width, height);
				graphics.setStrokeStyle(previousStrokeStyle);
			}
			graphics.setColor(previousColor);
		}
	}

	/**
	 * Unlike drawRect, the outline size is not reduced, and the stroke style is set and restored
	 * even when filling.
	 */
	public final void drawRoundRect(int x, int ax, int y, int ay, int width, int height, int arcWidth, int arcHeight,
			int color, boolean fill, int strokeStyle) {
		if (color >= 0) {
			int x2 = alignX(x, ax, width);
			int y2 = alignY(y, ay, height);

			int previousColor = graphics.getColor();
			int previousStrokeStyle = graphics.getStrokeStyle();
			graphics.setColor(color);
			graphics.setStrokeStyle(strokeStyle);
			if (fill) {
				graphics.fillRoundRect(x2, y2, width, height, arcWidth, arcHeight);
			} else {
				graphics.drawRoundRect(x2, y2, width, height, arcWidth, arcHeight);
			}
			graphics.setStrokeStyle(previousStrokeStyle);
			graphics.setColor(previousColor);
		}
	}

	// 2 = right, 4 = centre, anything else = left.
	public final static int alignX(final int x, final int ax, final int spanX) {
		// Needs an exact match; with x=100 and span 40, anchor 2 gives 60 and anchor 4 gives 80.
		switch (ax) {
		case 2:
			return x - spanX;
			
		case 4:
			return x - (spanX >> 1);
			
		default:
			return x;
		}
	}

	// 16 = bottom, 4 = centre, anything else = top.
	public final static int alignY(final int y, final int ay, final int spanY) {
		// The centre case floors odd spans: with y=50 and span 15 it returns 43.
		switch (ay) {
		case 16:
			return y - spanY;
			
		case 4:
			return y - (spanY >> 1);
			
		default:
			return y;
		}
	}

}
