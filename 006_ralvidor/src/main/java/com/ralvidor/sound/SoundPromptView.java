/*
 * Runs a two-option sound prompt as a message handler: message 4 loads the sprite and starts 50 ms
 * ticks, 3 animates, 1 paints, 9 turns a key into a command, and 25 hit-tests taps. Keys or taps
 * move the selection. Command 8, or a second tap on the same option within a second, confirms it:
 * the static choice becomes 1 and sound is enabled only for the left option. updateFrame then
 * stops ticks and drops the sprite.
 */
package com.ralvidor.sound;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.graphics.Surface;
import com.ralvidor.graphics.SpriteImage;

public final class SoundPromptView
{
    private SpriteImage sprite;
    private long lastTickMillis;
    private byte frame = 2; // animated frames cycle through 1-4, frame 5 marks the selection
    private int selection = 0; // -1 - none, 0 - right, 1 - left
    private static BaseGameMidlet game;
    /**
     * Set only while painting and reused by tap hit-testing, so a tap before the first paint sees
     * a zero-sized layout.
     */
    private int promptWidth = 0;
    private int promptHeight = 0;
    private long lastTouchMillis = -1;
    /**
     * Static, so it is shared by all instances and read through getChoice. It is 0 until
     * confirmation and 1 afterwards.
     */
    private static byte choice;
    
    public SoundPromptView(final BaseGameMidlet gameEngine) {
        this.selection = -1;
        SoundPromptView.game = gameEngine;
    }
    
    public final boolean handleMessage(final int message, final int arg1, final int arg2, final Object data) {
        switch (message) {
            case 4: {
                this.lastTickMillis = System.currentTimeMillis();
                // The animation advances every 250 ms, so about five of these 50 ms ticks pass per
                // frame.
                SoundPromptView.game.setTickInterval(50L);
                this.sprite = SpriteImage.load("/ms_sound_prompt.png");
                return true;
            }
            case 3: {
                return this.updateFrame();
            }
            case 1: {
                Surface painter = (Surface)data;
                // When handleResize reports true, nothing is drawn and enabledFlag is set, which
                // makes handleCommand ignore commands.
                if (!BaseGameMidlet.getInstance().handleResize(painter)) {
                    if (BaseGameMidlet.enabledFlag) {
                        BaseGameMidlet.enabledFlag = false;
                    }
                    // the sprite sheet holds six frames of equal width
                    final int cellWidth = this.sprite.getWidth() / 6;
                    final int cellHeight = this.sprite.getHeight();
                    this.promptWidth = painter.getClipWidth();
                    this.promptHeight = painter.getClipHeight();
                    // The clip size just read is overwritten by the view size, and the midlet's
                    // own size is the fallback when either value is zero.
                    this.promptWidth = BaseGameMidlet.getInstance().getViewWidth();
                    this.promptHeight = BaseGameMidlet.getInstance().getViewHeight();
                    if (this.promptWidth == 0 || this.promptHeight == 0) {
                        this.promptWidth = SoundPromptView.game.getWidth();
                        this.promptHeight = SoundPromptView.game.getHeight();
                    }
                    // Centers one cell in each half. Example: a 240x320 view and a 360x60 sheet
                    // give 60x60 cells, leftX = 60 - 30 = 30, leftY = 160 - 30 = 130 and rightX =
                    // 30 + 120 = 150.
                    final int leftX = (this.promptWidth >> 2) - (cellWidth >> 1);
                    final int leftY = (this.promptHeight >> 1) - (cellHeight >> 1);
                    final int rightX = leftX + (this.promptWidth >> 1);
                    final int rightY = leftY;
                    painter.setClip(0, 0, this.promptWidth, this.promptHeight);
                    painter.setColor(0);
                    painter.fillRect(0, 0, this.promptWidth, this.promptHeight);
                    // The circle shows only within a second of the last tap, while the cell-5 mark
                    // below stays as long as anything is selected.
                    if (this.selection != -1 && System.currentTimeMillis() - this.lastTouchMillis < 1000L) {
                        painter.setColor(119);
                        int highlightX;
                        if (this.selection == 1) {
                            highlightX = leftX;
                        }
                        else {
                            highlightX = rightX;
                        }
                        int highlightY;
                        if (this.selection == 1) {
                            highlightY = leftY;
                        }
                        else {
                            highlightY = rightY;
                        }
                        painter.graphics.fillArc(highlightX, highlightY, cellWidth, cellHeight, 0, 360);
                    }
                    // The left option shows the animated cell at cellWidth * frame, and the right
                    // option always shows cell 0.
                    this.sprite.drawRegion2(painter, leftX, leftY, cellWidth, cellHeight, cellWidth * this.frame, 0);
                    this.sprite.drawRegion2(painter, rightX, rightY, cellWidth, cellHeight, 0, 0);
                    if (this.selection != -1) {
                        int markX;
                        if (this.selection == 1) {
                            markX = leftX;
                        }
                        else {
                            markX = rightX;
                        }
                        int markY;
                        if (this.selection == 1) {
                            markY = leftY;
                        }
                        else {
                            markY = rightY;
                        }
                        this.sprite.drawRegion2(painter, markX, markY, cellWidth, cellHeight, cellWidth * 5, 0);
                    }
                    return true;
                }
                if (!BaseGameMidlet.enabledFlag) {
                    BaseGameMidlet.enabledFlag = true;
                    return true;
                }
                return true;
            }
            case 9: {
                return this.handleCommand(SoundPromptView.game.mapKeyToAction(arg1));
            }
            case 6: {
                // Restarts the animation clock so the next tick doesn't advance a frame at once.
                this.lastTickMillis = System.currentTimeMillis();
                return true;
            }
            case 25: {
                final int touchY = arg2;
                final int touchX = arg1;
                // Repeats the paint layout and must stay in step with it, or taps will miss the
                // drawn options.
                final int cellWidth = this.sprite.getWidth() / 6;
                final int cellHeight = this.sprite.getHeight();
                final int leftX = (this.promptWidth >> 2) - (cellWidth >> 1);
                final int leftY = (this.promptHeight >> 1) - (cellHeight >> 1);
                final int rightX = leftX + (this.promptWidth >> 1);
                final int rightY = leftY;
                boolean hit = true;
                final long currentTimeMillis = System.currentTimeMillis();
                // a second tap on the same option within a second confirms it
                if (isInside(leftX, leftY, cellWidth, cellHeight, touchX, touchY)) {
                    if (this.selection == 1 && currentTimeMillis - this.lastTouchMillis < 1000L) {
                        this.handleCommand(8);
                    }
                    else {
                        this.selection = 1;
                    }
                }
                else if (isInside(rightX, rightY, cellWidth, cellHeight, touchX, touchY)) {
                    if (this.selection == 0 && currentTimeMillis - this.lastTouchMillis < 1000L) {
                        this.handleCommand(8);
                    }
                    else {
                        this.selection = 0;
                    }
                }
                else {
                    hit = false;
                    this.selection = -1;
                }
                // Updated on every tap, misses included, so the one-second window always counts
                // from the most recent tap.
                this.lastTouchMillis = currentTimeMillis;
                return hit;
            }
            default: {
                return false;
            }
        }
    }
    
    private final boolean handleCommand(final int command) {
        if (BaseGameMidlet.enabledFlag) {
            return false;
        }
        switch (command) {
            case 2:
            case 5: {
                // Command 2 selects the left option (1) and command 5 the right (0).
                this.selection = ((command == 2) ? 1 : 0);
                return true;
            }
            case 8: {
                if (this.selection != -1) {
                    // With nothing selected, command 8 changes nothing but still reports handled.
                    choice = 1;
                    // Calls updateFrame directly, so the tick stop and sprite release happen
                    // inside this command.
                    SoundPlayer.setEnabled(this.selection == 1);
                    this.updateFrame();
                }
                return true;
            }
            case 29: {
                // Posts event 7 with 15 as the last argument and reports the command as unhandled.
                BaseGameMidlet.postEvent(7, 0, 0, null, 15);
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    private static boolean isInside(final int x, final int y, final int width, final int height, final int pointX, final int pointY) {
        // Every edge is inclusive, so the accepted area is one pixel wider and taller than the
        // cell.
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }
    
    public static final int getChoice() {
        return SoundPromptView.choice;
    }
    
    private final boolean updateFrame() {
        switch (SoundPromptView.choice) {
            case 0: {
                SoundPromptView.game.requestRedraw();
                final long currentTimeMillis;
                if ((currentTimeMillis = System.currentTimeMillis()) - this.lastTickMillis >= 250L) {
                    this.lastTickMillis = currentTimeMillis;
                    // Pre-increment makes the sequence 2, 3, 4, 1, 2, so the start value 2 is
                    // shown first.
                    if (++this.frame > 4) {
                        this.frame = 1;
                    }
                }
                return true;
            }
            case 1: {
                // Since choice stays 1, every later tick repeats this branch.
                SoundPromptView.game.setTickInterval(0L);
                this.sprite = null;
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
