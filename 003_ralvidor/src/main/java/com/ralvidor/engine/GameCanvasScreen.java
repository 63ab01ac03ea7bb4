/*
 * Adapts the platform canvas to the game: key presses, releases and repeats go to BaseGameMidlet
 * as events of types 9, 8 and 10, carrying the key code and priority 8. Hiding the screen pauses
 * the game and showing it resumes the game.
 */
package com.ralvidor.engine;

import com.ralvidor.ui.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class GameCanvasScreen extends GameScreen {
    private BaseGameMidlet game;
    private boolean paused = false;

    public GameCanvasScreen() {
        this.game = BaseGameMidlet.getInstance();
    }

    public final Graphics getGraphics() {
        Graphics g = super.getGraphics();
        // Resets the clip to the whole canvas so drawing is not limited by a clip left over from
        // earlier.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        return g;
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        BaseGameMidlet.postEvent(9, keyCode, -1, null, 8);
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        BaseGameMidlet.postEvent(8, keyCode, -1, null, 8);
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
        BaseGameMidlet.postEvent(10, keyCode, -1, null, 8);
    }

    protected final void hideNotify() {
        this.paused = true;
        this.game.pauseGame();
    }

    protected final void showNotify() {
        // Only a show that follows a hide resumes, so the first display of the screen does not
        // call resumeGame.
        if (this.paused) {
            this.game.resumeGame();
            this.paused = false;
        }
    }

    public final int getGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }
}
