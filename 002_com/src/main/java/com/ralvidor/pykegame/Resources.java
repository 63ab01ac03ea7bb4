/*
 * Holds resource path strings and two six-entry short tables and a six-entry byte table as public
 * static constants that other classes read by index.
 */
package com.ralvidor.pykegame;

public final class Resources
{
    /** font images */
    public static final String[] fontPaths =
    {
        "/font1.png"
    };

    /** empty strings */
    public static final String[] blankPaths =
    {
        ""
    };

    /** music */
    public static final String[] musicPaths =
    {
        "/theme.mid"
    };

    /** images */
    public static final String[] imagePaths =
    {
        "/aria.png"
    };

    /** index */
    public static final short[] indexTable = new short[]
    {
        -1, 1, 2, 3, 4, 5
    };

    /** table of -1 entries */
    public static final short[] unsetShortTable = new short[]
    {
        -1, -1, -1, -1, -1, -1
    };

    /** flag table */
    public static final byte[] flagTable;

    static
    {
        byte[] data = new byte[1];

        data[0] = (byte) 0x00;

        data = new byte[1];

        data[0] = (byte) 0x3F;

        // flagTable gets its final contents here; its entry 0 is -1, like the first entries of
        // both short tables.
        flagTable = new byte[]
        {
            -1, 0x00, 0x00, 0x00, 0x00, 0x00
        };
    }
}
