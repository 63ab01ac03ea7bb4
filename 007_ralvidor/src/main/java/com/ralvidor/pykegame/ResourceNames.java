package com.ralvidor.pykegame;

/**
 * Resource file names: the nine sounds, the two window skins, the five font atlases (atlas i
 * belongs to font i) and the tile images by tile-set id.
 */
public class ResourceNames
{
    /**
     * Nine entries, so valid sound indexes are 0 to 8.
     */
    public static String names[] = { "/snd0.mid", "/snd1.mid", "/snd2.mid", "/snd3.mid", "/snd4.mid",
            "/snd5.mid", "/snd6.mid", "/snd7.mid", "/snd8.mid" };
    public static String menuImageNames[] = { "/win0.png", "/win1.png" };
    /**
     * Index i must stay the atlas of font i; reordering these swaps the fonts' images.
     */
    public static String menuIconNames[] = { "/font0.png", "/font1.png", "/font2.png", "/font3.png", "/font4.png" };
    /**
     * Indexed by tile-set id, so only ids 0 to 7 are valid.
     */
    public static String tileImages[] = { "/tiles0.png", "/tiles1.png", "/tiles2.png", "/tiles3.png",
            "/tiles4.png", "/tiles5.png", "/tiles6.png", "/tiles7.png" };
}
