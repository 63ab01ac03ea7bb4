package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;

/**
 * Maps a key code to one of the 13 game keys: 0 fire, 1 up, 2 down, 3 left, 4 right, 5 left soft
 * key (menu), 6 key '0', 7 '*', 8 '#', 11 any other key, 12 right soft key.
 */
public final class KeyMapper {
    /**
     * Game actions are checked first. Actions 29 and 30 both give key 5. A code whose action
     * matches no case falls back to its raw value, and then to 11.
     */
    public static int mapKey(int keyCode) {
        switch (Maglet.getInstance().toGameAction(keyCode)) {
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
                return 12;
            default:
                // Reached only when the game action matched none of the cases above.
                switch (keyCode) {
                    // The usual soft key codes, which the canvas leaves unmapped.
                    case -6:
                        return 5;
                    case -7:
                        return 12;
                    case 35:
                        return 8;
                    case 42:
                        return 7;
                    case 48:
                        return 6;
                    default:
                        return 11;
                }
        }
    }
}
