/*
 * Runs one script at a time, chosen by ids whose flags are set in states, and draws letterbox bars
 * that slide in or out when a script starts or ends. open checks the flag, loads the script and
 * calls pump. pump walks the script data block by block and hands each block to stateMachine.
 * While a script is active, advance passes elapsed time to stateMachine. stateMachine receives
 * this controller in each call, so pump uses loading and pending to handle calls made from inside
 * it. write and read save and restore the flags.
 */
package com.ralvidor.pykegame;

public final class GameController {
   public PykeGame game;
   public Script current;
   /**
    * One flag byte per entry of LevelTable.defaultFlags, read and changed through hasFlag and
    * setFlag.
    */
   public byte[] states;
   public int scrollPos;
   /**
    * Index of the block pump last started, counted from 0.
    */
   public int loadCount;
   /**
    * Set while stateMachine.run executes, so a nested pump call only sets pending and the outer
    * loop starts the next block.
    */
   public boolean loading;
   public boolean pending;
   /**
    * Whether the bars are meant to be shown; shake animates the change towards this state.
    */
   public boolean flipped;
   /**
    * Countdown from 350 for the bar animation, lowered by advance.
    */
   public short shake;
   public ScriptInterpreter stateMachine = new ScriptInterpreter();
   public com.ralvidor.DataStream stream = new com.ralvidor.DataStream();
   public int streamPos;
   public int streamSize;
   public SceneRef cache = new SceneRef();

   public GameController(PykeGame game) {
   	this.game = game;
   	this.stateMachine.stream = this.stream;
   	this.states = new byte[LevelTable.defaultFlags.length];
   	for(int i = 0; i < this.states.length; ++i) {
   		this.states[i] = LevelTable.defaultFlags[i];
   	}
   }

   public final void advance(int delta) {
   	if(this.current != null) {
   		this.scrollPos += delta;
   		this.stateMachine.update(this.streamSize, this, delta);
   	}
   	// Clamps instead of subtracting so shake never goes below 0, e.g. shake 20 with delta 33 gives
   	// 0.
   	if(this.shake < delta) {
   		this.shake = 0;
   	} else {
   		this.shake -= delta;
   	}
   }

   public final void render(com.ralvidor.ui.Graphics canvas) {
   	canvas.setColor(0);
   	if(this.flipped) {
   		int offset;
   		// The band is the finished share of the animation on a 0..256 scale, times a quarter of
   		// the height: with height 320 and shake 175, (175 << 8) / 350 is 128, and 128 * 80 >> 8
   		// gives 40-pixel bars.
   		int band = (offset = (350 - this.shake << 8) / 350)*(this.game.height * 64 >> 8) >> 8;
   		canvas.fillRect(0, 0, this.game.width, band);
   		canvas.fillRect(0, this.game.height - band, this.game.width, band);
   	} else if(this.shake != 0) {
   		int offset;
   		int band = (offset = (this.shake << 8) / 350)*(this.game.height * 64 >> 8) >> 8;
   		canvas.fillRect(0, 0, this.game.width, band);
   		canvas.fillRect(0, this.game.height - band, this.game.width, band);
   	}

   }

   public final boolean hasCurrent() {
   	return this.current != null;
   }

   public final boolean open(short id) {
   	if(this.current != null) {
   		return false;
   	} else if(!this.hasFlag(id)) {
   		return false;
   	} else {
   		try {
   			// A load failure thrown as an Error leaves no script and reports false.
   			this.current = (Script)this.game.scripts.load(id);
   		} catch (Error e) {
   			this.current = null;
   			return false;
   		}
   		this.stream.reset();
   		// Set to -1 so the increment in pump makes the first block index 0.
   		this.loadCount = -1;
   		this.pump();
   		// pump may already have closed the script if its data was empty, so check before starting
   		// a bar change.
   		if(this.current != null) {
   			if(this.current.letterbox && !this.flipped) {
   				this.flipped = true;
   				this.shake = 350;
   			} else if(!this.current.letterbox && this.flipped) {
   				this.flipped = false;
   				this.shake = 350;
   			}
   		}
   		if(this.current != null) {
   			// current is cleared during onSceneChange, so hasCurrent reports false inside that
   			// callback, and is restored afterwards.
   			Script cur=this.current;
   			this.current = null;
   			game.onSceneChange();
   			this.current = cur;
   		}
   		// True whenever the load succeeded, even if the script already ended inside pump.
   		return true;
   	}
   }

   public final void pump() {
   	if(this.loading) {
   		this.pending = true;
   	} else {
   		this.pending = true;
   		// Each pass starts one block; a pump call made from inside run sets pending again, which
   		// adds another pass.
   		while(this.pending) {
   			this.pending = false;
   			if(this.stream.buffer == null) {
   				this.stream.setData(this.current.data, 0, this.current.data.length);
   				this.streamPos = 0;
   			} else {
   				// Each block is a 4-byte type, a 4-byte length, then the body; skip past the
   				// previous block's body.
   				this.stream.seek(this.streamPos + 4);
   				this.stream.skip((int)this.stream.peekUnsignedInt());
   				this.streamPos = this.stream.position;
   			}
   			++this.loadCount;
   			this.scrollPos = 0;
   			// Reaching the end of the data ends the script.
   			if(this.stream.position >= this.current.data.length) {
   				this.closeCurrent();
   			} else {
   				this.loading = true;
   				// The 4-byte value at the block start goes to stateMachine, both here and in later
   				// advance calls.
   				this.streamSize = (int)this.stream.peekUnsignedInt();
   				this.stream.skip(4);
   				this.stateMachine.run(this.streamSize, this);
   				this.loading = false;
   			}
   		}
   	}
   }

   public final void switchTo(short id) {
   	// current is cleared so that open's busy check passes, and any bars that are showing start
   	// closing.
   	if(this.hasFlag(id)) {
   		this.current = null;
   		this.loading = false;
   		if(this.flipped) {
   			this.flipped = false;
   			this.shake = 350;
   		}
   		this.open(id);
   	} else {
   		// If the id's flag is clear, the current script moves on to its next block instead.
   		this.pump();
   	}
   }

   public final void checkFinished() {
   	// loadCount counts from 0, so with commandCount 3 the script closes once loadCount reaches 2.
   	if(this.loadCount == this.current.commandCount - 1) {
   		this.closeCurrent();
   	}
   }

   public final void closeCurrent() {
   	// A letterbox script leaves the bars showing, so closing it starts the closing animation.
   	if(this.current.letterbox) {
   		this.flipped = false;
   		this.shake = 350;
   	}
   	this.game.scripts.release(this.current);
   	this.current = null;
   	this.stream.reset();
   	this.game.controls.setLocked(false);
   }

   /**
    * Restores the default flags and drops any script, with no bar animation because shake becomes
    * 0.
    */
   public final void reset() {
   	for(int i = 0; i < states.length; ++i) {
   		states[i] = LevelTable.defaultFlags[i];
   	}
   	if(current != null) {
   		game.scripts.release(current);
   		current = null;
   	}
   	stream.reset();
   	flipped = false;
   	shake = 0;
   }

   /**
    * Version 1 writes each flag as a short, and read takes one short per flag after the version.
    */
   public final void write(com.ralvidor.DataStream out) {
   	out.writeInt(1);
   	for(int i = 0; i < LevelTable.defaultFlags.length; ++i) {
   		out.writeShort((short)this.states[i]);
   	}
   }

   public final void read(com.ralvidor.DataStream in) {
   	boolean useDefaults = false;
   	// Only version 1 is read; any other version restores the default flags.
   	switch(in.readInt()) {
   	case 1:
   		for(int i = 0; i < LevelTable.defaultFlags.length; ++i) {
   			this.states[i] = (byte)in.readShort();
   		}
   		break;
   	default:
   		useDefaults = true;
   	}

   	if(useDefaults) {
   		for(int i = 0; i < this.states.length; ++i) {
   			this.states[i] = LevelTable.defaultFlags[i];
   		}
   	}

   	// Loading saved data also ends any running script and removes the bars at once.
   	if(this.current != null) {
   		this.game.scripts.release(this.current);
   		this.current = null;
   	}

   	this.stream.reset();
   	this.flipped = false;
   	this.shake = 0;
   }

   private boolean hasFlag(int id) {
   	return PykeGame.isFlagSet(this.states, id);
   }

   public final void setFlag(int id, boolean value) {
   	PykeGame.setFlag(this.states, id, value);
   }
}
