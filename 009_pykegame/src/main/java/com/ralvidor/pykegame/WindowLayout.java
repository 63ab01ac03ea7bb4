/*
 * Loads a window's layout from a resource fetched by id with the "win" kind. The resource is a
 * fixed run of 16-bit values for frame, line, tile, side, label, body, button, shadow, step, slot
 * and hint positions and sizes. Fields are read strictly in declaration order, so the record must
 * match that order exactly. If loading returns null, every field stays 0. The class only holds
 * these values; reading them is all it does.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public class WindowLayout {
    public short frameCount;
    public short frameWidth;
    public short frameHeight;
    public short frameX;
    public short frameY;
    public short lineCount;
    public short lineX;
    public short lineY;
    public short tileCount;
    public short tileX;
    public short tileY;
    public short sideX;
    public short sideY;
    public short labelX;
    public short labelY;
    public short bodyX;
    public short bodyY;
    public short bodyWidth;
    public short bodyHeight;
    public short spacing;
    public short footY;
    public short buttonX;
    public short buttonY;
    public short buttonWidth;
    public short buttonHeight;
    public short shadowX;
    public short shadowY;
    public short stepX;
    public short stepY;
    public short slotX;
    public short slotY;
    public short slotWidth;
    public short slotHeight;
    public short hintX;
    public short hintY;
    public short hintWidth;
    public short hintHeight;
    public short hintAlign;

    public WindowLayout(PykeGame pyke, short windowId) {
        BinaryStream data = pyke.loadData(windowId, "win");
        if (data != null) {
            // Values read unsigned and narrowed to short come back negative above 32767; for
            // example, 40000 reads back as -25536.
            frameCount = (short) data.readUnsignedShort();
            frameWidth = (short) data.readUnsignedShort();
            frameHeight = (short) data.readUnsignedShort();
            frameX = (short) data.readUnsignedShort();
            frameY = (short) data.readUnsignedShort();
            lineCount = (short) data.readUnsignedShort();
            lineX = (short) data.readUnsignedShort();
            lineY = (short) data.readUnsignedShort();
            tileCount = (short) data.readUnsignedShort();
            tileX = (short) data.readUnsignedShort();
            tileY = (short) data.readUnsignedShort();
            sideX = (short) data.readUnsignedShort();
            sideY = (short) data.readUnsignedShort();
            labelX = (short) data.readUnsignedShort();
            labelY = (short) data.readUnsignedShort();
            bodyX = (short) data.readUnsignedShort();
            bodyY = (short) data.readUnsignedShort();
            bodyWidth = (short) data.readUnsignedShort();
            bodyHeight = (short) data.readUnsignedShort();
            spacing = (short) data.readUnsignedShort();
            footY = (short) data.readUnsignedShort();
            buttonX = (short) data.readUnsignedShort();
            buttonY = (short) data.readUnsignedShort();
            buttonWidth = (short) data.readUnsignedShort();
            buttonHeight = (short) data.readUnsignedShort();
            shadowX = (short) data.readUnsignedShort();
            shadowY = (short) data.readUnsignedShort();
            stepX = (short) data.readUnsignedShort();
            stepY = (short) data.readUnsignedShort();
            slotX = (short) data.readUnsignedShort();
            slotY = (short) data.readUnsignedShort();
            slotWidth = (short) data.readUnsignedShort();
            slotHeight = (short) data.readUnsignedShort();
            hintX = (short) data.readUnsignedShort();
            hintY = (short) data.readUnsignedShort();
            hintWidth = (short) data.readUnsignedShort();
            // The last two values are read with readShort rather than the unsigned reads used
            // above.
            hintHeight = data.readShort();
            hintAlign = data.readShort();
            // Closed only after the final field is read.
            data.close();
        }
    }
}
