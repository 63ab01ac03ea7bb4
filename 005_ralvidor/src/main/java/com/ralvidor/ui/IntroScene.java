/*
 * Plays a timed intro: on the first tick it loads a logo and a background image and paints a tiled
 * backdrop into an off-screen image. It then reveals the logo in 8x8 pixel tiles in shuffled
 * order, each 50 ms slice showing one more tile than the last. Once every tile is out, the full
 * logo stays for 1.5 seconds and handleEvent starts returning false. Event 4 must come before any
 * tick or paint, since it sets the engine reference the other branches use; event 7 releases the
 * images.
 */
package com.ralvidor.ui;

import java.util.Random;

import com.ralvidor.engine.GameEngine;

/**
 * Intro scene that reveals the logo in random 8x8 tiles over a tiled background.
 */
public final class IntroScene implements EventListener {
    private GameEngine game;

    /**
     * Stage 0 loads, 1 reveals tiles, 2 holds the full logo, 3 is finished.
     */
    private int stage;

    private int stageTimer;

    /**
     * Milliseconds not yet consumed by the stage logic; stage 1 takes them in 50 ms slices and
     * stage 2 moves all of them into stageTimer.
     */
    private int elapsed = 0;

    private long lastTick;

    /**
     * Permutation of tile numbers 0 to rows*columns-1; tile t sits at column t % columns and row t
     * / columns of the logo.
     */
    private int[] tileOrder;

    /**
     * Flag i set means tile tileOrder[i] is drawn; since tileOrder is a permutation, every tile
     * appears once all flags are set.
     */
    private boolean[] tileRevealed;

    private int rows;

    private int columns;

    private int orderIndex;

    /**
     * Tiles to reveal in the next 50 ms slice; it starts at 1 and grows by one per slice, so after
     * k slices k(k+1)/2 tiles are shown, e.g. 300 tiles need 24 slices, about 1.2 seconds.
     */
    private int revealBatch;

    private PngImage background;

    private PngImage logo;

    /**
     * Left and top margin that centres the whole 32-pixel background tiles on the screen;
     * loadImages recomputes them.
     */
    private int offsetX = 8;

    private int offsetY = 8;

    private int logoWidth;

    private int logoHeight;

    private PngImage backdrop = null;

    private int screenWidth;

    private int screenHeight;

    public IntroScene() {
        new Object();
    }

    public final boolean handleEvent(int aEvent,
                                     Object aParam4) {
        switch (aEvent) {
            case 4:

                game = GameEngine.getInstance();

                game.setTickInterval(50L);

                stage = 0;

                game.repaint();

                lastTick = System.currentTimeMillis();

                break;

            case 5:
            case 8:
            case 9:
                break;

            case 1: {
                GraphicsContext g = (GraphicsContext) aParam4;

                if (GameEngine.getInstance().paintOverlay(g))
                    break;

                // rebuild when the screen height has changed
                if (game.getScreenBuffer() != null && screenHeight != game.getScreenBuffer().getHeight()) {
                    // loadImages reads the new buffer size first, so the rebuilt backdrop matches
                    // the clip set below.
                    loadImages();
                    buildBackdrop(new PngImage(screenWidth, screenHeight));
                }

                g.setColor(0x000000);

                // The whole engine area is cleared to black, then drawing is clipped to the
                // screen-buffer size the layout was computed for.
                g.setClip(0, 0, GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight());
                g.fillRect(0, 0, GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight());

                g.setClip(0, 0, screenWidth, screenHeight);

                // Until the first tick builds the backdrop, only the black fill is painted.
                if (backdrop == null)
                    break;

                backdrop.draw(g, 0, 0);

                for (int i = 0; i < tileRevealed.length; i++) {
                    if (tileRevealed[i]) {
                        int t = tileOrder[i];
                        int x = ((int) (t % columns)) << 3;
                        int y = ((int) (t / columns)) << 3;

                        // Each tile is copied from the same 8x8 region of the logo to the centred
                        // logo position, so the logo is rebuilt piece by piece.
                        logo.drawRegion(g, ((screenWidth - logoWidth) >> 1) + x,
                                ((screenHeight - logoHeight) >> 1) + y, 8, 8, x, y);
                    }
                }

                break;
            }

            case 3:
                long t = System.currentTimeMillis();
                // Only forward clock steps are added, so elapsed never shrinks if the clock goes
                // back.
                if (t > lastTick)
                    elapsed += (t - lastTick);
                lastTick = t;

                switch (stage) {
                    case 0: // load the images and build the backdrop
                        loadImages();

                        buildBackdrop(new PngImage(game.getWidth(), game.getHeight()));

                        elapsed = 0;
                        orderIndex = 0;

                        stage = 1;

                        break;

                    case 1: // reveal a growing batch of tiles every 50 ms
                        try {
                            // Strictly greater than 50 means a leftover of exactly 50 ms waits for
                            // the next tick. The inner break leaves only the for loop; once all
                            // tiles are out, the while keeps draining slices with no further
                            // effect. Any exception is swallowed and the stage is left as it was.
                            while (elapsed > 50) {
                                elapsed -= 50;

                                for (int i = 0; i < revealBatch; i++) {
                                    if (orderIndex >= tileOrder.length) {
                                        stage = 2;

                                        stageTimer = 0;

                                        break;
                                    }

                                    int n = tileOrder[orderIndex++];

                                    tileRevealed[n] = true;
                                }

                                revealBatch++;
                            }
                        } catch (Exception e) {
                        }

                        break;

                    case 2: // show the full logo for 1.5 seconds
                        stageTimer += elapsed;
                        elapsed = 0;

                        // Ticks of 50 ms reach 1550 after 31 ticks, the first total above the
                        // threshold.
                        if (stageTimer > 1500)
                            stage = 3;

                        break;

                    case 3:
                        break;
                }

                game.repaint();

                break;

            case 6:
                // Resetting lastTick here keeps the time before this event out of elapsed.
                lastTick = System.currentTimeMillis();

                break;

            case 7:
                // Stopping the tick and dropping the three images lets them be collected;
                // returning false ends the scene.
                game.setTickInterval(0L);

                backdrop = null;
                logo = null;
                background = null;

                System.gc();

                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }

                return false;

            default:
                // Unknown events are reported as handled without checking the stage.
                return true;
        }

        // the scene is finished once stage 3 is reached
        if (stage == 3)
            return false;

        return true;
    }

    private void loadImages() {
        try {
            PngImage t_logo;
            PngImage t_bgnd;
            t_logo = PngImage.load("/lib-intro_ralvidor_logo.png");
            t_bgnd = PngImage.load("/lib-intro_bg.png");
            background = t_bgnd;
            logo = t_logo;

            if (game.getScreenBuffer() != null) {
                screenWidth = game.getScreenBuffer().getWidth();
                screenHeight = game.getScreenBuffer().getHeight();
            } else {
                screenWidth = game.getWidth();
                screenHeight = game.getHeight();
            }

            logoWidth = logo.getWidth();
            logoHeight = logo.getHeight();

            // Partial tiles are dropped: a 100x60 logo gives 12 columns and 7 rows, leaving its
            // right 4 and bottom 4 pixels unrevealed.
            rows = logoHeight >> 3;
            columns = logoWidth >> 3;

            tileOrder = new int[rows * columns];
            for (int i = 0; i < tileOrder.length; i++)
                tileOrder[i] = i;

            tileRevealed = new boolean[rows * columns];
            for (int i = 0; i < tileRevealed.length; i++)
                tileRevealed[i] = false;

            Random r = new Random();

            // shuffle the reveal order twice
            for (int i = 0; i < 2; i++)
                for (int j = 0; j < tileOrder.length; j++) {

                    // Each pass swaps position j with a random position from j to the end; masking
                    // the sign bit keeps the modulo non-negative. With no tiles the body never
                    // runs.
                    int p = (j + ((r.nextInt() & 0x7fffffff) % (tileOrder.length - j)));
                    int tmp = tileOrder[p];
                    tileOrder[p] = tileOrder[j];
                    tileOrder[j] = tmp;
                }

            // Screen size rounded down to whole 32-pixel tiles, e.g. 240 wide gives 7 tiles, 224
            // pixels and offsetX 8.
            int tiles_x = (screenWidth / 32) << 5;
            int tiles_y = (screenHeight / 32) << 5;

            offsetX = (screenWidth - tiles_x) / 2;
            offsetY = (screenHeight - tiles_y) / 2;

            revealBatch = 1;
        } catch (Exception e) {
        }
    }

    private void buildBackdrop(PngImage __image) {
        backdrop = __image;

        GraphicsContext g = __image.getGraphics();

        g.setColor(0x000000);
        g.fillRect(0, 0, __image.getWidth(), __image.getHeight());

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int xc = screenWidth / 32;
        int yc = screenHeight / 32;

        int py = 0;
        int px = 0;

        // Without a background image the backdrop stays plain black.
        if (background == null)
            return;

        // corner and edge tiles come from the outer parts of the 96x96 background
        for (int j = 0; j < yc; j++)
            for (int i = 0; i < xc; i++) {
                px = offsetX + (i << 5);
                py = offsetY + (j << 5);

                // Row and column 0 use source offset 0, the last row and column use 64 and the
                // rest use 32, picking corner, edge and centre cells; with a single row or column
                // the last-index test wins and 64 is used.
                int ty = (j == (yc - 1)) ? 64 : ((j == 0) ? 0 : 32);
                int tx = (i == (xc - 1)) ? 64 : ((i == 0) ? 0 : 32);

                background.drawRegion(g, px, py, 32, 32, tx, ty);
            }
    }
}
