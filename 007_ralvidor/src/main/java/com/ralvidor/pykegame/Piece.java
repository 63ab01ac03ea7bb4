/*
 * A piece on a tile board that moves, animates, collides with other pieces and reacts to its own
 * rules. Each tick, update counts down its timers, runs the attached effect, and converts speed
 * into a step along the facing direction. moveTo and the slide methods apply that step against
 * tiles and other pieces. After a blocked move or a crossed tile, evaluateRules picks the next
 * animation state through setAnimation. setAnimation also carries kind-specific side effects,
 * including the player's ranged pending action. Positions are fixed-point with 8 fractional bits,
 * and draw uses the copy taken by saveOrigin.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.Animator;
import com.ralvidor.ui.Graphics;

public class Piece
{
  /**
   * False after release; update only dispatches the effect while this is set, and a second release
   * does nothing.
   */
  public boolean active;
  public Animator sprite;
  /**
   * Fixed-point board position: the integer part is posX >> 8, and dividing that by the tile width
   * gives the cell column.
   */
  public int posX;
  public int posY;
  /**
   * Current animation state; null means the piece does not move in update and evaluateRules does
   * nothing.
   */
  public ObjectPart state;
  public Piece target;
  public StreamRecord anim;
  public byte[] data = new byte[4];
  public byte mode;
  /**
   * Unlike distance and travelled, this is never touched by the code below.
   */
  public int timer;
  public byte group;
  /**
   * Elapsed time since the last reset; only reset clears it, so hasTravelled measures the piece's
   * whole lifetime.
   */
  public int travelled;
  /**
   * Reason for the current rule pass: 2 after a blocked slide, 4 after crossing a tile, 5 after
   * the player starts a push. Cleared once evaluateRules has run.
   */
  public byte pending;
  /**
   * Acts as the health counter: takeDamage lowers it and reset restores it to kind.sizeY.
   */
  public short typeId;
  /**
   * Cell indices under which updateCell registered this piece with the game; getNeighbor and
   * getObjectAt look up cells relative to them.
   */
  public byte cellX;
  public byte cellY;
  public int speed;
  /**
   * 1 up, 2 down, 3 left, 4 right; also used to index state.values when choosing the sprite
   * sequence.
   */
  public byte direction;
  public MonsterAi effect = new MonsterAi();
  public ObjectData kind;
  /**
   * Elapsed time since the last setAnimation, so hasWaited measures time spent in the current
   * state.
   */
  public int distance;
  public byte flag;
  /**
   * Countdown decreased by update and floored at 0; state delays and damage add to it.
   */
  public int cooldown;
  public boolean selected;
  /**
   * Set to mark the piece for removal; no method here reads it.
   */
  public boolean removed;
  public Animator overlay;
  /**
   * Displacement accumulated since the last snap to a tile centre; update snaps once it covers a
   * full cell.
   */
  public int offsetX;
  public int offsetY;
  public boolean moved = false;
  /**
   * Position copy used for drawing, taken by saveOrigin.
   */
  public int oldX;
  public int oldY;
  public boolean enabled = true;
  public Level game;
  /**
   * Links cleared by reset; nothing else here uses them.
   */
  Piece prevState;
  Piece nextState;
  
  /**
   * Releases the sprite animation, the overlay and the kind entry held in the game's object cache,
   * and drops state references. The active guard makes a repeated call do nothing.
   */
  public void release()
  {
    if (active)
    {
      this.sprite.setAnimation(0);
      if (this.overlay != null)
      {
        this.overlay.release();
        this.overlay = null;
      }
      this.game.game.objectCache.release(this.kind);
      this.state = null;
      this.target = null;
      this.anim = null;
      this.active = false;
    }
  }
  
  /**
   * Advances the piece by one tick of the given length. Both elapsed counters grow first so that
   * rules evaluated later in the same tick see the new values.
   */
  public void update(int time)
  {
    this.travelled += time;
    this.distance += time;
    // The countdown floors at zero. For example, cooldown 30 with time 50 gives 0, and cooldown 50
    // with time 30 gives 20.
    if (this.cooldown != 0)
    {
      if (time > this.cooldown) {
        this.cooldown = 0;
      } else {
        this.cooldown -= time;
      }
    }
    // Code 1 is the per-tick dispatch; setEffect uses code 0 when an effect starts.
    if ((this.active) && (this.effect.state != 0)) {
      this.effect.dispatch(this, 1, time, 0, null);
    }
    if ((this.state != null) && (this.speed != 0))
    {
      // Step in fixed-point units: (speed × kind.duration) >> 8, then × time >> 4. For example,
      // speed 64, duration 256 and time 16 give 64 × 16 >> 4 = 64 units, a quarter of a whole
      // unit.
      int dist = (this.speed * this.kind.duration >> 8) * time >> 4;
      // A nonzero step smaller than 4 in magnitude is raised to 4, so slow pieces still advance
      // when truncation would leave 1 to 3. A step of exactly zero stays zero.
      if ((dist < 0) && (dist > -4)) {
        dist = -4;
      } else if ((dist > 0) && (dist < 4)) {
        dist = 4;
      }
      // Cleared before moving so that only this tick's slide or tile crossing can request a rule
      // pass.
      this.pending = 0;
      int oldX = this.posX;
      int oldY = this.posY;
      if (this.direction == 1) {
        moveTo(this.posX, this.posY - dist);
      } else if (this.direction == 2) {
        moveTo(this.posX, this.posY + dist);
      } else if (this.direction == 3) {
        moveTo(this.posX - dist, this.posY);
      } else if (this.direction == 4) {
        moveTo(this.posX + dist, this.posY);
      }
      MapView map = this.game.board;
      short cellWidth = this.game.game.tileSize.tileWidth;
      short cellHeight = this.game.game.tileSize.tileHeight;
      // Uses the displacement actually achieved, not the requested one, because a slide can stop
      // short or be cancelled.
      this.offsetX += this.posX - oldX;
      this.offsetY += this.posY - oldY;
      dist = this.offsetX >> 8;
      if (dist < 0) {
        dist = -dist;
      }
      int oy = this.offsetY >> 8;
      if (oy < 0) {
        oy = -oy;
      }
      // The horizontal snap triggers at cellWidth − 1 whole units, while the vertical one below
      // needs the full cellHeight. Either snap recentres on the current tile and flags pending 4.
      if (dist >= cellWidth - 1)
      {
        this.offsetX = 0;
        centerOnTile();
        this.pending = 4;
      }
      if (oy >= cellHeight)
      {
        this.offsetY = 0;
        centerOnTile();
        this.pending = 4;
      }
      // Any reason (blocked, crossed or pushed) runs the rules once; pending is then reset so
      // isPending only sees it during that pass.
      if (this.pending != 0)
      {
        evaluateRules();
        this.pending = 0;
      }
    }
  }
  
  /**
   * Draws at the position saved by saveOrigin, scaled by cw/256 and ch/256 and shifted by the
   * game's scroll values. For example, oldX = 2560 and cw = 256 give 10 − tickCounter. The overlay
   * is drawn first, so the main sprite lands on top of it.
   */
  void draw(Graphics g, int cw, int ch)
  {
    int deltaX = this.oldX >> 8;
    int deltaY = this.oldY >> 8;
    int destX = (deltaX * cw >> 8) - this.game.tickCounter;
    int destY = (deltaY * ch >> 8) - this.game.lastIndex;
    if (this.overlay != null) {
      // Kind 56, with its effect timer at the marker −111, draws the overlay at the effect's own
      // lastX/lastY position instead of the piece position.
      if ((this.kind.objectId == 56) && (this.effect.timer == -111))
      {
        int oxfull = this.effect.lastX >> 8;
        int oyfull = this.effect.lastY >> 8;
        int oxx = (oxfull * cw >> 8) - this.game.tickCounter;
        int oyy = (oyfull * ch >> 8) - this.game.lastIndex;
        this.overlay.draw(g, oxx, oyy);
      }
      else
      {
        int moxx = -this.overlay.getOffsetX();
        int moyy = -this.overlay.getOffsetY();
        short mow = this.overlay.getWidth();
        short moh = this.overlay.getHeight();
        // The overlay is culled against the screen using its anchor offsets and size; the main
        // sprite below is drawn without culling.
        if ((destX + moxx + mow >= 0) && (destX + moxx < this.game.game.screenWidth) && (destY + moyy + moh >= 0) && (destY + moyy < this.game.game.screenHeight)) {
          this.overlay.draw(g, destX, destY);
        }
      }
    }
    this.sprite.draw(g, destX, destY);
  }
  
  public void saveOrigin()
  {
    this.oldX = this.posX;
    this.oldY = this.posY;
  }
  
  /**
   * Returns the piece to its kind's defaults: starting animation from kind.flags, health from
   * kind.sizeY, facing down, no state, no effect. The drawn position is also synced, and the piece
   * is left disabled.
   */
  public void reset()
  {
    this.nextState = (this.prevState = null);
    this.state = null;
    this.cooldown = 0;
    this.selected = false;
    this.anim = null;
    this.target = null;
    this.flag = 0;
    this.pending = 0;
    this.sprite.setAnimation(this.kind.flags);
    this.typeId = this.kind.sizeY;
    this.travelled = 0;
    this.distance = 0;
    this.speed = 0;
    this.direction = 2;
    this.effect.state = 0;
    this.group = 0;
    saveOrigin();
    this.enabled = false;
  }
  
  /**
   * Copies exactly four bytes, so a non-null array shorter than four throws. Null clears only the
   * first byte.
   */
  public void setData(byte[] ai_data)
  {
    if (ai_data == null)
    {
      this.data[0] = 0;
    }
    else
    {
      for (int i = 0; i < 4; i++) {
        this.data[i] = ai_data[i];
      }
    }
  }
  
  /**
   * Zero and the current direction are ignored; otherwise the sprite sequence is refreshed for the
   * new facing.
   */
  public void setDirection(int dir)
  {
    if ((dir == 0) || (this.direction == dir)) {
      return;
    }
    this.direction = ((byte)dir);
    updateFrame();
  }
  
  /**
   * Switches to part anim of the kind and applies that part's speed and delay. It then runs side
   * effects that depend on which part was entered and on the piece kind.
   */
  public void setAnimation(short anim)
  {
    boolean reset = false;
    // Checked before the state changes: a sizeX-2 piece leaving its cooldown part while its effect
    // runs gets the effect restarted after the switch.
    if ((this.kind.sizeX == 2) && (this.kind.cooldown > 0))
    {
      boolean compassAnim = this.state == this.kind.parts[this.kind.cooldown];
      if ((compassAnim) && (this.effect.state != 0)) {
        reset = true;
      }
    }
    this.state = null;
    // Resets the time-in-state counter that hasWaited tests.
    this.distance = 0;
    this.state = this.kind.parts[anim];
    updateFrame();
    this.speed = this.state.ticks;
    // A negative delay shortens the cooldown but cannot push it below zero.
    if (this.state.delay != 0)
    {
      this.cooldown += this.state.delay;
      if (this.cooldown < 0) {
        this.cooldown = 0;
      }
    }
    if (reset) {
      this.effect.dispatch(this, 0, 0, 0, null);
    }
    // Kind 34 entering its radius part spawns a kind-35 piece in each adjacent cell that isBlocked
    // reports free. The fourth argument is 1 when the cell two away is also free, else −1, and the
    // direction argument names the side.
    if (this.kind.objectId == 34)
    {
      boolean compassAnim = this.state == this.kind.parts[this.kind.radius];
      if (compassAnim)
      {
        short cellWidth = this.game.game.tileSize.tileWidth;
        short cellHeight = this.game.game.tileSize.tileHeight;
        if (isBlocked(0, -1)) {
          if (isBlocked(0, -2)) {
            this.game.spawnActor((short)35, this.posX, this.posY - (cellHeight << 8), 1, null, 1, -1);
          } else {
            this.game.spawnActor((short)35, this.posX, this.posY - (cellHeight << 8), -1, null, 1, -1);
          }
        }
        if (isBlocked(0, 1)) {
          if (isBlocked(0, 2)) {
            this.game.spawnActor((short)35, this.posX, this.posY + (cellHeight << 8), 1, null, 2, -1);
          } else {
            this.game.spawnActor((short)35, this.posX, this.posY + (cellHeight << 8), -1, null, 2, -1);
          }
        }
        if (isBlocked(-1, 0)) {
          if (isBlocked(-2, 0)) {
            this.game.spawnActor((short)35, this.posX - (cellWidth << 8), this.posY, 1, null, 3, -1);
          } else {
            this.game.spawnActor((short)35, this.posX - (cellWidth << 8), this.posY, -1, null, 3, -1);
          }
        }
        if (isBlocked(1, 0)) {
          if (isBlocked(2, 0)) {
            this.game.spawnActor((short)35, this.posX + (cellWidth << 8), this.posY, 1, null, 4, -1);
          } else {
            this.game.spawnActor((short)35, this.posX + (cellWidth << 8), this.posY, -1, null, 4, -1);
          }
        }
      }
    }
    // Kind 63 spawns a kind 62 half a cell up and left; cellWidth << 7 is half a cell in fixed
    // point, e.g. width 16 gives 2048 = 8 units.
    if (this.kind.objectId == 63)
    {
      short cellWidth = this.game.game.tileSize.tileWidth;
      short cellHeight = this.game.game.tileSize.tileHeight;
      if (this.state == this.kind.parts[this.kind.radius])
      {
        this.game.spawnActor((short)62, this.posX - (cellWidth << 7), this.posY - (cellHeight << 7), -1, null, 3, -1);
      }
    }
    // Kind 62 stores its facing in effect.timer and faces down while in its radius part; entering
    // the mass part restores the stored facing.
    if (this.kind.objectId == 62)
    {
      if (this.state == this.kind.parts[this.kind.radius])
      {
        this.effect.timer = this.direction;
        setDirection(2);
      }
      else if (this.state == this.kind.parts[this.kind.mass])
      {
        setDirection(this.effect.timer);
      }
    }
    // The player entering its radius part while an action is pending fires that action in a line
    // of cells ahead. The range is 32 cells by default, 2 for action 1 and 1 for actions 0 and 3.
    if (this == this.game.player)
    {
      boolean compassAnim = this.state == this.kind.parts[this.kind.radius];
      if ((compassAnim) && (this.game.pendingAction != -1))
      {
        this.game.resetSlot(1);
        short pendingAction = this.game.pendingAction;
        short cellWidth = this.game.game.tileSize.tileWidth;
        short cellHeight = this.game.game.tileSize.tileHeight;
        // Unit step from the facing. Any direction other than 1, 2 or 3 walks right.
        int dx = 1;
        int dy = 0;
        if (this.direction == 1)
        {
          dx = 0;
          dy = -1;
        }
        else if (this.direction == 2)
        {
          dx = 0;
          dy = 1;
        }
        else if (this.direction == 3)
        {
          dx = -1;
          dy = 0;
        }
        int length_ = 32;
        int spr = 1;
        boolean destroySelf = true;
        if (this.game.pendingAction == 1) {
          length_ = 2;
        } else if (this.game.pendingAction == 3) {
          length_ = 1;
        } else if (this.game.pendingAction == 0) {
          length_ = 1;
        }
        // The walk continues only while tileToPixel reports 1 for the next cell, the same value
        // isOpen accepts as floor.
        for (int i = 1; i <= length_; i++) {
          if (this.game.board.tileToPixel(this.game.player.posX, this.game.player.posY, i * dx, i * dy) == 1)
          {
            Piece other = getNeighbor(i * dx, i * dy);
            // Kind to spawn per action: 0→7, 1→8, 2→9, 3→10, and any other action (including 11)
            // →15.
            int spawnSpr = 15;
            if (this.game.pendingAction == 2) {
              spawnSpr = 9;
            } else if (this.game.pendingAction == 1) {
              spawnSpr = 8;
            } else if (this.game.pendingAction == 3) {
              spawnSpr = 10;
            } else if (this.game.pendingAction == 0) {
              spawnSpr = 7;
            }
            // An empty cell, an inactive occupant or a sizeX-5 occupant lets the effect pass.
            // Action 1 spawns with 1 at its last cell and −1 before that, and action 0 places a
            // configured portal piece.
            if ((other == null) || (!other.active) || (other.kind.sizeX == 5))
            {
              if ((this.game.pendingAction == 1) && (i == length_)) {
                this.game.spawnActor((short)spawnSpr, this.posX + ((i * dx * cellWidth << 8)), this.posY + ((i * dy * cellHeight << 8)), 1, null, this.direction, -1);
              } else if (this.game.pendingAction == 0)
              {
                Piece portal = this.game.spawnActor((short)spawnSpr, this.posX + ((i * dx * cellWidth << 8)), this.posY + ((i * dy * cellHeight << 8)), 4, null, this.direction, -1);
                
                portal.setEffect(10);
                portal.setAnimation((short)4);
                portal.setDirection(this.direction);
                portal.effect.lastY = 0;
              }
              else
              {
                this.game.spawnActor((short)spawnSpr, this.posX + ((i * dx * cellWidth << 8)), this.posY + ((i * dy * cellHeight << 8)), -1, null, this.direction, -1);
              }
            }
            else if (other.active)
            {
              // An occupied cell is handled per action. Action 2 removes listed kinds and stops,
              // except for kind 64, which is removed without stopping. Action 11 pushes, and
              // action 1 removes pickups and stops at heavy pieces.
              boolean stop = false;
              if (this.game.pendingAction == 2)
              {
                if ((other.kind.sizeX == 7) || (other.kind.sizeX == 9) || (other.kind.sizeX == 8) || (other.kind.objectId == 4) || (other.kind.objectId == 23) || (other.kind.objectId == 5) || (other.kind.objectId == 6) || (other.kind.objectId == 40) || (other.kind.objectId == 36) || (other.kind.objectId == 55) || (other.kind.objectId == 45) || (other.kind.objectId == 65) || (other.kind.objectId == 64) || (other.kind.objectId == 66) || ((other.kind.objectId == 67) && (other.state == other.kind.parts[other.kind.speed])))
                {
                  other.removed = true;
                  stop = true;
                  if (other.kind.objectId == 64) {
                    stop = false;
                  }
                }
                else if (other.kind.objectId == 49)
                {
                  other.setAnimation(other.kind.group);
                  other.setEffect(0);
                  stop = true;
                }
                else if ((other.kind.objectId == 28) || (other.kind.objectId == 14) || (other.kind.objectId == 27) || (other.kind.objectId == 63))
                {
                  stop = true;
                }
                else if (other.kind.objectId == 54)
                {
                  Piece chest = this.game.spawnActor((short)46, other.posX, other.posY, 0, null, 1, -1);
                  chest.centerOnTile();
                  other.removed = true;
                }
                else if (other.kind.objectId == 12)
                {
                  other.setAnimation(other.kind.radius);
                }
              }
              else if (this.game.pendingAction == 11)
              {
                if (other.kind.cooldown > 0)
                {
                  // Action 11 turns any piece with a cooldown part into it, unless it is sizeX 7
                  // and already in its radius part. The first cell takes the player's facing;
                  // farther cells take the opposite one.
                  if ((other.kind.sizeX != 7) || (other.state != other.kind.parts[other.kind.radius]))
                  {
                    other.setAnimation(other.kind.cooldown);
                    if (i == 1) {
                      other.setDirection(this.direction);
                    } else {
                      other.setDirection(rotateDirection(this.direction));
                    }
                  }
                }
                else if (other.kind.objectId == 64) {
                  other.removed = true;
                }
                stop = true;
                // Kinds 54, 46, 51 and 64 do not stop action 11, so the push continues past them.
                if ((other.kind.objectId == 54) || (other.kind.objectId == 46) || (other.kind.objectId == 51)) {
                  stop = false;
                }
                if (other.kind.objectId == 64) {
                  stop = false;
                }
              }
              else if (this.game.pendingAction == 1)
              {
                if ((other.kind.objectId == 45) || (other.kind.objectId == 55) || (other.kind.objectId == 46) || (other.kind.objectId == 54)) {
                  other.removed = true;
                }
                if ((other.kind.sizeX == 7) || (other.kind.sizeX == 9) || (other.kind.sizeX == 8) || (other.kind.objectId == 47) || (other.kind.objectId == 48)) {
                  stop = true;
                }
              }
              // When stopped, actions 1, 2 and 11 leave a spawn with argument 1 in that cell
              // before ending the walk.
              if (stop)
              {
                if ((this.game.pendingAction == 11) || (this.game.pendingAction == 2) || (this.game.pendingAction == 1))
                {
                  this.game.spawnActor((short)spawnSpr, this.posX + ((i * dx * cellWidth << 8)), this.posY + ((i * dy * cellHeight << 8)), 1, null, this.direction, -1);
                }
                break;
              }
              else if (this.game.pendingAction == 0)
              {
                destroySelf = false;
              }
              else
              {
                this.game.spawnActor((short)spawnSpr, this.posX + ((i * dx * cellWidth << 8)), this.posY + ((i * dy * cellHeight << 8)), -1, null, this.direction, -1);
              }
            }
          }
          else
          {
            if (this.game.pendingAction == 0) {
              destroySelf = false;
            }
            break;
          }
        }
        // Each spent use lowers stage, and running out clears the pending action. For example,
        // interact gives action 1 a stage of 3, so it fires three times.
        if (destroySelf) {
          this.game.stage -= 1;
        }
        if (this.game.stage < 1) {
          this.game.pendingAction = -1;
        }
      }
    }
  }
  
  /**
   * Scans the 3×3 block around the piece, including its own cell, column by column from the left.
   * It spawns up to howmany kind-50 pieces in floor cells that are empty or hold kind 9 or 49,
   * each centred and started with effect 10.
   */
  public void spawnAround(int howmany)
  {
    short cellWidth = this.game.game.tileSize.tileWidth;
    short cellHeight = this.game.game.tileSize.tileHeight;
    for (int x = -1; x < 2; x++)
    {
      for (int y = -1; y < 2; y++)
      {
        Piece other = getNeighbor(x, y);
        if ((isOpen(x, y)) && (howmany > 0) && ((other == null) || (other.kind.objectId == 9) || (other.kind.objectId == 49)))
        {
          Piece spawn = this.game.spawnActor((short)50, this.posX + ((x * cellWidth << 8)), this.posY + ((y * cellHeight << 8)), -1, null, this.direction, -1);
          
          spawn.setEffect(10);
          spawn.centerOnTile();
          howmany--;
        }
      }
    }
  }
  
  /**
   * Turns a trigger-state piece with a slot group toward the game's last command, but only if that
   * slot allows the direction. Vertical turns need offsetX 0 and horizontal turns need offsetY 0,
   * so a turn only happens when aligned with the cell.
   */
  public void handleInput()
  {
    if ((this.state.trigger) && (this.group != 0))
    {
      boolean[] st = this.game.slotFlags(this.group);
      byte oldDir = this.direction;
      if ((st[1]) && (this.game.lastCommand == 1) && (this.offsetX == 0)) {
        this.direction = 1;
      }
      if ((st[2]) && (this.game.lastCommand == 2) && (this.offsetX == 0)) {
        this.direction = 2;
      }
      if ((st[3]) && (this.game.lastCommand == 3) && (this.offsetY == 0)) {
        this.direction = 3;
      }
      if ((st[4]) && (this.game.lastCommand == 4) && (this.offsetY == 0)) {
        this.direction = 4;
      }
      if (oldDir != this.direction) {
        updateFrame();
      }
    }
  }
  
  public void updateFrame()
  {
    if (this.state != null) {
      this.sprite.setSequence(this.state.values[this.direction]);
    }
  }
  
  /**
   * Maps a map value to an effect: 7→9, 8→8 and 9–17 to one higher. Any other value stops the
   * effect without a dispatch.
   */
  public void mapAction(int value)
  {
    switch (value)
    {
    case 7: 
      setEffect(9);
      break;
    case 8: 
      setEffect(8);
      break;
    case 9: 
      setEffect(10);
      break;
    case 10: 
      setEffect(11);
      break;
    case 11: 
      setEffect(12);
      break;
    case 12: 
      setEffect(13);
      break;
    case 13: 
      setEffect(14);
      break;
    case 14: 
      setEffect(15);
      break;
    case 15: 
      setEffect(16);
      break;
    case 16: 
      setEffect(17);
      break;
    case 17: 
      setEffect(18);
      break;
    default: 
      this.effect.state = 0;
    }
  }
  
  public void setSelected(boolean flag)
  {
    this.selected = flag;
  }
  
  /**
   * Turns are applied first so rule tests and the chosen state see the new facing. Rules are tried
   * in state.subs order; each condition has a nonzero switch field that enables it and a parameter
   * field, and disabled conditions pass. The first rule whose enabled conditions all hold either
   * marks the piece removed or switches to its keyCount part, and no later rule is tried.
   */
  public void evaluateRules()
  {
    if (this.state == null) {
      return;
    }
    handleInput();
    for (int i = 0; i < this.state.subCount; i++)
    {
      PlayerStats action = this.state.subs[i];
      boolean t0 = true;
      boolean t1 = true;
      boolean t2 = true;
      boolean t3 = true;
      boolean t4 = true;
      boolean t5 = true;
      boolean t6 = true;
      boolean t7 = true;
      // A slot condition always fails for a piece with no group.
      if (action.hitPoints != 0) {
        if (this.group != 0) {
          t0 = checkCondition(action.rotation);
        } else {
          t0 = false;
        }
      }
      if (action.jumpHeight != 0) {
        t1 = matchesType(action.bonusScore);
      }
      if (action.fireRate != 0) {
        t2 = hasFlag(action.quality);
      }
      if (action.nextLevel != 0) {
        t3 = hasWaited(action.duration);
      }
      if (action.armor != 0) {
        t4 = hasTravelled(action.maxCount);
      }
      if (action.lives != 0) {
        t5 = checkSwitch(action.colorIndex);
      }
      if (action.power != 0) {
        t6 = checkLevel(action.orientation);
      }
      if (action.gravity != 0) {
        t7 = isPending(action.icon);
      }
      boolean applies = (((((t0 && t1 && t2 && t3 && t4 && t5 && t6 && t7)))));
      if (applies)
      {
        if (action.enabled) {
          this.removed = true;
        } else {
          setAnimation(action.keyCount);
        }
        return;
      }
    }
  }
  
  /**
   * Tests a slot condition using the game's flags and count for this piece's group. 0 is true; 1
   * means any of the first 12 flags is set and 2 means none is. 3 to 5 test direction flags, 6 to
   * 13 need a flag set while the count differs from that index, and 14 to 21 compare the count
   * only. Unknown values give false, and cases 1 and 2 need at least 12 flags.
   */
  public boolean checkCondition(int which)
  {
    boolean[] flags = this.game.slotFlags(this.group);
    int group = this.game.slotCount(this.group);
    boolean result = false;
    if (which == 0) {
      return true;
    }
    switch (which)
    {
    case 1: 
      result = false;
      for (int j = 0; j < 12; j++) {
        if (flags[j])
        {
          result = true;
          break;
        }
      }
      break;
    case 2: 
      result = true;
      for (int j = 0; j < 12; j++) {
        if (flags[j])
        {
          result = false;
          break;
        }
      }
      break;
    case 3: 
      result = flags[1] || flags[2] || flags[3] || flags[4];
      break;
    case 4: 
      result = flags[3] || flags[4];
      break;
    case 5: 
      result = flags[1] || flags[2];
      break;
    case 6: 
      result = (group != 0) && flags[0];
      break;
    case 7: 
      result = (group != 1) && flags[1];
      break;
    case 8: 
      result = (group != 2) && flags[2];
      break;
    case 9: 
      result = (group != 3) && flags[3];
      break;
    case 10: 
      result = (group != 4) && flags[4];
      break;
    case 11: 
      result = (group != 7) && flags[7];
      break;
    case 12: 
      result = (group != 6) && flags[6];
      break;
    case 13: 
      result = (group != 8) && flags[8];
      break;
    case 14: 
      result = group == 0;
      break;
    case 15: 
      result = group == 1;
      break;
    case 16: 
      result = group == 2;
      break;
    case 17: 
      result = group == 3;
      break;
    case 18: 
      result = group == 4;
      break;
    case 19: 
      result = group == 7;
      break;
    case 20: 
      result = group == 6;
      break;
    case 21: 
      result = group == 8;
    }
    return result;
  }
  
  public boolean matchesType(short value)
  {
    return this.typeId == value;
  }
  
  public boolean hasFlag(int value)
  {
    return this.flag == value;
  }
  
  public boolean hasWaited(int value)
  {
    return this.distance >= value;
  }
  
  public boolean hasTravelled(int value)
  {
    return this.travelled >= value;
  }
  
  /**
   * Mode 1 holds while the sprite is still playing, mode 2 once it has finished, and any other
   * mode is true.
   */
  public boolean checkSwitch(int mode)
  {
    boolean isOn = true;
    boolean val = this.sprite.isFinished();
    if (mode == 1) {
      isOn = !val;
    } else if (mode == 2) {
      isOn = val;
    }
    return isOn;
  }
  
  /**
   * Always false while the game timer is disabled; otherwise the game decides.
   */
  public boolean checkLevel(int select)
  {
    if (this.game.timer.enabled == false) {
      return false;
    }
    return this.game.checkThreshold(select);
  }
  
  /**
   * Select 1 matches any nonzero pending reason; other values must equal the reason exactly.
   */
  public boolean isPending(int select)
  {
    if (this.pending != 0)
    {
      if ((select == 1) || (select == this.pending)) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Zero stops the effect with no dispatch; any other value starts it with a code-0 dispatch.
   */
  public void setEffect(int value)
  {
    this.effect.state = value;
    if (this.effect.state != 0) {
      this.effect.dispatch(this, 0, 0, 0, null);
    }
  }
  
  /**
   * Nonzero damage adds the kind's layer value to cooldown and lowers health, floored at 0 (health
   * 3 with damage 5 gives 0). For the player it also reports to the game, unless invulnerability
   * returns before health changes. Health is then capped at kind.sizeY.
   */
  public void takeDamage(int how, int damage)
  {
    if (damage != 0)
    {
      this.cooldown += this.kind.layer;
      if (this == this.game.player)
      {
        if (this.game.cheats.invulnerable) {
          return;
        }
        this.game.damage(damage);
      }
      if (damage > this.typeId) {
        this.typeId = 0;
      } else {
        this.typeId -= damage;
      }
    }
    if (this.typeId > this.kind.sizeY) {
      this.typeId = this.kind.sizeY;
    }
  }
  
  public void setGroup(int id)
  {
    this.group = ((byte)id);
  }
  
  /**
   * Recomputes the cell from the position and, when it changed, re-registers the piece. The
   * removal must use the old indices, so it runs before they are overwritten.
   */
  public void updateCell()
  {
    short cellWidth = this.game.game.tileSize.tileWidth;
    short cellHeight = this.game.game.tileSize.tileHeight;
    byte cx = (byte)((this.posX >> 8) / cellWidth);
    byte cy = (byte)((this.posY >> 8) / cellHeight);
    if ((cx == this.cellX) && (cy == this.cellY))
    {
      this.moved = false;
    }
    else
    {
      this.game.removeFromCell(this, this.cellX, this.cellY);
      this.cellX = cx;
      this.cellY = cy;
      this.moved = true;
      this.game.insertIntoCell(this, cx, cy);
    }
  }
  
  /**
   * Snaps to the centre of the current tile. For example, width 16 and posX = 37 << 8 give 37 / 16
   * × 16 + 8 = 40, so posX becomes 40 << 8.
   */
  public void centerOnTile()
  {
    short cellWidth = this.game.game.tileSize.tileWidth;
    short cellHeight = this.game.game.tileSize.tileHeight;
    this.posX = ((this.posX >> 8) / cellWidth * cellWidth + cellWidth / 2 << 8);
    this.posY = ((this.posY >> 8) / cellHeight * cellHeight + cellHeight / 2 << 8);
    this.offsetX = 0;
    this.offsetY = 0;
  }
  
  public boolean isCentered()
  {
    return (this.offsetX == 0) && (this.offsetY == 0);
  }
  
  /**
   * Handles the player reaching pickup kinds 0 to 3 and 11 at the target position, ignoring
   * touches while invulnTimer runs. Touching one in part 0 or 2 makes its kind the pending action;
   * any previously pending action is then swapped in by replacing the touched piece with a spawn
   * of that older kind.
   */
  public void interact(int tx, int ty)
  {
    Piece other = this.game.findBlocker(tx, ty, this);
    if ((other == null) || (!other.active) || (this.game.invulnTimer > 0)) {
      return;
    }
    // One specific level and two specific target positions force a kind-2 piece into part 3 while
    // an action is pending.
    if ((this.game.levelIndex == 79) && (other.kind.objectId == 2) && (this.game.pendingAction != -1) && (((tx == 82944) && (ty == 27648)) || ((tx == 89088) && (ty == 27648)))) {
      other.state = other.kind.parts[3];
    }
    if ((other.kind.objectId == 2) || (other.kind.objectId == 1) || (other.kind.objectId == 0) || (other.kind.objectId == 3) || (other.kind.objectId == 11))
    {
      // Setting invulnTimer blocks further interactions until the game counts it down.
      this.game.invulnTimer = 1000;
      short otherAction = this.game.pendingAction;
      if ((other.state == other.kind.parts[0]) || (other.state == other.kind.parts[2]))
      {
        this.game.pendingAction = other.kind.objectId;
        if (other.kind.objectId == 1) {
          this.game.stage = 3;
        } else {
          this.game.stage = 1;
        }
        // The flag is raised only around this rule pass, so hasFlag(1) rules fire for this touch
        // alone.
        other.flag = 1;
        other.evaluateRules();
        other.flag = 0;
      }
      else
      {
        this.game.pendingAction = -1;
      }
      if (otherAction != -1)
      {
        int spr = 0;
        // Read after the rule pass above, so a state change made by the rules affects the spawn
        // argument.
        if ((other.state == other.kind.parts[2]) || (other.state == other.kind.parts[3])) {
          spr = 2;
        }
        other.removed = true;
        
        this.game.spawnActor((short)otherAction, other.posX, other.posY, spr, null, 1, -1);
      }
    }
  }
  
  /**
   * True only when the offset cell lies at non-negative coordinates and its tile value is 1;
   * pieces are not considered.
   */
  public boolean isOpen(int x, int y)
  {
    short cellWidth = this.game.game.tileSize.tileWidth;
    short cellHeight = this.game.game.tileSize.tileHeight;
    int tx = this.posX + ((x * cellWidth << 8));
    int ty = this.posY + ((y * cellHeight << 8));
    if ((tx < 0) || (ty < 0)) {
      return false;
    }
    int map = this.game.board.getTileAtPixel(tx, ty);
    if (map != 1) {
      return false;
    }
    return true;
  }
  
  // True when the cell at the given offset is floor and holds no other active piece that counts for this one.
  public boolean isBlocked(int x, int y)
  {
    short cellWidth = this.game.game.tileSize.tileWidth;
    short cellHeight = this.game.game.tileSize.tileHeight;
    int tx = this.posX + ((x * cellWidth << 8));
    int ty = this.posY + ((y * cellHeight << 8));
    if ((tx < 0) || (ty < 0)) {
      return false;
    }
    int map = this.game.board.getTileAtPixel(tx, ty);
    Piece other = this.game.findBlocker(tx, ty, this);
    if (other != null)
    {
      // For kinds 38 and 43, and for kind 56 looking straight down, the listed occupants count as
      // free at once.
      if ((this.kind.objectId == 38) || (this.kind.objectId == 43) || ((this.kind.objectId == 56) && (x == 0) && (y == 1))) {
        switch (other.kind.objectId)
        {
        case 32: 
        case 36: 
        case 40: 
        case 45: 
        case 46: 
        case 49: 
        case 55: 
        case 65: 
        case 66: 
        case 67: 
          return true;
        }
      }
      // Occupants ignored for this test: kind 46 and 29 for everyone; for sizeX-7 pieces also
      // kinds 32 and 64, and kind 61 when the cell under it is free. Kind 24 is ignored by kinds
      // 34 and 36, and by kind 33 in the same column. Kind 53 ignores occupants outside its list
      // unless another 53 already stands there.
      if (((this.kind.sizeX == 7) && ((other.kind.objectId == 32) || ((other.kind.objectId == 61) && (other.isBlocked(0, 1))) || ((other.kind.objectId == 64)))) || (other.kind.objectId == 46)) {
        other = null;
      } else if (other.kind.objectId == 29) {
        other = null;
      } else if (this.kind.objectId == 34)
      {
        if (other.kind.objectId == 24) {
          other = null;
        }
      }
      else if (this.kind.objectId == 33)
      {
        if ((other.kind.objectId == 24) && (this.cellX == other.cellX)) {
          other = null;
        }
      }
      else if (this.kind.objectId == 36)
      {
        if (other.kind.objectId == 24) {
          other = null;
        }
      }
      else if (this.kind.objectId == 53)
      {
        if ((other.kind.objectId != 53) && (other.kind.objectId != 43) && (other.kind.objectId != 28) && (other.kind.objectId != 14) && (other.kind.objectId != 27) && (other.kind.objectId != 26) && (other.kind.objectId != 13) && (other.kind.objectId != 25) && (other.kind.objectId != 4) && (other.kind.objectId != 23) && (other.kind.objectId != 5) && (other.kind.objectId != 6) && (this.game.findActorOfType(tx, ty, 53) == null)) {
          other = null;
        }
      }
    }
    // Kinds 38, 43 and 56 treat the player's exact position as taken.
    if ((this.game.player != null) && (tx == this.game.player.posX) && (ty == this.game.player.posY) && ((this.kind.objectId == 38) || (this.kind.objectId == 43) || (this.kind.objectId == 56))) {
      return false;
    }
    if ((map == 1) && ((other == null) || (!other.active) || (other == this))) {
      return true;
    }
    return false;
  }
  
  public Piece getNeighbor(int x, int y)
  {
    return this.game.findTopActor(this.cellX + x, this.cellY + y);
  }
  
  public Piece getObjectAt(int x, int y)
  {
    return this.game.findInteractable(this, this.cellX + x, this.cellY + y);
  }
  
  /**
   * Decides whether the other piece stops this one. For the player, keyed doors (28, 14, 27) block
   * until the matching key is held, and kind 37 blocks unless both face the same way. Kind 32 is
   * stopped by any active piece except sizeX 8; other pieces test a longer list of kinds and
   * sizes. The effect timer marker −111 turns off blocking by sizeX-7 pieces.
   */
  public boolean collidesWith(Piece other)
  {
    boolean collide = false;
    if (this == this.game.player)
    {
      if ((other.kind.sizeX == 7) && (other.effect.timer != -111)) {
        collide = true;
      } else if ((other.kind.objectId == 28) && (!this.game.hasKeyC)) {
        collide = true;
      } else if ((this.kind.sizeX == 7) && (other == this.game.player) && (this.state == this.kind.parts[this.kind.cooldown])) {
        collide = true;
      } else if ((other.kind.objectId == 14) && (!this.game.hasKeyB)) {
        collide = true;
      } else if ((other.kind.objectId == 27) && (!this.game.hasKeyA)) {
        collide = true;
      } else if ((other.kind.objectId == 37) && (this.direction != other.direction)) {
        collide = true;
      } else if (other.kind.objectId == 31) {
        collide = true;
      } else if (other.kind.objectId == 34) {
        collide = true;
      } else if ((other.kind.objectId == 42) && (other.state != other.kind.parts[other.kind.speed])) {
        collide = true;
      } else if (other.kind.objectId == 47) {
        collide = true;
      } else if (other.kind.objectId == 53) {
        collide = true;
      } else if (other.kind.objectId == 61) {
        collide = true;
      } else if (other.kind.objectId == 58) {
        collide = true;
      } else if (other.kind.objectId == 63) {
        collide = true;
      }
    }
    else if (this.kind.objectId == 32)
    {
      if ((other.active) && (other.kind.sizeX != 8)) {
        collide = true;
      }
    }
    else
    {
      short cellWidth = this.game.game.tileSize.tileWidth;
      if ((other.kind.sizeX == 7) && (other.effect.timer != -111)) {
        collide = true;
      } else if (other.kind.sizeX == 8) {
        collide = true;
      } else if ((other.kind.sizeX == 9) && (this.kind.objectId != 49)) {
        collide = true;
      } else if (other.kind.sizeX == 6) {
        collide = true;
      } else if ((other.kind.objectId == 24) && (this.kind.sizeX == 7) && ((this.kind.objectId != 33) || ((this.posX >> 8) / cellWidth != (other.posX >> 8) / cellWidth)) && (this.state != this.kind.parts[this.kind.radius])) {
        collide = true;
      } else if ((other.kind.sizeX == 2) && (this.kind.sizeX != 7) && (this.kind.sizeX != 9)) {
        collide = true;
      } else if (other.kind.objectId == 5) {
        collide = true;
      } else if (other.kind.objectId == 6) {
        collide = true;
      } else if (other.kind.objectId == 4) {
        collide = true;
      } else if (other.kind.objectId == 23) {
        collide = true;
      } else if (other.kind.objectId == 28) {
        collide = true;
      } else if (other.kind.objectId == 14) {
        collide = true;
      } else if (other.kind.objectId == 27) {
        collide = true;
      } else if (other.kind.objectId == 22) {
        collide = true;
      } else if (other.kind.objectId == 42) {
        collide = true;
      } else if (other.kind.objectId == 16) {
        collide = true;
      } else if (other.kind.objectId == 18) {
        collide = true;
      } else if (other.kind.objectId == 19) {
        collide = true;
      } else if (other.kind.objectId == 20) {
        collide = true;
      } else if (other.kind.objectId == 31) {
        collide = true;
      } else if (other.kind.objectId == 37) {
        collide = true;
      } else if (other.kind.objectId == 47) {
        collide = true;
      } else if (other.kind.objectId == 48) {
        collide = true;
      } else if (other.kind.objectId == 53) {
        collide = true;
      } else if (other.kind.objectId == 54) {
        collide = true;
      } else if (other.kind.objectId == 12) {
        collide = true;
      } else if ((other.kind.objectId == 24) && (this.kind.objectId == 12)) {
        collide = true;
      } else if (other.kind.objectId == 7) {
        collide = true;
      } else if (other.kind.objectId == 34) {
        collide = true;
      } else if (other.kind.objectId == 58) {
        collide = true;
      } else if ((other.kind.objectId == 61) && (this.kind.objectId == 7)) {
        collide = true;
      } else if ((other.kind.objectId == 61) && (!other.isBlocked(0, 1))) {
        collide = true;
      } else if (other.kind.objectId == 63) {
        collide = true;
      } else if ((other.kind.objectId == 24) && (this.kind.sizeX == 2) && (this.state == this.kind.parts[this.kind.cooldown])) {
        collide = true;
      } else if ((other.kind.sizeX == 2) && (this.kind.sizeX == 7) && ((this.state == this.kind.parts[this.kind.weight]) || (this.state == this.kind.parts[this.kind.speed]))) {
        collide = true;
      }
      // A kind-54 occupant lets kind 43 pass while the player is in part 8; for any other occupant
      // a collision returns at once.
      if (other.kind.objectId == 54)
      {
        if ((this.kind.objectId == 43) && (this.game.player.state == this.game.player.kind.parts[8])) {
          collide = false;
        }
      }
      else if (collide) {
        return true;
      }
    }
    return collide;
  }
  
  // States that ignore the map jump straight to the target; others slide along the longer axis first.
  public void moveTo(int tx, int ty)
  {
    MapView board = this.game.board;
    // Assumes state is non-null, which update checks before calling.
    if (!this.state.solid)
    {
      this.posX = tx;
      this.posY = ty;
      return;
    }
    int dx = MathUtil.abs(tx - this.posX);
    int dy = MathUtil.abs(ty - this.posY);
    if ((dx == 0) && (dy == 0)) {
      return;
    }
    // The longer axis moves first; a blocking stop on it leaves pending set for the later rule
    // pass.
    if (dx >= dy)
    {
      slideX(tx, board);
      slideY(ty, board);
    }
    else
    {
      slideY(ty, board);
      slideX(tx, board);
    }
  }
  
  /**
   * Moves horizontally toward tx, probing one cell at a time. It stops at a tile centre before
   * tile values 2 or 3, or short of a colliding piece; a stop sets pending 2 or 5.
   */
  public void slideX(int tx, MapView board)
  {
    if (this.posX == tx) {
      return;
    }
    short cellWidth = this.game.game.tileSize.tileWidth;
    int lx = this.posX;
    int ly = this.posY;
    int dx = tx - this.posX;
    int step = 1;
    // wi is the whole-unit offset inside the current cell.
    int wi = (lx >> 8) % cellWidth;
    int term = 0;
    if (dx == 0) {
      return;
    }
    // term alternates the walk between stopping one unit before a cell boundary and stopping on
    // it, so each cell is probed once. The initial value covers a start already at the edge.
    if (dx > 0) {
      term = wi == cellWidth - 1 ? 1 : 0;
    } else {
      term = wi != 0 ? 1 : 0;
    }
    // search is one full cell ahead in the direction of travel.
    int search = this.posX;
    if (tx < search)
    {
      step = -1;
      search -= (cellWidth << 8);
    }
    else
    {
      search += (cellWidth << 8);
    }
    int tile = board.getTileAtPixel(search, ly);
    // A wall-type tile directly ahead cancels the whole slide when the piece is aligned; the
    // player first interacts with that cell.
    if (((tile == 2) || (tile == 3)) && (this.offsetX == 0))
    {
      if (this == this.game.player) {
        interact(search, ly);
      }
      this.pending = 2;
      return;
    }
    Piece other;
    // Kind 65 meeting another kind 65 ahead with the same facing reverses direction.
    if (this.kind.objectId == 65)
    {
      if (this.direction == 4) {
        other = getNeighbor(1, 0);
      } else {
        other = getNeighbor(-1, 0);
      }
      if ((other != null) && (other.kind.objectId == 65) && (this.direction == other.direction)) {
        setDirection(rotateDirection(this.direction));
      }
    }
    other = this.game.findBlocker(search, ly, this);
    if ((other != null) && (other != this) && (other.active))
    {
      int dist = other.posX - tx;
      int d2 = other.posX - this.posX;
      if (dist < 0) {
        dist = -dist;
      }
      if (d2 < 0) {
        d2 = -d2;
      }
      dist >>= 8;
      d2 >>= 8;
      // When the occupant is more than a cell away but the target is within a cell of it, the
      // target is clamped to the adjacent cell. For example, with width 16, this at 80, other at
      // 100 and target 90, d2 = 20 and dist = 10, so the target becomes 84.
      if ((d2 > cellWidth) && (dist <= cellWidth))
      {
        if (this.posX < other.posX) {
          tx = other.posX - (cellWidth << 8);
        } else {
          tx = other.posX + (cellWidth << 8);
        }
      }
      if (this == this.game.player)
      {
        // The player blocked within a cell does not move this tick. It pushes the occupant only
        // when the occupant is kind 38, 43 or 56, sizeX 7, in its speed part, supported below,
        // without the −111 marker, and the cell beyond is floor whose occupant it does not collide
        // with.
        if ((collidesWith(other)) && (d2 <= cellWidth))
        {
          this.pending = 2;
          if (tx < this.posX) {
            search = search - (cellWidth << 8);
          } else {
            search += (cellWidth << 8);
          }
          int future = board.getTileAtPixel(search, ly);
          Piece next = this.game.findBlocker(search, ly, other);
          if ((future == 1) && (other.kind.sizeX == 7) && (other.state == other.kind.parts[other.kind.speed]) && (!other.isBlocked(0, 1)) && (other.effect.timer != -111) && ((next == null) || (!next.active) || (!other.collidesWith(next))) && ((other.kind.objectId == 38) || (other.kind.objectId == 43) || (other.kind.objectId == 56)))
          {
            this.pending = 5;
            this.game.shadowActor = other;
            // The pushed piece takes the player's facing and re-evaluates its rules immediately,
            // so it can leave in the same tick.
            other.setAnimation(other.kind.weight);
            other.direction = this.direction;
            other.evaluateRules();
          }
          return;
        }
      }
      else if ((collidesWith(other)) && (d2 <= cellWidth))
      {
        this.pending = 2;
        return;
      }
    }
    for (;;)
    {
      int cx = (lx >> 8) / cellWidth;
      // Integer division truncates toward zero, so a negative position is forced to column −1.
      if (lx < 0) {
        cx = -1;
      }
      wi = (lx >> 8) % cellWidth;
      tile = board.tileToPixel(lx, ly, step, 0);
      switch (tile)
      {
      case 2: 
      case 3: 
        // With a wall-type tile next, the piece stops at the centre of its cell once it reaches
        // the half nearest the wall. For example, with width 16 moving right, wi 9 ≥ 8 gives posX
        // = (cx × 16 + 8) << 8.
        if ((dx < 0) && (wi <= cellWidth / 2))
        {
          this.posX = (cx * cellWidth + cellWidth / 2 << 8);
          this.pending = 2;
          return;
        }
        if ((dx > 0) && (wi >= cellWidth / 2))
        {
          this.posX = (cx * cellWidth + cellWidth / 2 << 8);
          this.pending = 2;
          return;
        }
        break;
      }
      // A negative position skips the probing and jumps straight to the target.
      if (lx < 0) {
        lx = tx;
      }
      if (lx == tx)
      {
        this.posX = lx;
        this.posY = ly;
        return;
      }
      int c = (lx >> 8) / cellWidth;
      if (lx > tx)
      {
        lx = c * cellWidth << 8;
        if (lx < tx) {
          lx = tx;
        }
      }
      else if (lx < tx)
      {
        lx = (c + 1) * cellWidth << 8;
        if (lx > tx) {
          lx = tx;
        }
      }
      if ((term == 0) && (lx != tx)) {
        lx--;
      }
      term = term == 0 ? 1 : 0;
    }
  }
  
  /**
   * Vertical counterpart of slideX, with cell rows also measured by tileWidth. It checks the
   * cell-grid neighbour for collision rather than the position-based blocker. The player interacts
   * with a wall tile one cell beyond before stopping.
   */
  public void slideY(int ty, MapView board)
  {
    if (this.posY == ty) {
      return;
    }
    short cellWidth = this.game.game.tileSize.tileWidth;
    int lx = this.posX;
    int ly = this.posY;
    int dy = ty - this.posY;
    int step = 1;
    int hi = (ly >> 8) / cellWidth;
    int wi = (ly >> 8) % cellWidth;
    int term = 0;
    if (dy == 0) {
      return;
    }
    if (dy > 0) {
      term = wi == cellWidth - 1 ? 1 : 0;
    } else {
      term = wi != 0 ? 1 : 0;
    }
    if (ty < this.posY) {
      step = -1;
    } else {
      step = 1; }
    Piece other = getNeighbor(0, step);
    if ((other != null) && (other != this) && (other.active) && (collidesWith(other))) {
      // A colliding neighbour stops the piece at the centre of its row once it reaches the half
      // nearest that neighbour.
      if (((dy < 0) && (wi <= cellWidth >> 1)) || ((dy > 0) && (wi >= cellWidth >> 1)))
      {
        this.posY = (hi * cellWidth + (cellWidth >> 1) << 8);
        this.pending = 2;
        return;
      }
    }
    int wx = (lx >> 8) % cellWidth;
    for (;;)
    {
      int cy = (ly >> 8) / cellWidth;
      if (ly < 0) {
        cy = -1;
      }
      int wy = (ly >> 8) % cellWidth;
      int tile = board.tileToPixel(lx, ly, 0, step);
      switch (tile)
      {
      case 2: 
      case 3: 
        if ((dy < 0) && (wy <= cellWidth / 2))
        {
          if (this == this.game.player) {
            interact(lx, ly + (step * cellWidth << 8));
          }
          this.posY = (cy * cellWidth + cellWidth / 2 << 8);
          this.pending = 2;
          return;
        }
        if ((dy > 0) && (wy >= cellWidth / 2))
        {
          if (this == this.game.player) {
            interact(lx, ly + (step * cellWidth << 8));
          }
          this.posY = (cy * cellWidth + cellWidth / 2 << 8);
          this.pending = 2;
          return;
        }
        break;
      }
      if (ly < 0) {
        ly = ty;
      }
      if (ly == ty)
      {
        this.posY = ly;
        this.posX = lx;
        return;
      }
      int c = (ly >> 8) / cellWidth;
      if (ly > ty)
      {
        ly = c * cellWidth << 8;
        if (ly < ty) {
          ly = ty;
        }
      }
      else if (ly < ty)
      {
        ly = (c + 1) * cellWidth << 8;
        if (ly > ty) {
          ly = ty;
        }
      }
      if ((term == 0) && (ly != ty)) {
        ly--;
      }
      term = term == 0 ? 1 : 0;
    }
  }
  
  /**
   * Returns the opposite of 1 to 4; zero and any other value give 2.
   */
  public static int rotateDirection(int dir)
  {
    if (dir == 3) {
      return 4;
    }
    if (dir == 4) {
      return 3;
    }
    if (dir == 2) {
      return 1;
    }
    return 2;
  }
}
