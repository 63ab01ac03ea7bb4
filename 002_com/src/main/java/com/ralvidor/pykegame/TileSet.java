/*
 * Reads one tile set's four unsigned-short header fields and its pixel bytes from the "tb" data
 * resource with the given id. The id is kept so ResourcePool.release can find its slot.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class TileSet
{
    public short id;
    
    public short cellWidth;
    
    public short cellHeight;
    
    public short cellCount;
    
    public short rowCount;
    
    public byte[] pixelData;
    
    public TileSet(PykeGame game, short id)
    {
        this.id = id;
        BinaryStream stream;
        // If no stream is returned, the sizes stay 0 and pixelData stays null.
        if((stream = game.loadData(id, "tb")) != null)
        {
            cellWidth = (short)stream.readUnsignedShort();
            cellHeight = (short)stream.readUnsignedShort();
            cellCount = (short)stream.readUnsignedShort();
            rowCount = (short)stream.readUnsignedShort();
            // With 2 rows, cells 8 high and 10 cells, this allocates 2*8*10 = 160 bytes.
            pixelData = new byte[rowCount * cellHeight * cellCount];
            stream.readBytes(pixelData);
            stream.close();
        }
    }
    
    /**
     * Releases the tileset's pixel data to free memory.
     */
    public final void dispose()
    {
        pixelData = null;
    }
}
