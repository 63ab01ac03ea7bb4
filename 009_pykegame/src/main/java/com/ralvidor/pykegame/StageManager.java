/*
 * Runs scripted events, each one a SpriteData acquired from game.menuPanel whose pixels bytes hold
 * a run of chunks. loadEvent starts an event only when none is running and the id's bit is set in
 * flags. processChunks then steps to the next chunk and hands its type to chunkDispatcher, and
 * advance keeps calling the dispatcher with the elapsed time for that chunk. finish releases the
 * event and unpauses levelView. Mirrored events toggle inverted with a 350 ms fadeTimer that
 * drawFade shows as black bars, and flags are saved and loaded as a versioned bit set.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

import javax.microedition.lcdui.Graphics;

public class StageManager {

   public PykeGame game;
   public SpriteData sprite;
   public byte[] flags;
   public int elapsed;
   public int stepIndex;
   public boolean busy;
   public boolean pendingRestart;
   public boolean inverted;
   public short fadeTimer;
   public OpDecoder chunkDispatcher = new OpDecoder();
   public BinaryStream buffer = new BinaryStream();
   public int dataOffset;
   public int chunkType;
   
   public EntityPair stateSlots = new EntityPair();

   public StageManager(PykeGame game) {
      this.game = game;
      chunkDispatcher.stream = buffer;
      this.flags = new byte[GameData.edgeMasks.length];
      for (int i = 0; i < flags.length; i++) {
         flags[i] = GameData.edgeMasks[i];
      }
   }

   public final void advance(int delta) {
      if(this.sprite != null) {
         this.elapsed += delta;
         chunkDispatcher.dispatchWithArg(chunkType, this, delta);
      }

      if(this.fadeTimer < delta) {
         this.fadeTimer = 0;
      } else {
         this.fadeTimer -= delta;
      }

   }

   public final void drawFade(Graphics g) {
      g.setColor(0);
      int barHeight;
      if(this.inverted) {
         // Each bar grows to at most a quarter of the screen height. With gameHeight 320 and
         // fadeTimer 175, the fraction is (175 << 8) / 350 = 128 of 256, times 80, giving 40
         // pixels. Inverted with fadeTimer 0 keeps the full 80-pixel bars; otherwise nothing is
         // drawn at 0.
         barHeight = (350 - this.fadeTimer << 8) / 350 * (this.game.gameHeight * 64 >> 8) >> 8;
         g.fillRect(0, 0, this.game.gameWidth, barHeight);
         g.fillRect(0, this.game.gameHeight - barHeight, this.game.gameWidth, barHeight);
      } else if(this.fadeTimer != 0) {
         barHeight = (this.fadeTimer << 8) / 350 * (this.game.gameHeight * 64 >> 8) >> 8;
         g.fillRect(0, 0, this.game.gameWidth, barHeight);
         g.fillRect(0, this.game.gameHeight - barHeight, this.game.gameWidth, barHeight);
      }

   }

   public final boolean hasEvent() {
      return this.sprite != null;
   }

   public final boolean loadEvent(short id) {
      if(this.sprite != null) {
         return false;
      } else if(!this.isFlagSet(id)) {
         return false;
      } else {
         try {
            this.sprite = (SpriteData)this.game.menuPanel.acquire(id);
         } catch (Error e) {
            // A failing acquire that throws an Error, such as OutOfMemoryError, leaves no event
            // and returns false.
            this.sprite = null;
            return false;
         }

         this.buffer.reset();
         this.stepIndex = -1;
         this.processChunks();
         if(this.sprite != null) {
            if(this.sprite.mirrored && !this.inverted) {
               this.inverted = true;
               this.fadeTimer = 350;
            } else if(!this.sprite.mirrored && this.inverted) {
               this.inverted = false;
               this.fadeTimer = 350;
            }
         }

         if(this.sprite != null) {
            // redraw once with the event hidden
            SpriteData current = this.sprite;
            this.sprite = null;
            this.game.releaseKeys();
            this.sprite = current;
         }

         return true;
      }
   }

   public final void processChunks() {
      if(this.busy) {
         // called from inside a chunk; the running loop picks the next one up
         this.pendingRestart = true;
      } else {
         this.pendingRestart = true;

         while(this.pendingRestart) {
            this.pendingRestart = false;
            // With no backing array the walk starts at offset 0; otherwise it jumps past the
            // current chunk. Each chunk is laid out as a 4-byte type, a 4-byte length and the
            // payload. Example: a chunk at offset 0 with length 12 puts the next chunk at 20.
            if(this.buffer.buffer == null) {
               this.buffer.setBuffer(this.sprite.pixels, 0, this.sprite.pixels.length);
               this.dataOffset = 0;
            } else {
               this.buffer.setPosition(this.dataOffset + 4);
               this.buffer.skip((int)this.buffer.readUnsignedInt());
               this.dataOffset = this.buffer.position;
            }

            ++this.stepIndex;
            this.elapsed = 0;
            // Running off the end of pixels finishes the event, which also releases it.
            if(this.buffer.position >= this.sprite.pixels.length) {
               this.finish();
            } else {
               this.busy = true;
               this.chunkType = (int)this.buffer.readUnsignedInt();
               this.buffer.skip(4);
               this.chunkDispatcher.dispatch(this.chunkType, this);
               this.busy = false;
            }
         }
      }

   }

   /**
    * Jumps to event id when its flag is set, clearing busy so that the processChunks inside
    * loadEvent runs instead of deferring. Otherwise the current event moves on to its next chunk.
    */
   public final void switchEvent(short id) {
      if(this.isFlagSet(id)) {
         this.sprite = null;
         this.busy = false;
         if(this.inverted) {
            this.inverted = false;
            this.fadeTimer = 350;
         }

         this.loadEvent(id);
      } else {
         this.processChunks();
      }

   }

   public final void checkFinished() {
      // Ends the event once stepIndex reaches sprite.height - 1, so sprite.height serves as the
      // step count.
      if(this.stepIndex == this.sprite.height - 1) {
         this.finish();
      }

   }

   public final void finish() {
      if(this.sprite.mirrored) {
         this.inverted = false;
         this.fadeTimer = 350;
      }

      this.game.menuPanel.release(this.sprite);
      this.sprite = null;
      this.buffer.reset();
      this.game.levelView.setPaused(false);
   }

   public final void reset() {
      for (int i = 0; i < flags.length; i++) {
         flags[i] = GameData.edgeMasks[i];
      }
      
      if(this.sprite != null) {
         this.game.menuPanel.release(this.sprite);
         this.sprite = null;
      }

      this.buffer.reset();
      this.inverted = false;
      this.fadeTimer = 0;
   }

   /**
    * Flags are written as shorts after version 1, matching what load reads back.
    */
   public final void save(BinaryStream target) {
      target.writeInt(1);

      for(int i = 0; i < GameData.edgeMasks.length; ++i) {
         target.writeShort((short)this.flags[i]);
      }

   }

   /**
    * Any version other than 1 restores the default flags; in either case a running event is
    * released and the fade cleared.
    */
   public final void load(BinaryStream source) {
      boolean useDefaults = false;
      int version = source.readInt();
      switch(version) {
      case 1:
         for(int i = 0; i < GameData.edgeMasks.length; ++i) {
            this.flags[i] = (byte)source.readShort();
         }
         break;
      default:
          useDefaults = true;
      }

      if(useDefaults) {
         for (int i = 0; i < flags.length; i++) {
            flags[i] = GameData.edgeMasks[i];
         }
     }

      if(this.sprite != null) {
         this.game.menuPanel.release(this.sprite);
         this.sprite = null;
      }

      this.buffer.reset();
      this.inverted = false;
      this.fadeTimer = 0;
   }

   public final boolean isFlagSet(int id) {
      return PykeGame.isBitSet(this.flags, id);
   }

   public final void setFlag(int id, boolean value) {
      PykeGame.setBit(this.flags, id, value);
   }

}
