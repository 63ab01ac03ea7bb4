/*
 * Holds the game's settings as static fields that are shared by the rest of the program. The set
 * method fills every field: sprite and sound paths, font and sprite indices, and window sizes
 * scaled from the screen size of the maglet passed in. Until set runs, the fields keep Java's
 * defaults of zero, false and null, so set has to be called before anything reads them. Two
 * helpers build filenames: one maps a flat level index onto three numbered groups of level files,
 * and the other maps a track index onto a music file.
 */
package com.ralvidor;

import com.ralvidor.pykegame.LayeredMaglet;

public class GameConfig
{
    /**
     * Index of the default font; set gives it 0 and then copies it into boxFont, statusFont and
     * tikiFont, so it must be assigned before those copies.
     */
    public static int systemFont;
    public static int systemWindow;

    /** Font used for the box text */
    public static int boxFont;
    /** Font used for the selected box text */
    public static int boxFontSelected;

    /** Stone sprite image */
    public static String boxStone1;
    /** Metal sprite image */
    public static String boxStone2;
    /** Empty sprite image */
    public static String boxStone0;
    /** Lock sprite in validation mode */
    public static String boxLock1;
    /** Lock sprite in not validation mode */
    public static String boxLock2;

    /**
     * Sprite paths for the four swap directions: vertical, horizontal and the two diagonals, each
     * diagonal named by the corners it joins.
     */
    public static String swapVertical;
    public static String swapHorizontal;
    public static String swapUpLeftDownRight;
    public static String swapUpRightDownLeft;
    /** Background sprite image for the temporary box */
    public static String linkBox;
    /**
     * Sprite paths for links in the same four directions as the swap sprites above.
     */
    public static String linkVertical;
    public static String linkHorizontal;
    public static String linkUpLeftDownRight;
    public static String linkUpRightDownLeft;

    /**
     * Font indices for the status bar and tiki text; set makes both equal to systemFont.
     */
    public static int statusFont;
    public static int tikiFont;

    /** Width for the statusbar's text */
    public static int statusBarTileWidth;
    /** First row of the statusbar's text */
    public static int statusBarRow1Y;
    /** Second row of the statusbar text */
    public static int statusBarRow2Y;
    /**
     * Vertical offset for tiki mouth text; set gives it 22.
     */
    public static int tikiMouthY;
    /** Statusbar sprite image */
    public static String statusBar;

    /** Sprite to indicate a found bonus word */
    public static String bonusWordIndicatorFound;
    /** Sprite to indicate a not found bonus word */
    public static String bonusWordIndicatorNotFound;

    /** Yellow indicator image to indicate a valid word */
    public static String wordValidLight;
    /** Red indicator image to indicate a invalid word */
    public static String wordInvalidLight;
    /** White indicator image to indicate part of a word */
    public static String wordPartialLight;

    /** Background image */
    public static String tikiBackground;
    /** Column base image */
    public static String tikiPoleBase;
    /** Column top image  */
    public static String tikiPoleTop;
    /** Column parts images */
    public static String tikiPolePart1;
    public static String tikiPolePart2;
    public static String tikiPolePart3;
    public static String tikiTextPlate;

    public static String arrowLeft;
    public static String arrowRight;
    public static String arrowUp;
    public static String arrowDown;

    /**
     * Each sprite field holds a sprite index, and the Seq field after it holds the sequence used
     * within that sprite. set uses bubble 1, second bubble 6, explosion 2, loading 8 and cursor 9.
     */
    public static int spriteBubble;
    public static int spriteBubbleDefaultSeq;
    public static int spriteBubble2;
    public static int spriteBubble2DefaultSeq;
    public static int spriteCursor;
    public static int spriteCursorSeq;
    public static int spriteExplosion;
    public static int spriteExplosionSeq;
    public static int loadingSprite;
    public static int loadingSpriteSeq;

    public static String title;
    public static String textPlate;
    public static String tileset;
    /**
     * Size in pixels of one tile of the tileset; set uses 16 by 16.
     */
    public static int tileW;
    public static int tileH;

    /**
     * Window sizes in pixels; set derives each one from the maglet's width and height by integer
     * percentage.
     */
    public static int helpWindowWidth;
    public static int helpWindowHeight;
    public static int systemWindowWidth;
    public static int systemWindowHeight;
    public static int standardWindowWidth;
    public static int standardWindowHeight;

    /**
     * windowPackPolicy is derived from this value and is true for any nonzero value, so the 2
     * chosen in set makes it true.
     */
    public static int windowPolicy;
    public static boolean windowPackPolicy;
    public static String menuSelectionIcon;

    /** Total number of levels */
    public static int numberOfLevel;
    /**
     * Count of modes; set starts it at 1 and increments it, leaving 2.
     */
    public static int modeCount;

    /** Filenames of the backgrounds images */
    public static String[] backgrounds;
    /** Maximum number of sounds to be loaded at the same time */
    public static int maxNumberOfLoadedAudioFile;

    /** Filename for the title music */
    public static String titleMusic;
    /** Number of different tracks for the background music */
    public static int numberOfBackgroundMusic;
    /** Filename for the stone sound at validation */
    public static String soundBreakStone;
    /** Filename for the metal sound at validation */
    public static String soundBreakMetal;
    /** Filename for the swap sound */
    public static String soundSwap;
    /** Filename for the complete word sound */
    public static String soundCompleteWord;

    /** Number of different bomb sounds */
    public static int numberOfBombTypes;
    /** Filename for the bomb sounds */
    public static String[] soundBomb;

    /** Filename for the new fish sound */
    public static String soundNewFish;
    /** Filename for the increase fish progress sound */
    public static String soundPartialFish;

    /**
     * The five fish arrays are parallel: index k in each of them describes the same fish, and each
     * array has numberOfFish entries.
     */
    public static int numberOfFish;
    public static int[] fishSprites;
    public static int[] fishSequenceLeft;
    public static int[] fishSequenceRight;
    /**
     * Numeric ids for each fish's name and description. In every entry set writes, the name id is
     * exactly 34 more than the description id.
     */
    public static int[] fishNames;
    public static int[] fishDescriptions;
    
    
    /**
     * Assigns every field in a fixed order. The argument is cast to LayeredMaglet to read the
     * screen size, so it must be one, or a ClassCastException is thrown. Calling set again
     * allocates new fish and bomb arrays.
     */
    public static void set( RalvidorGame maglet )
    {
        // Sizes
        int w = ((LayeredMaglet)maglet).get_width();
        int h = ((LayeredMaglet)maglet).get_height();

        // Must come before the box and status font assignments, which copy this value.
        systemFont = 0;
        systemWindow = 0;

        // Box
        boxFont = systemFont;
        boxFontSelected = 1;
        boxLock1 = "/boxLock1.png";
        boxLock2 = "/boxLock2.png";
        boxStone1 = "/boxStoneSmall.png";
        boxStone2 = "/boxStrongSmall.png";
        boxStone0 = "/boxRegSmall.png";
        
        swapVertical = "/switchVert.png";
        swapHorizontal = "/switchHor.png";
        swapUpLeftDownRight = "/switchDiag1.png";
        swapUpRightDownLeft = "/switchDiag2.png";
        
        linkBox = "/connectBox.png";
        linkVertical = "/connectVert.png";
        linkHorizontal = "/connectHor.png";
        linkUpLeftDownRight = "/connectDia1.png";
        linkUpRightDownLeft = "/connectDia2.png";

        // Statusbar
        statusFont = systemFont;
        tikiFont = systemFont;

        statusBarTileWidth = 5;
        statusBarRow1Y = 5;
        statusBarRow2Y = 17;
        tikiMouthY = 22;
        statusBar     = "/scoreboard.png";
        
        bonusWordIndicatorFound    = "/bonuson.png";
        bonusWordIndicatorNotFound = "/bonusoff.png";
        
        wordValidLight   = "/yellowIndicator.png";
        wordInvalidLight = "/redIndicator.png";
        wordPartialLight = "/whiteIndicator.png";
        
        // Tiki
        tikiBackground = "/tikiback.png";
        tikiPoleBase = "/tikiBottom.png";
        tikiPoleTop = "/tiki1.png";
        tikiPolePart1 = "/tiki2.png";
        tikiPolePart2 = "/tiki3.png";
        tikiPolePart3 = "/tiki4.png";
        tikiTextPlate = "/tikimouth.png";

        // Arrows
        arrowLeft  = "/leftarrowgold.png";
        arrowRight = "/rightarrowgold.png";
        arrowUp    = "/uparrowgold.png";
        arrowDown  = "/downarrowgold.png";
        
        // Bubble
        loadingSprite = 8;
        loadingSpriteSeq = 1;
        spriteBubble = 1;
        spriteBubbleDefaultSeq = 0;
        spriteBubble2 = 6;
        spriteBubble2DefaultSeq = 0;
        spriteExplosion = 2;
        spriteExplosionSeq = 0;
        title = "/title.png";
        textPlate = "/pressanykey.png";

        tileset = "/backgroundTiles.png";
        tileW = 16;
        tileH = 16;
        
        // Cursor
        spriteCursor = 9;
        spriteCursorSeq = 0;
        
        // Multiplying before dividing keeps integer precision. For example, a 240 by 320 screen
        // gives a help window of 168 by 192.
        helpWindowWidth = (w*7) / 10;
        helpWindowHeight = (h*6) / 10;
        
        // default windows
        {
            // 85 percent of each side; on a 240 by 320 screen this is 204 by 272.
            systemWindowWidth = (w*85) / 100;
            systemWindowHeight = (h*85) / 100;

            // 90 percent of each side; on a 240 by 320 screen this is 216 by 288.
            standardWindowWidth = (w*9) / 10;
            standardWindowHeight = (h*9) / 10;
        }
        
        // Menu
        menuSelectionIcon = "/starfish.png";

        windowPolicy = 2;
        // Derived after windowPolicy is set, so changing the policy value above also changes the
        // pack flag.
        windowPackPolicy = windowPolicy != 0;

        // Fish
        numberOfFish = 30;
        fishSprites = new int[numberOfFish];
        fishSequenceLeft = new int[numberOfFish];
        fishSequenceRight = new int[numberOfFish];
        fishNames = new int[numberOfFish];
        fishDescriptions = new int[numberOfFish];
        
        // The first block writes slot 0, and each later block pre-increments i before writing, so
        // the last block writes slot 29. Adding a fish block without raising numberOfFish throws
        // ArrayIndexOutOfBoundsException. Every fish uses sequence 0 for facing left and 1 for
        // facing right.
        int i = 0;
        fishSprites[i] = 8;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 150;
        fishDescriptions[i] = 116;

        fishSprites[++i] = 31;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 151;
        fishDescriptions[i] = 117;

        fishSprites[++i] = 7;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 152;
        fishDescriptions[i] = 118;

        fishSprites[++i] = 25;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 153;
        fishDescriptions[i] = 119;

        fishSprites[++i] = 32;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 154;
        fishDescriptions[i] = 120;

        fishSprites[++i] = 29;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 155;
        fishDescriptions[i] = 121;

        fishSprites[++i] = 3;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 156;
        fishDescriptions[i] = 122;

        fishSprites[++i] = 11;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 157;
        fishDescriptions[i] = 123;

        fishSprites[++i] = 15;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 158;
        fishDescriptions[i] = 124;

        fishSprites[++i] = 20;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 159;
        fishDescriptions[i] = 125;

        fishSprites[++i] = 23;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 160;
        fishDescriptions[i] = 126;

        fishSprites[++i] = 17;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 161;
        fishDescriptions[i] = 127;

        fishSprites[++i] = 24;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 162;
        fishDescriptions[i] = 128;

        fishSprites[++i] = 30;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 163;
        fishDescriptions[i] = 129;

        fishSprites[++i] = 19;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 164;
        fishDescriptions[i] = 130;

        fishSprites[++i] = 4;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 165;
        fishDescriptions[i] = 131;

        fishSprites[++i] = 22;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 166;
        fishDescriptions[i] = 132;

        fishSprites[++i] = 28;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 167;
        fishDescriptions[i] = 133;

        fishSprites[++i] = 16;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 168;
        fishDescriptions[i] = 134;

        fishSprites[++i] = 5;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 169;
        fishDescriptions[i] = 135;

        fishSprites[++i] = 12;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 170;
        fishDescriptions[i] = 136;

        fishSprites[++i] = 18;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 171;
        fishDescriptions[i] = 137;

        fishSprites[++i] = 10;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 172;
        fishDescriptions[i] = 138;

        fishSprites[++i] = 27;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 174;
        fishDescriptions[i] = 140;

        fishSprites[++i] = 33;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 175;
        fishDescriptions[i] = 141;

        fishSprites[++i] = 26;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 176;
        fishDescriptions[i] = 142;

        fishSprites[++i] = 21;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 177;
        fishDescriptions[i] = 143;

        fishSprites[++i] = 13;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 178;
        fishDescriptions[i] = 144;

        fishSprites[++i] = 14;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 179;
        fishDescriptions[i] = 145;

        fishSprites[++i] = 34;
        fishSequenceLeft[i] = 0;
        fishSequenceRight[i] = 1;
        fishNames[i] = 181;
        fishDescriptions[i] = 147;

        // Music
        numberOfBackgroundMusic = 0;
        titleMusic = "/theme.mid";
        numberOfBackgroundMusic = 3;
        
        // Now setup amount of preload and static sound files
        maxNumberOfLoadedAudioFile = 1;

        // Word breaking
        soundBreakStone = "/stone.mid";
        soundBreakMetal = "/metal.mid";
        soundSwap = "/swap.mid";
        soundCompleteWord = "/word.mid";

        // Counts the four sounds assigned just above: stone, metal, swap and complete word.
        maxNumberOfLoadedAudioFile += 4;

        // Bombs
        numberOfBombTypes = 6;
        // The array length follows numberOfBombTypes, so indices 0 to 5 are filled next; a new
        // bomb type needs both a larger count and a new slot.
        soundBomb = new String[numberOfBombTypes];
        soundBomb[0] = "/1firework.mid";
        soundBomb[1] = "/2grenade.mid";
        soundBomb[2] = "/3dynamite.mid";
        soundBomb[3] = "/4bomb.mid";
        soundBomb[4] = "/5timebomb.mid";
        soundBomb[5] = "/6nuke.mid";
        
        // Adds the bomb sound count, taking the total from 5 to 11.
        maxNumberOfLoadedAudioFile += numberOfBombTypes;

        // Fish
        soundNewFish = "/new_fish.mid";
        soundPartialFish = "/partial_fish.mid";
        
        // Adds the two fish sounds, taking the total to 13.
        maxNumberOfLoadedAudioFile += 2;

        // Main levels
        numberOfLevel = 100;
        numberOfLevel += 25; // bonus levels
        numberOfLevel += 25; // change levels
        
        // Ends at 2 after the increment.
        modeCount = 1;
        modeCount++;
    }

    /**
     * Maps a zero-based level onto one of three groups. For example, 0 gives "/std1.lvl", 99 gives
     * "/std100.lvl", 100 gives "/bns1.lvl", 124 gives "/bns25.lvl", 125 gives "/chg1.lvl" and 149
     * gives "/chg25.lvl".
     */
    public static String getLevelFilename( int level, int levelflags ) {
        // levels begin at 0, filenames at 1
        if (level < 100) {
            return  "/std"+(level + 1)+".lvl";
        }
        // Rebases the index so it counts from the start of the bonus group; the next subtraction
        // does the same for the change group.
        level-=100;
        if (level < 25) {
            return  "/bns"+(level + 1)+".lvl";
        }
        level-=25;
        if (level < 25) {
            return  "/chg"+(level + 1)+".lvl";
        }
        // Any level of 150 or more falls through here, so callers must handle a null filename.
        return null;
    }

    /**
     * The literal "0" before the number suits tracks 0 to 8. Index 0 gives "/track01.mid" and
     * index 2 gives "/track03.mid", while index 9 would give "/track010.mid".
     */
    public static String getBackgroundMusicFilename( int track_index ) {
        return  "/track0"+(track_index + 1)+".mid";
    }
}
