/*
 * Lays out and draws the top header image and the bottom soft-key labels, keeping all layout in
 * static fields. The constructor derives bar height and padding from RichTextField.lineHeight and
 * calls initHeader, which loads the header once and sets the MapCanvas bar heights. setTitles
 * shortens each label with fitText and recomputes positions from the MapCanvas screen size.
 * drawHeader and paintKeys then draw from those fields.
 */
package yandexmaps;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleBar {

    static String leftText, rightText;
    static boolean hasLeft, hasRight;
    static int leftX, rightX, barY, leftWidth, rightWidth, barHeight;
    static int padding;

    /**
     * Example: lineHeight 16 gives barHeight 19 and padding 32 / 10 = 3 after integer division;
     * RichTextField shares that padding.
     */
    TitleBar() {
        barHeight = RichTextField.lineHeight + 4 - 1;
        padding = 2 * RichTextField.lineHeight / 10;
        RichTextField.padding = padding;

        initHeader();
    }

    /**
     * Loads the header image only if it is absent; an IOException leaves the margin and both bar
     * heights unchanged.
     */
    public static void initHeader() {
        try {
            if (RichTextField.headerImage == null)
                RichTextField.headerImage = Image.createImage("/header.png");
            RichTextField.margin = RichTextField.headerImage.getHeight();

            MapCanvas.topBarHeight = (short) RichTextField.headerImage.getHeight();
            MapCanvas.bottomBarHeight = (short) (TitleBar.barHeight + 1);

            setTitles(null, null);
        } catch (IOException ex) {
        }
    }

    /**
     * A null argument keeps that side's current text and width, while an all-blank one becomes an
     * empty label. Positions are recomputed either way, with the right label's frame ending 4
     * pixels before the screen edge.
     */
    public static void setTitles(String left, String right) {
        if (left != null) {
            hasLeft = !left.trim().equals("");
            fitText(left.trim(), true);
        }

        if (right != null) {
            hasRight = !right.trim().equals("");
            fitText(right.trim(), false);
        }

        barHeight = RichTextField.lineHeight + 4 - 1;
        barY = MapCanvas.screenHeight - barHeight;

        leftX = 0;
        rightX = MapCanvas.screenWidth - rightWidth - 4;
    }

    // shortens the text to at most half the screen width, trimming trailing vowels
    private static void fitText(String text, boolean isLeft) {
        boolean truncated = false;

        int doublePadding = 2 * padding;
        int width = BitmapFont.stringWidth(text) + doublePadding;
        int limit = MapCanvas.screenWidth / 2;


        StringBuffer buffer = new StringBuffer(text);

        // Each pass drops one more character and measures the rest with a trailing '.' and the
        // padding. Example: with limit 120, a text 130 wide shrinks until text plus '.' plus
        // padding measures at most 120.
        while (width > limit) {
            buffer.deleteCharAt(buffer.length() - 1);

            text = buffer.toString();
            text = text + '.';
            width = BitmapFont.stringWidth(text) + doublePadding;

            truncated = true;
        }

        if (truncated) {
            int last = buffer.length() - 1;

            if (buffer.charAt(last) != ' ') {
                boolean addDot = true;

                // Strips trailing letters from a fixed set of Cyrillic vowels, and a final
                // single-letter word, recognised by a space before it; removing such a word
                // suppresses the '.'.
                while (buffer.charAt(last) == '\u0430' || buffer.charAt(last) == '\u0438' || buffer.charAt(last) == '\u0435'
                        || buffer.charAt(last) == '\u043e' || buffer.charAt(last) == '\u044f' || buffer.charAt(last) == '\u0443'
                        || buffer.charAt(last) == '\u044e' || buffer.charAt(last) == '\u044b' || buffer.charAt(last) == '\u044d'

                        || buffer.charAt(last - 1) == ' ') {
                    if (buffer.charAt(last - 1) == ' ')
                        addDot = false; // no '.' added after such a word
                    buffer.deleteCharAt(last);
                    last = buffer.length() - 1;
                }

                if (addDot)
                    text = buffer.toString() + '.';
                else
                    text = buffer.toString().trim();
            } else {
                // A cut that ends in spaces just loses them, with no '.' added.
                while (buffer.charAt(last) == ' ') {
                    buffer.deleteCharAt(last);
                    last = buffer.length() - 1;
                }

                text = buffer.toString();
            }

            // Remeasured because the final text may differ from the string the loop last measured.
            width = BitmapFont.stringWidth(text) + doublePadding;
        }

        if (isLeft) {
            leftText = text;
            leftWidth = width;
        } else {
            rightText = text;
            rightWidth = width;
        }
    }

    /**
     * Draws a black outline shifted one pixel left, a light inner border, a filled body and a
     * darker right edge, each painted over the one before.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x000000);
        g.drawRect(x - 1, y, width + 1, height);
        g.setColor(0xc7f59d);
        g.drawRect(x, y + 1, width - 1, height);
        g.setColor(0x009900);
        g.fillRect(x + 1, y + 2, width - 1, height - 1);
        g.setColor(0x005000);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height);
    }

    public static void drawHeader(Graphics g) {
        g.setColor(0xffffff);
        // The header is not drawn while screenState is 20.
        if (MapCanvas.screenState != 20) {
            g.fillRect(0, 0, MapCanvas.screenWidth, RichTextField.headerImage.getHeight());
            // Subtraction binds tighter than >>, so the image is centered: a 240-wide screen and a
            // 200-wide image give x = 40 >> 1 = 20.
            g.drawImage(RichTextField.headerImage, MapCanvas.screenWidth - RichTextField.headerImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * An empty label, as set for a blank title, draws nothing; each frame is 3 pixels wider than
     * the measured width, and the text starts 2 + padding inside it.
     */
    public final void paintKeys(Graphics g) {
        if (!leftText.equals("")) {
            drawFrame(g, leftX, barY, leftWidth + 4 - 1, barHeight);
            g.setColor(0xffffff);
            BitmapFont.drawString(g, leftText, leftX + 2 + padding, barY + 2, 0xffffff);
        }

        if (!rightText.equals("")) {
            drawFrame(g, rightX, barY, rightWidth + 4 - 1, barHeight);
            g.setColor(0xffffff);
            BitmapFont.drawString(g, rightText, rightX + 2 + padding, barY + 2, 0xffffff);
        }
    }

}
