/*
 * Holds classpath resource paths for fonts, window art, music and backgrounds, plus several
 * numeric lookup tables, all as public static final arrays filled once when the class loads; final
 * fixes each array reference, not its entries.
 */
package com.ralvidor.pykegame;

/**
 * Resource paths and lookup tables used by the game.
 */
public final class GameAssets
{
    public static final String[] fontPaths = new String[] {
        "/font1.png",
    };
    
    public static final String[] windowPaths = new String[] {
        "/window1.png",
    };
    
    /**
     * Sixteen paths at indices 0 to 15; the blank line splits off the last two.
     */
    public static final String[] musicPaths = new String[] {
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
        "/theme.mid",
    };
    
    /**
     * The two groups of four use the same four base names in different orders, so index i and
     * index i + 4 do not name the same base.
     */
    public static final String[] backgroundPaths = new String[] {
        "/aria.png",
        "/office.png",
        "/airport.png",
        "/street.png",
        
        "/airport_bg.png",
        "/aria_bg.png",
        "/office_bg.png",
        "/street_bg.png",
    };
    
    /**
     * Thirteen entries, rising after a leading -1.
     */
    public static final short[] stateIds = new short[] {
        -1, 1, 12, 14, 16, 19, 21, 24, 27, 31, 35, 36, 37,
    };
    
    public static final byte[] flagTable2 = new byte[] {
        -1, -1, -1, -1, -1, 127
    };
    
    /**
     * Holds 38 entries, as do widthTable and heightTable, so any index from 0 to 37 is valid in
     * all three; entry 0 here is -1.
     */
    public static final short[] indexTable = new short[] {
        -1, 81, 59, 63,
        64, 60, 65, 66,
        62, 67, 68, 69,
        50, 51, 58, 70,
        71, 72, 85, 61,
        73, 54, 55, 56,
        75, 76, 77, 78,
        79, 80, 86, 57,
        87, 88, 89, 84,
        90, 91
    };        
    
    public static final byte[] widthTable = new byte[] {
        2, 1, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 1, 1, 3, 3,
        1, 1, 1, 3, 3, 2, 2, 2,
        1, 1, 1, 2, 2, 2, 2, 0,
        0, 0, 0, 0, 0, 1
    };
    
    public static final byte[] heightTable = new byte[] {
        4, 6, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 6, 6, 7, 7,
        6, 6, 6, 7, 7, 4, 4, 4,
        6, 6, 6, 4, 4, 4, 4, 5,
        5, 5, 5, 5, 5, 6
    };
    
    static {
        //Built but never stored
        byte[] flagTable = {-1, -1, 3, -12, -1, -57, -1, -66, -1, -9, -1, -1, -1, -1, -1, -1, -1, -7, -1, -1, -1, -1, -1, -1,
                -9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -3, -1, -65, -2, -1, -1, -1, -1, -17, -34,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 31};
    }
}
