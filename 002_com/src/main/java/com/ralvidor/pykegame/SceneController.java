package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Graphics;

/**
 * SceneController runs scene scripts command by command and draws the
 * letterbox bars shown during a scene.
 */
public final class SceneController
{
    // parent game reference
    public PykeGame game;

    /**
     * DataBlock handle
     */
    public DataBlock scene;

    /**
     * Reader for the DataBlock stream
     */
    public BinaryStream reader;
    /**
     * Start of the current command in the scene data; each command is a 4-byte id, a 4-byte length
     * and then that many bytes.
     */
    public int readOffset;

    /**
     * Command execution
     */
    public ScriptCommandRunner commandRunner;

    /**
     * Ticks since the current command started
     */
    public int sceneTicks;

    public int sceneStep;

    /**
     * Command id
     */
    public int commandId;

    /**
     * Prevents re-entrant command runs
     */
    public boolean updating;
    /**
     * Set when runCommands is called during a command, so the outer loop advances once more
     * instead of recursing.
     */
    public boolean repeatUpdate;

    /**
     * Whether the letterbox bars are shown, and the timer of their fade
     */
    public boolean isNight;
    public short fadeTimer;

    /**
     * TextBubble instance for dialog display
     */
    public TextBubble activeSprite;

    public SceneController(PykeGame game)
    {
        // store reference to parent game
        this.game = game;

        this.commandRunner = new ScriptCommandRunner();
        this.reader = new BinaryStream();
        this.commandRunner.reader = this.reader;
    }

    /**
     * Updates each frame. Advances the current command and the bar fade.
     *
     * @param delta frame delta time/timer
     */
    public final void tick(int delta)
    {
        if (this.scene != null)
        {
            this.sceneTicks += delta;
            commandRunner.runDeferred(this.commandId, this, delta);
        }

        // Clamps at zero so the bar fade never goes negative.
        if (this.fadeTimer < delta)
        {
            this.fadeTimer = 0;
        }
        else
        {
            this.fadeTimer -= delta;
        }
    }

    /**
     * Draws the top and bottom letterbox bars.
     *
     * @param g screen graphics
     */
    public final void render(Graphics g)
    {
        g.setColor(0x000000);

        if (this.isNight)
        {
            // bars growing in
            int alpha = (350 - this.fadeTimer << 8) / 350;
            // Bars reach at most a quarter of the screen height each (64/256), scaled by the 0 to
            // 256 fade fraction.
            int fadeHeight = alpha * (this.game.gameHeight * 64 >> 8) >> 8;

            g.fillRect(0, 0, this.game.gameWidth, fadeHeight);
            g.fillRect(0, this.game.gameHeight - fadeHeight, this.game.gameWidth, fadeHeight);
        }
        else if (this.fadeTimer != 0)
        {
            // bars shrinking away
            int alpha = (this.fadeTimer << 8) / 350;
            int fadeHeight = alpha * (this.game.gameHeight * 64 >> 8) >> 8;

            g.fillRect(0, 0, this.game.gameWidth, fadeHeight);
            g.fillRect(0, this.game.gameHeight - fadeHeight, this.game.gameWidth, fadeHeight);
        }
    }

    /**
     * Check if a scene is currently loaded.
     *
     * @return true if a scene is loaded, false otherwise
     */
    public final boolean isSceneLoaded()
    {
        if (this.scene != null)
            return true;
        else
            return false;
    }

    /**
     * Loads a scene by its ID and starts running it, unless a scene is already running.
     *
     * @param sceneId unique ID of the data to load
     * @return true if scene loaded successfully, false otherwise
     */
    public final boolean loadScene(short sceneId)
    {
        if (this.scene == null)
        {
            try
            {
                // Only an Error is caught; other throwables still propagate.
                this.scene = (DataBlock)game.resourceCache.get(sceneId);
            }
            // a failed load leaves no scene
            catch (Error e)
            {
                this.scene = null;
                return false;
            }

            this.game.transition.setScriptActive(true);

            this.reader.reset();
            this.sceneStep = -1;

            // Runs the first command straight away, which may end the scene, so scene is checked
            // again below.
            this.runCommands();
            if (this.scene != null)
            {
                // start the bar fade when the mode changes
                if (this.scene.compressed && !this.isNight)
                {
                    this.isNight = true;
                    this.fadeTimer = 350;
                }
                else if (!this.scene.compressed && this.isNight)
                {
                    this.isNight = false;
                    this.fadeTimer = 350;
                }
            }

            if (this.scene != null)
            {
                // detach the scene while the keys are released
                DataBlock tempBlock = this.scene;
                this.scene = null;

                game.releaseKeys();

                this.scene = tempBlock;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void runCommands()
    {
        if (this.updating)
        {
            this.repeatUpdate = true;
        }
        else
        {
            this.repeatUpdate = true;
            while (this.repeatUpdate)
            {
                this.repeatUpdate = false;

                // A null buffer means the reader was reset, so the scene starts at offset 0;
                // otherwise the reader jumps past the previous command using its length field at
                // offset+4.
                if (this.reader.buffer == null)
                {
                    this.reader.setBuffer(this.scene.data, 0, this.scene.data.length);
                    this.readOffset = 0;
                }
                else
                {
                    this.reader.setPosition(this.readOffset + 4);
                    this.reader.skip((int)this.reader.readUnsignedInt());
                    this.readOffset = this.reader.position;
                }

                this.sceneStep++;
                this.sceneTicks = 0;

                // Running past the end of the data ends the scene.
                if (this.reader.position >= this.scene.data.length)
                {
                    this.unloadScene();
                }
                else
                {
                    this.updating = true;
                    this.commandId = (int)this.reader.readUnsignedInt();
                    this.reader.skip(4);
                    this.commandRunner.runCommand(this.commandId, this);
                    this.updating = false;
                }
            }
        }
    }

    public final void onStepEnd()
    {
        // sceneStep counts from 0, so count - 1 is the last command.
        if (this.sceneStep == this.scene.count - 1)
        {
            this.unloadScene();
        }
    }

    /**
     * Ends the running scene and releases its data.
     */
    public final void unloadScene()
    {
        // Bars fade out only for compressed scenes, matching when loadScene showed them.
        if (this.scene.compressed)
        {
            // start hiding the bars
            this.isNight = false;
            this.fadeTimer = 350;
        }

        this.game.resourceCache.release(this.scene);
        this.scene = null;

        this.reader.reset();
        this.game.transition.setScriptActive(false);
    }

    /**
     * Stops the current scene from running and unloads its data.
     */
    public final void stopScene()
    {
        if (this.scene != null)
        {
            this.game.resourceCache.release(this.scene);
            this.scene = null;
        }

        // Unlike unloadScene, bars are removed at once with no fade and script mode is left
        // unchanged.
        this.reader.reset();
        this.isNight = false;
        this.fadeTimer = 0;
    }

    /**
     * Clears the scene controller state and the reader.
     */
    public final void clearScene()
    {
        if (this.scene != null)
        {
            this.game.resourceCache.release(this.scene);
            this.scene = null;
        }

        this.reader.reset();
        this.isNight = false;
        this.fadeTimer = 0;
    }
}
