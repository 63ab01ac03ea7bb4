/*
 * Runs one level: it loads the level data and tile layer, spawns sprites into a fixed pool of 19
 * slots, advances them every frame, resolves collisions between slot groups, counts down a level
 * timer, advances waves, and draws the scene through a camera with a timer and health HUD.
 * startLevel must run before tick or render do real work; render reads levelData with no null
 * check. Each tick, the scroller follows the anchor, the timer counts down, sprites update through
 * spriteOrder, removed sprites are compacted out, collisions run, spriteOrder is rebuilt from the
 * active flags, and then the wave and timer display states advance. spriteOrder and spriteCount
 * form the shared list of active slots that nearly every loop walks. Flag bank 1 holds input
 * flags, and sprites with listenMode 1 refresh whenever those flags change.
 */
package com.ralvidor.pykegame;

public final class LevelController {

	public PykeGame game;

	public Scroller scroller;
	/**
	 * Camera top-left with 8 fractional bits; render and toScreenX shift it right by 8 to get
	 * pixels.
	 */
	public int cameraX;
	public int cameraY;

	public Level levelData;
	public TileLayer hud;
	public Sprite[] sprites;
	/**
	 * Slot indexes into sprites; only the first spriteCount entries are valid.
	 */
	public short[] spriteOrder;
	/**
	 * Four banks of 13 flags, reached through a 1-based bank number; flagCounts normally holds
	 * each bank's length.
	 */
	public int[] flagCounts = new int[ 4 ];
	public Object[] flagSets = new Object[ 4 ];

	/** Number of active entries in {@link #spriteOrder}, and the first slot of each sprite group in {@link #sprites}. */
	public int spriteCount, group1Start, group2Start, group3Start;

	/** Player-controlled sprite; drawn after the other sprites of its layer. */
	public Sprite target;
	
	/** Sprite the scroller follows. */
	public Sprite anchor;

	/**
	 * Current wave number.
	 */
	public int wave;

	/**
	 * Remaining time before the next wave starts.
	 */
	public int spawnTimer;

	/**
	 * True if the game is paused.
	 */
	public boolean paused;

	/**
	 * Scaling factor for tilemap and sprites. (8bit fixed point)
	 */
	public int scaleX, scaleY;

	/**
	 * Map size in tiles. (8bit fixed point)
	 */
	public int mapOriginX, mapOriginY;

	/**
	 * Scaled map size allowed for the camera. (8bit fixed point)
	 */
	public int mapWidth, mapHeight;
	
	/**
	 * Animator advanced on every tick.
	 */
	public com.ralvidor.slic.Animator timerBar;
	
	/**
	 * Remaining level time in milliseconds.
	 */
	public int timeLeft;
	
	/**
	 * True if time should be decremented.
	 */
	public boolean timerRunning;
	/**
	 * Set in the constructor to 1.5 times the pixel width of "X:XX:XX".
	 */
	public int timerWidth;
	public int timerHeight;
	public Font textRenderer;
	public short levelIndex;
	/**
	 * Cleared each tick before sprites update; updateCamera adds them, multiplied by the scale,
	 * after clamping and speed limiting.
	 */
	public short scrollVx, scrollVy;

	/**
	 * True if game is in menu or paused.
	 */
	public boolean menuOpen;

	/**
	 * Timer display state: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
	 */
	public int state;
	
	/**
	 * Set when less than 15 seconds are left.
	 */
	public boolean bonusReady;
	
	/**
	 * Time for current level state.
	 */
	public int stateTimer;
	
	/**
	 * Vertical offset of the countdown text inside the timer box.
	 */
	public int timerTextY;
	
	/**
	 * Level bonus.
	 */
	public int bonus;

	public int cameraDeltaX;

	public int cameraDeltaY;

	/**
	 * Camera position from the previous render, before the scroll offset; used to cap camera speed
	 * while it comes back in bounds.
	 */
	public int lastCameraX;

	public int lastCameraY;
	
	/**
	 * Sets levelIndex to -1 so the first startLevel skips onLevelChanged, loads tile layer 0, and
	 * fills every slot with a sprite that has an animator.
	 */
	public LevelController(PykeGame g) {

		game = g;

		levelIndex = -1;
		this.textRenderer = game.fonts.get((short)0);

		this.scroller = new Scroller(this);
		hud = new TileLayer(this);
		hud.load(0);

		for ( int i = 0; i < 4; i++ ) {

			boolean[] flags = new boolean[ 13 ];
			flagSets[ i ] = flags;
			for ( int j = 0; j < flags.length; j++ )
				flags[ j ] = false;
			flagCounts[ i ] = 13;
		}

		sprites = new Sprite[ 19 ];
		spriteOrder = new short[ 19 ];
		for ( int i = 0; i < sprites.length; i++ ) {

			Sprite sprite = new Sprite();
			sprites[ i ] = sprite;
			sprite.controller = this;
			// Reuses an animator the new Sprite already has, otherwise creates one on animation 0.
			if (sprite.animator == null)
				sprite.animator = new com.ralvidor.slic.Animator(game.animationBank, 0);
			else
				sprite.animator.setAnimation(0);
		}
		// slots are split into groups 1 to 4 of 1, 2, 8 and 8 sprites
		int offset = 0;
		// Groups take 1+2+8+8 = 19 slots: group 1 is slot 0, group 2 is slots 1–2, group 3 is
		// slots 3–10, group 4 is slots 11–18. Group 4 has no start field and takes no part in
		// resolveCollisions.
		int count = 1;
		group1Start = 0;

		for ( int i = 0; i < count; i++ ) {
			sprites[ offset++ ].group = 1;
		}
		group2Start = offset;
		count = 2;
		for ( int i = 0; i < count; i++ ) {
			sprites[ offset++ ].group = 2;
		}
		group3Start = offset;
		count = 8;
		for ( int i = 0; i < count; i++ ) {
			sprites[ offset++ ].group = 3;
		}

		count = 8;
		for ( int i = 0; i < count; i++ ) {
			sprites[ offset++ ].group = 4;
		}
		this.timerBar = new com.ralvidor.slic.Animator(game.animationBank, 10);

		Font tf = textRenderer;
		TextBuffer tCountdown = game.textBuffer;
		tCountdown.clear();
		tCountdown.append("X:XX:XX");
		int tw = tf.stringWidth( tCountdown );
		// For example, a text width of 42 gives a box 63 wide; the height is twice the font
		// height.
		timerWidth = tw + (tw / 2);
		timerHeight = tf.metrics.height * 2;
		state = 0;
		stateTimer = 0;
		
		this.timerTextY = 1;
	}
	
	/**
	 * Updates level timer logic and state machine for the current frame.
	 *
	 * @param dt frame delta time in milliseconds
	 */
	public final void tick(int dt) {

		// Nothing runs before a level is loaded or when the level has no tile map.
		if (this.levelData == null)
			return;
		if (this.levelData.tileMapId == -1)
			return;
		
		if ((anchor != null))
			scroller.follow(anchor.x, anchor.y, 1300);
		scroller.update(dt);
		
		// Checked before this frame's countdown and even while paused, so the level fails on the
		// tick after timeLeft reaches 0.
		if (timerRunning && timeLeft == 0) {
			endLevel(false);
		}
		timerBar.update(dt);
		
		// While paused, only removal and list rebuilding happen: no sprite updates, countdown,
		// collisions or waves.
		if (this.paused)
		{
			removeDeadSprites();
			rebuildActiveList();
			return;
		}
		
		if (this.target != null) {
			boostTarget(dt);
		}
		// The countdown stops while a menu is open and clamps at 0; for example, timeLeft 10 with
		// dt 16 gives 0.
		if (!game.isMenuOpen() && timerRunning) {
			if (dt > timeLeft)
				timeLeft = 0;
			else
				timeLeft-=dt;
		}
		this.scrollVx = this.scrollVy = 0;
		// Walks the current spriteOrder; sprites spawned during these updates join only at the
		// following rebuildActiveList.
		for (int i = 0; i < spriteCount; i++)
			tickSprite(sprites[ spriteOrder[ i ] ], dt);
		// Removal first clears references to dead sprites (target, anchor, linked); the rebuild
		// then takes spriteOrder from the active flags again.
		removeDeadSprites();
		resolveCollisions();
		rebuildActiveList();

		updateWave(dt);
		updateState(dt);
	}
	
	/**
	 * Advances one sprite's physics and animation state.
	 *
	 * @param c   sprite to tick
	 * @param dt  frame delta time in milliseconds
	 */
	private static void tickSprite(Sprite c, int dt) {

		// Order per sprite: movement update, then refresh, then animation.
		c.update(dt);
		c.refresh();
		if (c.animator != null)
			c.animator.update(dt);
	}

	/**
	 * Timer display state machine. In state 2, bonus grows by 50 per millisecond once bonusReady
	 * is set, which happens when under 15000 ms remain. States 1 and 3 count stateTimer down and
	 * on expiry move 1→2 or 3→0. Example: state 1, stateTimer 500, dt 16 reaches 4 after 31 ticks
	 * and becomes state 2 on the next.
	 */
	private void updateState(int dt) {

		if (this.state == 2) {
			if (bonusReady)
				bonus += 50 * dt;
			else if (timerRunning) {
				final int s = timeLeft / 1000;
				if (s < 15)
					bonusReady = true;
			}
		} else if (this.stateTimer < dt) {
			this.stateTimer = 0;
			if (this.state == 1)
				this.state = 2;
			else if (this.state == 3)
				this.state = 0;
		} else {
			this.stateTimer -= dt;
		}
	}
	
	/**
	 * Renders the level background, tiles, sprites, HUD, and overlays.
	 *
	 * @param gc  render context
	 */
	public final void render(com.ralvidor.ui.Graphics gc) {

		// The screen is cleared to black first, so a level with no tile map shows a black screen.
		gc.setColor(0);
		gc.fillRect(0, 0, game.screenWidth, game.screenHeight);
		if (this.levelData.tileMapId == -1)
			return;
		menuOpen = game.isMenuOpen();
		if (isLocked())
			return;
	
		// The camera is computed here, once per drawn frame, not in tick.
		updateCamera();
		hud.render(gc, cameraX >> 8, cameraY >> 8, this.levelData.openTop, levelData.openBottom);
		
		// Layers 0–4 are drawn bottom up, each in spriteOrder order, with the target last so it
		// sits on top of its layer; sprites on any other layer are never drawn.
		for ( int layer = 0; layer < 5; layer++ ) {

			for ( int i = 0; i < spriteCount; i++ ) {

				Sprite s = sprites[ spriteOrder[ i ] ];
				if (s.animator != null && s.template.layer == layer && s != target)
					s.render(gc);
			}
			if (target != null && target.template.layer == layer)
				target.render(gc);
			
		}
		renderHud(gc);
	}

	/** Renders the timer and the target's health bar. */
	private void renderHud(com.ralvidor.ui.Graphics gc) {

		renderTimer(gc);
		
		final int ow = hud.getWidth();
		final int oh = hud.getHeight();

		// The health bar is drawn only while a target exists.
		if (target != null)
			drawBar(gc, game.screenWidth - (ow >> 1) - 5, 5, ow >> 1, (oh << 1), target.health, target.template.maxHealth << 8, 0);
	}

	/**
	 * The box slides from above: in state 1, y = -stateTimer*timerHeight/500 runs from
	 * -timerHeight to 0; in state 3 it runs the other way. Example: timerHeight 20, state 1,
	 * stateTimer 250 gives y = -10.
	 */
	private void renderTimer(com.ralvidor.ui.Graphics gc) {
		
		final Font tf = textRenderer;
		final TextBuffer tCountdown = game.textBuffer;
		final int x;
		boolean visible = false;
		int y = 0;
		if (this.state == 2) {
			visible = true;
		} else if (this.state == 1) {
			visible = true;
			y = -stateTimer * timerHeight / 500;
		} else if (this.state == 3) {
			visible = true;
			y = (500 - stateTimer) * -timerHeight / 500;
		}
		// When the timer isn't running, the display reads 0:00.
		int ts = 0;
		if (timerRunning) {
			ts = timeLeft / 1000;
		}
		if (!visible)
			return;
		
		// Subtraction binds tighter than the shift, so x = (screenWidth - timerWidth) / 2, which
		// centres the box.
		x = game.screenWidth - timerWidth >> 1;
		
		gc.setColor(0x0C113E);
		gc.fillRect(x, y, timerWidth, timerHeight);
		gc.setColor(0x0691FF);
		gc.fillRect(x, y, 2, timerHeight);
		gc.fillRect(x + timerWidth - 2, y, 2, timerHeight);
		gc.fillRect(x, y + timerHeight - 2, timerWidth, 2);
		
		// Formats m:ss; 65 s gives "1:05" and 75 s gives "1:15".
		int mins = ts / 60, secs = ts % 60;
		tCountdown.clear();
		tCountdown.appendInt(mins);
		tCountdown.append(':');
		if (secs < 10)
			tCountdown.append('0');
		tCountdown.appendInt(secs);
		final int tw = tf.stringWidth( tCountdown );
		tf.drawString( gc, tCountdown, game.screenWidth - tw >> 1, y + this.timerTextY);
	}
	
	/** Draws a vertical bar filled in proportion to value / orig. */
	private void drawBar(com.ralvidor.ui.Graphics gc, int x, int y, int width, int height, int value, int orig, int orientation) {
		
		if (width < 4)
			width = 4;
		
		int offY = hud.tileSet == null ? 0 : hud.tileSet.offsetY;
		if (orientation == 0)
			y += height;
		
		fillRect(gc, x - (width >> 1) - 2, y - height - 2 + offY, width + 4, height + 4, 0x0);
		gc.setColor(0xF2F9FF);
		gc.drawRect(x - (width >> 1) - 2, y - height - 2 + offY, width + 4, height + 4);

		final int v = (height) * value / orig;
		final int cl = (v > 30 * height / 100) ? 0x4EB0FF : 0xFF4B5B;
		fillRect(gc, x - (width >> 1), y - v + offY, width, v, cl);
	}

	/**
	 * Fills the area defined by the parameters with the given color.
	 * 
	 * @param gc
	 *            graphics to render with
	 * @param x
	 *            left of filled area
	 * @param y
	 *            top of filled area
	 * @param width
	 *            width of filled area
	 * @param height
	 *            height of filled area
	 * @param color
	 *            24 bit RGB color
	 */
	private static void fillRect(com.ralvidor.ui.Graphics gc,
			int x, int y, int width, int height, int color) {

		gc.setColor(color);
		gc.fillRect(x, y, width, height);
	}
	
	/**
	 * Clears the pause and hides the timer display immediately.
	 */
	public final void resetState()
	{
		paused = false;
		this.state = 0;
		
		this.stateTimer = 0;
	}

	/**
	 * Only the level index is saved; loading restarts that level from scratch, without a fade.
	 */
	public final void saveState(com.ralvidor.DataStream out) {

		out.writeShort(levelIndex);
	}
	
	public final void loadState(com.ralvidor.DataStream in) {

		startLevel(in.readShort(), false);
	}
	
	/**
	 * Clears all four flag banks, resets every sprite and every cache before loading the new
	 * level's assets, then rebuilds the map scale, camera anchor, sprites and timer. Callers'
	 * flagCounts are left unchanged.
	 */
	public final void startLevel(short level, boolean transitTo) {
		
		game.resetInput();
		for ( int i = 0; i < 4; i++ ) {
			boolean[] flags = getFlags((i + 1));
			for ( int j = 0; j < flags.length; j++ )
				flags[ j ] = false;
		}
		for ( int i = 0; i < sprites.length; i++ ) {
			sprites[ i ].reset();
		}
		spriteCount = 0;
		rebuildActiveList();
		hud.reset();
		game.templateCache.clear();
		game.frameCache.clear();
		game.tileCache.clear();
		game.animationBank.clear();
		
		if (levelIndex != -1)
			game.onLevelChanged((int)levelIndex, (int)level);
		this.levelIndex = level;
		
		this.target = null;
		this.wave = 1;
		this.spawnTimer = 0;
		this.anchor = null;
		this.scrollVx = this.scrollVy = 0;
		this.menuOpen = false;
		this.paused = false;
		this.timerRunning = false;
		
		scroller.follow(0, 0, 0);
		stopTimer();
		if (this.levelData != null) {
			this.levelData.release();
			this.levelData = null;
		}
		game.loadLevelAssets(level);

		this.levelData = new Level(game, level);
		if (this.levelData.tileMapId != -1) {

			this.hud.load(this.levelData.tileMapId);
			this.hud.openTop = this.levelData.openTop;
			// Scale has 8 fractional bits: tileWidth 16 drawn 24 wide gives 384, that is 1.5.
			this.scaleX = (this.hud.tileSet.drawWidth << 8) / this.hud.tileSet.tileWidth;
			this.scaleY = (this.hud.tileSet.drawHeight << 8) / this.hud.tileSet.tileHeight;

			this.mapOriginX = this.hud.getColumns() << 8;
			this.mapOriginY = this.hud.getRows() << 8;
			// Map extents for camera clamping are the column and row counts times the scale.
			this.mapWidth = this.hud.getColumns() * this.scaleX;
			this.mapHeight = this.hud.getRows() * this.scaleY;

			if (this.levelData.anchorIndex != -1) {
				
				LevelObject anchorData = getTemplate(this.levelData.anchorIndex);
				
				// The scroller jumps to the anchor object's position converted to 8-bit fixed
				// point, with no smoothing.
				this.scroller.follow(anchorData.x << 8, anchorData.y << 8, 0);
				lastCameraX = 0; lastCameraY = 0;
			}

			// Every level object is tried; spawnSpriteAt skips objects whose kind isn't 0.
			for ( int i = 0; i < this.levelData.objectCount; i++ ) {

				spawnSpriteAt( ( short ) i);
			}
			
			playLevelMusic();
			
			// A zero-length tick settles the freshly spawned sprites before the first frame.
			tick(0);
			rebuildActiveList();
			if (levelData.timeLimit > 0) {
				// Seconds become milliseconds plus one; a 90 s limit starts at 90001 and shows
				// 1:30.
				startTimer((levelData.timeLimit * 1000) + 1);
				startCountdown();
			} else {
				// Untimed levels put the display into state 3 with no time left, so the next
				// positive-dt tick hides it.
				this.state = 3;
				stateTimer = 0;
			}
			
			if (transitTo)
				game.fadeIn();
			
		} else {
			playLevelMusic();
		}
	}
	
	/**
	 * Looks up the template (an Error from the cache yields null), then takes the first inactive
	 * slot of the template's group whose load succeeds; a failed load clears that slot and tries
	 * the next. Type 4 becomes the target and anchor. If no slot works, the template is released
	 * back to the cache.
	 */
	public final Sprite spawnSprite( short type, int x, int y, int level) {
		if ( type == -1 )
			return null;
		SpriteData temp;
		try {
			temp = (SpriteData)game.templateCache.get(type);
		} catch (Error e) {
			return null;
		} 
		Sprite slot;
		for (int i = 0; i < 19; i++)
		{
			slot = sprites[i];
			if (slot.active || temp.group != slot.group)
				continue;
			slot.template = temp;
			if (!slot.load())
			{
				slot.template = null;
				continue;
			}
			slot.active = true;
			slot.template = temp;
			slot.removed = false;
			slot.setX(x);
			slot.y = y;
			slot.setAnimation( ( short ) slot.template.idleAnim );
			slot.setState(2);
			slot.setLevel(level);
			if (type == 4)
				setTarget(slot);
			return slot;
		}
		game.templateCache.release(temp);
		return null;
	}
	
	private Sprite spawnFromTemplate(short type, short templateIndex, int priority) {

		final SpriteSpawn orig = (SpriteSpawn)levelData.objects[templateIndex];
			
		// A priority of -1 means the level comes from the spawn object itself.
		int priority1 = (priority == -1) ? ((SpriteSpawn)getTemplate(templateIndex)).level : priority;
		
		// Map coordinates are converted to 8-bit fixed point, with y placed one unit above the
		// object's row.
		Sprite sprite = spawnSprite(type, orig.x << 8, (orig.y << 8) - 1, priority1);
		if (sprite == null)
			return null;
		
		sprite.wave = orig.wave;
		sprite.amount = orig.amount;

		return sprite;
	}
	
	
	/**
	 * Removes sprites by swapping in the last entry and re-checking index i, so spriteOrder is
	 * left unordered until rebuildActiveList. Every remaining sprite, the dead one included, is
	 * unlinked from it, and those whose behavior mode isn't 0 get event 2 with the dead sprite.
	 */
	private void removeDeadSprites() {
		
		for (int i = 0; i < spriteCount; i++) {
			
			Sprite sprite = sprites[spriteOrder[i]];
			if (!sprite.removed)
				continue;

			if (sprite == target)
				target = null;
			if (sprite == anchor)
				anchor = null;

			for (int j = 0; j < spriteCount; j++) {

				Sprite child = sprites[spriteOrder[j]];
				if (child.linked == sprite)
					child.linked = null;
				
				if (child.behavior != null && child.behavior.mode != 0)
					child.behavior.onEvent(
							child, 2, 0, 0, sprite);
			}
			spriteOrder[i] = spriteOrder[spriteCount - 1];
			spriteCount--;
			i--;
			sprite.reset();
		}
	}

	/**
	 * Slot counts match the constructor's groups (1, 2, 8); group 4 and pairs within a single
	 * group are never checked.
	 */
	private void resolveCollisions() {

		resolvePairs(1, 2, group1Start, group2Start, 1, 2);
		resolvePairs(1, 3, group1Start, group3Start, 1, 8);
		resolvePairs(2, 3, group2Start, group3Start, 2, 8);
	}
	
	/**
	 * Resolves pairwise collisions between sprites of two groups.
	 * Uses bounding box overlap.
	 *
	 * @param groupA  first group index
	 * @param groupB  second group index
	 * @param startA  first slot of group A
	 * @param startB  first slot of group B
	 * @param countA  number of slots in group A
	 * @param countB  number of slots in group B
	 */
	private void resolvePairs(int groupA, int groupB, int startA, int startB,
			int countA, int countB) {

		for (int i = startA; i < startA + countA; i++) {
			final Sprite a = sprites[i];
			if (!a.active)
				continue;

			// Within a single group, j starts after i so no pair is tested twice or against
			// itself.
			int j = (groupA == groupB) ? i + 1 : startB;
			for (int e = startB + countB; j < e; j++) {
				final Sprite other = sprites[j];
				if (!other.active)
					continue;
				
				if (overlaps(a, other)) {
					switch (groupA) {
					case 1:
						switch (groupB) {
						case 2:
							collideSprites(a, other);
							break;
						case 3:
							collideSpecial(a, other);
							break;
						}
						break;
					case 2:
						switch (groupB) {
						case 3:
							collideAlt(a, other);
							break;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Boxes span x ± halfWidth and from y - height up to y, so y is the sprite's bottom; touching
	 * edges count as overlap, and a zero-height sprite never overlaps. Example: a 90..110 and b
	 * 110..120 overlap in x.
	 */
	private static boolean overlaps(Sprite a, Sprite b) {
		
		int h1 = a.x - a.template.halfWidth;
		int h2 = a.x + a.template.halfWidth;
		int h3 = b.x - b.template.halfWidth;
		int h4 = b.x + b.template.halfWidth;
		if (!(h1 > h4 || h2 < h3))
		{
			int v1 = a.getHeight();
			if (v1 == 0)
				return false;
			int v3 = b.getHeight();
			if (v3 == 0)
				return false;
			int v2 = a.y - v1;
			int v4 = a.y;
			int v5 = b.y - v3;
			int v6 = b.y;
			if (!(v2 > v6 || v4 < v5))
				return true;
		}
		return false;
	}

	/**
	 * If a's current attack hits b's group and b isn't already hurt, knocked, dying or falling, b
	 * loses 7680 (30 in the health fixed point). At 0 health it is knocked back upward; otherwise
	 * it plays its hurt animation. If a's attack doesn't hit b's group, the roles swap and b may
	 * hit a, unless a is stunned or acting.
	 */
	private void collideSprites(Sprite a, Sprite b)
	{
		if (a.currentAnim.hitGroup == b.template.group)
		{
			if (b.currentAnim.id == b.template.hurtAnim || b.currentAnim.id == b.template.knockAnim 
				|| b.currentAnim.id == b.template.dieAnim || b.currentAnim.id == b.template.fallAnim)
				return;
			
			b.addHealth(-7680);

			boolean toward = b.health == 0;

			if (toward) {
				b.setAnimation((short)b.template.knockAnim);
				b.speedY = -800;
				b.speedX = -128;
			} else {
				b.setAnimation((short)b.template.hurtAnim);
			}
		}
		else 
		{
			if (a.isStunned() || a.isActing())
				return;
			collideDrop(b, a);
		}
	}

	/**
	 * Here a is the attacker and b the victim; a victim already in its hurt animation is spared,
	 * and one reaching 0 health is stunned for 7000.
	 */
	private static void collideDrop(Sprite a, Sprite b) {

		if (a.currentAnim.hitGroup == b.template.group && b.currentAnim.id != b.template.hurtAnim)
		{
			b.setAnimation((short)b.template.hurtAnim);
			
			b.addHealth(-7680);
			if (b.health == 0) {
				b.stun(7000);
			}
		}
	}
	
	/**
	 * Type 0 sprites take damage only from hitGroup 2 while on animation 1, and switch to
	 * animation 3 at 0 health; other types are pushed instead.
	 */
	private void collideSpecial(Sprite a, Sprite b) {
		if (b.template.type == 0) {

			if (a.currentAnim.hitGroup == 2 && b.currentAnim.id == 1) {
				b.addHealth(-7680);
				if (b.health == 0) {
					b.setAnimation((short) 3);
				} else {
					b.setAnimation((short)b.template.hurtAnim);
				}
			}
		} else {

			if (collidePush(a, b))
				return;
		}
	}

	private void collideAlt(Sprite a, Sprite b) {
		collidePush(a, b);
	}

	/** Pushes the non-solid sprite of the pair out of the solid one. */
	private boolean collidePush(Sprite a, Sprite b) {
		// No push when neither sprite is solid or either sits on layer 0 or 1. When both are solid
		// it returns true without moving either, and a targetX equal to the other's x moves
		// nothing.
		if ((!a.currentAnim.solid && !b.currentAnim.solid)
				|| a.template.layer <= 1 || b.template.layer <= 1)
			return false;
		if (!a.currentAnim.solid) {
			if (a.targetX < b.x)
				pushSprite(a, b, 1);
			else if (a.targetX > b.x)
				pushSprite(a, b, -1);
		} else if (!b.currentAnim.solid) {
			if (b.targetX < a.x)
				pushSprite(b, a, 1);
			else if (b.targetX > a.x)
				pushSprite(b, a, -1);
		}
		return true;
	}
	
	private static void pushSprite(Sprite a, Sprite b, int off) {
		
		// Example: b.x 1000 with halfWidths 40 and 20, off 1, gives a.x = 939, one unit clear of
		// the inclusive overlap test; off -1 gives 1061.
		a.setX(b.x - ((b.template.halfWidth + a.template.halfWidth) * off + off));
	}
	

	/**
	 * Lists active slots in ascending slot order.
	 */
	private void rebuildActiveList() {

		spriteCount = 0;
		for (int i = 0; i < 19; i++) {

			if (sprites[i].active)
				spriteOrder[spriteCount++] = (short) i;
		}
	}
	
	/**
	 * When no non-trigger sprite of the current wave remains, every type 1 trigger of that wave
	 * switches to animation 1 and spawnTimer becomes 2000. While spawnTimer > 0, the timer counts
	 * down only on ticks when the target is more than two tiles past the first such trigger (sw <<
	 * 9 is 2 tiles in 8-bit fixed point). When it expires, wave advances.
	 */
	private void updateWave(int dt) {
		
		if (levelData.waveCount <= 0)
			return;
		if (spawnTimer > 0) {
			boolean trigger = false;
			int i;
			Sprite trig = null;
			// the wave's trigger fires once the target has passed it
			for (i = 0; i < spriteCount; i++) {
				final Sprite sprite = sprites[spriteOrder[i]];
				if (sprite.template.type != 1 || sprite.wave != wave)
					continue;
				trig = sprite;
				int sw = hud.getTileSize();
				if (target == null)
					break;
				if (sprite.direction == 1)
					trigger = target.x <= (sprite.x - (sw << 9));
				else
					trigger = target.x >= (sprite.x + (sw << 9));
				break;
			}
			if (trigger) {
				trig.setAnimation((short)0);
				
				if (spawnTimer <= dt) {
					spawnTimer = 0;
					wave++;
				} else {
					spawnTimer -= dt;
				}
			}
			return;
		}
		// Levels flagged endsAfterWaves are cleared once wave reaches waveCount.
		if (this.levelData.endsAfterWaves && wave >= levelData.waveCount)
		{
			endLevel(true);
			return;
		}
		if ((countPending() == 0))
		{
			for (int i = 0; i < spriteCount; i++)
			{
				final Sprite s = sprites[spriteOrder[i]];
				
				if (s.wave != wave || s.template.type != 1)
					continue;
				s.setAnimation((short)1);
			}
			spawnTimer = 2000;
		}
	}

	/** Restores the target's health while it idles or moves. */
	private void boostTarget(int dt) {

		if (target.currentAnim != target.template.anims[target.template.idleAnim] && target.currentAnim != target.template.anims[target.template.moveAnim])
			return;
		target.addHealth(16 * dt >> 4);
	}
	
	public final void setPaused(boolean paused) {
		this.paused = paused;
		// On unpause, flags 3 and 4 still held are re-fired so listeners and an acting target see
		// them again.
		if (!paused) {
			
			boolean[] flags = getFlags( 1 );
			if (flags[ 3 ])
				activateFlag( 3 );
			if (flags[ 4 ])
				activateFlag( 4 );
		}
	}
	
	public final boolean[] getFlags( int bank ) {

		// Banks are 1-based; bank 0 or above 4 is out of range.
		return ( boolean[] ) flagSets[ bank - 1 ];
	}
	
	public final int getCount( int bank ) {

		return flagCounts[ bank - 1 ];
	}
	
	/**
	 * Clears all the flags of the specified flag set.
	 * @param set flag set to clear
	 */
	public final void clearFlags( int set ) {

		// Set 0 clears nothing but still resets input.
		if ( set != 0 ) {
			final boolean[] flags = ( boolean[] ) flagSets[ set - 1 ];
			for ( int i = 0; i < flags.length; i++ ) flags[ i ] = false;
			flagCounts[ set - 1 ] = flags.length;
		}
		game.resetInput();
	}
	
	public final void setSound(boolean sound) {
		game.sound.setEnabled(sound);
	}
	public final void setVolume(int volume) {
		game.sound.setVolume(volume);
	}
	
	public final void activateFlag( int id ) {

		if (game.isMenuOpen())
			return;

		// While listeners refresh, getCount(1) returns the flag id, then goes back to the bank
		// length. The flag is set even when paused, but refreshes are skipped, and an acting
		// target's action is extended by 400.
		flagCounts[ 0 ] = id;

		final boolean[] flags = getFlags( 1 );

		flags[ id ] = true;

		if (!paused) {
			for (int i = 0; i < spriteCount; i++)
			{
				final Sprite sprite = sprites[ spriteOrder[ i ] ];
				if (sprite.listenMode == 1)
					sprite.refresh();
			}
		}
		flagCounts[ 0 ] = flags.length;
		
		if (target != null && target.isActing()) 
		{
			target.extendAction(400);
		}
	}
	
	public final void deactivateFlag( int id ) {

		boolean blocked = (game.inputBlocked);
		// Ignored only when a menu is open and input isn't blocked; unlike activateFlag, listeners
		// refresh even while paused.
		boolean menu = (!blocked) && (game.isMenuOpen());
		if (menu)
			return;
		
		final boolean[] flags = getFlags( 1 );

		flags[ id ] = false;

		for (int i = 0; i < spriteCount; i++)
		{
			final Sprite sprite = sprites[ spriteOrder[ i ] ];
			if (sprite.listenMode == 1)
				sprite.refresh();
		}
	}
	
	private void startTimer(int duration) {
		
		// In an untimed game, timeLeft is still set but never counts down.
		timerRunning = !game.untimed;
		timeLeft = duration;
	}
	public final void stopTimer() {
		timerRunning = false;
	}
	
	private void startCountdown() {
		
		if (game.untimed)
			return;
		// The slide-in starts only from the hidden state; the bonus is reset either way.
		if (this.state == 0)
		{
			this.state = 1;
			stateTimer = 500;
		}
		this.bonus = 0;
		this.bonusReady = false;
	}
	
	public final void beginExit() {
		
		this.state = 3;
		stateTimer = 500;
	}
	
	/**
	 * The previous target loses control, and the new one becomes the camera anchor too.
	 */
	private void setTarget(Sprite c) {
		
		if (c == null)
			return;
		if (this.target != null)
			this.target.setControl(0);
		this.target = c;
		this.target.setControl(1);
		this.anchor = this.target;
	}
	
	public final int countType3() {
		int count = 0;
		// Scans all 19 slots by their active flag rather than spriteOrder.
		for (int num = 0; num < 19; num++)
		{
			final Sprite spr = sprites[num];
			if (!spr.active)
				continue;
			final short type = spr.template.type;
			if (type == 3)
				count++;
		}
		return count;
	}
	
	/** Counts the sprites of the current wave that still have to be cleared. */
	private int countPending()
	{
		int count = 0;
		for (int i = 0; i < spriteCount; i++)
		{
			final Sprite s = sprites[spriteOrder[i]];
			final short type = s.template.type;
			if (type != 1 && s.wave == wave)
			{
				int num = s.template.type == 2 ? s.amount : 1;
				count += num;
			}
		}
		return count;
	}
	
	private void finishAndAdvance() {
		
		// Held flags are cleared and listeners refreshed so input doesn't carry into the next
		// level.
		boolean[] flags = getFlags(1);
		for (byte i = 0; i < flags.length; i++) flags[i] = false;
		for (int i = 0; i < spriteCount; i++)
		{
			final Sprite sprite = sprites[ spriteOrder[ i ] ];
			if (sprite.listenMode == 1)
				sprite.refresh();
		}
		
		if (game.isDemo() && levelIndex == 1)
			game.onDemoFinish();
		else
			game.levelFlow.finish(nextLevelIndex(), true);
	}
	
	private short nextLevelIndex()
	{
		// Indexes wrap after 5: level 5 leads to 0.
		return (short)((levelIndex + 1) % 6);
	}
	
	/** Converts a map x coordinate to a screen x coordinate. */
	public final int toScreenX(int x) {
		
		// The shift binds last: ((x*scaleX) >> 8) - cameraX, then >> 8. Example: x 2560 (10.0) at
		// scale 384 with camera 0 gives 15 pixels.
		return ((x * scaleX) >> 8) - cameraX >> 8;
	}
	
	/** Converts a map y coordinate to a screen y coordinate. */
	public final int toScreenY(int y) {
		
		return ((y * scaleY) >> 8) - cameraY >> 8;
	}
	
	private void endLevel(boolean cleared) {
		
		if (cleared)
			finishAndAdvance();
		else
			game.levelFlow.finish(this.levelIndex, false);
	}
	
	/**
	 * Only objects of kind 0 spawn, using their own sprite type and level.
	 */
	private void spawnSpriteAt(short index) {
		LevelObject template = levelData.objects[index];
		if (template.kind != 0)
			return;
		SpriteSpawn sptemplate = (SpriteSpawn) template;
		spawnFromTemplate((short)sptemplate.spriteType, index, sptemplate.level);
	}
	
	private static boolean isLocked() {
		// Always false, so render never stops here.
		return false;
	}
	
	private LevelObject getTemplate(short index) {

		return levelData.objects[index];
	}
	
	/** Centers the camera on the scroller, clamps it to the map and limits its speed. */
	private void updateCamera() {
		
		// screenWidth << 7 is half the screen width in 8-bit fixed point, so the camera centres on
		// the scroller.
		cameraX = (scroller.x * scaleX >> 8) - (game.screenWidth << 7);
		cameraY = (scroller.y * scaleY >> 8) - (game.screenHeight << 7);

		if (game.screenWidth << 8 < mapWidth) {
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX >= mapWidth - (game.screenWidth << 8)) {
				cameraX = mapWidth - (game.screenWidth << 8);
			}
		}
		else cameraX = (mapWidth >> 1) - (game.screenWidth << 7);

		if (game.screenHeight << 8 < mapHeight) {
			// Open top or bottom edges let the camera pass that edge.
			if (cameraY < 0 && levelData.openTop == 0) {
				cameraY = 0;
			} else if (cameraY >= mapHeight - (game.screenHeight << 8) && levelData.openBottom == 0) {
				cameraY = mapHeight - (game.screenHeight << 8);
			}
		}
		else if (levelData.openTop == 0 && levelData.openBottom == 0)
			cameraY = (mapHeight >> 1) - (game.screenHeight << 7);

		// Only when the previous position was out of bounds does the camera move at most 0x500 per
		// frame; for example, last -3000 and new 0 gives -1720.
		if (cameraX != lastCameraX
				&& ((lastCameraX < 0) || (lastCameraX > mapWidth - (game.screenWidth << 8)))) {
			cameraDeltaX = cameraX - lastCameraX;
			int maxOff = 0x500;
			cameraX = lastCameraX + ((MathUtil.abs(cameraDeltaX) > maxOff) ? ((cameraDeltaX < 0) ? -maxOff : maxOff) : 
				cameraDeltaX);
		}
		if (cameraY != lastCameraY
				&& ((lastCameraY < 0 && levelData.openTop == 0) 
						|| (lastCameraY > mapHeight - (game.screenHeight << 8) && levelData.openBottom == 0))) {
			cameraDeltaY = cameraY - lastCameraY;
			int maxOff = 0x500;
			cameraY = lastCameraY + ((MathUtil.abs(cameraDeltaY) > maxOff) ? ((cameraDeltaY < 0) ? -maxOff : maxOff) : 
				cameraDeltaY);
		}
		lastCameraX = cameraX;
		lastCameraY = cameraY;

		cameraX += scrollVx * scaleX;
		cameraY += scrollVy * scaleY;
	}
	
	/**
	 * Plays the level's music when it has one; level 0 also shows the tutorial.
	 */
	private void playLevelMusic() {
		
		if (levelData.musicId != -1)
			game.playMusic(levelData.musicId);
		
		if (levelIndex == 0)
			game.tutorial.show(true, false, false);
	}

}
