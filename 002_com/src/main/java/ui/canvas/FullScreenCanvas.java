/*
 * Full-screen game canvas that translates device key codes to game actions and latches a fire bit
 * into the key-state mask. Each press, repeat or release whose mapped action is 8 sets or clears
 * bit 256 in keyState. getKeyStates merges that bit with the hardware states. getGameAction puts
 * its own table for soft keys and the numeric keypad in front of the platform mapping.
 */
package ui.canvas;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * LCDUI canvas that extends GameCanvas with full-screen support and custom key handling.
 */
public class FullScreenCanvas extends GameCanvas {

  /**
   * Extra key bits OR-ed into getKeyStates; 256 is the GameCanvas FIRE_PRESSED bit.
   */
  protected int     keyState           = 0;
  /**
   * Never changed in this class, so digit, star and pound keys always go through the keypad table.
   */
  private boolean   mapNumericKeys     = true;

  public FullScreenCanvas() {
    // false leaves key events enabled, so the key callbacks below run.
    super(false);
    this.setFullScreenMode(true);
  }

  @Override
  public final void sizeChanged(int width, int height) {
  }

  @Override
  public final int getHeight() {
    return super.getHeight();
  }

  @Override
  public void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
    // Uses this class's mapping, so keypad 5 latches the bit as well as the platform fire key.
    if (this.getGameAction(keyCode) == 8) {
      this.keyState |= 256;
    }

  }

  @Override
  public void keyReleased(int keyCode) {
    super.keyReleased(keyCode);
    if (this.getGameAction(keyCode) == 8) {
      // -257 is ~256, which clears only the fire bit.
      this.keyState &= -257;
    }

  }

  @Override
  public void keyRepeated(int keyCode) {
    super.keyRepeated(keyCode);
    if (this.getGameAction(keyCode) == 8) {
      this.keyState |= 256;
    }

  }

  public final int getGameAction(int keyCode) {
    int gameAction = 0;
    if (keyCode == -21) {
      gameAction = 30;
    }

    if (keyCode == -22) {
      gameAction = 31;
    }

    if (keyCode == 21) {
      gameAction = 30;
    }

    if (keyCode == 22) {
      gameAction = 31;
    }

    // Only codes not matched above reach this point. Digit, star and pound codes (48-57, 42, 35)
    // use the keypad table when mapNumericKeys is set and give 0 otherwise; other codes go to the
    // platform. Keypad 2, 4, 5, 6 and 8 give 1, 2, 8, 5 and 6, star and pound keep their own
    // codes, and other digits give 0.
    if (gameAction == 0 && (this.mapNumericKeys || (keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35)) {
      if (this.mapNumericKeys && (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35)) {
        switch (keyCode) {
          case 35:
            gameAction = 35;
            break;
          case 42:
            gameAction = 42;
            break;
          case 50:
            gameAction = 1;
            break;
          case 52:
            gameAction = 2;
            break;
          case 53:
            gameAction = 8;
            break;
          case 54:
            gameAction = 5;
            break;
          case 56:
            gameAction = 6;
        }
      } else {
        try {
          gameAction = super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
          gameAction = 0;
        }
      }
    }

    return gameAction;
  }

  public final int getKeyStates() {
    // Returns 0 while the canvas is not shown, so latched bits are ignored off screen.
    return !this.isShown() ? 0 : super.getKeyStates() | this.keyState;
  }

  public final int getScreenWidth() {
    return this.getWidth();
  }

  public final int getScreenHeight() {
    return this.getHeight();
  }
}
