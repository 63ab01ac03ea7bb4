/*
 * Runs one playable board. It holds a pool of 220 pieces and per-cell linked lists that index
 * those pieces by tile. Each frame it moves pieces, applies object-specific rules, resolves
 * collisions between pieces and draws the result. Input comes in through handleCommand and
 * releaseCommand, which set flags in the first slot layer and re-evaluate the player's rules. A
 * board is built by a queued state machine: queueLoad records the request, and update then spends
 * each frame's dt as a millisecond budget in stepLoader until loadState returns to zero, with
 * normal play held off until then. Positions carry 8 fractional bits, so (pos >> 8) / tileWidth
 * gives a cell. A level cursor, a clock and progress counters link each finished board to the next
 * one queued.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.slic.Animator;
import com.ralvidor.ui.Graphics;

public class Level
{
	/**
	 * Size of the piece pool and of activeIndices; spawnActor returns null once no inactive slot
	 * fits the requested kind.
	 */
	private static final int MAX_BOARD_SLOTS = 220;
	/**
	 * Four slot layers, addressed 1-based through slotFlags and slotCount, each holding
	 * NUM_BOARD_FLAGS booleans.
	 */
	private static final int NUM_FLAG_SETS = 4;
	/**
	 * Also the resting value of each slotCounts entry; input code briefly stores the pressed
	 * command there and then restores this value.
	 */
	private static final int NUM_BOARD_FLAGS = 12;
	/**
	 * Capacity of clearedIds; markCleared silently drops a new id once all 64 entries are taken.
	 */
	private static final int MAX_CLEARED_TRAPS = 64;
	private static final int IDLE_PROMPT_DELAY = 3000;
	private static final int DEFAULT_PROMPT_DELAY = 2000;
	/**
	 * Milliseconds that gameMode 1 spends in its intro: update only counts this down, and
	 * handleCommand refuses movement input until it reaches zero.
	 */
	private static final int INTRO_COUNTDOWN = 3999;
	private static final int RARE_PICKUP_SCORE = 45000;
	private static final int BOOST_DURATION = 5000;
	private static final int ROW_WRAP = 21;
	/**
	 * When the counting-down clock crosses this value in milliseconds, update plays music 4 or
	 * sound 4 once, depending on the sound player's priority.
	 */
	private static final int COUNTDOWN_MUSIC_THRESHOLD = 10000;
	private static final int FLASH_DURATION = 300;
	private static final int FLAG_WHITE = 0x00ffffff;
	private static final int LOAD_PHASE_INIT = 1;
	private static final int LOAD_PHASE_DONE = 0;
	/**
	 * Sentinel for firstCommand and lastCommand meaning that no command is held.
	 */
	private static final int NO_COMMAND = -1000;
	/**
	 * Phase values are driven by handleCommand, releaseCommand and update; the plain literals 0 to
	 * 3 used elsewhere in this class are the same values.
	 */
	private static final int PHASE_READY = 0;
	private static final int PHASE_SELECTING = 1;
	private static final int PHASE_MOVING = 2;
	private static final int PHASE_AUTOMATION = 3;
	public PykeGame game;
	public TextRenderer font;
	public LevelData levelData;
	/**
	 * Entry i belongs to layer i + 1; while rules are evaluated for a press it holds the pressed
	 * command, and otherwise it holds NUM_BOARD_FLAGS.
	 */
	public int[] slotCounts = new int[NUM_FLAG_SETS];
	public Object[] slotFlagSets = new Object[NUM_FLAG_SETS];
	/**
	 * firstCommand is the earliest command still held and lastCommand the most recent;
	 * releaseCommand uses firstCommand to resume an older held command.
	 */
	public int firstCommand = NO_COMMAND;
	public int lastCommand = NO_COMMAND;
	public Camera camera;
	public Piece focusActor;
	public int drawOffsetX;
	public int drawOffsetY;
	public MapView board;
	/**
	 * Every slot is filled with a Piece in the constructor; activeIndices[0..activeCount) lists
	 * the slots currently in play, in no particular order, because removal swaps in the last
	 * entry.
	 */
	public Piece[] actors = new Piece[MAX_BOARD_SLOTS];
	public short[] activeIndices = new short[MAX_BOARD_SLOTS];
	public int activeCount;
	public Piece player;
	public int tickCounter;
	public int lastIndex;
	public AnimState timer;
	public StatusBar hud;
	public TimerHud particles;
	public HudPanel overlay;
	public CounterHud messages;
	public int levelIndex;
	public boolean paused;
	public int idleTicks;
	public int savedCameraX;
	public int savedCameraY;
	public boolean started;
	public boolean playerSpawned;
	public boolean loading;
	public boolean restoring;
	public int savedLevelIndex;
	public int savedX;
	public int savedY;
	public byte[] savedDirs;
	public byte[] dirBuffer;
	/**
	 * Encodes the level-select position as row * ROW_WRAP + column; it is a byte, so rows up to 5
	 * with ROW_WRAP 21 stay below 127.
	 */
	public byte cursor;
	public short collected;
	public short collectTarget;
	public boolean hasKeyA;
	public boolean hasKeyB;
	public boolean hasKeyC;
	public short pendingAction;
	public byte stage;
	public int invulnTimer;
	public Piece lureActor = null;
	public boolean lureActive;
	/**
	 * Both start at 1600 ms; moveTimer drives the stepping cycle of objectId 53 pieces, and
	 * warningTimer delays the check that replaces objectId 31 pieces.
	 */
	public int warningTimer = 1600;
	public int moveTimer = 1600;
	public int targetX;
	public int targetY;
	public byte moveDir;
	public DialogBox bannerSprite;
	public boolean inMenu;
	public int menuChoice;
	public int menuX;
	public int menuY;
	public byte gameMode;
	public int introTimer;
	public boolean endingFlag;
	public int boostTimer;
	public Piece shadowActor;
	public int flashTimer;
	public boolean trapsEnabled;
	public boolean strictTraps;
	/**
	 * Holds trap ids already shown, with -1 marking a free entry; the constructor fills it with
	 * -1.
	 */
	public short[] clearedIds;
	public Piece followActor;
	/**
	 * Zero means idle; queueLoad sets it to 1, and stepLoader advances it through 14 before
	 * returning it to zero.
	 */
	public byte loadState;
	public short pendingLevelId;
	public int loadSpawnIndex;
	public int loadExitIndex;
	public int loadStep;
	public boolean loadFadeIn;
	// Per-cell linked lists of actors, ordered by kind priority
	public Piece[][] cellHeads = new Piece[40][40];
	/**
	 * Movement phase, one of the PHASE_ values.
	 */
	public int phase = 0;
	public int reservedIndex = 0;
	public int reservedCount = 0;

	public Level(PykeGame pykeGame)
	{
		// Row 1, column 1 gives cursor 1 * 21 + 1 = 22, and row(22) = 1 and column(22) = 1 read it
		// back.
		setCursor(1, 1);
		collected = 0;
		collectTarget = 1;
		hasKeyA = false;
		hasKeyB = false;
		hasKeyC = false;
		pendingAction = -1;
		stage = 0;
		inMenu = false;
		gameMode = 0;
		endingFlag = false;
		// The trap switches take their starting values from the game's soundOn and vibrateOn
		// flags.
		trapsEnabled = pykeGame.soundOn;
		strictTraps = pykeGame.vibrateOn;
		clearedIds = new short[MAX_CLEARED_TRAPS];
		for (int slot = 0; slot < MAX_CLEARED_TRAPS; ++slot)
			clearedIds[slot] = -1;
		game = pykeGame;
		font = game.boardView.acquireLayout((short)1);
		camera = new Camera(this);
		board = new MapView(this);
		timer = new AnimState(this);
		hud = new StatusBar(this);
		// The status bar's spacing is used as the vertical base for the three other HUD parts, so
		// hud must be created first.
		int spacing = hud.getSpacing();
		particles = new TimerHud(this);
		particles.setBaseY(spacing);
		overlay = new HudPanel(this);
		overlay.press();
		overlay.setMode(spacing);
		messages = new CounterHud(this);
		messages.setY(spacing);
		messages.start();
		for (int i = 0; i < NUM_FLAG_SETS; ++i)
		{
			boolean[] flags = new boolean[NUM_BOARD_FLAGS];
			slotFlagSets[i] = flags;
			for (int j = 0; j < NUM_BOARD_FLAGS; ++j)
				flags[j] = false;
			slotCounts[i] = NUM_BOARD_FLAGS;
		}
		// Every piece and its Animator are allocated up front, so spawning only reuses slots; each
		// piece keeps a back-reference to this level.
		for (int i = 0; i < MAX_BOARD_SLOTS; ++i)
		{
			Piece piece = actors[i] = new Piece();
			piece.game = this;
			piece.sprite = new Animator(game.spriteSheet, 0);
		}
		// Reserve the first slots for specific piece modes; the rest are generic
		int index = 0;
		// These loops give slot 0 mode 1, slot 1 mode 2, slot 2 mode 3, slot 3 mode 4, slot 4 mode
		// 5, slots 5 to 7 mode 6 and slot 8 mode 7; spawnActor gives a slot with a nonzero mode
		// only to a kind whose sizeX equals it.
		for (int i = 0; i < 1; ++i)
		{
			actors[index].mode = 1;
			index++;
		}
		for (int i = 0; i < 1; ++i)
		{
			actors[index].mode = 2;
			index++;
		}
		for (int i = 0; i < 1; ++i)
		{
			actors[index].mode = 3;
			index++;
		}
		for (int i = 0; i < 1; ++i)
		{
			actors[index].mode = 4;
			index++;
		}
		for (int i = 0; i < 1; ++i)
		{
			actors[index].mode = 5;
			index++;
		}
		for (int i = 0; i < 3; ++i)
		{
			actors[index].mode = 6;
			index++;
		}
		for (int i = 0; i < 1; ++i)
		{
			actors[index].mode = 7;
			index++;
		}
		// Slots 9 to 219 have mode 0 and accept a kind of any sizeX.
		for (; index < actors.length; ++index)
			actors[index].mode = 0;
		savedDirs = new byte[4];
		dirBuffer = new byte[4];
	}

	/**
	 * Releases active pieces, level data, HUD parts, board and camera, and nulls those fields, so
	 * no other method may be called on this level afterwards.
	 */
	public void dispose()
	{
		for (int i = 0; i < activeCount; ++i)
		{
			Piece piece = actors[activeIndices[i]];
			piece.sprite.release();
			piece.release();
			piece = null;
		}
		if (levelData != null)
		{
			levelData.releaseEntities();
			levelData = null;
		}
		messages.dispose();
		messages = null;
		overlay.dispose();
		overlay = null;
		particles.dispose();
		particles = null;
		hud.dispose();
		hud = null;
		timer.tick();
		timer = null;
		board.unloadMap();
		board = null;
		camera.reset();
		camera = null;
	}
	
	/**
	 * Linear scan of all 64 entries; callers skip the id -1, since it would match every free
	 * entry.
	 */
	public boolean isCleared(int index)
	{
		for (int slot = 0; slot < MAX_CLEARED_TRAPS; ++slot)
			if (clearedIds[slot] == index)
				return true;
		return false;
	}

	/**
	 * Stops at an existing copy, so ids are never stored twice, and otherwise takes the first free
	 * entry; because entries are only filled, never cleared, free entries always follow the used
	 * ones.
	 */
	public void markCleared(int index)
	{
		for (int slot = 0; slot < MAX_CLEARED_TRAPS; ++slot)
		{
			if (clearedIds[slot] == index)
				return;
			if (clearedIds[slot] < 0)
			{
				clearedIds[slot] = (short)index;
				return;
			}
		}
	}
	
	/**
	 * Decodes the column from a cursor value; for cursor 23, (22 % 21) + 1 = 2.
	 */
	public int column(int index)
	{
		return (index - 1) % ROW_WRAP + 1;
	}

	/**
	 * Decodes the row; for cursor 23, 22 / 21 = 1, and for cursor 43, 42 / 21 = 2.
	 */
	public int row(int index)
	{
		return (index - 1) / ROW_WRAP;
	}
	
	/**
	 * Layer 0 encodes like setCursor; layer 1 always returns row 5 of the cursor space (105 +
	 * column), whatever row is passed; any other layer gives 0.
	 */
	public int cellIndex(int column, int row, int layer)
	{
		if (layer == 0) return row * ROW_WRAP + column;
		if (layer == 1) return ROW_WRAP * 5 + column;
		return 0;
	}

	/**
	 * One row is always open, and one more for each of bonus and streak above zero, so the result
	 * is 1 to 3 and bounds moveDown.
	 */
	public int countLayers()
	{
		int count = 1;
		if (game.inputHandler.bonus > 0) ++count;
		if (game.inputHandler.streak > 0) ++count;
		return count;
	}

	/**
	 * Row 1 is limited by progress, row 2 by bonus, row 3 by streak, and row 5 by a fixed 5; any
	 * other row allows only column 1.
	 */
	public int maxColumnInLayer()
	{
		int max = 1;
		if (row(cursor) == 1) max = game.inputHandler.progress; else
		if (row(cursor) == 2) max = game.inputHandler.bonus; else
		if (row(cursor) == 3) max = game.inputHandler.streak; else
		if (row(cursor) == 5) max = 5;
		return max;
	}

	public void setCursor(int column, int row)
	{
		cursor = (byte)(row * ROW_WRAP + column);
	}

	public void moveUp()
	{
		// Row 1 is the top; moving up subtracts a whole row of 21 from the encoded cursor.
		if (row(cursor) > 1)
			cursor -= ROW_WRAP;
	}

	public void moveDown()
	{
		// The cursor may go down only to the last open row given by countLayers.
		if (row(cursor) < countLayers())
			cursor += ROW_WRAP;
	}

	public void moveLeft()
	{
		if (column(cursor) > 1)
			--cursor;
	}

	public void moveRight()
	{
		// The right bound depends on the cursor's current row, so moving right in row 2 is limited
		// by the bonus counter.
		int maxColumn = maxColumnInLayer();
		if (column(cursor) < maxColumn)
			++cursor;
	}

	/**
	 * Simulates a press and release of slot in layer 1: it sets the flag and the layer's count,
	 * re-evaluates every active piece in group 1, then clears both and evaluates those pieces
	 * again so rules see both edges.
	 */
	public void pressSlot(int slot)
	{
		int layer = 1;
		slotCounts[layer - 1] = slot;
		slotFlags(layer)[slot] = true;
		for (int i = 0; i < activeCount; ++i)
		{
			Piece piece = actors[activeIndices[i]];
			if (piece.group == layer)
				piece.evaluateRules();
		}
		slotCounts[layer - 1] = NUM_BOARD_FLAGS;
		int releasedLayer = 1;
		slotFlags(releasedLayer)[slot] = false;
		for (int i = 0; i < activeCount; ++i)
		{
			Piece piece = actors[activeIndices[i]];
			if (piece.group == releasedLayer)
				piece.evaluateRules();
		}
	}
	
	/**
	 * Ignored entirely while paused; otherwise it records the command and then, in order, updates
	 * the phase, toggles or feeds the free-camera menu, or sets the layer-1 flag for the command
	 * and lets the player interact with the cell it faces.
	 */
	public void handleCommand(int command)
	{
		if (paused) return;
		if (firstCommand == NO_COMMAND)
			firstCommand = command;
		lastCommand = command;
		// Command 7 switches phase to moving from ready or selecting, and back to ready from
		// moving or automation.
		if (command == 7)
		{
			if (phase != PHASE_MOVING && phase != PHASE_AUTOMATION) phase = 2;
			else phase = 0;
		}
		// A command 0 outside the menu is rewritten by phase: from ready it stays 0 and enters
		// selecting only when pendingAction is set, otherwise it becomes 7. From selecting it
		// fires pressSlot(0) and becomes 7, and from moving or automation it also becomes 7.
		if (command == 0 && !inMenu)
		{
			switch (phase)
			{
				case PHASE_READY:
					if (pendingAction != -1)
					{
						command = 0;
						phase = 1;
					}
					else
					{
						command = 7;
						phase = 2;
					}
					break;
				case PHASE_SELECTING:
					pressSlot(0);
					command = 7;
					phase = 2;
					break;
				case PHASE_AUTOMATION:
					command = 7;
					phase = 2;
					break;
				case PHASE_MOVING:
					command = 7;
					phase = 0;
					break;
			}
		}
		// Command 6 toggles the free-camera menu only in gameMode 0; opening it starts the menu
		// view at the player's position and drops the camera focus, and closing it refocuses on
		// the player.
		if (command == 6 && gameMode == 0)
		{
			if (inMenu)
				focusActor = player;
			else
			{
				menuX = player.posX;
				menuY = player.posY;
				focusActor = (Piece) null;
			}
			inMenu = !inMenu;
		}
		else if (inMenu)
			menuChoice = command;
		else
		{
			// Movement is refused during the intro countdown and while a teleport is pending
			// through lureActive.
			if (introTimer > 0)
				return;
			if (lureActive)
				return;
			int layer = 1;
			// The command indexes the 12-entry flag array, so it must be 0 to 11; slotCounts[0]
			// holds the command only while the player's rules run.
			slotCounts[layer - 1] = command;
			slotFlags(layer)[command] = true;
			if (player != null && player.group == layer)
				player.evaluateRules();
			slotCounts[layer - 1] = NUM_BOARD_FLAGS;
			// Interaction happens only while the player is in state parts[12]; its direction picks
			// the facing cell, with 1 giving dy -1, 2 giving dy 1, 4 giving dx 1 and 3 giving dx
			// -1.
			if (player != null && player.state == player.kind.parts[12])
			{
				int dx = 0;
				int dy = 0;
				if (player.direction == 1)
					dy = -1;
				else if (player.direction == 2)
					dy = 1;
				else if (player.direction == 4)
					dx = 1;
				else if (player.direction == 3)
					dx = -1;
				Piece target = player.getNeighbor(dx, dy);
				if (target != null && target != player && target.active)
				{
					// A push applies only to a sizeX 7 target in its speed state with objectId 38,
					// 43 or 56, and only for horizontal facing. It succeeds when tileToPixel
					// reports 1 for the next cell and that cell holds no active piece the target
					// collides with; the target then plays its weight animation in the player's
					// direction.
					if (target.kind.sizeX == 7 && target.state == target.kind.parts[target.kind.speed] && (target.kind.objectId == 38 || target.kind.objectId == 43 || target.kind.objectId == 56) && (player.direction == 4 || player.direction == 3))
					{
						int tileType = board.tileToPixel(target.posX, target.posY, dx, dy);
						Piece beyond = target.getNeighbor(dx, dy);
						if (tileType == 1 && (beyond == null || !beyond.active || !target.collidesWith(beyond)))
						{
							target.setAnimation(target.kind.weight);
							target.direction = player.direction;
							target.evaluateRules();
						}
					}
					else if (target.kind.sizeX == 9)
						onPickup(player, target);
					else if (target.kind.sizeX == 8)
					{
						// A sizeX 8 target is turned to the rotated player direction and set to
						// its group animation.
						target.setDirection(Piece.rotateDirection(player.direction));
						target.setAnimation(target.kind.group);
					}
					else if (target.kind.objectId == 26)
					{
						hasKeyC = true;
						target.removed = true;
					}
					else if (target.kind.objectId == 13)
					{
						hasKeyB = true;
						target.removed = true;
					}
					else if (target.kind.objectId == 25)
					{
						hasKeyA = true;
						target.removed = true;
					}
					else if (target.kind.objectId == 4)
					{
						// Item pickups here mirror the objectId 24 branch of resolveCollision,
						// with one difference: objectId 6 adds RARE_PICKUP_SCORE to the clock even
						// when it is at zero.
						player.takeDamage(0, -25);
						target.removed = true;
					}
					else if (target.kind.objectId == 23)
					{
						playSound(8);
						player.takeDamage(0, -200);
						target.removed = true;
					}
					else if (target.kind.objectId == 5)
					{
						boostTimer = BOOST_DURATION;
						target.removed = true;
					}
					else if (target.kind.objectId == 6)
					{
						setTime(getTime() + RARE_PICKUP_SCORE);
						target.removed = true;
					}
				}
			}
		}
	}

	/**
	 * Releasing the first-held command clears both command fields, and releasing any direction
	 * command 1 to 4 returns the phase to ready.
	 */
	public void releaseCommand(int command)
	{
		boolean blocked = false;
		if (firstCommand == command)
		{
			firstCommand = NO_COMMAND;
			lastCommand = NO_COMMAND;
		}
		if (command == 3 || command == 4 || command == 1 || command == 2)
		{
			if (phase == PHASE_SELECTING)
				phase = 0;
			else if (phase == PHASE_MOVING || phase == PHASE_AUTOMATION)
				phase = 0;
		}
		if (inMenu)
			menuChoice = -1;
		// Release is ignored only when paused and the game is not in its updating pass; otherwise
		// the layer-1 flag is cleared and the player's rules run again.
		if (game.updating)
			blocked = false;
		else if (paused)
			blocked = true;
		if (blocked)
			return;
		int layer = 1;
		slotFlags(layer)[command] = false;
		if (player != null && player.group == layer)
			player.evaluateRules();
		// Resumes an older held key: holding 3, then pressing 4 and releasing 4 leaves
		// firstCommand 3, so handleCommand(3) runs again.
		if (firstCommand != command && firstCommand != NO_COMMAND)
			handleCommand(firstCommand);
	}

	/**
	 * The order matters: loading steps, pause, phase upkeep, menu camera, end-of-life and intro
	 * checks, clock, level end, timed effects, per-piece updates, removal sweep, collisions,
	 * camera and HUD ticks. Early returns skip everything after them for that frame.
	 */
	public void update(int dt)
	{
		// While a load is queued, the frame's dt becomes the loader's time budget and nothing else
		// runs.
		if (loadState != LOAD_PHASE_DONE)
		{
			runLoadingSteps(dt);
			return;
		}
		if (paused) return;
		if (player != null)
		{
			// With no command held, a centered player in parts[12] or parts[1] is set back to
			// animation 0 while ready.
			if (phase == PHASE_READY)
			{
				if (player.state == player.kind.parts[12] && player.isCentered() && lastCommand == NO_COMMAND && firstCommand == NO_COMMAND)
					player.setAnimation((short)0);
				if (player.state == player.kind.parts[1] && player.isCentered() && lastCommand == NO_COMMAND && firstCommand == NO_COMMAND)
					player.setAnimation((short)0);
			}
			else if (phase == PHASE_SELECTING)
			{
				// Inside the selecting branch phase is always 1, so reaching parts[12] moves to
				// automation, and reaching parts[1] returns to ready and snaps the player to its
				// tile.
				if (player.state == player.kind.parts[12] && phase != PHASE_AUTOMATION)
				{
					phase = 3;
				}
				if (player.state == player.kind.parts[1])
				{
					phase = 0;
					player.setAnimation((short)0);
					player.centerOnTile();
				}
			}
			else if (phase == PHASE_AUTOMATION)
			{
				if (player.isCentered() && lastCommand == NO_COMMAND && firstCommand == NO_COMMAND)
				{
					if (player.state == player.kind.parts[12])
					{
						phase = 0;
						player.setAnimation((short)0);
					}
				}
			}
			else if (phase == PHASE_MOVING && lastCommand == NO_COMMAND && firstCommand == NO_COMMAND)
			{
				if (player.state == player.kind.parts[12] && player.isCentered())
				{
					phase = 0;
					player.setAnimation((short)0);
				}
				if (player.state == player.kind.parts[1])
				{
					phase = 0;
					player.setAnimation((short)0);
					player.centerOnTile();
				}
			}
		}
		if (inMenu)
		{
			// 0x500 is 5 pixels with 8 fractional bits; the menu camera moves that far per frame
			// in the chosen direction, independent of dt.
			int menuStep = 0x500;
			if (menuChoice == 1)
				menuY -= menuStep;
			else if (menuChoice == 2)
				menuY += menuStep;
			else if (menuChoice == 3)
				menuX -= menuStep;
			else if (menuChoice == 4)
				menuX += menuStep;
			camera.moveTo(menuX, menuY, menuStep);
			camera.update(dt);
			return;
		}
		// Play freezes while the camera is not following and an auto-advancing banner is up.
		if (!camera.following && bannerSprite != null && bannerSprite.autoAdvance)
			return;
		// A player that was spawned and has since been removed ends the board: music may be
		// restarted depending on the clock and the other manager's cursor row, the game is stopped
		// and a popup is scheduled for this level.
		if (playerSpawned && player == null)
		{
			if (timer.phase - dt < COUNTDOWN_MUSIC_THRESHOLD && game.soundPlayer.interruptible && game.soundPlayer.priority == 0)
			{
				int row = game.actorManager.row(game.actorManager.cursor);
				if (row == 1)
					game.actorManager.playMusic(0, true);
				else if (row == 2)
					game.actorManager.playMusic(1, true);
				else if (row == 3)
					game.actorManager.playMusic(2, true);
				else 
					game.actorManager.playMusic(0, true);
			}
			game.stopGame();
			game.popupManager.schedule((short)levelIndex, -2, -1);
		}
		// The first frame with a player calls suspendGame once; started stays true until the next
		// load resets it.
		if (!started && player != null)
		{
			game.suspendGame();
			started = true;
		}
		// During the gameMode 1 intro, only the countdown and the collected counter shown on the
		// HUD advance.
		if (gameMode == 1 && introTimer > 0)
		{
			introTimer -= dt;
			messages.count = collected;
			return;
		}
		// setTime sets timer.paused, and only while it is true does the clock move; gameMode 0
		// counts down, any other mode counts up, and both stop while the player is in parts[5].
		if (timer.paused)
		{
			if (gameMode == 0)
			{
				// A step larger than the remaining time clamps the clock to 0 rather than letting
				// it go negative.
				if (dt > timer.phase)
					timer.phase = 0;
				else
				{
					// Fires once on the crossing: with phase 10050 and dt 100, 10050 >= 10000 and
					// 9950 < 10000.
					if (timer.phase >= COUNTDOWN_MUSIC_THRESHOLD &&
							timer.phase - dt < COUNTDOWN_MUSIC_THRESHOLD)
					{
						if (game.soundPlayer.interruptible && game.soundPlayer.priority == 0)
							playMusic(4, false);
						else if (game.soundPlayer.interruptible && game.soundPlayer.priority == 1)
							playSound(4);
					}
					if (player != null && player.state != player.kind.parts[5])
						timer.phase -= dt;	
				}
			}
			else if (player != null && player.state != player.kind.parts[5])
				timer.phase += dt;
		}
		// At zero time in gameMode 0, the player either enters parts[5] when endingFlag is set, or
		// takes 200 damage while its typeId is positive.
		if (gameMode == 0 && getTime() <= 0 && player != null)
		{
			if (endingFlag)
			{
				if (player.state != player.kind.parts[5])
					player.setAnimation((short)5);
			}
			else if (player.typeId > 0)
				player.takeDamage(0, 200);
		}
		// Level finished: record the result and unlock further levels
		if (player != null && player.state == player.kind.parts[5] && player.sprite.isFinished())
		{
			// The result is recorded, and spawnRandom queues the next board; the queued load only
			// starts on a later frame, so the rest of this block still runs on the current board.
			game.inputHandler.recordResult(cursor, getTime(), collected);
			spawnRandom();
			
			int targetColumn = 5;
			// Progression is skipped when the stage's selectionCount is 6; otherwise finishing
			// column 5 of a row opens the next row at 1, and finishing the last open column raises
			// that row's counter.
			if (game.stage.selectionCount != 6)
			{
				if (row(cursor) == 1)
				{
					if (column(cursor) == targetColumn && game.inputHandler.bonus <= 0)
						game.inputHandler.bonus = 1;
					// With progress 3 and the cursor at row 1, column 3, maxColumnInLayer gives 3,
					// so progress becomes 4; the % 6 never takes effect because of the < 5 guard.
					if (game.inputHandler.progress < 5 && column(cursor) == maxColumnInLayer())
						game.inputHandler.progress = (game.inputHandler.progress + 1) % 6;
				}
				else if (row(cursor) == 2)
				{
					if (column(cursor) == targetColumn && game.inputHandler.streak <= 0)
						game.inputHandler.streak = 1;
					if (game.inputHandler.bonus < 5 && column(cursor) == maxColumnInLayer())
						game.inputHandler.bonus = (game.inputHandler.bonus + 1) % 6;
				}
				else if (row(cursor) == 3)
				{
					if (game.inputHandler.streak < 5 && column(cursor) == maxColumnInLayer())
						game.inputHandler.streak = (game.inputHandler.streak + 1) % 6;
						
				}
				game.inputHandler.saveProgress();
			}
				
			// In gameMode 0 the cursor steps right before the results menu opens, and demo mode
			// goes on to the main menu.
			if (gameMode == 0)
			{
				moveRight();
				game.stage.setMenu(3);
				if (GameMidlet.getInstance().isDemoMode())
				{
					game.stage.openMainMenu();
				}
			}
			else
				game.stage.setMenu(5);
			
			game.stage.open(true, false);
		}
		// When moveTimer has run out, a pending target is consumed: a sizeX 8 or 9 piece there is
		// removed, objectId 45 or 55 there gets its group animation, and a new objectId 53 spawns
		// there. Otherwise moveDir steps 2, 4, 3, 1 on successive frames and then restarts the
		// 1600 ms wait.
		if (moveTimer > 0)
			moveTimer -= dt;
		else
		{
			moveTimer = 0;
			if (targetX > 0 && targetY > 0)
			{
				Piece target = findActorOfType(targetX, targetY, 0);
				if (target != null)
				{
					if (target.kind.sizeX == 8 || target.kind.sizeX == 9)
						target.removed = true;
					else if (target.kind.objectId == 45 || target.kind.objectId == 55)
						target.setAnimation(target.kind.group);
				}
				spawnActor((short)53, targetX, targetY, -1, null, 1, -1);
				moveTimer = 1600;
				targetX = -1;
				targetY = -1;
				moveDir = 2;
			}
			else if (moveDir == 2)
				moveDir = 4;
			else if (moveDir == 4)
				moveDir = 3;
			else if (moveDir == 3)
				moveDir = 1;
			else
			{
				moveDir = 2;
				moveTimer = 1600;
			}
		}
		// After warningTimer runs out, every frame checks whether any active objectId 31 still has
		// a nonzero effect.argX; if none does, each one is removed and replaced by objectId 41 at
		// its position.
		if (warningTimer <= 0)
		{
			boolean allClear = true;
			for (int i = 0; i < activeCount; ++i)
			{
				Piece piece = actors[activeIndices[i]];
				if (piece.active && piece.kind.objectId == 31 && piece.effect.argX != 0)
				{
					allClear = false;
					break;
				}
			}
			if (allClear)
			{
				for (int i = 0; i < activeCount; ++i)
				{
					Piece piece = actors[activeIndices[i]];
					if (piece.active && piece.kind.objectId == 31)
					{
						piece.removed = true;
						spawnActor((short)41, piece.posX, piece.posY, -1, null, piece.direction, 9);
					}
				}
			}
		}
		else
			warningTimer -= dt;
		int tileW = game.level.tileWidth;
		int tileH = game.level.tileHeight;
		// Each active piece updates, runs its rules and advances its sprite, and records its
		// origin before the kind-specific checks below.
		for (int i = 0; i < activeCount; ++i)
		{
			Piece piece = actors[activeIndices[i]];
			piece.update(dt);
			piece.evaluateRules();
			piece.sprite.execute(dt);
			if (piece.overlay != null)
				piece.overlay.execute(dt);
			piece.saveOrigin();
			// While boostTimer runs, the player gets a second update, rules pass and sprite step
			// in the same frame, as does shadowActor; once the boost ends, shadowActor is dropped.
			if (piece == player && boostTimer > 0)
			{
				boostTimer -= dt;
				piece.update(dt);
				piece.evaluateRules();
				piece.sprite.execute(dt);
				if (shadowActor != null)
				{
					shadowActor.update(dt);
					shadowActor.evaluateRules();
					shadowActor.sprite.execute(dt);
				}
			}
			else if (piece == player && boostTimer <= 0 && shadowActor != null)
				shadowActor = null;
			if (piece.active)
			{
				if (piece == player)
				{
					// Any player offset cancels the teleport pair; in the four listed states the
					// player is pinned to followActor's position.
					if (lureActor != null && (piece.offsetX != 0 || piece.offsetY != 0))
					{
						lureActor = null;
						followActor = null;
					}
					if ((piece.state == piece.kind.parts[2]
							|| piece.state == piece.kind.parts[4]
					        || piece.state == piece.kind.parts[13]
					        || piece.state == piece.kind.parts[3])
							&& followActor != null)
					{
						piece.posX = followActor.posX;
						piece.posY = followActor.posY;
					}
					if ((piece.state == piece.kind.parts[0]) && !piece.isCentered())
					{
						piece.centerOnTile();
					}
				}
				else if (piece.kind.objectId == 12)
				{
					// When objectId 12 reaches its radius state, it affects the 3x3 cells around
					// it. The player is damaged for each cell holding objectId 24, other pieces
					// are removed except the listed ids, and some listed ids are set to new
					// animations. Then objectId 21 spawns in every cell, and cells where
					// tileToPixel is not 3 take the centre tile.
					if (piece.state == piece.kind.parts[piece.kind.radius])
					{
						Piece same = piece;
						byte cellX = same.cellX;
						byte cellY = same.cellY;
						// The tile under the centre is read once, so all eight neighbours receive
						// the same tileIndex.
						board.selectTile(cellX + cellY * board.tileMap.width);
						short tileIndex = board.tileIndex;
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
							{
								// Offsets are whole tiles shifted into the 8-fractional-bit
								// position format, giving the centre of each neighbouring cell in
								// the same units as posX.
								int px = same.posX + (dx * tileW << 8);
								int py = same.posY + (dy * tileH << 8);
								if (findActorOfType(px, py, 24) != null)
									player.takeDamage(0, 75);
								Piece other = findBlocker(px, py, piece);
								if (other != null)
								{
									if (other.kind.objectId != 24
											&& other.kind.objectId != 21
											&& other.kind.objectId != 12
											&& other.kind.objectId != 22
											&& other.kind.objectId != 49)
										other.removed = true;
									else if (other.kind.objectId == 12 && other.state == other.kind.parts[other.kind.speed])
										other.setAnimation(other.kind.weight);
									else if (other.kind.objectId == 49 && other.state != other.kind.parts[other.kind.group])
										other.setAnimation(other.kind.group);
								}
							}
						}
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
							{
								spawnActor((short)21, same.posX + (dx * tileW << 8), same.posY + (dy * tileH << 8), 1, null, same.direction, -1);
								if (board.tileToPixel(same.posX, same.posY, dx, dy) != 3)
								{
									board.tileOverrides[cellX + dx + (cellY + dy) * board.tileMap.width] = tileIndex;
									board.renderer.drawTileAt(cellY + dy, cellX + dx);
								}
							}
						}
						piece.removed = true;
					}
				}
				else if (piece.kind.objectId == 49)
				{
					// objectId 49 does the same 3x3 clearing once its group animation has
					// finished, and also resets effect.amount to 0 after passing it to
					// matchesType.
					if (piece.state == piece.kind.parts[piece.kind.group] && piece.sprite.isFinished())
					{
						Piece same = piece;
						byte cellX = same.cellX;
						byte cellY = same.cellY;
						board.selectTile(cellX + cellY * board.tileMap.width);
						short tileIndex = board.tileIndex;
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
							{
								int px = same.posX + (dx * tileW << 8);
								int py = same.posY + (dy * tileH << 8);
								if (findActorOfType(px, py, 24) != null)
									player.takeDamage(0, 75);
								Piece other = findBlocker(px, py, piece);
								if (other != null)
								{
									if (other.kind.objectId != 24
											&& other.kind.objectId != 21
											&& other.kind.objectId != 12)
										other.removed = true;
									else if (other.kind.objectId == 12 && other.state == other.kind.parts[other.kind.speed])
										other.setAnimation(other.kind.weight);
								}
							}
						}
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
								if (board.tileToPixel(same.posX, same.posY, dx, dy) != 3)
								{
									board.tileOverrides[cellX + dx + (cellY + dy) * board.tileMap.width] = tileIndex;
									board.renderer.drawTileAt(cellY + dy, cellX + dx);
								}
						}
						piece.matchesType(piece.effect.amount);
						piece.effect.amount = 0;
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
							{
								spawnActor((short)21, same.posX + (dx * tileW << 8), same.posY + (dy * tileH << 8), 1, null, same.direction, -1);
							}
						}
						piece.removed = true;
					}
				}
				else if (piece.kind.objectId == 7)
				{
					// In parts[4], objectId 7 counts centered frames in effect.argY and switches
					// to its speed animation at 3; in other states, once travelled exceeds 3000,
					// it clears its 3x3 area.
					if (piece.state == piece.kind.parts[4])
					{
						if (piece.isCentered())
							piece.effect.argY++;
						if (piece.effect.argY >= 3)
							piece.setAnimation(piece.kind.speed);
					}
					else if (piece.travelled > 3000)
					{
						Piece same = piece;
						byte cellX = same.cellX;
						byte cellY = same.cellY;
						board.selectTile(cellX + cellY * board.tileMap.width);
						short tileIndex = board.tileIndex;
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
							{
								int px = same.posX + (dx * tileW << 8);
								int py = same.posY + (dy * tileH << 8);
								if (findActorOfType(px, py, 24) != null)
									player.takeDamage(0, 75);
								// findBlocker skips pieces already marked removed, so three
								// attempts can remove up to three different matching pieces
								// stacked in one cell.
								for (int attempt = 0; attempt < 3; ++attempt)
								{
									Piece other = findBlocker(px, py, piece);
									if (other != null && (other.kind.sizeX == 2 || other.kind.sizeX == 7 || other.kind.sizeX == 9 || other.kind.sizeX == 8 || other.kind.objectId == 64 || other.kind.objectId == 58 || other.kind.objectId == 61) && other.kind.objectId != 7)
										other.removed = true;
								}
							}
						}
						for (int dx = -1; dx < 2; ++dx)
						{
							for (int dy = -1; dy < 2; ++dy)
								if (board.tileToPixel(same.posX, same.posY, dx, dy) != 3)
								{
									board.tileOverrides[cellX + dx + (cellY + dy) * board.tileMap.width] = tileIndex;
									board.renderer.drawTileAt(cellY + dy, cellX + dx);
									spawnActor((short)21, same.posX + (dx * tileW << 8), same.posY + (dy * tileH << 8), 1, null, same.direction, -1);
								}
						}
						piece.removed = true;
					}
				}
				else if (piece.kind.objectId == 17 && piece.sprite.isFinished())
				{
					piece.removed = true;
					if (lureActor != null)
					{
						player.posX = lureActor.posX;
						player.posY = lureActor.posY;
						lureActive = false;
						player.setSelected(false);
						phase = 0;
					}
				}
				else if (piece.kind.objectId == 36 && piece.isCentered())
				{
					if (piece.state != piece.kind.parts[2])
					{
						if (piece.isBlocked(0, 1))
						{
							piece.setAnimation((short)2);
							piece.direction = 2;
						}
					}
					else if (!piece.isBlocked(0, 1) && piece.direction == 2)
					{
						piece.setAnimation((short)0);
						piece.setDirection(4);
					}
				}
				else if (piece.kind.objectId == 37 && piece.state == piece.kind.parts[piece.kind.radius])
				{
					if (findActorOfType(piece.posX, piece.posY, 24) == null)
						piece.setAnimation(piece.kind.mass);
				}
				else if (piece.kind.objectId == 48)
				{
					// objectId 48 enters its radius state when both of the two cells ahead in its
					// direction are blocked.
					if (piece.state != piece.kind.parts[piece.kind.radius] && 
						(piece.direction == 1 && piece.isBlocked(0, -2) && piece.isBlocked(0, -1) ||
						 piece.direction == 2 && piece.isBlocked(0, 2) && piece.isBlocked(0, 1) ||
						 piece.direction == 4 && piece.isBlocked(2, 0) && piece.isBlocked(1, 0) ||
						 piece.direction == 3 && piece.isBlocked(-2, 0) && piece.isBlocked(-1, 0)))
					{
						piece.setAnimation(piece.kind.radius);
					}
				}
				else if (piece.kind.objectId == 53)
				{
					// objectId 53 acts only while moveTimer is exactly zero, recording the blocked
					// cell one tile ahead in moveDir; a later piece overwrites an earlier target
					// within the same frame.
					if (moveTimer == 0)
					{
						if (moveDir == 2 && piece.isBlocked(0, 1))
						{
							targetX = piece.posX;
							targetY = piece.posY + (tileH << 8);
						}
						else if (moveDir == 4 && piece.isBlocked(1, 0))
						{
							targetX = piece.posX + (tileW << 8);
							targetY = piece.posY;
						}
						else if (moveDir == 3 && piece.isBlocked(-1, 0))
						{
							targetX = piece.posX - (tileW << 8);
							targetY = piece.posY;
						}
						else if (moveDir == 1 && piece.isBlocked(0, -1))
						{
							targetX = piece.posX;
							targetY = piece.posY - (tileH << 8);
						}
					}
				}
				else if (piece.kind.objectId == 56 && piece.effect.marker == -111)
				{
					int dxp = piece.effect.argX - piece.posX;
					int dyp = piece.effect.argY - piece.posY;
					int dxs = dxp >> 8;
					int dys = dyp >> 8;
					int distance = ByteUtil.fixedSqrt(dxs * dxs + dys * dys << 8);
					if (distance > tileW << 7)
					{
						int speed = (int)piece.effect.amount;
						int stepX = (dxp * speed) / distance;
						int stepY = (dyp * speed) / distance;
						int moveX = ((stepX * dt) >> 4);
						int moveY = ((stepY * dt) >> 4);
						piece.posX += moveX;
						piece.posY += moveY;
					}
					else
					{
						int cellXa = (piece.posX >> 8) / tileW;
						int cellYa = (piece.posY >> 8) / tileH;
						if (player != null)
						{
							int pcx = (player.posX >> 8) / tileW;
							int pcy = (player.posY >> 8) / tileH;
							if (cellXa == pcx && cellYa == pcy)
								player.takeDamage(0, 200);
						}
						piece.removed = true;
					}
				}
				else if (!camera.following && trapsEnabled && piece.kind.objectId == 29 && piece.direction == 2)
				{
					if (piece.timer != -1)
					{
						boolean cleared = isCleared(piece.timer);
						if (!strictTraps || !cleared)
						{
							game.resetKeys();
							for (int layerIndex = 0; layerIndex < NUM_FLAG_SETS; ++layerIndex)
							{
								boolean[] flags = slotFlags(1 + layerIndex);
								for (int slot = 0; slot < NUM_BOARD_FLAGS; ++slot)
									flags[slot] = false;
							}
							showBanner(piece.timer);
							markCleared(piece.timer);
						}
					}
					piece.removed = true;
				}
			}
		}
		// Swap-remove: the last active index fills the hole and idx is stepped back so the moved
		// entry is still checked; the piece is unlinked with its stored cell before release.
		for (int idx = 0; idx < activeCount; ++idx)
		{
			Piece piece = actors[activeIndices[idx]];
			if (piece.removed)
			{
				if (piece == player)
					player = null;
				if (piece == focusActor)
					focusActor = null;
				activeIndices[idx] = activeIndices[activeCount - 1];
				--activeCount;
				--idx;
				removeFromCell(piece, piece.cellX, piece.cellY);
				piece.release();
				piece = (Piece) null;
			}
		}
		// idleTicks grows while the player stays in its speed state; after 3000 ms a running clock
		// shows the HUD prompt, and a live player with the clock not paused also gets a 2000 ms
		// delay.
		if (player != null)
		{
			if (player.state == player.kind.parts[player.kind.speed])
				idleTicks += dt;
			else
				idleTicks = 0;
			if (isClockRunning() && idleTicks >= IDLE_PROMPT_DELAY)
			{
				hud.start();
				if (player.typeId > 0 && !isClockPaused())
					hud.setDelay(DEFAULT_PROMPT_DELAY);
			}
		}
		updateActors();
		// Camera zoom scales with Manhattan distance. With duration 10, near is 40 and far is 160,
		// and at dist 5120 the value is 40 + 120 * (20 - 8) / 24 = 100; the 2048 and 8192 bounds
		// line up with the 8 and 24 in that formula.
		if (focusActor != null)
		{
			int dist = ByteUtil.abs(focusActor.posY - camera.y) + ByteUtil.abs(focusActor.posX - camera.x);
			int near = focusActor.kind.duration * 1024 >> 8;
			int far = focusActor.kind.duration * 4096 >> 8;
			int zoom;
			if (dist < 2048)
				zoom = near;
			else if (dist > 8192)
				zoom = far;
			else
				zoom = near + (far - near) * ((dist >> 8) - 8) / 24;
			camera.moveTo(focusActor.posX, focusActor.posY, zoom);
		}
		camera.update(dt);
		board.onRowChanged(dt);
		hud.tick(dt);
		particles.tick(dt);
		overlay.tick(dt);
		messages.tick(dt);
		if (flashTimer > 0)
			flashTimer -= dt;
		if (invulnTimer > 0)
			invulnTimer -= dt;
	}

	public void draw(Graphics graphics)
	{
		// The camera position at draw time is kept in savedCameraX and savedCameraY.
		savedCameraX = camera.x;
		savedCameraY = camera.y;
		board.draw(graphics, drawOffsetX, drawOffsetY);
		if (player != null)
			player.draw(graphics, drawOffsetX, drawOffsetY);
		// Marks cells already drawn, so each cell's list is walked once even when several active
		// pieces share it.
		byte[][] visited = new byte[40][40];
		Piece piece = (Piece)null;
		for (int i = 0; i < activeCount; ++i)
		{
			piece = actors[activeIndices[i]];
			if (piece.cellX > -1 && piece.cellX < 40 && piece.cellY > -1 && piece.cellY < 40 && visited[piece.cellX][piece.cellY] == 0)
			{
				// Only cells inside the board's visible column and row range are drawn; each list
				// is ordered by kind.kind, so lower kinds are painted first.
				if (piece.cellX >= board.startColumn && piece.cellY >= board.startRow && piece.cellX <= board.endColumn && piece.cellY <= board.endRow )
				{
					visited[piece.cellX][piece.cellY] = -1;
					for (Piece node = getCellHead(piece.cellX, piece.cellY); node != null; node = node.nextState)
					{
						// Traps are hidden when disabled, and under strictTraps once their id is
						// cleared.
						if (node.kind.objectId != 29 || trapsEnabled && (!strictTraps || node.timer == -1 || !isCleared(node.timer)))
							node.draw(graphics, drawOffsetX, drawOffsetY);
					}
				}
			}
		}
		board.drawOverlay(graphics, drawOffsetX, drawOffsetY);
		// HUD parts are painted only while the stage menu is inactive; the white flash covers the
		// whole view last.
		if (!game.stage.isActive())
		{
			hud.paint(graphics);
			particles.draw(graphics);
			overlay.paint(graphics);
			messages.paint(graphics);
		}
		if (flashTimer > 0)
		{
			graphics.setColor(FLAG_WHITE);
			graphics.fillRect(0, 0, game.viewWidth, game.viewHeight);
		}
	}

	/**
	 * Unpauses and resets the clock and the HUD timers without touching pieces or load state.
	 */
	public void reset()
	{
		paused = false;
		timer.reset();
		board.update();
		hud.resetTimer();
		particles.resetTimer();
		overlay.reset();
		messages.resetTimer();
	}

	/**
	 * The read order is fixed: level id, two ints, four direction bytes, then timer, board and
	 * particle state; any writer must match it.
	 */
	public void load(ByteReader r)
	{
		int lvl = (int)r.readUnsignedInt();
		int obj = r.readInt();
		int mp = r.readInt();
		for (int i = 0; i < 4; ++i)
		{
			dirBuffer[i] = r.readByte();
		}
		timer.readState(r);
		board.loadState(r);
		particles.readState(r);
		loading = true;
		// startLevel only queues the load, so the board is actually rebuilt by later update calls.
		startLevel(lvl, obj, mp, dirBuffer);
		loading = false;
	}

	/**
	 * Needs a live player: it stores the player's level, position and first four data bytes, and
	 * snapshots the timer and particles for restoreState.
	 */
	public void saveState()
	{
		savedLevelIndex = levelIndex;
		savedX = player.posX;
		savedY = player.posY;
		for (int i = 0; i < 4; ++i)
		{
			savedDirs[i] = player.data[i];
		}
		timer.saveState();
		board.onHide();
		particles.saveState();
		started = true;
	}

	/**
	 * Copies the saved direction bytes back, restores timer and particle state, then queues the
	 * saved level the same way load does.
	 */
	public void restoreState()
	{
		int savedLevel = savedLevelIndex;
		int x = savedX;
		int y = savedY;
		for (int i = 0; i < 4; ++i)
		{
			dirBuffer[i] = savedDirs[i];
		}
		timer.copyFrom(timer, timer.snapshot);
		board.onHide();
		particles.state = particles.savedState;
		particles.timeLeft = particles.savedTime;
		loading = true;
		restoring = true;
		startLevel(savedLevel, x, y, dirBuffer);
		restoring = false;
		loading = false;
	}

	/**
	 * Queues levelId with spawn index -2, which makes the loader search for the signature entity,
	 * then applies timer.state to the current player and replays the remembered music.
	 */
	public void startLevel(int levelId, int startX, int startY, byte[] data)
	{
		queueLoad((short)levelId, -2, -1, false);
		if (timer.state == -1)
		{
			timer.state = player.kind.sizeY;
		}
		player.typeId = (short)timer.state;
		playMusic(timer.priority, timer.looping);
	}

	/**
	 * Row is millis modulo the open rows plus 1, and column is the absolute value of millis modulo
	 * 5 plus 1, giving 1 to 5; the chosen cell is queued with fade-in.
	 */
	public void spawnRandom()
	{
		int row = ((int)System.currentTimeMillis()) % countLayers();
		if (row < 0)
			row = -row;
		row++;
		int column = 1;
		if (row == 1)
			column =  Math.abs(((int)System.currentTimeMillis()) % 5);
		else if (row == 2)
			column =  Math.abs(((int)System.currentTimeMillis()) % 5);
		else
			column =  Math.abs(((int)System.currentTimeMillis()) % 5);
		if (column < 0)
			column = -column;
		column++;
		if (column == 16)
			++column;
		queueLoad((short)cellIndex(column, row, 0), -1, -1, true);
	}

	public void queueLoad(short levelId, int startIndex, int exitIndex, boolean fadeIn)
	{
		// A request made while a load is running is dropped, not queued behind it.
		if (loadState != LOAD_PHASE_DONE)
			return;
		loadState = LOAD_PHASE_INIT;
		pendingLevelId = levelId;
		loadStep = 0;
		loadSpawnIndex = startIndex;
		loadExitIndex = exitIndex;
		loadFadeIn = fadeIn;
	}

	/**
	 * Steps run until budget milliseconds have passed or loading ends; a budget of 0 or less runs
	 * no step.
	 */
	public void runLoadingSteps(int budget)
	{
		long startMillis = System.currentTimeMillis();
		while (System.currentTimeMillis() - startMillis < budget && loadState != LOAD_PHASE_DONE)
			stepLoader();
	}

	public boolean isLoading()
	{
		return loadState != LOAD_PHASE_DONE;
	}

	private void stepLoader()
	{
		switch (loadState)
		{
			// Clears per-board state, input flags and keys, stops camera following, and arms the
			// intro countdown for gameMode 1.
			case LOAD_PHASE_INIT:
				pendingAction = -1;
				collected = 0;
				collectTarget = 1;
				hasKeyA = false;
				hasKeyB = false;
				hasKeyC = false;
				inMenu = false;
				endingFlag = false;
				lureActive = false;
				followActor = null;
				boostTimer = 0;
				moveTimer = 1600;
				targetX = -1;
				targetY = -1;
				moveDir = 2;
				camera.setFollowing(false);
				if (gameMode == 1)
					introTimer = INTRO_COUNTDOWN;
				else
					introTimer = 0;
				game.resetKeys();
				for (int i = 0; i < 4; ++i)
				{
					boolean[] flags = slotFlags(1 + i);
					for (int j = 0; j < NUM_BOARD_FLAGS; ++j)
						flags[j] = false;
				}
				loadState++;
				break;
			case 2://Store player state
				// Skipped when the loading flag is set at the time this step runs.
				if (!loading)
					storePlayerState();
				loadState++;
				break;
			case 3://Release every actor slot, one per step
				// Cell lists are wiped on each of these steps, so no list can point at a slot
				// being released.
				for (int i = 0; i < 40; ++i)
					for (int j = 0; j < 40; ++j)
						cellHeads[i][j] = null;
				if (loadStep < MAX_BOARD_SLOTS)
				{
					actors[loadStep].release();
					loadStep++;
				}
				else
				{
					activeCount = 0;
					loadStep = 0;
					loadState++;
				}
				break;
			case 4://Flush caches and reset level state
				game.titleLayer.flushUnused();
				game.overlayLayer.flushUnused();
				game.textLayer.flushUnused();
				game.spriteSheet.flushUnused();
				board.unloadLevel();
				// levelIndex takes the queued id only here, after the old board and caches are
				// released.
				levelIndex = pendingLevelId;
				player = null;
				playerSpawned = false;
				focusActor = null;
				idleTicks = 0;
				started = false;
				paused = false;
				camera.moveTo(0, 0, 0);
				phase = 0;
				if (levelData != null)
				{
					levelData.releaseEntities();
					levelData = null;
				}
				loadState++;
				break;
			// States 5, 12 and 13 only advance.
			case 5:
				loadState++;
				break;
			case 6://Load entities
				levelData = new LevelData(game, pendingLevelId);
				loadState++;
				break;
			case 7:
				// Each board sets its own collect target; gameMode 0 starts a countdown of sizeY
				// seconds in milliseconds, any other mode starts at 0.
				collectTarget = levelData.sizeX;
				if (gameMode == 0)
				{
					setTime(levelData.sizeY * 1000);
				}
				else
				{
					setTime(0);
				}
				loadState++;
				break;
			case 8://Load board
				board.loadLevel(levelData.originY);
				// The screen tile size is converted to tile units with 8 fractional bits.
				drawOffsetX = (game.level.screenTileWidth << 8) / game.level.tileWidth;
				drawOffsetY = (game.level.screenTileHeight << 8) / game.level.tileHeight;
				loadState++;
				break;
			case 9://Create player
				// Spawn index -2 picks the first sizeX 0 entity whose header equals
				// ByteUtil.signature; -1 means no player entity is spawned.
				if (loadSpawnIndex == -2)
				{
					for (int i = 0; i < levelData.entities.length; ++i)
					{
						if (levelData.entities[i].sizeX == 0 && 
							ByteUtil.equalArrays(((AnimationRecord)(levelData.entities[i])).header, ByteUtil.signature))
						{
							loadSpawnIndex = i;
							break;
						}
					}
				}
				if (loadSpawnIndex != -1)
				{
					StreamRecord entity = getLevelEntity((short)loadSpawnIndex);
					timer.setIndex(((AnimationRecord)entity).frameCount);
					// The spawned entity gets the signature as its data; it becomes the player
					// only if none exists, and in either case focus and the camera go to the
					// player.
					Piece piece = spawnFromEntry((short)timer.index, (short)loadSpawnIndex, -1, ByteUtil.signature, -1, -1);
					if (piece != null)
					{
						if (player == null)
						{
							setPlayer(piece);
						}
						focusActor = player;
						camera.moveTo(player.posX, player.posY, 0);
						player.setGroup(1);
					}
				}
				if (player != null)
				{
					player.offsetX = 0;
					player.offsetY = 0;
				}
				if (gameMode == 1 && player != null)
				{
					player.setAnimation(player.kind.speed);
				}
				// An exit index of -1 falls back to levelData.timeLimit, and the camera then
				// starts on that entity's position.
				if (loadExitIndex == -1)
				{
					loadExitIndex = levelData.timeLimit;
				}
				if (loadExitIndex != -1)
				{
					StreamRecord exit = getLevelEntity((short)loadExitIndex);
					camera.moveTo((exit.sizeY << 8), (exit.offset << 8), 0);
				}
				loadState++;
				break;
			case 10:
				if (loadStep < levelData.entityCount)
				{
					StreamRecord entity = levelData.entities[loadStep];
					switch (entity.sizeX)
					{
						case 0:
							AnimationRecord record = (AnimationRecord)entity;
							// One entity is spawned per step; only sizeX 0 records whose
							// frameCount is not 24 spawn.
							if (record.frameCount != 24)
								spawnFromEntry((short)record.frameCount, (short)loadStep, record.startIndex, record.header, record.kind, record.endIndex);
							break;
						default:
							break;
					}
					loadStep++;
				}
				else
				{
					loadStep = 0;
					loadState++;
				}
				break;
			case 11:
				if (loadStep < levelData.entityCount)
				{
					StreamRecord entity = levelData.entities[loadStep];
					if (entity != null)
						if (entity.sizeX == 0)
						{
							AnimationRecord record = (AnimationRecord)entity;
							if (record.frameCount != -1)
								releaseObjectType((int)record.frameCount);
						}
					loadStep++;
				}
				else
				{
					loadStep = 0;
					loadState++;
				}
				break;
			case 12:
				loadState++;
				break;
			case 13:
				loadState++;
				break;
			case 14:
				// loadState is cleared before update(0) runs, so the nested update does a normal
				// frame instead of re-entering the loader.
				loadState = LOAD_PHASE_DONE;
				if (loadFadeIn)
					camera.setFollowing(true);
				update(0);
				break;
		}
	}
	
	private void releaseObjectType(int objectId)
	{
		ObjectData data = (ObjectData)game.titleLayer.acquire((short)objectId);
		if (data != null)
		{
			short flags = data.flags;
			game.titleLayer.release(data);
		}
	}

	/**
	 * Copies the player's typeId into timer.state unless that is -1, and the player's group into
	 * timer.type, so the next board can restore them through setPlayer.
	 */
	public void storePlayerState()
	{
		if (player != null)
		{
			if (timer.state != -1)
				timer.state = player.typeId;
			timer.type = player.group;
		}
	}

	/**
	 * Takes the first inactive slot whose mode is 0 or equals the kind's sizeX, so reserved low
	 * slots go to matching kinds first; the kind reference is released when no slot fits.
	 */
	public Piece spawnActor(short objectId, int x, int y, int animation, byte[] data, int direction, int action)
	{
		ObjectData kind = (ObjectData)game.titleLayer.acquire(objectId);
		for (int slot = 0; slot < MAX_BOARD_SLOTS; ++slot)
		{
			Piece piece = actors[slot];
			if (!piece.active && (piece.mode == 0 || kind.sizeX == piece.mode))
			{
				piece.active = true;
				piece.kind = kind;
				piece.removed = false;
				piece.setData(data);
				piece.posX = x;
				piece.posY = y;
				// The cell comes from the position, for example posX 6144 >> 8 = 24 pixels, which
				// with 16-pixel tiles is cell 1; cellX and cellY must match the list the piece is
				// linked into.
				piece.cellX = (byte)((x >> 8) / game.level.tileWidth);
				piece.cellY = (byte)((y >> 8) / game.level.tileHeight);
				piece.reset();
				insertIntoCell(piece, piece.cellX, piece.cellY);
				// Animation -1 means the kind's speed state, and a direction of 0 or less becomes
				// 2.
				piece.setAnimation((short)(animation == -1 ? piece.kind.speed : animation));
				piece.setDirection(direction <= 0 ? 2 : direction);
				piece.mapAction(action);
				activeIndices[activeCount] = (short)slot;
				++activeCount;
				if (objectId == 31)
				{
					piece.overlay = new Animator(game.spriteSheet, 9);
					piece.overlay.setSequence(13);
				}
				return piece;
			}
		}
		game.titleLayer.release(kind);
		return null;
	}

	public Piece spawnFromEntry(short objectId, short entryIndex, int animation, byte[] data, int direction, int action)
	{
		AnimationRecord record = (AnimationRecord)levelData.entities[entryIndex];
		int anim = animation == -1 ? record.startIndex : animation;
		byte[] data1 = data != null && data[0] != 0 ? data : record.header;
		int dir = direction <= 0 ? record.kind : direction;
		int act = action == -1 ? record.endIndex : action;
		Piece piece = spawnActor(objectId, (int)(record.sizeY << 8), (int)(record.offset << 8), anim, data1, dir, act);
		// Stores the record's durationMs in timer, which the trap code uses as the banner and
		// cleared id.
		piece.timer = record.durationMs;
		// objectId 47 also spawns an objectId 48 on the same spot, and objectId 45 gets its own
		// Animator overlay.
		if (objectId == 47)
		{
			spawnActor((short)48, record.sizeY << 8, record.offset << 8, 1, null, dir, -1);
		}
		else if (objectId == 45)
		{
			piece.overlay = new Animator(game.spriteSheet, 34);
		}
		return piece;
	}

	/**
	 * typeId, which getPlayerHealth reports, comes from timer.state or, when that is -1, from the
	 * kind's sizeY; a zero result is raised to 1 so a new player never starts at zero.
	 */
	public void setPlayer(Piece newPlayer)
	{
		playerSpawned = true;
		player = newPlayer;
		if (timer.state == -1)
			timer.state = player.kind.sizeY;
		player.typeId = (short)timer.state;
		if (player.typeId == 0)
			player.typeId = 1;
		player.setGroup(timer.type);
		focusActor = player;
		camera.moveTo(player.posX, player.posY, 0);
	}

	/**
	 * px and py are cell coordinates here; it returns the first active piece in the cell that
	 * source collides with, or else the last active one found.
	 */
	public Piece findInteractable(Piece source, int px, int py)
	{
		Piece nearest = null;
		for (Piece cand = getCellHead(px, py); cand != null; cand = cand.nextState)
		{
			if (cand.cellX == px && cand.cellY == py && cand.active)
			{
				nearest = cand;
				if (source.collidesWith(nearest))
					break;
			}
		}
		return nearest;
	}

	/**
	 * Positions are converted to a cell; the player or a sizeX 7 piece without marker -111 is
	 * returned at once. Otherwise the first piece outside the excluded ids wins, and the last
	 * excluded one is the fallback. The exclude piece and removed pieces are skipped.
	 */
	public Piece findBlocker(int px, int py, Piece exclude)
	{
		int tileW = game.level.tileWidth;
		int tileH = game.level.tileHeight;
		int cellX = (px >> 8) / tileW;
		int cellY = (py >> 8) / tileH;
		Piece preferred = null;
		Piece fallback = null;
		for (Piece cand = getCellHead(cellX, cellY); cand != null; cand = cand.nextState)
		{
			if (cand == exclude)
				continue;
			if ((cand.posX >> 8) / tileW == cellX && (cand.posY >> 8) / tileH == cellY && cand.active && !cand.removed)
			{
				if (cand == player || (cand.kind.sizeX == 7 && cand.effect.marker != -111))
					return cand;
				if (preferred == null && cand.kind.objectId != 29 && cand.kind.objectId != 64 &&
					cand.kind.sizeX != 5 && (cand.kind.objectId != 56 || cand.effect.marker != -111) && cand.kind.objectId != 48)
				{
					preferred = cand;
				}
				else
					fallback = cand;
			}
		}
		if (preferred == null)
			return fallback;
		return preferred;
	}

	/**
	 * Same choice as findBlocker, but takes cell coordinates, gives the player no priority and
	 * does not exclude sizeX 5.
	 */
	public Piece findTopActor(int cellX, int cellY)
	{
		Piece preferred = null;
		Piece fallback = null;
		for (Piece cand = getCellHead(cellX, cellY); cand != null; cand = cand.nextState)
		{
			if (cand.cellX == cellX && cand.cellY == cellY && cand.active)
			{
				if (cand.kind.sizeX == 7 && cand.effect.marker != -111)
					return cand;
				if (preferred == null && cand.kind.objectId != 29 && cand.kind.objectId != 64 &&
					(cand.kind.objectId != 56 || cand.effect.marker != -111) && cand.kind.objectId != 48)
				{
					preferred = cand;
				}
				else
					fallback = cand;
			}
		}
		if (preferred == null)
			return fallback;
		return preferred;
	}

	/**
	 * Out-of-map cells give null; cellHeads is 40 by 40, so tile maps must not be wider or taller
	 * than 40.
	 */
	Piece getCellHead(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < board.tileMap.width && y < board.tileMap.height)
			return cellHeads[x][y];
		return null;
	}

	/**
	 * Returns the first active piece of objectId whose position lies in the cell containing (px,
	 * py).
	 */
	public Piece findActorOfType(int px, int py, int objectId)
	{
		int tileW = game.level.tileWidth;
		int tileH = game.level.tileHeight;
		int cellX = (px >> 8) / tileW;
		int cellY = (py >> 8) / tileH;
		for (Piece cand = getCellHead(cellX, cellY); cand != null; cand = cand.nextState)
		{
			if ((cand.posX >> 8) / tileW == cellX && (cand.posY >> 8) / tileH == cellY && cand.active && cand.kind.objectId == objectId)
				return cand;
		}
		return null;
	}

	public void playMusic(int soundId, boolean loop)
	{
		System.out.println("Level::play_music() sound_id="+soundId+" loop="+loop);
		if (loop)
			game.soundPlayer.playLooping(soundId);
		else
			game.soundPlayer.playOnce(soundId);
		// The music id and loop setting are kept in the timer so startLevel can restart them after
		// a load.
		timer.priority = soundId;
		timer.looping = loop;
	}

	public void playSound(int soundId)
	{
		System.out.println("Level::play_sound() sound_id="+soundId);
		game.soundPlayer.playEffect(soundId);
	}

	public int getTime()
	{
		return timer.phase;
	}

	public void setTime(int time)
	{
		// The starting value is also kept in timer.timer, against which checkThreshold measures
		// the fractions.
		timer.paused = true;
		timer.timer = timer.phase = time;
	}

	/**
	 * With a starting time of 60000: kind 2 holds above 30000, kind 3 at or below 30000, kind 4 at
	 * or below 12000, kind 1 above 0 and kind 5 at exactly 0; other kinds give false.
	 */
	public boolean checkThreshold(int kind)
	{
		if (kind == 1)
			return timer.phase > 0;
		if (kind == 5)
			return timer.phase == 0;
		if (kind == 2)
			return timer.phase > timer.timer / 2;
		if (kind == 3)
			return timer.phase <= timer.timer / 2;
		if (kind == 4)
			return timer.phase <= timer.timer / 5;
		return false;
	}
	
	public boolean isClockRunning()
	{
		// When timer.flipped is false the clock counts as running; when it is true, both results
		// depend on timer.hidden.
		if (timer.flipped)
			return timer.hidden;
		return true;
	}

	public boolean isClockPaused()
	{
		return timer.flipped && timer.hidden;
	}

	public StreamRecord getLevelEntity(short index)
	{
		return levelData.entities[index];
	}

	public void onPickup(Piece collector, Piece item)
	{
		// objectId 30 counts 5 in total. Reaching the target flashes the screen and sets every
		// objectId 22 not already in its radius state to that state. It also copies the
		// collector's tile onto that piece's cell.
		playSound(5);
		item.removed = true;
		collected++;
		if (item.kind.objectId == 30)
			collected += 4;
		if (collected >= collectTarget)
		{
			for (int i = 0; i < activeCount; ++i)
			{
				Piece other = actors[activeIndices[i]];
				if (other.kind.objectId == 22 && other.state != other.kind.parts[other.kind.radius])
				{
					flashTimer = FLASH_DURATION;
					playSound(7);
					other.setAnimation(other.kind.radius);
					int fromX = (collector.posX >> 8) / game.level.tileWidth;
					int fromY = (collector.posY >> 8) / game.level.tileHeight;
					int toX = (other.posX >> 8) / game.level.tileWidth;
					int toY = (other.posY >> 8) / game.level.tileHeight;
					board.selectTile(fromX + fromY * board.tileMap.width);
					short tileIndex = board.tileIndex;
					board.tileOverrides[toX + toY * board.tileMap.width] = tileIndex;
					board.renderer.drawTileAt(toY, toX);
				}
			}
		}
	}

	public void showBanner(int id)
	{
		// The banner is placed 16 pixels from the right edge with the given id as its text.
		int bannerX = game.viewWidth - 16;
		bannerSprite = game.boardView.spawnSprite((short)8, (short)bannerX, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, true, false);
		bannerSprite.resetWithTextId((short)id);
	}


	public void updateActors()
	{
		// All cells are refreshed before any collision test, so every test in this pass sees
		// current cellX and cellY.
		for (int i = 0; i < activeCount; ++i)
			actors[activeIndices[i]].updateCell();
		for (int i = 0; i < activeCount; ++i)
		{
			Piece piece = actors[activeIndices[i]];
			if (player == null)
				break;
			Piece playerRef = player;
			// Pieces of sizeX 7, 8 or 9 are tested only when they moved or share the player's
			// cell; all other pieces are tested every frame.
			if (piece.kind.sizeX != 9 && piece.kind.sizeX != 7 && piece.kind.sizeX != 8 || piece.moved || (piece.cellX == playerRef.cellX && piece.cellY == playerRef.cellY))
			{
				int dx = player.cellX - piece.cellX;
				int dy = player.cellY - piece.cellY;
				// A test against the player needs the same row or column and at most 3 cells apart
				// (dx² + dy² <= 9), and neither piece may already target the other.
				if ((piece.cellX == playerRef.cellX || piece.cellY == playerRef.cellY) && dx * dx + dy * dy <= 9 && piece.collidesWithTarget != playerRef && playerRef.collidesWithTarget != piece)
					resolveCollision(piece, playerRef);
				collideHorizontal(piece);
				checkDetonator(piece);
				collideVertical(piece);
				checkSwitchTargets(piece);
				collideAdjacent(piece);
			}
		}
	}

	private void checkDetonator(Piece piece)
	{
		// An objectId 61 resolves against every objectId 59 in its own cell.
		if (piece.kind.objectId == 61)
			for (Piece node = getCellHead(piece.cellX, piece.cellY); node != null; node = node. nextState)
			{
				if (node.kind.objectId == 59)
					resolveCollision(piece, node);
			}
	}

	private void collideHorizontal(Piece piece)
	{
		if (piece.kind.sizeX == 2 || piece.kind.objectId == 49 || piece.kind.objectId == 46 || piece.kind.objectId == 54 || piece.kind.objectId == 64)
		{
			// Scans columns cellX - 2 to cellX + 1 of its row, because endCol is exclusive: cellX
			// 5 gives 3, 4, 5, 6, and cellX 2 gives 0 to 3.
			int startCol = piece.cellX < 3 ? 0 : piece.cellX - 2;
			int endCol = piece.cellX + 2 > 40 ? 40 : piece.cellX + 2;
			byte row = piece.cellY;
			for (; startCol < endCol; ++startCol)
			{
				for (Piece node = getCellHead(startCol, row); node != null; node = node. nextState)
				{
					if (node != null && node != piece && (node.kind.sizeX == 7 || node.kind.sizeX == 9))
						resolveCollision(piece, node);
				}
			}
		}
	}

	private void collideVertical(Piece piece)
	{
		// Only objectId 48 scans its column, over rows cellY - 2 to cellY + 1, against sizeX 7 and
		// 9 pieces.
		if (piece.kind.objectId == 48)
		{
			int startRow = piece.cellY < 3 ? 0 : piece.cellY - 2;
			int endRow = piece.cellY + 2 > 40 ? 40 : piece.cellY + 2;
			byte col = piece.cellX;
			for (; startRow < endRow; ++startRow)
			{
				for (Piece node = getCellHead(col, startRow); node != null; node = node.nextState)
				{
					if ((node.kind.sizeX == 7 || node.kind.sizeX == 9) && piece.cellX == node.cellX)
						resolveCollision(piece, node);
				}
			}
		}
	}

	private void checkSwitchTargets(Piece piece)
	{
		// Switch sources affect sizeX 8 pieces in their own cell, other than the player.
		if (piece.kind.objectId == 31 || piece.kind.objectId == 32 || piece.kind.objectId == 53)
			for (Piece node = getCellHead(piece.cellX, piece.cellY); node != null; node = node. nextState)
			{
				if (node != piece && node != player && node.kind.sizeX == 8 && piece.cellX == node.cellX && piece.cellY == node.cellY)
					resolveCollision(piece, node);
			}
	}

	private void collideAdjacent(Piece piece)
	{
		// Applies to a sizeX 7 piece in its radius or range state, or in its weight state while
		// the player is in parts[7]; it then resolves against every other piece in the same
		// columns as collideHorizontal.
		if (player != null && player.state == player.kind.parts[7] && piece.kind.sizeX == 7 && piece.state == piece.kind.parts[piece.kind.weight] || piece.kind.sizeX == 7 && (piece.state == piece.kind.parts[piece.kind.radius] || piece.state == piece.kind.parts[piece.kind.range]))
		{
			int startCol = piece.cellX < 3 ? 0 : piece.cellX - 2;
			int endCol = piece.cellX + 2 > 40 ? 40 : piece.cellX + 2;
			byte row = piece.cellY;
			for (; startCol < endCol; ++startCol)
			{
				for (Piece node = getCellHead(startCol, row); node != null; node = node. nextState)
				{
					if (node != null && node != piece)
						resolveCollision(piece, node);
				}
			}
		}
	}
	
	/**
	 * Each special id is swapped into first place before its rule, so a rule only checks
	 * first.kind; a hit needs the same cell or one of the directional reach rules. Side effects
	 * are flags and animations, and the teleport branch returns early.
	 */
	public void resolveCollision(Piece first, Piece second)
	{
		ObjectData firstKind = first.kind;
		ObjectData secondKind = second.kind;
		int tileW = game.level.tileWidth;
		int tileH = game.level.tileHeight;
		byte x1 = first.cellX;
		byte y1 = first.cellY;
		byte x2 = second.cellX;
		byte y2 = second.cellY;
		boolean hit = false;
		if (second.kind.objectId == 35)
		{
			Piece tmp = second;
			second = first;
			first = tmp;
			x1 = first.cellX;
			y1 = first.cellY;
			x2 = second.cellX;
			y2 = second.cellY;
		}
		// objectId 35 in its radius state reaches the adjacent cell in its facing direction.
		if (first.kind.objectId == 35 && first.state == first.kind.parts[first.kind.radius])
		{
			if (first.direction == 1 && y2 == y1 - 1 ||
				first.direction == 2 && y2 == y1 + 1 ||
				first.direction == 4 && x2 == x1 + 1 ||
				first.direction == 3 && x2 == x1 - 1)
			{
				hit = true;
			}
		}
		if (second.kind.objectId == 45)
		{
			Piece tmp = second;
			second = first;
			first = tmp;
			x1 = first.cellX;
			y1 = first.cellY;
			x2 = second.cellX;
			y2 = second.cellY;
		}
		// objectId 45 reaches any cell that shares a coordinate offset of one with it, including
		// diagonals, since x and y are tested separately.
		if (first.kind.objectId == 45 && (y2 == y1 - 1 || y2 == y1 + 1 || x2 == x1 + 1 || x2 == x1 - 1))
		{
			hit = true;
		}
		if (second.kind.objectId == 48)
		{
			Piece tmp = second;
			second = first;
			first = tmp;
			x1 = first.cellX;
			y1 = first.cellY;
			x2 = second.cellX;
			y2 = second.cellY;
		}
		// objectId 48 reaches two cells ahead in its radius state and one cell ahead in its speed
		// state.
		if (first.kind.objectId == 48)
		{
			if (first.state == first.kind.parts[first.kind.radius])
			{
				if ((first.direction == 1 && x1 == x2 && (y2 == y1 - 1 || y2 == y1 - 2)) ||
					(first.direction == 2 && x1 == x2 && (y2 == y1 + 1 || y2 == y1 + 2)) ||
					(first.direction == 4 && y1 == y2 && (x2 == x1 + 1 || x2 == x1 + 2)) ||
					(first.direction == 3 && y1 == y2 && (x2 == x1 - 1 || x2 == x1 - 2)))
				{
					hit = true;
				}
			}
			else if (first.state == first.kind.parts[first.kind.speed])
			{
				if ((first.direction == 1 && x1 == x2 && y2 == y1 - 1) ||
					(first.direction == 2 && x1 == x2 && y2 == y1 + 1) ||
					(first.direction == 4 && y1 == y2 && x2 == x1 + 1) ||
					(first.direction == 3 && y1 == y2 && x2 == x1 - 1))
				{
					hit = true;
				}
			}
		}
		// When the player faces 1, a piece in the same column that lies below it within one tile
		// and moves in direction 2 also counts as a hit.
		if (first.game.player != null && x1 == x2)
		{
			if (first.game.player.direction == 1)
			{
				if ((first == first.game.player || second == second.game.player) &&
					(first == first.game.player && second.direction == 2 && second.posY > first.posY && second.posY - first.posY >> 8 < tileH
					||
					second == second.game.player && first.direction == 2 && first.posY > second.posY && first.posY - second.posY >> 8 < tileH))
				{
					hit = true;
				}
			}
		}
		if (x1 == x2 && y1 == y2 || hit)
		{
			byte firstCode = 0;
			int firstLife = 0;
			int firstRot = Piece.rotateDirection(first.direction);
			boolean firstLocked = false;
			// A piece only receives the other's part while its cooldown is zero and it is not
			// selected.
			boolean firstFree = first.cooldown == 0 && !first.selected;
			byte secondCode = 0;
			int secondLife = 0;
			int secondRot = Piece.rotateDirection(second.direction);
			boolean secondLocked = false;
			boolean secondFree = second.cooldown == 0 && !second.selected;
			if (first.state != null && first.state.partKind != 0)
			{
				firstCode = first.state.partKind;
				firstLife = first.state.lifetime;
				firstLocked = first.state.locked;
			};
			if (second.state != null && second.state.partKind != 0)
			{
				secondCode = second.state.partKind;
				secondLife = second.state.lifetime;
				secondLocked = second.state.locked;
			};
			// Exchange the parts each piece carries
			if (firstCode != secondCode)
			{
				// The flag field carries the incoming code only during this rules pass; a locked
				// receiver first turns to the rotated direction of the sender.
				if (secondCode != 0 && firstFree)
				{
					if (firstLocked) first.setDirection(secondRot);
					first.flag = secondCode;
					first.evaluateRules();
					first.takeDamage(secondCode, secondLife);
					first.flag = 0;
				};
				if (firstCode != 0 && secondFree)
				{
					if (secondLocked) second.setDirection(firstRot);
					second.flag = firstCode;
					second.evaluateRules();
					second.takeDamage(firstCode, firstLife);
					second.flag = 0;
				}
			}
			// Kind-specific reactions below run only when both pieces survived the part exchange.
			if (first.active && second.active)
			{
				if (second.kind.objectId == 31)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				if (first.kind.objectId == 31)
				{
					if (second.kind.sizeX == 8)
					{
						if (second.state != second.kind.parts[second.kind.group])
						{
							Piece alias = second;
							second.setDirection(Piece.rotateDirection(first.direction));
							second.setAnimation(second.kind.group);
						}
					}
				};
				if (second.kind.objectId == 32)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				if (first.kind.objectId == 32)
					if (second.kind.sizeX == 8)
						second.removed = true;
				if (second.kind.objectId == 49)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				if (first.kind.objectId == 49)
				{
					if (first.state != first.kind.parts[first.kind.group])
						if (second.kind.sizeX == 9)
						{
							second.removed = true;
							first.setAnimation(first.kind.mass);
							// Each capture by objectId 49 raises its counter, wrapping from 8 back
							// to 0.
							first.effect.amount = ((first.effect.amount + 1) % 9);
						}
				};
				if (second.kind.objectId == 61)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				if (first.kind.objectId == 61 && first.state == first.kind.parts[first.kind.speed])
				{
					if (second.kind.sizeX == 7)
					{
						second.removed = true;
						// A capture turns the sizeX 7 or 9 piece into objectId 59 or 56 one tile
						// below, centered on its cell.
						spawnActor((short)59, second.posX, second.posY + (tileH << 8), -1, null, 2, 9).centerOnTile();
						first.setAnimation(first.kind.radius);
					}
					else if (second.kind.sizeX == 9)
					{
						second.removed = true;
						spawnActor((short)56, second.posX, second.posY + (tileH << 8), -1, null, 2, 9).centerOnTile();
						first.setAnimation(first.kind.radius);
					}
				};
				if (second.kind.objectId == 64)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				if (first.kind.objectId == 64)
					if (first.state != first.kind.parts[first.kind.group])
						if (second.kind.objectId == 24 && second.state != second.kind.parts[second.kind.group] && second.state != second.kind.parts[4] && second.typeId > 0)
						{
							first.removed = true;
							second.setAnimation((short)14);
							second.centerOnTile();
						}
						else if (second.kind.objectId == 7)
							first.removed = true;
				if (second.kind.sizeX == 7 || second.kind.sizeX == 9)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				// A sizeX 7 or 9 piece that is not in its speed or mass state sets the listed
				// targets to their group animation, or animation 1 for some ids, and damages them;
				// objectId 46 and 54 are removed in any state.
				if ((first.kind.sizeX == 7 || first.kind.sizeX == 9))
				{
					if (first.state != first.kind.parts[first.kind.speed] && first.state != first.kind.parts[first.kind.mass])
					{
						if (second.kind.objectId == 40 && second.state != second.kind.parts[second.kind.group])
						{
							second.setAnimation(second.kind.group);
							second.takeDamage(0);
						}
						else if (second.kind.objectId == 36)
						{
							second.setAnimation(second.kind.group);
							second.takeDamage(0);
						}
						if (second.kind.objectId == 45 && second.state != second.kind.parts[second.kind.group])
						{
							second.setAnimation(second.kind.group);
							second.takeDamage(0);
						}
						else if (second.kind.objectId == 55 && second.state != second.kind.parts[second.kind.group])
						{
							second.setAnimation(second.kind.group);
							second.takeDamage(0);
						} 
						else if (first.kind.sizeX == 7 && second.kind.objectId == 49 && second.state != second.kind.parts[second.kind.group])
						{
							second.setAnimation(second.kind.group);
							second.takeDamage(0);
						};
						if (second.kind.objectId == 66)
						{
							second.setAnimation(second.kind.group);
							second.takeDamage(0);
						}
						else if (second.kind.objectId == 65)
						{
							second.setAnimation((short)1);
							second.takeDamage(0);
						}
						else if (second.kind.objectId == 64)
						{
							second.setAnimation((short)1);
						};
					};
					if (second.kind.objectId == 46 || second.kind.objectId == 54)
					{
						second.removed = true;
					}
					else if (second.kind.objectId == 48)
					{
						if (second.state == second.kind.parts[second.kind.radius])
						{
							second.setAnimation(second.kind.speed);
						}
					}
				};
				if (second.kind.objectId == 24)
				{
					Piece tmp = second;
					second = first;
					first = tmp;
				};
				if (first.kind.objectId == 24)
				{
					if (second.kind.objectId == 62)
					{
						second.removed = true;
					};
					// A sizeX 7 piece in its radius state becomes followActor, which pins the
					// player to it in update.
					if (second.kind.sizeX == 7)
					{
						if (second.state == second.kind.parts[second.kind.radius])
						{
							followActor = second;
						}
					}
					else if (second.kind.objectId == 29 && trapsEnabled)
					{
						if (second.timer != -1)
						{
							boolean cleared = isCleared(second.timer);
							if (!strictTraps || !cleared)
							{
								game.resetKeys();
								for (int i = 0; i < NUM_FLAG_SETS; ++i)
								{
									boolean[] flags = slotFlags(1 + i);
									for (int j = 0; j < NUM_BOARD_FLAGS; ++j)
										flags[j] = false;
								}
								showBanner(second.timer);
								markCleared(second.timer);
							}
						}
						second.removed = true;
					}
					else if (second.kind.sizeX == 9 && first.state != first.kind.parts[2] && first.state != first.kind.parts[4])
					{
						onPickup(first, second);
					}
					else if (second.state != second.kind.parts[second.kind.group] && second.kind.sizeX == 8)
					{
						Piece alias = second;
						second.setDirection(Piece.rotateDirection(first.direction));
						second.setAnimation(second.kind.group);
					}
					else if (second.kind.objectId == 22 && second.state == second.kind.parts[second.kind.radius] && first.isCentered() && first.state != first.kind.parts[5])
					{
						player.setAnimation((short)5);
					}
					else if (second.kind.objectId == 37 && second.state == second.kind.parts[second.kind.speed])
					{
						second.setAnimation(second.kind.weight);
					}
					else if (second.kind.objectId == 25)
					{
						hasKeyA = true;
						second.removed = true;
					}
					else if (second.kind.objectId == 13)
					{
						hasKeyB = true;
						second.removed = true;
					}
					else if (second.kind.objectId == 26)
					{
						hasKeyC = true;
						second.removed = true;
					}
					else if (second.kind.objectId == 27 && hasKeyA)
					  {
						second.removed = true;
					  }
					  else if (second.kind.objectId == 14 && hasKeyB)
					  {
						second.removed = true;
					  }
					  else if (second.kind.objectId == 28 && hasKeyC)
					  {
						second.removed = true;
					  }
					else if (second.kind.objectId == 4)
					{
						playSound(8);
						player.takeDamage(0, -25);
						second.removed = true;
					}
					else if (second.kind.objectId == 23)
					{
						playSound(8);
						player.takeDamage(0, -200);
						second.removed = true;
					}
					else if (second.kind.objectId == 5)
					{
						boostTimer = BOOST_DURATION;
						second.removed = true;
					}
					else if (second.kind.objectId == 6)
					{
						// Unlike handleCommand, a clock already at zero is not extended.
						if (getTime() > 0)
							setTime(getTime() + RARE_PICKUP_SCORE);
						second.removed = true;
					}
					else if (second.kind.objectId == 12 && second.state == second.kind.parts[second.kind.speed])
					{
						second.setAnimation(second.kind.weight);
					}
					else if ((second.kind.objectId == 19 ||
							second.kind.objectId == 18 ||
							second.kind.objectId == 16 ||
							second.kind.objectId == 20) &&
							player.typeId > 0 && second != lureActor &&
							first.offsetX == 0 &&
							first.offsetY == 0)
					{
						// Teleport: find the paired portal of the same type
						for (int i = 0; i < activeCount; ++i)
						{
							Piece other = actors[activeIndices[i]];
							if (other.kind.objectId == second.kind.objectId && other != second)
							{
								lureActor = other;
								break;
							}
						}
						// lureActive blocks movement input until the spawned objectId 17 finishes;
						// excluding second != lureActor keeps the arrival portal from sending the
						// player straight back.
						lureActive = true;
						player.setSelected(true);
						player.setAnimation((short)0);
						resetSlot(1);
						for (int i = 0; i < NUM_FLAG_SETS; ++i)
						{
							boolean[] flags = slotFlags(1 + i);
							for (int j = 0; j < NUM_BOARD_FLAGS; ++j)
								flags[j] = false;
						}
						spawnActor((short)17, second.posX, second.posY, -1, null, second.direction, -1);
						return;
					}
				}
			}
		}
	}

	public void checkCollisionHook(int i1)
	{
		if (i1 != 0)
		{
			hud.start();
			hud.setDelay(DEFAULT_PROMPT_DELAY);
		}
		// Plays sound 6 when damage would take a positive value to zero or below: value 50 with i1
		// 75 gives -25.
		if (getPlayerHealth() - i1 <= 0 && getPlayerHealth() != 0)
			playSound(6);
	}

	/**
	 * Returns -1 when there is no player.
	 */
	public int getPlayerHealth()
	{
		return player != null ? (int)player.typeId : -1;
	}

	public int getPlayerMaxHealth()
	{
		return player != null ? (int)player.kind.sizeY : -1;
	}

	/**
	 * Layers are 1-based; layer 0 would index -1.
	 */
	public boolean[] slotFlags(int layer)
	{
		return ((boolean[])slotFlagSets[layer - 1]);
	}

	public int slotCount(int layer)
	{
		return slotCounts[layer - 1];
	}

	public void resetSlot(int layer)
	{
		// Layer 0 skips the flag reset but still clears both held commands and the game's keys.
		if (layer != 0)
		{
			boolean[] flags = (boolean[])slotFlagSets[layer - 1];
			for (int i = 0; i < NUM_BOARD_FLAGS; ++i)
				flags[i] = false;
			slotCounts[layer - 1] = NUM_BOARD_FLAGS;
		}
		firstCommand = NO_COMMAND;
		lastCommand = NO_COMMAND;
		game.resetKeys();
	}

	public void enableSound(boolean on)
	{
		System.out.println("Level::enable_sound() enable="+on);
		game.soundPlayer.setEnabled(on);
	}

	/**
	 * Unregister a piece from the board cell list.
	 */
	void removeFromCell(Piece piece, int ax, int ay)
	{
		// Out-of-range cells return without unlinking, so ax and ay must be the cell the piece was
		// inserted into.
		if (ax < 0 || ay < 0 || ax >= board.tileMap.width || ay >= board.tileMap.height)
			return;
		if (piece.prevState != null)
			piece.prevState.nextState = piece.nextState;
		if (piece.nextState != null)
			piece.nextState.prevState = piece.prevState;
		if (cellHeads[ax][ay] == piece)
			cellHeads[ax][ay] = piece.nextState;
		piece.nextState = null;
		piece.prevState = null;
	}
	
	/**
	 * Add a piece to the board cell list, keeping it ordered by kind priority.
	 */
	boolean insertIntoCell(Piece piece, int x, int y)
	{
		if (x < 0 || y < 0 || x >= board.tileMap.width || y >= board.tileMap.height)
			return false;
		// List kinds 1, 3, 5 with a new kind 3 give 1, new 3, 3, 5, so equal kinds keep the newest
		// first; out-of-range cells return false and leave the piece unlinked.
		Piece head = cellHeads[x][y];
		Piece node = head;
		if (head != null)
		{
			while (node != null)
			{
				if (node.kind.kind >= piece.kind.kind)
				{
					// Insert before the first node of equal or higher priority
					if (node.prevState == null)
						head = piece;
					else node.prevState.nextState = piece;
					piece.prevState = node.prevState;
					node.prevState = piece;
					piece.nextState = node;
					break;
				}
				else if (node.nextState == null)
				{
					node.nextState = piece;
					piece.prevState = node;
					break;
				}
				node = node.nextState;
			}
		}
		else head = piece;
		cellHeads[x][y] = head;
		return true;
	}
}
