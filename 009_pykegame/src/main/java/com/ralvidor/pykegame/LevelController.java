/*
 * Runs the results screen shown at the end of a level and keeps the best time recorded for each
 * level. The caller first opens a choice popup with begin() or starts the results with
 * startLevel(), then calls update() each frame, paint() to draw and onAction() for key presses.
 * update() moves phase, and within PHASE_PLAYING subPhase, through banner animations, sliders
 * scrolling in, stat text appearing one character at a time, times counting up, a wait for
 * dismissal and sliders scrolling out. endRun() then stores the best time and starts the fade-out.
 * The bestTimes array is the state that outlives a level: saveRecords() and loadRecords() write
 * and read it, and hasRecord() checks it.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Graphics;

// Level results screen and per-level best-time records.
public class LevelController {

    // ── Values of phase ─────────────────────────────────────────────────────────
    static final byte PHASE_IDLE       = 0;
    static final byte PHASE_INTRO      = 1;  // choice popup open
    static final byte PHASE_COMPLETE   = 2;  // message card visible
    static final byte PHASE_PLAYING    = 3;  // results sequence running
    static final byte PHASE_PRE_START  = 4;  // banner before the results sequence
    static final byte PHASE_FAILED     = 5;  // banner before the message card
    static final byte PHASE_EXITING    = 6;  // waiting for the loader to finish

    // ── Values of subPhase while phase is PHASE_PLAYING ─────────────────────────
    static final byte SUB_BANNER_IN  = 1;   // waiting for the banner animation
    static final byte SUB_BOARD_IN   = 2;   // sliders moving in
    static final byte SUB_REVEAL     = 3;   // stat text appearing character by character
    static final byte SUB_COUNTING   = 4;   // times counting up to their final values
    static final byte SUB_BANNER_OUT = 5;   // stats frozen, waiting for dismiss input
    static final byte SUB_BOARD_OUT  = 6;   // sliders moving out
    static final byte SUB_EXITING    = 7;   // records stored, loader started

    /**
     * Level being summarised; setDrawRect replaces it, and its levelId, levelData, bannerView and
     * playSound are used throughout.
     */
    public GameLevel view;
    public PykeGame  game;
    public TextRenderer textRenderer;
    public DialogBox    popup;

    /**
     * Holds one of the PHASE_ values; while it is PHASE_IDLE, update returns false and paint and
     * onAction do nothing.
     */
    public byte  phase;
    /**
     * Read only while phase is PHASE_PLAYING; startLevel sets it to SUB_BANNER_IN.
     */
    public byte  subPhase;
    public int   elapsed;

    public short stepCount;    // characters of the stat text revealed so far
    /**
     * Milliseconds left before the next character is revealed; it is reloaded with 50 after each
     * step.
     */
    public int   stepDelay;
    public short maxSteps;     // total characters of the stat text
    /**
     * False hides the best-time line during SUB_BANNER_OUT; it toggles while flashTimer runs.
     */
    public boolean blinkOn;
    /**
     * Milliseconds of blinking left in SUB_BANNER_OUT; set to 2000 only when newRecord is true.
     */
    public int   flashTimer;
    /**
     * Milliseconds until blinkOn toggles again, reloaded with 200.
     */
    public int   blinkTimer;
    /**
     * Running total of milliseconds used, added to by startLevel; it is shown as the run time and
     * stored by endRun; reset and setDrawRect (locked levels past the first) set it to 0.
     */
    public int   timeLimit;
    /**
     * Best time shown for comparison, set by startLevel to the smaller of the stored record and
     * timeLimit.
     */
    public int   bestTime;
    /**
     * Time value that counts up in SUB_COUNTING and drives the numbers shown.
     */
    public int   currentTime;
    public boolean recordEnabled;
    public int[] bestTimes;    // best time per level, 3599999 when none is recorded
    public boolean newRecord;
    /**
     * X position where the first shown slider is painted; each later slider is painted further
     * left by the width of the one before it.
     */
    public short scrollX;
    /**
     * X that scrollX moves toward: half the game width when sliding in, past the right edge when
     * sliding out.
     */
    public short scrollTarget;
    /**
     * offsetA, offsetB and offsetC hold the widths of the left, middle and right sliders, or 0
     * when a slider is not shown.
     */
    public short offsetA;
    public short offsetB;
    public short offsetC;

    // Sliders drawn side by side; level 30 uses sliderMain instead
    public Indicator sliderLeft;
    public Indicator sliderMiddle;
    public Indicator sliderRight;
    public Indicator sliderMain;

    // Which of the side-by-side sliders are shown
    boolean hasLeft;
    boolean hasMiddle;
    boolean hasRight;

    // ── Constructor ───────────────────────────────────────────────────────────────

    public LevelController(GameLevel view) {
        this.view        = view;
        this.game        = this.view.game;
        this.textRenderer = view.hud;
        this.popup       = null;
        this.phase       = PHASE_IDLE;
        this.subPhase    = 0;
        this.elapsed     = 0;
        this.stepCount   = 0;
        this.stepDelay   = 0;
        this.maxSteps    = 0;
        this.blinkOn     = true;
        this.flashTimer  = 0;
        this.blinkTimer  = 0;
        this.timeLimit   = 0;
        this.bestTime    = 0;
        this.currentTime = 0;
        this.recordEnabled = true;
        this.bestTimes   = new int[13];
        // Every slot starts at the 3599999 "no record" value, which drawTime would print as
        // 59:59:99.
        for (int i = 0; i < bestTimes.length; i++) bestTimes[i] = 3599999;
        this.newRecord   = false;
        this.scrollX     = 0;
        this.scrollTarget = 0;
        this.offsetA     = 0;
        this.offsetB     = 0;
        this.offsetC     = 0;
        // Only sliderMain is built here; the side sliders are left unset and are touched only when
        // their has flags are true.
        this.sliderMain  = new Indicator(view.game.mainFile, 0);
        this.hasLeft     = false;
        this.hasMiddle   = false;
        this.hasRight    = false;
    }

    // ── Public API ────────────────────────────────────────────────────────────────

    // Advances the state machine by dT milliseconds; false while idle.
    public final boolean update(int dT) {
        // The result is true for every active phase, even if nothing changed during this call.
        boolean returnReference = false;

        if (!isActive()) {
            returnReference = false;
        } else {
            // While the popup is open, only the popup is handled and the sliders are not updated.
            if (popup != null && phase == PHASE_INTRO) {
                if (popup.canAdvance())
                    game.navigator.stopSprite(popup);
                // The popup is acted on once it both asks for a redraw and reports ready; it is
                // cleared afterwards so this branch runs a single time.
                if (popup.isRedrawPending() && popup.isReady()) {
                    popup.close();
                    // Choice 0 schedules a menu transition with the current levelId; the phase is
                    // left unchanged here.
                    if (popup.getChoice() == 0) {
                        game.menuSystem.scheduleTransition(view.levelId, false, false);
                    } else {
                        // Any other choice shrinks the banner to the screen centre over 1000 ms,
                        // and PHASE_FAILED waits for that before showing the message card.
                        view.bannerView.shrinkRadiusTo(game.gameWidth >> 1, game.gameHeight >> 1, 1000, 0);
                        phase = PHASE_FAILED;
                        view.playSound(2);
                        // Fills the foreground and background panels with fixed strings and shows
                        // the bar; SUB_BANNER_IN does the same.
                        game.mainMenu.fgBuffer.clear();
                        game.mainMenu.fgBuffer.renderString(197);
                        game.setPanel(game.mainMenu.fgBuffer, 1);
                        game.mainMenu.bgBuffer.clear();
                        game.mainMenu.bgBuffer.renderString(196);
                        game.setPanel(game.mainMenu.bgBuffer, 0);
                        game.setBarVisible(true);
                    }
                    popup = null;
                }
            } else {
                // Slider animations advance every call outside the popup, including during banner
                // waits.
                sliderMain.update(dT);
                if (hasLeft)
                    sliderLeft.update(dT);
                if (hasMiddle)
                    sliderMiddle.update(dT);
                if (hasRight)
                    sliderRight.update(dT);
                switch (phase) {
                    // Waits for the shrink started in startLevel, then grows the banner back out;
                    // SUB_BANNER_IN waits for that growth.
                    case PHASE_PRE_START:
                        if (!view.bannerView.isAnimating()) {
                            phase = PHASE_PLAYING;
                            view.bannerView.animateRadiusTo(game.gameWidth >> 1, game.gameHeight >> 1, 1000, 0);
                        }
                        break;
                    // Same banner handoff as PHASE_PRE_START, but it leads to the message card.
                    case PHASE_FAILED:
                        if (!view.bannerView.isAnimating()) {
                            phase = PHASE_COMPLETE;
                            view.bannerView.animateRadiusTo(game.gameWidth >> 1, game.gameHeight >> 1, 1000, 0);
                        }
                        break;
                    // Goes idle only after the menu system reports it is no longer active.
                    case PHASE_EXITING:
                        if (!game.menuSystem.isActive())
                            phase = PHASE_IDLE;
                        break;
                    case PHASE_PLAYING:
                        switch (subPhase) {
                            // Once the banner stops, the sliders are placed just off the left edge
                            // so they can slide toward half the screen width.
                            case SUB_BANNER_IN:
                                if (!view.bannerView.isAnimating()) {
                                    subPhase = SUB_BOARD_IN;
                                    scrollX = 0;
                                    scrollTarget = (short) (game.gameWidth >> 1);
                                    // For level 30, scrollX starts at the positive width of
                                    // sliderMain; paint draws a second copy one width to its left.
                                    if (view.levelId == 30) {
                                        sliderMain.setAnimation(0);
                                        scrollX = sliderMain.getWidth();
                                    } else {
                                        // scrollX starts at minus the width of the first shown
                                        // slider, taken from left, then middle, then right; for
                                        // example, with no left slider and a middle slider 40
                                        // wide, scrollX is -40.
                                        if (hasLeft) {
                                            sliderLeft.setAnimation(2);
                                            offsetA = sliderLeft.getWidth();
                                            scrollX = (short) (-offsetA);
                                        } else
                                            offsetA = 0;
                                        if (hasMiddle) {
                                            sliderMiddle.setAnimation(2);
                                            offsetB = sliderMiddle.getWidth();
                                            if (scrollX == 0)
                                                scrollX = (short) (-offsetB);
                                        } else
                                            offsetB = 0;
                                        if (hasRight) {
                                            sliderRight.setAnimation(2);
                                            offsetC = sliderRight.getWidth();
                                            if (scrollX == 0)
                                                scrollX = (short) (-offsetC);
                                        } else
                                            offsetC = 0;
                                    }
                                    game.mainMenu.fgBuffer.clear();
                                    game.mainMenu.fgBuffer.renderString(197);
                                    game.setPanel(game.mainMenu.fgBuffer, 1);
                                    game.mainMenu.bgBuffer.clear();
                                    game.mainMenu.bgBuffer.renderString(196);
                                    game.setPanel(game.mainMenu.bgBuffer, 0);
                                    game.setBarVisible(true);
                                }
                                break;
                            case SUB_BOARD_IN:
                                // Moves 4 pixels per update call, not per millisecond, so the
                                // slide speed follows the frame rate.
                                if (scrollX < scrollTarget)
                                    scrollX += 4;
                                else {
                                    subPhase = SUB_REVEAL;
                                    scrollX = scrollTarget;
                                    if (view.levelId == 30) {
                                        sliderMain.setAnimation(0);
                                    } else {
                                        if (hasLeft)
                                            sliderLeft.setAnimation(0);
                                        if (hasMiddle)
                                            sliderMiddle.setAnimation(0);
                                        if (hasRight)
                                            sliderRight.setAnimation(0);
                                    }
                                }
                                break;
                            case SUB_REVEAL:
                                // Reveals at most one character per call, once stepDelay has run
                                // down; reaching maxSteps moves to SUB_COUNTING on the next call.
                                if (stepCount == maxSteps)
                                    subPhase = SUB_COUNTING;
                                else if (stepDelay <= 0) {
                                    stepCount += 1;
                                    stepDelay = 50;
                                    if (stepCount == maxSteps)
                                        stepDelay <<= 2;
                                } else
                                    stepDelay -= dT;
                                break;
                            case SUB_COUNTING:
                                // Adds 1983 per call until currentTime reaches timeLimit and also
                                // bestTime (or bestTime has no record). For example, with
                                // timeLimit 5000 and bestTime 4000, the values are 1983, 3966,
                                // then 5949, which is clamped to 5000; the next call stops.
                                if (currentTime >= timeLimit
                                        && (currentTime >= bestTime || bestTime == 3599999)) {
                                    subPhase = SUB_BANNER_OUT;
                                    if (newRecord)
                                        flashTimer = 2000;
                                } else
                                    currentTime += 1983;
                                // Caps the count at the larger of the two times; when they are
                                // equal there is no cap and the last step can overshoot.
                                if (timeLimit > bestTime) {
                                    if (currentTime > timeLimit)
                                        currentTime = timeLimit;
                                } else if (timeLimit < bestTime) {
                                    if (currentTime > bestTime)
                                        currentTime = bestTime;
                                }
                                break;
                            case SUB_BANNER_OUT:
                                // Blinks the best-time line every 200 ms until flashTimer runs
                                // out, then leaves it visible; without a new record flashTimer is
                                // not positive, so blinkOn is simply set true.
                                if (flashTimer >= 0) {
                                    flashTimer -= dT;
                                    blinkTimer -= dT;
                                    if (flashTimer <= 0)
                                        blinkOn = true;
                                    else if (blinkTimer <= 0) {
                                        blinkOn = !blinkOn;
                                        blinkTimer = 200;
                                    }
                                }
                                break;
                            case SUB_BOARD_OUT:
                                // Sliding out ends in endRun once scrollX passes the target set in
                                // onAction.
                                if (scrollX < scrollTarget)
                                    scrollX += 4;
                                else
                                    endRun();
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            returnReference = true;
        }
        return returnReference;
    }

    // Paints the screen for the current phase.
    public final void paint(Graphics g) {
        if (!isActive()) {
            ;
        } else {
            // PHASE_PRE_START skips the black fill so the level stays visible under the shrinking
            // banner.
            if (phase != PHASE_PRE_START) {
                g.setColor(0);
                g.fillRect(0, 0, game.gameWidth, game.gameHeight);
            }
            switch (phase) {
                // Centres the message string horizontally and draws it one pageWidth below the
                // vertical centre.
                case PHASE_COMPLETE: {
                    TextBuffer buffer = game.resourceBuffer;
                    buffer.clear();
                    buffer.renderString(29);
                    int pageWidth = textRenderer.fontMetrics.pageWidth;
                    int itemW = textRenderer.measureText(buffer);
                    textRenderer.drawText(
                            g, buffer, (game.gameWidth - itemW) >> 1, (game.gameHeight >> 1) + pageWidth);
                    break;
                }
                case PHASE_PLAYING:
                    drawContent(g);
                    break;
                default:
                    break;
            }
        }
    }

    // Draws the buffer at (8, y), cut to at most x characters; returns the characters left over.
    public final short drawLabel(Graphics g, TextBuffer buffer, short y, short x) {
        // Truncating the buffer makes drawText show only the budgeted characters. For example, a
        // 12-character label with x 5 draws 5 characters and returns 0, while x 20 draws all 12
        // and returns 8.
        if (buffer.getPosition() > x)
            buffer.position = x;
        x = (short) (x - buffer.getPosition());
        textRenderer.drawText(g, buffer, 8, y);
        return x;
    }

    // Append formatted time "M:SS:cc" to buffer.
    public final void drawTime(TextBuffer buffer, int time) {
        // Minutes, zero-padded seconds, then hundredths; 83456 gives "1:23:45" and 5078 gives
        // "0:05:07".
        buffer.appendNumber(time / 1000 / 60);
        buffer.appendChar(':');
        if (time / 1000 % 60 < 10) {
            buffer.appendChar('0');
        }
        buffer.appendNumber(time / 1000 % 60);
        buffer.appendChar(':');
        if (time % 1000 / 10 < 10) {
            buffer.appendChar('0');
        }
        buffer.appendNumber(time % 1000 / 10);
    }

    // Render all visible elements of the results sequence. Called by paint().
    public final void drawContent(Graphics g) {
        // The first text line sits four pageWidths plus 8 pixels above the bottom; a height of 208
        // with pageWidth 12 gives y 152.
        short y = (short) (game.gameHeight - (8 + (textRenderer.fontMetrics.pageWidth << 2)));
        if (subPhase == SUB_BANNER_IN) {
            game.resourceBuffer.clear();
            game.resourceBuffer.renderString(32);
            game.resourceBuffer.appendChar(' ');
            game.resourceBuffer.renderString(33);
            int textW = textRenderer.measureText(game.resourceBuffer);
            textRenderer.drawText(g, game.resourceBuffer, (game.gameWidth - textW) >> 1, game.gameHeight >> 1);
        }
        // Sliders are painted from every subPhase after the banner until endRun sets SUB_EXITING.
        if (subPhase >= SUB_BOARD_IN && subPhase != SUB_EXITING) {
            int x = scrollX;
            // Level 30 paints sliderMain twice, at scrollX and one width to its left.
            if (view.levelId == 30) {
                sliderMain.paint(g, x, game.gameHeight >> 1);
                x -= sliderMain.getWidth();
                sliderMain.paint(g, x, game.gameHeight >> 1);
            } else {
                if (hasLeft) {
                    sliderLeft.paint(g, x, game.gameHeight >> 1);
                    x -= offsetA;
                }
                if (hasMiddle) {
                    sliderMiddle.paint(g, x, game.gameHeight >> 1);
                    x -= offsetB;
                }
                if (hasRight)
                    sliderRight.paint(g, x, game.gameHeight >> 1);
            }
        }
        if (subPhase >= SUB_REVEAL) {
            int lineH = textRenderer.fontMetrics.pageWidth + textRenderer.fontMetrics.lineSpacing;
            TextBuffer buffer = game.resourceBuffer;
            buffer.clear();
            buffer.renderString(32);
            buffer.appendChar(' ');
            buffer.appendNumber(view.levelData.difficulty);
            // stepCount is the character budget; each drawLabel spends part of it and passes the
            // rest on, so the text appears line by line across the labels.
            short availW = drawLabel(g, buffer, y, stepCount);
            y += lineH;
            if (availW > 0) {
                buffer.clear();
                buffer.renderString(34);
                buffer.appendChar(' ');
                // The run-time line never shows more than timeLimit while currentTime counts past
                // it.
                drawTime(buffer, currentTime < timeLimit ? currentTime : timeLimit);
                availW = drawLabel(g, buffer, y, availW);
                y += lineH;
            }
            if (availW > 0) {
                buffer.clear();
                // Up to SUB_COUNTING, the best line follows the count until it reaches bestTime;
                // after that it shows bestTime.
                int bt = currentTime < bestTime && subPhase <= SUB_COUNTING ? currentTime
                        : bestTime;
                // With no record, the buffer stays empty and the line uses no characters of the
                // budget.
                if (bt != 3599999) {
                    buffer.renderString(35);
                    buffer.appendChar(' ');
                    drawTime(buffer, bt);
                }
                // While blinked off, the line's characters are still subtracted so the new-record
                // line keeps its place in the budget.
                if (!blinkOn && subPhase == SUB_BANNER_OUT)
                    availW -= buffer.getPosition();
                else
                    availW = drawLabel(g, buffer, y, availW);
                y += lineH;
            }
            if (availW > 0 && newRecord) {
                buffer.clear();
                buffer.renderString(37);
                availW = drawLabel(g, buffer, y, availW);
                y += lineH;
            }
            if (subPhase == SUB_REVEAL) {
                // Cursor box after the last revealed character
                int textW = textRenderer.measureText(buffer);
                buffer.position = 1;
                int cursorW = textRenderer.measureText(buffer);
                g.setColor(8434936);
                g.fillRect(8 + textW, y - textRenderer.fontMetrics.pageWidth, cursorW,
                            textRenderer.fontMetrics.pageWidth);
                g.setColor(4751608);
                g.drawRect(8 + textW, y - textRenderer.fontMetrics.pageWidth, cursorW - 1,
                            textRenderer.fontMetrics.pageWidth - 1);
            }
        }
    }

    // Handle a key event.
    public final void onAction(int code) {
        // Each key press skips ahead in the current step; SUB_BANNER_IN and SUB_EXITING ignore
        // input.
        if (!isActive()) {
            ;
        } else {
            switch (phase) {
                // Any key on the message card schedules transition 0 and waits in PHASE_EXITING
                // for it to finish.
                case PHASE_COMPLETE:
                    game.menuSystem.scheduleTransition((short) 0, false, false);
                    phase = PHASE_EXITING;
                    break;
                case PHASE_PLAYING:
                    switch (subPhase) {
                        // Ends the slide-in at once, matching the end of SUB_BOARD_IN in update.
                        case SUB_BOARD_IN:
                            subPhase = SUB_REVEAL;
                            scrollX = scrollTarget;
                            if (view.levelId == 30) {
                                sliderMain.setAnimation(0);
                            } else {
                                if (hasLeft)
                                    sliderLeft.setAnimation(0);
                                if (hasMiddle)
                                    sliderMiddle.setAnimation(0);
                                if (hasRight)
                                    sliderRight.setAnimation(0);
                            }
                            break;
                        case SUB_REVEAL:
                            stepCount = maxSteps;
                            break;
                        case SUB_COUNTING:
                            // Jumps to the larger of the two times, the same cap update applies,
                            // so the next update call ends the counting.
                            currentTime = timeLimit > bestTime ? timeLimit : bestTime;
                            break;
                        case SUB_BANNER_OUT:
                            // Only codes 0, 12 and 5 dismiss the stats; other keys leave the
                            // screen waiting.
                            if (code != 0 && code != 12 && code != 5) {
                                ;
                            } else {
                                subPhase = SUB_BOARD_OUT;
                                // The target is the game width plus the widths of the shown
                                // sliders, so the leftmost one has fully left the screen by the
                                // time scrollX reaches it.
                                scrollTarget = (short) game.gameWidth;
                                if (view.levelId == 30) {
                                    sliderMain.setAnimation(0);
                                } else {
                                    if (hasLeft) {
                                        sliderLeft.setAnimation(2);
                                        scrollTarget += offsetA;
                                    }
                                    if (hasMiddle) {
                                        sliderMiddle.setAnimation(2);
                                        scrollTarget += offsetB;
                                    }
                                    if (hasRight) {
                                        sliderRight.setAnimation(2);
                                        scrollTarget += offsetC;
                                    }
                                }
                            }
                            break;
                        case SUB_BOARD_OUT:
                            // A key during the slide-out finishes the run without waiting for the
                            // sliders.
                            endRun();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Commit best time and hand over to the loader.
    public final void endRun() {
        // Stores timeLimit only when it is lower than the saved value for this difficulty and the
        // index fits the array.
        if (recordEnabled && bestTimes.length > view.levelData.difficulty
                && bestTimes[view.levelData.difficulty] > timeLimit) {
            bestTimes[view.levelData.difficulty] = timeLimit;
        }
        if (view.levelId == 30) {
            sliderMain.setSequence(0);
        }
        // phase stays PHASE_PLAYING; no update case leaves SUB_EXITING, so only reset or
        // setDrawRect makes the controller idle again.
        subPhase = SUB_EXITING;
        game.menuSystem.beginFadeOut();
    }

    public final boolean isActive() {
        return phase != PHASE_IDLE;
    }

    // Returns true if a modal popup is currently displayed.
    public final boolean hasPopup() {
        return popup != null;
    }

    // Returns true unless the results sequence is running.
    public final boolean isNotPlaying() {
        return phase != PHASE_PLAYING;
    }

    // Returns true while the message card or the states leading to and from it are active.
    public final boolean isShowing() {
        return phase == PHASE_COMPLETE || phase == PHASE_FAILED || phase == PHASE_EXITING;
    }

    // Binds the level and returns to idle; locked levels past the first restart the time.
    public final void setDrawRect(GameLevel level) {
        view = level;
        phase = PHASE_IDLE;
        // The phase becomes idle even if a sequence was running; other levels keep the accumulated
        // time.
        if (level.levelData.isLocked && level.levelData.difficulty > 0) {
            timeLimit   = 0;
            recordEnabled = true;
        }
    }

    // Opens the choice popup.
    public final void begin() {
        // Does nothing unless idle, so repeated calls do not open a second popup.
        if (phase == PHASE_IDLE) {
            showPopup();
            phase = PHASE_INTRO;
        }
    }

    // Adds the time used on the level, then starts the results sequence or hands over to the loader.
    public final void startLevel() {
        if (phase == PHASE_IDLE) {
            // Adds the level's limit in milliseconds minus view.timerValue, and only when both are
            // positive; a limit of 90 with timerValue 30000 adds 60000.
            if (view.levelData.timeLimit > 0 && view.timerValue > 0) {
                timeLimit += view.levelData.timeLimit * 1000
                        - view.timerValue;
            }
            // Levels without skipIntro go straight to the fade-out and the phase stays idle.
            if (view.levelData.skipIntro) {
                if (view.levelId == 30) {
                    sliderMain.setSequence(11);
                }
                view.setFrozen(true);
                view.bannerView.shrinkRadiusTo(game.gameWidth >> 1, game.gameHeight >> 1, 1000, 0);
                phase = PHASE_PRE_START;
                currentTime = 0;
                // For example, a stored 70000 with timeLimit 60000 gives bestTime 60000 and
                // newRecord true; a difficulty outside the array counts as no record and as a new
                // record.
                if (bestTimes.length > view.levelData.difficulty) {
                    bestTime = bestTimes[view.levelData.difficulty] > timeLimit ? timeLimit
                            : bestTimes[view.levelData.difficulty];
                    newRecord = bestTimes[view.levelData.difficulty] > timeLimit;
                } else {
                    bestTime = 3599999;
                    newRecord = true;
                }
                subPhase = SUB_BANNER_IN;
                stepCount = 0;
                stepDelay = 0;
                // Build the full stat text once to count its characters
                game.resourceBuffer.clear();
                game.resourceBuffer.renderString(32);
                game.resourceBuffer.appendChar(' ');
                game.resourceBuffer.appendNumber(view.levelData.difficulty);
                game.resourceBuffer.appendChar(' ');
                game.resourceBuffer.renderString(33);
                game.resourceBuffer.renderString(34);
                game.resourceBuffer.appendChar(' ');
                TextBuffer buffer = game.resourceBuffer;
                // Uses the widest time, which formats as "59:59:99", so the character count does
                // not depend on the real times.
                drawTime(buffer, 3599999);
                game.resourceBuffer.renderString(35);
                game.resourceBuffer.appendChar(' ');
                buffer = game.resourceBuffer;
                drawTime(buffer, 3599999);
                if (newRecord) {
                    game.resourceBuffer.renderString(37);
                }
                // maxSteps is the character count of this text and caps stepCount in SUB_REVEAL.
                maxSteps = (short) game.resourceBuffer.getPosition();
                view.playSound(4);
            } else {
                game.menuSystem.beginFadeOut();
            }
        }
    }

    // Build and show the choice popup.
    public final void showPopup() {
        // The popup is 16 pixels narrower than the game width.
        int width = game.gameWidth - 16;
        popup = game.navigator.spawnSprite((short) 8, (short) width, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1,
                                  false, true, true);
        popup.setValue(28);
        popup.addCode((short) 30);
        popup.addCode((short) 31);
        popup.layout();
    }

    // Returns true if this level or the one before it has a recorded time; level 1 always does.
    public final boolean hasRecord(byte difficulty) {
        // A difficulty outside bestTimes counts as having no record. For difficulty 0 the result
        // is false before any array access.
        return difficulty > 0 && (difficulty == 1
                || (difficulty < bestTimes.length && bestTimes[difficulty] != 3599999)
                || (difficulty - 1 < bestTimes.length && bestTimes[difficulty - 1] != 3599999));
    }

    // Persist per-level best times to a DataStream.
    public final void saveRecords(BinaryStream output) {
        // Writes the count as one byte followed by one int for each slot, including slots holding
        // the no-record value.
        output.writeByte((byte)bestTimes.length);
        for (int i = 0; i < bestTimes.length; i++)
            output.writeInt(bestTimes[i]);
    }

    // Restore per-level best times from a DataStream.
    public final void loadRecords(BinaryStream input) {
        // A count above 127 reads as negative as a byte, so no times are read.
        byte count = input.readByte();

        byte i;
        for (i = 0; i < count && i < bestTimes.length; i++) {
            int time = input.readInt();
            // Zero or negative stored times are treated as no record.
            if (time <= 0) {
                bestTimes[i] = 3599999;
            } else {
                bestTimes[i] = time;
            }
        }
        // Slots past the stored count go back to the no-record value, so data from before a load
        // does not remain.
        for (; i < bestTimes.length; i++) {
            bestTimes[i] = 3599999;
        }
    }

    // Reset all level-end state to idle.
    public final void reset() {
        // Also clears the accumulated time, for every level, unlike setDrawRect.
        phase   = PHASE_IDLE;
        timeLimit = 0;
    }
}
