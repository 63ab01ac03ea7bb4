/*
 * Callback contract through which a screen receives typed events carrying two ints and an object.
 */
package com.ralvidor.ui;

public interface EventScreen {
    public boolean handleEvent(int eventType, int arg1, int arg2, Object arg3);
}
