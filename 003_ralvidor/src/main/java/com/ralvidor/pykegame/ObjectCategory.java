/*
 * Maps a key code to a small category number. It first checks the action the midlet maps the key
 * to, and only when that action is not listed does it use a few raw key codes, with 11 for
 * anything else. Several inputs share a result: actions 8 and 31 give 0, actions 29 and 30 give 5,
 * and action 11 and raw key 48 both give 6.
 */
package com.ralvidor.pykegame;

import com.ralvidor.engine.BaseGameMidlet;

public final class ObjectCategory {
    public static int categoryOf(int keyCode) {
        switch (BaseGameMidlet.getInstance().mapKeyToAction(keyCode)) {
            case 1: {
                return 1;
            }
            case 2: {
                return 3;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 2;
            }
            case 8: {
                return 0;
            }
            case 11: {
                return 6;
            }
            case 29:
            case 30: {
                return 5;
            }
            case 31: {
                return 0;
            }
            default: {
                // No mapped action: fall back to the raw key code.
                switch (keyCode) {
                    case 35: {
                        return 8;
                    }
                    case 42: {
                        return 7;
                    }
                    case 48: {
                        return 6;
                    }
                    default: {
                        return 11;
                    }
                }
            }
        }
    }
}
