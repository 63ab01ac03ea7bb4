/*
 * Keeps a fixed pool of one sprite and three text layouts, plus static image, frame-set and
 * effect-type tables that loadImages and init fill before anything is spawned. spawn claims a free
 * pooled sprite, pairs it with a layout from acquireEffect, records its index in activeIndices and
 * may make it the focus. update and draw then walk only those recorded indices. remove and
 * resetSprites hand sprites back to the pool and clear the focus. The three layer animations
 * advance on every update, but drawLayers draws only the front and middle ones.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.Animation;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.ImageLoader;

/**
 * Manager for characters (non map objects).
 */
public final class SpriteManager
{
	/**
	 * The pool size here, the loops bounded by 1 in the constructor and resetSprites, and the
	 * activeCount >= 1 check in spawn must all change together.
	 */
	public Sprite[] sprites = new Sprite[1];

	/**
	 * Pool of text layouts used by the sprites.
	 */
	public TextLayout[] effects = new TextLayout[3];

	public static ImageLoader[] spriteImages = new ImageLoader[1];

	public static ImageLoader[] iconImages = new ImageLoader[1];

	public Sprite focus;

	public Animation backLayer;
	public Animation middleLayer;
	public Animation frontLayer;

	public int activeCount;
	public int[] activeIndices = new int[1];
	public PykeGame game;

	/**
	 * acquireEffect indexes this table, and iconImages, by its type argument, so init and
	 * loadImages must run before the first spawn.
	 */
	public static FrameSet[] frameSets = new FrameSet[1];

	public static EffectType[] effectTypes = new EffectType[1];

	public static void loadImages()
	{
		for (int i = 0; i < 1; i++)
		{
			String path = AssetPaths.blankNames[i];

			if (path != "")
			{
				spriteImages[i] = ImageLoader.load(path);
			}
		}

		for (int i = 0; i < 1; i++)
		{
			String path = AssetPaths.fontPaths[i];
			iconImages[i] = ImageLoader.load(path);
		}
	}

	public static void init(PykeGame game)
	{
		for (int i = 0; i < 1; ++i)
		{
			effectTypes[i] = new EffectType(game, (short) i);
		}

		for (int i = 0; i < 1; ++i)
		{
			frameSets[i] = new FrameSet(game, (short) i);
		}
	}

	public SpriteManager(PykeGame game)
	{
		this.game = game;

		// create store for sprites
		for (int i = 0; i < 1; ++i)
		{
			this.sprites[i] = new Sprite(this);
		}

		// create store for text layouts
		for (int i = 0; i < 3; ++i)
		{
			this.effects[i] = new TextLayout(this);
		}

		// create foreground and background layers
		this.backLayer = new Animation(game.animationSource, 6);
		this.middleLayer = new Animation(game.animationSource, 6);
		this.frontLayer = new Animation(game.animationSource, 7);

		this.backLayer.setAnimation(1);
		this.middleLayer.setAnimation(3);
		this.frontLayer.setAnimation(0);
	}

	public final void moveFocusX(int x)
	{
		if (this.focus != null)
		{
			this.focus.moveX(x);
		}
	}

	public final void moveFocusY(int y)
	{
		if (this.focus != null)
		{
			this.focus.moveY(y);
		}
	}

	/**
	 * Only entries 0 to activeCount-1 of activeIndices are live, so free pool sprites are never
	 * updated.
	 */
	public final void update(int delta)
	{
		// update all active sprites
		if (this.activeCount != 0)
		{
			for (int i = 0; i < this.activeCount; i++)
			{
				Sprite ball = this.sprites[this.activeIndices[i]];
				ball.update(delta);
			}
		}

		// animate layers
		this.backLayer.update(delta);
		this.middleLayer.update(delta);
		this.frontLayer.update(delta);
	}

	public final void draw(Graphics g)
	{
		if (this.activeCount != 0)
		{
			for (int i = 0; i < this.activeCount; i++)
			{
				Sprite p = this.sprites[this.activeIndices[i]];
				p.draw(g);
			}
		}
	}

	/**
	 * backLayer is animated in update but not drawn here.
	 */
	public final void drawLayers(Graphics g, int x, int y)
	{
		this.frontLayer.draw(g, x, y);

		this.middleLayer.draw(g, x, y);
	}

	public final void stop()
	{
		// clear sprites
		resetSprites();
	}

	public final void restart()
	{
		// clear sprites
		resetSprites();
	}

	public final boolean hasFocus()
	{
		if (this.focus != null)
		{
			return true;
		}

		return false;
	}

	public final Sprite spawn(short level, short state, short startFrame,
		int value, short direction, short effectType,
		short iconType, short firstOption, short secondOption, boolean firstFlag,
		boolean takeFocus, boolean secondFlag)
	{
		// With a pool of one, a second spawn returns null until remove or resetSprites frees the
		// sprite.
		if (this.activeCount >= 1)
		{
			return null;
		}

		// acquire a free sprite
		Sprite b = null;

		for (int i = 0; i < 1; i++)
		{
			Sprite _ball = this.sprites[i];

			if (!_ball.inUse)
			{
				_ball.inUse = true;
				b = _ball;

				break;
			}
		}

		if (b == null)
		{
			return null;
		}

		// This can be null when all three layouts are held by other frame sets, and init receives
		// it unchanged.
		TextLayout effect = this.acquireEffect(iconType);

		b.init(level, state, startFrame,
			value, direction,
			SpriteManager.effectTypes[effectType],
			effect, firstOption, secondOption, firstFlag, secondFlag);

		this.activeIndices[this.activeCount] = b.index;
		this.activeCount++;

		if (takeFocus)
		{
			this.focus = b;
		}

		// The header icon is updated only while beginExit returns false; remove applies the same
		// test before clearing it.
		if (!this.game.level.beginExit())
		{
			this.game.level.scrollY.clear();
			this.game.level.scrollY.appendGlyph(54);
			this.game.setHeaderIcon(this.game.level.scrollY, 0);
			this.game.setHeaderVisible(true);
		}

		return b;
	}

	/**
	 * Only the flag is set; activeIndices, activeCount and focus are left untouched.
	 */
	public static void markActive(Sprite s)
	{
		s.pendingRelease = true;
	}

	private void resetSprites()
	{
		Sprite b;

		for (int i = 0; i < 1; ++i)
		{
			b = this.sprites[i];

			if (b.inUse)
			{
				b.inUse = false;
			}
		}

		// The text layouts keep their wrapped flag, so acquireEffect can hand them out again by
		// frame set.
		this.activeCount = 0;
		this.focus = null;
	}

	public final void remove(Sprite p)
	{
		if (this.activeCount == 0)
		{
			return;
		}

		for (int i = 0; i < this.activeCount; ++i)
		{
			Sprite t = this.sprites[this.activeIndices[i]];

			if (t == p)
			{
				for (int j = i; j < this.activeCount; ++j)
				{
					this.activeIndices[j] = this.activeIndices[i];
				}

				this.activeCount--;

				p.inUse = false;

				if (this.focus == p)
				{
					this.focus = null;
				}

				if (!this.game.level.beginExit())
				{
					this.game.setHeaderIcon((TextBuffer)null, 0);
					this.game.setHeaderVisible(true);
				}

				return;
			}
		}
	}

	/**
	 * A layout that is already claimed for the same frame set is reused first. For example,
	 * requesting type 0 twice returns the same layout both times, which leaves two layouts free.
	 */
	public final TextLayout acquireEffect(short type)
	{
		// find match
		for (int i = 0; i < 3; i++)
		{
			TextLayout s = this.effects[i];

			if (s.wrapped && s.font == frameSets[type])
			{
				return s;
			}
		}

		// otherwise use first free
		for (int i = 0; i < 3; i++)
		{
			TextLayout s = this.effects[i];

			if (!s.wrapped)
			{
				s.wrapped = true;
				s.sprite = iconImages[type];
				s.font = frameSets[type];

				return s;
			}
		}

		return null;
	}

	/**
	 * Returns false when nothing has the focus.
	 */
	public final boolean focusOnGround()
	{
		if (this.focus != null)
		{
			return this.focus.isOnGround();
		}

		return false;
	}
}
