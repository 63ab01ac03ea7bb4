/*
 * Callback to which SlicBank forwards script callback instructions, along with the animator and
 * the script array.
 */
package com.ralvidor.slic;

public interface ScriptListener
{
	public void onEvent(Animator sprite, int scriptOffset, int argCount, short[] scriptData);
}
