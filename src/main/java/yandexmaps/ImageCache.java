package yandexmaps;

import javax.microedition.lcdui.Image;

/**
 * Ring of 40 image slots keyed by three ints. putImage overwrites the slots in turn, oldest first.
 */
final class ImageCache {
    public static MapRenderer[] entries = new MapRenderer[40];
    public static int nextSlot = 0;

    static {
        for(int i = 0; i < entries.length; ++i) {
            entries[i] = new MapRenderer();
        }
    }

    /**
     * Returns the lowest-index match. Putting the same key twice leaves two slots, and either copy
     * may be returned.
     */
    public static Image getImage(int tileId, int row, int col) {
        for(int i = 0; i < 40; ++i) {
            if(
                entries[i].keyA == tileId &&
                entries[i].keyB == row &&
                entries[i].keyC == col) {
                return entries[i].image;
            }
        }
        return null;
    }
    
    public static void putImage(int tileId, int row, int col, Image image) {
        entries[nextSlot].keyA = tileId;
        entries[nextSlot].keyB = row;
        entries[nextSlot].keyC = col;
        entries[nextSlot].image = image;
        nextSlot++;
        if(nextSlot == 40) {
            nextSlot = 0;
        }
    }
}
