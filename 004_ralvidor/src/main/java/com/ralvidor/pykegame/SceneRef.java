/*
 * Plain holder pairing a scene with a dialog reference.
 */
package com.ralvidor.pykegame;

public final class SceneRef {
   public Scene scene;
   public Dialog owner;
}
