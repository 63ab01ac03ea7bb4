/*
 * Time-display state bound to a level, plus a static formatter that writes a time into a text
 * buffer.
 */
package com.ralvidor.pykegame;

import com.ralvidor.sprite.Sprite;

public final class TimeDisplay {
    public Level game;
    public TextRenderer renderer;
    public int mode;
    public int x;
    public int lastIndex;
    public int y;
    public int elapsed;
    public Sprite icon;

    public TimeDisplay(Level level) {
        this.elapsed = 0;
        this.game = level;
        this.renderer = level.tileMap;
        this.icon = new Sprite(level.game.mainPack, 0);
        this.icon.setAnimation(48);
        this.mode = 2;
        this.lastIndex = -1;
    }

    // Formats milliseconds as "M:SS.t".
    public static void formatTime(int millis, TextBuffer buffer) {
        // For 65432 ms this gives 65 seconds, so minutes 1, seconds 5 and tenths 4, written as
        // "1:05.4". Minutes are neither padded nor capped, so 3600000 ms gives "60:00.0".
        int totalSeconds = (millis / 1000);
        int minutes = ((totalSeconds / 60));
        int seconds = (totalSeconds % 60);
        int tenths = ((millis / 100) % 10);
        buffer.clear();
        buffer.appendInt(minutes);
        buffer.appendChar(':');
        if (seconds < 10) {
            buffer.appendChar('0');
        }
        buffer.appendInt(seconds);
        buffer.appendChar('.');
        buffer.appendInt(tenths);
    }
}
