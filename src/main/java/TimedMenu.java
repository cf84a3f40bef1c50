/**
 * Pop-up box around a ScrollList. open measures the text into a target size and per-draw grow
 * steps. Each draw call then advances the grow and paints a white, outlined box with the list and
 * an optional sprite. draw returns true once the timeout has passed or no menu is open. Sizes are
 * kept in fixed point with 8 fractional bits, so >> 8 gives pixels and >> 9 half the pixels.
 * openSubmenu nests a second menu beside this one and rewraps this menu's text to make room.
 */
public final class TimedMenu
{
	private GameCanvasScreen game;
	private ScrollList menu;
	private byte fontId;
	private int growSteps;
	private int timeout;
	private long openedAt;
	private int currentWidth;
	private int currentHeight;
	private int targetWidth;
	private int targetHeight;
	private int stepX;
	private int stepY;
	private AnimatedSprite sprite;
	private TimedMenu submenu;

	public TimedMenu(GameCanvasScreen canvas)
	{
		game = canvas;
		reset();
	}

	/**
	 * steps is the number of draw steps the grow takes and must not be 0. For example, a 100 px
	 * text width gives (116 << 8) = 29696 and, with steps = 10, stepX = 2969.
	 */
	public final void open(String[] lines, byte fontId, int steps, int duration)
	{
		BitmapFont font = game.renderer.textStyle;
		this.fontId = fontId;
		growSteps = steps;
		timeout = duration;
		targetWidth = font.maxStringWidth(fontId, lines);
		// + binds tighter than <<, so the 16 px of padding is added before the shift.
		targetWidth = targetWidth + 16 << 8;
		currentWidth = 0;
		stepX = (targetWidth << 8) / (growSteps << 8);
		// One extra line of height is reserved: three 12 px lines give 48 px, stored as 12288, and
		// the total is then capped at menuTop.
		targetHeight = font.getLineHeight(fontId) * (lines.length + 1) << 8;
		if(targetHeight >> 8 > game.menuTop)
		{
			targetHeight = game.menuTop << 8;
		}
		currentHeight = 0;
		stepY = (targetHeight << 8) / (growSteps << 8);
		// -1 means the clock has not started; the first draw sets it.
		openedAt = -1L;
		// The list gets the inner area: 16 px less width and one line less height.
		menu = new ScrollList(game, (targetWidth >> 8) - 16, (targetHeight >> 8) - font.getLineHeight(fontId), (byte)4, (byte)4);
		menu.addTexts(lines, fontId, fontId);
		menu.setEnabled(true);
	}

	public final void openSubmenu(String[] lines, byte submenuFontId, AnimatedSprite animSprite)
	{
		submenu = new TimedMenu(game);
		// The submenu reuses this menu's step count and timeout.
		submenu.open(lines, submenuFontId, growSteps, timeout);
		submenu.attachSprite(animSprite);
		// Must follow open, because it rewraps the current list texts into the width left after
		// half the submenu's width and the padding. open then rebuilds the list and restarts the
		// grow and clock, but leaves submenu set.
		lines = game.host.textSource.wrapLines(menu.getTexts(), fontId, 0, (targetWidth >> 8) - (submenu.targetWidth >> 9) - 16);
		open(lines, fontId, growSteps, timeout);
	}

	private void attachSprite(AnimatedSprite animSprite)
	{
		sprite = animSprite;
		if(sprite != null)
		{
			// Runs after open, so stepX and stepY keep their earlier values and the larger target
			// takes more draw calls to reach.
			targetHeight += sprite.frameHeight << 8;
		}
		if(sprite != null && sprite.frameWidth > (targetWidth >> 8) - 16)
		{
			targetWidth = sprite.frameWidth + 16 << 8;
		}
	}

	public final void createScrollbar(int spriteId, int paletteId)
	{
		if(menu != null)
		{
			menu.createScrollbar(spriteId, paletteId);
		}
	}

	public final boolean draw(int x, byte hAlign, int y, byte vAlign)
	{
		if(menu != null)
		{
			Painter painter = game.renderer;
			int submenuHalfWidth = 0;
			int l = 0;
			if(currentWidth < targetWidth)
			{
				currentWidth += stepX;
			}
			if(currentWidth > targetWidth)
			{
				currentWidth = targetWidth;
			}
			if(currentHeight < targetHeight)
			{
				currentHeight += stepY;
			}
			if(currentHeight > targetHeight)
			{
				currentHeight = targetHeight;
			}
			int boxWidth = targetWidth;
			int boxHeight = targetHeight;
			menu.update();
			if(submenu != null)
			{
				submenuHalfWidth = submenu.targetWidth >> 9;
				l = submenu.targetHeight >> 9;
			}
			// With a submenu, the box is widened by half the submenu's width and moved down by
			// half its height.
			x = Painter.alignX(x - (submenuHalfWidth >> 1), hAlign, (boxWidth >> 8) + submenuHalfWidth);
			y = Painter.alignY(y, vAlign, (boxHeight >> 8) + l);
			// Filled white first, then a black outline over it.
			painter.drawRect(x + submenuHalfWidth, (byte)1, y + l, (byte)8, (boxWidth >> 8) + submenuHalfWidth, boxHeight >> 8, 0xffffff, true, 0);
			painter.drawRect(x + submenuHalfWidth, (byte)1, y + l, (byte)8, (boxWidth >> 8) + submenuHalfWidth, boxHeight >> 8, 0, false, 0);
			if(openedAt == -1L)
			{
				openedAt = System.currentTimeMillis();
			}
			if(sprite != null)
			{
				l = -(sprite.frameHeight >> 1);
			}
			if(menu != null)
			{
				menu.paintContent(x + (submenuHalfWidth << 1) + (boxWidth >> 9), (byte)4, y + l + (boxHeight >> 9), (byte)4);
			}
			if(sprite != null)
			{
				sprite.draw(x + (boxWidth >> 9), 4, y + l + (boxHeight >> 9) + (menu.getHeight() >> 1), 8, 0);
			}
			// On timeout the menu resets and returns true before the submenu is drawn that frame;
			// a negative timeout never ends it here.
			if(timeout >= 0 && game.tick - openedAt >= timeout)
			{
				reset();
				return true;
			}
			if(submenu != null)
			{
				// Drawn last, so it sits over this box.
				submenu.draw(x, (byte)1, y, (byte)8);
			}
			return false;
		} else
		{
			return true;
		}
	}

	public final boolean isSettled()
	{
		return currentWidth == targetWidth && currentHeight == targetHeight;
	}

	public final boolean isExpired()
	{
		// A negative timeout never expires.
		if(timeout >= 0 && System.currentTimeMillis() - openedAt >= timeout)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public final int getHeight()
	{
		if(submenu == null)
		{
			return targetHeight >> 8;
		} else
		{
			// A submenu adds half its own height.
			return (targetHeight >> 8) + (submenu.getHeight() >> 1);
		}
	}

	public final void reset()
	{
		menu = null;
		submenu = null;
		fontId = 0;
		// growSteps and timeout of -1 mark a closed menu; with menu null, draw returns true at
		// once.
		growSteps = -1;
		timeout = -1;
		openedAt = -1L;
		currentWidth = 0;
		currentHeight = 0;
		targetWidth = 0;
		targetHeight = 0;
		stepX = 0;
		stepY = 0;
	}
}
