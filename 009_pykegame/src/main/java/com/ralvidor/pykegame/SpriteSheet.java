/*
 * Builds a sprite sheet from an image and its "ts" data record. load first puts the image into the
 * game's spriteImages slot chosen by pendingSlot, and a drawn copy into workImages. It then fills
 * the sheet's header, pixel, palette and cell arrays from the stream. Callers must set
 * game.pendingSlot before constructing a sheet. release drops only the arrays, not the images.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.scene.ImageLoader;

public class SpriteSheet {
    public short format;
    public short w;
    public short h;
    public short cellCols;
    public short cellRows;
    public byte pixels[];
    public byte paletteMap[];
    public byte cellMap[];
    public short offsetX;
    public short offsetY;
    public short anchorX;
    public short anchorY;
    public boolean hasPaletteMap;
    
    public SpriteSheet(PykeGame game, short id) {
        load(this, game, id);
    }
    
    public static final void load(SpriteSheet sheet, PykeGame game, short id) {
        game.spriteImages[game.pendingSlot] = ImageLoader.loadImage(GameData.imagePaths[id]);
        game.workImages[game.pendingSlot] = null;
        Image source = game.spriteImages[game.pendingSlot];
        int width = source.getWidth();
        int height = source.getHeight();
        // Keep a mutable copy of the loaded image
        Image copy = Image.createImage(width, height);
        Graphics graphics = copy.getGraphics();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(source, 0, 0, 20);
        game.workImages[game.pendingSlot] = copy;
        BinaryStream stream;
        // When no "ts" record loads, all arrays stay null and all shorts stay 0.
        if ((stream = game.loadData(id, "ts")) != null) {
            // The stream holds nine shorts in this order, then w*h pixel bytes, a flag byte, an
            // optional w*h palette map, and cellCols*cellRows cell bytes.
            sheet.offsetX = (short)stream.readShort();
            sheet.offsetY = (short)stream.readShort();
            sheet.anchorX = (short)stream.readShort();
            sheet.anchorY = (short)stream.readShort();
            sheet.format = stream.readShort();
            sheet.w = (short)stream.readShort();
            sheet.h = (short)stream.readShort();
            sheet.cellCols = (short)stream.readShort();
            sheet.cellRows = (short)stream.readShort();
            int size;
            sheet.pixels = new byte[size = sheet.w * sheet.h];
            stream.readBytes(sheet.pixels);
            sheet.paletteMap = new byte[size];
            sheet.hasPaletteMap = stream.readUnsignedByte() != 0;
            if (sheet.hasPaletteMap) {
                stream.readBytes(sheet.paletteMap);
            } else {
                for(int i = 0; i < size; ++i) {
                    // Without a stored map the identity is used. The byte cast repeats the values
                    // every 256 entries.
                    sheet.paletteMap[i] = (byte)i;
                }
            }
            
            sheet.cellMap = new byte[sheet.cellCols * sheet.cellRows];
            stream.readBytes(sheet.cellMap);
            stream.close();
        }
        
    }
    
    public final void release() {
        this.pixels = null;
        this.paletteMap = null;
        this.cellMap = null;
    }
}
