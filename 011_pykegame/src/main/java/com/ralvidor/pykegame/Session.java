/*
 * Plays a cue-based movie (CueSet) loaded from game.spriteGroupB. start loads it, pauses menuPanel
 * and runs the first cue. advance then passes each tick to the EventHandler, whose cue handlers
 * call run to step to the next cue or finish to release the movie. run walks the movie data cue by
 * cue through one reader shared with the handler. Black bars at the top and bottom slide in over
 * 350 time units when a looping movie starts, and slide out when it finishes.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;
import com.ralvidor.ui.Graphics;

public final class Session {

    public PykeGame game;
    public Sprite sprite;
    public int dataPos;
    public CueSet movie;
    public boolean busy;
    public boolean again;
    public int frame;
    public int repeatCount;
    public EventHandler commands;
    public DataReader reader;
    public int opcode;
    public boolean flipped;
    public short fadeTimer;

    public Session(PykeGame game) {
        commands = new EventHandler();
        reader = new DataReader();
        this.game = game;
        commands.reader = reader;
    }

    /**
     * frame accumulates ticks within the current cue. fadeTimer counts down and saturates at 0.
     */
    public final void advance(int tick) {
        if (movie != null) {
            frame += tick;
            commands.update(opcode, this, tick);
        }
        if (fadeTimer < tick)
            fadeTimer = 0;
        else
            fadeTimer -= tick;
    }

    public final void render(Graphics g) {
        g.setColor(0);
        if (flipped) {
            // frac rises from 0 to 256 as fadeTimer falls from 350 to 0. Each bar reaches a
            // quarter of the height. With scaledHeight 320 and fadeTimer 175: frac=128,
            // 320*64>>8=80, so each bar is 128*80>>8=40.
            int frac = ((350 - fadeTimer) << 8) / 350;
            int boxH = (frac * (game.scaledHeight * 64 >> 8)) >> 8;
            g.fillRect(0, 0, game.scaledWidth, boxH);
            g.fillRect(0, game.scaledHeight - boxH, game.scaledWidth, boxH);
        } else if (fadeTimer != 0) {
            // Here frac falls with fadeTimer, so the bars shrink back to nothing.
            int frac = (fadeTimer << 8) / 350;
            int boxH = (frac * (game.scaledHeight * 64 >> 8)) >> 8;
            g.fillRect(0, 0, game.scaledWidth, boxH);
            g.fillRect(0, game.scaledHeight - boxH, game.scaledWidth, boxH);
        }
    }

    public final boolean isActive() {
        return movie != null;
    }

    /**
     * Returns false if a movie is already playing or loading throws an Error. Otherwise it returns
     * true, even when the first cue has already finished the movie.
     */
    public final boolean start(short slot) {
        if (movie != null)
            return false;
        try {
            movie = (CueSet) game.spriteGroupB.load(slot);
        } catch (Error e) {
            movie = null;
            return false;
        }
        game.menuPanel.setPaused(true);
        reader.reset();
        // Starting at -1 makes run's increment give 0 for the first cue.
        repeatCount = -1;
        run();
        if (movie != null) {
            if (movie.looping && !flipped) {
                flipped = true;
                fadeTimer = 350;
            } else if (!movie.looping && flipped) {
                flipped = false;
                fadeTimer = 350;
            }
        }
        // movie is cleared while releaseKeys runs, so isActive() reports false during that call,
        // and is then restored.
        if (movie != null) {
            CueSet ref = movie;
            movie = null;
            game.releaseKeys();
            movie = ref;
        }
        return true;
    }

    /**
     * A handler that calls run while execute is in progress only sets again. The loop below then
     * takes the next step after execute returns, instead of recursing.
     */
    public final void run() {
        if (busy) {
            again = true;
            return;
        }
        again = true;
        while (again) {
            again = false;
            if (reader.data == null) {
                reader.setData(movie.data, 0, movie.data.length);
                dataPos = 0;
            } else {
                // The length read at dataPos + 4 gives the bytes to skip to reach the start of the
                // next cue.
                reader.seek(dataPos + 4);
                reader.skip((int) reader.readWord());
                dataPos = reader.position;
            }
            repeatCount++;
            frame = 0;
            // Past the end of the data the movie finishes. again is still false, so the loop
            // exits.
            if (reader.position >= movie.data.length) {
                finish();
                continue;
            }
            busy = true;
            opcode = (int) reader.readWord();
            reader.skip(4);
            commands.execute(opcode, this);
            busy = false;
        }
    }

    /**
     * Finishes only on the last cue (index cueCount - 1); otherwise playback continues when update
     * calls run.
     */
    public final void onLastFrame() {
        if (repeatCount == movie.cueCount - 1)
            finish();
    }

    public final void finish() {
        // Finishing a looping movie starts the 350-unit bar slide-out. Resetting the reader makes
        // the next start begin at offset 0.
        if (movie.looping) {
            flipped = false;
            fadeTimer = 350;
        }
        game.spriteGroupB.release(movie);
        movie = null;
        reader.reset();
        game.menuPanel.setPaused(false);
    }

    /**
     * Stops without any fade and without unpausing menuPanel, unlike finish.
     */
    public final void halt() {
        if (movie != null) {
            game.spriteGroupB.release(movie);
            movie = null;
        }
        reader.reset();
        flipped = false;
        fadeTimer = 0;
    }

    public final void clearState() {
        if (movie != null) {
            game.spriteGroupB.release(movie);
            movie = null;
        }
        reader.reset();
        flipped = false;
        fadeTimer = 0;
    }
}
