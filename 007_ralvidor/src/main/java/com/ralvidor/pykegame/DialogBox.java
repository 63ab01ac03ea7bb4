package com.ralvidor.pykegame;

import com.ralvidor.slic.Animator;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.UiImage;

// Base sprite for alphanumeric display boxes
public class DialogBox {
	// Skin used to draw the box
	public WindowConfig skin;

	// font to use for displaying text
	public TextRenderer font;

	// Sprite manager that owns this dialog
	public SpriteManager game;

	// image used to render frame sections
	public UiImage frameImage;

	// text buffer to store input text
	TextBuffer textSource;

	// current read position and text length
	public int readPosition, textLength;

	// Characters laid out but not yet drawn
	public CharOffset[] charCells;

	// Number of active characters
	public int charCount;

	// Pen position
	public short penX, penY;

	// Left indentation of lines
	public short indentX, baseX;

	// Total box size
	public short boxWidth, boxHeight;

	// Position
	public short posX, posY;

	// Drawable text height
	public short textHeight;

	// Drawable text width
	public short textWidth;

	// Maximum width of a line
	public short wrapWidth;

	// Output buffer size
	public short maxChars;

	// Maximum number of characters to read in one update
	public short maxStepsPerTick;

	// Tick interval, in ms
	public short tickInterval;

	// Horizontal text alignment: 0 left, 1 centered, 2 right
	public int alignMode;

	// Vertical alignment: 0 centered, 1 top, 2 bottom
	public int alignment;

	// Alignment margin in pixels
	public short margin;

	// Vertical position where the options start
	public int contentTop;

	// flag indicating if end of page has been reached,
	// wait for a key-confirm to clear the buffer
	public boolean pageFull;

	// Close request and confirmation of the current page
	public boolean closeRequested, advanceRequested;

	public boolean waitForNextPageConfirm;

	// Image object where all character rendering is done to
	public Graphics textGraphics;

	// image object containing all the characters rendered
	public UiImage textImage;

	// Optional animation drawn above the box
	Animator animation;

	// animation and sequence to initialize the animation with
	short animId;
	short animFrame;

	public int scratch[];

	public int lineIndex;

	// remaining pause time
	public int pauseTicks;

	// tick counter
	public int tickAccum;

	// the option lists we have
	public TextBuffer optionBuffers[];

	// Number of options
	public short optionCount;

	// highlighted option
	public short selectedIndex;

	// confirmed option, -1 while none is chosen
	public int chosenIndex;

	// indicates the buffer options have already
	// been written to the screen
	public boolean optionsDrawn;

	// Set once the whole text has been drawn
	public boolean contentDrawn;

	// Set when the player confirmed, skips pauses
	public boolean confirmed;

	public byte[] lineFlags = new byte[2];

	// Space reserved for the continue marker on the last line
	private static int sharedWidth;

	private static int sharedHeight;

	// Horizontal offset of the animation
	int animLength;

	private boolean initialized;

	public boolean spacePending;

	// Hides the continue marker
	public boolean suppressed;

	public boolean wrapPending;

	public boolean wordStarted;
	public boolean hasExtra;

	public boolean lineStart;

	public short lineCharCount;

	// Create a new dialogbox
	public DialogBox(SpriteManager engine) {
		// String table used by the text buffers
		AbsoluteLayout presentation = engine.game.stringTable;

		this.game = engine;

		maxStepsPerTick = 2048;
		tickInterval = 25;
		maxChars = 64;
		initialized = false;
		textSource = new TextBuffer(3072, presentation);

		// Initialize the option buffer list
		optionBuffers = new TextBuffer[4];
		for (int i = 0; i < 4; i++) {
			optionBuffers[i] = new TextBuffer(128, presentation);
		}

		// Initialize the character collection
		charCells = new CharOffset[64];
		for (int i = 0; i < charCells.length; i++) {
			charCells[i] = new CharOffset();
		}

		// Initialize animation positions and settings
		animId = -1;
		animFrame = -1;
		scratch = new int[4];
		// These are static, so every dialog box shares them; whichever box ran setup last sets the
		// marker space for all of them.
		sharedWidth = 0;
		sharedHeight = 0;
	}

	// Release the buffers and the animation
	public void dispose() {
		if (textGraphics != null) {
			textGraphics = null;
		}
		if (textImage != null) {
			textImage = null;
		}
		if (animation != null) {
			animation.dispose();
			animation = null;
		}
	}

	// Configure position, size, skin, font and animation of the box
	public void setup(short x, short width, short lineCount, int alignment, short margin, WindowConfig skin,
			TextRenderer font, short animId, short animFrame, boolean deferBuffers) {
		suppressed = false;
		// -1 in readPosition means no text is set up; update and draw skip text work until reset
		// sets it to 0.
		readPosition = -1;
		textLength = -1;
		posX = x;
		boxWidth = width;
		this.alignment = alignment;
		this.margin = margin;
		this.skin = skin;
		this.font = font;
		this.animId = animId;
		this.animFrame = animFrame;
		if (animation != null) {
			animation.dispose();
			animation = null;
		}
		if (this.animId != -1) {
			animation = new Animator(game.game.animationSet, this.animId);
			animation.setSequence(this.animFrame);
			animLength = animation.getLength();
		}
		// Text width is the box width minus the left and right border widths.
		textWidth = (short) (width - skin.windowValue15 - skin.windowValue23);
		if (lineCount > 0) {
			textHeight = (short) (font.font.lineHeight * lineCount);
			boxHeight = (short) (textHeight + skin.windowValue8 + skin.windowValue32);
			alignVertically();
			if (!deferBuffers) {
				ensureBuffers();
			}
		}
		optionCount = 0;
		selectedIndex = 0;
		chosenIndex = -1;
		if (deferBuffers) {
			sharedWidth = 0;
			sharedHeight = 0;
		} else {
			// Space is reserved for the larger of the two marker icons so that either one fits at
			// the end of the last line.
			sharedWidth = Math.max(game.promptIcon.getWidth(), game.handIcon.getWidth());
			sharedHeight = Math.max(game.promptIcon.getHeight(), game.handIcon.getHeight());
		}
	}

	// Update the dialog: advance the animation, handle page confirmation
	// and lay out the next characters of the text
	public void update(int deltaTime) {
		// Get localized string table
		AbsoluteLayout presentation = game.game.stringTable;

		// Update sprite animation
		if (null != animation) {
			animation.execute(deltaTime);
		}

		// break off when no text was set up
		if (readPosition == -1) {
			return;
		}

		// Inform game that the dialog was confirmed
		if (hasPendingSelection())
			notifyGame();

		// page is full, wait for confirmation
		if (pageFull) {
			if (advanceRequested) {
				// Clear it
				pageFull = false;

				// Clear the input
				advanceRequested = false;
				confirmed = false;

				// Remove the old content
				clearFrame();

				indentX = 0;
				baseX = 0;
				penX = 0;
				penY = 0;
			}

			return;
		}

		// break off if entire text
		// body has been read
		if (readPosition >= textLength) {
			return;
		}

		// wait until the pending characters have been drawn
		if (charCount != 0) {
			return;
		}

		// Add tick period time to past time
		tickAccum += deltaTime;
		if (pauseTicks != 0) {
			// Time spent paused is taken back out, so a pause does not build up a burst of
			// characters afterwards.
			tickAccum -= deltaTime;
			// Count down the pause
			if (pauseTicks < deltaTime) {
				pauseTicks = 0;
				tickAccum = 0;
			} else {
				pauseTicks -= deltaTime;
			}
			return;
		}

		if (tickAccum >= tickInterval) {
			// Characters from several elapsed ticks are collected into one batch, so the batch is
			// limited by maxChars (64, the size of charCells) and not by each tick alone.
			charCount = 0;
			while (tickAccum >= tickInterval) {
				// Remove one tick interval
				tickAccum -= tickInterval;

				int steps = 0;
				char peek_char = 0;
				boolean peek_flag = false;

				// While buffer has space, read characters
				while (steps < maxStepsPerTick) {
					if (charCount >= maxChars) {
						break;
					}

					int max_width = wrapWidth;

					// Shorten the last line to leave room for the continue marker
					if (penY + font.font.lineHeight > textHeight - sharedHeight) {
						max_width -= sharedWidth;
					}

					// Exit immediately when reaching the end of the string
					if (readPosition >= textLength) {
						break;
					}

					// Read character
					if (readPosition != -1) {
						peek_char = textSource.charAt2(readPosition);
						peek_flag = textSource.getFlag(readPosition);
					}

					// Go to the next line
					if (wrapPending) {
						wrapPending = false;

						lineStart = true;
						lineCharCount = 0;
						penY += font.font.lineHeight + font.font.spacingY;
						spacePending = false;
						wordStarted = false;

						// Page is full when the next line does not fit
						if (penY > textHeight - font.font.lineHeight) {
							pageFull = true;
							return;
						}

						continue;
					}

					// After a space, check whether the next word still fits
					if (spacePending) {
						spacePending = false;
						int word_it = font.measureWord(textSource, readPosition);

						// A word that does not fit wraps, unless the pen is still at the line
						// start; a word wider than the whole line must still begin somewhere.
						if (((penX) + (word_it)) >= max_width) {
							if (penX != indentX) {
								wrapPending = true;
								continue;
							}
						}
					}

					// If this is the first character of the line, set
					// the pen according to the alignment
					if (lineStart) {
						lineStart = false;
						if (alignMode == 1) {
							// The line is measured from the current position, so centering and
							// right alignment need the text still to be read, not the characters
							// already placed.
							int res = max_width - indentX;
							res = font.measureWrapped(textSource, readPosition, res);

							// center the line
							penX = (short) (indentX + ((max_width - indentX - res) / 2));
						} else if (alignMode == 2) {
							int fill = max_width - indentX;
							int bad = font.measureWrapped(textSource, readPosition, fill);

							// align the line to the right
							penX = (short) (max_width - bad - 1);
						} else {
							penX = indentX;
						}
					}

					int adv;

					// Skip leading spaces of a line
					if (((peek_char) == ' ') && (!wordStarted)) {
						readPosition++;
						continue;
					}

					wordStarted = true;

					// space = word completed = new word
					if (peek_char == ' ') {
						spacePending = true;
					}

					// Handle control characters
					if (peek_flag) {
						if ((peek_char) == '\u00fe') {
							// line break
							wrapPending = true;
							readPosition++;
							continue;
						} else if ((peek_char) == '\u00fd') {
							// page break
							if (penY > 0) {
								pageFull = true;
								penY = 0;
							}

							// Skip the tag
							readPosition++;

							// Skip a line break that directly follows
							char isFlagged2 = peekChar(0);
							if (hasExtra) {
								if (isFlagged2 == '\u00fe') {
									readPosition++;
								}
							}

							return;
						} else if ((peek_char) == '\u00fc') {
							// left alignment
							alignMode = 0;
							if (lineCharCount == 0) {
								lineStart = true;
							}
							readPosition++;

							continue;
						} else if ((peek_char) == '\u00fb') {
							// centered alignment
							alignMode = 1;
							if (lineCharCount == 0) {
								lineStart = true;
							}
							readPosition++;

							continue;
						} else if ((peek_char) == '\u00fa') {
							// right alignment
							alignMode = 2;
							if (lineCharCount == 0) {
								lineStart = true;
							}
							readPosition++;

							continue;
						} else if ((peek_char) == '\u00f9') {
							// Pause, the duration is read from the next position
							pauseTicks = (short) textSource.charAt2(readPosition + 1);
							readPosition += 2;

							// no pause once confirmed
							if (confirmed) {
								pauseTicks = 0;
							}
							return;
						}
					}

					DataRecord get = font.font.getGlyph(peek_char);

					// Wrap when the character does not fit on the line
					if (((peek_char) != ' ')
							&& ((((((int) penX - get.direction) + get.kind) + font.font.spacingX) - get.frame) >= max_width)) {
						wrapPending = true;
						continue;
					} else {
						// Add the extra char offset if any
						penX -= get.direction;

					}

					int i = charCount;
					CharOffset cell = charCells[i];
					cell.character = peek_char;
					cell.offsetX = penX;
					cell.offsetY = penY;
					charCount++;
					lineCharCount++;

					// Advance char for width and spacing
					adv = get.kind;
					adv += font.font.spacingX;
					adv -= get.frame;
					penX += adv;

					// Once confirmed, the step limit no longer applies
					if (confirmed) {
						steps = 0;
					} else {
						steps++;
					}

					// Move pointer by one and continue loop
					readPosition++;
				}
			}
		}
	}

	// Draw the box, its text, the option pointer and the continue marker
	public void draw(Graphics g) {
		short x = posX;
		short y = posY;

		// Copy final dimensions
		short wid = boxWidth;
		short hi = boxHeight;

		WindowConfig skin = this.skin;

		// Draw the animation above the frame
		if (animation != null) {
			animation.draw(g, x + animLength, y - 1);
		}

		UiImage buffer = frameImage;

		// Top-left borders
		drawTiled(g, buffer, skin.windowValue1, skin.windowValue2, skin.windowValue3,
				skin.windowValue4, x, y, skin.windowValue3, skin.windowValue4);

		// Top-right borders
		drawTiled(g, buffer, skin.windowValue9, skin.windowValue10, skin.windowValue11,
				skin.windowValue12, x + wid - skin.windowValue11, y, skin.windowValue11,
				skin.windowValue12);

		// Bottom-left borders
		drawTiled(g, buffer, skin.windowValue25, skin.windowValue26, skin.windowValue27,
				skin.windowValue28, x, y + hi - skin.windowValue28, skin.windowValue27,
				skin.windowValue28);

		// Bottom-right borders
		drawTiled(g, buffer, skin.windowValue33, skin.windowValue34, skin.windowValue35,
				skin.windowValue36, x + wid - skin.windowValue35, y + hi - skin.windowValue36,
				skin.windowValue35, skin.windowValue36);

		// Top border
		drawTiled(g, buffer, skin.windowValue5, skin.windowValue6, skin.windowValue7,
				skin.windowValue8, x + skin.windowValue3, y, wid - skin.windowValue3
						- skin.windowValue11, skin.windowValue8);

		// Bottom border
		drawTiled(g, buffer, skin.windowValue29, skin.windowValue30, skin.windowValue31,
				skin.windowValue32, x + skin.windowValue27, y + hi - skin.windowValue32, wid
						- skin.windowValue27 - skin.windowValue35, skin.windowValue32);

		// Left border
		drawTiled(g, buffer, skin.windowValue13, skin.windowValue14, skin.windowValue15,
				skin.windowValue16, x, y + skin.windowValue4, skin.windowValue15, textHeight);

		// Right border
		drawTiled(g, buffer, skin.windowValue21, skin.windowValue22, skin.windowValue23,
				skin.windowValue24, x + wid - skin.windowValue23, y + skin.windowValue4,
				skin.windowValue23, textHeight);

		if ((readPosition != -1) && (null != textGraphics)) {
			// Draw contents of current character collection
			for (int v = 0; v < charCount; v++) {
				CharOffset sif = charCells[v];
				font.drawChar(textGraphics, sif.character, sif.offsetX,
						sif.offsetY, false);
			}

			// Laid-out characters are consumed only here, and update does nothing new until
			// charCount is back at 0, so every batch is drawn exactly once.
			charCount = 0;
			if ((readPosition >= textLength) && (charCount == 0)) {
				contentDrawn = true;
			}

		}

		// Draw each option string once the text is complete
		if (contentDrawn) {
			if (!optionsDrawn) {
				optionsDrawn = true;
				int z = contentTop;
				for (int i = 0; i < optionCount; i++) {
					// Options are indented 16 pixels, which leaves room for the pointer drawn 4
					// pixels left of that.
					font.drawText(textGraphics, optionBuffers[i], indentX + 16,
							z);
					z += font.font.lineHeight;
				}
			}
		}

		// Draw the text image
		if (textImage != null) {
			textImage.drawRegion(g, posX + skin.windowValue15, posY
					+ skin.windowValue8, textWidth, textHeight, 0, 0);
		}

		// Draw pointer for an option window
		if ((optionCount != 0) && (this.optionsDrawn) && (chosenIndex == -1)) {
			int line = font.font.lineHeight;
			int botX = posX + this.skin.windowValue15 + indentX
					+ 16 - 4;
			int botY = posY + this.skin.windowValue8 + contentTop
					+ (selectedIndex * line) + (int) (line / 3);
			game.backLayer.draw(g, botX,
					botY);
		}

		// Draw the continue marker
		if (isArrowVisible()) {
			game.paintLayers(
					g,
					posX + this.skin.windowValue15
							+ this.skin.windowValue23
							+ textWidth,
					posY + this.skin.windowValue8
							+ textHeight);
		}
	}

	// Handle a key action: 5 requests closing, 0 confirms
	public void handleKey(int action) {
		if (action == 5) {
			closeRequested = true;
		}

		if (optionCount != 0) {
			// Options can only be confirmed once drawn and while none is chosen
			if (((this.optionsDrawn) && (chosenIndex == -1))) {
				if (action == 0) {
					advanceRequested = true;
				}
			}

			return;
		}

		// Handle dialog box specific input
		if (action == 0) {
			confirmed = true;
			if (0 != pauseTicks) {
				pauseTicks = 0;
			}

			if (pageFull) {
				advanceRequested = true;
			} else {
				if (readPosition != -1) {
					// Finished drawing?
					if (readPosition >= textLength) {
						advanceRequested = true;
					}
				}
			}
		}
	}

	// Move the option selection: 1 up, 2 down
	public void moveSelection(int dir) {
		if (optionCount == 0) {
			return;
		}
		if (this.optionsDrawn) {
			if (chosenIndex == -1) {
				if (dir == 1) {
					if (selectedIndex > 0) {
						selectedIndex--;
					}
				} else {
					if (dir == 2) {
						if (selectedIndex < optionCount - 1) {
							selectedIndex++;
						}
					}
				}
			}
		}
	}

	// Append text to the buffer
	public void setText(String text) {
		// Load text to translate (NO RESET!)
		textSource.appendString(text);

		// Prepare to draw it
		reset();
	}

	// Append text by ID
	public void setTextId(int id) {
		// Load text to translate (NO RESET!)
		textSource.renderLine(id);

		// Prepare to draw it
		reset();
	}

	// Replace the text by the text with the given ID
	public void resetWithTextId(int id) {
		// Clear the old text
		textSource.clear();

		// Get localized text
		textSource.renderLine(id);

		// Prepare to draw it
		reset();
	}

	// Reset writer position and buffer
	public void reset() {
		// Begin at empty index
		readPosition = 0;

		// Set to end index
		textLength = textSource.getLength();

		// Clear the text image
		clearFrame();

		// Reset indentation
		indentX = 0;
		baseX = 0;

		// No drawing occured yet
		penX = 0;
		penY = 0;

		// Apply base offset
		wrapWidth = textWidth;

		wrapPending = false;

		// Starting as though after a space makes the first word's fit check run before it is
		// placed.
		spacePending = true;

		pageFull = false;

		// Reset ticks accumulated
		tickAccum = 0;

		pauseTicks = 0;

		// Wipe temporary buffer
		for (int i = 0; i < charCells.length; i++) {
			charCells[i].character = '\0';
			charCells[i].offsetX = 0;
			charCells[i].offsetY = 0;
		}

		// No pending characters
		charCount = 0;

		// Set to left-align
		alignMode = 0;

		lineStart = true;
		lineCharCount = 0;
		wordStarted = false;
		advanceRequested = false;
		closeRequested = false;
		confirmed = false;
	}

	// add an option to the list
	public void addOption(String text) {
		// optionBuffers holds 4 entries; a fifth call indexes past the array.
		TextBuffer buffer = optionBuffers[optionCount];
		buffer.clear();
		buffer.appendString(text);

		// Increment option count
		optionCount++;
	}

	// Resize the box to hold the text and options
	public void layout() {
		optionsDrawn = false;
		contentDrawn = false;

		// countLines supplies the height that the text takes at textWidth; the options are stacked
		// below it, starting at contentTop.
		textHeight = (short) font.countLines(textSource, textWidth);
		contentTop = textHeight;
		textHeight += font.font.lineHeight * optionCount;
		boxHeight = (short) (textHeight + skin.windowValue8 + skin.windowValue32);
		alignVertically();
		ensureBuffers();
	}

	// Helper funtion to change alignment
	public void alignVertically() {
		if (alignment == 2) {
			// Align to bottom of screen
			posY = (short) ((int) game.game.viewHeight - margin - boxHeight);
		} else if (alignment == 1) {
			// align to top of screen
			posY = margin;
		} else {
			// center vertically
			posY = (short) (game.game.viewHeight - boxHeight >> 1);
		}
	}

	// Helper function to allocate the text image
	public void ensureBuffers() {
		UiImage buffer = this.textImage;
		if (buffer != null) {
			// The image is kept when it is big enough; it is only made again when too small or
			// when it lost its Graphics.
			if ((buffer.getWidth() < textWidth)
					|| (buffer.getHeight() < textHeight)
					|| (textGraphics == null)) {
				// Remove the old buffer and draw surface
				if (textGraphics != null) {
					textGraphics = null;
				}
				this.textImage = null;
			}
		}

		// Create text buffer
		if (this.textImage == null) {
			this.textImage = new UiImage(textWidth, textHeight);
			if (this.textImage != null) {
				textGraphics = this.textImage.getGraphics();
			}
		}

		// Draw background to the image
		clearFrame();
	}

	// Fill the text image with the box background
	public void clearFrame() {
		if (null != textGraphics) {
			WindowConfig skin = this.skin;
			drawTiled(textGraphics, frameImage, skin.windowValue17, skin.windowValue18,
					skin.windowValue19, skin.windowValue20, 0, 0, textWidth, textHeight);
		}
	}

	// Read the character at an offset from the read position, setting its flag
	public char peekChar(int index) {
		int b = readPosition + index;

		// Past the end, the 0xFF character is returned with the flag set, so callers see it as a
		// tag.
		if (b >= textLength) {
			hasExtra = true;
			return '\u00ff';
		} else {
			hasExtra = textSource.getFlag(b);
			return textSource.charAt2(b);
		}
	}

	public boolean canDismiss() {
		return true;
	}

	public boolean isReady() {
		return true;
	}

	// Hand this dialog back to the sprite manager
	public void notifyGame() {
		game.removeSprite(this);
	}

	// True once the dialog was confirmed; stores the chosen option
	public boolean hasPendingSelection() {
		if (optionCount != 0) {
			if (this.optionsDrawn) {
				if (advanceRequested) {
					chosenIndex = selectedIndex;
					return true;
				}
			}

			return false;
		}

		if (readPosition >= textLength) {
			if (advanceRequested) {
				return true;
			}
		}

		return false;
	}

	public boolean isCloseRequested() {
		return closeRequested;
	}

	// True while options are shown and none is chosen
	public boolean isWaitingForChoice() {
		if (this.optionCount == 0) {
			return false;
		}

		// Options not drawn yet
		if (!optionsDrawn) {
			return true;
		}

		return chosenIndex == -1;
	}

	// The continue marker is shown when a page or the text is complete
	public boolean isArrowVisible() {
		if (isWaitingForChoice()) {
			return false;
		}

		if (suppressed) {
			return false;
		}

		// No text set up
		if (readPosition == -1) {
			return false;
		}

		return (pageFull) || (readPosition >= textLength);
	}

	// Return selected option
	public int getChosenIndex() {
		return chosenIndex;
	}

	// Draw an image region repeatedly to fill an area, clipping the last tiles
	public static void drawTiled(Graphics g, UiImage buffer, int sx, int sy, int tilew, int tileh, int dx, int dy,
			int wid, int hi) {
		// The last row and column are clipped to the remaining size, so areas that are not a
		// multiple of the tile size fill exactly.
		for (int y = dy; y < dy + hi; y += tileh) {
			int edgeTileHeight = Math.min(tileh, dy + hi - y);
			for (int x = dx; x < dx + wid; x += tilew) {
				int edgeTileWidth = Math.min(tilew, dx + wid - x);
				if ((edgeTileWidth > 0) && (edgeTileHeight > 0)) {
					buffer.drawRegion(g, x, y, edgeTileWidth, edgeTileHeight, sx, sy);
				}
			}
		}
	}
	
}
