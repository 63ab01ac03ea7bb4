/*
 * Runs one level of a grid game. It keeps a fixed pool of 411 actors, a per-cell bucket grid for
 * spatial lookups, key input handling, a per-frame tick and a time-sliced level loader. onKey and
 * onKeyRelease write the active key into slotCounts[0] and the slot flag arrays, then let the
 * player's rules react. tick advances timers, moves and updates every live actor, runs
 * type-specific behaviour, removes finished actors, re-buckets moved ones, resolves pairwise
 * interact checks, and then updates the camera and HUD counters. A load is queued by queueLoad and
 * carried out by runLoader from tick while loadStep is nonzero. Positions are 8.8 fixed point, and
 * a cell is (px >> 8) / tile width.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.sprite.Sprite;

import java.io.IOException;

public final class Level
{

  /**
   * Sentinel for "no key held", stored in pendingKey and lastKey; tick only lets the player drop
   * back to its idle action when both equal it.
   */
  private static final int KEY_IDLE      = -1000;

  /**
   * Value 0 of state; onKey and tick also move state through 1, 2 and 3 depending on keys 0 and 7
   * and the player's current action.
   */
  private static final int STATE_RUNNING = 0;

  public PykeGame          game;
  public TextRenderer      tileMap;
  public LevelData         levelData;
  /**
   * Element 0 carries the key id being applied to actor rules during onKey and is put back to 12
   * afterwards; the constructor starts all four entries at 12.
   */
  public int[]             slotCounts    = new int[4];
  /**
   * Four boolean[12] arrays, one per slot, reached through getSlotFlags with a 1-based slot
   * number; a key id indexes into the array.
   */
  private Object[]         slotFlags     = new Object[4];
  // key that was pressed first while other keys are held
  private int              pendingKey    = KEY_IDLE;
  /**
   * Most recent key pressed; it is cleared together with pendingKey only when the first-held key
   * is released.
   */
  public int               lastKey       = KEY_IDLE;
  public Camera            camera;
  private Actor           targetEntity;
  public int               scaleX;
  public int               scaleY;
  public LevelView         tiles;
  /**
   * Fixed pool allocated once in the constructor; spawnSprite reuses inactive entries and never
   * grows the array, so at most 411 actors can be live.
   */
  public Actor[]          sprites       = new Actor[411];
  /**
   * The first spriteCount entries are indices into sprites for live actors; removal in tick swaps
   * the last entry into the gap, so the order is not stable.
   */
  public short[]           spriteOrder   = new short[411];
  public int               spriteCount;
  public Actor            player;
  public int               delayTimer;
  public int               countdown;
  public StateSnapshot     sound;
  public FadeHint          hint;
  public TimeDisplay       transition;
  public PykeHud           stats;
  public TimerHud          powerup;
  public int               levelId;
  public boolean           levelStarted;
  private int              idleTime;
  public int               counter;
  public int               lastElapsed;
  public boolean           musicStarted;
  private boolean          playerSpawned;
  public boolean           loaded;
  public int               cameraX;
  public int               cameraY;
  public int               mapOffset;
  public byte[]            saveSlots;
  public byte[]            saveData;
  public byte              currentArea;
  public short             score;
  public short             scoreTarget;
  public boolean           hasBoots;
  public boolean           hasKnife;
  public boolean           hasHammer;
  public short             keyDoor;
  public byte              lastMove;
  public int               frozenTimer;
  /**
   * Partner portal picked in interact when the player steps on a portal; when the def-16 effect
   * finishes, tick moves the player onto it, and it is cleared once the player moves off the grid
   * alignment.
   */
  private Actor           pendingGhost  = null;
  /**
   * Set while a teleport is under way; onKey returns before touching the player's rules while it
   * is true, and tick clears it when the teleport effect ends.
   */
  private boolean          forceCheck;
  /**
   * Milliseconds until def-36 actors may be turned into def-34 actors; tick counts it down and,
   * from then on, checks every frame whether all of them are idle.
   */
  public int               bonusTimer    = 1600;
  /**
   * Drives the def-56 spawner cycle together with spawnX, spawnY and spawnDir: while it counts
   * down nothing happens, and at zero tick either spawns at the chosen cell or rotates the
   * direction to probe next.
   */
  private int              spawnTimer    = 1600;
  private int              spawnX;
  private int              spawnY;
  private byte             spawnDir;
  private TextBox          dialog;
  private boolean          inMenu;
  private int              cursorDir;
  private int              cursorX;
  private int              cursorY;
  public byte              playModel;
  public int               presentationTimer;
  public boolean           bossPresent;
  private int              effectTimer;
  public Actor            companion;
  public int               celebrateTimer;
  public boolean           soundOn;
  public boolean           musicOn;
  /**
   * Message ids already shown, up to 64; -1 marks an empty slot, and entries are never removed
   * during a level.
   */
  private short[]          activeIds;
  private Actor           lastTarget;
  /**
   * 0 means no load is running; 1 to 14 select the next step of runLoader.
   */
  private byte             loadStep;
  private short            loadLevelId;
  private int              startEntity;
  private int              exitEntity;
  private int              loadIndex;
  private boolean          startInMenu;
  /**
   * Head of a doubly linked list of actors per cell, indexed [col][row] and linked through
   * prevInList and nextInList; addToBucket keeps each list ordered by definition.layer.
   */
  private Actor[][]       gridBuckets   = new Actor[40][40];
  public int               state         = STATE_RUNNING;

  /**
   * Builds every helper object and the actor pool up front, so spawning during play only
   * re-initialises pool entries. It must be called with a game whose mainPack and saved flags are
   * already set, because both are read here.
   */
  public Level(PykeGame game)
  {
    // currentArea becomes 21 * 1 + 1 = 22, which is index 1 of group 1 ((22 - 1) / 21 = 1).
    setCurrentItem(1, 1);

    score = 0;
    scoreTarget = 1;

    hasBoots = false;
    hasKnife = false;
    hasHammer = false;
    keyDoor = -1;
    lastMove = 0;

    inMenu = false;
    playModel = 0;
    bossPresent = false;

    // These two flags decide whether def-8 message signs show text: soundOn enables the check, and
    // musicOn limits each message id to one showing.
    soundOn = game.savedShowHidden;
    musicOn = game.savedHideOnFlag;

    // activeIds starts as all -1 so addActiveId can spot free entries by their negative value.
    this.activeIds = new short[64];

    for (int i = 0; i < 64; i++)
      activeIds[i] = -1;

    this.game = game;
    tileMap = SpriteManager.acquireLayout((short) 1);

    camera = new Camera(this);
    tiles = new LevelView(this);
    sound = new StateSnapshot(this);
    hint = new FadeHint(this);
    transition = new TimeDisplay(this);
    transition.y = 4;
    stats = new PykeHud(this);
    stats.startCountdown();

    powerup = new TimerHud(this);
    powerup.slot = 4;
    // The powerup HUD starts in state 1 with 500 ms; the countdown at the end of tick moves it to
    // state 2 once ticks run out.
    if (powerup.state == 0)
    {
      powerup.state = 1;
      powerup.ticks = 500;
    }

    // Each slot gets twelve cleared flags, one per key id 0 to 11, and a count of 12, the same
    // value onKey writes back after applying a key.
    for (int k = 0; k < 4; k++)
    {
      boolean[] aflag = new boolean[12];
      slotFlags[k] = aflag;
      for (int j = 0; j < 12; j++)
        aflag[j] = false;
      slotCounts[k] = 12;
    }

    // initialize the sprite array
    for (int i = 0; i < sprites.length; i++)
    {
      sprites[i] = new Actor();
      sprites[i].world = this;
      sprites[i].sprite = new Sprite(game.mainPack, 0);
    }

    // Reserves the first nine pool slots by phase. Slots 0 to 4 get phases 1 to 5, slots 5 to 7
    // get phase 6, slot 8 gets phase 7, and the rest get 0. spawnSprite takes an inactive slot
    // only if its phase is 0 or equals the definition's category. For example, a category-6
    // definition can use slots 5, 6 and 7 or any phase-0 slot, and because the scan starts at 0 it
    // takes a free reserved slot first.
    int counter = 0;

    for (int i = 0; i < 1; i++)
      sprites[i + counter].phase = 1;
    counter += 1;

    for (int i = 0; i < 1; i++)
      sprites[i + counter].phase = 2;
    counter += 1;

    for (int i = 0; i < 1; i++)
      sprites[i + counter].phase = 3;
    counter += 1;

    for (int i = 0; i < 1; i++)
      sprites[i + counter].phase = 4;
    counter += 1;

    for (int i = 0; i < 1; i++)
      sprites[i + counter].phase = 5;
    counter += 1;

    for (int i = 0; i < 3; i++)
      sprites[i + counter].phase = 6;
    counter += 3;

    for (int i = 0; i < 1; i++)
      sprites[i + counter].phase = 7;
    counter += 1;

    for (int i = counter; i < sprites.length; i++)
      sprites[i].phase = 0;

    saveSlots = new byte[4];
    saveData = new byte[4];
  }

  /**
   * Linear scan of all 64 entries. Because empty entries hold -1, containsId(-1) answers true
   * while any entry is free, so callers only ask for ids other than -1.
   */
  public final boolean containsId(int id)
  {
    for (int i = 0; i < 64; i++)
      if (activeIds[i] == id)
        return true;
    return false;
  }

  /**
   * Entries fill from the front and are never cleared, so any earlier copy of id lies before the
   * first empty entry and the early return catches duplicates. When all 64 entries are used, the
   * id is dropped without notice.
   */
  private void addActiveId(int id)
  {
    for (int i = 0; i < 64; i++)
    {
      if (activeIds[i] == id)
        return;

      if (activeIds[i] < 0)
      {
        activeIds[i] = (short) id;
        return;
      }
    }
  }

  /**
   * Maps an area code to its index 1 to 21 within a group of 21. For example, 22 gives 1, 42 gives
   * 21 and 43 gives 1 again. Area 0 gives 0, because Java's % keeps the sign of -1.
   */
  public static int toLevelIndex(int area)
  {
    return (area - 1) % 21 + 1;
  }

  /**
   * Counts 1 plus one for each of totalCoins and totalAttempts that is positive, so the result is
   * 1 to 3 and never zero, which spawnRandomItem relies on as a modulus.
   */
  public final int countSlots()
  {
    int slots = 1;
    if (game.scores.totalCoins > 0)
      slots++;
    if (game.scores.totalAttempts > 0)
      slots++;
    return slots;
  }

  /**
   * The group is (currentArea - 1) / 21. Group 1 is bounded by currentStage, group 2 by
   * totalCoins, group 3 by totalAttempts and group 5 by 15, while every other group allows only
   * index 1. For example, currentArea 50 gives (49) / 21 = 2, so the limit is totalCoins.
   */
  public final int maxForCurrentType()
  {
    int max = 1;
    int type = (currentArea - 1) / 21;

    switch (type)
    {
    case 1:
      max = game.scores.currentStage;
      break;

    case 2:
      max = game.scores.totalCoins;
      break;

    case 3:
      max = game.scores.totalAttempts;
      break;

    case 5:
      max = 15;
      break;
    }

    return max;
  }

  /**
   * Only code is used: currentArea is set to the first index of group code, 21 * code + 1. It is
   * stored as a byte, so code 6 gives 127, the largest group start that fits.
   */
  public final void setCurrentItem(int type, int code)
  {
    currentArea = (byte) ((21) * code + 1);
  }

  /**
   * Stops at index 1, so the area never steps back into the previous group.
   */
  public final void decrementItem()
  {
    if (toLevelIndex(currentArea) > 1)
      currentArea--;
  }

  /**
   * Bounded by maxForCurrentType. For example, in group 1 with currentStage 3, indexes 1 to 3 are
   * reachable and index 3 stays put.
   */
  public final void incrementItem()
  {
    int max = maxForCurrentType();

    if (toLevelIndex(currentArea) < max)
      currentArea++;
  }

  /**
   * Routes one key press. Keys 7 and 0 switch the mode in state, key 6 toggles a free-look cursor,
   * and any other key, when allowed, is exposed to the player's rules through slotCounts[0] and
   * the slot-1 flag. The press may then push, collect or trigger whatever stands in the cell the
   * player faces.
   */
  public final void onKey(int id)
  {
    // Only the first key of a chord becomes pendingKey; onKeyRelease uses it to replay that key
    // once a later key is let go.
    if (this.pendingKey == KEY_IDLE)
      this.pendingKey = id;

    this.lastKey = id;
    // Key 7 toggles between mode 2 and mode 0: from state 0 or 1 it enters 2, and from 2 or 3 it
    // returns to 0.
    if (id == 7)
    {
      if (this.state != 2 && this.state != 3)
      {
        this.state = 2;
      }
      else
      {
        this.state = 0;
      }
    }

    // Key 0 outside the menu cycles modes. State 0 goes to 1 when keyDoor is set, otherwise to 2.
    // State 1 replays key 0 to rule group 1 and goes to 2, state 2 goes to 0, and state 3 goes to
    // 2. Rewriting id to 7 makes the rest of this method treat the press as key 7.
    if (id == 0 && !this.inMenu)
    {
      switch (this.state)
      {
      case 0:
        if (this.keyDoor != -1)
        {
          id = 0;
          this.state = 1;
          break;
        }
        id = 7;
        this.state = 2;
        break;
      case 1:
        // Simulates a press then a release of key 0 for every rule-group-1 actor: the first pass
        // sees slotCounts[0] = 0 with flag 0 set, and the second sees the neutral 12 with the flag
        // cleared.
        this.slotCounts[0] = 0;
        (this.getSlotFlags(1))[0] = true;

        for (int i = 0; i < this.spriteCount; ++i)
        {
          Actor entity = this.sprites[this.spriteOrder[i]];
          if (entity.ruleGroup == 1)
          {
            entity.applyRules();
          }
        }

        this.slotCounts[0] = 12;
        (this.getSlotFlags(1))[0] = false;

        for (int i = 0; i < this.spriteCount; ++i)
        {
          Actor entity = this.sprites[this.spriteOrder[i]];
          if (entity.ruleGroup == 1)
          {
            entity.applyRules();
          }
        }

        id = 7;
        this.state = 2;
        break;
      case 2:
        id = 7;
        this.state = 0;
        break;
      case 3:
        id = 7;
        this.state = 2;
        break;
      default:
        break;
      }
    }

    // Key 6 in play model 0 toggles the free-look cursor. Entering starts the cursor at the
    // player's position and detaches the camera target, while leaving re-targets the player. The
    // return keeps the key away from the player's rules.
    if (id == 6 && this.playModel == 0)
    {
      if (this.inMenu)
      {
        this.targetEntity = this.player;
      }
      else
      {
        this.cursorX = this.player.px;
        this.cursorY = this.player.py;
        this.targetEntity = null;
      }

      this.inMenu = !this.inMenu;
      return;
    }

    // While the cursor is active, every other key only sets its direction; tick moves the cursor
    // from it, and onKeyRelease resets it to -1.
    if (this.inMenu)
    {
      this.cursorDir = id;
      return;
    }

    // During the play-model-1 presentation and during a teleport, keys do not drive the player.
    if (this.presentationTimer > 0)
      return;
    if (this.forceCheck)
      return;
    // The key is published to the rules through slotCounts[0] and its flag; the count goes back to
    // 12 right after, but the flag stays set until onKeyRelease clears it.
    this.slotCounts[0] = id;
    (this.getSlotFlags(1))[id] = true;
    if (this.player != null && this.player.ruleGroup == 1)
      this.player.applyRules();

    this.slotCounts[0] = 12;
    // When the player's rules put it in the action at frames[12], the cell it faces is examined.
    // Direction codes map to offsets: 1 is up (y - 1), 2 is down, 3 is left (x - 1) and 4 is
    // right.
    if (this.player != null && this.player.action == this.player.definition.frames[12])
    {
      int xo = 0;
      int yo = 0;
      if (this.player.direction == 1)
        yo = -1;
      else if (this.player.direction == 2)
        yo = 1;
      else if (this.player.direction == 4)
        xo = 1;
      else if (this.player.direction == 3)
        xo = -1;

      // The actor blocking the faced cell, if any; the player itself and inactive actors are
      // ignored.
      Actor block = this.player.findBlocker(xo, yo);
      if (block != null && block != this.player && block.active)
      {
        // A category-7 block with id 31, 46 or 59, resting in the action at frames[health], is
        // pushed only sideways. It moves only when the tile beyond it is 1 and nothing active
        // beyond it blocks it, and it then takes the damage action and the player's direction. The
        // return skips all other reactions even when the push fails.
        if (block.definition.category == 7 && block.action == block.definition.frames[block.definition.health] && (block.definition.id == 31 || block.definition.id == 46 || block.definition.id == 59) && (this.player.direction == 4 || this.player.direction == 3))
        {
          int tile = this.tiles.tileAtCell(block.px, block.py, xo, yo);
          Actor next = block.findBlocker(xo, yo);
          if (tile == 1 && (next == null || !next.active || !block.isBlockedBy(next)))
          {
            block.setAction(block.definition.damage);
            block.direction = this.player.direction;
            block.applyRules();
          }
          return;
        }

        // Reactions by what was faced: category 9 is collected and category 8 is turned away and
        // given its hitWidth action. Ids 5, 12 and 4 grant hammer, knife and boots. Id 24 heals 25
        // and id 2 heals 200, because damage takes negative values as healing. Id 25 starts a 5000
        // ms effect and id 26 adds 45000 ms to the countdown.
        if (block.definition.category == 9)
        {
          this.collect(this.player, block);
        }
        else if (block.definition.category == 8)
        {
          block.setDirection(Actor.oppositeDirection(this.player.direction));
          block.setAction(block.definition.hitWidth);
        }
        else if (block.definition.id == 5)
        {
          this.hasHammer = true;
          block.finished = true;
        }
        else if (block.definition.id == 12)
        {
          this.hasKnife = true;
          block.finished = true;
        }
        else if (block.definition.id == 4)
        {
          this.hasBoots = true;
          block.finished = true;
        }
        else if (block.definition.id == 24)
        {
          this.player.damage(-25);
          block.finished = true;
        }
        else if (block.definition.id == 2)
        {
          this.playSound(4);
          this.player.damage(-200);
          block.finished = true;
        }
        else if (block.definition.id == 25)
        {
          this.effectTimer = 5000;
          block.finished = true;
        }
        else if (block.definition.id == 26)
        {
          this.startCountdown(this.sound.score + 45000);
          block.finished = true;
        }
      }
    }
  }

  /**
   * Undoes a key. Releasing the first-held key clears both key memories, and releasing a direction
   * key (1 to 4) ends modes 1 to 3. The key's flag is cleared and the player's rules see the
   * change. If a different key is still pending, it is replayed through onKey. For example, hold
   * 3, press 4, release 4: pendingKey is still 3, so onKey(3) runs again.
   */
  public final void onKeyRelease(int id)
  {
    if (this.pendingKey == id)
    {
      this.pendingKey = KEY_IDLE;
      this.lastKey = KEY_IDLE;
    }

    if ((id == 3 || id == 4 || id == 1 || id == 2) && (this.state == 1 || this.state == 2 || this.state == 3))
    {
      this.state = 0;
    }

    if (this.inMenu)
      this.cursorDir = -1;

    (this.getSlotFlags(1))[id] = false;
    if (this.player != null && this.player.ruleGroup == 1)
    {
      this.player.applyRules();
    }

    if (this.pendingKey != id && this.pendingKey != KEY_IDLE)
    {
      this.onKey(this.pendingKey);
    }
  }

  /**
   * Advances the level by elapsed milliseconds. Loading, free-look cursor, a scrolling message and
   * the presentation intro each end the frame early. Otherwise the countdown runs, level
   * completion is recorded, spawner and bonus timers advance, and every actor moves and runs its
   * type logic. Finished actors are then removed, the rest are re-bucketed, interactions are
   * resolved, and the camera and HUD timers follow.
   */
  public final void tick(int elapsed)
  {
    // While a load is pending, the whole frame budget goes to runLoader and the world does not
    // advance.
    if (this.loadStep != 0)
    {
      this.runLoader(elapsed);
      return;
    }

    if (this.player != null)
    {
      // In mode 0, a player left in the action at frames[12] or frames[1] that has come to rest
      // with no key held drops back to action 0.
      if (this.state == 0)
      {
        if (this.player.action == this.player.definition.frames[12] && this.player.isAtRest() && this.lastKey == KEY_IDLE && this.pendingKey == KEY_IDLE)
        {
          this.player.setAction((short) 0);
        }

        if (this.player.action == this.player.definition.frames[1] && this.player.isAtRest() && this.lastKey == KEY_IDLE && this.pendingKey == KEY_IDLE)
        {
          this.player.setAction((short) 0);
        }
      }
      else if (this.state == 1)
      {
        if (this.player.action == this.player.definition.frames[12] && this.state != 3)
        {
          this.state = 3;
        }

        if (this.player.action == this.player.definition.frames[1])
        {
          this.state = 0;
          this.player.setAction((short) 0);
          this.player.snapToGrid();
        }
      }
      else if (this.state == 3 && this.player.isAtRest() && this.lastKey == KEY_IDLE && this.pendingKey == KEY_IDLE)
      {
        if (this.player.action == this.player.definition.frames[12])
        {
          this.state = 0;
          this.player.setAction((short) 0);
        }
      }
      else if (this.state == 2 && this.lastKey == KEY_IDLE && this.pendingKey == KEY_IDLE)
      {
        if (this.player.action == this.player.definition.frames[12] && this.player.isAtRest())
        {
          this.state = 0;
          this.player.setAction((short) 0);
        }

        if (this.player.action == this.player.definition.frames[1])
        {
          this.state = 0;
          this.player.setAction((short) 0);
          this.player.snapToGrid();
        }
      }
    }

    // Free-look cursor: it moves 1280 units per tick (5 px in 8.8) in the held direction, the
    // camera eases to it at that speed, and the world stays frozen.
    if (this.inMenu)
    {
      if (this.cursorDir == 1)
      {
        this.cursorY -= 1280;
      }
      else if (this.cursorDir == 2)
      {
        this.cursorY += 1280;
      }
      else if (this.cursorDir == 3)
      {
        this.cursorX -= 1280;
      }
      else if (this.cursorDir == 4)
      {
        this.cursorX += 1280;
      }

      this.camera.moveTo(this.cursorX, this.cursorY, 1280);
      this.camera.update(elapsed);
      return;
    }

    // With a fixed camera and a message box that is still auto-scrolling, the world pauses until
    // the text settles.
    if (!this.camera.autoPan && this.dialog != null && this.dialog.autoScroll)
    {
      return;
    }

    // A player was spawned but has been removed after finishing, so the level restarts. When fewer
    // than 10000 ms remain and the soft keys are exclusive in mode 0, music chosen by area group
    // plays first. The same level is then reloaded with start -2, which searches for the tagged
    // start record.
    if (this.playerSpawned && this.player == null)
    {
      if (this.sound.score - elapsed < 10000 && this.game.softKeys.exclusive && this.game.softKeys.mode == 0)
      {
        switch ((this.game.level.currentArea - 1) / 21)
        {
        case 0:
        default:
          this.game.level.playMusic(5, true);
          break;
        case 1:
          this.game.level.playMusic(5, true);
          break;
        case 2:
          this.game.level.playMusic(6, true);
          break;
        case 3:
          this.game.level.playMusic(7, true);
        }
      }

      this.game.resetLevel();
      this.game.fade.startLevelLoad((short) this.levelId, -2, -1);
    }

    // On the first frame with a player after a load, a checkpoint is saved once; musicStarted is
    // reset by loader step 4.
    if (!this.musicStarted && this.player != null)
    {
      this.game.saveCheckpoint();
      this.musicStarted = true;
    }

    // Play model 1 opens with a presentation: presentationTimer counts down from the 3999 set by
    // the loader while the HUD mirrors the score and nothing else runs.
    if (this.playModel == 1 && this.presentationTimer > 0)
    {
      this.presentationTimer -= elapsed;
      this.powerup.minutes = this.score;
      return;
    }

    // The countdown runs only after startCountdown has set sound.dead. In model 0 it counts down
    // and clamps at 0 when elapsed is larger than what remains. In model 1 it counts up as elapsed
    // time. Either way it stands still while the player is in the action at frames[5].
    if (this.sound.dead)
    {
      if (this.playModel == 0)
      {
        if (elapsed > this.sound.score)
        {
          this.sound.score = 0;
        }
        else
        {
          // Fires once as the remaining time crosses 10000 ms. For example, 10020 with elapsed 40
          // becomes 9980, so the warning sounds on this frame only.
          if (this.sound.score >= 10000 && this.sound.score - elapsed < 10000)
          {
            if (this.game.softKeys.exclusive && this.game.softKeys.mode == 0)
            {
              this.playMusic(0, false);
            }
            else if (this.game.softKeys.exclusive && this.game.softKeys.mode == 1)
            {
              this.playSound(0);
            }
          }

          if (this.player != null && this.player.action != this.player.definition.frames[5])
          {
            this.sound.score -= elapsed;
          }
        }
      }
      else if (this.player != null && this.player.action != this.player.definition.frames[5])
      {
        this.sound.score += elapsed;
      }
    }

    // Out of time in model 0: with a boss present the player is forced into action 5, whose
    // finished animation ends the level below; otherwise the player takes 200 damage.
    if (this.playModel == 0 && this.sound.score <= 0 && this.player != null)
    {
      if (this.bossPresent)
      {
        if (this.player.action != this.player.definition.frames[5])
        {
          this.player.setAction((short) 5);
        }
      }
      else if (this.player.health > 0)
      {
        this.player.damage(200);
      }
    }

    // The player's action at frames[5] with a finished animation marks the level as done. The
    // result is stored, a follow-up load is queued, progress counters are raised and the results
    // menu opens.
    if (this.player != null && this.player.action == this.player.definition.frames[5] && this.player.sprite.isFinished())
    {
      // record the result of the finished level
      ScoreStore progress = this.game.scores;
      byte area = this.currentArea;
      int timeLeft = this.sound.score;
      short points = this.score;
      progress.bestStage = area;
      progress.bestCoins = timeLeft;
      progress.bestLives = points;
      // In model 0 the time left and points replace the stored entry when the stored extra is at
      // most the new points, so ties replace. In model 1 the shortest time wins, and a stored
      // value of 0 or less counts as none. For example, stored 30000 against new 25000 is
      // replaced.
      if (progress.game.level.playModel == 0)
      {
        if (progress.getScoreExtra(area) <= progress.bestLives)
        {
          progress.setScoreValue(area, timeLeft);
          progress.setScoreExtra(area, points);
        }
      }
      else
      {
        int bestTime = progress.getScoreValue(area);
        if (bestTime <= 0 || bestTime > progress.bestCoins)
        {
          progress.setScoreValue(area, timeLeft);
          progress.setScoreExtra(area, points);
        }
      }
      progress.saveScores();
      progress.saveAchievements();

      // This only queues a load through queueLoad; the loader starts on the next tick, after the
      // menus below are set.
      this.spawnRandomItem();

      // Finishing index 16 of group 1 opens group 2 by setting totalCoins to 1. Finishing the
      // highest reachable index raises the group's unlock count. The < 21 test caps the count at
      // 21, so the % 22 never wraps it.
      if ((this.currentArea - 1) / 21 == 1)
      {
        if (toLevelIndex(this.currentArea) == 16 && this.game.scores.totalCoins <= 0)
        {
          this.game.scores.totalCoins = 1;
        }

        // Because maxForCurrentType reads the same counter, the increment makes the next index
        // reachable for incrementItem below. For example, currentStage 3 after finishing index 3
        // becomes 4.
        if (this.game.scores.currentStage < 21 && toLevelIndex(this.currentArea) == this.maxForCurrentType())
        {
          this.game.scores.currentStage = (this.game.scores.currentStage + 1) % 22;
        }
      }
      else if ((this.currentArea - 1) / 21 == 2)
      {
        if (toLevelIndex(this.currentArea) == 16 && this.game.scores.totalAttempts <= 0)
        {
          this.game.scores.totalAttempts = 1;
        }

        if (this.game.scores.totalCoins < 21 && toLevelIndex(this.currentArea) == this.maxForCurrentType())
        {
          this.game.scores.totalCoins = (this.game.scores.totalCoins + 1) % 22;
        }
      }
      else if ((this.currentArea - 1) / 21 == 3)
      {
        if (this.game.scores.totalAttempts < 21 && toLevelIndex(this.currentArea) == this.maxForCurrentType())
        {
          this.game.scores.totalAttempts = (this.game.scores.totalAttempts + 1) % 22;
        }
      }

      // store the unlocked level counts
      ScoreStore saved = this.game.scores;
      if (saved.saveEnabled)
      {
        // The three unlock counts go into record 2 as ints; an IOException leaves the earlier
        // record in place and play carries on.
        saved.writer.setBuffer(saved.buffer, 0, 2048);
        saved.writer.writeInt(saved.currentStage);
        saved.writer.writeInt(saved.totalCoins);
        saved.writer.writeInt(saved.totalAttempts);
        try
        {
          saved.recordStore.writeRecord(2, saved.buffer, 0, saved.writer.position);
        }
        catch (IOException ex)
        {
        }
      }

      // Model 0 moves currentArea to the next index, when one is unlocked, and opens menu 3, and
      // demo builds also offer to quit. Model 1 opens menu 5.
      if (this.playModel == 0)
      {
        this.incrementItem();
        this.game.hud.setMenu(3);

        if (BaseGameMidlet.getInstance().isDemo())
        {
          this.game.hud.showQuitDialog();
        }
      }
      else
      {
        this.game.hud.setMenu(5);
      }

      this.game.hud.show(true, false);
    }

    // Spawner cycle. While spawnTimer is positive it only counts down. Once past zero it is pinned
    // at 0, and each tick then either spawns a def-56 actor at the cell chosen by a def-56 actor,
    // or advances spawnDir 2 to 4 to 3 to 1. From 1 it returns to 2 with a fresh 1600 ms wait.
    // Def-56 actors later in the same tick probe the new direction only when spawnTimer is exactly
    // 0.
    if (this.spawnTimer > 0)
    {
      this.spawnTimer -= elapsed;
    }
    else
    {
      this.spawnTimer = 0;
      if (this.spawnX > 0 && this.spawnY > 0)
      {
        // Whatever def-0 actor already sits in the target cell is cleared first: a category 8 or 9
        // one is finished, and a def 48 or 58 one is set to its hitWidth action.
        Actor container = this.findSpriteOfTypeAt(this.spawnX, this.spawnY, 0);
        if (container != null)
        {
          if (container.definition.category != 8 && container.definition.category != 9)
          {
            if (container.definition.id == 48 || container.definition.id == 58)
            {
              container.setAction(container.definition.hitWidth);
            }
          }
          else
          {
            container.finished = true;
          }
        }

        this.spawnSprite((short) 56, this.spawnX, this.spawnY, -1, (byte[]) null, 1, -1);
        this.spawnTimer = 1600;
        this.spawnX = -1;
        this.spawnY = -1;
        this.spawnDir = 2;
      }
      else if (this.spawnDir == 2)
      {
        this.spawnDir = 4;
      }
      else if (this.spawnDir == 4)
      {
        this.spawnDir = 3;
      }
      else if (this.spawnDir == 3)
      {
        this.spawnDir = 1;
      }
      else
      {
        this.spawnDir = 2;
        this.spawnTimer = 1600;
      }
    }

    // After bonusTimer expires, waits until no active def-36 actor has a nonzero motion.anchorX,
    // then replaces every def-36 actor with a def-34 actor in the same place and direction, with
    // motion type 9.
    if (this.bonusTimer <= 0)
    {
      boolean allIdle = true;

      for (int i = 0; i < this.spriteCount; ++i)
      {
        Actor entity = this.sprites[this.spriteOrder[i]];
        if (entity.active && entity.definition.id == 36 && entity.motion.anchorX != 0)
        {
          allIdle = false;
          break;
        }
      }

      if (allIdle)
      {
        for (int i = 0; i < this.spriteCount; ++i)
        {
          Actor entity = this.sprites[this.spriteOrder[i]];
          if (entity.active && entity.definition.id == 36)
          {
            entity.finished = true;
            this.spawnSprite((short) 34, entity.px, entity.py, -1, (byte[]) null, entity.direction, 9);
          }
        }
      }
    }
    else
    {
      this.bonusTimer -= elapsed;
    }

    // Cell size in pixels; multiplying by a cell count and shifting << 8 gives an 8.8 offset,
    // since << binds after *. For example, dx -1 with cellW 16 gives -4096.
    short cellW = this.game.tileSet.originX;
    short cellH = this.game.tileSet.originY;
    // Per actor: move, apply rules, animate the sprite and any overlay, then save the position.
    // While effectTimer runs, the player and any companion get a second step in the same frame, so
    // they move at double rate.
    for (int index = 0; index < this.spriteCount; ++index)
    {
      Actor entity = this.sprites[this.spriteOrder[index]];
      entity.moveBy(elapsed);
      entity.applyRules();
      entity.sprite.update(elapsed);
      if (entity.overlay != null)
      {
        entity.overlay.update(elapsed);
      }

      entity.savePosition();
      if (entity == this.player && this.effectTimer > 0)
      {
        this.effectTimer -= elapsed;
        entity.moveBy(elapsed);
        entity.applyRules();
        entity.sprite.update(elapsed);
        if (this.companion != null)
        {
          this.companion.moveBy(elapsed);
          this.companion.applyRules();
          this.companion.sprite.update(elapsed);
        }
      }
      else if (entity == this.player && this.effectTimer <= 0 && this.companion != null)
      {
        this.companion = null;
      }

      if (entity.active)
      {
        if (entity == this.player)
        {
          // Moving off grid alignment means the player has left the portal it arrived on; clearing
          // pendingGhost lets interact accept that portal again.
          if (this.pendingGhost != null && (entity.subX != 0 || entity.subY != 0))
          {
            this.pendingGhost = null;
            this.lastTarget = null;
          }

          // the player rides along with the platform it stands on
          if ((entity.action == entity.definition.frames[2] || entity.action == entity.definition.frames[4] || entity.action == entity.definition.frames[13] || entity.action == entity.definition.frames[3]) && this.lastTarget != null)
          {
            entity.px = this.lastTarget.px;
            entity.py = this.lastTarget.py;
          }

          // An idle player that is not at rest is pulled onto the grid so idle positions stay
          // cell-aligned.
          if (entity.action == entity.definition.frames[0] && !entity.isAtRest())
          {
            entity.snapToGrid();
          }
        }
        else if (entity.definition.id == 11)
        {
          if (entity.action == entity.definition.frames[entity.definition.score])
          {
            byte col = entity.column;
            byte row = entity.row;
            this.tiles.loadTile(col + row * this.tiles.grid.width);
            short floor = this.tiles.tileIndex;
            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                int x = entity.px + (dx * cellW << 8);
                int y = entity.py + (dy * cellH << 8);
                if (this.findSpriteOfTypeAt(x, y, 3) != null)
                {
                  this.player.damage(75);
                }

                Actor hit = this.getBlockingSprite(x, y, entity);
                if (hit != null)
                {
                  if (hit.definition.id != 3 && hit.definition.id != 0 && hit.definition.id != 11 && hit.definition.id != 1 && hit.definition.id != 52)
                  {
                    hit.finished = true;
                  }
                  else if (hit.definition.id == 11 && hit.action == hit.definition.frames[hit.definition.health])
                  {
                    hit.setAction(hit.definition.damage);
                  }
                  else if (hit.definition.id == 52 && hit.action != hit.definition.frames[hit.definition.hitWidth])
                  {
                    hit.setAction(hit.definition.hitWidth);
                  }
                }
              }
            }

            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                this.spawnSprite((short) 0, entity.px + (dx * cellW << 8), entity.py + (dy * cellH << 8), 1, (byte[]) null, entity.direction, -1);
                if (this.tiles.tileAtCell(entity.px, entity.py, dx, dy) != 3)
                {
                  // The override array uses row * width + col; the column and row are each shifted
                  // by the offset before indexing.
                  this.tiles.overrides[col + dx + (row + dy) * this.tiles.grid.width] = floor;
                  this.tiles.visibility.drawTileAt(row + dy, col + dx);
                }
              }
            }

            entity.finished = true;
          }
        }
        else if (entity.definition.id == 52)
        {
          if (entity.action == entity.definition.frames[entity.definition.hitWidth] && entity.sprite.isFinished())
          {
            byte col = entity.column;
            byte row = entity.row;
            this.tiles.loadTile(col + row * this.tiles.grid.width);
            short floor = this.tiles.tileIndex;
            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                int x = entity.px + (dx * cellW << 8);
                int y = entity.py + (dy * cellH << 8);
                if (this.findSpriteOfTypeAt(x, y, 3) != null)
                {
                  this.player.damage(75);
                }

                Actor hit = this.getBlockingSprite(x, y, entity);
                if (hit != null)
                {
                  if (hit.definition.id != 3 && hit.definition.id != 0 && hit.definition.id != 11)
                  {
                    hit.finished = true;
                  }
                  else if (hit.definition.id == 11 && hit.action == hit.definition.frames[hit.definition.health])
                  {
                    hit.setAction(hit.definition.damage);
                  }
                }
              }
            }

            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                if (this.tiles.tileAtCell(entity.px, entity.py, dx, dy) != 3)
                {
                  this.tiles.overrides[col + dx + (row + dy) * this.tiles.grid.width] = floor;
                  this.tiles.visibility.drawTileAt(row + dy, col + dx);
                }
              }
            }

            // release the collected items around the blast
            int remaining = entity.motion.phase;
            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                Actor neighbor = entity.findBlocker(dx, dy);
                int x = entity.px + (dx * cellW << 8);
                int y = entity.py + (dy * cellH << 8);
                if (x >= 0 && y >= 0 && this.tiles.tileAt(x, y) == 1 && remaining > 0 && (neighbor == null || neighbor.definition.id == 29 || neighbor.definition.id == 52))
                {
                  Actor item = this.spawnSprite((short) 53, x, y, -1, (byte[]) null, entity.direction, -1);
                  item.setMotion(10);
                  item.snapToGrid();
                  remaining--;
                }
              }
            }

            entity.motion.phase = 0;

            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                this.spawnSprite((short) 0, entity.px + (dx * cellW << 8), entity.py + (dy * cellH << 8), 1, (byte[]) null, entity.direction, -1);
              }
            }

            entity.finished = true;
          }
        }
        else if (entity.definition.id == 27)
        {
          if (entity.action == entity.definition.frames[4])
          {
            if (entity.isAtRest())
            {
              entity.motion.anchorY++;
            }

            if (entity.motion.anchorY >= 3)
            {
              entity.setAction(entity.definition.health);
            }
          }
          else if (entity.distance > 3000)
          {
            byte col = entity.column;
            byte row = entity.row;
            this.tiles.loadTile(col + row * this.tiles.grid.width);
            short floor = this.tiles.tileIndex;
            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                int x = entity.px + (dx * cellW << 8);
                int y = entity.py + (dy * cellH << 8);
                if (this.findSpriteOfTypeAt(x, y, 3) != null)
                {
                  this.player.damage(75);
                }

                // getBlockingSprite skips finished actors, so each of the three attempts finds
                // another victim in the same cell; at most three are removed per cell.
                for (int attempt = 0; attempt < 3; ++attempt)
                {
                  Actor hit = this.getBlockingSprite(x, y, entity);
                  if (hit != null && (hit.definition.category == 2 || hit.definition.category == 7 || hit.definition.category == 9 || hit.definition.category == 8 || hit.definition.id == 67 || hit.definition.id == 61 || hit.definition.id == 64) && hit.definition.id != 27)
                  {
                    hit.finished = true;
                  }
                }
              }
            }

            for (int dx = -1; dx < 2; ++dx)
            {
              for (int dy = -1; dy < 2; ++dy)
              {
                if (this.tiles.tileAtCell(entity.px, entity.py, dx, dy) != 3)
                {
                  this.tiles.overrides[col + dx + (row + dy) * this.tiles.grid.width] = floor;
                  this.tiles.visibility.drawTileAt(row + dy, col + dx);
                  this.spawnSprite((short) 0, entity.px + (dx * cellW << 8), entity.py + (dy * cellH << 8), 1, (byte[]) null, entity.direction, -1);
                }
              }
            }

            entity.finished = true;
          }
        }
        else if (entity.definition.id == 16 && entity.sprite.isFinished())
        {
          entity.finished = true;
          if (this.pendingGhost != null)
          {
            this.player.px = this.pendingGhost.px;
            this.player.py = this.pendingGhost.py;
            this.forceCheck = false;
            this.player.locked = false;
            this.state = 0;
          }
        }
        else if (entity.definition.id == 41 && entity.isAtRest())
        {
          if (entity.action != entity.definition.frames[2])
          {
            if (entity.canMoveTo(0, 1))
            {
              entity.setAction((short) 2);
              entity.direction = 2;
            }
          }
          else if (!entity.canMoveTo(0, 1) && entity.direction == 2)
          {
            entity.setAction((short) 0);
            entity.setDirection(4);
          }
        }
        else if (entity.definition.id == 42 && entity.action == entity.definition.frames[entity.definition.score])
        {
          if (this.findSpriteOfTypeAt(entity.px, entity.py, 3) == null)
          {
            entity.setAction(entity.definition.hitHeight);
          }
        }
        else if (entity.definition.id == 51)
        {
          if (entity.action != entity.definition.frames[entity.definition.score] && (entity.direction == 1 && entity.canMoveTo(0, -2) && entity.canMoveTo(0, -1) || entity.direction == 2 && entity.canMoveTo(0, 2) && entity.canMoveTo(0, 1) || entity.direction == 4 && entity.canMoveTo(2, 0) && entity.canMoveTo(1, 0) || entity.direction == 3 && entity.canMoveTo(-2, 0) && entity.canMoveTo(-1, 0)))
          {
            entity.setAction(entity.definition.score);
          }
        }
        else if (entity.definition.id == 56)
        {
          if (this.spawnTimer == 0)
          {
            if (this.spawnDir == 2 && entity.canMoveTo(0, 1))
            {
              this.spawnX = entity.px;
              this.spawnY = entity.py + (cellH << 8);
            }
            else if (this.spawnDir == 4 && entity.canMoveTo(1, 0))
            {
              this.spawnX = entity.px + (cellW << 8);
              this.spawnY = entity.py;
            }
            else if (this.spawnDir == 3 && entity.canMoveTo(-1, 0))
            {
              this.spawnX = entity.px - (cellW << 8);
              this.spawnY = entity.py;
            }
            else if (this.spawnDir == 1 && entity.canMoveTo(0, -1))
            {
              this.spawnX = entity.px;
              this.spawnY = entity.py - (cellH << 8);
            }
          }
        }
        else if (entity.definition.id == 59 && entity.motion.timer == -111)
        {
          // projectile flying towards its target point
          int deltaX = entity.motion.anchorX - entity.px;
          int deltaY = entity.motion.anchorY - entity.py;
          int cellsX = deltaX >> 8;
          int cellsY = deltaY >> 8;
          // The delta is reduced to whole pixels (>>8) and isqrt returns 16 times the root, so
          // distance is the pixel length in the same 8.8 scale. For example, deltas of 3 and 4 px
          // give isqrt(25<<8) = 1280, which is 5 px.
          int distance = ByteUtil.isqrt(cellsX * cellsX + cellsY * cellsY << 8);
          // cellW << 7 is half a cell in 8.8. Farther than that, the actor moves by delta * speed
          // / distance, a unit direction scaled by motion.phase, times elapsed >> 4. Within half a
          // cell it lands, hurting the player for 200 when both share a cell, and is removed.
          if (distance > cellW << 7)
          {
            int speed = entity.motion.phase;
            int stepX = deltaX * speed / distance;
            int stepY = deltaY * speed / distance;
            entity.px += stepX * elapsed >> 4;
            entity.py += stepY * elapsed >> 4;
          }
          else
          {
            int col = (entity.px >> 8) / cellW;
            int row = (entity.py >> 8) / cellH;
            if (this.player != null)
            {
              int playerCol = (this.player.px >> 8) / cellW;
              int playerRow = (this.player.py >> 8) / cellH;
              if (col == playerCol && row == playerRow)
              {
                this.player.damage(200);
              }
            }
            entity.finished = true;
          }
        }
        else if (!this.camera.autoPan && this.soundOn && entity.definition.id == 8 && entity.direction == 2)
        {
          if (entity.depth != -1)
          {
            boolean seen = this.containsId(entity.depth);

            if (!this.musicOn || !seen)
            {
              this.game.releaseAllKeys();

              for (int l = 0; l < 4; l++)
              {
                boolean[] slot = this.getSlotFlags(l + 1);

                for (int flagIndex = 0; flagIndex < 12; flagIndex++)
                  slot[flagIndex] = false;
              }
              this.showMessage(entity.depth);
              this.addActiveId(entity.depth);
            }
          }
          entity.finished = true;
        }
      }
    }

    // Swap-remove: the last live index fills the gap and index is stepped back so the moved entry
    // is checked too. For example, with count 5 and index 1 finished, entry 4 moves to 1 and count
    // becomes 4. The player and camera-target references are dropped before release.
    for (int index = 0; index < this.spriteCount; ++index)
    {
      Actor entity = this.sprites[this.spriteOrder[index]];
      if (entity.finished)
      {
        if (entity == this.player)
        {
          this.player = null;
        }

        if (entity == this.targetEntity)
        {
          this.targetEntity = null;
        }

        this.spriteOrder[index] = this.spriteOrder[this.spriteCount - 1];
        --this.spriteCount;
        --index;
        this.removeSpriteAt(entity, entity.column, entity.row);
        entity.release();
      }
    }

    // Time spent in the health action builds up idleTime. After 3000 ms the hint restarts, and it
    // also gets a 2000 ms visible time when the player is alive and the sound snapshot is not both
    // pressed and done.
    if (this.player != null)
    {
      if (this.player.action == this.player.definition.frames[this.player.definition.health])
      {
        this.idleTime += elapsed;
      }
      else
      {
        this.idleTime = 0;
      }

      if ((this.sound.wasPressed ? this.sound.done : true) && this.idleTime >= 3000)
      {
        this.hint.restartPhase();
        if (this.player.health > 0 && !(this.sound.wasPressed && this.sound.done))
        {
          this.hint.selected = 2000;
        }
      }
    }

    // move every sprite into the bucket of the cell it now occupies
    for (int index = 0; index < this.spriteCount; index++)
    {
      Actor entity = this.sprites[this.spriteOrder[index]];
      byte col = (byte) ((entity.px >> 8) / cellW);
      byte row = (byte) ((entity.py >> 8) / cellH);
      if (col == entity.column && row == entity.row)
      {
        entity.removed = false;
      }
      else
      {
        this.removeSpriteAt(entity, entity.column, entity.row);
        entity.column = col;
        entity.row = row;
        entity.removed = true;
        this.addToBucket(entity, col, row);
      }
    }

    for (int index = 0; index < this.spriteCount; index++)
    {
      Actor entity = this.sprites[this.spriteOrder[index]];
      if (this.player == null)
      {
        break;
      }

      Actor hero = this.player;
      if (entity.definition.category != 9 && entity.definition.category != 7 && entity.definition.category != 8 || entity.removed || entity.column == hero.column && entity.row == hero.row)
      {
        int dx = this.player.column - entity.column;
        int dy = this.player.row - entity.row;
        // The player takes part when the two share a row or column within 3 cells, since dx * dx +
        // dy * dy <= 9.
        if ((entity.column == hero.column || entity.row == hero.row) && dx * dx + dy * dy <= 9 && null != hero && null != entity)
        {
          this.interact(entity, hero);
        }

        // Category-2 actors and certain ids scan their own row from column - 2 up to, but not
        // including, column + 2. For example, column 5 scans 3 to 6. Only category 7, category 9
        // and def-45 partners are passed to interact.
        if (entity.definition.category == 2 || entity.definition.id == 44 && entity.action != entity.definition.frames[1] && entity.action != entity.definition.frames[2] || entity.definition.id == 52 || entity.definition.id == 49 || entity.definition.id == 57 || entity.definition.id == 67)
        {
          int from = entity.column < 3 ? 0 : entity.column - 2;
          int to = entity.column + 2 > 40 ? 40 : entity.column + 2;
          byte row = entity.row;

          for (; from < to; from++)
          {
            for (Actor other = this.getSpriteAt(from, row); other != null; other = other.nextInList)
            {
              if (other != null && other != entity && (other.definition.category == 7 || other.definition.category == 9 || other.definition.id == 45))
              {
                this.interact(entity, other);
              }
            }
          }
        }

        if (entity.definition.id == 64)
        {
          for (Actor other = this.getSpriteAt(entity.column, entity.row); other != null; other = other.nextInList)
          {
            if (other.definition.id == 62)
            {
              this.interact(entity, other);
            }
          }
        }

        // Def 51 and def 71 scan their own column over rows row - 2 to row + 1 for category 7 or 9
        // actors.
        if (entity.definition.id == 51 || entity.definition.id == 71)
        {
          int from = entity.row < 3 ? 0 : entity.row - 2;
          int to = entity.row + 2 > 40 ? 40 : entity.row + 2;
          byte col = entity.column;

          for (; from < to; from++)
          {
            for (Actor other = this.getSpriteAt(col, from); other != null; other = other.nextInList)
            {
              if ((other.definition.category == 7 || other.definition.category == 9) && entity.column == other.column)
              {
                this.interact(entity, other);
              }
            }
          }
        }

        // These ids meet category-8 actors that share their exact cell, excluding the player.
        if (entity.definition.id == 36 || entity.definition.id == 37 || entity.definition.id == 56 || entity.definition.id == 44 && entity.action != entity.definition.frames[1] && entity.action != entity.definition.frames[2])
        {
          for (Actor other = this.getSpriteAt(entity.column, entity.row); other != null; other = other.nextInList)
          {
            if (other != entity && other != this.player && other.definition.category == 8 && entity.column == other.column && entity.row == other.row)
            {
              this.interact(entity, other);
            }
          }
        }

        // A category-7 actor takes part when it is in its damage action while the player is in
        // frames[7], or when it is in its score or special action. It then interacts with every
        // other actor in the same horizontal band.
        if (this.player != null && this.player.action == this.player.definition.frames[7] && entity.definition.category == 7 && entity.action == entity.definition.frames[entity.definition.damage] || entity.definition.category == 7 && (entity.action == entity.definition.frames[entity.definition.score] || entity.action == entity.definition.frames[entity.definition.special]))
        {
          int from = entity.column < 3 ? 0 : entity.column - 2;
          int to = entity.column + 2 > 40 ? 40 : entity.column + 2;
          byte row = entity.row;

          for (; from < to; from++)
          {
            for (Actor other = this.getSpriteAt(from, row); other != null; other = other.nextInList)
            {
              if (other != null && other != entity)
              {
                this.interact(entity, other);
              }
            }
          }
        }
      }
    }

    // The camera chases the target at a speed between timer * 4 and timer * 16 (<< 10 >> 8 and <<
    // 12 >> 8), linear in the Manhattan distance between 8 and 32 px. For example, timer 2 at 5120
    // (20 px) gives 8 + 24 * 12 / 24 = 20.
    if (this.targetEntity != null)
    {
      // camera speed grows with the distance to the followed entity
      int distance = ByteUtil.abs(this.targetEntity.py - this.camera.y) + ByteUtil.abs(this.targetEntity.px - this.camera.x);
      int minSpeed = this.targetEntity.definition.timer << 10 >> 8;
      int maxSpeed = this.targetEntity.definition.timer << 12 >> 8;
      int speed;
      if (distance < 2048)
      {
        speed = minSpeed;
      }
      else if (distance > 8192)
      {
        speed = maxSpeed;
      }
      else
      {
        speed = minSpeed + (maxSpeed - minSpeed) * ((distance >> 8) - 8) / 24;
      }

      this.camera.moveTo(this.targetEntity.px, this.targetEntity.py, speed);
    }

    this.camera.update(elapsed);

    // Fade hint phases: phase 2 counts selected down to 0, and -1 means no limit. Phases 1 and 3
    // count timer down and then advance 1 to 2 and 3 to 0. TimeDisplay and TimerHud below follow
    // the same pattern.
    FadeHint fade = this.hint;
    if (fade.phase == 2)
    {
      if (fade.selected != -1)
      {
        if (fade.selected < elapsed)
        {
          fade.selected = 0;
        }
        else
        {
          fade.selected -= elapsed;
        }
      }
    }
    else if (fade.timer < elapsed)
    {
      fade.timer = 0;
      if (fade.phase == 1)
      {
        fade.phase = 2;
      }
      else if (fade.phase == 3)
      {
        fade.phase = 0;
      }
    }
    else
    {
      fade.timer -= elapsed;
    }

    TimeDisplay display = this.transition;
    if (display.mode != 2)
    {
      if (display.elapsed < elapsed)
      {
        display.elapsed = 0;
        if (display.mode == 1)
        {
          display.mode = 2;
        }
        else if (display.mode == 3)
        {
          display.mode = 0;
        }
      }
      else
      {
        display.elapsed -= elapsed;
      }
    }

    this.stats.tick(elapsed);

    TimerHud timerHud = this.powerup;
    // In state 2 the HUD minutes climb by one per tick toward the game's score, and drop straight
    // to 0 when the score is lower.
    if (timerHud.state == 2)
    {
      if (timerHud.game.score > timerHud.minutes)
      {
        timerHud.minutes++;
      }
      else if (timerHud.game.score < timerHud.minutes)
      {
        timerHud.minutes = 0;
      }
    }
    else if (timerHud.ticks < elapsed)
    {
      timerHud.ticks = 0;
      if (timerHud.state == 1)
      {
        timerHud.state = 2;
      }
      else if (timerHud.state == 3)
      {
        timerHud.state = 0;
      }
    }
    else
    {
      timerHud.ticks -= elapsed;
    }

    if (this.celebrateTimer > 0)
    {
      this.celebrateTimer -= elapsed;
    }
    if (this.frozenTimer > 0)
    {
      this.frozenTimer -= elapsed;
    }
  }

  /**
   * queueLoad only records the request, so the health and music set here apply to the player
   * present now; the loader runs from the next tick. A carried index of -1 falls back to the
   * definition's height.
   */
  public final void loadLevel(int stageId)
  {
    queueLoad((short) stageId, -2, -1, false);
    if (this.sound.index == -1)
    {
      this.sound.index = this.player.definition.height;
    }
    this.player.health = (short) this.sound.index;
    playMusic(this.sound.key, this.sound.paused);
  }

  /**
   * Picks a group from 1 to countSlots() and an index from 1 to 21 using the clock, moving 16 to
   * 17, then queues that area with the menu opening afterwards. For example, group 2 with index 16
   * becomes 2 * 21 + 17 = 59, and toLevelIndex(59) is 17.
   */
  public final void spawnRandomItem()
  {
    int type = (int) System.currentTimeMillis() % countSlots();
    if (type < 0)
      type = -type;
    type++;

    int code = (int) System.currentTimeMillis() % 21;
    if (code < 0)
      code = -code;

    // index 16 is never chosen at random
    if (++code == 16)
      code = 17;

    queueLoad((short) (type * 21 + code), -1, -1, true);
  }

  /**
   * A request made while a load is running is ignored. A start of -2 means the first tagged start
   * record, and an exit of -1 means the level's gravity entry.
   */
  public final void queueLoad(short targetLevelId, int startEntityId, int exitEntityId, boolean openMenu)
  {
    if (this.loadStep != 0)
    {
      return;
    }

    this.loadStep = 1;
    this.loadLevelId = targetLevelId;
    this.loadIndex = 0;
    this.startEntity = startEntityId;
    this.exitEntity = exitEntityId;
    this.startInMenu = openMenu;
  }

  /**
   * Runs loader steps until elapsedMs wall-clock milliseconds are used. Steps 3, 10 and 11 handle
   * one item per iteration without advancing loadStep, so they resume on the next iteration or
   * frame. With elapsedMs at 0 or below nothing runs. Step 14 clears loadStep before calling
   * tick(0), so that tick runs the world instead of returning here.
   */
  public final void runLoader(int elapsedMs)
  {
    long startTime = System.currentTimeMillis();

    // performs one loading step per iteration until the time slice is used
    while (System.currentTimeMillis() - startTime < elapsedMs && loadStep != 0)
    {
      switch (loadStep)
      {
      // Step 1 resets per-level state, including items, score, spawner and timers; play model 1
      // gets a 3999 ms presentation, and all input is cleared.
      case 1:
        this.keyDoor = -1;
        this.score = 0;
        this.scoreTarget = 1;
        this.hasBoots = false;
        this.hasKnife = false;
        this.hasHammer = false;
        this.inMenu = false;
        this.bossPresent = false;
        this.forceCheck = false;
        this.lastTarget = null;
        this.effectTimer = 0;

        this.spawnTimer = 1600;
        this.spawnX = -1;
        this.spawnY = -1;
        this.spawnDir = 2;

        this.camera.setAutoPan(false);

        if (this.playModel == 1)
        {
          this.presentationTimer = 3999;
        }
        else
        {
          this.presentationTimer = 0;
        }

        this.game.releaseAllKeys();

        for (int i = 0; i < 4; i++)
        {
          boolean[] flags = getSlotFlags(i + 1);

          for (int j = 0; j < 12; j++)
            flags[j] = false;
        }

        this.loadStep++;
        break;
      case 2:
        // keep the player's state for the next level
        if (!this.loaded && this.player != null)
        {
          // A sound.index of -1 means 'no carried health', and that state is kept. Otherwise the
          // current health carries into the next level.
          if (this.sound.index != -1)
          {
            this.sound.index = this.player.health;
          }
          this.sound.direction = this.player.ruleGroup;
        }
        this.loadStep++;
        break;
      // Step 3 releases one pool actor per iteration until all 411 are done, then empties the live
      // list.
      case 3:
        for (int i = 0; i < 40; i++)
        {
          for (int j = 0; j < 40; j++)
          {
            this.gridBuckets[i][j] = null;
          }
        }
        if (this.loadIndex < 411)
        {
          this.sprites[this.loadIndex].release();
          this.loadIndex++;
          break;
        }

        this.spriteCount = 0;
        this.loadIndex = 0;
        this.loadStep++;
        break;
      // Step 4 frees cached resources and the old tile grid, drops references to the previous
      // level's actors and data, and parks the camera at the origin.
      case 4:
      {
        this.game.spriteSheet.evictUnused();
        this.game.bgSheet.evictUnused();
        this.game.effectSheet.evictUnused();
        this.game.mainPack.releaseUnused();

        LevelView view = this.tiles;
        if (view.grid != null)
        {
          view.grid.cells = null;
        }
        view.game.game.bgSheet.release(view.sheet);

        this.levelId = this.loadLevelId;
        this.player = null;
        this.playerSpawned = false;
        this.targetEntity = null;
        this.idleTime = 0;
        this.musicStarted = false;
        this.levelStarted = false;

        this.camera.moveTo(0, 0, 0);
        this.state = STATE_RUNNING;
        if (this.levelData != null)
        {
          this.levelData.objects = null;
          this.levelData = null;
        }

        this.loadStep++;
        break;
      }
      case 5:
        this.loadStep++;
        break;
      case 6:
        this.levelData = new LevelData(this.game, this.loadLevelId);
        this.loadStep++;
        break;
      case 7:
        // The number of collected points that opens the exits comes from the level's height field.
        // Model 0 starts a countdown of timeLimit seconds in milliseconds, and model 1 starts at 0
        // and counts up.
        this.scoreTarget = this.levelData.height;
        if (this.playModel == 0)
        {
          this.startCountdown(this.levelData.timeLimit * 1000);
        }
        else
        {
          this.startCountdown(0);
        }
        this.loadStep++;
        break;
      case 8:
      {
        LevelView view = this.tiles;
        TileGrid grid = view.grid;
        // The map stream holds shorts for the id, width and height, then width * height cell
        // shorts, then a count of trailing records that are each a byte and two shorts.
        BinaryStream reader = view.game.game.loadResource(this.levelData.width, "map");
        if (reader != null)
        {
          grid.id = (short) reader.readShort();
          grid.width = (short) reader.readShort();
          grid.height = (short) reader.readShort();
          int size = grid.width * grid.height;
          grid.cells = new short[size];
          for (int i = 0; i < size; i++)
          {
            grid.cells[i] = (short) reader.readShort();
          }
          // skip the trailing records
          short extra = (short) reader.readShort();
          for (int i = 0; i < extra; i++)
          {
            reader.readByte();
            reader.readShort();
            reader.readShort();
          }
          reader.close();
        }
        // -1 marks a cell with no override; the explosion code and collect later write floor tiles
        // here.
        for (int i = 0; i < view.grid.width * view.grid.height; i++)
        {
          view.overrides[i] = -1;
        }
        view.sheet = (TileSheet) view.game.game.bgSheet.acquire(view.grid.id);
        view.image = view.game.game.loadStage(view.sheet.flags);
        view.tileSet = view.game.game.getTileSet();
        view.visibility.attach(view);

        // 8.8 ratio of spacing to cell size. For example, spacing 24 with origin 16 gives (24 <<
        // 8) / 16 = 384, or 1.5.
        this.scaleX = (this.game.tileSet.spacingX << 8) / this.game.tileSet.originX;
        this.scaleY = (this.game.tileSet.spacingY << 8) / this.game.tileSet.originY;

        this.loadStep++;
        break;
      }
      case 9:
        // The start is the first type-0 record whose signature equals ByteUtil.tag.
        if (this.startEntity == -2)
        {
          for (int i = 0; i < this.levelData.objects.length; i++)
          {
            if (this.levelData.objects[i].originX == 0 && ByteUtil.arraysEqual(((StreamRecord) this.levelData.objects[i]).signature, ByteUtil.tag))
            {
              this.startEntity = i;
              break;
            }
          }
        }

        if (this.startEntity != -1)
        {
          Renderable entry = this.getEntry((short) this.startEntity);
          this.sound.lives = ((StreamRecord) entry).width;
          // The player is spawned from the start record with its width as the definition id, and
          // that id is kept in sound.lives. Carried health is restored with a minimum of 1, and
          // ruleGroup 1 makes it respond to keys.
          Actor spawned = this.spawnFromLevel((short) this.sound.lives, (short) this.startEntity, -1, ByteUtil.tag, -1, -1);
          if (spawned != null)
          {
            if (this.player == null)
            {
              this.playerSpawned = true;
              this.player = spawned;
              if (this.sound.index == -1)
              {
                this.sound.index = this.player.definition.height;
              }

              this.player.health = (short) this.sound.index;
              if (this.player.health == 0)
              {
                this.player.health = 1;
              }

              this.player.ruleGroup = (byte) this.sound.direction;
              this.targetEntity = this.player;
              this.camera.moveTo(this.player.px, this.player.py, 0);
            }

            this.targetEntity = this.player;
            this.camera.moveTo(this.player.px, this.player.py, 0);
            this.player.ruleGroup = (byte) 1;
          }
        }

        if (this.player != null)
        {
          this.player.subX = 0;
          this.player.subY = 0;
        }

        if (this.playModel == 1 && this.player != null)
        {
          this.player.setAction(this.player.definition.health);
        }

        if (this.exitEntity == -1)
        {
          this.exitEntity = this.levelData.gravity;
        }

        // With an exit entry, the camera jumps to it: originY and size are pixel coordinates
        // shifted into 8.8.
        if (this.exitEntity != -1)
        {
          Renderable entry = this.getEntry((short) this.exitEntity);
          this.camera.moveTo(entry.originY << 8, entry.size << 8, 0);
        }

        this.loadStep++;
        break;
      case 10:
        // Step 10 spawns each type-0 record except those with width 3, one per iteration.
        if (this.loadIndex < this.levelData.objectCount)
        {
          Renderable entry = this.levelData.objects[this.loadIndex];
          switch (entry.originX)
          {
          case 0:
          {
            StreamRecord record = (StreamRecord) entry;
            if (record.width != 3)
            {
              this.spawnFromLevel((short) record.width, (short) this.loadIndex, record.height, record.signature, record.kind, record.flags);
            }
            break;
          }
          default:
            break;
          }
          this.loadIndex++;
          break;
        }

        this.loadIndex = 0;
        this.loadStep++;
        break;
      case 11:
        // Step 11 acquires and then releases the definition of each type-0 record with a width
        // other than -1, one record per iteration.
        if (this.loadIndex < this.levelData.objectCount)
        {
          Renderable entry = this.levelData.objects[this.loadIndex];
          if (entry != null && entry.originX == 0 && ((StreamRecord) entry).width != -1)
          {
            int defId = ((StreamRecord) entry).width;
            GameObjectDef definition = (GameObjectDef) this.game.spriteSheet.acquire((short) defId);
            if (definition != null)
            {
              this.game.spriteSheet.release(definition);
            }
          }
          this.loadIndex++;
          break;
        }

        this.loadIndex = 0;
        this.loadStep++;
        break;
      case 12:
        this.loadStep++;
        break;
      case 13:
        this.loadStep++;
        break;
      // Final step: with openMenu the camera switches to auto-pan, and tick(0) settles buckets and
      // interactions before the first real frame.
      case 14:
        this.loadStep = 0;
        if (this.startInMenu)
        {
          this.camera.setAutoPan(true);
        }
        this.tick(0);
        break;
      default:
        break;
      }
    }
  }

  public final boolean isLoading()
  {
    if (this.loadStep != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Takes the first inactive pool slot whose phase is 0 or matches the definition's category and
   * resets it fully. It links the actor into its cell bucket, appends it to the live list and
   * returns it. An action of -1 picks the definition's health action, and a direction of 0 or less
   * becomes 2. When no slot fits, the definition is released and null is returned.
   */
  public final Actor spawnSprite(short defId, int x, int y, int action, byte[] nextActions, int direction, int motionType)
  {
    GameObjectDef definition = (GameObjectDef) this.game.spriteSheet.acquire(defId);

    for (int s = 0; s < 411; s++)
    {
      Actor entity = sprites[s];

      if (!entity.active && (entity.phase == 0 || definition.category == entity.phase))
      {
        entity.active = true;
        entity.definition = definition;
        entity.finished = false;
        // A null nextActions only clears entry 0; otherwise exactly four entries are copied, so
        // the array passed in needs at least four.
        if (nextActions == null)
          entity.nextActions[0] = 0;
        else
        {
          for (int a = 0; a < 4; a++)
          {
            entity.nextActions[a] = nextActions[a];
          }
        }

        entity.px = x;
        entity.py = y;
        entity.column = (byte) ((x >> 8) / this.game.tileSet.originX);
        entity.row = (byte) ((y >> 8) / this.game.tileSet.originY);
        entity.prevInList = null;
        entity.nextInList = null;

        entity.action = null;
        entity.cooldown = 0;
        entity.locked = false;
        entity.target = null;
        entity.stance = 0;
        entity.moveFlag = 0;
        entity.sprite.setAnimation(entity.definition.width);
        entity.health = entity.definition.height;
        entity.distance = 0;
        entity.elapsed = 0;
        entity.speed = 0;
        entity.direction = 2;
        entity.motion.state = 0;
        entity.ruleGroup = 0;
        entity.savePosition();
        entity.removed = false;
        // The bucket is ordered by definition.layer, so the definition must be set before this
        // call.
        this.addToBucket(entity, entity.column, entity.row);
        entity.setAction((short) (action == -1 ? (int) entity.definition.health : action));
        entity.setDirection(direction <= 0 ? 2 : direction);

        // Motion types 7 to 18 map to setMotion(type + 1); any other value, including -1, leaves
        // motion.state at 0.
        switch (motionType)
        {
        case 7:
          entity.setMotion(9);
          break;
        case 8:
          entity.setMotion(8);
          break;
        case 9:
          entity.setMotion(10);
          break;
        case 10:
          entity.setMotion(11);
          break;
        case 11:
          entity.setMotion(12);
          break;
        case 12:
          entity.setMotion(13);
          break;
        case 13:
          entity.setMotion(14);
          break;
        case 14:
          entity.setMotion(15);
          break;
        case 15:
          entity.setMotion(16);
          break;
        case 16:
          entity.setMotion(17);
          break;
        case 17:
          entity.setMotion(18);
          break;
        case 18:
          entity.setMotion(19);
          break;
        default:
          entity.motion.state = 0;
          break;
        }

        spriteOrder[spriteCount] = (short) s;
        spriteCount++;
        if (defId == 36)
        {
          entity.overlay = new Sprite(this.game.mainPack, 9);
          entity.overlay.setSequence(13);
        }
        return entity;
      }
    }

    this.game.spriteSheet.release(definition);
    return null;
  }

  /**
   * Spawns an actor described by a level record, falling back to the record's values: action -1
   * uses record.height, a tag whose first byte is 0 uses record.signature, a direction of 0 or
   * less uses record.kind, and a motion of -1 uses record.flags. record.originY serves as x and
   * record.size as y.
   */
  private Actor spawnFromLevel(short defId, short entryIndex, int action, byte[] tag, int direction, int motionType)
  {
    StreamRecord record = (StreamRecord) this.levelData.objects[entryIndex];
    int startAction = action == -1 ? record.height : action;
    byte[] actions = tag != null && tag[0] != 0 ? tag : record.signature;
    int startDirection = direction <= 0 ? (int) record.kind : direction;
    int startMotion = motionType == -1 ? record.flags : motionType;

    Actor entity = this.spawnSprite(defId, record.originY << 8, record.size << 8, startAction, actions, startDirection, startMotion);
    entity.depth = record.length;
    // A boss (def 43) at cell (c, r) brings its parts. Def 71 goes to (c, r + 2) and (c + 1, r +
    // 2). Def 44 with action 1 goes to (c, r + 1), (c + 1, r + 1), (c, r + 2) and (c + 1, r + 2).
    // Def 44 with motion type 18 goes to columns c - 1 and c + 2 on rows r + 1 and r + 2.
    if (defId == 43)
    {
      this.bossPresent = true;
      short cellW = this.game.tileSet.originX;
      short cellH = this.game.tileSet.originY;
      // record.size is in pixels: adding cellH twice and then shifting <<8 yields fixed point two
      // rows down. The shift binds after the additions.
      this.spawnSprite((short) 71, record.originY << 8, record.size + cellH + cellH << 8, -1, (byte[]) null, 3, -1);
      this.spawnSprite((short) 71, record.originY + cellW << 8, record.size + cellH + cellH << 8, -1, (byte[]) null, 4, -1);
      this.spawnSprite((short) 44, record.originY << 8, record.size + cellH << 8, 1, (byte[]) null, 3, -1);
      this.spawnSprite((short) 44, record.originY + cellW << 8, record.size + cellH << 8, 1, (byte[]) null, 4, -1);
      this.spawnSprite((short) 44, record.originY << 8, record.size + cellH + cellH << 8, 1, (byte[]) null, 3, -1);
      this.spawnSprite((short) 44, record.originY + cellW << 8, record.size + cellH + cellH << 8, 1, (byte[]) null, 4, -1);
      this.spawnSprite((short) 44, record.originY - cellW << 8, record.size + cellH << 8, -1, (byte[]) null, 3, 18);
      this.spawnSprite((short) 44, record.originY + cellW + cellW << 8, record.size + cellH << 8, -1, (byte[]) null, 4, 18);
      this.spawnSprite((short) 44, record.originY - cellW << 8, record.size + cellH + cellH << 8, -1, (byte[]) null, 3, 18);
      this.spawnSprite((short) 44, record.originY + cellW + cellW << 8, record.size + cellH + cellH << 8, -1, (byte[]) null, 4, 18);
    }

    if (defId == 50)
    {
      this.spawnSprite((short) 51, record.originY << 8, record.size << 8, 1, (byte[]) null, startDirection, -1);
    }
    else if (defId == 48)
    {
      entity.overlay = new Sprite(this.game.mainPack, 34);
    }

    return entity;
  }

  /**
   * Searches the bucket of the cell at (x, y) for active, unfinished actors truly in that cell,
   * other than ignored. The player, or a category-7 actor that is not flying, is returned at once.
   * Otherwise the first actor not on the excluded list (ids 8, 67 and 51, category 5, flying def
   * 59) is preferred, and failing that, the last acceptable actor found.
   */
  public final Actor getBlockingSprite(int x, int y, Actor ignored)
  {
    short cellW = this.game.tileSet.originX;
    short cellH = this.game.tileSet.originY;
    int col = (x >> 8) / cellW;
    int row = (y >> 8) / cellH;
    Actor preferred = null;
    Actor fallback = null;

    for (Actor other = this.getSpriteAt(col, row); other != null; other = other.nextInList)
    {
      if (other != ignored && (other.px >> 8) / cellW == col && (other.py >> 8) / cellH == row && other.active && !other.finished)
      {
        if (other == this.player || other.definition.category == 7 && other.motion.timer != -111)
        {
          return other;
        }

        if (preferred == null && other.definition.id != 8 && other.definition.id != 67 && other.definition.category != 5 && (other.definition.id != 59 || other.motion.timer != -111) && other.definition.id != 51)
        {
          preferred = other;
        }
        else
        {
          fallback = other;
        }
      }
    }

    if (preferred == null)
    {
      return fallback;
    }
    return preferred;
  }

  /**
   * Matches on the stored column and row rather than the pixel position, and does not check
   * active, so an actor can be found here until tick re-buckets it.
   */
  public final Actor findSpriteOfType(int col, int row, int id)
  {
    for (Actor other = this.getSpriteAt(col, row); other != null; other = other.nextInList)
    {
      if (other.column == col && other.row == row && other.definition.id == id)
      {
        return other;
      }
    }

    return null;
  }

  /**
   * Matches on the current pixel position and requires active; returns the first match in bucket
   * (layer) order.
   */
  public final Actor findSpriteOfTypeAt(int x, int y, int id)
  {
    short cellW = this.game.tileSet.originX;
    short cellH = this.game.tileSet.originY;

    int col = (x >> 8) / cellW;
    int row = (y >> 8) / cellH;

    for (Actor other = this.getSpriteAt(col, row); other != null; other = other.nextInList)
    {
      if ((other.px >> 8) / cellW == col && (other.py >> 8) / cellH == row && other.active && other.definition.id == id)
      {
        return other;
      }
    }

    return null;
  }

  /**
   * Resolves contact between two actors; the parameter names do not mean either one is the level's
   * player. For each special id the pair is swapped so the id-holder sits in player, and a reach
   * pattern may set adjacent. The pair then trades hits when in the same cell or adjacent. If both
   * survive, type-specific reactions follow, each preceded by the same swap.
   */
  private void interact(Actor player, Actor block)
  {
    short cellH = this.game.tileSet.originY;
    byte playerCol = player.column;
    byte playerRow = player.row;
    byte blockCol = block.column;
    byte blockRow = block.row;
    boolean adjacent = false;
    Actor entity;
    if (block.definition.id == 40)
    {
      entity = block;
      block = player;
      player = entity;
      playerCol = entity.column;
      playerRow = player.row;
      blockCol = block.column;
      blockRow = block.row;
    }

    // Def 40 in its score action reaches the single cell ahead in its facing direction.
    if (player.definition.id == 40 && player.action == player.definition.frames[player.definition.score] && (player.direction == 1 && blockRow == playerRow - 1 || player.direction == 2 && blockRow == playerRow + 1 || player.direction == 4 && blockCol == playerCol + 1 || player.direction == 3 && blockCol == playerCol - 1))
    {
      adjacent = true;
    }

    if (block.definition.id == 44 && block.action == block.definition.frames[0])
    {
      entity = block;
      block = player;
      player = entity;
      playerCol = entity.column;
      playerRow = player.row;
      blockCol = block.column;
      blockRow = block.row;
    }

    // Def 44 in frames[0], and def 48 in any action below, count as adjacent when the other actor
    // is one row above or below, or one column left or right, with no check on the other axis.
    if (player.definition.id == 44 && player.action == player.definition.frames[0] && (blockRow == playerRow - 1 || blockRow == playerRow + 1 || blockCol == playerCol + 1 || blockCol == playerCol - 1))
    {
      adjacent = true;
    }

    if (block.definition.id == 48)
    {
      entity = block;
      block = player;
      player = entity;
      playerCol = entity.column;
      playerRow = player.row;
      blockCol = block.column;
      blockRow = block.row;
    }

    if (player.definition.id == 48 && (blockRow == playerRow - 1 || blockRow == playerRow + 1 || blockCol == playerCol + 1 || blockCol == playerCol - 1))
    {
      adjacent = true;
    }

    if (block.definition.id == 51)
    {
      entity = block;
      block = player;
      player = entity;
      playerCol = entity.column;
      playerRow = player.row;
      blockCol = block.column;
      blockRow = block.row;
    }

    // Def 51 in its score action reaches 1 or 2 cells straight ahead, and in its health action
    // only 1.
    if (player.definition.id == 51)
    {
      if (player.action == player.definition.frames[player.definition.score])
      {
        if (player.direction == 1 && playerCol == blockCol && (blockRow == playerRow - 1 || blockRow == playerRow - 2) || player.direction == 2 && playerCol == blockCol && (blockRow == playerRow + 1 || blockRow == playerRow + 2) || player.direction == 4 && playerRow == blockRow && (blockCol == playerCol + 1 || blockCol == playerCol + 2) || player.direction == 3 && playerRow == blockRow && (blockCol == playerCol - 1 || blockCol == playerCol - 2))
        {
          adjacent = true;
        }
      }
      else if (player.action == player.definition.frames[player.definition.health] && (player.direction == 1 && playerCol == blockCol && blockRow == playerRow - 1 || player.direction == 2 && playerCol == blockCol && blockRow == playerRow + 1 || player.direction == 4 && playerRow == blockRow && blockCol == playerCol + 1 || player.direction == 3 && playerRow == blockRow && blockCol == playerCol - 1))
      {
        adjacent = true;
      }
    }

    if (block.definition.id == 43)
    {
      entity = block;
      block = player;
      player = entity;
      playerCol = entity.column;
      playerRow = player.row;
      blockCol = block.column;
      blockRow = block.row;
    }

    if (player.definition.id == 43 && playerRow == blockRow && blockCol == playerCol + 1)
    {
      adjacent = true;
    }

    if (block.definition.id == 71)
    {
      entity = block;
      block = player;
      player = entity;
      playerCol = entity.column;
      playerRow = player.row;
      blockCol = block.column;
      blockRow = block.row;
    }

    if (player.definition.id == 71 && playerCol == blockCol && (blockRow == playerRow - 1 || blockRow == playerRow - 2))
    {
      adjacent = true;
    }

    // Also adjacent when the level's player faces up in the same column and the other actor,
    // heading down, is below it by less than one cell in pixels.
    if (player.world.player != null && playerCol == blockCol && player.world.player.direction == 1 && (player == player.world.player || block == block.world.player) && (player == player.world.player && block.direction == 2 && block.py > player.py && block.py - player.py >> 8 < cellH || block == block.world.player && player.direction == 2 && player.py > block.py && player.py - block.py >> 8 < cellH))
    {
      adjacent = true;
    }

    if (playerCol == blockCol && playerRow == blockRow || adjacent)
    {
      byte playerHitType = 0;
      int playerDamage = 0;
      int playerBack = Actor.oppositeDirection(player.direction);
      boolean playerKnockback = false;
      // An actor can be hit only with cooldown 0 and not locked.
      boolean playerVulnerable = player.cooldown == 0 && !player.locked;
      byte blockHitType = 0;
      int blockDamage = 0;
      int blockBack = Actor.oppositeDirection(block.direction);
      boolean blockKnockback = false;
      boolean blockVulnerable = block.cooldown == 0 && !block.locked;
      // An action with nonzero kind is an attack: kind is its hit type, startFrame its damage and
      // flipped whether it knocks back.
      if (player.action != null && player.action.kind != 0)
      {
        playerHitType = player.action.kind;
        playerDamage = player.action.startFrame;
        playerKnockback = player.action.flipped;
      }

      if (block.action != null && block.action.kind != 0)
      {
        blockHitType = block.action.kind;
        blockDamage = block.action.startFrame;
        blockKnockback = block.action.flipped;
      }

      // each side takes the damage the other side deals
      if (playerHitType != blockHitType)
      {
        if (blockHitType != 0 && playerVulnerable)
        {
          if (playerKnockback)
          {
            player.setDirection(blockBack);
          }

          player.stance = blockHitType;
          player.applyRules();
          player.damage(blockDamage);
          player.stance = 0;
        }

        if (playerHitType != 0 && blockVulnerable)
        {
          if (blockKnockback)
          {
            block.setDirection(playerBack);
          }

          block.stance = playerHitType;
          block.applyRules();
          block.damage(playerDamage);
          block.stance = 0;
        }
      }

      if (player.active && block.active)
      {
        // A boss in frames[0] touching def 46 consumes it, goes to action 1, and sets every def 44
        // in its health action to action 4.
        if (player.definition.id == 43 && player.action == player.definition.frames[0] && block.definition.id == 46)
        {
          block.finished = true;
          player.setAction((short) 1);

          for (int i = 0; i < this.spriteCount; ++i)
          {
            Actor other = this.sprites[this.spriteOrder[i]];
            if (other.definition.id == 44 && other.action == other.definition.frames[other.definition.health])
            {
              other.setAction((short) 4);
            }
          }
        }

        if (player.definition.id == 71 && block.definition.id == 59 && block.motion.timer != -111)
        {
          block.finished = true;
          if (player.action == player.definition.frames[0])
          {
            player.setAction((short) 1);
          }
        }

        // From here the same swap is repeated for each id, and each swap only happens when block
        // holds that id, so earlier swaps can be reversed; the test after each swap checks
        // player's id directly.
        if (block.definition.id == 44)
        {
          entity = block;
          block = player;
          player = entity;
        }

        // Def 44 touching def 45 costs the level's player 200 when alive; touching a category-8
        // actor not already in its hitWidth action turns that actor away.
        if (player.definition.id == 44)
        {
          if (block.definition.id == 45)
          {
            if (this.player != null && this.player.health > 0)
            {
              this.player.damage(200);
            }
          }
          else if (block.definition.category == 8 && block.action != block.definition.frames[block.definition.hitWidth])
          {
            block.setDirection(Actor.oppositeDirection(player.direction));
            block.setAction(block.definition.hitWidth);
          }
        }

        if (block.definition.id == 36)
        {
          entity = block;
          block = player;
          player = entity;
        }

        if (player.definition.id == 36 && block.definition.category == 8 && block.action != block.definition.frames[block.definition.hitWidth])
        {
          block.setDirection(Actor.oppositeDirection(player.direction));
          block.setAction(block.definition.hitWidth);
        }

        if (block.definition.id == 37)
        {
          entity = block;
          block = player;
          player = entity;
        }

        if (player.definition.id == 37 && block.definition.category == 8)
        {
          block.finished = true;
        }

        if (block.definition.id == 52)
        {
          entity = block;
          block = player;
          player = entity;
        }

        // Def 52 absorbs category-9 actors and counts them modulo 9 in motion.phase; tick releases
        // that many def-53 items when it explodes.
        if (player.definition.id == 52 && player.action != player.definition.frames[player.definition.hitWidth] && block.definition.category == 9)
        {
          block.finished = true;
          player.setAction(player.definition.hitHeight);
          player.motion.phase = (player.motion.phase + 1) % 9;
        }

        if (block.definition.id == 64)
        {
          entity = block;
          block = player;
          player = entity;
        }

        // Def 64 in its health action converts a category-7 actor into def 62, or a category-9
        // actor into def 59, one row below with motion type 9, and moves to its score action.
        if (player.definition.id == 64 && player.action == player.definition.frames[player.definition.health])
        {
          if (block.definition.category == 7)
          {
            block.finished = true;
            Actor spawned = this.spawnSprite((short) 62, block.px, block.py + (cellH << 8), -1, (byte[]) null, 2, 9);
            spawned.snapToGrid();
            player.setAction(player.definition.score);
          }
          else if (block.definition.category == 9)
          {
            block.finished = true;
            Actor spawned = this.spawnSprite((short) 59, block.px, block.py + (cellH << 8), -1, (byte[]) null, 2, 9);
            spawned.snapToGrid();
            player.setAction(player.definition.score);
          }
        }

        if (block.definition.id == 67)
        {
          entity = block;
          block = player;
          player = entity;
        }

        // Def 67 vanishes on contact with a living def 3 that is not in its hitWidth action or
        // frames[4], which it puts into action 14, or with def 27.
        if (player.definition.id == 67 && player.action != player.definition.frames[player.definition.hitWidth])
        {
          if (block.definition.id == 3 && block.action != block.definition.frames[block.definition.hitWidth] && block.action != block.definition.frames[4] && block.health > 0)
          {
            player.finished = true;
            block.setAction((short) 14);
            block.snapToGrid();
          }
          else if (block.definition.id == 27)
          {
            player.finished = true;
          }
        }

        if (block.definition.category == 7 || block.definition.category == 9)
        {
          entity = block;
          block = player;
          player = entity;
        }

        // A category 7 or 9 actor outside its health and hitHeight actions triggers the other
        // actor: ids 33, 41, 48, 58 and 69 go to hitWidth with motion 0. Def 52 does so only
        // against category 7. Def 68 goes to action 1 with motion 0, and def 67 goes to action 1.
        if (player.definition.category == 7 || player.definition.category == 9)
        {
          if (player.action != player.definition.frames[player.definition.health] && player.action != player.definition.frames[player.definition.hitHeight])
          {
            if (block.definition.id == 33 && block.action != block.definition.frames[block.definition.hitWidth])
            {
              block.setAction(block.definition.hitWidth);
              block.setMotion(0);
            }
            else if (block.definition.id == 41)
            {
              block.setAction(block.definition.hitWidth);
              block.setMotion(0);
            }

            if (block.definition.id == 48 && block.action != block.definition.frames[block.definition.hitWidth])
            {
              block.setAction(block.definition.hitWidth);
              block.setMotion(0);
            }
            else if (block.definition.id == 58 && block.action != block.definition.frames[block.definition.hitWidth])
            {
              block.setAction(block.definition.hitWidth);
              block.setMotion(0);
            }
            else if (player.definition.category == 7 && block.definition.id == 52 && block.action != block.definition.frames[block.definition.hitWidth])
            {
              block.setAction(block.definition.hitWidth);
              block.setMotion(0);
            }

            if (block.definition.id == 69)
            {
              block.setAction(block.definition.hitWidth);
              block.setMotion(0);
            }
            else if (block.definition.id == 68)
            {
              block.setAction((short) 1);
              block.setMotion(0);
            }
            else if (block.definition.id == 67)
            {
              block.setAction((short) 1);
            }
          }

          // Defs 49 and 57 are removed by any category 7 or 9 contact; def 51 in its score action
          // returns to its health action.
          if (block.definition.id != 49 && block.definition.id != 57)
          {
            if (block.definition.id == 51 && block.action == block.definition.frames[block.definition.score])
            {
              block.setAction(block.definition.health);
            }
          }
          else
          {
            block.finished = true;
          }
        }

        if (block.definition.id == 3)
        {
          entity = block;
          block = player;
          player = entity;
        }

        // Reactions of a def-3 actor to what it touches. Pickups, heals and timers act on the
        // level's player and item flags, and gates 6, 13 and 7 open only with boots, knife or
        // hammer. An open exit (def 1) reached at rest completes the level through action 5.
        if (player.definition.id == 3)
        {
          if (block.definition.id == 65)
          {
            block.finished = true;
          }

          if (block.definition.id == 44 && block.action == block.definition.frames[0] && player.cooldown == 0)
          {
            this.player.damage(10);
          }

          // A category-7 actor in its score action becomes the platform the player rides in tick;
          // the return skips every other reaction.
          if (block.definition.category == 7)
          {
            if (block.action == block.definition.frames[block.definition.score])
            {
              this.lastTarget = block;
              return;
            }
          }
          else if (block.definition.id == 8 && this.soundOn)
          {
            if (block.depth != -1)
            {
              boolean seen = this.containsId(block.depth);

              if (!this.musicOn || !seen)
              {
                this.game.releaseAllKeys();

                for (int l = 0; l < 4; l++)
                {
                  boolean[] flags = getSlotFlags(l + 1);

                  for (int flagIndex = 0; flagIndex < 12; flagIndex++)
                    flags[flagIndex] = false;
                }

                this.showMessage(block.depth);
                this.addActiveId(block.depth);
              }
            }

            block.finished = true;
          }
          else if (block.definition.category == 9 && player.action != player.definition.frames[2] && player.action != player.definition.frames[4])
          {
            this.collect(player, block);
          }
          else if (block.action != block.definition.frames[block.definition.hitWidth] && block.definition.category == 8)
          {
            block.setDirection(Actor.oppositeDirection(player.direction));
            block.setAction(block.definition.hitWidth);
          }
          else if (block.definition.id == 1 && block.action == block.definition.frames[block.definition.score] && player.isAtRest() && player.action != player.definition.frames[5])
          {
            this.player.setAction((short) 5);
          }
          else if (block.definition.id == 42 && block.action == block.definition.frames[block.definition.health])
          {
            block.setAction(block.definition.damage);
          }
          else if (block.definition.id == 4)
          {
            this.hasBoots = true;
            block.finished = true;
          }
          else if (block.definition.id == 12)
          {
            this.hasKnife = true;
            block.finished = true;
          }
          else if (block.definition.id == 5)
          {
            this.hasHammer = true;
            block.finished = true;
          }
          else if (block.definition.id == 6 && this.hasBoots)
          {
            block.finished = true;
          }
          else if (block.definition.id == 13 && this.hasKnife)
          {
            block.finished = true;
          }
          else if (block.definition.id == 7 && this.hasHammer)
          {
            block.finished = true;
          }
          else if (block.definition.id == 24)
          {
            this.playSound(4);
            this.player.damage(-25);
            block.finished = true;
          }
          else if (block.definition.id == 2)
          {
            this.playSound(4);
            this.player.damage(-200);
            block.finished = true;
          }
          else if (block.definition.id == 25)
          {
            this.effectTimer = 5000;
            block.finished = true;
          }
          else if (block.definition.id == 26)
          {
            // A time extension only applies while the countdown is still positive.
            if (this.sound.score > 0)
            {
              this.startCountdown(this.sound.score + 45000);
            }

            block.finished = true;
          }
          else if (block.definition.id == 11 && block.action == block.definition.frames[block.definition.health])
          {
            block.setAction(block.definition.damage);
          }
          else if ((block.definition.id == 18 || block.definition.id == 17 || block.definition.id == 15 || block.definition.id == 19) && this.player.health > 0 && block != this.pendingGhost && player.subX == 0 && player.subY == 0)
          {
            // teleport: find the matching partner of this portal
            for (int i = 0; i < this.spriteCount; ++i)
            {
              Actor other = this.sprites[this.spriteOrder[i]];
              if (other.definition.id == block.definition.id && other != block)
              {
                this.pendingGhost = other;
                break;
              }
            }

            this.forceCheck = true;
            this.player.locked = true;
            this.player.setAction((short) 0);
            this.clearInput(1);
            for (int l = 0; l < 4; l++)
            {
              boolean[] flags = getSlotFlags(l + 1);

              for (int flagIndex = 0; flagIndex < 12; flagIndex++)
                flags[flagIndex] = false;
            }
            this.spawnSprite((short) 16, block.px, block.py, -1, (byte[]) null, block.direction, -1);
          }
        }
      }
    }
  }

  /**
   * Returns -1 when there is no player, for example during loading or after the player is removed.
   */
  public final int getHealth()
  {
    if (player != null)
    {
      return player.health;
    }
    return -1;
  }

  /**
   * slot is 1-based from 1 to 4; any other value throws ArrayIndexOutOfBoundsException.
   */
  public final boolean[] getSlotFlags(int slot)
  {
    return (boolean[]) slotFlags[slot - 1];
  }

  /**
   * Always clears slot 1's flags whatever slot is passed, resets both key memories, and releases
   * the game's held keys so no key stays applied.
   */
  public final void clearInput(int slot)
  {
    boolean[] flags = (boolean[]) slotFlags[0];
    for (int i = 0; i < 12; i++)
    {
      flags[i] = false;
    }
    slotCounts[1] = 12;
    pendingKey = KEY_IDLE;
    lastKey = KEY_IDLE;
    game.releaseAllKeys();
  }

  public final void enableSound(boolean enable)
  {
    System.out.println("Level::enable_sound() enable=" + enable);
    this.game.softKeys.setEnabled(enable);
  }

  /**
   * A looping request presses the soft key and a non-looping one releases it; the id and flag are
   * kept in sound so loadLevel can restore the same music.
   */
  public final void playMusic(int soundId, boolean looping)
  {
    System.out.println("Level::play_music() sound_id=" + soundId + " loop=" + looping);
    if (looping)
      this.game.softKeys.press(soundId);
    else
      this.game.softKeys.release(soundId);
    this.sound.key = soundId;
    this.sound.paused = looping;
  }

  public final void playSound(int soundId)
  {
    System.out.println("Level::play_sound() sound_id=" + soundId);
    this.game.softKeys.tap(soundId);
  }

  /**
   * sound.dead turns the countdown on in tick; combo keeps the starting value and score is the
   * running value in milliseconds.
   */
  private void startCountdown(int time)
  {
    this.sound.dead = true;
    this.sound.combo = time;
    this.sound.score = time;
  }

  private Renderable getEntry(short entryIndex)
  {
    return this.levelData.objects[entryIndex];
  }

  /**
   * Each item adds 1, and def 9 adds 5 in total. Once score reaches scoreTarget, every exit (def
   * 1) not yet in its score action opens with a sound and a 300 ms celebration, and its cell is
   * painted with the tile under the player. For example, target 10 with score 8 and a def 9
   * collected gives 13, which opens the exits.
   */
  private void collect(Actor player, Actor block)
  {
    this.playSound(1);
    this.spawnSprite((short) 0, block.px, block.py, block.definition.hitWidth, (byte[]) null, block.direction, -1);
    block.finished = true;
    ++this.score;
    if (block.definition.id == 9)
    {
      this.score += 4;
    }

    if (this.score >= this.scoreTarget)
    {
      // open every exit and give it the floor tile under the player
      for (int index = 0; index < this.spriteCount; ++index)
      {
        Actor exit = this.sprites[this.spriteOrder[index]];
        if (exit.definition.id == 1 && exit.action != exit.definition.frames[exit.definition.score])
        {
          this.celebrateTimer = 300;
          this.playSound(3);
          exit.setAction(exit.definition.score);
          int playerCol = (player.px >> 8) / this.game.tileSet.originX;
          int playerRow = (player.py >> 8) / this.game.tileSet.originY;
          int exitCol = (exit.px >> 8) / this.game.tileSet.originX;
          int exitRow = (exit.py >> 8) / this.game.tileSet.originY;
          this.tiles.loadTile(playerCol + playerRow * this.tiles.grid.width);
          short floor = this.tiles.tileIndex;
          this.tiles.overrides[exitCol + exitRow * this.tiles.grid.width] = floor;
          this.tiles.visibility.drawTileAt(exitRow, exitCol);
        }
      }
    }
  }

  /**
   * The message box sits 8 px from the left edge with the view width minus 16; while it
   * auto-scrolls under a fixed camera, tick pauses the world.
   */
  private void showMessage(int id)
  {
    int width = game.viewWidth - 16;
    dialog = game.menuController.spawnSprite((short) 8, (short) width, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, true, false);
    dialog.reloadText((short) id);
  }

  /**
   * Inserts the actor before the first entry whose layer is at least its own, or at the end, so
   * among equal layers the newest comes first. For example, layers 1 and 3 plus a new 3 become 1,
   * new 3, old 3. Outside the grid it returns false and links nothing.
   */
  final boolean addToBucket(Actor entity, int col, int row)
  {
    if (col >= 0 && row >= 0 && col < this.tiles.grid.width && row < this.tiles.grid.height)
    {
      Actor first;
      Actor current = first = this.gridBuckets[col][row];

      // keep the bucket sorted by layer
      if (first != null)
      {
        for (; current != null; current = current.nextInList)
        {
          if (current.definition.layer >= entity.definition.layer)
          {
            if (current.prevInList == null)
            {
              first = entity;
            }
            else
            {
              current.prevInList.nextInList = entity;
            }

            entity.prevInList = current.prevInList;
            current.prevInList = entity;
            entity.nextInList = current;
            break;
          }

          if (current.nextInList == null)
          {
            current.nextInList = entity;
            entity.prevInList = current;
            break;
          }
        }
      }
      else
      {
        first = entity;
      }
      this.gridBuckets[col][row] = first;
      return true;
    }
    return false;
  }

  /**
   * col and row must be the cell the actor was bucketed in, or the head pointer of the right
   * bucket is not updated. Outside the grid nothing is unlinked.
   */
  final void removeSpriteAt(Actor entity, int col, int row)
  {
    if (col >= 0 && row >= 0 && col < this.tiles.grid.width && row < this.tiles.grid.height)
    {
      if (entity.prevInList != null)
      {
        entity.prevInList.nextInList = entity.nextInList;
      }

      if (entity.nextInList != null)
      {
        entity.nextInList.prevInList = entity.prevInList;
      }

      if (this.gridBuckets[col][row] == entity)
      {
        this.gridBuckets[col][row] = entity.nextInList;
      }

      entity.nextInList = null;
      entity.prevInList = null;
      return;
    }
  }

  /**
   * Returns the head of the cell's list, or null for an empty cell or one outside the grid;
   * callers walk it through nextInList.
   */
  final Actor getSpriteAt(int col, int row)
  {
    if (col >= 0 && row >= 0 && col < this.tiles.grid.width && row < this.tiles.grid.height)
    {
      return this.gridBuckets[col][row];
    }
    return null;
  }
}
