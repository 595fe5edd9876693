package yandexmaps;

import javax.microedition.lcdui.Image;

/**
 * One ImageCache slot: a recoloured glyph image and the three ints it is keyed by (sheet x,
 * sheet y and colour).
 */
final class MapRenderer {
    int sheetX;
    int sheetY;
    int color;
    Image image;
}
