/**
 * A popup that grows toward its target size. Sizes are kept in fixed point shifted left by 8.
 */
public final class TimedMenu
{
	private GameCanvasScreen game;
	private ScrollList menu;
	private byte selected;
	private int startX;
	private int timeout;
	private long openedAt;
	private int offsetX;
	private int offsetY;
	private int targetWidth;
	private int targetHeight;
	private int stepX;
	private int stepY;
	private AnimatedSprite sprite;
	private TimedMenu submenu;

	public TimedMenu(GameCanvasScreen gamecanvasscreen)
	{
		game = gamecanvasscreen;
		reset();
	}

	/**
	 * i is the number of draw steps the grow takes and must not be 0. For example, a 100 px text
	 * width gives (116 << 8) = 29696 and, with i = 10, stepX = 2969.
	 */
	public final void open(String[] astring, byte byte0, int i, int j)
	{
		BitmapFont bitmapfont = game.renderer.textStyle;
		selected = byte0;
		startX = i;
		timeout = j;
		targetWidth = bitmapfont.maxStringWidth(selected, astring);
		// Shift binds after the addition, so 16 px of padding is added before scaling.
		targetWidth = targetWidth + 16 << 8;
		offsetX = 0;
		stepX = (targetWidth << 8) / (startX << 8);
		targetHeight = bitmapfont.getBaseline(selected) * (astring.length + 1) << 8;
		// Height is capped at the screen's menuTop.
		if(targetHeight >> 8 > game.menuTop)
		{
			targetHeight = game.menuTop << 8;
		}
		offsetY = 0;
		stepY = (targetHeight << 8) / (startX << 8);
		openedAt = -1L;
		menu = new ScrollList(game, (targetWidth >> 8) - 16, (targetHeight >> 8) - bitmapfont.getBaseline(selected), (byte)4, (byte)4);
		menu.addTexts(astring, selected, selected);
		menu.setEnabled(true);
	}

	/**
	 * The submenu opens first so its width is known. This menu's text is then rewrapped into the
	 * width left after half the submenu width.
	 */
	public final void openSubmenu(String[] astring, byte byte0, AnimatedSprite animatedsprite)
	{
		submenu = new TimedMenu(game);
		submenu.open(astring, byte0, startX, timeout);
		submenu.attachSprite(animatedsprite);
		astring = game.host.screen.wrapLines(menu.getTexts(), selected, 0, (targetWidth >> 8) - (submenu.targetWidth >> 9) - 16);
		open(astring, selected, startX, timeout);
	}

	private void attachSprite(AnimatedSprite animatedsprite)
	{
		sprite = animatedsprite;
		if(sprite != null)
		{
			targetHeight += sprite.frameHeight << 8;
		}
		if(sprite != null && sprite.frameWidth > (targetWidth >> 8) - 16)
		{
			targetWidth = sprite.frameWidth + 16 << 8;
		}
	}

	public final void moveTo(int i, int j)
	{
		if(menu != null)
		{
			menu.createScrollbar(i, j);
		}
	}

	public final boolean draw(int i, byte byte0, int j, byte byte1)
	{
		if(menu != null)
		{
			Painter painter = game.renderer;
			int k = 0;
			int l = 0;
			if(offsetX < targetWidth)
			{
				offsetX += stepX;
			}
			if(offsetX > targetWidth)
			{
				offsetX = targetWidth;
			}
			if(offsetY < targetHeight)
			{
				offsetY += stepY;
			}
			if(offsetY > targetHeight)
			{
				offsetY = targetHeight;
			}
			int i1 = targetWidth;
			int j1 = targetHeight;
			menu.update();
			if(submenu != null)
			{
				// Shifting by 9 gives half the submenu's pixel size.
				k = submenu.targetWidth >> 9;
				l = submenu.targetHeight >> 9;
			}
			i = Painter.alignX(i - (k >> 1), byte0, (i1 >> 8) + k);
			j = Painter.alignY(j, byte1, (j1 >> 8) + l);
			painter.drawRect(i + k, (byte)1, j + l, (byte)8, (i1 >> 8) + k, j1 >> 8, 0xffffff, true, 0);
			painter.drawRect(i + k, (byte)1, j + l, (byte)8, (i1 >> 8) + k, j1 >> 8, 0, false, 0);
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
				menu.paintContent(i + (k << 1) + (i1 >> 9), (byte)4, j + l + (j1 >> 9), (byte)4);
			}
			if(sprite != null)
			{
				sprite.draw(i + (i1 >> 9), 4, j + l + (j1 >> 9) + (menu.getHeight() >> 1), 8, 0);
			}
			// A negative timeout keeps the menu open. Otherwise it resets and reports true once
			// the time has passed.
			if(timeout >= 0 && game.tick - openedAt >= timeout)
			{
				reset();
				return true;
			}
			if(submenu != null)
			{
				submenu.draw(i, (byte)1, j, (byte)8);
			}
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * True once the grow animation has reached its target size.
	 */
	public final boolean isSettled()
	{
		return offsetX == targetWidth && offsetY == targetHeight;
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

	/**
	 * A submenu adds half its height to this menu.
	 */
	public final int getHeight()
	{
		if(submenu == null)
		{
			return targetHeight >> 8;
		} else
		{
			return (targetHeight >> 8) + (submenu.getHeight() >> 1);
		}
	}

	public final void reset()
	{
		menu = null;
		submenu = null;
		selected = 0;
		startX = -1;
		timeout = -1;
		openedAt = -1L;
		offsetX = 0;
		offsetY = 0;
		targetWidth = 0;
		targetHeight = 0;
		stepX = 0;
		stepY = 0;
	}
}
