/*
 * Plays a splash that shows a framed background, reveals a logo tile by tile in random order, then
 * ends itself. Init starts a 50 ms tick and sets phase 0. Each update runs the phase machine and
 * asks for a repaint. Paint copies the pre-rendered background buffer and draws the revealed 8 by
 * 8 logo tiles over it. Phases run 0 (load images and build the buffer), 1 (reveal tiles in
 * growing batches), 2 (hold for 1.5 s) and 3, at which handleEvent returns false; event 7 also
 * stops the tick, drops the buffer and returns false.
 */
package ui.scene;

import java.util.Random;

import com.ralvidor.maglet.Maglet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene that renders the intro logo animation splash screen.
 */
public final class IntroScene implements Scene {

  private Maglet       app;
  private long         lastFrameMillis;
  /**
   * Milliseconds built up since the last phase step. Phases 0 and 2 reset it, and phase 1 consumes
   * it in 50 ms steps.
   */
  private int          animationTimer     = 0;
  private int          holdTimer;
  private int          phase;

  private Image  bgImage;
  private Image  logoImage;

  private int      screenW;
  private int      screenH;
  private int      logoW;
  private int      logoH;
  /**
   * Permutation of tile numbers giving the reveal order; tileIndex is the next position to use.
   */
  private int[]    tileOrder;
  private int      tileCols;
  private int      tileRows;
  private boolean[] revealed;
  /**
   * Tiles revealed per 50 ms step; starts at 1 and grows by one each step.
   */
  private int      revealBatch;
  private int      tileIndex;
  /**
   * Offsets that centre the 32-pixel background grid; initTiles recomputes them.
   */
  private int      offsetY            = 8;
  private int      offsetX            = 8;

  /**
   * Off-screen image holding the black fill and background; painting does nothing until it exists.
   */
  private Image    cachedFrame        = null;

  public IntroScene() {
    new Object();
  }

  @Override
  public boolean handleEvent(int event, Object payload) {
    boolean keepRunning = true;

    switch (event) {
      case 4: { // init
        this.app = Maglet.getInstance();
        this.app.startTick(50L);
        this.phase = 0;
        this.app.requestRepaint();
        this.lastFrameMillis = System.currentTimeMillis();
        break;
      }
      case 6: {
        this.lastFrameMillis = System.currentTimeMillis();
        break;
      }
      case 3: { // update
        update();
        this.app.requestRepaint();
        break;
      }
      case 7: {
        this.app.startTick(0L);
        this.releaseBuffer();
        keepRunning = false;
        break;
      }
      case 1: { // paint
        Graphics g = (Graphics) payload;
        this.paintTiles(g);
        break;
      }
      case 5:
      case 8:
      case 9:
        break;
      // Unrecognised events return true at once, skipping the phase check below.
      default:
        return true;
    }

    // Reaching phase 3 ends the scene on whatever event comes next.
    if (this.phase == 3) {
      keepRunning = false;
    }

    return keepRunning;
  }

  private void loadImages() {
    Image bg = null;
    Image logo = null;

    try {
      String path = "/lib-intro_ralvidor_logo.png";
      // ImageLoader returns null instead of throwing on an unreadable file. A null background is
      // tolerated because paintBackground checks for it.
      logo = ImageLoader.loadImage(path);

      path = "/lib-intro_bg.png";
      bg = ImageLoader.loadImage(path);
    } catch (Exception e) {
      if (logo == null) {
        return;
      }
    }

    this.initTiles(bg, logo);
  }

  private void initTiles(Image bg, Image logo) {
    this.bgImage = bg;
    this.logoImage = logo;
    this.screenW = this.app.getCanvasWidth();
    this.screenH = this.app.getCanvasHeight();
    this.logoW = this.logoImage.getWidth();
    this.logoH = this.logoImage.getHeight();
    // Integer division drops edge pixels. A 100 by 40 logo gives 12 columns and 5 rows, or 60
    // tiles, and its rightmost 4 pixels are never drawn.
    this.tileRows = this.logoH / 8;
    this.tileCols = this.logoW / 8;
    this.tileOrder = new int[this.tileRows * this.tileCols];

    int i;
    for (i = 0; i < this.tileOrder.length; ++i) {
      this.tileOrder[i] = i;
    }

    this.revealed = new boolean[this.tileRows * this.tileCols];

    for (i = 0; i < this.revealed.length; ++i) {
      this.revealed[i] = false;
    }

    Random rng = new Random();

    // two shuffle passes over the tile reveal order
    for (i = 0; i < 2; ++i) {
      for (int k = 0; k < this.tileOrder.length; ++k) {
        // Forward shuffle step. Masking off the sign bit keeps the remainder non-negative, so j
        // falls in k..length-1 and each position swaps with itself or a later one.
        int j = k + (rng.nextInt() & Integer.MAX_VALUE) % (this.tileOrder.length - k);
        int swap = this.tileOrder[j];
        this.tileOrder[j] = this.tileOrder[k];
        this.tileOrder[k] = swap;
      }
    }

    // The background covers whole 32-pixel tiles only. On a 176-pixel width that is 160 pixels,
    // leaving offsetX = 8 on each side.
    int bgW = this.screenW / 32 * 32;
    int bgH = this.screenH / 32 * 32;
    this.offsetX = (this.screenW - bgW) / 2;
    this.offsetY = (this.screenH - bgH) / 2;
    this.revealBatch = 1;
  }

  private void update() {
    long now = System.currentTimeMillis();
    this.animationTimer += (int) (now - this.lastFrameMillis);
    this.lastFrameMillis = now;

    switch (this.phase) {
      case 0: { // init
        this.loadImages();
        // The buffer covers the whole canvas and gets the background once here, so later paints
        // just copy it.
        Image buffer = Image.createImage(this.app.getCanvasWidth(), this.app.getCanvasHeight());
        this.setBuffer(buffer);
        this.animationTimer = 0;
        this.phase = 1;
        break;
      }
      case 1: { // revealTiles
        try {
          // Each full step of more than 50 ms reveals revealBatch tiles, so batches go 1, 2, 3 and
          // so on; 60 tiles are done after 11 steps, since 1+2+...+11 = 66. The inner break leaves
          // only the for loop, and the while keeps consuming time with phase already 2.
          while (this.animationTimer > 50) {
            this.animationTimer -= 50;

            for (int i = 0; i < this.revealBatch; ++i) {
              if (this.tileIndex >= this.tileOrder.length) {
                this.phase = 2;
                this.holdTimer = 0;
                break;
              }

              int j = this.tileOrder[this.tileIndex++];
              this.revealed[j] = true;
            }

            ++this.revealBatch;
          }
        } catch (Exception e) {
          ;
        }
        break;
      }
      case 2: { // hold
        // Hold time adds up across updates; phase 3 starts once it passes 1500 ms.
        this.holdTimer += this.animationTimer;
        this.animationTimer = 0;
        if (this.holdTimer > 1500) {
          this.phase = 3;
        }
        break;
      }
      default:
        break;
    }
  }

  private void paintTiles(Graphics g) {
    if (this.cachedFrame != null) {
      g.drawImage(this.cachedFrame, 0, 0, 20);

      for (int i = 0; i < this.revealed.length; ++i) {
        if (this.revealed[i]) {
          int tile = this.tileOrder[i];
          // Tile numbers run row by row. With 12 columns, tile 14 is at column 2, row 1, so tx =
          // 16 and ty = 8 inside the logo, which is centred on screen.
          int tx = tile % this.tileCols * 8;
          int ty = tile / this.tileCols * 8;
          int centerX = (this.screenW - this.logoW >> 1) + tx;
          int centerY = (this.screenH - this.logoH >> 1) + ty;
          drawClipped(g, this.logoImage, centerX, centerY, 8, 8, tx, ty);
        }
      }

    }
  }

  private void paintBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, this.screenW, this.screenH);
    int tilesX = this.screenW / 32;
    int tilesY = this.screenH / 32;
    if (this.bgImage != null) {
      for (int ty = 0; ty < tilesY; ++ty) {
        for (int tx = 0; tx < tilesX; ++tx) {
          int dx = this.offsetX + tx * 32;
          int dy = this.offsetY + ty * 32;
          // pick edge or middle piece of the 3x3 background sheet
          int srcY;
          // The bottom row and right column are checked first, so a single row or column of tiles
          // gets the bottom or right edge piece.
          if (ty == tilesY - 1) {
            srcY = 64;
          } else if (ty == 0) {
            srcY = 0;
          } else {
            srcY = 32;
          }

          int srcX;
          if (tx == tilesX - 1) {
            srcX = 64;
          } else if (tx == 0) {
            srcX = 0;
          } else {
            srcX = 32;
          }

          drawClipped(g, this.bgImage, dx, dy, 32, 32, srcX, srcY);
        }
      }
    }

  }

  private void setBuffer(Image buffer) {
    this.cachedFrame = buffer;
    Graphics bufferGraphics = buffer.getGraphics();
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    this.paintBackground(bufferGraphics);
  }

  /**
   * Clips to the w by h target rectangle and draws the whole image shifted so its point (sx, sy)
   * lands at (x, y); anchor 20 is TOP | LEFT. The previous clip is restored afterwards.
   */
  private static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.setClip(x, y, w, h);
    g.drawImage(img, x - sx, y - sy, 20);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  private void releaseBuffer() {
    this.cachedFrame = null;
    // Requests garbage collection after dropping the buffer, then pauses 50 ms before returning.
    System.gc();

    try {
      Thread.sleep(50L);
    } catch (Exception e) {
      ;
    }

  }
}
