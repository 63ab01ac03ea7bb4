/*
 * Empty interface; the resource bank holds one as its callback.
 */
package com.ralvidor.sprite;

public interface Animatable {

}
