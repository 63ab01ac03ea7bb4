package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public final class FadeTransition
{
    // parent game reference
    public PykeGame game;

    /**
     * Milliseconds left in the current fade phase, counted down from 400.
     */
    public int timer;

    /** fade state. 0=finished/idle, 1=fade out, 2=full black, 3=run pending action, 4=fade in */
    public int state;

    /** if true, run the reset action instead of a command */
    public boolean resetPending;

    /** pending command. -1 for none */
    public int pendingCommand;

    /** flag passed along with the pending command */
    public boolean pendingKeepState;

    public FadeTransition(PykeGame parent)
    {
        this.game = parent;
        this.state = 0;
        this.pendingCommand = -1;
        this.pendingKeepState = false;
    }

    public final void advance(int delta)
    {
        // fade out: shrink visible area
        if (this.state == 1)
        {
            // Any leftover delta is dropped; the timer is not reset here.
            if (delta >= this.timer)
                this.state = 2; // go to full black
            else
                this.timer -= delta;
        }

        // fade in: expand visible area
        if (this.state == 4)
        {
            if (delta >= this.timer)
                this.state = 0; // finished
            else
                this.timer -= delta;
        }

        // execute transition
        if (this.state == 3)
        {
            // A reset takes priority over a queued command.
            if (this.resetPending)
            {
                this.game.readSave();
                this.game.resetTimer();
                this.resetPending = false;
            }
            else if (this.pendingCommand != -1)
            {
                // use a loop to handle nested commands
                while (this.pendingCommand != -1)
                {
                    int cmd = this.pendingCommand;
                    // Cleared before the call so a command that queues another is run by the next
                    // loop pass instead of being lost.
                    this.pendingCommand = -1;

                    // run the command; it may queue another one
                    this.game.transition.changeState((short) cmd, this.pendingKeepState);
                }
                this.game.resetTimer();
            }
            this.state = 4; // fade in
            // The fade-in always starts at full length once the action has run.
            this.timer = 400;
        }
    }

    public final void render(Graphics graphics)
    {
        // fade out: draw shrinking rectangle overlay
        if (this.state == 1)
        {
            // Fraction 0 to 256 of the fade; shifting by 9 halves it, so at the end the insets
            // reach half the screen and close it fully.
            int alpha = (400 - this.timer << 8) / 400;
            graphics.setColor(0x000000);
            int screenW = this.game.gameWidth;
            int screenH = this.game.gameHeight;
            int insetX = alpha * screenW >> 9;
            int insetY = alpha * screenH >> 9;
            // top
            graphics.fillRect(0, 0, screenW, insetY);
            // bottom
            graphics.fillRect(0, screenH - insetY, screenW, insetY);
            // left
            graphics.fillRect(0, 0, insetX, screenH);
            // right
            graphics.fillRect(screenW - insetX, 0, insetX, screenH);
        }

        // fade in: draw expanding rectangle overlay
        if (this.state == 4)
        {
            // Same scale, counting down as the fade-in proceeds.
            int alpha = (this.timer << 8) / 400;
            graphics.setColor(0x000000);
            int screenW = this.game.gameWidth;
            int screenH = this.game.gameHeight;
            int insetX = alpha * screenW >> 9;
            int insetY = alpha * screenH >> 9;
            // top
            graphics.fillRect(0, 0, screenW, insetY);
            // bottom
            graphics.fillRect(0, screenH - insetY, screenW, insetY);
            // left
            graphics.fillRect(0, 0, insetX, screenH);
            // right
            graphics.fillRect(screenW - insetX, 0, insetX, screenH);
        }

        // full black: fill entire screen
        if (this.state == 2)
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, this.game.gameWidth, this.game.gameHeight);
            // Moves to state 3 only after the black frame has been drawn.
            this.state = 3; // ready for execution
        }
    }

    public final boolean isRunning()
    {
        if (this.state != 0)
            return true;
        else
            return false;
    }

    /**
     * True whenever the screen is not fully black, including during both fade phases.
     */
    public final boolean isClear()
    {
        if (this.state == 0 || this.state == 4 || this.state == 1)
            return true;
        else
            return false;
    }

    private void begin()
    {
        this.state = 1;
        this.timer = 400;
    }

    /**
     * Stores a command to run while the screen is black and starts the fade.
     *
     * @param command command index
     * @param keepState flag passed along with the command
     */
    public final void fadeToCommand(short command, boolean keepState)
    {
        this.resetPending = false;
        this.pendingCommand = command;
        this.pendingKeepState = keepState;
        this.begin();
    }

    public final void fadeOut()
    {
        // Command 1 with the keep flag set.
        this.fadeToCommand((short) 1, true);
    }

    public final void fadeAndReset()
    {
        this.resetPending = true;
        this.begin();
    }
}
