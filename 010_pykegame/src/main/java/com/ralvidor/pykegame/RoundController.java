/*
 * Runs the end-of-round flow of a level: a two-choice dialog opened by start(), and a results
 * screen set up by complete(). The results screen slides sprite layers in, types out the level,
 * time and best-time lines character by character, counts the time up and stores a new record. The
 * owner calls update(dt) each tick, render(g) each frame and handleInput(key) on key presses; all
 * three do nothing while state is 0. state picks the screen and phase picks the step within the
 * results screen; update advances both on timers and transitions, and handleInput skips ahead.
 * Per-level best times live in records, which are saved and loaded through writeRecords and
 * readRecords.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics;

public final class RoundController {
    // Marks a level without a recorded time.
    public static final int MAX_TIME = 3599999;
    /**
     * Milliseconds added to displayTime on each update of the phase 4 count-up. With elapsedTime
     * 5000 the count goes 0, 1983, 3966, 5949, and the drawn time is capped at elapsedTime.
     */
    public static final int TIME_STEP = 1983;
    /**
     * Step of the results screen while state is 3: 1 waits for the fade-in, 2 slides the layers
     * in, 3 types the text, 4 counts the time, 5 waits for a key while a new best time blinks, 6
     * slides the layers out, and 7 follows once the result is recorded.
     */
    public byte phase;
    /**
     * Screen selector: 0 inactive, 1 dialog open, 4 fading out before the results, 3 results, 5
     * fading out after a dialog choice, 2 message screen, 6 waiting for the screen manager before
     * returning to 0.
     */
    public byte state;
    public Level level = null;
    public PykeGame game = null;
    public TextRenderer board = null;
    public Dialog player = null;
    /**
     * Number of summary characters revealed so far; drawHud spends this budget across the lines
     * through drawLabel.
     */
    public short step = 0;
    /**
     * Milliseconds left before step advances by one; reloaded to 50 after each advance.
     */
    public int stepTimer = 0;
    /**
     * Length of the full summary built in complete(); phase 3 ends when step reaches it.
     */
    public short maxStep = 0;
    public boolean blinkOn = true;
    /**
     * Milliseconds of new-record blinking left in phase 5; set to 2000 only when newRecord is
     * true.
     */
    public int bonusTimer = 0;
    /**
     * Countdown to the next blinkOn toggle, reloaded to 200 ms.
     */
    public int blinkTimer = 0;
    /**
     * Round time in milliseconds. complete() adds to it, and startLevel zeroes it only for some
     * levels, so it can run across several levels.
     */
    public int elapsedTime = 0;
    /**
     * Best time shown on the results screen: the smaller of the stored record and elapsedTime, or
     * MAX_TIME when the level has no records slot.
     */
    public int bestTime = 0;
    /**
     * Time shown during the count-up; it can pass elapsedTime, so drawHud shows the smaller of the
     * two.
     */
    public int displayTime = 0;
    public boolean useRecords = true;
    /**
     * Best time per level, indexed by level number, with MAX_TIME where none is stored.
     */
    public int[] records = new int[13];
    public boolean newRecord = false;
    /**
     * X position of the leading layer; phases 2 and 6 move it by 4 per update toward targetX.
     */
    public short scrollX = 0;
    public short targetX = 0;
    /**
     * offsetX, offsetY and offsetZ hold the widths of layerA, layerB and layerC, read when the
     * slide-in starts. drawHud places each later layer that far left of the one before it, and the
     * slide-out target adds them up.
     */
    public short offsetX = 0;
    public short offsetY = 0;
    public short offsetZ = 0;
    public Sprite layerMain = null;
    public Sprite layerA = null;
    public Sprite layerB = null;
    public Sprite layerC = null;
    boolean hasLayerA = false;
    boolean hasLayerB = false;
    boolean hasLayerC = false;

    /**
     * Starts inactive with every record at MAX_TIME. layerMain is built from sprite 0 of the
     * game's sprite data; the other three layers stay unset with their flags false.
     */
    public RoundController(Level level) {
        this.level = level;
        this.game = this.level.game;
        this.board = level.textRenderer;
        for (int i = 0; i < this.records.length; i++) {
            this.records[i] = MAX_TIME;
        }
        this.layerMain = new Sprite(level.game.spriteData, 0);
        this.state = (byte) 0;
        this.phase = (byte) 0;
        this.step = (short) 0;
        this.stepTimer = 0;
        this.maxStep = (short) 0;
        this.player = null;
        this.blinkOn = true;
        this.bonusTimer = 0;
        this.blinkTimer = 0;
        this.elapsedTime = 0;
        this.bestTime = 0;
        this.displayTime = 0;
        this.newRecord = false;
        this.scrollX = (short) 0;
        this.targetX = (short) 0;
        this.offsetX = (short) 0;
        this.offsetY = (short) 0;
        this.offsetZ = (short) 0;
        this.hasLayerA = false;
        this.hasLayerB = false;
        this.hasLayerC = false;
    }

    /**
     * Returns false and does nothing while inactive, true otherwise. In state 1 only the dialog is
     * watched. In every other active state the present layers are updated first, and then the
     * state or phase advances.
     */
    public final boolean update(int dt) {
        if (isActive()) {
            if (this.player != null && this.state == 1) {
                if (this.player.isExpired()) {
                    SpriteManager.destroyActor(this.player);
                }
                // The choice is acted on only after the dialog is confirmed and
                // Dialog.inputReady() allows it. Selection 0 shows the screen of level.lastLevel.
                // Any other selection fades out, vibrates, relabels both soft keys and waits in
                // state 5. The dialog reference is dropped either way.
                if (this.player.confirmed && Dialog.inputReady()) {
                    this.player.close();
                    int usedItem = this.player.selection;
                    switch (usedItem) {
                        case 0:
                            this.game.screens.show(this.level.lastLevel, false);
                            break;
                        default:
                            this.level.transition.fadeOut(this.game.screenWidth >> 1, this.game.screenHeight >> 1, 1000, 0);
                            this.state = (byte) 5;
                            this.level.vibrate(2);
                            this.game.softKeys.right.clear();
                            this.game.softKeys.right.appendString(197);
                            this.game.setSoftKey(this.game.softKeys.right, 1);
                            this.game.softKeys.left.clear();
                            this.game.softKeys.left.appendString(196);
                            this.game.setSoftKey(this.game.softKeys.left, 0);
                            this.game.updateSoftKeys(true);
                            break;
                    }
                    this.player = null;
                }
            } else {
                this.layerMain.update(dt);
                if (this.hasLayerA) {
                    this.layerA.update(dt);
                }
                if (this.hasLayerB) {
                    this.layerB.update(dt);
                }
                if (this.hasLayerC) {
                    this.layerC.update(dt);
                }
                int currentState = this.state;
                switch (currentState) {
                    case 3:
                        switch (this.phase) {
                            // Once the fade-in ends, the layers are placed to the left and aimed
                            // at the screen centre.
                            case 1:
                                if (!this.level.transition.isRunning()) {
                                    this.phase = (byte) 2;
                                    this.scrollX = (short) 0;
                                    this.targetX = (short) (this.game.screenWidth >> 1);
                                    // Level 30 slides only layerMain, which starts at its own
                                    // width. On other levels scrollX starts at minus the width of
                                    // the first present layer, so that layer begins one width left
                                    // of x 0.
                                    if (this.level.lastLevel == 30) {
                                        this.layerMain.setState(0);
                                        this.scrollX = this.layerMain.getWidth();
                                    } else {
                                        if (this.hasLayerA) {
                                            this.layerA.setState(2);
                                            this.offsetX = this.layerA.getWidth();
                                            this.scrollX = (short) -this.offsetX;
                                        } else {
                                            this.offsetX = (short) 0;
                                        }
                                        if (this.hasLayerB) {
                                            this.layerB.setState(2);
                                            this.offsetY = this.layerB.getWidth();
                                            if (this.scrollX == 0) {
                                                this.scrollX = (short) (-this.offsetY);
                                            }
                                        } else {
                                            this.offsetY = (short) 0;
                                        }
                                        if (this.hasLayerC) {
                                            this.layerC.setState(2);
                                            this.offsetZ = this.layerC.getWidth();
                                            if (this.scrollX == 0) {
                                                this.scrollX = (short) (-this.offsetZ);
                                            }
                                        } else {
                                            this.offsetZ = (short) 0;
                                        }
                                    }
                                    // Both soft keys get strings 197 and 196 when the slide
                                    // begins, the same labels set after a dialog choice.
                                    this.game.softKeys.right.clear();
                                    this.game.softKeys.right.appendString(197);
                                    this.game.setSoftKey(this.game.softKeys.right, 1);
                                    this.game.softKeys.left.clear();
                                    this.game.softKeys.left.appendString(196);
                                    this.game.setSoftKey(this.game.softKeys.left, 0);
                                    this.game.updateSoftKeys(true);
                                    break;
                                }
                                break;
                            case 2:
                                // Moves 4 units per update whatever dt is. Once scrollX reaches
                                // targetX it snaps to it, puts the layer animations in state 0 and
                                // starts the typing.
                                if (this.scrollX < this.targetX) {
                                    this.scrollX = (short) (this.scrollX + 4);
                                    break;
                                } else {
                                    this.phase = (byte) 3;
                                    this.scrollX = this.targetX;
                                    if (this.level.lastLevel == 30) {
                                        this.layerMain.setState(0);
                                        break;
                                    } else {
                                        if (this.hasLayerA) {
                                            this.layerA.setState(0);
                                        }
                                        if (this.hasLayerB) {
                                            this.layerB.setState(0);
                                        }
                                        if (this.hasLayerC) {
                                            this.layerC.setState(0);
                                            break;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            case 3:
                                // Reveals one more character every 50 ms. The update that finds
                                // step equal to maxStep starts the count-up.
                                if (this.step == this.maxStep) {
                                    this.phase = (byte) 4;
                                    break;
                                } else if (this.stepTimer <= 0) {
                                    this.step = (short) (this.step + 1);
                                    this.stepTimer = 50;
                                    if (this.step == this.maxStep) {
                                        this.stepTimer <<= 2;
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    this.stepTimer -= dt;
                                    break;
                                }
                            case 4:
                                // Counts up while the shown time is below elapsedTime, or below a
                                // recorded bestTime. It then moves to phase 5, and starts the 2000
                                // ms blink only for a new record.
                                if (this.displayTime < this.elapsedTime || (this.displayTime < this.bestTime && this.bestTime != 3599999)) {
                                    this.displayTime += TIME_STEP;
                                } else {
                                    this.phase = (byte) 5;
                                    if (this.newRecord) {
                                        this.bonusTimer = 2000;
                                    }
                                }
                                // Cuts an overshoot back. If elapsedTime exceeds bestTime, a
                                // displayTime past elapsedTime becomes elapsedTime; if bestTime is
                                // larger, a displayTime past bestTime becomes bestTime. For
                                // example, with elapsed 5000 and best 4000, 3966 + 1983 = 5949 is
                                // cut to 5000, and the next update moves to phase 5.
                                if (this.elapsedTime <= this.bestTime || this.displayTime <= this.elapsedTime) {
                                    if (this.elapsedTime < this.bestTime && this.displayTime > this.bestTime) {
                                        this.displayTime = this.bestTime;
                                        break;
                                    }
                                } else {
                                    this.displayTime = this.elapsedTime;
                                    break;
                                }
                                break;
                            case 5:
                                // Counts the blink window down and toggles blinkOn every 200 ms.
                                // When the window runs out, blinkOn is left true so the best-time
                                // line stays visible.
                                if (this.bonusTimer >= 0) {
                                    this.bonusTimer -= dt;
                                    this.blinkTimer -= dt;
                                    if (this.bonusTimer <= 0) {
                                        this.blinkOn = true;
                                    } else if (this.blinkTimer <= 0) {
                                        this.blinkOn = !this.blinkOn;
                                        this.blinkTimer = 200;
                                    }
                                    break;
                                }
                                break;
                            case 6:
                                // Slides the layers right until targetX, then stores the result
                                // and hands over to the screen manager.
                                if (this.scrollX < this.targetX) {
                                    this.scrollX = (short) (this.scrollX + 4);
                                    break;
                                } else {
                                    recordResult();
                                    break;
                                }
                        }
                        break;
                    case 4:
                        // When the fade-out before the results ends, switches to the results
                        // screen and fades in; phase 1 waits for this fade.
                        if (!this.level.transition.isRunning()) {
                            byte infoState = 3;
                            this.state = infoState;
                            this.level.transition.fadeIn(this.game.screenWidth >> 1, this.game.screenHeight >> 1, 1000, 0);
                            break;
                        }
                        break;
                    case 5:
                        // After the fade-out that follows a dialog choice, shows the message
                        // screen of state 2.
                        if (!this.level.transition.isRunning()) {
                            byte scoreState = 2;
                            this.state = scoreState;
                            this.level.transition.fadeIn(this.game.screenWidth >> 1, this.game.screenHeight >> 1, 1000, 0);
                            break;
                        }
                        break;
                    case 6:
                        // Returns to inactive once the screen manager has finished the screen
                        // requested in handleInput.
                        if (!this.game.screens.isBusy()) {
                            this.state = (byte) 0;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Clears to black except in state 4, so the fading level stays visible. State 2 draws message
     * string 29, centred horizontally one text line below the middle. State 3 draws the results.
     */
    public final void render(Graphics g) {
        if (!isActive()) {
            return;
        }
        if (this.state != 4) {
            g.setColor(0);
            g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        }
        int i = this.state;
        switch (i) {
            case 2:
                Message msg = this.game.message;
                msg.clear();
                msg.appendString(29);
                int y = this.board.metrics.height;
                int w = this.board.getWidth(msg);
                this.board.draw(g, msg, (this.game.screenWidth - w) >> 1, (this.game.screenHeight >> 1) + y);
                return;
            case 3:
                drawHud(g);
                return;
            default:
                return;
        }
    }

    // Draws the text clipped to maxWidth characters and returns the characters left over.
    private short drawLabel(Graphics g, Message msg, short y, short maxWidth) {
        // The shortened length stays in msg, and the phase 3 cursor code later measures it.
        if (msg.length > maxWidth) {
            msg.length = maxWidth;
        }
        // With maxWidth 10 and a 7-character line, all 7 characters are drawn and 3 returned; with
        // maxWidth 4, 4 are drawn and 0 returned.
        short right = (short) (maxWidth - msg.length);
        this.board.draw(g, msg, 8, y);
        return right;
    }

    /**
     * Appends t milliseconds as minutes, two-digit seconds and two-digit hundredths, joined by
     * colons. For example, 65432 gives 1:05:43 and MAX_TIME gives 59:59:99. Minutes are neither
     * padded nor capped.
     */
    private static void appendTime(Message msg, int t) {
        msg.appendNumber((t / 1000) / 60);
        msg.append(':');
        if ((t / 1000) % 60 < 10) {
            msg.append('0');
        }
        msg.appendNumber((t / 1000) % 60);
        msg.append(':');
        if ((t % 1000) / 10 < 10) {
            msg.append('0');
        }
        msg.appendNumber((t % 1000) / 10);
    }

    /**
     * Lays out the results text as up to four lines at x 8, starting four text heights plus 8
     * above the bottom. step is a character budget that the lines use up in order, so the lines
     * appear one after another as step grows.
     */
    private void drawHud(Graphics g) {
        int shownBest;
        short y = (short) (this.game.screenHeight - ((this.board.metrics.height << 2) + 8));
        // Phase 1 shows only the title made of strings 32 and 33, centred, while the fade-in runs.
        if (this.phase == 1) {
            this.game.message.clear();
            this.game.message.appendString(32);
            this.game.message.append(' ');
            this.game.message.appendString(33);
            int titleWidth = this.board.getWidth(this.game.message);
            this.board.draw(g, this.game.message, (this.game.screenWidth - titleWidth) >> 1, this.game.screenHeight >> 1);
        }
        // Layers are drawn at mid-screen height from phase 2 until the result is recorded. Level
        // 30 draws layerMain twice, the copy one width further left. Other levels chain the
        // present layers leftwards by their widths.
        if (this.phase >= 2 && this.phase != 7) {
            int scroll = this.scrollX;
            if (this.level.lastLevel == 30) {
                this.layerMain.draw(g, scroll, this.game.screenHeight >> 1);
                this.layerMain.draw(g, scroll - this.layerMain.getWidth(), this.game.screenHeight >> 1);
            } else {
                if (this.hasLayerA) {
                    this.layerA.draw(g, scroll, this.game.screenHeight >> 1);
                    scroll -= this.offsetX;
                }
                if (this.hasLayerB) {
                    this.layerB.draw(g, scroll, this.game.screenHeight >> 1);
                    scroll -= this.offsetY;
                }
                if (this.hasLayerC) {
                    this.layerC.draw(g, scroll, this.game.screenHeight >> 1);
                }
            }
        }
        if (this.phase >= 3) {
            int dy = this.board.metrics.height + this.board.metrics.spacing;
            Message msg = this.game.message;
            msg.clear();
            msg.appendString(32);
            msg.append(' ');
            msg.appendNumber(this.level.level.number);
            // First line: string 32 and the level number, clipped to step.
            short width = drawLabel(g, msg, y, this.step);
            short y2 = (short) (y + dy);
            if (width > 0) {
                msg.clear();
                msg.appendString(34);
                msg.append(' ');
                // The count-up can overshoot elapsedTime, so the smaller value is shown.
                appendTime(msg, this.displayTime < this.elapsedTime ? this.displayTime : this.elapsedTime);
                width = drawLabel(g, msg, y2, width);
                y2 = (short) (y2 + dy);
            }
            if (width > 0) {
                msg.clear();
                // During the count-up the best-time line follows displayTime until it reaches
                // bestTime. With no recorded best the line stays empty, using no characters but
                // still taking a row.
                if (this.displayTime < this.bestTime && this.phase <= 4) {
                    shownBest = this.displayTime;
                } else {
                    shownBest = this.bestTime;
                }
                if (shownBest != MAX_TIME) {
                    msg.appendString(35);
                    msg.append(' ');
                    appendTime(msg, shownBest);
                }
                // While blinked off in phase 5 the line is not drawn, but its characters are still
                // charged, so the new-record line below keeps its place in the reveal.
                if (this.blinkOn || this.phase != 5) {
                    width = drawLabel(g, msg, y2, width);
                } else {
                    width = (short) (width - msg.length);
                }
                y2 = (short) (y2 + dy);
            }
            // String 37 is added only for a new record.
            if (width > 0 && this.newRecord) {
                msg.clear();
                msg.appendString(37);
                width = drawLabel(g, msg, y2, width);
                y2 = (short) (y2 + dy);
            }
            if (this.phase == 3) {
                // Cursor box after the text typed so far.
                int labelWidth = this.board.getWidth(msg);
                // Cutting msg to its first character measures one character's width for the box.
                // The box goes after the last line built, one text height above y2.
                msg.length = 1;
                int cursorWidth = this.board.getWidth(msg);
                g.setColor(8434936);
                g.fillRect(8 + labelWidth, y2 - this.board.metrics.height, cursorWidth, this.board.metrics.height);
                g.setColor(4751608);
                g.drawRect(8 + labelWidth, y2 - this.board.metrics.height, cursorWidth, this.board.metrics.height);
            }
        }
    }

    /**
     * Ignores keys while inactive and in states 1, 4, 5 and 6. In state 2 any key requests screen
     * 0 and waits in state 6. On the results screen a key ends the slide-in, the typing or the
     * count-up at once. In phase 5 only keys 0, 12 and 5 start the slide-out, and in phase 6 the
     * result is recorded immediately.
     */
    public final void handleInput(int key) {
        if (!isActive()) {
            return;
        }
        switch (this.state) {
            case 0:
                return;
            case 2:
                this.game.screens.show((short) 0, false);
                this.state = (byte) 6;
                return;
            case 3:
                switch (this.phase) {
                    case 2:
                        this.phase = (byte) 3;
                        this.scrollX = this.targetX;
                        if (this.level.lastLevel == 30) {
                            this.layerMain.setState(0);
                            return;
                        }
                        if (this.hasLayerA) {
                            this.layerA.setState(0);
                        }
                        if (this.hasLayerB) {
                            this.layerB.setState(0);
                        }
                        if (this.hasLayerC) {
                            this.layerC.setState(0);
                            return;
                        }
                        return;
                    case 3:
                        this.step = this.maxStep;
                        return;
                    case 4:
                        // Jumps to the larger of the two times, so the next phase 4 update finds
                        // nothing left to count and moves to phase 5.
                        this.displayTime = this.elapsedTime > this.bestTime ? this.elapsedTime : this.bestTime;
                        return;
                    case 5:
                        if (key == 0 || key == 12 || key == 5) {
                            this.phase = (byte) 6;
                            // The slide-out target is the screen width plus the widths of the
                            // present layers.
                            this.targetX = (short) this.game.screenWidth;
                            if (this.level.lastLevel == 30) {
                                this.layerMain.setState(0);
                                return;
                            }
                            if (this.hasLayerA) {
                                this.layerA.setState(2);
                                this.targetX = (short) (this.targetX + this.offsetX);
                            }
                            if (this.hasLayerB) {
                                this.layerB.setState(2);
                                this.targetX = (short) (this.targetX + this.offsetY);
                            }
                            if (this.hasLayerC) {
                                this.layerC.setState(2);
                                this.targetX = (short) (this.targetX + this.offsetZ);
                                return;
                            }
                            return;
                        }
                        return;
                    case 6:
                        recordResult();
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Stores elapsedTime as the level's record when records are in use, the level has a slot and
     * the time is strictly lower. It then ends the results with phase 7 and asks the screen
     * manager to proceed; state stays 3.
     */
    private void recordResult() {
        if (this.useRecords && this.records.length > this.level.level.number && this.records[this.level.level.number] > this.elapsedTime) {
            this.records[this.level.level.number] = this.elapsedTime;
        }
        if (this.level.lastLevel == 30) {
            this.layerMain.setMode(0);
        }
        this.phase = (byte) 7;
        this.game.screens.proceed();
    }

    public final boolean isActive() {
        return this.state != 0;
    }

    public final boolean hasPlayer() {
        return this.player != null;
    }

    /**
     * True in every state except the results screen, including the inactive state.
     */
    public final boolean isPlaying() {
        return this.state != 3;
    }

    /**
     * True for the states that follow a dialog choice, including the message screen and the wait
     * after it.
     */
    public final boolean isFinished() {
        return this.state == 2 || this.state == 5 || this.state == 6;
    }

    /**
     * Switches to another level and makes the controller inactive. elapsedTime is zeroed only for
     * levels with resetsTimer and a number above 0; otherwise times add up across levels.
     */
    public final void startLevel(Level level) {
        this.level = level;
        this.state = (byte) 0;
        if (level.level.resetsTimer && level.level.number > 0) {
            this.elapsedTime = 0;
            this.useRecords = true;
        }
    }

    /**
     * Opens the dialog only from the inactive state; calls while active do nothing.
     */
    public final void start() {
        if (this.state == 0) {
            spawnPlayer();
            this.state = (byte) 1;
        }
    }

    /**
     * Runs only while inactive.
     */
    public final void complete() {
        if (this.state != 0) {
            return;
        }
        // Adds the time limit in milliseconds minus hintTime; for example, a limit of 60 and a
        // hintTime of 12500 add 47500.
        if (this.level.level.timeLimit > 0 && this.level.hintTime > 0) {
            this.elapsedTime += (this.level.level.timeLimit * 1000) - this.level.hintTime;
        }
        // Levels without results go straight on to the next screen, and state stays 0.
        if (!this.level.level.showsResults) {
            this.game.screens.proceed();
            return;
        }
        if (this.level.lastLevel == 30) {
            this.layerMain.setMode(13);
        }
        this.level.setPaused(true);
        this.level.transition.fadeOut(this.game.screenWidth >> 1, this.game.screenHeight >> 1, 1000, 0);
        this.state = (byte) 4;
        this.displayTime = 0;
        // bestTime is the lower of the stored record and elapsedTime, and newRecord needs a
        // strictly lower time. A level number beyond the records array has no best time and always
        // counts as a new record.
        if (this.records.length > this.level.level.number) {
            this.bestTime = this.records[this.level.level.number] > this.elapsedTime ? this.elapsedTime : this.records[this.level.level.number];
            this.newRecord = this.records[this.level.level.number] > this.elapsedTime;
        } else {
            this.bestTime = MAX_TIME;
            this.newRecord = true;
        }
        this.phase = (byte) 1;
        this.step = (short) 0;
        this.stepTimer = 0;
        // Build the full summary once to know how many characters the typing effect runs through.
        this.game.message.clear();
        this.game.message.appendString(32);
        this.game.message.append(' ');
        this.game.message.appendNumber(this.level.level.number);
        this.game.message.append(' ');
        this.game.message.appendString(33);
        this.game.message.appendString(34);
        this.game.message.append(' ');
        // Both times are sized from MAX_TIME, which formats as 59:59:99.
        appendTime(this.game.message, MAX_TIME);
        this.game.message.appendString(35);
        this.game.message.append(' ');
        appendTime(this.game.message, MAX_TIME);
        if (this.newRecord) {
            this.game.message.appendString(37);
        }
        this.maxStep = (short) this.game.message.length;
        this.level.vibrate(4);
    }

    /**
     * Creates the dialog near the top right with title 28 and items 30 and 31, then opens it.
     * update acts on the confirmed selection.
     */
    private void spawnPlayer() {
        int startX = this.game.screenWidth - 16;
        this.player = this.game.dialogs.create((short) 8, (short) startX, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, true);
        this.player.setTitle(28);
        this.player.addItem((short) 30);
        this.player.addItem((short) 31);
        this.player.open();
    }

    public final boolean hasRecord(byte level) {
        // Level 1 is always available; another level needs its own or the previous record. Level
        // numbers outside the records array count as having no record.
        return level > 0 && (level == 1 || (level < this.records.length && this.records[level] != MAX_TIME) || (level - 1 < this.records.length && this.records[level - 1] != MAX_TIME));
    }

    /**
     * Writes the record count as one byte, then each record as an int, in the layout readRecords
     * expects.
     */
    public final void writeRecords(DataStream stream) {
        stream.writeByte((byte) this.records.length);
        for (int i = 0; i < this.records.length; i++) {
            stream.writeInt(this.records[i]);
        }
    }

    /**
     * Reads as many records as both the stored count and the array allow, and turns values of 0 or
     * below into MAX_TIME. Slots the stream does not cover are reset to MAX_TIME, and stored
     * entries past the array length are not read.
     */
    public final void readRecords(DataStream stream) {
        byte count = stream.readByte();
        int i = 0;
        while (i < count && i < this.records.length) {
            int v = stream.readInt();
            if (v <= 0) {
                this.records[i] = MAX_TIME;
            } else {
                this.records[i] = v;
            }
            i++;
        }
        while (i < this.records.length) {
            this.records[i] = MAX_TIME;
            i++;
        }
    }

    /**
     * Makes the controller inactive and clears elapsedTime; records are kept.
     */
    public final void reset() {
        this.state = (byte) 0;
        this.elapsedTime = 0;
    }
}
