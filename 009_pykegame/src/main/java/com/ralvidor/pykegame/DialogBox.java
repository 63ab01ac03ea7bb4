/*
 * Shows a framed text window that reveals its text a few characters at a time, wraps it by word,
 * reacts to inline control codes, breaks it into pages and can end with a list of choice lines
 * under a cursor. setup sets the geometry and starts the opening animation, and setText or
 * setValue load the text and restart the reveal. After that, update and paint take turns: update
 * runs the frame animation and lays out glyphs into cells, and paint draws those cells into an
 * off-screen image and copies it to the screen. A choice list is built with addText or addCode and
 * then layout. handleKey and moveSelection set flags, and canAdvance, isPageEnd and getChoice
 * report on them.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox {
    public SpriteManager game;
    public int scrollPos;
    public boolean visible;
    public boolean redrawPending;
    public short linesPerTick;
    public short tickInterval;
    public short charsPerTick;
    public short x;
    public short y;
    public short w;
    public short h;
    public int anchor;
    public short offset;
    public short innerWidth;
    public short contentHeight;
    public Image bufferImage;
    public Graphics graphics;
    public WindowLayout ui;
    public TextRenderer font;
    public Image background;
    public TextBuffer[] lines;
    public int textX;
    public int selectedIndex;
    public short lineCount;
    public short cursor;
    public boolean done;
    public boolean laidOut;
    TextBuffer buffer;
    public int readIndex;
    public int endIndex;
    public short lineStartX;
    public short lineStartY;
    public short penX;
    public short penY;
    public short lineWidth;
    public boolean wrapPending;
    public boolean wordStart;
    public boolean pageFull;
    public boolean hasChars;
    public int charTimer;
    public int pauseTicks;
    public CharPosition[] cells;
    public int cellCount;
    public int align;
    public boolean newLine;
    public short charsOnLine;
    public boolean inWord;
    public boolean wantAdvance;
    public boolean ended;
    public boolean pageMode;
    public byte[] pauseBytes;
    Indicator indicator;
    short choiceMode;
    short choiceIndex;
    boolean rightAligned;
    /**
     * Window phase: 0 closed, 1 just opened, 2 frame animation, 3 indicator animation, 4 fully
     * shown with text. update moves through these phases and paint draws according to them.
     */
    public byte state;
    /**
     * Step of the paintFrame animation, from 0 to 3; update raises it every 10 elapsed units and
     * changes phase when it reaches 4.
     */
    public byte effect;
    public int effectTick;
    public boolean hidden;

    /**
     * Sets up a 2048-character text buffer, four 128-character choice lines and 64 glyph cells.
     * The 64 cells match the default charsPerTick, so one update can never fill more cells than
     * exist. The defaults reveal one glyph per 25 elapsed units.
     */
    public DialogBox(SpriteManager spriteManager) {
        lines = new TextBuffer[4];
        cells = new CharPosition[64];
        pauseBytes = new byte[2];
        TextScript tempString = spriteManager.game.stringTable;
        this.game = spriteManager;
        this.linesPerTick = 1;
        this.tickInterval = 25;
        this.charsPerTick = 64;
        this.buffer = new TextBuffer(2048, tempString);
        for (int i = 0; i < 4; i++) {
            this.lines[i] = new TextBuffer(128, tempString);
        }
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i] = new CharPosition();
        }
        this.indicator = new Indicator(this.game.game.mainFile, 0);
        this.choiceMode = (short) -1;
        this.choiceIndex = (short) -1;
        this.rightAligned = false;
        this.state = (byte) 0;
        this.effect = (byte) 0;
        this.effectTick = 0;
    }

    /**
     * choiceMode -1 means no indicator is shown. Any other value selects the indicator's sequence,
     * and choiceIndex selects its animation. The off-screen image is made only when rows is
     * positive and deferBuffer is false; otherwise layout() sets the height and makes it later.
     */
    public final void setup(short x, short width, short rows, int anchor, short offset, WindowLayout windowLayout, TextRenderer textRenderer, short choiceMode, short choiceIndex, boolean rightAligned, boolean deferBuffer) {
        this.hidden = false;
        this.redrawPending = false;
        this.readIndex = -1;
        this.endIndex = -1;
        this.x = x;
        this.w = width;
        this.anchor = anchor;
        this.offset = offset;
        this.ui = windowLayout;
        this.font = textRenderer;
        this.choiceMode = choiceMode;
        this.choiceIndex = choiceIndex;
        this.rightAligned = rightAligned;
        if (this.choiceMode != -1) {
            this.indicator.setSequence(this.choiceMode);
            this.indicator.setAnimation(this.choiceIndex);
        }
        // labelY and buttonY are the left and right border widths, the same widths paint gives the
        // side edges.
        this.innerWidth = (short) ((width - windowLayout.labelY) - windowLayout.buttonY);
        this.lineWidth = this.innerWidth;
        if (rows > 0) {
            // Example: pageWidth 10 and lineSpacing 2 with 3 rows give 36; with top and bottom
            // borders of 8, h is 52.
            this.contentHeight = (short) ((textRenderer.fontMetrics.pageWidth + textRenderer.fontMetrics.lineSpacing) * rows);
            this.h = (short) ((this.contentHeight + windowLayout.lineY) + windowLayout.slotWidth);
            layoutY();
            if (!deferBuffer) {
                ensureBuffer();
            }
        }
        this.lineCount = (short) 0;
        this.cursor = (short) 0;
        this.selectedIndex = -1;
        // Phase 1 starts the opening animation on the next update.
        this.state = (byte) 1;
        this.effect = (byte) 0;
        this.effectTick = 0;
    }

    /**
     * Direction 1 moves the cursor up and direction 2 moves it down, held within 0 to lineCount-1.
     * It only acts while a laid-out choice list is waiting for a selection.
     */
    public final void moveSelection(int direction) {
        short count = this.lineCount;
        if (count != 0 && this.laidOut && this.selectedIndex == -1) {
            if (direction == 1) {
                short current = this.cursor;
                if (current > 0) {
                    this.cursor = (short) (current - 1);
                    return;
                }
                return;
            }
            if (direction == 2) {
                short current = this.cursor;
                if (current < count - 1) {
                    this.cursor = (short) (current + 1);
                }
            }
        }
    }

    /**
     * Key 5 always marks the dialog as ended. When there are choices, key 0 or 12 confirms only
     * once the list is drawn and nothing has been picked yet. For plain text, the first press
     * switches to pageMode, which lifts the per-tick limit and cancels pauses. A press that comes
     * once the page is full or the text is fully revealed also requests an advance.
     */
    public final void handleKey(int key) {
        if (key == 5) {
            this.ended = true;
        }
        if (this.lineCount != 0) {
            if (this.laidOut && this.selectedIndex == -1 && (key == 0 || key == 12)) {
                this.wantAdvance = true;
                return;
            }
            return;
        }
        if (key == 0 || key == 12) {
            this.pageMode = true;
            this.pauseTicks = 0;
            if (this.pageFull) {
                this.wantAdvance = true;
            } else if (this.readIndex != -1 && this.readIndex >= this.endIndex) {
                this.wantAdvance = true;
            }
        }
    }

    /**
     * Runs in two halves: the open/close phase animation, then the text reveal. The reveal lays
     * out at most one batch of cells and then waits until paint empties them.
     */
    public final void update(int elapsed) {
        TextScript tempString = this.game.game.stringTable;
        byte currentState = this.state;
        // Phase 1 always moves to 2 on the first update. Phases 2 and 3 each run effects 0 to 3,
        // then move on. Phase 2 jumps straight to 4 when there is no indicator.
        if (currentState == 1) {
            this.state = (byte) (currentState + 1);
        } else if (currentState > 0 && currentState != 4) {
            // The tick is either advanced or used, never both in one call. With elapsed 5, the
            // tick goes 0, 5, 10, and the next call raises the effect, so each step takes three
            // updates.
            if (this.effectTick >= 10) {
                this.effect = (byte) (this.effect + 1);
                this.effectTick = 0;
            } else {
                this.effectTick += elapsed;
            }
            if (this.effect == 4) {
                this.effect = (byte) 0;
                if (this.state == 2 && this.choiceMode == -1) {
                    this.state = (byte) (this.state + 2);
                } else {
                    this.state = (byte) (this.state + 1);
                }
            }
        }
        Indicator indicator = this.indicator;
        if (indicator != null) {
            indicator.update(elapsed);
        }
        // readIndex -1 means no text has been loaded since setup.
        if (this.readIndex == -1) {
            return;
        }
        // A full page waits for wantAdvance. It then erases the off-screen image and starts the
        // pen again at the top-left for the next page.
        if (this.pageFull) {
            if (this.wantAdvance) {
                this.pageFull = false;
                this.hasChars = false;
                this.wantAdvance = false;
                this.pageMode = false;
                redrawBuffer();
                this.lineStartX = (short) 0;
                this.lineStartY = (short) 0;
                this.penX = (short) 0;
                this.penY = (short) 0;
            }
            return;
        }
        if (this.readIndex >= this.endIndex) {
            return;
        }
        // Cells not yet drawn by paint block new layout, so no placed glyph is overwritten before
        // it is drawn.
        if (this.cellCount != 0) {
            return;
        }
        this.charTimer += elapsed;
        // During a pause the elapsed time just added is taken back, so the pause does not build up
        // reveal time. Once the pause runs out, the timer starts again from zero.
        if (this.pauseTicks != 0) {
            this.charTimer -= elapsed;
            if (this.pauseTicks < elapsed) {
                this.pauseTicks = 0;
                this.charTimer = 0;
            } else {
                this.pauseTicks -= elapsed;
            }
        } else if (this.charTimer >= this.tickInterval) {
            this.cellCount = 0;
            // One batch runs for each whole tickInterval that has passed. Example: charTimer 60
            // with interval 25 runs two batches and leaves 10.
            while (this.charTimer >= this.tickInterval) {
                int shown = 0;
                char c = '\0';
                boolean isCode = false;
                this.charTimer -= this.tickInterval;
                // shown caps glyphs per batch at linesPerTick, cellCount caps the total at
                // charsPerTick, and the batch also stops at the end of the text. Paths that use
                // continue without advancing readIndex handle the same character again under the
                // changed state.
                while (shown < this.linesPerTick && this.cellCount < this.charsPerTick && this.readIndex < this.endIndex) {
                    if (this.readIndex != -1) {
                        c = this.buffer.getChar(this.readIndex);
                        isCode = this.buffer.isSet(this.readIndex);
                    }
                    // A wrap only moves down once the page has text, so breaks at the top of a
                    // page add no blank lines. The page is full when another row would no longer
                    // fit in contentHeight.
                    if (this.wrapPending) {
                        this.wrapPending = false;
                        if (this.hasChars) {
                            this.newLine = true;
                            this.charsOnLine = (short) 0;
                            this.penY += this.font.fontMetrics.pageWidth + this.font.fontMetrics.lineSpacing;
                            this.wordStart = false;
                            this.inWord = false;
                            if (this.penY > (this.contentHeight - this.font.fontMetrics.pageWidth) - this.font.fontMetrics.lineSpacing) {
                                this.pageFull = true;
                                return;
                            }
                        }
                        continue;
                    }
                    // wordStart is set after a space, so each new word is measured as a whole. The
                    // word moves to the next row if it would reach lineWidth, unless it already
                    // starts the line.
                    if (this.wordStart) {
                        this.wordStart = false;
                        int wordWidth = this.font.measureWord(this.buffer, this.readIndex);
                        if (this.penX + wordWidth >= this.lineWidth && this.penX != this.lineStartX) {
                            this.wrapPending = true;
                            continue;
                        }
                    }
                    // Example for centered text with lineWidth 100, lineStartX 0 and 60 returned
                    // by findBreakIndex: penX becomes 20. The same values with right alignment
                    // give 100-60-1 = 39.
                    if (this.newLine) {
                        this.newLine = false;
                        if (this.align == 1) {
                            int available = this.lineWidth - this.lineStartX;
                            int breakIndex = this.font.findBreakIndex(this.buffer, this.readIndex, available);
                            this.penX = (short) (this.lineStartX + ((available - breakIndex) / 2));
                        } else if (this.align == 2) {
                            int available = this.lineWidth - this.lineStartX;
                            int breakIndex = this.font.findBreakIndex(this.buffer, this.readIndex, available);
                            this.penX = (short) ((this.lineWidth - breakIndex) - 1);
                        } else {
                            this.penX = this.lineStartX;
                        }
                    }
                    // Spaces before the first word of a line are skipped
                    if (c == ' ' && !this.inWord) {
                        this.readIndex++;
                        continue;
                    }
                    this.inWord = true;
                    if (c == ' ') {
                        this.wordStart = true;
                    }
                    // Control codes count only where the buffer marks the position with isSet, so
                    // an ordinary character with the same value is drawn as text.
                    if (isCode) {
                        // Line break
                        if (c == 254) {
                            this.readIndex++;
                            if (this.hasChars) {
                                this.wrapPending = true;
                            }
                            continue;
                        }
                        // Page break
                        if (c == 253) {
                            this.readIndex++;
                            if (this.hasChars) {
                                this.pageFull = true;
                                this.charsOnLine = (short) 0;
                            }
                            return;
                        }
                        // Left alignment
                        if (c == 252) {
                            this.align = 0;
                            if (this.charsOnLine == 0) {
                                this.newLine = true;
                            }
                            this.readIndex++;
                            continue;
                        }
                        // Centered alignment
                        if (c == 251) {
                            this.align = 1;
                            if (this.charsOnLine == 0) {
                                this.newLine = true;
                            }
                            this.readIndex++;
                            continue;
                        }
                        // Right alignment
                        if (c == 250) {
                            this.align = 2;
                            if (this.charsOnLine == 0) {
                                this.newLine = true;
                            }
                            this.readIndex++;
                            continue;
                        }
                        // Pause
                        if (c == 249) {
                            // The pause length is read from the position after the code and then two
                            // positions are skipped. Page mode cancels it, and return ends this
                            // update's output.
                            this.pauseTicks = (short) this.buffer.getChar(this.readIndex + 1);
                            this.readIndex += 2;
                            if (this.pageMode) {
                                this.pauseTicks = 0;
                            }
                            return;
                        }
                    }
                    // The fit test uses the same advance applied below: the offsetX shift, the
                    // glyph width and charSpacing, minus offsetY. A character that would reach
                    // lineWidth goes to the next row. Spaces are never wrapped here.
                    CharGlyph glyph = this.font.fontMetrics.findGlyph(c);
                    if (c != ' ' && (this.penX - glyph.offsetX) + glyph.w + this.font.fontMetrics.charSpacing - glyph.offsetY >= this.lineWidth) {
                        this.wrapPending = true;
                        continue;
                    }
                    this.hasChars = true;
                    this.penX -= glyph.offsetX;
                    // The cell keeps the glyph's final position in off-screen image coordinates,
                    // and paint later draws it from there.
                    CharPosition charPosition = this.cells[this.cellCount];
                    charPosition.character = c;
                    charPosition.x = this.penX;
                    charPosition.y = this.penY;
                    this.cellCount++;
                    this.charsOnLine = (short) (this.charsOnLine + 1);
                    this.penX = (short) ((this.penX + glyph.w) + this.font.fontMetrics.charSpacing);
                    this.penX = (short) (this.penX - glyph.offsetY);
                    // While skipping, there is no per-tick character limit
                    if (this.pageMode) {
                        shown = 0;
                    } else {
                        shown++;
                    }
                    this.readIndex++;
                }
            }
        }
    }

    /**
     * Phase 2 fills the whole box with the current frame effect. Phases 3 and 4 draw the tiled
     * border: four corners, then the top and bottom edges between the corners, then the left and
     * right edges, which span contentHeight below the top border.
     */
    public final void paint(Graphics graphics) {
        int x = this.x;
        short y = this.y;
        short w = this.w;
        short h = this.h;
        WindowLayout windowLayout = this.ui;
        if (this.state >= 3) {
            Image image = this.background;
            drawTiled(graphics, image, windowLayout.frameCount, windowLayout.frameWidth, windowLayout.frameHeight, windowLayout.frameX, x, y, windowLayout.frameHeight, windowLayout.frameX);
            drawTiled(graphics, image, windowLayout.tileCount, windowLayout.tileX, windowLayout.tileY, windowLayout.sideX, (x + w) - windowLayout.tileY, y, windowLayout.tileY, windowLayout.sideX);
            drawTiled(graphics, image, windowLayout.buttonHeight, windowLayout.shadowX, windowLayout.shadowY, windowLayout.stepX, x, (y + h) - windowLayout.stepX, windowLayout.shadowY, windowLayout.stepX);
            drawTiled(graphics, image, windowLayout.slotHeight, windowLayout.hintX, windowLayout.hintY, windowLayout.hintWidth, (x + w) - windowLayout.hintY, (y + h) - windowLayout.hintWidth, windowLayout.hintY, windowLayout.hintWidth);
            drawTiled(graphics, image, windowLayout.frameY, windowLayout.lineCount, windowLayout.lineX, windowLayout.lineY, x + windowLayout.frameHeight, y, (w - windowLayout.frameHeight) - windowLayout.tileY, windowLayout.lineY);
            drawTiled(graphics, image, windowLayout.stepY, windowLayout.slotX, windowLayout.slotY, windowLayout.slotWidth, x + windowLayout.shadowY, (y + h) - windowLayout.slotWidth, (w - windowLayout.shadowY) - windowLayout.hintY, windowLayout.slotWidth);
            drawTiled(graphics, image, windowLayout.sideY, windowLayout.labelX, windowLayout.labelY, windowLayout.bodyX, x, y + windowLayout.frameX, windowLayout.labelY, this.contentHeight);
            drawTiled(graphics, image, windowLayout.footY, windowLayout.buttonX, windowLayout.buttonY, windowLayout.buttonWidth, (x + w) - windowLayout.buttonY, y + windowLayout.frameX, windowLayout.buttonY, this.contentHeight);
        } else if (this.state == 2) {
            paintFrame(graphics, x, y, w, h);
        }
        // Cells are drawn into the off-screen image, not onto the screen. Setting cellCount back
        // to zero lets update lay out the next batch.
        if (this.state == 4) {
            if (this.readIndex != -1 && this.graphics != null) {
                for (int i = 0; i < this.cellCount; i++) {
                    CharPosition charPosition = this.cells[i];
                    this.font.drawChar(this.graphics, charPosition.character, charPosition.x, charPosition.y, false);
                }
                this.cellCount = 0;
                if (this.readIndex >= this.endIndex && this.cellCount == 0) {
                    this.done = true;
                }
            }
            // The choice lines are drawn into the image once, after the text is fully revealed.
            // They start at textX, the text height found by layout, and are indented 16 pixels.
            if (this.done && !this.laidOut) {
                this.laidOut = true;
                int lineY = this.textX;
                for (int i = 0; i < this.lineCount; i++) {
                    this.font.drawText(this.graphics, this.lines[i], this.lineStartX + 16, lineY);
                    lineY += this.font.fontMetrics.pageWidth + this.font.fontMetrics.lineSpacing;
                }
            }
        }
        if (this.state >= 3) {
            if (this.bufferImage != null) {
                Image buffered = this.bufferImage;
                int bufferX = this.x + windowLayout.labelY;
                int bufferY = this.y + windowLayout.lineY;
                // The image is copied in at the inner corner, inside the left and top borders,
                // clipped to innerWidth by contentHeight.
                graphics.drawRegion(buffered, 0, 0, this.innerWidth, this.contentHeight, 0, bufferX, bufferY, 0);
            }
            if (this.lineCount != 0 && this.laidOut && this.selectedIndex == -1) {
                int rowHeight = this.font.fontMetrics.pageWidth + this.font.fontMetrics.lineSpacing;
                int cursorX = this.x + this.ui.labelY + this.lineStartX + 16 - 4;
                // The cursor sits 4 pixels left of the choice indent, a third of a row below the
                // top of its row. Example: textX 30, rowHeight 12 and cursor 2 give an offset of
                // 30+24+4 = 58.
                int cursorY = this.y + this.ui.lineY + this.textX + this.cursor * rowHeight + rowHeight / 3;
                this.game.hudLayer.paint(graphics, cursorX, cursorY);
            }
        }
        if (this.state == 4) {
            if (this.choiceMode != -1) {
                if (this.rightAligned) {
                    this.indicator.paint(graphics, (x + w) - (this.ui.hintHeight + this.indicator.getWidth()), this.y + this.ui.hintAlign);
                } else {
                    this.indicator.paint(graphics, x + this.ui.hintHeight, this.y + this.ui.hintAlign);
                }
            }
        } else if (this.state == 3 && this.choiceMode != -1) {
            if (this.rightAligned) {
                paintFrame(graphics, (x + w) - (this.ui.hintHeight + this.indicator.getWidth()), (this.y + this.ui.hintAlign) - this.indicator.getHeight(), this.indicator.getWidth(), this.indicator.getHeight());
            } else {
                paintFrame(graphics, x + this.ui.hintHeight, (this.y + this.ui.hintAlign) - this.indicator.getHeight(), this.indicator.getWidth(), this.indicator.getHeight());
            }
        }
        // The marker drawn by paintLayers goes at the bottom right of the text area. It shows only
        // in phase 4 at a page or text end when not hidden.
        if (this.state != 4 || !isPageEnd() || this.hidden) {
            return;
        }
        this.game.paintLayers(graphics, this.x + this.ui.labelY + this.ui.buttonY + this.innerWidth - 4, (this.y + this.ui.lineY) + this.contentHeight);
    }

    /**
     * Effect 0 fills white. Effect 1 draws noise rows in repeating groups of three, each row in a
     * randomly chosen shade. Effect 2 and higher fill black; effect 2 adds a coloured band at
     * mid-height with a white line above it, and effect 3 adds a centered white bar.
     */
    public final void paintFrame(Graphics graphics, int x, int y, int width, int height) {
        switch (this.effect) {
            case 0:
                graphics.setColor(16777215);
                break;
            case 1:
                // Noise pattern in three alternating bands
                for (int row = y; row < y + height; row++) {
                    int dark = PykeGame.randomRange(0, 63);
                    graphics.setColor((dark << 16) | (dark << 8) | (dark + 16));
                    graphics.drawLine(x, row, x + width, row);
                    row++;
                    int middle = PykeGame.randomRange(95, 127);
                    graphics.setColor((middle << 16) | (middle << 8) | (middle + 96));
                    graphics.drawLine(x, row, x + width, row);
                    row++;
                    int light = PykeGame.randomRange(63, 159);
                    graphics.setColor((light << 16) | (light << 8) | (light + 96));
                    graphics.drawLine(x, row, x + width, row);
                }
                break;
            default:
                graphics.setColor(0);
                break;
        }
        if (this.effect != 1) {
            graphics.fillRect(x, y, width, height);
        }
        int currentEffect = this.effect;
        if (currentEffect == 2) {
            graphics.setColor(2367374);
            graphics.fillRect(x, (y + (height >> 1)) - (height >> 5), width, (height >> 4) + 1);
            graphics.setColor(16777215);
            graphics.drawLine(x, (y + (height >> 1)) - 1, x + width, (y + (height >> 1)) - 1);
            return;
        }
        if (currentEffect == 3) {
            graphics.setColor(16777215);
            int centerX = x + (width >> 1);
            int centerY = y + (height >> 1);
            // Example: height 64 and width 80 give a bar 56 high and 20 wide, centered on the
            // area.
            int barHeight = height - (height >> 3);
            int barWidth = width >> 2;
            graphics.fillRect(centerX - (barWidth >> 1), centerY - (barHeight >> 1), barWidth, barHeight);
        }
    }

    /**
     * Replaces the whole text and starts the reveal again from the first character.
     */
    public final void setText(String str) {
        this.buffer.clear();
        this.buffer.appendString(str);
        reset();
    }

    public final void setValue(int value) {
        this.buffer.clear();
        this.buffer.renderString(value);
        reset();
    }

    /**
     * Sets readIndex to 0, which lets update reveal the text, up to the buffer's current position.
     * wordStart and newLine start true so the first word is measured and the first line is
     * aligned. pageMode and the advance and end flags are cleared as well.
     */
    public final void reset() {
        this.readIndex = 0;
        this.endIndex = this.buffer.getPosition();
        redrawBuffer();
        this.lineStartX = (short) 0;
        this.lineStartY = (short) 0;
        this.penX = (short) 0;
        this.penY = (short) 0;
        this.wrapPending = false;
        this.wordStart = true;
        this.pageFull = false;
        this.hasChars = false;
        this.charTimer = 0;
        this.pauseTicks = 0;
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i].character = (char) 0;
            this.cells[i].x = (short) 0;
            this.cells[i].y = (short) 0;
        }
        this.cellCount = 0;
        this.align = 0;
        this.newLine = true;
        this.charsOnLine = (short) 0;
        this.inWord = false;
        this.wantAdvance = false;
        this.ended = false;
        this.pageMode = false;
    }

    /**
     * Adds a choice line in the next of the four slots. The text itself is not touched.
     */
    public final void addText(String str) {
        TextBuffer textBuffer = this.lines[this.lineCount];
        textBuffer.clear();
        textBuffer.appendString(str);
        this.lineCount = (short) (this.lineCount + 1);
    }

    public final void addCode(short code) {
        TextBuffer textBuffer = this.lines[this.lineCount];
        textBuffer.clear();
        textBuffer.renderString(code);
        this.lineCount = (short) (this.lineCount + 1);
    }

    /**
     * Call after the text and choice lines are set. The value returned by countLines is used as
     * the pixel height of the text. Example: 24 for the text plus 3 choices of 12 gives
     * contentHeight 60 and textX 24. The buffer is then resized and erased.
     */
    public final void layout() {
        this.laidOut = false;
        this.done = false;
        this.contentHeight = (short) this.font.countLines(this.buffer, 0, this.innerWidth);
        this.textX = this.contentHeight;
        this.contentHeight += (this.font.fontMetrics.pageWidth + this.font.fontMetrics.lineSpacing) * this.lineCount;
        this.h = (short) ((this.contentHeight + this.ui.lineY) + this.ui.slotWidth);
        layoutY();
        ensureBuffer();
    }

    /**
     * Anchor 2 places the box offset above the bottom, anchor 1 places it offset from the top, and
     * any other value centers it. Example: game height 320 and h 52 give y = 258 with offset 10
     * under anchor 2, and y = 134 when centered.
     */
    public final void layoutY() {
        if (this.anchor == 2) {
            this.y = (short) ((this.game.game.gameHeight - this.offset) - this.h);
        } else if (this.anchor == 1) {
            this.y = this.offset;
        } else {
            this.y = (short) ((this.game.game.gameHeight - this.h) >> 1);
        }
    }

    /**
     * Keeps the current image only if it is at least innerWidth by contentHeight and has graphics;
     * otherwise it makes a new one. Either way the image is erased afterwards.
     */
    public final void ensureBuffer() {
        Image image = this.bufferImage;
        if (image != null && (image.getWidth() < this.innerWidth || this.bufferImage.getHeight() < this.contentHeight || this.graphics == null)) {
            if (this.graphics != null) {
                this.graphics = null;
            }
            this.bufferImage = null;
        }
        if (this.bufferImage == null) {
            this.bufferImage = Image.createImage(this.innerWidth, this.contentHeight);
            Image created = this.bufferImage;
            if (created != null) {
                this.graphics = created.getGraphics();
            }
        }
        redrawBuffer();
    }

    /**
     * Covers the whole text area with the background's body tile, which erases any glyphs and
     * choice lines drawn before.
     */
    public final void redrawBuffer() {
        if (this.graphics != null) {
            WindowLayout windowLayout = this.ui;
            drawTiled(this.graphics, this.background, windowLayout.bodyY, windowLayout.bodyWidth, windowLayout.bodyHeight, windowLayout.spacing, 0, 0, this.innerWidth, this.contentHeight);
        }
    }

    public final boolean isFinished() {
        return this.state == 4;
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Phase 0 stops update's animation, and paint then draws no frame or text.
     */
    public final void close() {
        this.indicator.setSequence(0);
        this.game.releaseSprite(this);
        this.state = (byte) 0;
        this.effect = (byte) 0;
    }

    /**
     * With choices, confirming copies the cursor into selectedIndex, which ends hasPendingText.
     * Plain text can advance only once it is fully revealed; a page turn in the middle of the text
     * is handled inside update.
     */
    public final boolean canAdvance() {
        if (this.lineCount != 0) {
            if (!this.laidOut || !this.wantAdvance) {
                return false;
            }
            this.selectedIndex = this.cursor;
            return true;
        }
        if (this.readIndex < this.endIndex || !this.wantAdvance) {
            return false;
        }
        return true;
    }

    public final boolean isEnded() {
        return this.ended;
    }

    /**
     * True while a choice list exists and no choice has been confirmed.
     */
    public final boolean hasPendingText() {
        if (this.lineCount == 0) {
            return false;
        }
        if (!this.laidOut) {
            return true;
        }
        if (this.selectedIndex == -1) {
            return true;
        }
        return false;
    }

    /**
     * True when text is loaded, no choice is pending, no redraw is requested, and the page is full
     * or all text is revealed.
     */
    public final boolean isPageEnd() {
        if (hasPendingText()) {
            return false;
        }
        if (this.redrawPending) {
            return false;
        }
        int index = this.readIndex;
        if (index == -1) {
            return false;
        }
        if (this.pageFull || index >= this.endIndex) {
            return true;
        }
        return false;
    }

    public final int getChoice() {
        return this.selectedIndex;
    }

    public final void requestRedraw() {
        this.redrawPending = true;
    }

    public final boolean isRedrawPending() {
        return this.redrawPending;
    }

    /**
     * Repeats the source tile across the target area, left to right and then top to bottom,
     * trimming the last column and row. Example: width 50 with tile width 16 draws at offsets 0,
     * 16, 32 and 48, and the last piece is 2 wide.
     */
    public static final void drawTiled(Graphics graphics, Image image, int srcX, int srcY, int tileWidth, int tileHeight, int x, int y, int width, int height) {
        int tileY = y;
        while (tileY < y + height) {
            int clipHeight = Math.min(tileHeight, (y + height) - tileY);
            int tileX = x;
            while (tileX < x + width) {
                int clipWidth = Math.min(tileWidth, (x + width) - tileX);
                if (clipWidth > 0 && clipHeight > 0) {
                    graphics.drawRegion(image, srcX, srcY, clipWidth, clipHeight, 0, tileX, tileY, 0);
                }
                tileX += tileWidth;
            }
            tileY += tileHeight;
        }
    }
}
