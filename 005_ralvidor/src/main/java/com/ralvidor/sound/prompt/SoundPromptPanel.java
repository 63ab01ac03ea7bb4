package com.ralvidor.sound.prompt;

import com.ralvidor.engine.GameEngine;
import com.ralvidor.sound.SoundPlayer;
import com.ralvidor.ui.GraphicsContext;
import com.ralvidor.ui.PngImage;

/**
 * Prompt that lets the player switch sound on (left side) or off (right side).
 */
public final class SoundPromptPanel {
    private final static byte PROMPT_STATE_READY = 0;

    private final static byte PROMPT_STATE_CLOSING = 1;

    private static byte promptState;

    private byte frame = 2;

    private long frameTime;

    private PngImage promptImage;

    // 1 = left ('on') side selected, 0 = right ('off') side, -1 = none
    private int side = 0;

    private int canvasWidth = 0;

    private int canvasHeight = 0;

    private static GameEngine game;

    private long lastSwitchTime = -1;

    public SoundPromptPanel(GameEngine __instance) {
        game = __instance;
        side = -1;
    }

    public final boolean handleEvent(int aParam1, int aParam2, int aParam3, Object aParam4) {
        switch (aParam1) {
            case 1: {
                GraphicsContext g = (GraphicsContext) aParam4;

                if (GameEngine.getInstance().paintOverlay(g))
                    return true;

                // The prompt image is a strip of six equal frames: 0 is the 'off' image, 1 to 4
                // animate 'on', 5 is the selection overlay.
                int w = promptImage.getWidth() / 6;
                int h = promptImage.getHeight();

                canvasWidth = g.getClipWidth();
                canvasHeight = g.getClipHeight();
                // Some devices report a zero clip, so the game size is used instead.
                if (canvasWidth == 0 || canvasHeight == 0) {
                    canvasWidth = game.getWidth();
                    canvasHeight = game.getHeight();
                }

                // Each image is centred in its half of the screen: on a 240 wide canvas with w =
                // 40, x = 60 - 20 = 40 and x2 = 160.
                final int x = (canvasWidth >> 2) - (w >> 1);
                final int y = (canvasHeight >> 1) - (h >> 1);
                final int x2 = x + (canvasWidth >> 1);
                final int y2 = y;

                // Paint the background
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                // Highlight the side that was pushed within the last second
                if (side != -1 && (System.currentTimeMillis() - lastSwitchTime) < 1000) {
                    g.setColor(0x000077);
                    g.graphics.fillArc(side == 1 ? x : x2,
                            side == 1 ? y : y2, w, h, 0,
                            360);
                }

                // Draw the animated 'on' image
                promptImage.drawRegion(g, x, y, w, h, w * frame, 0);

                // Draw the 'off' image
                promptImage.drawRegion(g, x2, y2, w, h, 0, 0);

                // Draw the overlay on the selected side
                if (side != -1)
                    promptImage.drawRegion(g, side == 1 ? x : x2,
                            side == 1 ? y : y2, w, h, w * 5, 0);

                return true;
            }

            case 6:
                frameTime = System.currentTimeMillis();
                return true;

            case 4:
                frameTime = System.currentTimeMillis();
                game.setTickInterval(50L);

                promptImage = PngImage.load("/ms_sound_prompt.png");

                return true;

            case 9:
                return handleCommand(game.getCommandAction(aParam2));

            case 25:
                int x = aParam2;
                int y = aParam3;

                int w = promptImage.getWidth() / 6;
                int h = promptImage.getHeight();

                // The same layout as painting, computed from the canvas size stored by the last
                // paint, so a tap before the first paint uses 0 x 0.
                final int oX = (canvasWidth >> 2) - (w >> 1);
                final int oY = (canvasHeight >> 1) - (h >> 1);
                final int oX2 = oX + (canvasWidth >> 1);
                final int oY2 = oY;
                long t = System.currentTimeMillis();

                // a second tap on the same side within a second confirms it
                boolean processed = true;
                if (hitTest(oX, oY, w, h, x, y)) {
                    // The first tap on a side selects it; a second tap on the same side within a
                    // second confirms, as command 8 does.
                    if (side == 1 && t - lastSwitchTime < 1000) {
                        handleCommand(8);
                    } else
                        side = 1;
                } else if (hitTest(oX2, oY2, w, h, x, y)) {
                    if (side == 0 && t - lastSwitchTime < 1000)
                        handleCommand(8);
                    else
                        side = 0;
                } else {
                    // A tap outside both images clears the selection and reports the event as not
                    // handled.
                    side = -1;
                    processed = false;
                }
                lastSwitchTime = t;
                return processed;

            case 3:
                return updateFrame();
        }

        return false;
    }

    /**
     * Handles a prompt command.
     * 
     * @param command
     * @return true if the command was accepted
     */
    private final boolean handleCommand(int command) {
        switch (command) {
            case 2:
                side = 1;
                return true;

            case 5:
                side = 0;
                return true;

            case 8:
                // Confirming with nothing selected is accepted but leaves the prompt open and
                // sound unchanged.
                if (side != -1) {
                    promptState = PROMPT_STATE_CLOSING;
                    SoundPlayer.setEnabled(side == 1);
                    updateFrame();
                }
                return true;

            case 29:
                GameEngine.postEvent(7, 0, 0, null, 15);
                return false;
        }

        return false;
    }

    /**
     * Used to test if a point has hit a rectangle
     * 
     * @param X1 Rectangle start X position
     * @param Y1 Rectangle start Y position
     * @param cX Element X size
     * @param cY Element Y size
     * @param hX Hit X position
     * @param hY Hit Y position
     * @return true if the point has hit the rectangle
     */
    private static boolean hitTest(int X1, int Y1, int cX, int cY,
            int hX, int hY) {
        int X2 = X1 + cX;
        int Y2 = Y1 + cY;
        // Bounds are inclusive on both ends, so the hit area is one pixel wider and taller than cX
        // by cY.
        if (hX >= X1 && hX <= X2) {
            if (hY >= Y1 && hY <= Y2) {
                return true;
            }
        }
        return false;
    }

    public static final int getPromptState() {
        return promptState;
    }

    private final boolean updateFrame() {
        switch (promptState) {
            case PROMPT_STATE_CLOSING:
                game.setTickInterval(0L);

                promptImage = null;

                return true;

            case PROMPT_STATE_READY:
                game.repaint();

                long t = System.currentTimeMillis();

                if (t - frameTime >= 250) {
                    frameTime = t;

                    // The 'on' animation cycles frames 1 to 4 every 250 ms; frame 0 is never shown
                    // again after the initial value of 2.
                    if (++frame > 4)
                        frame = 1;
                }

                return true;
        }

        return false;
    }
}
