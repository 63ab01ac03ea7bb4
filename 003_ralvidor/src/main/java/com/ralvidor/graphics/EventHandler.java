/*
 * Callback contract that takes an integer event code with its data and returns a boolean.
 */
package com.ralvidor.graphics;

public interface EventHandler {
	
	public boolean handleEvent(int event, Object data);
}
