/*
 * Memoizes one Image per (sheetX, sheetY, color) key in a fixed ring of 40 reusable MapRenderer
 * slots. getImage scans every slot in turn, and putImage overwrites the oldest slot in round-robin
 * order.
 */
package yandexmaps;

import javax.microedition.lcdui.Image;

final class ImageCache {
    public static MapRenderer[] entries = new MapRenderer[40];
    public static int nextSlot = 0;

    static {
        for(int i = 0; i < entries.length; ++i) {
            entries[i] = new MapRenderer();
        }
    }

    public static Image getImage(int sheetX, int sheetY, int color) {
        for(int i = 0; i < entries.length; ++i) {
            if(
                entries[i].sheetX == sheetX &&
                entries[i].sheetY == sheetY &&
                entries[i].color == color) {
                return entries[i].image;
            }
        }
        return null;
    }
    
    public static void putImage(int sheetX, int sheetY, int color, Image image) {
        entries[nextSlot].sheetX = sheetX;
        entries[nextSlot].sheetY = sheetY;
        entries[nextSlot].color = color;
        entries[nextSlot].image = image;
        nextSlot++;
        // After slot 39, nextSlot wraps to 0, so the 41st put replaces the first entry.
        if(nextSlot == entries.length) {
            nextSlot = 0;
        }
    }
}
