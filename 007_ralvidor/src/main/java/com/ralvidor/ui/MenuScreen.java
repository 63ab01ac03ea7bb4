/*
 * Drives a splash screen in which a logo appears in shuffled 8 by 8 pixel tiles over a tiled
 * background, is held, and then the screen reports it has finished. handleEvent dispatches start,
 * tick, paint and teardown events; ticks run update, which steps a state machine from asset
 * loading (0) through the reveal (1) and hold (2) to done (3). Loading renders the background once
 * into an off-screen frame, and paint copies that frame and draws only the revealed logo tiles on
 * top. Time is accumulated from wall-clock deltas in pendingMillis, so reveal speed does not
 * depend on how often ticks arrive.
 */
package com.ralvidor.ui;

import java.util.Random;

import com.ralvidor.maglet.GameMidlet;

public class MenuScreen implements EventScreen {
    private GameMidlet engine;
    /**
     * Splash phase: 0 load, 1 reveal, 2 hold, 3 done; handleEvent returns false once it reaches 3.
     */
    private int state;
    private int holdTime;
    /**
     * Wall-clock milliseconds not yet consumed by update; the reveal spends them in 50 ms steps.
     */
    private int pendingMillis = 0;
    private long lastTickTime;

    // Splash tile reveal fields.
    private int[] tileOrder;
    /**
     * One flag per logo tile; tileOrder holds a shuffled permutation of the tile numbers 0 to
     * rows*columns-1.
     */
    private boolean[] tileRevealed;
    private int rows, columns;
    private int revealIndex;
    /**
     * Tiles revealed per 50 ms step; it starts at 1 and grows by one after every step, so the
     * reveal accelerates.
     */
    private int revealBatch;
    private UiImage background;
    private UiImage logo;
    private int offsetX = 8;
    private int offsetY = 8;
    private int logoWidth;
    private int logoHeight;
    /**
     * Off-screen image holding the pre-rendered background; paint draws nothing else while it is
     * null.
     */
    private UiImage frame = null;
    private final Object lock = new Object();
    private int screenWidth;
    private int screenHeight;

    /**
     * Event 4 initialises engine and must come before ticks or paints, which use it. The result is
     * false after teardown (7) or once the splash is done; other handled events return true, and
     * unknown types return true without the done check.
     */
    public boolean handleEvent(int eventType, int arg1, int arg2, Object arg3) {
        switch (eventType) {
            case 1:
                paint((Graphics) arg3);
                break;
            case 3:
                update();
                engine.onRepaintRequest();
                break;
            case 4:
                engine = GameMidlet.getInstance();
                engine.setTickInterval(50L);
                state = 0;
                engine.onRepaintRequest();
                // Resetting the clock here keeps time spent before start out of the first update's
                // delta.
                lastTickTime = System.currentTimeMillis();
                break;
            case 5:
            case 8:
            case 9:
                break;
            case 6:
                // Event 6 restarts the clock so a gap without ticks is not counted as reveal or
                // hold time.
                lastTickTime = System.currentTimeMillis();
                break;
            case 7:
                System.out.println("GC splash 2");
                if (background != null) {
                    background = null;
                }
                if (logo != null) {
                    logo = null;
                }
                if (frame != null) {
                    frame = null;
                }
                System.gc();
                engine.setTickInterval(0L);
                release();
                return false;
            default:
                return true;
        }
        if (state == 3) {
            return false;
        }
        return true;
    }

    /**
     * Loads the logo and background from resources and builds the reveal state; any exception,
     * including the one raised when an image is missing, is swallowed, so a failed load leaves
     * setup unfinished.
     */
    public void loadAssets() {
        try {
            UiImage logo = UiImage.load("/lib-intro_ralvidor_logo.png");
            setup(UiImage.load("/lib-intro_bg.png"), logo);
        } catch (Exception e) {
        }
    }

    private void setup(UiImage bg, UiImage logo) {
        background = bg;
        this.logo = logo;

        if (engine.getPainter() != null) {
            screenWidth = engine.getPainter().getInitialWidth();
            screenHeight = engine.getPainter().getInitialHeight();
        } else {
            screenWidth = engine.canvasWidth();
            screenHeight = engine.canvasHeight();
        }

        screenWidth = GameMidlet.getInstance().screenWidth();
        screenHeight = GameMidlet.getInstance().screenHeight();
        logoWidth = this.logo.getWidth();
        logoHeight = this.logo.getHeight();
        // Partial tiles are dropped: a 100 by 60 logo gives 7 rows and 12 columns, and its right 4
        // and bottom 4 pixels are never drawn.
        rows = logoHeight / 8;
        columns = logoWidth / 8;
        tileOrder = new int[rows * columns];

        for (int i = 0; i < tileOrder.length; ++i) {
            tileOrder[i] = i;
        }

        tileRevealed = new boolean[rows * columns];

        for (int i = 0; i < tileRevealed.length; ++i) {
            tileRevealed[i] = false;
        }

        Random random = new Random();

        // Shuffle the tile order.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < tileOrder.length; ++i) {
                // Masking with 0x7FFFFFFF makes the random value non-negative before the modulo,
                // so swapIndex lies in i to length-1; with 4 tiles, i=1 and a random value of 10,
                // swapIndex is 1 + 10 % 3 = 2.
                int swapIndex = i + (random.nextInt() & 0x7FFFFFFF) % (tileOrder.length - i);
                int temp = tileOrder[swapIndex];
                tileOrder[swapIndex] = tileOrder[i];
                tileOrder[i] = temp;
            }
        }

        // Background cells are 32 pixels, so the grid is centred in the leftover; a 176-wide
        // screen gives a 160-pixel grid and offsetX 8.
        int adjustedScreenWidth = screenWidth / 32 * 32;
        int adjustedScreenHeight = screenHeight / 32 * 32;
        offsetX = (screenWidth - adjustedScreenWidth) / 2;
        offsetY = (screenHeight - adjustedScreenHeight) / 2;
        revealBatch = 1;
    }

    /**
     * Adds the time since the last call to pendingMillis, ignoring a clock that moved backwards,
     * then advances the phase.
     */
    public void update() {
        long currentTime = System.currentTimeMillis();

        if (currentTime > lastTickTime) {
            pendingMillis += (int) (currentTime - lastTickTime);
        }

        lastTickTime = currentTime;

        switch (state) {
            case 0:
                loadAssets();
                // The frame is sized to the canvas, not to the reported screen size.
                renderFrame(new UiImage(engine.canvasWidth(), engine.canvasHeight()));
                pendingMillis = 0;
                revealIndex = 0;
                state = 1;
                break;
            case 1:
                // Any exception during the reveal, such as the arrays not existing after a failed
                // load, is swallowed.
                try {
                    // Each step needs strictly more than 50 ms: 120 pending ms gives two steps,
                    // revealing 1 then 2 tiles and leaving 20.
                    while (pendingMillis > 50) {
                        pendingMillis -= 50;
                        for (int batch = 0; batch < revealBatch; ++batch) {
                            // The break leaves only the batch loop, so once all tiles are out the
                            // while loop keeps draining pendingMillis to at most 50, re-setting
                            // phase 2 and holdTime to zero each time.
                            if (revealIndex >= tileOrder.length) {
                                state = 2;
                                holdTime = 0;
                                break;
                            }
                            int tileIndex = tileOrder[revealIndex++];
                            tileRevealed[tileIndex] = true;
                        }
                        ++revealBatch;
                    }
                } catch (Exception e) {
                }
                break;
            case 2:
                // The hold counts all pending time, including the remainder left by the reveal,
                // and ends after more than 1500 ms.
                holdTime += pendingMillis;
                pendingMillis = 0;
                if (holdTime > 1500) {
                    state = 3;
                }
        }
    }

    /**
     * Draws nothing while the engine shows a display message; otherwise clears the whole canvas to
     * black, clips to the screen size, copies the frame and overlays revealed tiles.
     */
    public void paint(Graphics gfx) {
        if (GameMidlet.getInstance().showDisplayMessage(gfx)) {
            return;
        }
        // A change in screen height means the screen changed, so the assets are reloaded and the
        // frame is rebuilt at screen size.
        if (engine.getPainter() != null
                && screenHeight != GameMidlet.getInstance().screenHeight()) {
            loadAssets();
            renderFrame(new UiImage(screenWidth, screenHeight));
        }
        gfx.setColor(0);
        gfx.setClip(0, 0, GameMidlet.getInstance().canvasWidth(), GameMidlet.getInstance().canvasHeight());
        gfx.fillRect(0, 0, GameMidlet.getInstance().canvasWidth(), GameMidlet.getInstance().canvasHeight());
        gfx.setClip(0, 0, screenWidth, screenHeight);

        if (frame == null) {
            return;
        }
        
        frame.drawImage2(gfx, 0, 0);
        // With cfgFlag131 set, paintBackground already put the whole logo into the frame, so no
        // tiles are drawn.
        if (!GameMidlet.cfgFlag131) {
            // For each set flag at position i, the tile numbered tileOrder[i] is drawn.
            for (int i = 0; i < tileRevealed.length; ++i) {
                if (tileRevealed[i]) {
                    int tileIndex = tileOrder[i];
                    int dx = tileIndex % columns * 8;
                    int dy = tileIndex / columns * 8;
                    // With 12 columns, tile 27 sits at dx 24, dy 16 inside the logo. Subtraction
                    // binds tighter than the shift, so the origin is (screenWidth - logoWidth) / 2
                    // for a non-negative difference, centring the logo.
                    logo.drawRegion2(gfx,
                            (screenWidth - logoWidth >> 1) + dx,
                            (screenHeight - logoHeight >> 1) + dy,
                            8,
                            8,
                            dx,
                            dy);
                }
            }
        }
    }

    /**
     * Fills the screen with a solid colour, then tiles the background in 32-pixel cells, treating
     * the image as a 3 by 3 sheet where source offsets 0, 32 and 64 pick the first, middle and
     * last row or column piece, so edges and corners get border pieces.
     */
    private void paintBackground(Graphics gfx) {
        gfx.setColor(0x442445);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        int tilesX = screenWidth / 32;
        int tilesY = screenHeight / 32;
        int srcY = 0;
        int srcX = 0;

        if (background != null) {
            for (int j = 0; j < tilesY; ++j) {
                for (int i = 0; i < tilesX; ++i) {
                    int dx = offsetX + i * 32;
                    int dy = offsetY + j * 32;

                    // Last is tested before first, so a grid one cell high or wide uses the last
                    // piece.
                    if (j == tilesY - 1) {
                        srcY = 64;
                    } else if (j == 0) {
                        srcY = 0;
                    } else {
                        srcY = 32;
                    }

                    if (i == tilesX - 1) {
                        srcX = 64;
                    } else if (i == 0) {
                        srcX = 0;
                    } else {
                        srcX = 32;
                    }

                    // With cfgFlag131 every cell uses the middle piece and the complete logo is
                    // drawn centred on top.
                    if (GameMidlet.cfgFlag131) {
                        srcY = 32;
                        srcX = 32;
                    }

                    background.drawRegion2(gfx,
                            dx,
                            dy,
                            32,
                            32,
                            srcX,
                            srcY);
                }
            }
        }

        if (GameMidlet.cfgFlag131 && logo != null) {
            drawClipped(gfx, logo,
                    (screenWidth >> 1) - (logo.getWidth() >> 1),
                    (screenHeight >> 1) - (logo.getHeight() >> 1),
                    logo.getWidth(),
                    logo.getHeight(),
                    0, 0);
        }
    }

    /**
     * Makes texture the frame and paints the background into it once; later paints only copy it.
     */
    public void renderFrame(UiImage texture) {
        frame = texture;
        Graphics gfx = texture.toPainter();
        gfx.setColor(0);
        gfx.fillRect(0, 0, texture.getWidth(), texture.getHeight());
        paintBackground(gfx);
    }

    /**
     * Draws image so that its point (offsetX, offsetY) lands at (clipX, clipY), limited to the
     * clipWidth by clipHeight rectangle there. setClip replaces rather than intersects, and the
     * caller's clip is restored afterwards.
     */
    private void drawClipped(Graphics gfx,
                             UiImage image,
                             int clipX,
                             int clipY,
                             int clipWidth,
                             int clipHeight,
                             int offsetX,
                             int offsetY) {
        int oldX = gfx.getClipX();
        int oldY = gfx.getClipY();
        int cw = gfx.getClipWidth();
        int ch = gfx.getClipHeight();
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        image.drawImage2(gfx, clipX - offsetX, clipY - offsetY);
        gfx.setClip(oldX, oldY, cw, ch);
    }

    /**
     * Drops the image references, requests garbage collection and sleeps 50 ms; an interrupted
     * sleep is ignored.
     */
    public void release() {
        frame = null;
        logo = null;
        background = null;
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }
}
