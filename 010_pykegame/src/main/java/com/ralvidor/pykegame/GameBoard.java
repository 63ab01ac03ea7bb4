/*
 * Runs one level of play: it owns a fixed pool of 49 actors, the two map renderers, the camera and
 * several helper controllers (dialog, tutorial, menu, bonus menu, hint system, overlay). Key
 * events come in through pressKey and clearFlag and are routed to whichever mode is showing, and
 * tickTimers advances time. For each unpaused idle frame, tickTimers steps the actors, runs the
 * chase check, drops finished actors, resolves collisions between pool zones, compacts the live
 * index list, advances waves and decides whether the level ends. render then draws the same state
 * through moveCamera and screenX/screenY, which turn 8-bit fixed-point world positions into pixels
 * using scaleX/scaleY. loadLevel must run before either of these does anything, and a small state
 * machine (setState, updateSelection, tickState) pauses play while the camera shows a chosen
 * actor.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Canvas;

public final class GameBoard {

    /**
     * Cycling order used by selectNextTarget: the partnerA key, then the partnerB key, then the
     * goal key; the index of the active actor's key here picks where the search resumes.
     */
    public static final byte[][] kindTable = { Util.partnerAKey, Util.partnerBKey, Util.goalKey };

    /**
     * State values handed to spawnAt for kind 17 pieces, indexed by side; every call in this class
     * passes side 0.
     */
    public static final short[] sideTable = { 0, 1 };

    public PykeGame game;
    public Font hud;
    public LevelData level;
    /**
     * Per-layer count and 13 boolean flags for four input layers, addressed 1-based through
     * flagsFor and countOf; layer 1's count holds the key being handled only while pressKey loops
     * over the pieces, and is 13 (one past the last flag index) otherwise.
     */
    public int[] layerCounts = new int[4];
    public Object[] layerFlags = new Object[4];
    public Camera camera;
    public Actor selected;
    /**
     * Fixed-point ratio with 8 fractional bits from tile pivot to tile origin, set in loadLevel;
     * 256 means world units map one to one onto screen units.
     */
    public int scaleX;
    public int scaleY;
    public MapRenderer background;
    public MapRenderer foreground;

    /**
     * Pool allocated once in the constructor and reused across levels; slots are never replaced,
     * only marked alive or released.
     */
    public Actor[] pieces = new Actor[49];
    /**
     * The first pieceCount entries name the alive slots; rebuildPieceList refills them in
     * ascending slot order, while removeDeadPieces leaves them reordered until that rebuild.
     */
    public short[] pieceIndices = new short[49];

    public int pieceCount;

    /**
     * The pool is split by tag into zones: slots 0-2 tag 1, 3-8 tag 2, 9-28 tag 3, 29-40 tag 4,
     * 41-44 tag 5 and 45-48 tag 6. These fields hold 0, 3, 29, 41 and 45, so zoneStart3 starts tag
     * 4, zoneStart4 starts tag 5 and zoneStart5 starts tag 6; tag 3 has no start field and takes
     * part in no checkPairs call.
     */
    public int zoneStart1;
    public int zoneStart2;
    public int zoneStart3;
    public int zoneStart4;
    public int zoneStart5;

    /**
     * active is the actor under control; partnerA, partnerB and goal are set in spawnPiece from
     * the actor's key bytes and cleared by removeDeadPieces once that actor is done.
     */
    public Actor active;
    public Actor partnerA;
    public Actor partnerB;
    public Actor goal;

    /**
     * Milliseconds added by hits (400 each) and drained by updateLead only while the goal actor is
     * active.
     */
    public int countdown;
    /**
     * Current wave number, starting at 1 in loadLevel; wave markers and wave units are matched to
     * it through linkId.
     */
    public int wave;
    public int waveTimer;

    public Sprite flashA;
    public Sprite flashB;

    public int scrollX;
    public int scrollY;

    public Overlay overlay;
    public RoundController dialog;
    public Gauge effects;
    public BattleController tutorial;
    public Spider menu;
    public BoardLogic bonusMenu;

    public short lastLevel;

    public boolean paused;

    /**
     * Shake time in milliseconds, capped at 3000 by addShake; tickTimers turns it into the random
     * per-frame offsets shakeDx/shakeDy.
     */
    public int shakeTime;
    public short shakeDx;
    public short shakeDy;

    public boolean pausedFrame;
    public int maxScrollX;
    public int maxScrollY;
    public int worldWidth;
    public int worldHeight;
    public boolean hintActive;
    public int hintTime;
    /**
     * State machine: setState sets kind 1 with an argument, updateSelection moves it to kind 2
     * once the selected actor is in view, and tickState runs the argument's action while
     * stateTimer counts down from 1000 ms.
     */
    public byte stateKind;
    public byte stateArg;
    public int stateTimer;
    public int targetId;

    public boolean autoMode;

    /**
     * Marker drawn over an actor or a map point; pendingTime counts it down and a value of -1
     * keeps it shown until clearCursor.
     */
    public Actor pendingTarget;
    public Path pendingPoint;
    public int pendingTime;

    public Sprite timerBar;
    public Sprite turnBar;

    /**
     * Level-end flags, cleared at the start of every unpaused tick and set again by
     * resolveCollisions, focusPiece, handleFlag and the missing-partner check; dangerA or
     * blockedRight alone, or dangerB together with dangerC, ends the level.
     */
    public boolean dangerA;
    public boolean dangerB;
    public boolean dangerC;
    public boolean blockedRight;
    public boolean levelDone;
    /**
     * warnLevel is how many characters of the level intro text are revealed, warnTimer is the wait
     * before the next one, and warnBlink drives the text cursor box.
     */
    public int warnTimer;
    public int warnLevel;
    public int warnBlink;

    /**
     * Frames left of the full-screen flash that drawIntro draws in place of the board.
     */
    public int flashFrames;

    public Sprite leftHud;
    public Sprite rightHud;
    public Sprite titleBar;

    /**
     * HUD slide geometry in fixed point, computed by layoutHud from the left HUD sprite and the
     * screen width.
     */
    public int leftEdgeA;
    public int leftEdgeB;
    public int rightEdgeA;
    public int rightEdgeB;
    public int rightBound;
    public int leftBound;

    public int slotLeftX;
    public int slotLeftY;
    public int slotRightX;
    public int slotRightY;

    /**
     * Milliseconds into the 500 ms HUD slide; 500 means finished, and setCursor resets it to 0
     * when control moves to the other partner.
     */
    public int slideProgress;
    public boolean mirrored;
    public boolean swapped;

    public HintOverlay hintSystem;
    public boolean cursorShown;
    public boolean pendingEnd;
    public boolean restartQueued;
    public boolean levelEnding;

    public int scrollDeltaX;
    public int scrollDeltaY;
    public int lastScrollX;
    public int lastScrollY;
    public int cooldown;

    /**
     * Builds every helper once, with map renderers preloaded with maps 0 and 1, so loadLevel later
     * only releases and reloads content rather than allocating.
     */
    public GameBoard(PykeGame g)
    {
        int i;
        Actor s;

        game = g;
        lastLevel = -1;
        hud = g.fonts.get((short) 0);
        camera = new Camera(this);

        background = new MapRenderer(this);
        background.load(0);
        foreground = new MapRenderer(this);
        foreground.load(1);
        background.overlay = foreground;

        overlay = new Overlay(this);
        effects = new Gauge(this);
        dialog = new RoundController(this);
        tutorial = new BattleController(this);
        bonusMenu = new BoardLogic(this);
        menu = new Spider(this);

        // Each input layer starts with all 13 flags cleared and a count of 13, the same state
        // clearLayer restores.
        for (i = 0; i < 4; i++)
        {
            boolean[] flags = new boolean[13];
            layerFlags[i] = flags;

            for (int flag = 0; flag < 13; flag++)
            {
                flags[flag] = false;
            }

            layerCounts[i] = 13;
        }

        for (i = 0; i < 49; i++)
        {
            s = pieces[i] = new Actor();

            s.world = this;

            // A freshly built Actor may already carry a sprite; in that case only its animation is
            // reset to 0 instead of creating a new sprite from the bank.
            if (s.sprite == null)
            {
                s.sprite = new Sprite(g.spriteBank, 0);
            }
            else
            {
                s.sprite.setAnimation(0);
            }
        }

        // Tags the pool slots in zone order; spawnPiece only fills a slot whose tag equals the
        // actor type's category, so these counts cap how many actors of each category can live at
        // once.
        i = 0;
        zoneStart1 = i;

        for (int j = 0; j < 3; j++)
        {
            pieces[i++].tag = 1;
        }

        zoneStart2 = i;

        for (int j = 0; j < 6; j++)
        {
            pieces[i++].tag = 2;
        }

        for (int j = 0; j < 20; j++)
        {
            pieces[i++].tag = 3;
        }

        zoneStart3 = i;

        for (int j = 0; j < 12; j++)
        {
            pieces[i++].tag = 4;
        }

        zoneStart4 = i;

        for (int j = 0; j < 4; j++)
        {
            pieces[i++].tag = 5;
        }

        zoneStart5 = i;

        for (int j = 0; j < 4; j++)
        {
            pieces[i++].tag = 6;
        }

        flashA = new Sprite(g.spriteBank, 6);
        flashB = new Sprite(g.spriteBank, 6);
        timerBar = new Sprite(g.spriteBank, 32);
        timerBar.setLoopMode(1);
        turnBar = new Sprite(g.spriteBank, 53);
        new Sprite(g.spriteBank, 4);
        levelDone = false;
        warnTimer = 0;
        warnLevel = 0;
        warnBlink = 0;
        leftHud = new Sprite(g.spriteBank, 46);
        rightHud = new Sprite(g.spriteBank, 47);
        titleBar = new Sprite(g.spriteBank, 55);
        // Starting at 500 marks the HUD slide as finished, so updateDrops does nothing until
        // setCursor switches partners.
        slideProgress = 500;
        mirrored = true;
        swapped = false;
        // layoutHud reads the left HUD sprite's size and the mirrored flag, so it must run after
        // both are set.
        layoutHud();
        hintSystem = new HintOverlay(this);
        cursorShown = false;
        pendingEnd = false;
        restartQueued = false;
    }

    /**
     * Routes a key to the first mode that is showing: hint system, dialog, tutorial, menu, bonus
     * menu, and otherwise normal play. The cycle key 2 and the stun reduction below apply after
     * routing whichever mode took the key.
     */
    public final void pressKey(int key)
    {
        if (game.isPaused())
        {
            return;
        }

        // While the hint is showing, a key only dismisses it (not during the tutorial);
        // restartQueued makes the end of the next tickTimers call dismiss it once more.
        if (hintSystem.isActive())
        {
            if (!isTutorialActive())
            {
                hintSystem.dismiss();
                restartQueued = true;
            }
        }
        else if (dialog.isActive())
        {
            dialog.handleInput(key);
        }
        else if (isTutorialActive())
        {
            tutorial.onInput(key);
        }
        else if (isMenuOpen())
        {
            menu.onInput(key);
        }
        else if (isBonusOpen())
        {
            bonusMenu.handleInput(key);
        }
        else
        {
            // The key is exposed through countOf(1) only for the duration of this loop and reset
            // to 13 afterwards; its flag in layer 1 stays set until clearFlag.
            layerCounts[0] = key;
            boolean[] flags;
            (flags = flagsFor(1))[key] = true;

            if (!paused)
            {
                for (int i = 0; i < pieceCount; i++)
                {
                    Actor s;

                    // Only stance 1 pieces react to input: they reapply their keyframe to see the
                    // new flag, and key 0 also makes them interact.
                    if ((s = pieces[pieceIndices[i]]).stance == 1)
                    {
                        s.applyKeyframe();
                        if (key == 0) s.interact();
                    }
                }
            }

            layerCounts[0] = 13;
        }

        // Key 2 cycles control between the partners and the goal when play is idle. The vibration
        // is limited by a 1000 ms cooldown that tickTimers drains, and only fires when both
        // partners exist and the goal is not in control.
        if (key == 2 && isIdle() && !dialog.isActive())
        {
            if (cooldown <= 0 && active != goal && partnerA != null && partnerB != null)
            {
                vibrate(0);
                cooldown = 1000;
            }
            selectNextTarget();
        }

        // Every key press shortens the active actor's stun by 400, so repeated presses end it
        // sooner.
        if (active != null && active.isStunned())
        {
            active.reduceStun(400);
        }
    }

    /**
     * Key release for normal play. It is skipped while the game is paused unless ignorePause is
     * set, and unlike pressKey it is not routed to dialogs or menus.
     */
    public final void clearFlag(int key)
    {

        int v1 = 0;

        if (game.ignorePause)
        {
            v1 = 0;
        }
        else if (game.isPaused())
        {
            v1 = 1;
        }

        if (v1 != 0)
        {
            return;
        }

        boolean[] flags;
        (flags = flagsFor(1))[key] = false;

        // Stance 1 pieces reapply their keyframe so they see the cleared flag, mirroring what
        // pressKey did on the press.
        for (int i = 0; i < pieceCount; i++)
        {
            Actor s;

            if ((s = pieces[pieceIndices[i]]).stance == 1)
            {
                s.applyKeyframe();
            }
        }
    }

    /**
     * Advances the board by elapsed milliseconds. A dialog update that returns true ends the frame
     * early, so nothing else moves while it runs. The camera, menus and overlay always update,
     * while piece movement, collisions, waves and the level end only run in the matching idle or
     * tutorial mode.
     */
    public final void tickTimers(int elapsed)
    {
        int i;
        int v1;
        Actor s;

        if (level == null)
        {
            return;
        }

        if (level.mapId == -1)
        {
            return;
        }

        hintSystem.update(elapsed);

        // The cooldown may go below zero; pressKey only tests it for being at most zero.
        if (cooldown > 0)
        {
            cooldown = cooldown - elapsed;
        }

        if (dialog.update(elapsed))
        {
            return;
        }

        updateSelection();
        camera.update(elapsed);

        // pendingEnd was set when a menu closed; play resumes once the hint system has finished
        // its pointer animation.
        if (pendingEnd && !hintSystem.isActive())
        {
            pendingEnd = false;
            setPaused(false);
        }

        if (menu != null)
        {
            menu.update(elapsed);
        }

        if (bonusMenu != null)
        {
            bonusMenu.update(elapsed);
        }

        // Fires once hintTime has reached zero in an earlier tick, because the decrement below
        // runs after this check; setLevelEnding(false) starts the dialog.
        if (hintActive && hintTime == 0)
        {
            setLevelEnding(false);
        }

        overlay.update(elapsed);

        if (isIdle() || isTutorialActive())
        {
            tickState(elapsed);
            timerBar.update(elapsed);
            turnBar.update(elapsed);
            flashA.update(elapsed);
            flashB.update(elapsed);
            leftHud.update(elapsed);
            rightHud.update(elapsed);
            titleBar.update(elapsed);
            updateDrops(elapsed);

            // Example: a marker set with 1500 ms and frames of 33 ms drops to 1467, then 1434, and
            // is cleared on the frame where the remainder is no more than the elapsed time.
            if ((pendingTarget != null || pendingPoint != null) && pendingTime != -1)
            {
                if (pendingTime <= elapsed)
                {
                    clearCursor();
                }
                else
                {
                    pendingTime = pendingTime - elapsed;
                }
            }

            // pieces on a path (or of kind 17) keep moving even while paused
            for (i = 0; i < pieceCount; i++)
            {
                int v2;

                // Selects pieces on a path or of kind 17; the loop further down takes exactly the
                // other pieces, so when play is idle and unpaused each live piece is stepped once
                // per tick.
                if ((v1 = (v2 = (s = pieces[pieceIndices[i]]).path != null ? 1 : 0) == 0 && s.info.kind != 17 ? 0
                        : 1) != 0)
                {
                    stepPiece(s, elapsed);
                }
            }

            // Goal health regeneration runs here, inside the idle branch but before the pause
            // check, so it continues while paused.
            updateLead(elapsed);
        }

        // While paused, finished pieces are still removed and the index list rebuilt, but no
        // collisions, waves or level end are evaluated.
        if (paused)
        {
            removeDeadPieces();
            rebuildPieceList();
            return;
        }

        // These flags describe only the current frame; they must be cleared before
        // resolveCollisions sets them again.
        dangerA = false;
        dangerB = false;
        dangerC = false;
        blockedRight = false;

        // A game pause freezes the hint countdown and the intro text; levelEnding only lives for
        // one unpaused tick.
        if (!game.isPaused())
        {
            levelEnding = false;

            if (hintActive)
            {
                if (elapsed > hintTime)
                {
                    hintTime = 0;
                }
                else
                {
                    hintTime = hintTime - elapsed;
                }
            }

            // advance the level intro text
            if (!levelDone)
            {
                warnTimer = warnTimer - elapsed;
                warnBlink = warnBlink - elapsed;

                // The text is rebuilt each step to get its length. A character is revealed every
                // 100 ms and the full text is held for 2000 ms. Example with 5 characters:
                // warnLevel goes 1 to 4 at 100 ms each, reaching 5 sets 2000 ms, and the next step
                // sees length equal to warnLevel and marks the intro done.
                if (warnTimer <= 0)
                {
                    game.textBuffer.clear();
                    game.textBuffer.appendText(level.introTextId);
                    if ((i = game.textBuffer.length) == warnLevel)
                    {
                        levelDone = true;
                    }
                    else
                    {
                        if (i == ++warnLevel)
                        {
                            warnTimer = 2000;
                        }
                        else
                        {
                            warnTimer = 100;
                        }
                    }
                }

                // warnBlink falls from 100 to -200 and then restarts at 100; render draws the
                // cursor box only while it is non-negative, so it shows for about 100 ms of every
                // 300.
                if (warnBlink <= -200)
                {
                    warnBlink = 100;
                }
            }
        }

        // The amplitude is shakeTime divided by 256, capped at 12 pixels; for example 1000 ms left
        // gives offsets between -3 and 3, and the shake fades as the time runs down.
        if (shakeTime != 0)
        {
            if ((i = shakeTime >> 8) > 12)
            {
                i = 12;
            }

            shakeDx = (short) PykeGame.random(-i, i);
            shakeDy = (short) PykeGame.random(-i, i);

            if (shakeTime < elapsed)
            {
                shakeTime = 0;
            }
            else
            {
                shakeTime = shakeTime - elapsed;
            }
        }
        else
        {
            shakeDx = 0;
            shakeDy = 0;
        }

        // During the tutorial the tutorial controller drives the pieces, so the chase, collision
        // and wave steps below do not run.
        if (isTutorialActive())
        {
            tutorial.update(elapsed);
            removeDeadPieces();
            rebuildPieceList();
        }
        else if (isIdle())
        {
            for (i = 0; i < pieceCount; i++)
            {
                if ((s = pieces[pieceIndices[i]]).path == null && s.info.kind != 17)
                {
                    v1 = 1;
                }
                else
                {
                    v1 = 0;
                }

                if (v1 != 0)
                {
                    stepPiece(s, elapsed);
                }
            }

            // Order matters: finished actors are removed before collisions so they collide with
            // nothing and no reference to them survives. The list is rebuilt after collisions
            // because removal reorders indices and collisions may spawn new pieces.
            updateChase();
            removeDeadPieces();
            resolveCollisions();
            rebuildPieceList();
            updateWave(elapsed);

            // A partner that no longer exists counts as having met its condition, so the remaining
            // partner alone can end the level.
            if (partnerA != null || partnerB != null)
            {
                if (partnerA == null)
                {
                    dangerB = true;
                }

                if (partnerB == null)
                {
                    dangerC = true;
                }
            }

            if (dangerA || blockedRight || (dangerB && dangerC))
            {
                setLevelEnding(true);
            }
        }

        // Second dismissal of a hint that a key press closed during this tick.
        if (restartQueued)
        {
            hintSystem.dismiss();
            restartQueued = false;
        }
    }

    /**
     * Slides the two partner HUD slots over 500 ms once control switches between partners.
     * Horizontally the slots move linearly between leftBound and rightBound. Vertically the first
     * 125 ms move them apart and the last 375 ms move them to the opposite rows.
     */
    private void updateDrops(int elapsed)
    {
        if (partnerA != null && partnerB != null && slideProgress < 500)
        {
            slideProgress = slideProgress + elapsed;
            if (slideProgress > 500)
            {
                slideProgress = 500;
            }
            // Example: at slideProgress 250, t is 128 (half of 256), so p is half the distance
            // between the bounds and each slot sits midway across.
            int t = (slideProgress << 8) / 500;
            int p = t * (rightBound - leftBound) >> 8;
            int q = 0;
            int r = 0;

            if (slideProgress < 125)
            {
                q = (slideProgress << 8 & 0xffffff00) / 125 * (leftEdgeA - leftEdgeB) >> 8;
                r = (slideProgress << 8 & 0xffffff00) / 125 * (rightEdgeB - rightEdgeA) >> 8;
            }
            else
            {
                // Example: at slideProgress 250, base is 125 and (125 << 8) / 375 is 85, so q and
                // r cover about a third of their vertical distances.
                int base = slideProgress - 125;
                q = (base << 8 & 0xffffff00) / 375 * (rightEdgeA - leftEdgeB) >> 8;
                r = (base << 8 & 0xffffff00) / 375 * (rightEdgeB - leftEdgeA) >> 8;
            }

            // mirrored tells which way the slots travel: true when partnerA took control, false
            // when partnerB did.
            if (mirrored)
            {
                slotRightX = leftBound + p;
                slotLeftX = rightBound - p;
            }
            else
            {
                slotRightX = rightBound - p;
                slotLeftX = leftBound + p;
            }

            if (mirrored)
            {
                if (slideProgress < 125)
                {
                    slotRightY = leftEdgeA - q;
                    slotLeftY = rightEdgeA + r;
                }
                else
                {
                    slotRightY = leftEdgeB + q;
                    slotLeftY = rightEdgeB - r;
                    // swapped is updated only in the second phase, so drawOverlay keeps drawing
                    // each HUD sprite in its old slot until the slots have moved apart.
                    swapped = false;
                }
            }
            else if (slideProgress < 125)
            {
                slotRightY = rightEdgeA + r;
                slotLeftY = leftEdgeA - q;
            }
            else
            {
                slotRightY = rightEdgeB - r;
                slotLeftY = leftEdgeB + q;
                swapped = true;
            }
        }
    }

    /**
     * Advances one actor: logic first, then the keyframe for the new state, then the sprite
     * animation, so the drawn frame matches the state chosen this tick.
     */
    public static void stepPiece(Actor a0, int elapsed)
    {
        a0.update(elapsed);
        a0.applyKeyframe();

        if (a0.sprite != null)
        {
            a0.sprite.update(elapsed);
        }
    }

    /**
     * Always clears the screen to black first, so a level without a map or a flash frame still
     * shows a clean background. The board itself is drawn in one of three modes, and the dialog,
     * hint pointer and intro text are layered over it.
     */
    public final void render(Canvas canvas)
    {
        int minX;
        int maxX;
        int minY;
        int maxY;

        canvas.setColor(0);
        canvas.fillRect(0, 0, game.width, game.height);

        if (level.mapId == -1)
        {
            return;
        }

        pausedFrame = game.isPaused();

        if (drawIntro(canvas))
        {
            return;
        }

        if (isMenuOpen())
        {
            menu.render(canvas);
        }
        else if (isBonusOpen())
        {
            bonusMenu.draw(canvas);
        }
        else if (isIdle() || isTutorialActive())
        {
            boolean clipped = false;
            moveCamera(false);

            // When the view scrolls past the world edge, drawing of the parallax layer is clipped
            // to the part of the screen inside the world. Example: scrollX of -2560 (10 pixels
            // left of the edge) gives a clip starting at x 10 that is 10 pixels narrower.
            if (level.parallaxMapId != -1)
            {
                minX = 0;
                minY = 0;
                maxX = game.width;
                maxY = game.height;
                if (scrollX < 0)
                {
                    minX = -scrollX >> 8;
                    maxX -= minX;
                    clipped = true;
                }

                if (scrollX > worldWidth - (game.width << 8))
                {
                    maxX -= (scrollX - (worldWidth - (game.width << 8))) >> 8;
                    clipped = true;
                }

                // Vertical clipping only applies to closed top and bottom edges, matching the
                // clamping rules in moveCamera.
                if (scrollY < 0 && level.openTop == 0)
                {
                    minY = -scrollY >> 8;
                    maxY -= minY;
                    clipped = true;
                }

                if (scrollY > worldHeight - (game.height << 8) && level.openBottom == 0)
                {
                    maxY -= (scrollY - (worldHeight - (game.height << 8))) >> 8;
                    clipped = true;
                }

                if (clipped)
                {
                    canvas.setClip(minX, minY, maxX, maxY);
                }

                // The parallax layer scrolls at parallaxX/256 of the main speed; for example a 200
                // pixel scroll with parallaxX 128 moves it 100 pixels.
                foreground.render(canvas, (scrollX >> 8) * level.parallaxX >> 8, (scrollY >> 8) * level.parallaxY >> 8,
                        level.parallaxOpenTop, level.parallaxOpenBottom);

                if (clipped)
                {
                    canvas.setClip(0, 0, game.width, game.height);
                }
            }

            background.render(canvas, scrollX >> 8, scrollY >> 8, level.openTop, level.openBottom);

            // Pieces are drawn in five passes keyed on getWidth(); the active actor is skipped in
            // the loop and drawn last in its pass so it appears above other pieces of that pass.
            for (int layer = 0; layer < 5; ++layer)
            {
                for (int i = 0; i < pieceCount; ++i)
                {
                    Actor piece = pieces[pieceIndices[i]];
                    if (piece.sprite == null || piece.getWidth() != layer || piece == active)
                    {
                        continue;
                    }
                    piece.render(canvas);

                }

                if (active != null && active.getWidth() == layer)
                {
                    active.render(canvas);
                }
            }

            // With both partners present, the active partner's HUD is drawn second so it lies on
            // top.
            if (!(game.isPaused() || isTutorialActive()))
            {
                if (partnerA != null && partnerB != null)
                {
                    if (partnerB == active)
                    {
                        partnerA.renderHud(canvas);
                        partnerB.renderHud(canvas);
                    }
                    else
                    {
                        partnerB.renderHud(canvas);
                        partnerA.renderHud(canvas);
                    }
                }
                else
                {
                    if (partnerA != null)
                    {
                        partnerA.renderHud(canvas);
                    }

                    if (partnerB != null)
                    {
                        partnerB.renderHud(canvas);
                    }

                    if (goal != null && goal.effect != null)
                    {
                        goal.renderHud(canvas);
                    }
                }
            }

            // The marker sits over the top of the target actor (posY is the actor's bottom), or at
            // a map point whose coordinates are shifted into fixed point first.
            if (pendingTarget != null)
            {
                minX = screenX(pendingTarget.posX);
                minY = screenY(pendingTarget.posY - pendingTarget.getHeight());
                timerBar.draw(canvas, minX, minY);
            }
            else if (pendingPoint != null)
            {
                minX = screenX(pendingPoint.x << 8);
                minY = screenY(pendingPoint.y << 8);
                timerBar.draw(canvas, minX, minY);
            }

            if (isTutorialActive())
            {
                tutorial.drawUi(canvas);
            }

            drawOverlay(canvas);
        }

        // A finished dialog is drawn under the hint pointer; otherwise the pointer and mode badges
        // go underneath it.
        if (dialog.isFinished())
        {
            dialog.render(canvas);
            hintSystem.draw(canvas);
        }
        else
        {
            hintSystem.draw(canvas);

            // Badge in the bottom-right corner, 5 pixels from each edge, showing which of the menu
            // or bonus modes is open.
            if (menu.isReady())
            {
                rightHud.draw(canvas, game.width - (rightHud.getWidth() + 5), game.height - 5);
            }
            else if (bonusMenu.isPlaying())
            {
                leftHud.draw(canvas, game.width - (leftHud.getWidth() + 5), game.height - 5);
            }

            dialog.render(canvas);
        }

        if (dialog.isPlaying())
        {
            overlay.draw(canvas);
        }

        // The intro bar's height is the font's ascent plus descent, and its width fits the whole
        // text plus one character. Truncating the buffer to length 1 measures that one character
        // as the cursor box width. Truncating it to warnLevel then draws only the revealed part,
        // with the cursor box right after it.
        if (!levelDone)
        {
            minX = hud.metrics.ascent + hud.metrics.descent;
            // The intro is dropped for good once another mode or a dialog takes over the screen.
            if (!isIdle() || dialog.isActive())
            {
                levelDone = true;
            }

            game.textBuffer.clear();
            game.textBuffer.appendText(level.introTextId);
            maxX = hud.stringWidth(game.textBuffer);
            game.textBuffer.length = 1;
            minY = hud.stringWidth(game.textBuffer);
            canvas.setColor(790846);
            canvas.fillRect(0, game.height - (minX + 1), 10 + maxX + minY + 1, minX + 1);
            game.textBuffer.length = warnLevel;
            maxY = hud.stringWidth(game.textBuffer);
            hud.drawString(canvas, game.textBuffer, 10, game.height - hud.metrics.ascent);

            if (warnBlink >= 0)
            {
                canvas.setColor(8434936);
                canvas.fillRect(10 + maxY, game.height - minX, minY, minX);
                canvas.setColor(4751608);
                canvas.drawRect(10 + maxY, game.height - minX, minY, minX);
            }
        }

        if (isTutorialActive() && !dialog.isActive())
        {
            tutorial.drawEffects(canvas);
        }
    }

    /**
     * Unpauses the board and resets the overlay and dialog for play to continue.
     */
    public final void resume()
    {
        paused = false;
        levelEnding = false;
        overlay.resume();
        dialog.reset();
    }

    /**
     * Save format 1: format number, current level, then the dialog's elapsed time; loadState reads
     * these in the same order.
     */
    public final void saveState(DataStream out)
    {
        out.writeInt(1);
        out.writeShort(lastLevel);
        out.writeInt(dialog.elapsedTime);
    }

    /**
     * An unknown format or a level outside 0 to 37 falls back to level 0. For an unknown format
     * the saved time is also 0, because no further fields are read.
     */
    public final void loadState(DataStream in)
    {
        short levelId = 0;
        int savedTime = 0;
        boolean invalid = false;

        switch (in.readInt())
        {
            case 1:
                levelId = in.readShort();
                if (levelId < 0 || levelId >= 38)
                {
                    invalid = true;
                }
                savedTime = in.readInt();
                break;

            default:
                invalid = true;
                break;
        }

        if (invalid)
        {
            levelId = 0;
        }

        // The saved time is assigned only after loadLevel, which calls dialog.startLevel, has
        // finished.
        loadLevel(levelId, false);
        dialog.elapsedTime = savedTime;
    }

    /**
     * Tears down the current level completely, then builds the new one. The order is input flags,
     * actor pool, renderers, helper state, then the shared caches. The game is told of the change
     * only when a level was loaded before. A level whose map id is -1 only starts music; otherwise
     * the map, world size, actors, intro, cursor and hint are set up.
     */
    public final void loadLevel(short levelId, boolean isWin)
    {
        int i;
        boolean[] flags;

        game.clearKeys();

        for (i = 0; i < 4; i++)
        {
            flags = flagsFor(1 + i);

            for (int flag = 0; flag < 13; flag++)
            {
                flags[flag] = false;
            }
        }

        // Every slot is released, not just the listed ones, so nothing from the previous level
        // survives; the index list is then rebuilt empty.
        for (i = 0; i < 49; i++)
        {
            (pieces[i]).release();
        }

        pieceCount = 0;
        rebuildPieceList();

        if (level != null && level.parallaxMapId != -1)
        {
            foreground.release();
        }

        dialog.hasLayerA = false;
        dialog.hasLayerB = false;
        dialog.hasLayerC = false;
        background.release();
        tutorial.resetGauges();
        menu.stop();
        bonusMenu.clearSprites();
        game.actorTypes.clear();
        game.mapCache.clear();
        game.imageCache.clear();
        game.spriteBank.clear();

        if (lastLevel != -1)
        {
            game.onLevelChange(lastLevel, levelId);
        }

        lastLevel = levelId;
        active = null;
        partnerA = null;
        partnerB = null;
        goal = null;
        countdown = 0;
        wave = 1;
        waveTimer = 0;
        selected = null;
        shakeTime = 0;
        shakeDx = 0;
        shakeDy = 0;
        pausedFrame = false;
        paused = false;
        hintActive = false;
        stateKind = 0;
        stateArg = 0;
        stateTimer = 0;
        autoMode = false;
        camera.lookAt(0, 0, 0);
        clearHint();
        clearCursor();
        tutorial.endClash();
        menu.reset();
        bonusMenu.cancel();
        dangerA = false;
        dangerB = false;
        dangerC = false;
        flashFrames = 0;
        levelDone = false;
        warnTimer = 0;
        warnLevel = 0;
        cursorShown = false;
        pendingEnd = false;
        restartQueued = false;
        hintSystem.reset();

        if (level != null)
        {
            level.release();
            level = null;
        }

        game.prepareLevel(levelId);
        level = new LevelData(game, levelId);

        if (level.mapId == -1)
        {
            playLevelMusic();
        }
        else
        {
            background.load(level.mapId);
            background.edgeMode = level.openTop;

            if (level.parallaxMapId != -1)
            {
                foreground.load(level.parallaxMapId);
            }

            // Example: a tile pivot of 16 over an origin of 16 gives 256, which is a 1:1 scale;
            // the world size is then the map's pixel size times that scale, in fixed point.
            scaleX = (background.tileInfo.pivotX << 8) / background.tileInfo.originX;
            scaleY = (background.tileInfo.pivotY << 8) / background.tileInfo.originY;
            maxScrollX = background.getPixelWidth() << 8;
            maxScrollY = background.getPixelHeight() << 8;
            worldWidth = background.getPixelWidth() * scaleX;
            worldHeight = background.getPixelHeight() * scaleY;

            Path spawn;
            
            if (level.startPoint != -1)
            {
                spawn = getSpawn(level.startPoint);
                camera.lookAt(spawn.x << 8, spawn.y << 8, 0);
                lastScrollX = 0;
                lastScrollY = 0;
            }

            // Only map objects flagged autoSpawn are created now; others are created later through
            // spawnKind.
            for (i = 0; i < level.objectCount; i++)
            {
                if ((spawn = level.objects[i]).autoSpawn)
                {
                    spawnKind((short) i);
                }
            }

            if (level.introTextId > 0)
            {
                warnTimer = 100;
            }
            else
            {
                levelDone = true;
            }

            playLevelMusic();
            dialog.startLevel(this);
            // A zero-length tick runs before the first frame so the new pieces get their first
            // update and collision pass.
            tickTimers(0);
            rebuildPieceList();

            // Control starts on partnerB when the level asks for it; otherwise the first partner
            // or goal found in kindTable order is chosen.
            if (level.startWithPartnerB && partnerB != null)
            {
                setCursor(partnerB);
            }
            else
            {
                selectNextTarget();
            }

            if (level.hintSeconds > 0)
            {
                // Seconds become milliseconds plus one; for example 30 becomes 30001.
                startHint(level.hintSeconds * 1000 + 1);
                startHintTimer();
            }
            else
            {
                overlay.disable();
            }

            if (isWin)
            {
                game.onLevelStarted();
            }

            // The tutorial gauges, menu layout and bonus sprites are only prepared for levels
            // without a goal actor.
            if (goal == null)
            {
                tutorial.initGauges();
                menu.readLayout();
                bonusMenu.loadSprites();
            }
        }
    }

    /**
     * Moves the camera to a map object over the given time.
     */
    public final void scheduleSpawn(short kind, int time)
    {
        Path point = getSpawn(kind);
        camera.moveTo(point, time);
    }

    /**
     * Looks up a live actor by key, centres the camera on it and shows the marker over it for 1500
     * ms; an unknown key does nothing.
     */
    public final void placeFromBytes(byte[] key, int time)
    {
        Actor a0;

        if ((a0 = findPieceByBytes(key)) != null)
        {
            camera.lookAt(a0.posX, a0.posY, time);
            setCursorPiece(a0, -1, 1500);
        }
    }

    /**
     * Takes the first dead pool slot whose tag equals the type's category. If the actor's reset
     * fails, the slot is skipped and the search continues. A type lookup that throws an Error, or
     * a type id of -1, returns null; if no slot is found, the type reference is released and null
     * is returned.
     */
    public final Actor spawnPiece(short type, int posX, int posY, int flags, byte[] key, int stance, int keyCode)
    {
        Actor spawned = null;
        ActorType baseType = null;
        int i;

        if (type == -1)
        {
            return null;
        }

        try
        {
            baseType = (ActorType) (game.actorTypes.get(type));
            i = 0;
        }
        catch (Error error)
        {
            return null;
        }

        for (; i < 49; i++)
        {
            Actor slot;

            if (!(slot = pieces[i]).alive && baseType.category == slot.tag)
            {
                // info is assigned before reset so reset runs with the new type; it is cleared
                // again if the slot is refused.
                slot.info = baseType;

                if (!slot.reset())
                {
                    slot.info = null;
                    continue;
                }

                slot.alive = true;
                slot.info = baseType;
                slot.done = false;
                slot.loadBytes(key);
                slot.setPosX(posX);
                slot.setPosY(posY);
                slot.depth = slot.posX;
                // A state of -1 selects the type's default state, and a stance of 0 or less
                // becomes stance 2.
                slot.setState((short) (flags == -1 ? slot.info.defaultState : flags));
                slot.setStance(stance <= 0 ? 2 : stance);
                slot.handleKey(keyCode);
                // Actors whose key matches a partner or goal key are registered as that role and
                // handed to the dialog as a layer. The first of them to appear also takes control
                // if nothing has it yet.
                if (Util.sameKey(slot.bytes, Util.partnerAKey))
                {
                    partnerA = slot;
                    dialog.hasLayerB = true;
                    dialog.layerB = partnerA.sprite;
                    partnerA.effect = flashA;
                    if (active == null)
                    {
                        setCursor(slot);
                    }
                }
                else if (Util.sameKey(slot.bytes, Util.partnerBKey))
                {
                    partnerB = slot;
                    dialog.hasLayerA = true;
                    dialog.layerA = partnerB.sprite;
                    partnerB.effect = flashB;
                    if (active == null)
                    {
                        setCursor(slot);
                    }
                }
                else if (Util.sameKey(slot.bytes, Util.goalKey))
                {
                    goal = slot;
                    dialog.hasLayerC = true;
                    dialog.layerC = goal.sprite;
                    if (active == null)
                    {
                        setCursor(slot);
                    }
                }

                slot.computeAirHeight();
                spawned = slot;
                break;
            }
        }

        if (spawned == null)
        {
            game.actorTypes.release(baseType);
        }

        return spawned;
    }

    /**
     * Creates a piece for a map object, filling each argument left at its "unset" value (-1, null
     * or zero key, stance 0 or less) from the object's data.
     */
    private Actor createPiece(short type, short mapIndex, int flags, byte[] key, int stance, int keyCode)
    {
        ItemData item;
        item = (ItemData) (level.objects[mapIndex]);

        if (flags == -1)
        {
            flags = item.state;
        }

        if (key == null || key[0] == 0)
        {
            key = item.key;
        }

        if (stance <= 0)
        {
            stance = item.stance;
        }

        if (keyCode == -1)
        {
            keyCode = item.keyCode;
        }

        Actor piece;

        // The object's y is shifted into fixed point and lowered by one unit, so the actor starts
        // one unit above that line.
        if ((piece = spawnPiece(type, item.x << 8, (item.y << 8) - 1, flags, key, stance, keyCode)) == null)
        {
            return null;
        }

        piece.spec = item;
        piece.linkId = item.linkId;
        piece.interval = item.interval;
        piece.extraA = item.extraA;
        piece.extraB = item.extraB;

        if (((ItemData) piece.spec).pathIndex != -1)
        {
            piece.setPath(((ItemData) piece.spec).pathIndex);

            // A pushable actor on a path with a non-zero linkId starts with its path paused.
            if (piece.isPushable() && ((ItemData) piece.spec).linkId != 0)
            {
                piece.setPathPaused(true);
            }
        }

        // Types 31, 15 and 12 also spawn a companion actor (types 32, 16 and 19) at the same spot
        // with default settings.
        if (type == 31)
        {
            spawnPiece((short) 32, item.x << 8, (item.y << 8) - 1, -1, null, -1, -1);
        }
        else if (type == 15)
        {
            spawnPiece((short) 16, item.x << 8, (item.y << 8) - 1, -1, null, -1, -1);
        }
        else if (type == 12)
        {
            spawnPiece((short) 19, item.x << 8, (item.y << 8) - 1, -1, null, -1, -1);
        }

        return piece;
    }

    /**
     * Compares the first four key bytes against every alive slot in the pool, not only the listed
     * ones, and returns the first match; a null key or one whose first byte is 0 matches nothing.
     */
    public final Actor findPieceByBytes(byte[] key)
    {
        if (key == null || key[0] == 0)
        {
            return null;
        }

        for (int i = 0; i < 49; ++i)
        {
            Actor a0 = pieces[i];
            if (!a0.alive || a0.bytes == null)
            {
                continue;
            }

            int j = 0;
            boolean equal = true;
            while (j < 4 && equal)
            {
                if (key[j] != a0.bytes[j])
                {
                    equal = false;
                }
                j++;
            }

            if (equal)
            {
                return a0;
            }
        }

        return null;
    }

    /**
     * A null or empty key clears the selection; an unknown key also leaves it null.
     */
    public final void selectByBytes(byte[] key)
    {
        if (key == null || key[0] == 0)
        {
            selected = null;
            return;
        }
        selected = findPieceByBytes(key);
    }

    /**
     * Removes finished actors by moving the last index into the gap and re-testing that position
     * (the i-- below). Every role reference, owner and carrier link to the removed actor is
     * cleared first, and each other actor with queued effects is sent message 2 naming it.
     */
    private void removeDeadPieces()
    {
        for (int i = 0; i < pieceCount; i++)
        {
            Actor a0;

            if ((a0 = pieces[pieceIndices[i]]).done)
            {
                if (a0 == active)
                {
                    active = null;
                }

                if (a0 == partnerA)
                {
                    partnerA = null;
                }

                if (a0 == partnerB)
                {
                    partnerB = null;
                }

                if (a0 == goal)
                {
                    goal = null;
                }

                if (a0 == this.selected)
                {
                    this.selected = null;
                }

                for (int j = 0; j < pieceCount; j++)
                {
                    Actor a1;

                    if ((a1 = pieces[pieceIndices[j]]).owner == a0)
                    {
                        a1.owner = null;
                    }

                    if (a1.carrier == a0)
                    {
                        a1.carrier = null;
                    }

                    if (a1.effectQueue != null && a1.effectQueue.size != 0)
                    {
                        a1.effectQueue.send(a1, 2, 0, 0, a0);
                    }
                }

                pieceIndices[i] = pieceIndices[pieceCount - 1];
                i--;
                pieceCount--;
                a0.release();
            }
        }
    }

    /**
     * Runs the zone-pair checks and then updates carry links and exit flags. The paused flag is
     * cleared first because pushPiece sets it for every actor that pushed this tick. Actors that
     * did not push are marked with speedScale -1 afterwards, which pushPiece reads on the next
     * tick.
     */
    private void resolveCollisions()
    {
        Actor a0;
        int i;
        int j;
        int k;

        for (i = 0; i < pieceCount; i++)
        {
            (a0 = pieces[pieceIndices[i]]).paused = false;
        }

        // Each call names two zones by tag, their first slot and their slot counts; only these
        // eight pairings can collide.
        checkPairs(1, 1, zoneStart1, zoneStart1, 3, 3);
        checkPairs(1, 2, zoneStart1, zoneStart2, 3, 6);
        checkPairs(1, 5, zoneStart1, zoneStart4, 3, 4);
        checkPairs(1, 4, zoneStart1, zoneStart3, 3, 12);
        checkPairs(2, 4, zoneStart2, zoneStart3, 6, 12);
        checkPairs(6, 1, zoneStart5, zoneStart1, 4, 3);
        checkPairs(6, 2, zoneStart5, zoneStart2, 4, 6);
        checkPairs(6, 4, zoneStart5, zoneStart3, 4, 12);

        for (i = 0; i < pieceCount; i++)
        {
            if (!(a0 = pieces[pieceIndices[i]]).paused)
            {
                a0.speedScale = -1;
            }

            // A carry link survives only while the two actors overlap horizontally and the carried
            // one stands exactly one unit above the carrier's top, the spot stopBefore puts it on.
            if (a0.carrier != null)
            {
                Actor a1 = a0.carrier;
                int pieceLeft = a0.posX - a0.info.halfWidth;
                int pieceRight = a0.posX + a0.info.halfWidth;
                k = a1.posX - a1.info.halfWidth;

                if (pieceLeft > a1.posX + a1.info.halfWidth || pieceRight < k)
                {
                    a0.carrier = null;
                }
                else if (a0.posY != a1.posY - a1.getHeight() - 1)
                {
                    a0.carrier = null;
                }
            }
        }

        // exitEdge below zero means the left edge and above zero the right, with the magnitude in
        // pixels; for example -2 means posX at or below 512. A partnerB in its states[9] state
        // never counts as having reached the exit.
        if (level.exitEdge != 0)
        {
            j = background.getPixelWidth() << 8;

            // In a level without partners only the active actor is tested; with partners each one
            // is tested, and a missing partner counts as arrived.
            if (partnerA == null && partnerB == null)
            {
                if (active != null)
                {
                    if (level.exitEdge < 0)
                    {
                        dangerA = active.posX <= -level.exitEdge << 8;
                    }
                    else
                    {
                        dangerA = active.posX >= j - (level.exitEdge << 8);
                    }

                    if (partnerB != null && active == partnerB && dangerA)
                    {
                        dangerA = partnerB.state != partnerB.info.states[9];
                    }
                }
            }
            else
            {
                dangerB = true;

                if (partnerA != null)
                {
                    if (level.exitEdge < 0)
                    {
                        dangerB = partnerA.posX <= -level.exitEdge << 8;
                    }
                    else
                    {
                        dangerB = partnerA.posX >= j - (level.exitEdge << 8);
                    }
                }

                dangerC = true;

                if (partnerB != null)
                {
                    if (level.exitEdge < 0)
                    {
                        dangerC = partnerB.posX <= -level.exitEdge << 8;
                    }
                    else
                    {
                        dangerC = partnerB.posX >= j - (level.exitEdge << 8);
                    }

                    if (dangerC)
                    {
                        dangerC = partnerB.state != partnerB.info.states[9];
                    }
                }
            }
        }
    }

    /**
     * Tests every alive actor in zone A's slot range against every alive actor in zone B's. When
     * both zones are the same, the inner scan starts after i, so each pair is tested once and no
     * actor meets itself.
     */
    private void checkPairs(int zoneA, int zoneB, int startA, int startB, int countA, int countB)
    {
        Actor a0;
        Actor a1;
        int i;
        int j;
        int scanStart;

        for (i = startA; i < startA + countA; i++)
        {
            if ((a0 = pieces[i]).alive)
            {
                scanStart = zoneA == zoneB ? i + 1 : startB;
                for (j = scanStart; j < startB + countB; j++)
                {
                    if ((a1 = pieces[j]).alive && canInteract(a0, a1))
                    {
                        switch (zoneA)
                        {
                            case 1:
                                switch (zoneB)
                                {
                                    case 1:
                                        tryLatch(a0, a1);
                                        tryLatch(a1, a0);
                                        break;

                                    case 2:
                                        handleMerge(a0, a1);
                                        break;

                                    case 4:
                                        handleDrop(a0, a1);
                                        break;

                                    case 5:
                                        handleFlag(a0, a1);
                                        break;
                                }
                                break;

                            case 2:
                                switch (zoneB)
                                {
                                    case 4:
                                        handleSlide(a0, a1);
                                        break;
                                }
                                break;

                            // projectiles: hit anything not of the shooter's own category, then vanish
                            case 6:
                                if (a0.owner == null)
                                {
                                    break;
                                }

                                if (a0.owner.info.category != zoneB)
                                {
                                    switch (zoneB)
                                    {
                                        case 1:
                                            kickPiece(a0, a1);
                                            break;

                                        case 2:
                                            bumpPiece(a0, a1);
                                            break;

                                        case 4:
                                            launchPiece(a0, a1);
                                            break;
                                    }
                                }

                                a0.done = true;
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Box overlap test. posY is an actor's bottom, and an actor with zero height never collides
     * with anything.
     */
    private static boolean canInteract(Actor a0, Actor a1)
    {
        int h0;
        int h1;
        int aLeft = a0.posX - a0.info.halfWidth;
        int aRight = a0.posX + a0.info.halfWidth;
        int bLeft = a1.posX - a1.info.halfWidth;

        if (aLeft > a1.posX + a1.info.halfWidth || aRight < bLeft)
        {
            return false;
        }

        if ((h0 = a0.getHeight()) == 0)
        {
            return false;
        }

        if ((h1 = a1.getHeight()) == 0)
        {
            return false;
        }

        int aTop = a0.posY - h0;
        int aBottom = a0.posY;
        int bTop = a1.posY - h1;

        if (aTop <= a1.posY && aBottom >= bTop)
        {
            return true;
        }

        return false;
    }

    /**
     * Only partnerA can latch onto partnerB; the caller tries both argument orders, so the pair is
     * found whichever slot holds which partner.
     */
    private void tryLatch(Actor a0, Actor a1)
    {
        if (a0 != partnerA || a1 != partnerB)
        {
            return;
        }

        tryChase(a0, a1);
    }

    private void handleMerge(Actor a0, Actor a1)
    {
        tutorial.startClash(a0, a1);
    }

    /**
     * A kind 31 piece in its states[1] state marks the actor touching it as arrived; touching any
     * other zone 5 piece ends the level through blockedRight.
     */
    private void handleFlag(Actor a0, Actor a1)
    {
        short kind;

        if ((kind = a1.info.kind) == 31)
        {
            if (a1.state == a1.info.states[1])
            {
                focusPiece(a0);
            }
        }
        else
        {
            blockedRight = true;
        }
    }

    /**
     * A solid contact is resolved and nothing else happens; otherwise kind 8 stuns the actor for
     * 7000 ms and kind 10 triggers the linked group of its owner.
     */
    private void handleDrop(Actor a0, Actor a1)
    {
        if (resolveHorizontal(a0, a1))
        {
            return;
        }

        if (a1.info.kind == 8)
        {
            a0.startStun(7000);
        }
        else if (a1.info.kind == 10)
        {
            triggerNearby(a1);
        }
    }

    private void handleSlide(Actor a0, Actor a1)
    {
        resolveHorizontal(a0, a1);
    }

    /**
     * Skipped while the target is already hurt, cooling down or stunned. Damage is the
     * projectile's linkId in whole health units; for example linkId 3 removes 768. A target at
     * zero health is stunned for 7000 ms instead of hurt.
     */
    private void kickPiece(Actor a0, Actor a1)
    {
        if (a1.state == a1.info.states[a1.info.hurtState] || a1.hasCooldown() || a1.isStunned())
        {
            return;
        }

        a1.setStance(Actor.opposite(a0.facing));
        a1.addHealth(-a0.linkId << 8);

        if (a1.health == 0)
        {
            a1.startStun(7000);
        }
        else
        {
            a1.setState((short) a1.info.hurtState);
        }

        spawnAtPiece(0, a1);
    }

    private void bumpPiece(Actor a0, Actor a1)
    {
        boolean canHit;
        boolean weakHit = a1.info.knockbackState != -1;
        boolean airHit = a1.info.airHitState != -1;
        boolean recoverHit = a1.info.recoverState != -1;

        // all three reaction states must exist and none may be playing
        canHit = weakHit && a1.state != a1.info.states[a1.info.knockbackState];
        canHit = canHit && airHit && a1.state != a1.info.states[a1.info.airHitState];
        canHit = canHit && recoverHit && a1.state != a1.info.states[a1.info.recoverState];

        if (!canHit)
        {
            return;
        }

        // The target turns to face the shooter, the opposite of the projectile's facing.
        a1.setStance(Actor.opposite(a0.facing));
        a1.addHealth(-a0.linkId << 8);

        // A fatal hit knocks the target back with upward velocity -800 and slide -128. A non-fatal
        // hit does the same when the projectile is in its states[1] state; otherwise it picks one
        // of two hurt states at random. The countdown gains 400 except on the non-fatal knockback.
        if (a1.health == 0)
        {
            a1.setState((short) a1.info.knockbackState);
            a1.velocityY = -800;
            a1.slide = -128;
            countdown += 400;
        }
        else
        {
            if (a0.state == a0.info.states[1])
            {
                a1.setState((short) a1.info.knockbackState);
                a1.velocityY = -800;
                a1.slide = -128;
            }
            else
            {
                if (PykeGame.random(0, 1) == 0)
                {
                    a1.setState((short) a1.info.hurtState);
                }
                else
                {
                    a1.setState((short) a1.info.hurtStateAlt);
                }

                countdown += 400;
            }

            // This reads goal.state only when a goal piece exists.
            if (goal != null && goal.state == goal.info.states[10])
            {
                a1.slide = -64;
            }
        }

        spawnAtPiece(0, a1);
    }

    /**
     * Reaction depends on the target's kind: kinds 21 and 11 only react from state index 0, and
     * kind 23 only takes damage in its states[1] or states[2] state.
     */
    private void launchPiece(Actor a0, Actor a1)
    {
        if (a1.info.kind == 21)
        {
            if (a1.state == a1.info.states[0])
            {
                a1.setState((short) 6);
            }
        }
        else if (a1.info.kind == 11)
        {
            if (a1.state == a1.info.states[0])
            {
                a1.setState((short) 4);
            }
        }
        else if (a1.info.kind == 23)
        {
            if (a1.state == a1.info.states[1] || a1.state == a1.info.states[2])
            {
                a1.addHealth(-a0.linkId << 8);

                if (a1.health == 0)
                {
                    a1.setState((short) 7);
                }
                else if (a1.state != a1.info.states[2])
                {
                    a1.setState((short) 2);
                }

                countdown += 400;
                spawnAtPiece(0, a1);
            }
        }
    }

    /**
     * Returns false when neither actor is in a solid state or either one has weight 1 or less, so
     * handleDrop can apply its kind effects. Otherwise it settles the contact and returns true. A
     * landing from above, judged by prevY, wins over a sideways push.
     */
    private boolean resolveHorizontal(Actor a0, Actor a1)
    {
        if ((!a0.state.solid && !a1.state.solid) || a0.info.weight <= 1 || a1.info.weight <= 1)
        {
            return false;
        }

        int l0 = a0.posX - a0.info.halfWidth;
        int r0 = a0.posX + a0.info.halfWidth;
        int l1 = a1.posX - a1.info.halfWidth;
        int r1 = a1.posX + a1.info.halfWidth;
        int h0 = a0.getHeight();
        int t0 = a0.posY - h0;
        int b0 = a0.posY;
        int h1 = a1.getHeight();
        int t1 = a1.posY - h1;
        int b1 = a1.posY;

        if (a0.prevY < t1 && b0 >= t1 && b0 <= b1)
        {
            stopBefore(a0, a1, t1);
        }
        else if (a1.prevY < t0 && b1 >= t0 && b1 <= b0)
        {
            stopBefore(a1, a0, t0);
        }
        else if (!a0.state.solid)
        {
            // The actor in a non-solid state is the pusher, and its previous x relative to the
            // other's centre gives the push direction; the target position puts the pushed actor's
            // edge against the pusher's far edge.
            if (a0.prevX < a1.posX)
            {
                pushPiece(a0, a1, r0 + a1.info.halfWidth, 1);
            }
            else if (a0.prevX > a1.posX)
            {
                pushPiece(a0, a1, l0 - a1.info.halfWidth, -1);
            }
        }
        else if (!a1.state.solid)
        {
            if (a1.prevX < a0.posX)
            {
                pushPiece(a1, a0, r1 + a0.info.halfWidth, 1);
            }
            else if (a1.prevX > a0.posX)
            {
                pushPiece(a1, a0, l1 - a0.info.halfWidth, -1);
            }
        }

        return true;
    }

    /**
     * Places the actor one unit above the surface and stops its fall. The landing keyframe
     * (hitState 3) only plays when it lands on a new carrier, not on every frame it stands there.
     */
    private static void stopBefore(Actor a0, Actor a1, int surfaceY)
    {
        a0.velocityY = 0;
        a0.setPosY(surfaceY - 1);

        if (a0.carrier != a1)
        {
            a0.hitState = 3;
            a0.applyKeyframe();
            a0.hitState = 0;
            a0.carrier = a1;
        }
    }

    /**
     * Pushes a1 to newX, or holds a0 back one unit outside contact. a0 is held back when the push
     * is blocked, a1 cannot be pushed (pushSpeed 0), a wall tile lies beyond newX, another actor
     * is in the way or a1 would leave the map. A speedScale of -1 means a0 did not push on the
     * previous tick, so a push starts on the second tick of contact.
     */
    private void pushPiece(Actor a0, Actor a1, int newX, int direction)
    {
        boolean blocked = false;

        a0.paused = true;

        if (a0.speedScale == -1)
        {
            blocked = true;
        }

        a0.speedScale = a1.info.pushSpeed;

        if (blocked || a0.speedScale == 0 || (background.getTileCollision(newX + direction, a1.posY) == 2) || !isLaneClear(newX, a1.posY, a1, a0))
        {
            // Example: both half-widths 1024, a1 at 10000 and direction 1 put a0 at 10000 - 2048 -
            // 1 = 7951.
            a0.setPosX(a1.posX - (a1.info.halfWidth + a0.info.halfWidth) * direction - direction);
            return;
        }

        if (direction > 0)
        {
            int limitX = background.getPixelWidth() << 8;
            if (a1.posX + direction + a1.info.halfWidth >= limitX)
                blocked = true;

        }
        else if (direction < 0)
        {
            if (a1.posX + direction - a1.info.halfWidth < 0)
                blocked = true;

        }

        if (blocked)
        {
            a0.setPosX(a1.posX - (a1.info.halfWidth + a0.info.halfWidth) * direction - direction);
        }
        else
        {
            // Actors riding on a1 are moved by the same distance so they stay on top of it.
            int oldPosX = a1.posX;
            a1.setPosX(newX);
            for (int i = 0; i < pieceCount; ++i)
            {
                Actor a2;
                if ((a2 = pieces[pieceIndices[i]]) != a1 && a2.carrier == a1)
                {
                    a2.moveHorizontal(a2.posX + (a1.posX - oldPosX), background);
                }
            }
        }
    }

    /**
     * Latch: partnerA is idle (default state or states[16]) and partnerB, in its states[2] state,
     * crossed partnerA's mid-height from above during this tick. Both then change state and
     * partnerB snaps onto partnerA with its fall stopped.
     */
    private static void tryChase(Actor a0, Actor a1)
    {
        int h;

        if ((a0.state == a0.info.states[a0.info.defaultState] || a0.state == a0.info.states[16]) && a1.state == a1.info.states[2])
        {
            h = a0.getHeight() >> 1;

            if (a1.posY >= a0.posY - h && a1.prevY < a0.posY - h)
            {
                a0.setState((short) 11);
                a1.setState((short) 10);
                a1.setPosX(a0.posX);
                a1.setPosY(a0.posY);
                a1.velocityY = 0;
            }
        }
    }

    /**
     * Uses the extraA of the owner's map object as a group id. Every kind 15 actor in that group
     * not yet in its states[1] state is switched on and selected, and state 2 is entered, whose
     * end spawns a kind 33 piece at the selection.
     */
    private void triggerNearby(Actor a0)
    {
        byte groupId = ((ItemData) a0.owner.spec).extraA;
        Actor a1;

        for (int i = 0; i < pieceCount; ++i)
        {
            if ((a1 = pieces[pieceIndices[i]]).spec != null
                    && ((ItemData) a1.spec).linkId == groupId
                    && a1.info.kind == 15
                    && a1.state != a1.info.states[1]
                    )
            {
                a1.setState((short) 1);
                selected = a1;
                setState((byte) 2);
            }
        }
    }

    /**
     * dangerA only counts in a level without partners; with partners, reaching the target sets the
     * flag of the partner involved.
     */
    private void focusPiece(Actor a0)
    {
        if (a0 == active)
        {
            dangerA = true;
        }

        if (partnerA != null || partnerB != null)
        {
            dangerA = false;
        }

        if (a0 == partnerA)
        {
            dangerB = true;
        }
        else if (a0 == partnerB)
        {
            dangerC = true;
        }
    }

    /**
     * True only when the menu, the bonus menu and the tutorial are all inactive.
     */
    public final boolean isIdle()
    {
        boolean result;

        if (result = !menu.isReady())
        {
            result = !bonusMenu.isPlaying();
        }

        if (result)
        {
            result = !tutorial.isEngaged();
        }

        return result;
    }

    private boolean isTutorialActive()
    {
        return tutorial.isEngaged();
    }

    private boolean isMenuOpen()
    {
        return menu.isReady();
    }

    private boolean isBonusOpen()
    {
        return bonusMenu.isPlaying();
    }

    /**
     * Opens the menu for an actor, pauses the board and points the hint at that actor for 1000 ms.
     */
    public final void openMenuFor(Actor a0)
    {
        menu.start(a0);
        setPaused(true);
        cursorShown = true;
        hintSystem.showAt(a0.drawX, a0.drawY, 1000, 0);
    }

    /**
     * Play resumes through pendingEnd in tickTimers once the pointer animation ends; partnerB must
     * exist.
     */
    private void focusOnExit()
    {
        pendingEnd = true;
        hintSystem.focusAt(partnerB.drawX, partnerB.drawY, 1000, 0);
        setPaused(true);
    }

    public final void dismissMenu()
    {
        if (menu != null)
        {
            menu.spec.setState((short) 1);
            focusOnExit();
        }
    }

    /**
     * Opens the bonus mode for an actor, pauses the board and points the hint at that actor for
     * 1000 ms.
     */
    public final void openBonusFor(Actor a0)
    {
        bonusMenu.startLevel(a0);
        cursorShown = true;
        setPaused(true);
        hintSystem.showAt(a0.drawX, a0.drawY, 1000, 0);
    }

    /**
     * Points the hint back at the active actor and then starts the transition for the first listed
     * actor sharing the bonus target's linkId that still needs it: a kind 40 or 31 actor not yet
     * in its states[1] state, or a repeating chaser.
     */
    public final void refocusPointer()
    {
        int i;
        Actor a0;

        hintSystem.focusAt(active.drawX, active.drawY, 1000, 0);
        pendingEnd = true;

        if (bonusMenu != null)
        {
            i = bonusMenu.level.linkId;

            for (int j = 0; j < pieceCount; j++)
            {
                if ((a0 = pieces[pieceIndices[j]]).linkId == i)
                {
                    if (a0.info.kind == 40)
                    {
                        if (a0.state != a0.info.states[1])
                        {
                            beginTransition(a0, bonusMenu.level, i);
                            return;
                        }
                    }
                    else if (a0.info.kind == 31)
                    {
                        if (a0.state != a0.info.states[1])
                        {
                            beginTransition(a0, bonusMenu.level, i);
                            return;
                        }
                    }
                    else if (isChaser(a0) && a0.repeats)
                    {
                        beginTransition(a0, bonusMenu.level, i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reports whether an a0-sized box at (px, py) overlaps no other actor heavier than weight 1,
     * ignoring a0 and a1 themselves; the horizontal test measures every actor with a0's
     * half-width.
     */
    private boolean isLaneClear(int px, int py, Actor a0, Actor a1)
    {
        int l0 = px - a0.info.halfWidth;
        int r0 = px + a0.info.halfWidth;
        int t0 = py - a0.getHeight();
        int b0 = py;
        int r;
        int h;

        for (int i = 0; i < pieceCount; i++)
        {
            Actor a2;
            if ((a2 = pieces[pieceIndices[i]]) == a0 || a2 == a1 || a2.info.weight <= 1)
            {
                continue;
            }

            int l1 = a2.posX - a0.info.halfWidth;

            if (l0 > a2.posX + a0.info.halfWidth || r0 < l1)
            {
                continue;
            }

            h = a2.getHeight();

            if (h <= 0)
            {
                continue;
            }

            r = a2.posY - h;

            if (t0 > a2.posY || b0 < r)
            {
                continue;
            }

            return false;
        }

        return true;
    }

    private void rebuildPieceList()
    {
        pieceCount = 0;

        for (int i = 0; i < 49; ++i)
        {
            if (pieces[i].alive)
            {
                pieceIndices[pieceCount++] = (short) i;
            }
        }
    }

    /**
     * Waves work through kind 12 marker actors whose linkId is the wave number. When a wave has no
     * units left, its markers switch to state 1 and a 2000 ms timer starts, and the timer only
     * runs while the marker is back in state 0. When the timer ends the next wave begins, and a
     * level that ends after its waves is ended once the last wave is reached.
     */
    private void updateWave(int elapsed)
    {
        if (level.waveCount <= 0)
        {
            return;
        }

        int m;
        Actor a0;

        if (waveTimer > 0)
        {
            m = 0;
            a0 = null;
            Actor a1;

            for (int i = 0; i < pieceCount; i++)
            {
                if ((a1 = pieces[pieceIndices[i]]).info.kind != 12 || a1.linkId != wave)
                {
                    continue;
                }

                a0 = a1;
                // The active actor counts as behind the marker when on the same row and at least
                // twice getTilesPerRow() in fixed point away on the side the marker faces away
                // from; that puts the marker back into state 0.
                int size = background.getTilesPerRow();

                if (active != null && active.posY == a0.posY)
                {
                    if (a0.facing == 1)
                    {
                        m = active.posX <= a0.posX - (size << 9) ? 1 : 0;
                    }
                    else
                    {
                        m = active.posX >= a0.posX + (size << 9) ? 1 : 0;
                    }
                }

                break;
            }

            if ((a0) != null)
            {
                if (m != 0 && a0.state != a0.info.states[0])
                {
                    a0.setState((short) 0);
                }

                if (a0.state != a0.info.states[0])
                {
                    return;
                }

                if (waveTimer <= elapsed)
                {
                    waveTimer = 0;
                    wave++;
                }
                else
                {
                    waveTimer = waveTimer - elapsed;
                }
            }
        }
        else if (level.endAfterWaves && wave >= level.waveCount)
        {
            setLevelEnding(true);
        }
        else if ((m = countWaveUnits()) == 0)
        {
            for (int i = 0; i < pieceCount; i++)
            {
                if ((a0 = pieces[pieceIndices[i]]).linkId == wave && a0.info.kind == 12)
                {
                    vibrate(5);
                    a0.setState((short) 1);
                }
            }

            waveTimer = 2000;
        }
    }

    /**
     * Only while the goal is in control: the countdown drains, and an idle or standing goal
     * regains health. 16 * elapsed >> 4 equals elapsed, so a 33 ms frame restores 33 units, one
     * full point about every 256 ms.
     */
    private void updateLead(int elapsed)
    {
        if (goal == null || active != goal)
        {
            return;
        }

        if (countdown < elapsed)
        {
            countdown = 0;
        }
        else
        {
            countdown = countdown - elapsed;
        }

        if (active.state == active.info.states[active.info.defaultState] || active.state == active.info.states[active.info.standState])
        {
            active.addHealth(16 * elapsed >> 4);
        }
    }

    /**
     * On unpause, keys 3 and 4 still held in layer 1 are pressed again so held movement resumes
     * without a new press.
     */
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
        if (!paused)
        {
            boolean[] flags = flagsFor(1);
            if (flags[3])
            {
                pressKey(3);
            }

            if (flags[4])
            {
                pressKey(4);
            }
        }
    }

    /**
     * Auto mode keeps the board paused; leaving it gives control back to the active actor through
     * setCursor.
     */
    public final void setAutoMode(boolean enabled)
    {
        setPaused(enabled);
        autoMode = enabled;

        if (!enabled)
        {
            setCursor(active);
        }
    }

    /**
     * Shake times add up but never exceed 3000 ms.
     */
    public final void addShake(int amount)
    {
        if (shakeTime + amount > 3000)
        {
            shakeTime = 3000;
        }
        else
        {
            shakeTime = shakeTime + amount;
        }
    }

    /**
     * Levels without a time limit report 500.
     */
    public final int getTimeLimit()
    {
        if (level.hasTimeLimit)
        {
            return level.timeLimit;
        }
        else
        {
            return 500;
        }
    }

    /**
     * Layers are numbered from 1; layer 1 holds the normal play keys.
     */
    public final boolean[] flagsFor(int layer)
    {
        return (boolean[]) layerFlags[layer - 1];
    }

    public final int countOf(int layer)
    {
        return layerCounts[layer - 1];
    }

    /**
     * Layer 0 leaves every layer untouched, but the game's key state is always cleared.
     */
    public final void clearLayer(int layer)
    {
        if (layer != 0)
        {
            boolean[] flags = (boolean[]) layerFlags[layer - 1];

            for (int i = 0; i < 13; i++)
            {
                flags[i] = false;
            }

            layerCounts[layer - 1] = 13;
        }

        game.clearKeys();
    }

    public final void setSound(boolean enabled)
    {
        game.audio.setEnabled(enabled);
    }

    public final void setVibration(int mode, boolean enabled)
    {
        if (enabled)
        {
            game.audio.start(mode);
        }
        else
        {
            game.audio.stop(mode);
        }
    }

    public final void vibrate(int pattern)
    {
        game.audio.play(pattern);
    }

    /**
     * The hint only becomes active when hints are enabled in the game, but the duration is stored
     * either way.
     */
    private void startHint(int duration)
    {
        hintActive = !game.hintsDisabled;
        hintTime = duration;
    }

    public final void clearHint()
    {
        hintActive = false;
    }

    private void startHintTimer()
    {
        if (!game.hintsDisabled)
        {
            overlay.show();
        }
    }

    public final void stopHint()
    {
        overlay.hide();
    }

    /**
     * Runs only in state kind 2. Argument 0 ends at once and restores the pause to the auto mode
     * setting. Arguments 1 to 4 wait for the timer: 1 returns the selection to the active actor; 2
     * animates the selected actor, then spawns a kind 33 piece there; 3 animates the linked
     * actors. Arguments 2, 3 and 4 then chain into argument 1 for another 1000 ms.
     */
    private void tickState(int elapsed)
    {
        Actor a0;

        if (stateKind != 2)
        {
            return;
        }

        if (stateTimer >= elapsed)
        {
            stateTimer = stateTimer - elapsed;
        }
        else
        {
            stateTimer = 0;
        }

        if (stateArg == 0)
        {
            stateKind = 0;
            setPaused(autoMode);
        }
        else if (stateArg == 1)
        {
            if (stateTimer == 0)
            {
                selected = active;
                setState((byte) 0);
                clearCursor();
            }
        }
        else if (stateArg == 2)
        {
            if (stateTimer == 0)
            {
                // The new piece copies extraB from the selected actor; selected must still be set
                // here, since state 2 is entered after triggerNearby selects an actor.
                a0 = spawnPiece((short) 33, selected.posX, selected.posY, -1, null, -1, 1);
                if (a0 != null)
                {
                    a0.linkId = 3;
                    a0.interval = 2;
                    a0.extraA = 10;
                    a0.extraB = selected.extraB;
                }
                rebuildPieceList();
                setState((byte) 1);
            }
            else
            {
                stepPiece(selected, elapsed);
            }
        }
        else if (stateArg == 3)
        {
            if (stateTimer == 0)
            {
                setState((byte) 1);
            }
            else
            {
                for (int i = 0; i < pieceCount; i++)
                {
                    if ((a0 = pieces[pieceIndices[i]]).linkId == targetId && (a0.info.kind == 40 || a0.info.kind == 31))
                    {
                        stepPiece(a0, elapsed);
                    }
                }
            }
        }
        else if (stateArg == 4)
        {
            if (stateTimer == 0)
            {
                setState((byte) 1);
            }
        }
    }

    /**
     * Keeps the camera on the selected actor, zoomed out further the farther the camera is. A
     * pending state moves to kind 2 once the selection is on screen (outside the tutorial) or
     * exactly centred, and its opening action runs.
     */
    private void updateSelection()
    {
        if (selected == null)
        {
            return;
        }

        int dist = Util.abs(selected.posY - camera.y) + Util.abs(selected.posX - camera.x);

        // zoom grows with the distance between the camera and the selection
        int scaleMin = selected.info.zoom * 192 >> 8;
        int scaleMax = selected.info.zoom * 1300 >> 8;
        int scale;

        // Distances use whole pixels: below 16 pixels the minimum applies, above 80 the maximum,
        // and between them it is linear. Example with zoom 256: min 192, max 1300, and a distance
        // of 12288 (48 pixels) gives 192 + 1108 * 32 / 64 = 746.
        if (dist >= 4096)
        {
            if (dist <= 20480)
            {
                scale = scaleMin + (scaleMax - scaleMin) * ((dist >> 8) - 16) / 64;
            }
            else
            {
                scale = scaleMax;
            }
        }
        else
        {
            scale = scaleMin;
        }

        camera.lookAt(selected.posX, selected.posY, scale);

        if (stateKind != 1)
        {
            return;
        }

        if (!isOnScreen(selected) || isTutorialActive())
        {
            if (!isAtCenter(selected))
            {
                return;
            }
        }

        stateKind = 2;

        // Argument 2 switches the selected actor to state 1. Argument 3 switches on every actor
        // sharing targetId, stops repeating chasers, and shows the marker over the selection.
        if (stateArg == 2)
        {
            selected.setState((short) 1);
        }
        else if (stateArg == 3)
        {
            Actor a0;

            for (int i = 0; i < pieceCount; i++)
            {
                if ((a0 = pieces[pieceIndices[i]]).linkId == targetId)
                {
                    if (a0.info.kind == 40)
                    {
                        if (a0.state != a0.info.states[1])
                        {
                            a0.setState((short) 1);
                        }
                    }
                    else if (a0.info.kind == 31)
                    {
                        if (a0.state != a0.info.states[1])
                        {
                            a0.setState((short) 1);
                        }
                    }
                    else if (isChaser(a0))
                    {
                        a0.repeats = false;
                    }
                }
            }

            setCursorPiece(selected, -1, 1500);
        }
    }

    /**
     * Hands control to the next role in kindTable after the active one, skipping its own, and
     * takes the first listed actor with that key. Example: with partnerA active it tries partnerB
     * and then the goal; with nothing active it tries all three from the start. It does nothing
     * while a state action other than 0 or 1 runs, or when the active actor has no role key.
     */
    private void selectNextTarget()
    {
        int index;
        int length;
        int count;
        int j;
        int k;
        Actor m;

        index = 0;
        length = kindTable.length;

        if (stateArg != 0 && stateArg != 1)
        {
            return;
        }

        if (active != null)
        {
            for (j = 0; j < length && !Util.sameKey(active.bytes, kindTable[j]); j++)
            {
                index++;
            }

            if (index == length)
            {
                return;
            }

            index = (index + 1) % length;
        }

        count = active != null ? length - 1 : length;

        for (j = 0; j < count; j++)
        {
            for (k = 0; k < pieceCount; k++)
            {
                if (Util.sameKey((m = pieces[pieceIndices[k]]).bytes, kindTable[index]))
                {
                    setCursor(m);
                    return;
                }
            }

            index = (index + 1) % length;
        }
    }

    /**
     * Moves the floor marker and selection to the new actor. Switching to a different partner
     * restarts the HUD slide in that partner's direction. The marker is shown outside the
     * tutorial, and state 0 pauses play until the camera reaches the actor.
     */
    public final void setCursor(Actor actor)
    {
        if (actor == null)
        {
            return;
        }

        if (active != null)
        {
            active.setFloor(0);
        }

        if (active != actor && actor == partnerA)
        {
            mirrored = true;
            slideProgress = 0;
        }
        else if (active != actor && actor == partnerB)
        {
            mirrored = false;
            slideProgress = 0;
        }

        active = actor;
        active.setFloor(1);
        selected = active;

        if (!isTutorialActive())
        {
            setCursorPiece(active, -1, 1500);
        }

        setState((byte) 0);
    }

    /**
     * Probes one point at the actor's feet, its half-width plus 2048 (8 pixels) ahead in the
     * direction it faces (facing 2 is +x). Returns the first listed actor of the given kind whose
     * box contains that point.
     */
    public final Actor findTargetAhead(Actor a0, short kind)
    {
        int i = 0;

        if (a0.facing == 2)
        {
            i = 1;
        }
        else
        {
            i = -1;
        }

        i = a0.posX + (a0.info.halfWidth + 2048) * i;
        int j = a0.posY;

        for (int k = 0; k < pieceCount; k++)
        {
            Actor a1;
            int l3 = (a1 = pieces[pieceIndices[k]]).posX - a1.info.halfWidth;
            int i3 = a1.posX + a1.info.halfWidth;
            int j3 = a1.posY - a1.getHeight();
            int k3 = a1.posY;

            if (i < l3 || i > i3 || j < j3 || j > k3)
            {
                continue;
            }

            if (a1.info.kind == kind)
            {
                return a1;
            }
        }

        return null;
    }

    /**
     * Returns the first listed actor of the given kind whose box overlaps a0's box; a0 itself is
     * part of the scan.
     */
    public final Actor findTargetAt(Actor a0, short kind)
    {
        int l0 = a0.posX - a0.info.halfWidth;
        int r0 = a0.posX + a0.info.halfWidth;
        int t0 = a0.posY - a0.getHeight();
        int b0 = a0.posY;

        for (int i = 0; i < pieceCount; i++)
        {
            Actor a2;
            int l = (a2 = pieces[pieceIndices[i]]).posX - a2.info.halfWidth;
            int r = a2.posX + a2.info.halfWidth;
            int t = a2.posY - a2.getHeight();
            int b = a2.posY;

            if (l0 > r || r0 < l || t0 > b || b0 < t)
            {
                continue;
            }

            if (a2.info.kind == kind)
            {
                return a2;
            }
        }

        return null;
    }

    /**
     * Line-of-sight test at three quarters of a0's height, which must fall within the target's
     * vertical extent. The scan covers at most 16384 units (64 pixels) from a0 in its facing
     * direction, moving almost half of getTilesPerRow() per step. Any tile other than kinds 1 and
     * 3 or any solid actor stops it; meeting the target or passing its x within range returns
     * true.
     */
    public final boolean hasClearPath(Actor a0, Actor a1)
    {
        if (a0.posX < a1.posX && a0.facing == 1)
        {
            return false;
        }

        if (a0.posX > a1.posX && a0.facing == 2)
        {
            return false;
        }

        MapRenderer map;
        int i = (map = background).getPixelWidth() << 8;
        int j = (map.getTilesPerRow() << 7) - 1;
        int k = 0;

        if (a0.facing == 1)
        {
            j = -j;
        }

        k = a0.posX;
        int l = a0.posY - (a0.getHeight() * 3 >> 2);
        int m = a1.posY - a1.getHeight();
        int n = a1.posY;
        int o;
        Actor a2;

        if (l < m || l > n)
        {
            return false;
        }

        if (j < 0)
        {
            o = a0.posX - 16384;
        }
        else
        {
            o = 0;
            i = a0.posX + 16384;
        }

        // step half a tile at a time towards the target at eye height
        while (k >= o && k < i)
        {
            if (isBlockingKind(map.getTileCollision(k, l)))
            {
                return false;
            }

            for (int q = 0; q < pieceCount; q++)
            {
                int r = (a2 = pieces[pieceIndices[q]]).posX - a2.info.halfWidth;
                int s = a2.posX + a2.info.halfWidth;
                int t = a2.posY - a2.getHeight();
                int u = a2.posY;

                if (k < r || k > s || l < t || l > u)
                {
                    continue;
                }

                if (a2 == a1)
                {
                    return true;
                }

                if (a2.state.solid)
                {
                    return false;
                }
            }

            if (j < 0 && k <= a1.posX)
            {
                break;
            }

            if (j > 0 && k >= a1.posX)
            {
                break;
            }

            k += j;
        }

        if (k < o || k >= i)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Counts every alive actor of kind 26 or 22 across the whole pool.
     */
    public final int countGoals()
    {
        int count = 0;
        Actor a;

        for (int i = 0; i < 49; i++)
        {
            if ((a = pieces[i]).alive)
            {
                short kind = a.info.kind;
                if (kind == 26)
                {
                    count++;
                }

                if (kind == 22)
                {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Units of the current wave, markers excluded; a kind 15 actor counts as its extraA units.
     * Example: two plain units plus a kind 15 actor with extraA 3 gives 5.
     */
    private int countWaveUnits()
    {
        Actor a0;
        short kind;
        int i = 0;

        for (int j = 0; j < pieceCount; j++)
        {
            if ((kind = (a0 = pieces[pieceIndices[j]]).info.kind) == 12 || a0.linkId != wave)
            {
                continue;
            }

            if (kind == 15)
            {
                i = i + a0.extraA;
            }
            else
            {
                i++;
            }
        }

        return i;
    }

    /**
     * Tile kinds 1 and 3 count as playable; isBlockingKind is the exact opposite test.
     */
    public static boolean isPlayable(int kind)
    {
        if (kind != 1 && kind != 3)
        {
            return false;
        }

        return true;
    }

    private static boolean isBlockingKind(int kind)
    {
        if (kind != 1 && kind != 3)
        {
            return true;
        }

        return false;
    }

    /**
     * Kinds 7 and 9 are the chasers.
     */
    private static boolean isChaser(Actor a0)
    {
        short a;

        if ((a = a0.info.kind) != 7 && a != 9)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Lets partnerA reach up towards partnerB. Both must exist and partnerB must not be standing
     * on a carrier. partnerB has to be within one and a half of getTilesPerRow() horizontally and
     * above partnerA. partnerA enters states[16] from its states[0] state when its air height
     * reaches partnerB's feet, and drops back to states[0] once the pair moves out of range.
     */
    private void updateChase()
    {
        Actor a0;
        Actor a1;

        if ((a0 = partnerA) == null || (a1 = partnerB) == null)
        {
            return;
        }

        if (a1.carrier != null)
        {
            return;
        }

        int r = background.getTilesPerRow() << 8;
        boolean x = false;

        if (a1.posX < a0.posX)
        {
            if (a0.posX >= a1.posX && a0.posX <= a1.posX + (r * 3 >> 1))
            {
                x = true;
            }
        }
        else if (a0.posX <= a1.posX && a0.posX >= a1.posX - (r * 3 >> 1))
        {
            x = true;
        }

        if (!x || a0.posY <= a1.posY)
        {
            if (a0.state == a0.info.states[16])
            {
                a0.setState((short) 0);
            }

            return;
        }

        if (a0.state != a0.info.states[0])
        {
            return;
        }

        a0.computeAirHeight();

        if (a0.posY - a0.airHeight < a1.posY)
        {
            a0.setState((short) 16);
        }
    }

    /**
     * Starting any state action clears held layer 1 keys and pauses play; a non-zero argument runs
     * for 1000 ms after updateSelection hands it over.
     */
    public final void setState(byte mode)
    {
        clearLayer(1);
        stateKind = 1;
        stateArg = mode;

        if (stateArg != 0)
        {
            stateTimer = 1000;
        }
        else
        {
            stateTimer = 0;
        }

        setPaused(true);
    }

    /**
     * Clears held keys and lets stance 1 pieces see the release before leaving. The trial build
     * stops after level 11; otherwise the next level is queued, pointing the hint at the screen
     * centre.
     */
    private void showLevelEnd()
    {
        boolean[] flags;
        Actor a0;

        flags = flagsFor(1);

        for (byte flag = 0; flag < flags.length; flag++)
        {
            flags[flag] = false;
        }

        for (int i = 0; i < pieceCount; i++)
        {
            if ((a0 = pieces[pieceIndices[i]]).stance == 1)
            {
                a0.applyKeyframe();
            }
        }

        if (!game.isTrialVersion() || lastLevel != 11)
        {
            hintSystem.showAt(game.width >> 1, game.height >> 1, 1000, 0);
            game.levelLoader.start(nextLevelId(), true);
        }
        else
        {
            game.showTrialEnd();
        }
    }

    /**
     * Level ids wrap after 37 back to 0.
     */
    private short nextLevelId()
    {
        return (short) ((lastLevel + 1) % 38);
    }

    /**
     * A mapIndex of -1 shows the marker over the actor; any other value shows it at that map
     * object.
     */
    public final void setCursorPiece(Actor a0, int mapIndex, int duration)
    {
        pendingTarget = a0;

        if (mapIndex != -1)
        {
            pendingPoint = getSpawn((short) mapIndex);
        }
        else
        {
            pendingPoint = null;
        }

        pendingTime = duration;
    }

    public final void clearCursor()
    {
        pendingTarget = null;
        pendingPoint = null;
    }

    /**
     * World fixed point to screen pixels: scale, subtract the scroll, drop 8 bits. Example: scale
     * 256, px 25600 and scrollX 12800 give pixel 50.
     */
    public final int screenX(int px)
    {
        int r;
        return (r = (px * scaleX >> 8) - scrollX) >> 8;
    }

    public final int screenY(int py)
    {
        int r;
        return (r = (py * scaleY >> 8) - scrollY) >> 8;
    }

    public final boolean isOnScreen(Actor a0)
    {
        if (a0 == null)
        {
            return false;
        }

        int r0 = screenX(a0.posX);
        int r1 = screenY(a0.posY);

        if (r0 >= 0 && r0 < game.width && r1 >= 0 && r1 < game.height)
        {
            return true;
        }

        return false;
    }

    /**
     * Exact pixel equality with the screen centre, which moveCamera only gives when the camera is
     * centred on the actor without clamping.
     */
    private boolean isAtCenter(Actor a)
    {
        if (a == null)
        {
            return false;
        }

        int r0 = screenX(a.posX);
        int r1 = screenY(a.posY);

        if (r0 == game.width / 2 && r1 == game.height / 2)
        {
            return true;
        }

        return false;
    }

    /**
     * A controlling partnerA is first moved onto the target and put in state 15. The actor becomes
     * the selection, state 3 is queued with the link id, and the target switches to state 1.
     */
    private void beginTransition(Actor actor, Actor target, int mapId)
    {
        if (active == partnerA)
        {
            active.setState((short) 15);
            active.setPosX(target.posX);
            active.setPosY(target.posY);
        }

        selected = actor;
        setState((byte) 3);
        targetId = mapId;
        target.setState((short) 1);
    }

    /**
     * Ending shows the level end and queues the next level; not ending starts the dialog.
     */
    private void setLevelEnding(boolean ending)
    {
        levelEnding = ending;
        if (ending)
        {
            showLevelEnd();
        }
        else
        {
            dialog.start();
        }
    }

    /**
     * Only map objects of type 0 create actors; other objects are left for getSpawn lookups.
     */
    public final void spawnKind(short mapIndex)
    {
        ItemData spec;
        if ((spec = (ItemData) level.objects[mapIndex]).type == 0)
        {
            createPiece((short) spec.actorType, mapIndex, spec.state, spec.key, spec.stance, spec.keyCode);
        }
    }

    public final void flagPending()
    {
        flashFrames = 2;
    }

    /**
     * Alternates black and white full-screen frames while counting down; flagPending's two frames
     * give black, then white. The rest of render is skipped on these frames.
     */
    private boolean drawIntro(Canvas canvas)
    {
        if (flashFrames > 0)
        {
            if ((flashFrames & 1) == 0)
            {
                canvas.setColor(0);
            }
            else
            {
                canvas.setColor(16777215);
            }

            canvas.fillRect(0, 0, game.width, game.height);
            flashFrames = flashFrames - 1;
            return true;
        }

        return false;
    }

    private Actor spawnAt(int side, int px, int py)
    {
        return spawnPiece((short) 17, px, py, sideTable[side], null, -1, -1);
    }

    /**
     * Spawns a kind 17 piece at three quarters of the actor's height, scattered at random by up to
     * a quarter of getTilesPerRow() in both axes.
     */
    public final Actor spawnAtPiece(int side, Actor a0)
    {
        int range = background.getTilesPerRow() >> 2;
        int offsetX = PykeGame.random(-range, range) << 8;
        int offsetY = PykeGame.random(-range, range) << 8;
        int lift = a0.getHeight() * 3 >> 2;

        return spawnAt(side, a0.posX + offsetX, a0.posY - lift + offsetY);
    }

    /**
     * While the goal is in control, its health gauge is drawn at the top right. While both
     * partners exist, the two HUD sprites are drawn in the sliding slots, with swapped choosing
     * the sprite for each slot, and the title bar appears only once the slide has ended.
     */
    private void drawOverlay(Canvas canvas)
    {
        int tileWidth;
        int tileHeight;
        int r;

        if (goal != null && active == goal)
        {
            tileWidth = background.getTileWidth();
            tileHeight = background.getTileHeight();

            r = game.width - (tileWidth >> 1) - 5;
            effects.draw(canvas, r, 5, tileHeight << 1, active.health, active.info.maxHealth << 8, 0);
        }
        else if (partnerA != null && partnerB != null)
        {
            if (swapped)
            {
                leftHud.draw(canvas, slotRightX >> 8, slotRightY >> 8);
                rightHud.draw(canvas, slotLeftX >> 8, slotLeftY >> 8);
            }
            else
            {
                rightHud.draw(canvas, slotLeftX >> 8, slotLeftY >> 8);
                leftHud.draw(canvas, slotRightX >> 8, slotRightY >> 8);
            }

            if (slideProgress >= 500)
            {
                titleBar.draw(canvas, (rightBound >> 8) - titleBar.getWidth(), (rightEdgeA >> 8) - titleBar.getHeight());
            }

        }
    }

    public final Path getSpawn(short mapIndex)
    {
        return level.objects[mapIndex];
    }

    /**
     * Centres the view on the camera by subtracting half the screen (width << 7 in fixed point).
     * The view is clamped to the world except during the tutorial, and centred when the world is
     * smaller than the screen; top and bottom clamps apply only to closed edges. The speed limit
     * below only applies while the previous view lay out of bounds or the tutorial runs, so the
     * view eases back in. 1280 is 5 pixels.
     */
    private void moveCamera(boolean immediate)
    {
        scrollX = camera.x * scaleX >> 8;
        scrollX = scrollX - (game.width << 7);
        scrollY = camera.y * scaleY >> 8;
        scrollY = scrollY - (game.height << 7);

        if (game.width << 8 < worldWidth)
        {
            if (!isTutorialActive())
            {
                if (scrollX < 0)
                {
                    scrollX = 0;
                }
                else if (scrollX >= worldWidth - (game.width << 8))
                {
                    scrollX = worldWidth - (game.width << 8);
                }
            }
        }
        else
        {
            scrollX = (worldWidth >> 1) - (game.width << 7);
        }

        if (game.height << 8 < worldHeight)
        {
            if (!isTutorialActive())
            {
                if (scrollY < 0 && level.openTop == 0)
                {
                    scrollY = 0;
                }
                else if (scrollY >= worldHeight - (game.height << 8) && level.openBottom == 0)
                {
                    scrollY = worldHeight - (game.height << 8);
                }
            }
        }
        else if (level.openTop == 0 && level.openBottom == 0)
        {
            scrollY = (worldHeight >> 1) - (game.height << 7);
        }

        // limit the scroll speed to five pixels per frame
        if (!immediate)
        {
            if (scrollX != lastScrollX && (isTutorialActive() || lastScrollX < 0
                    || lastScrollX > worldWidth - (game.width << 8)))
            {
                scrollDeltaX = scrollX - lastScrollX;

                if (1280 > Util.abs(scrollDeltaX))
                {
                    scrollX = lastScrollX + scrollDeltaX;
                }
                else if (scrollDeltaX < 0)
                {
                    scrollX = lastScrollX - 1280;
                }
                else
                {
                    scrollX = lastScrollX + 1280;
                }
            }

            if (scrollY != lastScrollY && (isTutorialActive() || (lastScrollY < 0 && level.openTop == 0)
                    || (lastScrollY > worldHeight - (game.height << 8) && level.openBottom == 0)))
            {
                scrollDeltaY = scrollY - lastScrollY;

                if (1280 > Util.abs(scrollDeltaY))
                {
                    scrollY = lastScrollY + scrollDeltaY;
                }
                else if (scrollDeltaY < 0)
                {
                    scrollY = lastScrollY - 1280;
                }
                else
                {
                    scrollY = lastScrollY + 1280;
                }
            }
        }

        // The shake offset is added after the previous scroll is stored, so it never builds up
        // from frame to frame.
        lastScrollX = scrollX;
        lastScrollY = scrollY;
        scrollX = scrollX + (shakeDx * scaleX);
        scrollY = scrollY + (shakeDy * scaleY);
    }

    /**
     * Computes the HUD slot rows and bounds: rightBound is 5 pixels from the right edge minus the
     * left HUD width, and leftBound is 5 pixels left of that. The starting slot layout depends on
     * mirrored.
     */
    private void layoutHud()
    {
        leftEdgeA = (5 + leftHud.getHeight()) << 8;
        leftEdgeB = leftHud.getHeight() << 8;
        rightEdgeA = (15 + leftHud.getHeight()) << 8;
        rightEdgeB = leftEdgeB + ((5 + leftHud.getHeight()) << 8);
        rightBound = game.width - (leftHud.getWidth() + 5) << 8;
        leftBound = rightBound - 1280;

        if (mirrored)
        {
            slotLeftX = leftBound;
            slotLeftY = leftEdgeA;
            slotRightX = rightBound;
            slotRightY = rightEdgeA;
        }
        else
        {
            slotRightX = leftBound;
            slotRightY = leftEdgeA;
            slotLeftX = rightBound;
            slotLeftY = rightEdgeA;
        }
    }

    /**
     * A music id of -1 means the level plays no music.
     */
    private void playLevelMusic()
    {
        if (level.musicId != -1)
        {
            game.playMusic(level.musicId);
        }
    }

}
