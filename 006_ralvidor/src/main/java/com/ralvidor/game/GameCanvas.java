/*
 * Translates the platform's key and pointer callbacks into numbered events posted to the game
 * engine, and pauses or resumes the game as the canvas is hidden or shown. A pointer press records
 * a reference point and time. Drags are forwarded only once they pass a distance or time gate
 * measured from that reference, and each forwarded drag moves the reference.
 */
package com.ralvidor.game;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.ui.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends GameScreen
{
    private BaseGameMidlet game;
    private boolean paused;
    private int dragThresholdSq;
    private int dragDelayMillis;
    private int lastX;
    private int lastY;
    private long lastPressMillis;
    
    public GameCanvas() {
        this.paused = false;
        this.game = BaseGameMidlet.getInstance();
        // The drag test compares a squared distance, so this is a 50-pixel move (50 * 50 = 2500)
        // and no square root is needed.
        this.dragThresholdSq = 2500;
        this.dragDelayMillis = 250;
    }
    
    public final Graphics getGraphics() {
        final Graphics graphics = super.getGraphics();
        // Replaces any existing clip with the whole canvas area before the Graphics is returned.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        return graphics;
    }
    
    public final void keyPressed(final int keyCode) {
        super.keyPressed(keyCode);
        // Key press, release and repeat post events 9, 8 and 10. The raw key code goes in the
        // first argument, and every input event here passes 8 as the last argument.
        BaseGameMidlet.postEvent(9, keyCode, -1, null, 8);
    }
    
    public final void keyReleased(final int keyCode) {
        super.keyReleased(keyCode);
        BaseGameMidlet.postEvent(8, keyCode, -1, null, 8);
    }
    
    public final void keyRepeated(final int keyCode) {
        super.keyRepeated(keyCode);
        BaseGameMidlet.postEvent(10, keyCode, -1, null, 8);
    }
    
    protected final void hideNotify() {
        this.paused = true;
        this.game.pauseGame();
    }
    
    protected final void showNotify() {
        // showNotify can arrive without an earlier hideNotify, and the flag keeps resumeGame from
        // being called then.
        if (this.paused) {
            this.game.resumeGame();
            this.paused = false;
        }
    }
    
    protected final void pointerDragged(final int x, final int y) {
        // forward a drag only after enough movement or enough time since the last forwarded event
        if ((x - this.lastX) * (x - this.lastX) + (y - this.lastY) * (y - this.lastY) >= this.dragThresholdSq || System.currentTimeMillis() > this.lastPressMillis + this.dragDelayMillis) {
            // The move since the last forwarded point also goes out as a swipe (23), which the game
            // turns into a direction held for a moment.
            BaseGameMidlet.postEvent(23, x - this.lastX, y - this.lastY, null, 8);
            // The delta is posted before the reference moves. Example: press at (100,100); a drag
            // to (130,130) gives 900 + 900 = 1800 < 2500 and is dropped unless 250 ms have passed,
            // while (140,140) gives 3200 and posts 23 with (40,40), then 27 with (140,140).
            this.lastX = x;
            this.lastY = y;
            this.lastPressMillis = System.currentTimeMillis();
            BaseGameMidlet.postEvent(27, x, y, null, 8);
        }
    }
    
    protected final void pointerPressed(final int x, final int y) {
        // Resets the drag reference so the first drag is measured from the press point and not
        // from an earlier gesture.
        this.lastX = x;
        this.lastY = y;
        this.lastPressMillis = System.currentTimeMillis();
        BaseGameMidlet.postEvent(25, x, y, null, 8);
    }
    
    protected final void pointerReleased(final int x, final int y) {
        BaseGameMidlet.postEvent(26, x, y, null, 8);
    }
    
    public final int getGameAction(final int keyCode) {
        return super.getGameAction(keyCode);
    }
}
