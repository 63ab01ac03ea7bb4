/*
 * Full-screen GameCanvas that turns raw key codes into the game's action codes and reports screen
 * and canvas sizes. Soft keys map to codes 30 and 31 (and one more key to 29) from fixed platform
 * codes, or from configured codes when cfgFlag41 is set. Number-pad keys map to directions when
 * enabled, and other keys fall back to the platform mapping. With cfgFlag21 set, the reported
 * screen size comes from configuration while the canvas size stays the real one.
 */
package com.ralvidor.ui.game;

import com.ralvidor.maglet.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public class KeyMappingCanvas extends GameCanvas {

    private String titleText = " ";
    private String subtitleText = " ";
    private boolean keyLocked = false;
    private boolean numericKeysEnabled = true;

    public KeyMappingCanvas() {
        // false keeps key events delivered to keyPressed and the other key callbacks rather than
        // suppressing them for game keys.
        super(false);
        setFullScreenMode(true);
    }

    @Override
    public int getGameAction(int keyCode) {

        // Zero means no action and is also the result for any key nothing below maps.
        int mappedKeyCode = 0;

        if (GameMidlet.cfgFlag41) {
            if (keyCode == GameMidlet.cfgInt41a) {
                mappedKeyCode = 30;
            }
            if (keyCode == GameMidlet.cfgInt41b) {
                mappedKeyCode = 31;
            }
        } else {
            if (keyCode == -6) {
                mappedKeyCode = 30;
            }
            if (keyCode == -7) {
                mappedKeyCode = 31;
            }
            if (keyCode == -11) {
                mappedKeyCode = 29;
            }
        }

        // Runs only when no soft key matched, and skips number-pad, star and pound keys while
        // numericKeysEnabled is false, so those keys then give 0.
        if (mappedKeyCode == 0 && (numericKeysEnabled || !((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND))) {

            if (numericKeysEnabled && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)) {
                // Star and pound return their own key codes, 2, 4, 6, 8 and 5 become directions
                // and fire, and 0, 1, 3, 7 and 9 match no case and give 0.
                switch (keyCode) {
                    case Canvas.KEY_POUND: // #
                        mappedKeyCode = Canvas.KEY_POUND;
                        break;

                    case Canvas.KEY_STAR: // *
                        mappedKeyCode = Canvas.KEY_STAR;
                        break;

                    case Canvas.KEY_NUM2: // 2
                        mappedKeyCode = Canvas.UP;
                        break;

                    case Canvas.KEY_NUM4: // 4
                        mappedKeyCode = Canvas.LEFT;
                        break;

                    case Canvas.KEY_NUM5: // 5
                        mappedKeyCode = Canvas.FIRE;
                        break;

                    case Canvas.KEY_NUM6: // 6
                        mappedKeyCode = Canvas.RIGHT;
                        break;

                    case Canvas.KEY_NUM8: // 8
                        mappedKeyCode = Canvas.DOWN;
                        break;
                }
            } else {
                // The platform throws IllegalArgumentException for a code that is not a valid key,
                // which is reported as no action.
                try {
                    mappedKeyCode = super.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                    mappedKeyCode = 0;
                }
            }
        }

        return mappedKeyCode;
    }

    public int getScreenWidth() {
        if (GameMidlet.cfgFlag21) {
            return GameMidlet.cfgInt21a;
        }

        return getWidth();
    }

    public int getCanvasWidth() {
        return getWidth();
    }

    public int getCanvasHeight() {
        return getHeight();
    }

    public int getScreenHeight() {
        if (GameMidlet.cfgFlag21) {
            return GameMidlet.cfgInt21b;
        }

        return getHeight();
    }
}
