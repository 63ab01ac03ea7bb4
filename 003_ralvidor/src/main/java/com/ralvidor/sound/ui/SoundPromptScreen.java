/*
 * Shows a two-choice sound prompt built from a six-frame image strip and records the choice.
 * dispatch handles the init (4), paint (1), tick (3), shown-again (6) and key (9) events. Ticks
 * animate the left cell until a confirm key sets the static state to 1, turns sound on or off
 * through SoundManager and stops the ticks. state and the game reference are static, so every
 * instance shares them, and getState reports the result.
 */
package com.ralvidor.sound.ui;

import com.ralvidor.sound.SoundManager;
import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.graphics.Surface;
import com.ralvidor.engine.BaseGameMidlet;

public final class SoundPromptScreen
{

    /**
     * Animation frame for the left cell; it starts at 2 and then cycles through 1..4.
     */
    private byte frame;
    private SpriteImage image;
    /**
     * 1 highlights the left cell and 0 the right; -1 draws no highlight and blocks confirmation.
     */
    private int choice;
    private static BaseGameMidlet game;
    private static byte state = 0;
    private long startTime;
    private int canvasWidth;
    private int canvasHeight;

    public SoundPromptScreen(BaseGameMidlet midlet)
    {
        frame = 2;
        choice = 0;
        canvasWidth = 0;
        canvasHeight = 0;
        game = midlet;
    }

    public final boolean dispatch(int eventType, int param, Object data)
    {
        switch(eventType)
        {
        case 4:
            startTime = System.currentTimeMillis();
            game.setTickInterval(50L);
            image = SpriteImage.load("/ms_sound_prompt.png");
            return true;

        case 1:
            Surface surface = (Surface)data;
            
            // enabledFlag follows handleResize's result; while it is true, this screen draws
            // nothing and refuses key events.
            if(BaseGameMidlet.getInstance().handleResize(surface))
            {
                if(!BaseGameMidlet.enabledFlag)
                    BaseGameMidlet.enabledFlag = true;
            } else
            {
                if(BaseGameMidlet.enabledFlag)
                    BaseGameMidlet.enabledFlag = false;
                // the prompt image holds six frames side by side
                int cellWidth = image.getWidth() / 6;
                int cellHeight = image.getHeight();
                canvasWidth = surface.getClipWidth();
                canvasHeight = surface.getClipHeight();
                canvasWidth = BaseGameMidlet.getInstance().getViewWidth();
                canvasHeight = BaseGameMidlet.getInstance().getViewHeight();
                // Falls back to the game size while the view size is still zero.
                if(canvasWidth == 0 || canvasHeight == 0)
                {
                    canvasWidth = game.getWidth();
                    canvasHeight = game.getHeight();
                }
                // Each cell is centred in its half of the canvas: a canvas of 240 with a cell of
                // 40 gives leftX 40 and rightX 160.
                int leftX = (canvasWidth >> 2) - (cellWidth >> 1);
                int leftY = (canvasHeight >> 1) - (cellHeight >> 1);
                int rightX = leftX + (canvasWidth >> 1);
                int rightY = leftY;
                surface.setClip(0, 0, canvasWidth, canvasHeight);
                surface.setColor(0);
                surface.fillRect(0, 0, canvasWidth, canvasHeight);
                // The left cell shows the animated frame and the right cell always frame 0; frame
                // 5 is laid over the chosen cell.
                image.drawRegion2(surface, leftX, leftY, cellWidth, cellHeight, cellWidth * frame, 0);
                image.drawRegion2(surface, rightX, rightY, cellWidth, cellHeight, 0, 0);
                if(choice != -1)
                    image.drawRegion2(surface, choice != 1 ? rightX : leftX, choice != 1 ? rightY : leftY, cellWidth, cellHeight, cellWidth * 5, 0);
            }
            return true;

        case 3:
            return tick();

        case 6:
            startTime = System.currentTimeMillis();
            return true;

        case 9:
            int action = game.mapKeyToAction(param);
            if(BaseGameMidlet.enabledFlag)
                return false;
            switch(action)
            {
            default:
                break;

            // Confirm: sound is turned on only when the left cell is chosen, and tick then runs
            // the state-1 branch at once to stop ticks and release the image.
            case 8:
                if(choice != -1)
                {
                    state = 1;
                    SoundManager.setSoundEnabled(choice == 1);
                    tick();
                }
                return true;

            case 5:
                choice = 0;
                return true;

            case 2:
                choice = 1;
                return true;

            case 29:
                // Posts event 7 and still returns false.
                BaseGameMidlet.postEvent(7, 0, 0, null, 15);
                break;
            }
            return false;
        }
        return false;
    }

    public static final int getState()
    {
        return state;
    }

    /**
     * Returns true in both known states and false otherwise.
     */
    private final boolean tick()
    {
        switch(state)
        {
        case 0:
            game.requestRedraw();
            long now = System.currentTimeMillis();
            // The frame moves on at most once per tick, even when more than 250 ms have passed. 4
            // wraps to 1, so frames 0 and 5 never take part in the animation.
            if(now - startTime >= 250L)
            {
                startTime = now;
                frame++;
                if(frame > 4)
                    frame = 1;
            }
            return true;

        case 1:
            game.setTickInterval(0L);
            image = null;
            return true;
        }
        return false;
    }
}
