/*
 * Runs a timing minigame board of rowCount columns, each holding a label and a value sprite at a
 * vertical offset, with a marker that scrolls horizontally from column to column. The player
 * nudges the current column up or down with shiftLane and presses to test whether its value sprite
 * lies inside a window around hitCenter. A hit moves the marker one column on; a miss blinks the
 * column and sends it back to the first. Vertical offsets and scroll positions are kept in 8.8
 * fixed point. A phase byte drives entry through the shared banner wipe (game.bannerView) and an
 * animator event, then play, then a closing wipe that ends in game.cancelMount. loadLayout must
 * run before start.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public class LevelScene {
    public GameLevel game;
    public Actor levelData;
    public int flashTimer;
    public boolean hitFlag, isPaused;
    private Indicator reader;
    /**
     * Animation indices within reader's sequence; the picture each one shows comes from the data.
     */
    private short labelFrame, valueFrame, highlightValueFrame, highlightFrame, tileFrame, markerFrame;
    private short bodyFrame, sideFrame, middleFrame, middleAltFrame;
    private short columnTopFrame, columnBottomFrame, columnMidFrame, columnFillFrame, columnCapFrame;
    private short rightTopFrame, rightBottomFrame, rightMidFrame, rightAltFrame;
    private int contentWidth, contentHeight;
    private short labelWidth, labelHeight, columnWidth, columnHeight;
    /**
     * Values in 8.8 fixed point: hitWindow is the value sprite's height, baseOffset is three
     * column heights, and offsets range over minOffset..maxOffset.
     */
    private int hitWindow, baseOffset, jitterMin, jitterMax, minOffset, maxOffset, hitCenter;
    /**
     * rowCount lies in 1..6 after start, matching the six-slot arrays. currentRow is the column
     * taking input, and hitCount counts consecutive hits.
     */
    private byte rowCount, currentRow, hitCount;
    private int bonusStep;
    private int[] offsets, rowSpeeds;
    /**
     * The marker's screen x is (scrollMax + scrollPos) >> 8. scrollPos moves toward scrollTarget
     * by scrollSpeed per time unit.
     */
    private int scrollMax, scrollPos, scrollSpeed, scrollTarget;
    private boolean scrolling;
    /**
     * Column blinking after a miss, or -1 when none is.
     */
    private byte missRow;
    private boolean blinkOn;
    private int missTimer, blinkTimer;
    private int centerX, centerY, lastX, lastY;
    private int boxSize;
    private byte phase;

    public LevelScene(GameLevel level) {
        // Sized for six columns, the cap start enforces on rowCount.
        offsets = new int[6];
        rowSpeeds = new int[6];
        this.game = level;
        reader = new Indicator(level.game.mainFile, 0);
        labelFrame = 1;
        highlightFrame = 19;
        tileFrame = 3;
        markerFrame = 2;
        bodyFrame = 8;
        sideFrame = 7;
        middleFrame = 9;
        middleAltFrame = 22;
        columnTopFrame = 10;
        columnBottomFrame = 13;
        columnMidFrame = 11;
        columnFillFrame = 12;
        columnCapFrame = 23;
        rightTopFrame = 14;
        rightBottomFrame = 16;
        rightMidFrame = 15;
        rightAltFrame = 24;
        valueFrame = 20;
        highlightValueFrame = 21;
        phase = 0;
    }

    /**
     * Caches sizes from sequence 36. For example, columnHeight 20 and labelHeight 16 give
     * baseOffset 60<<8, jitterMin 10<<8 (<<7 halves it), jitterMax 12<<8 and hitCenter 70<<8.
     */
    public final void loadLayout() {
        reader.setSequence(36);
        reader.setAnimation(columnTopFrame);
        columnWidth = reader.getWidth();
        columnHeight = reader.getHeight();
        reader.setAnimation(labelFrame);
        labelWidth = reader.getWidth();
        labelHeight = reader.getHeight();
        reader.setAnimation(valueFrame);
        hitWindow = reader.getHeight() << 8;
        baseOffset = ((columnHeight << 1) + columnHeight) << 8;
        jitterMin = columnHeight << 7;
        jitterMax = (labelHeight - (labelHeight >> 2)) << 8;
        minOffset = 0;
        maxOffset = baseOffset;
        hitCenter = baseOffset + jitterMin;
    }

    /**
     * paint and start read frames from whichever sequence is set, so loadLayout must run again
     * before reuse.
     */
    public final void releaseLayout() {
        reader.setSequence(0);
    }

    public final void start(Actor actor) {
        flashTimer = 0;
        hitFlag = false;
        isPaused = false;
        levelData = actor;
        // A column count of zero or less is replaced by a random one from 1..6, and anything above
        // 6 is capped.
        rowCount = (byte) actor.group;
        if (rowCount <= 0) {
            rowCount = (byte) PykeGame.randomRange(1, 6);
        } else if (rowCount > 6) {
            rowCount = 6;
        }
        if (actor.scale > 0) {
            // bonusStep is both the per-update downward drift in phase 4 and the extra distance
            // shiftLane adds.
            bonusStep = actor.scale << 2;
        } else {
            bonusStep = 0;
        }
        currentRow = 0;
        hitCount = 0;
        for (int i = 0; i < rowCount; i++) {
            offsets[i] = baseOffset;
            // Each column starts at baseOffset, with its value sprite placed a random distance
            // below between the jitter bounds.
            rowSpeeds[i] = PykeGame.randomRange(jitterMin, jitterMax);
        }
        // Board height is the body piece, four middle pieces and the side piece stacked. Board
        // width is the side width, plus one column per row, plus the right edge, matching what
        // paint draws.
        reader.setAnimation(bodyFrame);
        contentHeight = reader.getHeight();
        reader.setAnimation(middleFrame);
        contentHeight += reader.getHeight() * 4;
        reader.setAnimation(sideFrame);
        contentHeight += reader.getHeight();
        contentWidth = reader.getWidth();
        contentWidth += columnWidth * rowCount;
        reader.setAnimation(rightTopFrame);
        contentWidth += reader.getWidth();
        // scrollMax is half of (screen width - board width + two columns) in 8.8, and scrollPos
        // starts at its negative, so the marker x starts at 0. For example, width 240, board 200
        // and column 20 give scrollMax = 80<<7 = 40<<8.
        scrollMax = (game.game.gameWidth - contentWidth + (columnWidth << 1)) << 7;
        scrollPos = -scrollMax;
        // Enough speed to cross the screen width in 2000 time units; for example, width 240 gives
        // 61440/2000 = 30.
        scrollSpeed = (game.game.gameWidth << 8) / 2000;
        scrollTarget = 0;
        scrolling = false;
        missRow = -1;
        missTimer = 0;
        blinkOn = true;
        blinkTimer = 0;
        centerX = game.game.gameWidth >> 1;
        // The wipe center sits on the hit line's screen row: board top plus hitCenter >> 8.
        centerY = ((game.game.gameHeight - contentHeight) >> 1) + (hitCenter >> 8);
        lastX = centerX;
        lastY = centerY;
        // Wipe radius while playing is three quarters of the label height; for example, 16 gives 8
        // + 4 = 12.
        boxSize = (labelHeight >> 1) + (labelHeight >> 2);
        // A pending banner request is consumed at once: the wipe snaps to boxSize and entry skips
        // to phase 3. Otherwise phase 1 waits for one.
        if (game.bannerPending) {
            phase = 3;
            game.bannerPending = false;
            game.bannerView.setTarget(game.game.gameWidth >> 1, game.game.gameHeight >> 1, boxSize, 0, 0);
        } else {
            phase = 1;
        }
    }

    public final void stop() {
        // Phase 0 makes update do nothing; the wipe and freeze state are left as they are.
        if (phase != 0) {
            phase = 0;
        }
    }

    /**
     * Moves the current column by randomRange(512, 2048), 2 to 8 pixels, plus bonusStep. Left
     * moves it up and right moves it down, clamped to 0..maxOffset.
     */
    public final void shiftLane(boolean left) {
        if (left) {
            offsets[currentRow] -= PykeGame.randomRange(512, 2048) + bonusStep;
            if (offsets[currentRow] < minOffset) {
                offsets[currentRow] = minOffset;
            }
        } else {
            offsets[currentRow] += PykeGame.randomRange(512, 2048) + bonusStep;
            if (offsets[currentRow] > maxOffset) {
                offsets[currentRow] = maxOffset;
            }
        }
    }

    /**
     * The value sprite's offset must lie strictly within half of hitWindow of hitCenter. For
     * example, hitCenter 70<<8 and a 10-pixel value sprite accept anything strictly between 65 and
     * 75 pixels.
     */
    public final boolean isInHitWindow() {
        return (offsets[currentRow] + rowSpeeds[currentRow]) > hitCenter - (hitWindow >> 1)
                && (offsets[currentRow] + rowSpeeds[currentRow]) < hitCenter + (hitWindow >> 1);
    }

    public final void checkHit() {
        // flashTimer starts only when idle, so update plays at most one sound per 1500-unit
        // window.
        if (isInHitWindow()) {
            if (flashTimer == 0) {
                flashTimer = 1500;
                hitFlag = true;
            }
            // Snaps the column so its value sprite sits exactly on hitCenter.
            offsets[currentRow] = hitCenter - rowSpeeds[currentRow];
            hitCount++;
            // The last hit freezes the game, shrinks the wipe to radius 0 at the wipe center, and
            // sets a final scroll target for phase 5. Any other hit moves the target one column
            // right.
            if (isFinished()) {
                phase = 5;
                game.bannerView.shrinkRadiusTo(centerX, centerY, 1000, 1000);
                game.setFrozen(true);
                reader.setAnimation(rightMidFrame);
                scrollTarget = (contentWidth - reader.getWidth() - columnWidth) << 8;
                blinkOn = true;
            } else {
                scrollTarget += columnWidth << 8;
            }
        } else {
            // A miss resets hitCount, blinks this column for 1000 units, and nudges the target by
            // half of (column - label width). Setting scrolling makes update send the target back
            // to 0 once it is reached, returning the marker to the first column.
            scrolling = true;
            missRow = currentRow;
            missTimer = 1000;
            hitCount = 0;
            if (flashTimer == 0) {
                flashTimer = 1500;
                isPaused = true;
            }
            reader.setAnimation(labelFrame);
            scrollTarget += (columnWidth - reader.getWidth()) << 7;
        }
    }

    public final boolean isFinished() {
        return hitCount >= rowCount;
    }

    public final boolean isExiting() {
        // True from phase 2 onward, which includes the closing phases 5 and 6.
        return phase >= 2;
    }

    public final void update(int delta) {
        switch (phase) {
            case 0:
                return;
            case 1:
                // A pending banner request snaps the wipe to boxSize. A focus change animates it
                // there over 1000 units instead, but only after any running wipe has ended.
                if (game.bannerPending) {
                    game.bannerView.setTarget(game.game.gameWidth >> 1, game.game.gameHeight >> 1, boxSize, 0, 0);
                    game.focusChanged = false;
                    phase = 2;
                    game.bannerPending = false;
                } else if (game.focusChanged && !game.bannerView.isAnimating()) {
                    game.bannerView.setTarget(game.game.gameWidth >> 1, game.game.gameHeight >> 1, boxSize, 1000, 0);
                    game.focusChanged = false;
                    phase = 2;
                }
                break;
            case 2:
                // A banner request arriving mid-animation completes the wipe at once.
                if (game.bannerPending) {
                    game.bannerView.finishAnimation();
                    game.bannerPending = false;
                    phase = 3;
                } else if (!game.bannerView.isAnimating()) {
                    phase = 3;
                }
                break;
            case 3:
                // loadEvent is called on every update in this phase; play starts, and the game
                // unfreezes, only once the animator reports no event.
                game.game.animator.loadEvent((short) 46);
                if (!game.game.animator.hasEvent()) {
                    phase = 4;
                    game.setFrozen(false);
                }
                break;
            case 4:
                // paint refreshes centerX from the marker, so the wipe follows the marker,
                // retargeted over 200 units only when the center changes.
                if (centerX != lastX || centerY != lastY) {
                    game.bannerView.moveCenterTo(centerX, centerY, 200);
                    lastX = centerX;
                    lastY = centerY;
                }
                for (byte i = 0; i < rowCount; i++) {
                    // Columns the marker has not reached yet (threshold board left plus (i + 2)
                    // columns) drift down by bonusStep each update, up to maxOffset.
                    if (scrollMax + scrollPos < (((game.game.gameWidth - contentWidth) >> 1) + (i + 2) * columnWidth) << 8) {
                        offsets[i] += bonusStep;
                        if (offsets[i] > maxOffset) {
                            offsets[i] = maxOffset;
                        }
                    }
                }
                // flashTimer equals 1500 only on the first update after checkHit sets it, so each
                // hit or miss sound plays once.
                if (flashTimer == 1500) {
                    if (hitFlag) {
                        game.playSound(12);
                    } else if (isPaused) {
                        game.playSound(11);
                    }
                    isPaused = false;
                    hitFlag = false;
                }
                if (flashTimer > 0) {
                    if (flashTimer < delta) {
                        flashTimer = 0;
                    } else {
                        flashTimer -= delta;
                    }
                }
                // Reaching the target from either side clamps any overshoot and lets currentRow
                // catch up with hitCount. handleKey accepts the next check only after that.
                if (scrollPos < scrollTarget) {
                    scrollPos += scrollSpeed * delta;
                    if (scrollPos >= scrollTarget) {
                        scrollPos = scrollTarget;
                        currentRow = hitCount;
                    }
                } else if (scrollPos > scrollTarget) {
                    scrollPos -= scrollSpeed * delta;
                    if (scrollPos <= scrollTarget) {
                        scrollPos = scrollTarget;
                        currentRow = hitCount;
                    }
                }
                // After a miss the nudge target is reached first, then the target becomes 0 and
                // the marker scrolls back.
                if (scrolling && scrollPos == scrollTarget) {
                    scrolling = false;
                    scrollTarget = 0;
                }
                // While missTimer runs, blinkOn flips every 200 units. When it expires, the
                // blinking stops and the current column's highlight returns.
                if (missTimer > 0) {
                    missTimer -= delta;
                    blinkTimer -= delta;
                    if (missTimer > 0) {
                        if (blinkTimer <= 0) {
                            blinkOn = !blinkOn;
                            blinkTimer = 200;
                        }
                        return;
                    }
                    blinkOn = true;
                    missRow = -1;
                    return;
                }
                return;
            case 5:
                // Phase 5 only scrolls forward; reaching or overshooting the target ends the scroll
                // and moves to phase 6.
                if (scrollPos < scrollTarget) {
                    scrollPos += scrollSpeed * delta;
                }
                if (scrollPos >= scrollTarget) {
                    scrollPos = scrollTarget;
                    phase = 6;
                    return;
                }
                return;
            case 6:
                // Waits for the closing wipe started in checkHit, then goes idle and calls
                // cancelMount.
                if (!game.bannerView.isAnimating()) {
                    phase = 0;
                    game.cancelMount();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the board centered on screen: the left stack, one column of pieces per row and the
     * right stack. Each column's label and value sprites follow at their offsets, then the marker
     * with tiles repeated leftward to the screen edge.
     */
    public final void paint(Graphics g) {
        int startX = ((game.game.gameWidth - contentWidth) >> 1);
        int startY = ((game.game.gameHeight - contentHeight) >> 1);
        int y;

        g.setColor(4144959);
        g.fillRect(0, 0, game.game.gameWidth, game.game.gameHeight);

        reader.setAnimation(bodyFrame);
        reader.paint(g, startX, startY);
        y = startY + (int) reader.getHeight();

        reader.setAnimation(middleFrame);
        for (byte i = 0; i < 4; i++) {
            // The second of the four middle pieces uses the alternate frame; the regular frame is
            // restored so getHeight below reads it.
            if (i == 1) {
                reader.setAnimation(middleAltFrame);
                reader.paint(g, startX, y);
                reader.setAnimation(middleFrame);
            } else {
                reader.paint(g, startX, y);
            }
            y += (int) reader.getHeight();
        }

        reader.setAnimation(sideFrame);
        reader.paint(g, startX, y);
        int x = startX + (int) reader.getWidth();

        for (byte i = 0; i < rowCount; i++) {
            y = startY;
            reader.setAnimation(columnTopFrame);
            reader.paint(g, x, y);
            y += (int) reader.getHeight();

            reader.setAnimation(columnMidFrame);
            reader.paint(g, x, y);
            y += (int) reader.getHeight();

            reader.paint(g, x, y);
            y += (int) reader.getHeight();

            reader.setAnimation(columnCapFrame);
            reader.paint(g, x, y);
            y += (int) reader.getHeight();

            reader.setAnimation(columnFillFrame);
            for (byte j = 0; j < 2; j++) {
                reader.paint(g, x, y);
                y += (int) reader.getHeight();
            }

            reader.setAnimation(columnBottomFrame);
            reader.paint(g, x, y);
            x += columnWidth;
        }

        y = startY;
        reader.setAnimation(rightTopFrame);
        reader.paint(g, x, y);
        y += (int) reader.getHeight();

        reader.setAnimation(rightMidFrame);
        for (byte i = 0; i < 4; i++) {
            if (i == 1) {
                reader.setAnimation(rightAltFrame);
                reader.paint(g, x, y);
                reader.setAnimation(rightMidFrame);
            } else {
                reader.paint(g, x, y);
            }
            y += (int) reader.getHeight();
        }

        reader.setAnimation(rightBottomFrame);
        reader.paint(g, x, y);

        // Sprite x for column 0 is board left plus one and a half columns.
        x = (short) (((game.game.gameWidth - contentWidth) >> 1) + columnWidth + (columnWidth >> 1));
        for (byte i = 0; i < rowCount; i++) {
            // The label is drawn half its height below the column's offset, and the value sprite
            // rowSpeeds >> 8 below that offset.
            y = startY + (offsets[i] >> 8);
            // A column is highlighted while it blinks after a miss, or when it is the current
            // column and no miss is blinking.
            if ((i == missRow && blinkOn) || (i == currentRow && missRow == -1)) {
                reader.setAnimation(highlightFrame);
            } else {
                reader.setAnimation(labelFrame);
            }
            reader.paint(g, x, y + (labelHeight >> 1));

            if ((i == missRow && blinkOn) || (i == currentRow && missRow == -1)) {
                reader.setAnimation(highlightValueFrame);
            } else {
                reader.setAnimation(valueFrame);
            }
            y += rowSpeeds[i] >> 8;
            reader.paint(g, x, y);
            x += columnWidth;
        }
        // The marker ends at the scroll x, and tiles fill leftward until x drops to 0 or below;
        // tileW is kept at least 1 so the loop ends.
        x = (scrollMax + scrollPos >> 8);
        y = startY + (hitCenter >> 8);
        reader.setAnimation(markerFrame);
        x -= reader.getWidth();
        reader.paint(g, x, y);
        reader.setAnimation(tileFrame);
        short tileW = reader.getWidth();
        if (tileW < 1) {
            tileW = 1;
        }
        while (x > 0) {
            x -= tileW;
            reader.paint(g, x, y);
        }
        // centerX is written here and read by update's phase 4 to steer the wipe.
        if ((scrollMax + scrollPos >> 8) != centerX) {
            centerX = (scrollMax + scrollPos >> 8);
        }
    }

    public final void handleKey(int keyCode) {
        // Keys are ignored while the marker is moving. Keys 0 and 4 check a hit, but only once
        // currentRow has caught up with hitCount; keys 1 and 2 shift the current column up and
        // down.
        if (scrollPos != scrollTarget) {
            return;
        }
        switch (keyCode) {
            case 0:
            case 4:
                if (currentRow != hitCount) {
                    return;
                }
                checkHit();
                return;
            case 1:
                shiftLane(true);
                return;
            case 2:
                shiftLane(false);
                return;
            default:
                return;
        }
    }
}
