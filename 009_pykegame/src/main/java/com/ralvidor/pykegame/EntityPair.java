/*
 * Plain holder pairing an Actor with a DialogBox, with no behaviour.
 */
package com.ralvidor.pykegame;

public class EntityPair {
    public Actor first;
    public DialogBox second;
}
