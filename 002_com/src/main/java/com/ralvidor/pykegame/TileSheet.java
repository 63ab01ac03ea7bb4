/*
 * Loads one tile sheet by index: the image from Resources.imagePaths goes into game.spriteImages
 * at game.pendingSlot, then a "ts" data resource supplies the dimensions and grids. The grids are
 * cols × rows tile bytes, per-tile flags and a mapCols × mapRows map. release drops the three
 * arrays but leaves the image slot untouched.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Image;
import ui.scene.ImageLoader;

public final class TileSheet {
   public short cols;
   public short originX;
   public short originY;
   public short frameWidth;
   public short frameHeight;
   public short flags;
   public short mapRows;
   public short mapCols;
   public short rows;
   public byte[] tiles;
   public byte[] tileFlags;
   public byte[] map;

   public TileSheet(PykeGame game, short index) {
      load(this, game, index);
   }

   private static void load(TileSheet sheet, PykeGame game, short index) {
      Image[] spriteImages = game.spriteImages;
      int pendingSlot = game.pendingSlot;
      String path = Resources.imagePaths[index];
      Object unused = null;
      Image image;
      // The image is stored before the data is read, so it stays in place even when loadData
      // returns null.
      spriteImages[pendingSlot] = image = ImageLoader.loadImage(path);
      BinaryStream stream = null;
      if ((stream = game.loadData(index, "ts")) != null) {
         sheet.originX = (short)stream.readUnsignedShort();
         sheet.originY = (short)stream.readUnsignedShort();
         sheet.frameWidth = (short)stream.readUnsignedShort();
         sheet.frameHeight = (short)stream.readUnsignedShort();
         sheet.flags = stream.readShort();
         sheet.cols = (short)stream.readUnsignedShort();
         sheet.rows = (short)stream.readUnsignedShort();
         sheet.mapCols = (short)stream.readUnsignedShort();
         sheet.mapRows = (short)stream.readUnsignedShort();
         // For example, 8 columns by 4 rows give 32 bytes each for tiles and tileFlags.
         int count = sheet.cols * sheet.rows;
         sheet.tiles = new byte[count];
         stream.readBytes(sheet.tiles);
         sheet.tileFlags = new byte[count];
         int hasFlags;
         // Without stored flags each tile maps to its own index, cast to byte, so indices above
         // 127 wrap to negative values.
         if ((hasFlags = stream.readUnsignedByte() != 0 ? 1 : 0) != 0) {
            stream.readBytes(sheet.tileFlags);
         } else {
            for(int i2 = 0; i2 < count; ++i2) {
               sheet.tileFlags[i2] = (byte)i2;
            }
         }

         sheet.map = new byte[sheet.mapCols * sheet.mapRows];
         stream.readBytes(sheet.map);
         stream.close();
      }

   }

   public final void release() {
      this.tiles = null;
      this.tileFlags = null;
      this.map = null;
   }
}
