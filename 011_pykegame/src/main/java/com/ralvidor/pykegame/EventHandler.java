/*
 * Runs the cues of a Session's movie. execute is called once when a cue begins and reads that
 * cue's operands from the reader shared with the Session. update is called every tick with the
 * same opcode and calls ctx.run() to step to the next cue once its wait condition holds. Only
 * opcodes 8, 9, 10 and 20 do anything; any other opcode is ignored by both methods. Operand reads
 * must match the cue layout exactly, or every later cue is misread.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public final class EventHandler {

    short index;
    short count;
    short target;
    byte mode;
    short param;
    short sound;
    boolean repeat;
    DataReader reader;

    /**
     * When this is called, the reader sits just past the cue header, because Session.run skips 4
     * bytes after the opcode.
     */
    public final void execute(int opcode, Session ctx) {
        switch (opcode) {
            case 8:
                clearSprite(ctx);
                break;
            case 9:
                setField(ctx);
                break;
            case 10:
                spawnSprite(ctx);
                break;
            case 20:
                startMusic(ctx);
                break;
        }
    }

    public final void update(int opcode, Session ctx, int tick) {
        switch (opcode) {
            case 8:
                stopAndFinish(ctx);
                break;
            case 9:
                checkFinish(ctx);
                break;
            case 10:
                checkEnd(ctx);
                break;
            case 20:
                skip(ctx);
                break;
        }
    }

    private static void clearSprite(Session ctx) {
        SpriteManager.markActive(ctx.sprite);
    }

    private static void stopAndFinish(Session ctx) {
        // Finishing depends on the static Sprite.isDone(), not on ctx.sprite itself; the sprite is
        // released before moving on.
        if (Sprite.isDone()) {
            ctx.sprite.release();
            ctx.run();
        }
    }

    private void setField(Session ctx) {
        index = (short) reader.readInt();
        // The second int is read and dropped only to keep the reader aligned.
        reader.readInt();
        ctx.sprite.setFrame(index);
    }

    private static void checkFinish(Session ctx) {
        if (ctx.sprite.isFinished())
            ctx.run();
    }

    private void spawnSprite(Session ctx) {
        target = (short) reader.readInt();
        count = (short) reader.readInt();
        mode = (byte) reader.readUnsignedByte();
        param = reader.readUnsignedByte();
        reader.readInt();
        int hudW = ctx.game.scaledWidth;
        // The new sprite is placed 16 units in from the right edge of scaledWidth. The spawned
        // sprite replaces ctx.sprite, and opcode 10's update then waits on it.
        int x = (hudW - 16);
        ctx.sprite = ctx.game.hud.spawn((short) 8, (short) x, param, mode, (short) 8, target, count, (short) -1, (short) -1, false, true, false);
    }

    private static void checkEnd(Session ctx) {
        if (ctx.sprite.isAtEnd())
            ctx.run();
    }

    /**
     * The level id is read as a short and a flag byte follows. With the flag set, the movie
     * finishes at once. Otherwise it finishes only if this is its last cue.
     */
    private void startMusic(Session ctx) {
        sound = reader.readShort();
        repeat = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        ctx.game.board.loadLevel(sound, true);
        if (repeat)
            ctx.finish();
        else
            ctx.onLastFrame();
    }

    private static void skip(Session ctx) {
        ctx.run();
    }
}
