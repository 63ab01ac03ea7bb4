/*
 * Collects the game's fixed resource paths and numeric lookup tables as public static arrays that
 * other code reads by index; it has no methods or per-instance state.
 */
package com.ralvidor.pykegame;

/**
 * Static resource paths and lookup tables used by the game.
 */
public class GameData {
    /**
     * A single entry, so index 0 is the only valid lookup.
     */
    public static final String[] fontPaths = {
        "/font1.png"
    };

    public static final String[] windowPaths = {
        "/window1.png"
    };

    /**
     * Sixteen MIDI paths whose position is their index, so inserting or reordering an entry shifts
     * every later index.
     */
    public static final String[] musicPaths = {
        "/charswitch.mid", "/combat.mid", "/gameover.mid", "/hurryup.mid", "/levelcomplete.mid",
        "/dooropen.mid", "/elevator.mid", "/explosion.mid", "/fall.mid", "/hackfail.mid",
        "/hacksucc.mid", "/pickfail.mid", "/picksucc.mid", "/ventrem.mid", "/newlevel.mid",
        "/theme.mid"
    };

    /**
     * The four plain images come first, and the four "_bg" images take indices 4 to 7 in a
     * different order from the first four.
     */
    public static final String[] imagePaths = {
        "/aria.png", "/office.png", "/airport.png", "/street.png", "/airport_bg.png",
        "/aria_bg.png", "/office_bg.png", "/street_bg.png"
    };

    /**
     * Thirteen entries that rise strictly after the leading -1.
     */
    public static final short[] levelThresholds = {
        -1, 1, 12, 14, 16, 19, 21, 24, 27, 31, 35, 36, 37
    };

    /**
     * The casts are needed because values above 0x7F do not fit Java's signed byte without one; 21
     * rows of three give 63 bytes.
     */
    public static final byte[] statusMasks = {
        (byte)0xFF, (byte)0xFF, (byte)0x03,
        (byte)0xF4, (byte)0xFF, (byte)0xC7,
        (byte)0xFF, (byte)0xBE, (byte)0xFF,
        (byte)0xF7, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xF9,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xF7, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFD, (byte)0xFF, (byte)0xBF,
        (byte)0xFE, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xEF,
        (byte)0xDE, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0x1F
    };

    public static final byte[] edgeMasks = {
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x7F
    };

    /**
     * The (short)0xFFFF cast stores -1. Like paramCounts and paramSizes, this table has 38
     * entries.
     */
    public static final short[] glyphIndices = {
        (short)0xFFFF, 0x0051, 0x003B, 0x003F, 0x0040, 0x003C, 0x0041, 0x0042,
        0x003E, 0x0043, 0x0044, 0x0045, 0x0032, 0x0033, 0x003A, 0x0046,
        0x0047, 0x0048, 0x0055, 0x003D, 0x0049, 0x0036, 0x0037, 0x0038,
        0x004B, 0x004C, 0x004D, 0x004E, 0x004F, 0x0050, 0x0056, 0x0039,
        0x0057, 0x0058, 0x0059, 0x0054, 0x005A, 0x005B
    };

    /**
     * Each value lies between 0 and 3.
     */
    public static final byte[] paramCounts = {
        0x02, 0x01, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03,
        0x03, 0x03, 0x03, 0x03, 0x01, 0x01, 0x03, 0x03,
        0x01, 0x01, 0x01, 0x03, 0x03, 0x02, 0x02, 0x02,
        0x01, 0x01, 0x01, 0x02, 0x02, 0x02, 0x02, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x01
    };

    /**
     * Each value lies between 4 and 7.
     */
    public static final byte[] paramSizes = {
        0x04, 0x06, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07,
        0x07, 0x07, 0x07, 0x07, 0x06, 0x06, 0x07, 0x07,
        0x06, 0x06, 0x06, 0x07, 0x07, 0x04, 0x04, 0x04,
        0x06, 0x06, 0x06, 0x04, 0x04, 0x04, 0x04, 0x05,
        0x05, 0x05, 0x05, 0x05, 0x05, 0x06
    };
}
