package ui.scene;

/**
 * Common contract for screen-based controllers.
 */
public interface Scene {

  /**
   * Returns false once the scene has finished and should be left; unknown events return true.
   */
  boolean handleEvent(int event, Object payload);
}
