/*
 * Draws text from one glyph sheet image, using per-character rectangles read from a binary
 * resource. loadFont must succeed first. It fills three contiguous character ranges, a set of
 * single-character glyphs, the shared glyph height and the space width, then loads the sheet
 * image. glyphFor maps a character to its glyph; stringWidth sums the glyph widths, and drawString
 * lays the glyphs out left to right. drawGlyph copies each glyph either straight from the sheet or
 * as a recoloured copy kept in ImageCache. All state is static, so the program holds one font at a
 * time.
 */
package yandexmaps;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Glyphs for characters lowFirst..lowLast inclusive, indexed by ch - lowFirst; the mid and
     * high arrays follow the same rule with their own bounds.
     */
    private static Glyph[] glyphsLow;
    private static int lowFirst;
    private static int lowLast;

    private static Glyph[] glyphsMid;
    private static int midFirst;
    private static int midLast;

    private static Glyph[] glyphsHigh;
    private static int highFirst;
    private static int highLast;

    /**
     * Single glyphs outside the three ranges, each tied in glyphFor to one fixed character code.
     */
    private static Glyph glyphG;
    private static Glyph glyphP;
    private static Glyph glyphS;
    private static Glyph glyphR;
    private static Glyph glyphU;
    private static Glyph glyphE;
    private static Glyph glyphN;
    private static Glyph glyphW;
    private static Glyph glyphA;
    private static Glyph glyphB;
    private static Glyph glyphI;
    private static Glyph glyphCopyright;

    private static Image fontImage;
    /**
     * Advance used for ' '; taken from the glyph for 'a', and left at 0 if that glyph is missing.
     */
    private static int spaceWidth;
    /**
     * Scratch buffer for recolouring, shared by every call, so a glyph's width times Glyph.height
     * must not exceed 4096 pixels.
     */
    private static int[] pixelBuffer = new int[64 * 64];

    public static boolean loadFont() {
        BitmapFont font = new BitmapFont();
        try {
            InputStream resourceAsStream;
            // The stream is read strictly in order: the glyph height, then for each range its
            // first and last codes followed by three ints (sheet x, sheet y, width) per character,
            // then twelve single glyphs, each preceded by a pair of ints.
            DataInputStream dis = new DataInputStream(resourceAsStream = font.getClass().getResourceAsStream("/font_data.dta"));
            Glyph.height = dis.readInt();
            lowFirst = dis.readInt();
            lowLast = dis.readInt();
            int lowCount;

            // The count is inclusive: a range of 32..126 holds 95 glyphs, read one after another.
            glyphsLow = new Glyph[lowCount = (lowLast - lowFirst + 1)];

            for (int i = 0; i < lowCount; ++i) {
                glyphsLow[i] = new Glyph();
                readGlyph(glyphsLow[i], dis);
            }

            midFirst = dis.readInt();
            midLast = dis.readInt();

            int midCount;

            glyphsMid = new Glyph[midCount = (midLast - midFirst + 1)];

            for (int i = 0; i < midCount; ++i) {
                glyphsMid[i] = new Glyph();
                readGlyph(glyphsMid[i], dis);
            }

            highFirst = dis.readInt();
            highLast = dis.readInt();

            int highCount;

            glyphsHigh = new Glyph[highCount = (highLast - highFirst + 1)];

            for (int i = 0; i < highCount; ++i) {
                glyphsHigh[i] = new Glyph();
                readGlyph(glyphsHigh[i], dis);
            }
            // This pair is read only to keep the stream aligned; glyphFor, not these values, ties
            // the following glyph to its character.
            dis.readInt();
            dis.readInt();

            glyphG = new Glyph();
            readGlyph(glyphG, dis);

            dis.readInt();
            dis.readInt();

            glyphP = new Glyph();
            readGlyph(glyphP, dis);

            dis.readInt();
            dis.readInt();

            glyphS = new Glyph();
            readGlyph(glyphS, dis);

            dis.readInt();
            dis.readInt();

            glyphR = new Glyph();
            readGlyph(glyphR, dis);

            dis.readInt();
            dis.readInt();

            glyphU = new Glyph();
            readGlyph(glyphU, dis);

            dis.readInt();
            dis.readInt();

            glyphE = new Glyph();
            readGlyph(glyphE, dis);

            dis.readInt();
            dis.readInt();

            glyphN = new Glyph();
            readGlyph(glyphN, dis);

            dis.readInt();
            dis.readInt();

            glyphW = new Glyph();
            readGlyph(glyphW, dis);

            dis.readInt();
            dis.readInt();

            glyphA = new Glyph();
            readGlyph(glyphA, dis);

            dis.readInt();
            dis.readInt();

            glyphB = new Glyph();
            readGlyph(glyphB, dis);

            dis.readInt();
            dis.readInt();

            glyphI = new Glyph();
            readGlyph(glyphI, dis);

            dis.readInt();
            dis.readInt();

            glyphCopyright = new Glyph();
            readGlyph(glyphCopyright, dis);
            // Closing and image loading happen only when every read succeeded; an IOException
            // skips them and loadFont returns false.
            resourceAsStream.close();

            fontImage = Image.createImage("/font_img.png");

            Glyph glyph;
            // The width of 'a' doubles as the space advance, so ' ' needs no glyph of its own.
            if ((glyph = glyphFor('a')) != null) spaceWidth = glyph.width;

            return true;

        } catch (IOException ex) {
            return false;
        }
    }

    private static void readGlyph(Glyph glyph, DataInputStream dis) throws IOException {
        glyph.sheetX = dis.readInt();
        glyph.sheetY = dis.readInt();
        glyph.width = dis.readInt();
    }

    /**
     * Ranges are tried in low, mid, high order, so a code lying in two ranges gets the earlier
     * one; the single glyphs come next. Null means the character is neither drawn nor measured.
     */
    private static Glyph glyphFor(char ch) {
        if (ch >= lowFirst && ch <= lowLast)
            return glyphsLow[(ch - lowFirst)];
        if (ch >= midFirst && ch <= midLast)
            return glyphsMid[(ch - midFirst)];
        if (ch >= highFirst && ch <= highLast)
            return glyphsHigh[(ch - highFirst)];

        if (ch == 71) return glyphG;
        if (ch == 80) return glyphP;
        if (ch == 83) return glyphS;
        if (ch == 82) return glyphR;
        if (ch == 85) return glyphU;
        if (ch == 69) return glyphE;
        if (ch == 78) return glyphN;
        if (ch == 87) return glyphW;
        if (ch == 65) return glyphA;
        if (ch == 66) return glyphB;
        if (ch == 73) return glyphI;

        if (ch == 169) return glyphCopyright;

        return null;
    }

    /**
     * Sums advances as if on one line: '\n' and unmapped characters add nothing, so multi-line
     * text gives the total of all lines, not the widest. Example: "a b" with widths 5 and 6 and
     * spaceWidth 5 gives 16.
     */
    public static int stringWidth(String text) {
        int width = 0;

        for (int i = 0; i != text.length(); ++i) {
            char ch;

            if ((ch = text.charAt(i)) == ' ') {
                width += spaceWidth;
                continue;
            }
            Glyph glyph;
            if ((glyph = glyphFor(ch)) != null) width += glyph.width;
        }
        return width;
    }

    public static int getFontHeight() {
        return Glyph.height;
    }

    /**
     * Null or empty text draws nothing. '\n' returns to the starting x and moves down one glyph
     * height: "ab\nc" at (10,20) with widths 5 and 6 draws c at (10, 20 + height).
     */
    public static void drawString(Graphics graphics, String text, int x, int y, int color) {
        if (text == null || text.equals("")) return;

        int cur_x = x, cur_y = y;

        Glyph glyph;
        for (int i = 0; i != text.length(); ++i) {
            char ch;

            if ((ch = text.charAt(i)) == ' ') {
                cur_x += spaceWidth;
                continue;
            } else if ('\n' == ch) {
                cur_x = x;
                cur_y += Glyph.height;
                continue;
            }
            if ((glyph = glyphFor(ch)) != null) {
                drawGlyph(graphics, glyph, cur_x, cur_y, color);
                cur_x += glyph.width;
            }
        }
    }

    /**
     * Colour 0 copies the glyph region straight from the sheet, so its pixels keep the sheet's own
     * colours.
     */
    private static void drawGlyph(Graphics graphics, Glyph glyph, int x, int y, int color) {
        Image image;
        if (color == 0) {
            graphics.setColor(color);
            graphics.drawRegion(fontImage, glyph.sheetX, glyph.sheetY, glyph.width, Glyph.height, 0, x, y, 0);
            return;
        }

        // Recoloured glyphs are cached by sheet position and colour, so each glyph and colour pair
        // is built once.
        if ((image = ImageCache.getImage(glyph.sheetX, glyph.sheetY, color)) != null) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int pxCount = glyph.width * Glyph.height;

            // Forces full alpha: 0x3366cc becomes 0xff3366cc.
            int opaqueColor = color | 0xff000000;

            // The scanlength equals the glyph width, so rows are packed from index 0 and pxCount
            // covers exactly the glyph.
            fontImage.getRGB(pixelBuffer, 0, glyph.width, glyph.sheetX, glyph.sheetY, glyph.width, Glyph.height);

            for (int idx = 0; idx < pxCount; ++idx) {
                // Any pixel with non-zero alpha, even a partly transparent one, becomes the fully
                // opaque colour; fully transparent pixels stay clear, keeping the glyph's shape.
                if ((pixelBuffer[idx] & 0xff000000) != 0) {
                    pixelBuffer[idx] = opaqueColor;
                }
            }
            ImageCache.putImage(glyph.sheetX, glyph.sheetY, color,
                    image = Image.createRGBImage(pixelBuffer, glyph.width, Glyph.height, true));
        }

        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }


}
