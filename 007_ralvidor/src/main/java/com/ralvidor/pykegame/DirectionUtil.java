/*
 * Maps a vector to one of four direction codes by its larger component. It also maps a key code to
 * a sprite class, first through the midlet's game action, then through the raw key code, and
 * finally to 11 when neither matches.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.GameMidlet;

public class DirectionUtil
{
	public static int noneIndex() { return 0; }
	public static int defaultIndex() { return 0; }

	public static int directionOf(int x, int y)
	{
		// Ties go to the vertical axis: for (3, -3) the x test fails and y < 0 gives 1.
		if (Math.abs(x) > Math.abs(y))
			return (x < 0 ? 3 : 4);
		else
			return (y < 0 ? 1 : 2);
	}

	public static int spriteClass(int key)
	{
		GameMidlet api = GameMidlet.getInstance();
		switch (api.getGameAction(key))
		{
		case 1:
			return 1;
		case 2:
			return 3;
		case 5:
			return 4;
		case 6:
			return 2;
		case 8:
			return 0;
		case 11:
			return 6;
		case 29:
		case 30:
			return 5;
		case 31:
			return 0;
		}
		// fall back to the raw key code
		switch (key)
		{
		case 35:
			return 8;
		case 42:
			return 7;
		case 48:
			return 6;
		}
		return 11;
	}
}
