package yandexmaps;

/**
 * One cell of the font sheet: its top-left corner on the sheet and its width. All cells share
 * the height read first from /font_data.dta.
 */
final class Glyph {
    static int height;

    int sheetX;
    int sheetY;
    int width;
}
