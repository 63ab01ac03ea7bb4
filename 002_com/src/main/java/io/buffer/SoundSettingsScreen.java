/*
 * Shows a sound on/off prompt, lets the player switch between the two choices and then applies the
 * choice to the game's sound manager. A host drives it through handleEvent with integer event
 * codes. Init sets up the hint text and clock, key events change the soundOn flag, update advances
 * a three-frame animation and refreshes the "Sound On"/"Sound Off" caption, and paint draws
 * everything from one sprite sheet. All state except the hint label is static and shared across
 * instances. Once confirmation sets state to 1, the next update drops the sprite sheet and returns
 * false.
 */
package io.buffer;

import com.ralvidor.pykegame.PykeGame;
import com.ralvidor.pykegame.TextBuffer;

import com.ralvidor.maglet.Maglet;
import ui.scene.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene that lets the player toggle sound settings.
 */
public final class SoundSettingsScreen {

  /**
   * 0 while the prompt is active; 1 after confirmation, which makes update return false.
   */
  private static byte    state              = 0;
  /**
   * Source rectangles in the sprite sheet, one per index across these four arrays. Indexes 0 to 2
   * are animation frames; paint draws the others according to soundOn.
   */
  private final static int[] srcX            = new int[]{0, 17, 36, 56, 87, 122, 122};
  private final static int[] srcY            = new int[]{0, 0, 0, 7, 6, 0, 22};
  private final static int[] spriteWidths    = new int[]{17, 19, 20, 31, 35, 18, 18};
  private final static int[] spriteHeights   = new int[]{41, 41, 41, 31, 35, 22, 19};
  private static int     animFrame          = 0;
  private static Image   spriteSheet;
  private static int     frameTimer;
  private static long    lastTime;
  private static boolean soundOn;
  private static PykeGame game;
  private TextBuffer     hintLabel;

  static {
    // Loaded once when the class initialises; ImageLoader yields null if the image cannot be read.
    String path = "/sound_prompt.png";
    spriteSheet = ImageLoader.loadImage(path);
  }

  public SoundSettingsScreen(PykeGame gameRef) {
    game = gameRef;
  }

  public final boolean handleEvent(int event, int action, Object payload) {
    switch (event) {
      case 4: {
        this.hintLabel = new TextBuffer(35);
        this.hintLabel.clear();
        this.hintLabel.appendString("Press OK to select");
        // Starting the clock here keeps the first update from counting time spent before the
        // screen opened.
        lastTime = System.currentTimeMillis();
        return true;
      }
      case 9: {
        // Key codes go through the host's mapping to game actions before handleAction sees them.
        return handleAction(((Maglet) game).toGameAction(action));
      }
      case 6: {
        // Resets the clock, so the gap since the last update does not count toward the animation
        // timer.
        lastTime = System.currentTimeMillis();
        return true;
      }
      case 3: {
        return update();
      }
      case 1: {
        this.paint((Graphics) payload);
        return true;
      }
      default: {
        return false;
      }
    }
  }

  private final void paint(Graphics g) {
    // Centres sprite 6 on the left quarter line and sprite 5 on the right three-quarter line, both
    // centred vertically. On a 176 by 208 canvas, leftX is 44 - 9 = 35, leftY is 104 - 9 = 95 and
    // rightX is 132 - 9 = 123.
    int leftX = ((Maglet) game).getCanvasWidth() / 4 - spriteWidths[6] / 2;
    int leftY = ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[6] / 2;
    int rightX = ((Maglet) game).getCanvasWidth() * 3 / 4 - spriteWidths[5] / 2;
    int rightY = ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[5] / 2;
    g.setColor(0);
    g.fillRect(0, 0, ((Maglet) game).getCanvasWidth(), ((Maglet) game).getCanvasHeight());
    // The current animation frame sits just right of the left sprite, at leftX plus sprite 6's
    // width, and is centred vertically on its own height.
    switch (animFrame) {
      case 0:
        g.drawRegion(spriteSheet, srcX[0], srcY[0], spriteWidths[0], spriteHeights[0], 0,
            leftX + spriteWidths[6], ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[0] / 2, 0);
        break;
      case 1:
        g.drawRegion(spriteSheet, srcX[1], srcY[1], spriteWidths[1], spriteHeights[1], 0,
            leftX + spriteWidths[6], ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[1] / 2, 0);
        break;
      case 2:
        g.drawRegion(spriteSheet, srcX[2], srcY[2], spriteWidths[2], spriteHeights[2], 0,
            leftX + spriteWidths[6], ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[2] / 2, 0);
        break;
      default:
        break;
    }

    // Sprites 4 and 3 are drawn after 6 and 5, so they land on top of them, each shifted left by
    // half the width of the sprite beneath.
    if (soundOn) {
      g.drawRegion(spriteSheet, srcX[6], srcY[6], spriteWidths[6], spriteHeights[6], 0, leftX, leftY, 0);
      g.drawRegion(spriteSheet, srcX[4], srcY[4], spriteWidths[4], spriteHeights[4], 0,
          leftX - spriteWidths[6] / 2, ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[4] / 2, 0);
      g.drawRegion(spriteSheet, srcX[5], srcY[5], spriteWidths[5], spriteHeights[5], 0, rightX, rightY, 0);
      g.drawRegion(spriteSheet, srcX[3], srcY[3], spriteWidths[3], spriteHeights[3], 0,
          rightX - spriteWidths[5] / 2, ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[3] / 2, 0);
    } else {
      g.drawRegion(spriteSheet, srcX[5], srcY[5], spriteWidths[5], spriteHeights[5], 0, leftX, rightY, 0);
      g.drawRegion(spriteSheet, srcX[6], srcY[6], spriteWidths[6], spriteHeights[6], 0, rightX, leftY, 0);
      g.drawRegion(spriteSheet, srcX[3], srcY[3], spriteWidths[3], spriteHeights[3], 0,
          rightX - spriteWidths[5] / 2, ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[3] / 2, 0);
      g.drawRegion(spriteSheet, srcX[4], srcY[4], spriteWidths[4], spriteHeights[4], 0,
          rightX - spriteWidths[6] / 2 - 2, ((Maglet) game).getCanvasHeight() / 2 - spriteHeights[4] / 2, 0);
    }

    // The caption built by update sits at four fifths of the height. The hint line goes below it
    // by the font's pageWidth plus lineSpacing.
    game.dialog.drawText(g, game.resourceBuffer,
        ((Maglet) game).getCanvasWidth() / 2 - game.dialog.measureText(game.resourceBuffer) / 2,
        ((Maglet) game).getCanvasHeight() * 4 / 5);
    game.dialog.drawText(g, this.hintLabel,
        ((Maglet) game).getCanvasWidth() / 2 - game.dialog.measureText(this.hintLabel) / 2,
        ((Maglet) game).getCanvasHeight() * 4 / 5 + game.dialog.fontMetrics.pageWidth + game.dialog.fontMetrics.lineSpacing);
  }

  /**
   * Action values 2, 5 and 8 match the MIDP Canvas LEFT, RIGHT and FIRE constants. LEFT and RIGHT
   * only flip the flag; only 8 applies it and ends the prompt.
   */
  private static boolean handleAction(int action) {
    switch (action) {
      case 2:
        soundOn = true;
        return true;
      case 5:
        soundOn = false;
        return true;
      case 8:
        game.soundManager.setEnabled(soundOn);
        // When the manager reports volume 0 after enabling, setCurrent(66) is also called on it.
        if (game.soundManager.volume == 0) {
          game.soundManager.setCurrent(66);
        }

        state = 1;
        return true;
      default:
        return false;
    }
  }

  private static boolean update() {
    long now = System.currentTimeMillis();
    // Accumulates the milliseconds elapsed since the last update or clock reset.
    frameTimer += (int) (now - lastTime);
    lastTime = now;
    // The caption is rebuilt on every update in the game's shared resourceBuffer, which paint then
    // draws.
    if (soundOn) {
      game.resourceBuffer.clear();
      game.resourceBuffer.appendString("Sound On");
    } else {
      game.resourceBuffer.clear();
      game.resourceBuffer.appendString("Sound Off");
    }

    switch (state) {
      case 0: {
        ((Maglet) game).requestRepaint();
        // Once 400 ms have built up, the frame steps from 0 to 1 to 2 and back to 0. The timer is
        // reset to 0, so any time beyond 400 ms is dropped.
        if (frameTimer >= 400) {
          switch (animFrame) {
            case 0:
              frameTimer = 0;
              animFrame = 1;
              break;
            case 1:
              frameTimer = 0;
              animFrame = 2;
              break;
            case 2:
              frameTimer = 0;
              animFrame = 0;
          }
        }

        return true;
      }
      case 1: {
        // Releases the sprite sheet; returning false tells the host the screen is finished.
        spriteSheet = null;
        return false;
      }
      default: {
        return false;
      }
    }
  }
}
