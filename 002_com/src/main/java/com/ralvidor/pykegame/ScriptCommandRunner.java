package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * Runs the individual commands of a scene script.
 */
public final class ScriptCommandRunner
{
	/**
	 * The reader for the DataBlock stream provided by the SceneController
	 */
	BinaryStream reader;

    /**
     * Text number passed to the active bubble
     */
    short spriteId;

    /**
     * Horizontal value read for the bubble
     */
    short posX;

    /**
     * Vertical value read for the bubble
     */
    short posY;

    /**
     * Text direction
     */
    byte facing;

    short duration;

    short waitFrames;

    /**
     * If set, the scene ends after this command
     */
    boolean loops;

    /**
     * Run command. Called when the command starts.
     *
     * @param commandId command id/index
     * @param parent the parent SceneController
     */
    public final void runCommand(int commandId, SceneController parent)
    {
        // Each id pairs a start handler here with an update handler in runDeferred.
        switch (commandId)
        {
            case 20:
                this.waitTicks(parent);
                return;
            case 9:
                this.setAnimation(parent);
                return;
            case 10:
                this.spawnSprite(parent);
                return;
            case 8:
                pauseAll(parent);
                return;
            default:
                return;
        }
    }

    /**
     * Run update command. Called every tick while the command is current.
     *
     * @param commandId command id
     * @param parent parent context
     * @param delta frame delta time
     */
    public final void runDeferred(int commandId, SceneController parent, int delta)
    {
        switch (commandId)
        {
            case 20:
                endScript(parent);
                return;
            case 9:
                checkSpriteDone(parent);
                return;
            case 10:
                finishSprite(parent);
                return;
            case 8:
                resumeAll(parent);
                return;
            default:
                return;
        }
    }

    private static void pauseAll(SceneController parent)
    {
        // Dismisses the active bubble when the command starts; resumeAll then waits for it to
        // close.
        BubbleManager.dismiss(parent.activeSprite);
    }

    private static void resumeAll(SceneController parent)
    {
        // The scene advances only once the bubble can take input again.
        if (TextBubble.isInteractive())
        {
            parent.activeSprite.hide();
            parent.runCommands();
        }
    }

    private void setAnimation(SceneController parent)
    {
        // Reads the text number, then skips a 16-bit field so the stream stays aligned.
        this.spriteId = (short) this.reader.readUnsignedShort();
        this.reader.readUnsignedShort();
        parent.activeSprite.setTextNumber(this.spriteId);
    }

    private static void checkSpriteDone(SceneController parent)
    {
        if (parent.activeSprite.isChoiceReady())
        {
            parent.runCommands();
        }
    }

    private void spawnSprite(SceneController parent)
    {
        // Y is read before X in the stream.
        this.posY = (short) this.reader.readUnsignedShort();
        this.posX = (short) this.reader.readUnsignedShort();
        this.facing = (byte) this.reader.readUnsignedByte();
        // Widened from an unsigned byte to short, so it stays between 0 and 255.
        this.duration = this.reader.readUnsignedByte();
        this.reader.readUnsignedShort();
        parent.activeSprite = parent.game.spriteFactory.createBubble((short) 8, (short)
                (parent.game.gameWidth - 16), this.duration, this.facing, (short) 8, this.posY,
                this.posX, (short) -1, (short) -1, false, true, false);
    }

    private static void finishSprite(SceneController parent)
    {
        if (parent.activeSprite.isShown())
        {
            parent.runCommands();
        }
    }

    private void waitTicks(SceneController parent)
    {
        this.waitFrames = this.reader.readShort();
        this.loops = this.reader.readUnsignedByte() != 0;
        this.reader.readUnsignedByte();
        // Loads the next scene by number before deciding how this one ends.
        parent.game.sceneLoader.load(this.waitFrames, true);

        // If set, the scene ends at once; otherwise it ends only when this was its final step.
        if (this.loops)
        {
            parent.unloadScene();
         }
        else
        {
            parent.onStepEnd();
        }
    }

    private static void endScript(SceneController parent)
    {
        parent.runCommands();
    }
}
