/*
 * Packs a tile's image key, grid position and level into one long and unpacks it: level in bits 0
 * to 3, x in bits 4 to 17, y in bits 18 to 31, image key in bits 32 to 63.
 */
package com.prirevik.tile.producer;

public final class TileKey {

    private static long bitMask14Ones = 0x3FFF;
    private static long bitMask4Ones = 0xF;

    private static int TILE_X_SHIFT = 4;
    private static int TILE_Y_SHIFT = 18;
    private static int IMAGE_KEY_SHIFT = 32;

    private TileKey() {
    }

    public static long calculate(int imageKey, int tileX, int tileY, int tileLevel) {
        long longImageKey = imageKey;
        // For image 3, tile (2,1), level 1: 1 plus 2<<4 (32) plus 1<<18 (262144) plus 3<<32 gives
        // 12885164065.
        return (tileX << TILE_X_SHIFT) | (tileLevel) | (tileY << TILE_Y_SHIFT) | (longImageKey << IMAGE_KEY_SHIFT);
    }

    /**
     * The 14-bit masks mean x and y above 16383 do not come back unchanged.
     */
    public static int getX(long tileKey) {
        return (int)((tileKey >> TILE_X_SHIFT) & bitMask14Ones);
    }

    public static int getY(long tileKey) {
        return (int)((tileKey >> TILE_Y_SHIFT) & bitMask14Ones);
    }

    public static int getTileLevel(long tileKey) {
        return (int)(tileKey & bitMask4Ones);
    }

    public static int getImageKey(long tileKey) {
        return (int)(tileKey >> IMAGE_KEY_SHIFT);
    }
}
