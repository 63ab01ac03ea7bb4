package ui.scene;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Utility helpers for safely loading immutable images.
 */
public final class ImageLoader {

  private ImageLoader() {}

  /**
   * Returns null instead of throwing when the resource cannot be read.
   */
  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (IOException e) {
      return null;
    }
  }
}
