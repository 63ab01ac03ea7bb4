package com.ralvidor.pykegame;

import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.graphics.Surface;

/**
 * One button of the touch bar: a background image for each state, with an icon or a text label
 * centred on it. A touch inside the background presses the button's game key.
 */
public final class TouchButton {
    public int key;
    private int x;
    private int y;
    private SpriteImage up;
    private SpriteImage down;
    private SpriteImage icon;
    private TextBuffer label;
    private TextRenderer font;
    private boolean pressed;

    public TouchButton(int key, int x, int y, SpriteImage up, SpriteImage down, SpriteImage icon, TextBuffer label, TextRenderer font) {
        this.key = key;
        this.x = x;
        this.y = y;
        this.up = up;
        this.down = down;
        this.icon = icon;
        this.label = label;
        this.font = font;
    }

    public final void draw(Surface surface) {
        // The icon takes precedence, so the label and font are read only when icon is null.
        SpriteImage image = pressed ? down : up;
        image.drawImage2(surface, x, y);
        if (icon != null) {
            icon.drawImage2(surface, x + (image.getWidth() - icon.getWidth()) / 2, y + (image.getHeight() - icon.getHeight()) / 2);
        }
        else {
            // Centred by the measured text width and the font's line height.
            font.drawText(surface, label, x + (image.getWidth() - font.measureText(label)) / 2, y + (image.getHeight() - font.font.lineHeight) / 2);
        }
    }

    /**
     * Presses the button when (px, py) is inside it and returns its key; otherwise returns 11, the
     * code of no key.
     */
    public final int pressAt(int px, int py) {
        // The hit area is the up image's size. The right and bottom edges are outside it: with x
        // 10 and width 40, px 10 to 49 hit. The down image is never used for hit tests.
        if (px < x || py < y || px >= x + up.getWidth() || py >= y + up.getHeight()) {
            return 11;
        }
        pressed = true;
        return key;
    }

    /**
     * Only clears the pressed look; no key is reported.
     */
    public final void release() {
        pressed = false;
    }
}
