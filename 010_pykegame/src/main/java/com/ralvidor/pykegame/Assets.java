/*
 * Holds the game's static asset tables: resource paths for fonts, windows, MIDI music and sprite
 * images, plus fixed numeric lookup arrays. The class is final and has only static members, so
 * nothing creates it and the arrays are read directly by other classes. SpriteManager.loadImages
 * reads only index 0 of windowPaths and fontPaths, so each of those two arrays must keep at least
 * one entry.
 */
package com.ralvidor.pykegame;

public final class Assets
{
	/**
	 * Each path starts with "/" and is handed unchanged to com.ralvidor.ui.Image.load by
	 * SpriteManager.loadImages.
	 */
	public static final String[] fontPaths =
	{
		"/font1.png"
	};
	
	public static final String[] windowPaths =
	{
		"/window1.png"
	};
	
	/**
	 * Sixteen entries, indices 0 to 15; inserting or reordering a path shifts the index of every
	 * path after it.
	 */
	public static final String[] musicPaths =
	{
		"/charswitch.mid",
		"/combat.mid",
		"/gameover.mid",
		"/hurryup.mid",
		"/levelcomplete.mid",
		"/dooropen.mid",
		"/elevator.mid",
		"/explosion.mid",
		"/fall.mid",
		"/hackfail.mid",
		"/hacksucc.mid",
		"/pickfail.mid",
		"/picksucc.mid",
		"/ventrem.mid",
		"/newlevel.mid",
		"/theme.mid"
	};
	
	/**
	 * Eight entries; any code that picks an image by position depends on this order.
	 */
	public static final String[] spritePaths =
	{
		"/aria.png",
		"/office.png",
		"/airport.png",
		"/street.png",
		"/airport_bg.png",
		"/aria_bg.png",
		"/office_bg.png",
		"/street_bg.png"
	};
	
	/**
	 * Thirteen entries: a leading -1 followed by values that rise strictly from 1 to 37.
	 */
	public static final short[] frameIds =
	{
		-1, 1, 12, 14, 16, 19, 21, 24, 27, 31, 35, 36, 37
	};
	
	static
	{
		byte[] maskTable =
		{
			(byte)0xFF, (byte)0xFF, (byte)0x03, (byte)0xF4,
			(byte)0xFF, (byte)0xC7, (byte)0xFF, (byte)0xBE,
			(byte)0xFF, (byte)0xF7, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xF9, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xF7, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFD,
			(byte)0xFF, (byte)0xBF, (byte)0xFE, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xEF,
			(byte)0xDE, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
			(byte)0xFF, (byte)0xFF, (byte)0x1F
		};
	}
	
	/**
	 * final fixes only the array reference; any class can still overwrite single elements of these
	 * public arrays.
	 */
	public static final byte[] maskTable2 =
	{
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		(byte)0xFF, (byte)0x7F
	};
	
	/**
	 * Has 38 entries, the same count as kindTable and sizeTable; the cast makes the first entry -1
	 * as a short.
	 */
	public static final short[] idTable =
	{
		(short)0xFFFF, (short)0x66, (short)0x50,
		(short)0x54, (short)0x55, (short)0x51,
		(short)0x56, (short)0x57, (short)0x53,
		(short)0x58, (short)0x59, (short)0x5A,
		(short)0x47, (short)0x48, (short)0x4F,
		(short)0x5B, (short)0x5C, (short)0x5D,
		(short)0x6A, (short)0x52, (short)0x5E,
		(short)0x4B, (short)0x4C, (short)0x4D,
		(short)0x60, (short)0x61, (short)0x62,
		(short)0x63, (short)0x64, (short)0x65,
		(short)0x6B, (short)0x4E, (short)0x6C,
		(short)0x6D, (short)0x6E, (short)0x69,
		(short)0x6F, (short)0x70
	};
	
	/**
	 * Every value lies in the range 0 to 3.
	 */
	public static final byte[] kindTable =
	{
		(byte)0x02, (byte)0x01, (byte)0x03, (byte)0x03,
		(byte)0x03, (byte)0x03, (byte)0x03, (byte)0x03,
		(byte)0x03, (byte)0x03, (byte)0x03, (byte)0x03,
		(byte)0x01, (byte)0x01, (byte)0x03, (byte)0x03,
		(byte)0x01, (byte)0x01, (byte)0x01, (byte)0x03,
		(byte)0x03, (byte)0x02, (byte)0x02, (byte)0x02,
		(byte)0x01, (byte)0x01, (byte)0x01, (byte)0x02,
		(byte)0x02, (byte)0x02, (byte)0x02, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x01
	};
	
	/**
	 * Every value lies in the range 4 to 7.
	 */
	public static final byte[] sizeTable =
	{
		(byte)0x04, (byte)0x06, (byte)0x07, (byte)0x07,
		(byte)0x07, (byte)0x07, (byte)0x07, (byte)0x07,
		(byte)0x07, (byte)0x07, (byte)0x07, (byte)0x07,
		(byte)0x06, (byte)0x06, (byte)0x07, (byte)0x07,
		(byte)0x06, (byte)0x06, (byte)0x06, (byte)0x07,
		(byte)0x07, (byte)0x04, (byte)0x04, (byte)0x04,
		(byte)0x06, (byte)0x06, (byte)0x06, (byte)0x04,
		(byte)0x04, (byte)0x04, (byte)0x04, (byte)0x05,
		(byte)0x05, (byte)0x05, (byte)0x05, (byte)0x05,
		(byte)0x05, (byte)0x06
	};
}
