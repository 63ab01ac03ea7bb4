/*
 * Single mutable int, so one count can be shared and changed in place through the same object.
 */
package com.ralvidor.pykegame;

public final class Counter {
    public int value;
}
