/*
 * Lays out and paints a bordered text box over the map canvas: display lines with selectable link
 * groups, an optional title row, a scrollbar and multi-tap text input fields. show resets state
 * through resetState, turns the caller's strings into display lines with parseLinks (link markup)
 * or wrapText (plain entries), which also fill the per-line action, span, icon and color arrays,
 * then derives the box size, position and each line's coordinates. Key handling moves the
 * highlight through moveSelection, stepSelection and selectLine, and edits field text through
 * editInput, insertChar, backspace and moveCursor, which keep inputValues, cursorPos and the
 * viewStart/viewEnd window in step. paint draws from this state, so show must run first; much of
 * the behavior also depends on shared static state in MapCanvas, TitleBar and BitmapFont.
 */
package yandexmaps;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable text box with selectable link lines and optional multi-tap text input fields.
public final class RichTextField
{
    /**
     * paint returns at once while this is false; resetState clears it and show sets it only after
     * the whole layout is computed, so the early error returns in show leave the box hidden.
     */
    public boolean visible;
    /**
     * Extra top offset that show applies for every style except 0 and 8.
     */
    public static int margin;
    static Image headerImage;
    /**
     * Read by show and paint: 3 and 4 add a progress bar above the frame, 8 makes scrolling move
     * by whole input fields, and the others choose the background color.
     */
    public int style;
    /**
     * Width available for text, set by parseLinks and wrapText before wrapping; the scrollbar's
     * width is always subtracted, even when the box ends up not scrolling.
     */
    public int textWidth;
    /**
     * Tested as sets in show: 1, 4, 5 and 7 get an inset; 2, 4, 6 and 7 shrink the box to the
     * widest line and center it horizontally; 3, 5, 6 and 7 center it vertically by row count.
     */
    private int layoutMode;
    /**
     * Horizontal margin, one thirty-second of the screen width for layout modes 1, 4, 5 and 7 and
     * zero otherwise; on a 240-pixel screen it is 240 >> 5 = 7.
     */
    private int inset;
    /**
     * Box bounds in screen pixels; show recomputes all four and paint draws the frame and
     * background from them.
     */
    public int width;
    private int height;
    private int left;
    private int top;
    /**
     * Display rows produced by the parser; box row r shows lines[r + scrollOffset]. A single space
     * in lines[0] makes paint draw the input header instead of a title.
     */
    String[] lines;
    /**
     * Text color per line: 16777215 (white) marks every line of the highlighted group and 0 the
     * rest, so selection changes only rewrite these entries.
     */
    public int[] lineColors;
    /**
     * Rows that fit in the box, capped at lines.length; scrollable is true exactly when some lines
     * do not fit.
     */
    private int visibleLines;
    /**
     * One less than the rows that fit, reduced further by firstSelectable when that is not
     * negative; scrollBy uses it to size and place the scrollbar thumb.
     */
    private int lastVisible;
    /**
     * True when not all lines fit; it turns on the scrollbar, its width allowance and the
     * scrolling paths of moveSelection and scrollBy.
     */
    public boolean scrollable;
    /**
     * Index of the first line shown. In style 8 it moves two lines per input field and is capped
     * at twice maxScroll; otherwise it lies between 0 and lines.length - visibleLines.
     */
    public int scrollOffset;
    /**
     * Frame thickness in pixels, used in every size and offset computation; drawFrame draws two
     * rectangles one pixel apart to match it.
     */
    private int border = 1;
    /**
     * Screen x and y of each line's text, filled by show; paint indexes lineY by on-screen row but
     * lineX by line index.
     */
    private int[] lineX;
    private int[] lineY;
    /**
     * Shared by all instances; every constructor call rewrites it with the font height.
     */
    static int lineHeight;
    /**
     * Static inner padding, counted once per side in the text width, the line x positions and the
     * shrink-to-fit width.
     */
    static int padding;
    private boolean hasTitle;
    /**
     * Also the minimum thumb height and the height of the progress bar drawn by drawFrame.
     */
    static int scrollbarWidth = 4;
    /**
     * Scrollbar geometry computed by scrollBy and drawn by paint: track origin and height, thumb
     * height and the thumb's offset from the track top.
     */
    private int trackHeight;
    private int thumbHeight;
    /**
     * Gap between the track edge and the thumb; it stays 0, so every formula that doubles it adds
     * nothing.
     */
    private int thumbInset = 0;
    private int scrollX;
    private int scrollY;
    private int thumbOffset;
    /**
     * Action id per line, parsed from link markup or the entry number: -1 marks plain text, -1001
     * lines get their own color and are never selected, -100 follows an <input> tag, and -101 and
     * -102 mark the two labeled fields wrapText adds in modes 1 and 2.
     */
    private int[] lineActions;
    /**
     * Count of consecutive lines sharing one action, stored on every line of the group; the
     * highlight, selection steps and scrolling all move by whole spans.
     */
    private int[] lineSpans;
    /**
     * First line of the highlighted group, or -1 when nothing is selected.
     */
    public int selected;
    public int selectedItem;
    /**
     * Key code read by editInput, where 11, 12 and 13 delete and move the cursor and any other
     * value is a row of charTables, and by processKey, which matches it against line icon ids.
     */
    public int lastKey;
    /**
     * Index of the first line whose action is selectable, or -1; set by the parsers.
     */
    public int firstSelectable;
    /**
     * Follows selected after parsing and steps by one on each move in stepSelection.
     */
    public int current;
    /**
     * Icon id per line: an index into keyImages, 1000 for the triangle image, or -1 for none. Only
     * the first row of a link carries the id.
     */
    private int[] lineIcons;
    /**
     * Vertical offset that centers a key image in a text row.
     */
    private int iconYOffset;
    /**
     * Horizontal room a key icon takes: the image width plus one space.
     */
    public int iconWidth;
    /**
     * True while the selected line is an input field; key presses then edit text instead of
     * choosing links.
     */
    public boolean inputMode;
    /**
     * Line index of each input field. resetState leaves the marker {-1}, parseLinks replaces it
     * with the lines of its <input> tags, and wrapText leaves it as it is.
     */
    private int[] inputLines;
    /**
     * Row of charTables in use: 0 and 1 are the two letter tables and 2 the digits; editInput
     * cycles it 0, 1, 2, 0.
     */
    public int keyboardMode;
    /**
     * Set when a key press starts a new multi-tap sequence; commitPendingEdit then inserts the
     * pending character after a second without key presses.
     */
    private boolean pendingEdit;
    /**
     * Pixel width of the label drawn before a field's text; wrapText sets it for its two field
     * kinds and parseLinks clears it.
     */
    private int labelWidth;
    private int inputLine;
    /**
     * Width of a field's text area, set near the end of show; viewStart and viewEnd keep each
     * shown slice within it.
     */
    private int contentWidth;
    /**
     * In scrolling style 8 boxes, the number of input fields from the first one below the visible
     * rows to the last; scrollOffset is capped at twice it and paint draws that many fewer fields.
     */
    private int maxScroll;
    /**
     * Multi-tap state: charRow is the pressed key's row in the active char table and charIndex the
     * pending character's position in it, both -1 when nothing is pending.
     */
    private int charIndex;
    private int charRow;
    /**
     * Per input field, the half-open character range [viewStart, viewEnd) of inputValues that
     * paint shows; it slides so the slice fits contentWidth and holds the cursor.
     */
    private int[] viewStart;
    private int[] viewEnd;
    /**
     * Read position in the current char array, shared by parseLinks, wrapText and matchTag, which
     * advances it when a tag matches.
     */
    private int parsePos;
    private int lineStart;
    /**
     * Index into inputValues of the field being edited, or -1 when there are no fields.
     */
    public int activeInput;
    /**
     * Time in milliseconds of the last edit key press; commitPendingEdit measures its one-second
     * delay from here.
     */
    public long lastTouch;
    /**
     * Per field insertion index into inputValues, from 0 to the value's length.
     */
    public int[] cursorPos;
    public String streetName;
    /**
     * When true, paint swaps the sides of the keyboard label and the pending key characters in the
     * input header.
     */
    public static boolean mirrored = false;
    /**
     * Text typed into each field; resetState modes other than 0 keep it, so a rebuilt box keeps
     * its values.
     */
    public String[] inputValues;
    /**
     * Each name is loaded as /name.png into keyImages at the same index; link image ids 1 to 9
     * pick the digit images and paint uses entries 10 and 11 in the input header.
     */
    private static final String[] keyImageNames =
            {
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "star", "pound"
            };
    public static Image[] keyImages;
    /**
     * Keyboard mode label drawn in the input header, indexed by keyboardMode.
     */
    private static final String[] keyboardLabels =
            {
                    "rus", "eng", "123"
            };
    // Multi-tap characters per key for each keyboard mode; the last entry belongs to the extra key.
    public static String[][] charTables =
            {
                    {
                            " 0", ".,-1", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9", " "
                    },
                    {
                            " 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " "
                    },
                    {
                            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", " "
                    }
            };
    /**
     * Image drawn for lines whose icon id is 1000; loaded once by the first constructor call.
     */
    private static Image triangleImage;

    /**
     * Sets an empty one-line layout and loads the shared images on first use. A key image that
     * fails to load leaves a null entry, but keyImages[1] is dereferenced here, since its size
     * fixes the icon offset and width.
     */
    RichTextField() {
        this.visible = false;
        this.layoutMode = 0;
        this.lineHeight = BitmapFont.getFontHeight();
        this.width = MapCanvas.screenWidth;
        // Until show runs, the box fills the screen minus one text row.
        this.height = MapCanvas.screenHeight - this.lineHeight;
        this.left = 0;
        this.top = 0;
        this.maxScroll = 0;
        (this.lines = new String[1])[0] = "";
        (this.lineColors = new int[1])[0] = 0;
        this.lineX = new int[1];
        this.lineY = new int[1];
        this.lineActions = new int[1];
        this.lineSpans = new int[1];
        this.lineIcons = new int[1];
        this.visibleLines = 0;
        this.lastVisible = 0;
        this.scrollable = false;
        this.scrollOffset = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.selected = -1;
        this.lastKey = -1;
        this.firstSelectable = -1;
        this.current = -1;
        // The static arrays are loaded only by the first instance; later constructors reuse them.
        if (RichTextField.keyImages == null) {
            RichTextField.keyImages = new Image[RichTextField.keyImageNames.length];
            for (int i = 0, length = RichTextField.keyImages.length; i < length; ++i) {
                try {
                    RichTextField.keyImages[i] = Image.createImage(new StringBuffer().append("/").append(RichTextField.keyImageNames[i]).append(".png").toString());
                }
                catch (IOException ex) {}
            }
        }
        // Centers a key image in a row: with lineHeight 14 and an image 10 high, (14 - 10 + 1 >>
        // 1) + 1 = 3.
        this.iconYOffset = (this.lineHeight - RichTextField.keyImages[1].getHeight() + 1 >> 1) + 1;
        this.iconWidth = RichTextField.keyImages[1].getWidth() + BitmapFont.stringWidth(" ");
        this.inputLine = -1;
        (this.inputLines = new int[1])[0] = -1;
        this.keyboardMode = 0;
        this.charIndex = -1;
        this.charRow = -1;
        this.inputMode = false;
        this.inputValues = new String[0];
        this.activeInput = -1;
        this.contentWidth = 0;
        this.viewStart = new int[0];
        this.viewEnd = new int[0];
        this.cursorPos = new int[0];
        // A failed load is ignored and leaves triangleImage null.
        try {
            if (RichTextField.triangleImage == null) {
                RichTextField.triangleImage = Image.createImage("/triangle.png");
            }
        }
        catch (IOException ex) {}
    }

    /**
     * Clears layout and selection before a rebuild; mode decides what survives. 0 drops field
     * values, cursors and views; 1 resets the keyboard and keeps values, cursors and views; 2
     * keeps values and keyboard mode but drops cursors and views; 3 keeps scroll, selection,
     * inputLine and all field data and resets the keyboard. Any other value resets scroll and
     * selection and keeps keyboard mode and field data.
     */
    public final void resetState(final int mode) {
        this.visible = false;
        this.labelWidth = 0;
        this.lastKey = -1;
        this.firstSelectable = -1;
        this.current = -1;
        // Only mode 3 keeps scrollOffset, selected and inputLine, so a rebuild can stay on the
        // same line.
        if (mode == 3) {
            this.keyboardMode = 0;
        }
        else {
            this.scrollOffset = 0;
            this.selected = -1;
            this.inputLine = -1;
        }
        (this.inputLines = new int[1])[0] = -1;
        this.charIndex = -1;
        this.charRow = -1;
        this.inputMode = false;
        if (mode == 0) {
            this.keyboardMode = 0;
            this.inputValues = new String[0];
            this.activeInput = -1;
            this.cursorPos = new int[0];
            this.viewStart = new int[0];
            this.viewEnd = new int[0];
        }
        else if (mode == 1) {
            this.keyboardMode = 0;
        }
        else if (mode == 2) {
            this.cursorPos = new int[0];
            this.viewEnd = new int[0];
            this.viewStart = new int[0];
        }
        // Every mode ends with one empty line, no pending edit and no scrolling.
        this.lastTouch = 0L;
        this.pendingEdit = false;
        this.maxScroll = 0;
        (this.lines = new String[1])[0] = "";
        (this.lineColors = new int[1])[0] = 0;
        this.lineX = new int[1];
        this.lineY = new int[1];
        this.lineActions = new int[1];
        this.lineSpans = new int[1];
        this.lineIcons = new int[1];
        this.visibleLines = 0;
        this.lastVisible = 0;
        this.scrollable = false;
    }

    /**
     * Rebuilds the whole layout. When a title is given, text[0] is overwritten in the caller's
     * array with the title and a newline in front. visible becomes true only at the end.
     */
    public final void show(final String title, final String[] text, final boolean centered, final int style, final int layoutMode, final int position, final int resetMode, final int parseMode, final int initialSelection) {
        // Every call rebuilds the layout: resetMode goes to resetState, and parseMode picks the
        // parser, 0, 3 and 4 using parseLinks and any other value wrapText with parseMode as its
        // field kind.
        this.layoutMode = layoutMode;
        this.style = style;
        this.resetState(resetMode);
        if (!title.equals("")) {
            this.hasTitle = true;
            if (text.length != 0) {
                text[0] = new StringBuffer().append(title).append('\n').append(text[0]).toString();
            }
        }
        else {
            this.hasTitle = false;
        }
        // bottom is the last pixel row above the bottom title bar; every vertical placement below
        // stays above it.
        final int bottom = MapCanvas.screenHeight - TitleBar.barHeight - 1;
        int topMargin = 0;
        if (style != 0 && style != 8) {
            topMargin = RichTextField.margin;
        }
        this.width = MapCanvas.screenWidth;
        this.height = bottom - topMargin;
        int lineTop = this.border;
        this.inset = 0;
        this.left = 0;
        // Styles 3 and 4 reserve room above the frame for the progress bar that drawFrame paints
        // there.
        if (style == 3 || style == 4) {
            this.top = topMargin + (RichTextField.scrollbarWidth + 2);
        }
        else {
            this.top = topMargin;
        }
        if (this.layoutMode == 5 || this.layoutMode == 4 || this.layoutMode == 7 || this.layoutMode == 1) {
            this.inset = MapCanvas.screenWidth >> 5;
            this.width -= 2 * this.inset;
        }
        // This test holds for every layoutMode, since any mode other than 5 or 7 meets its last
        // part, so the height always loses twice the inset, which is 0 outside modes 1, 4, 5 and
        // 7.
        if (this.layoutMode == 1 || this.layoutMode == 4 || this.layoutMode == 5 || ((this.layoutMode == 7) | (this.layoutMode != 5 && this.layoutMode != 7))) {
            this.height -= 2 * this.inset;
        }
        // Parsing comes before row counting, since the number of lines and fields decides
        // scrolling and height.
        try {
            if (parseMode == 0 || parseMode == 3 || parseMode == 4) {
                this.lines = this.parseLinks(text, parseMode);
            }
            else {
                this.lines = this.wrapText(text, parseMode);
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // On running out of memory the canvas switches to screen 60, on any other exception to
            // screen 59, and the box stays hidden.
            MapCanvas.instance.setScreen(60);
            return;
        }
        catch (Exception ex) {
            MapCanvas.instance.setScreen(59);
            return;
        }
        if (this.inputLine != -1) {
            // Reserves 9 pixels for the input field box before rows are counted. A scrollable box
            // and layout modes 3, 5, 6 and 7 get them back below.
            this.height -= 9;
        }
        // A requested selection replaces the parser's choice: every line up to the chosen one is
        // set to color 0, then the chosen group is whitened.
        if (initialSelection != -1) {
            this.selected = initialSelection;
            for (int length = this.lines.length, i = 0; i < length; ++i) {
                this.lineColors[i] = 0;
                if (i == this.selected) {
                    for (int j = this.selected; j < this.selected + this.lineSpans[this.selected]; ++j) {
                        this.lineColors[j] = 16777215;
                    }
                    break;
                }
            }
            // Scrolls with force by MapCanvas.cursorRow rows, and current follows the new
            // selection.
            this.scrollBy(MapCanvas.cursorRow, true);
            this.current = this.selected;
        }
        // Centered inset layouts count rows in the height left below half the free space. Example:
        // bottom 300, height 280, top 0, inset 7, lineTop 1, lineHeight 14: shift 10, rows (280 -
        // 10 + 0 + 7 - 1) / 14 = 19.
        if (position == 0 && (this.layoutMode == 1 || this.layoutMode == 4 || this.layoutMode == 5 || this.layoutMode == 7)) {
            int usedTop = topMargin;
            final int centerShift;
            if ((centerShift = bottom - this.height - topMargin >> 1) > 0) {
                usedTop += centerShift;
            }
            this.visibleLines = (this.height - usedTop + this.top + this.inset - lineTop) / RichTextField.lineHeight;
        }
        else {
            // Other placements fit as many whole rows as the height allows, for example 280 / 14 =
            // 20.
            this.visibleLines = this.height / RichTextField.lineHeight;
        }
        // lastVisible is taken before visibleLines is capped by the line count, so it reflects the
        // box capacity.
        this.lastVisible = this.visibleLines - 1;
        if (this.firstSelectable >= 0) {
            this.lastVisible -= this.firstSelectable;
        }
        if (this.lines.length < this.visibleLines) {
            this.visibleLines = this.lines.length;
        }
        this.scrollable = (this.visibleLines < this.lines.length);
        this.lineX = new int[this.lines.length];
        this.lineY = new int[this.lines.length];
        // A scrolling box shrinks to exactly the visible rows plus the frame.
        if (this.scrollable) {
            this.height = this.visibleLines * RichTextField.lineHeight + 2 * this.border;
            if (this.style == 8) {
                this.height += RichTextField.lineHeight;
                for (int k = 0; k < this.inputLines.length; ++k) {
                    if ((this.inputLines[k] + 1) * RichTextField.lineHeight > 1 + this.visibleLines * RichTextField.lineHeight) {
                        this.maxScroll = this.inputLines.length - k;
                        break;
                    }
                }
            }
            // The 9 pixels reserved for a field before counting rows are added back to the shrunk
            // height.
            if (this.inputLine != -1) {
                this.height += 9;
            }
        }
        // Room the scrollbar needs beside the text; a scrolling box widens by it, less the inset,
        // only when that still fits the screen.
        final int scrollbarSpace = RichTextField.scrollbarWidth + (this.thumbInset << 1) + 1 + this.inset;
        if (this.scrollable && this.width + scrollbarSpace <= MapCanvas.screenWidth) {
            this.width += scrollbarSpace - this.inset;
        }
        // Vertical centering: height is reset to the rows shown plus field and style 8 extras, and
        // half the leftover space below the top margin moves both the box and the first line down,
        // e.g. 300 - 0 - 100 >> 1 = 100.
        if (this.layoutMode == 3 || this.layoutMode == 5 || this.layoutMode == 7 || this.layoutMode == 6) {
            this.height = this.visibleLines * RichTextField.lineHeight + 2 * this.border;
            if (this.inputLine != -1) {
                this.height += 9;
            }
            if (this.style == 8) {
                if (!this.scrollable) {
                    this.height += RichTextField.lineHeight;
                }
                else {
                    this.height += 3;
                }
            }
            final int freeSpace;
            if ((freeSpace = bottom - topMargin - this.height >> 1) > 0) {
                lineTop += freeSpace;
                this.top += freeSpace;
            }
        }
        if (this.layoutMode == 2 || this.layoutMode == 4 || this.layoutMode == 7 || this.layoutMode == 6) {
            // Shrink the box to the widest line.
            int maxWidth = 0;
            boolean hasIcon = false;
            // hasIcon is set only when the line that sets a new widest width carries an icon, so
            // only then is icon room added.
            for (int length = this.lines.length, l = 0; l < length; ++l) {
                final int lineWidth;
                if ((lineWidth = BitmapFont.stringWidth(this.lines[l])) > maxWidth) {
                    maxWidth = lineWidth;
                    if (this.lineIcons[l] != -1) {
                        hasIcon = true;
                    }
                }
            }
            if (hasIcon) {
                maxWidth += this.iconWidth;
            }
            this.width = maxWidth + 2 * this.border + 2 * RichTextField.padding + 1;
            if (this.scrollable) {
                this.width += RichTextField.scrollbarWidth + 2 * this.thumbInset + 1;
            }
            this.left = MapCanvas.screenWidth - this.width >> 1;
        }
        else {
            // Full-width layouts add icon room only when some line that has an icon is already
            // wider than the box.
            boolean needsIconSpace = false;
            for (int length = this.lines.length, l = 0; l < length; ++l) {
                if (BitmapFont.stringWidth(this.lines[l]) > this.width && this.lineIcons[l] != -1) {
                    needsIconSpace = true;
                    break;
                }
            }
            if (needsIconSpace) {
                this.width += this.iconWidth;
            }
        }
        // position pins the box: 1, 2 and 8 to the top, 2, 3 and 4 to the right, 4, 5 and 6 to the
        // bottom, 6, 7 and 8 to the left, and 0 centers it both ways.
        if (position == 1 || position == 2 || position == 8) {
            if (style == 3 || style == 4) {
                this.top = topMargin + (RichTextField.scrollbarWidth + 2);
            }
            else {
                this.top = topMargin;
            }
            lineTop = this.border;
        }
        if (position == 3 || position == 2 || position == 4) {
            this.left = MapCanvas.screenWidth - this.width;
        }
        // Bottom placement moves the first text line to the box top, so the line loop below skips
        // topMargin for these positions.
        if (position == 5 || position == 4 || position == 6) {
            this.top = bottom - this.height;
            if (this.layoutMode == 5 || this.layoutMode == 7) {
                this.top -= 2 * this.inset;
            }
            lineTop = this.top + this.border - 1;
        }
        if (position == 7 || position == 6 || position == 8) {
            this.left = 0;
        }
        // Inset layouts move down by the inset; only modes 1 and 5 also move right, since modes 4
        // and 7 were centered horizontally above.
        if (this.layoutMode == 1 || this.layoutMode == 4 || this.layoutMode == 5 || this.layoutMode == 7) {
            this.top += this.inset;
            lineTop += this.inset;
        }
        if (this.layoutMode == 1 || this.layoutMode == 5) {
            this.left += this.inset;
        }
        // Centering keeps the distance between the box top and the first line: titleOffset is
        // measured before the top moves and reapplied after.
        if (position == 0) {
            final int titleOffset = this.top - lineTop;
            this.top = topMargin;
            final int centerShift;
            if ((centerShift = bottom - this.height - topMargin >> 1) > 0) {
                this.top += centerShift;
            }
            lineTop = this.top - titleOffset;
            this.left = MapCanvas.screenWidth - this.width >> 1;
        }
        // Each line starts inside the frame and padding, and lines go one lineHeight apart from
        // lineTop.
        for (int length = this.lines.length, i = 0; i < length; ++i) {
            this.lineX[i] = this.left + this.border + RichTextField.padding + 1;
            // Centered text skips the title line, which gets its own step below. Example: width
            // 200, padding 2, border 1, text 100 wide: (200 - 4 - 2 - 100) >> 1 = 47 pixels
            // further right, then 5 less when scrolling.
            if (centered && (i != 0 || title.equals(""))) {
                this.lineX[i] += this.width - 2 * RichTextField.padding - 2 * this.border - BitmapFont.stringWidth(this.lines[i]) >> 1;
                if (this.scrollable) {
                    this.lineX[i] -= RichTextField.scrollbarWidth + 2 * this.thumbInset + 1;
                }
            }
            if (style == 3 || style == 4) {
                this.lineY[i] = lineTop + (RichTextField.scrollbarWidth + 2);
            }
            else {
                this.lineY[i] = lineTop;
            }
            if (position != 5 && position != 4 && position != 6) {
                this.lineY[i] += topMargin;
            }
            lineTop += RichTextField.lineHeight;
            // Title boxes without a field lift every line by one pixel; with a title and several
            // fields, by four.
            if (this.inputLine == -1 && !title.equals("")) {
                --this.lineY[i];
            }
            if (this.inputLine != -1 && this.inputLines.length > 1 && !title.equals("")) {
                this.lineY[i] -= 4;
            }
        }
        if (!title.equals("")) {
            // Cancels the padding, border and one pixel already in lineX[0], so the title starts
            // at left + (width - text width) / 2.
            this.lineX[0] += (this.width - BitmapFont.stringWidth(this.lines[0]) >> 1) - RichTextField.padding - this.border - 1;
        }
        // The inset terms cancel, leaving width - 2 * border - labelWidth - 1; e.g. 240 - 2 - 0 -
        // 1 = 237.
        this.contentWidth = this.width - (this.border + this.inset << 1) + (this.inset << 1) - this.labelWidth - 1;
        // Scrolling style 8 boxes keep field text clear of the scrollbar.
        if (this.scrollable && this.style == 8) {
            this.contentWidth -= RichTextField.scrollbarWidth + (this.thumbInset << 1) + 1;
        }
        // A forced scroll by zero only clamps scrollOffset and computes the scrollbar geometry.
        if (this.scrollable) {
            this.scrollBy(0, true);
        }
        // Views and cursors are sized to the field values; for each non-empty value the window
        // drops leading characters until the rest fits, and the active field's cursor lands at the
        // end of its text.
        this.viewStart = new int[this.inputValues.length];
        this.viewEnd = new int[this.inputValues.length];
        this.cursorPos = new int[this.inputValues.length];
        if (this.activeInput != -1) {
            for (int length = this.inputValues.length, k = 0; k < length; ++k) {
                this.viewEnd[k] = this.inputValues[k].length();
                if (!this.inputValues[k].equals("")) {
                    while (BitmapFont.stringWidth(this.inputValues[k].substring(this.viewStart[k], this.viewEnd[k])) > this.contentWidth - 2 * this.inset + 1) {
                        ++this.viewStart[k];
                    }
                }
            }
            this.cursorPos[this.activeInput] = this.viewEnd[this.activeInput];
        }
        // On these screen states showing the box cancels task 15 and resets the status menu with
        // mode 0.
        if (MapCanvas.screenState == 13 || MapCanvas.screenState == 21 || MapCanvas.screenState == 23 || MapCanvas.screenState == 59 || MapCanvas.screenState == 45 || MapCanvas.screenState == 46) {
            MapCanvas.instance.cancelTask(15);
            MapCanvas.instance.statusMenu.resetState(0);
        }
        this.visible = true;
    }
    
    /**
     * Handles one key press while a field is edited and no list menu covers it. switchKeyboard
     * cycles the char table; lastKey 11, 12 and 13 delete and move the cursor; any other key is a
     * multi-tap key. Example with table 1: key 2 pressed three times makes a, b, then c pending;
     * pressing key 3 then inserts c and makes d pending.
     */
    public final void editInput(final boolean switchKeyboard, final int screen) {
        if (this.inputMode && !MapCanvas.instance.listMenu.visible) {
            // Restarts the one-second timer that commitPendingEdit uses to commit the pending
            // character.
            this.lastTouch = System.currentTimeMillis();
            if (switchKeyboard) {
                if (this.keyboardMode < 2) {
                    ++this.keyboardMode;
                }
                else {
                    this.keyboardMode = 0;
                }
                // Keeps the pending character index within the same key's string in the new table,
                // e.g. the digit table has one character per key, so the index drops to 0.
                if (this.charRow > -1 && this.charIndex > RichTextField.charTables[this.keyboardMode][this.charRow].length() - 1) {
                    this.charIndex = RichTextField.charTables[this.keyboardMode][this.charRow].length() - 1;
                }
                MapCanvas.needsRedraw = true;
                return;
            }
            if (this.lastKey == 11) {
                this.backspace();
            }
            else if (this.lastKey == 12) {
                this.moveCursor(false);
            }
            else if (this.lastKey == 13) {
                this.moveCursor(true);
            }
            else {
                // A different key commits the pending character before cycling starts anew.
                if (this.charRow != this.lastKey) {
                    this.pendingEdit = true;
                    // insertChar writes only when a key row and index are pending, so the first
                    // press of a sequence just refreshes the view, the list filter and the soft
                    // keys.
                    this.insertChar(screen);
                    this.charIndex = -1;
                }
                this.charRow = this.lastKey;
                // Cycles through the key's characters, wrapping from the last back to the first.
                if (this.charIndex < RichTextField.charTables[this.keyboardMode][this.charRow].length() - 1) {
                    ++this.charIndex;
                }
                else {
                    this.charIndex = 0;
                }
            }
            MapCanvas.needsRedraw = true;
        }
    }
    
    /**
     * Moves the active field's cursor one step and slides the view by one when the cursor reaches
     * its edge. Example with a 20-character value and view 5..15: forward from 14 gives cursor 15
     * and view 6..16; back from 6 gives cursor 5 and view 4..14.
     */
    public final void moveCursor(final boolean forward) {
        if (!forward) {
            if (this.cursorPos[this.activeInput] > 0) {
                --this.cursorPos[this.activeInput];
            }
            if (this.viewStart[this.activeInput] > 0 && this.cursorPos[this.activeInput] == this.viewStart[this.activeInput]) {
                --this.viewStart[this.activeInput];
                --this.viewEnd[this.activeInput];
            }
            // repeatAction records the last edit action: 0 back, 1 forward, 2 delete.
            MapCanvas.repeatAction = 0;
        }
        else {
            if (this.activeInput != -1) {
                if (this.cursorPos[this.activeInput] < this.inputValues[this.activeInput].length()) {
                    ++this.cursorPos[this.activeInput];
                }
                if (this.viewEnd[this.activeInput] < this.inputValues[this.activeInput].length() && this.cursorPos[this.activeInput] == this.viewEnd[this.activeInput]) {
                    ++this.viewStart[this.activeInput];
                    ++this.viewEnd[this.activeInput];
                }
            }
            MapCanvas.repeatAction = 1;
        }
        // Task 100 is also what moveSelection schedules for held keys and moveToEnd cancels.
        MapCanvas.instance.scheduleTask(100);
    }
    
    /**
     * Deletes the character before the cursor in the active field and drops any pending multi-tap
     * character. Example: "abc" with cursor 2 becomes "ac" with cursor 1.
     */
    public final void backspace() {
        this.charRow = -1;
        this.charIndex = -1;
        if (this.activeInput != -1 && !this.inputValues[this.activeInput].equals("")) {
            // A lone character with the cursor after it empties the field and zeroes cursor and
            // view.
            if (this.cursorPos[this.activeInput] == 1 && this.inputValues[this.activeInput].length() == 1) {
                this.cursorPos[this.activeInput] = (this.viewStart[this.activeInput] = (this.viewEnd[this.activeInput] = 0));
                this.inputValues[this.activeInput] = "";
            }
            else if (this.cursorPos[this.activeInput] != 0) {
                String remaining = this.inputValues[this.activeInput].substring(0, this.cursorPos[this.activeInput] - 1);
                if (this.inputValues[this.activeInput].length() != this.cursorPos[this.activeInput]) {
                    remaining = new StringBuffer().append(remaining).append(this.inputValues[this.activeInput].substring(this.cursorPos[this.activeInput], this.inputValues[this.activeInput].length())).toString();
                }
                --this.cursorPos[this.activeInput];
                this.inputValues[this.activeInput] = remaining;
                // Example: "abcd" shown as 1..4 with cursor 4 becomes "abc", cursor 3, viewStart
                // 0, and viewEnd 4 is not below 3, so it drops to 3.
                if (this.viewStart[this.activeInput] > 0) {
                    --this.viewStart[this.activeInput];
                }
                if (this.viewEnd[this.activeInput] < this.inputValues[this.activeInput].length()) {
                    ++this.viewEnd[this.activeInput];
                }
                else {
                    --this.viewEnd[this.activeInput];
                }
            }
            MapCanvas.repeatAction = 2;
            this.updateSoftKeys();
            MapCanvas.needsRedraw = true;
        }
        MapCanvas.instance.scheduleTask(100);
    }
    
    /**
     * Replaces the active field's value, puts the cursor after it and refits the view; an empty
     * string or no active field changes nothing.
     */
    public final void setText(final String text) {
        if (!text.equals("") && this.activeInput != -1) {
            this.inputValues[this.activeInput] = text;
            this.cursorPos[this.activeInput] = this.inputValues[this.activeInput].length();
            this.updateView(-1);
        }
    }
    
    public final void commitPendingEdit(final int screen) {
        // Commits the pending multi-tap character once no key was pressed for a second.
        if (this.inputMode && this.pendingEdit && !MapCanvas.instance.listMenu.visible && System.currentTimeMillis() - this.lastTouch > 1000L) {
            // A held key inserts its digit instead: table 2 has one character per key, so
            // charIndex 0 picks it, and keyboardMode is restored after. pendingEdit stays set in
            // this branch.
            if (MapCanvas.keyHeld) {
                final int savedMode = this.keyboardMode;
                this.keyboardMode = 2;
                this.charIndex = 0;
                this.insertChar(screen);
                this.keyboardMode = savedMode;
            }
            else {
                this.insertChar(screen);
                this.pendingEdit = false;
            }
            // Either way the multi-tap sequence ends, so the next press starts a new one.
            this.charRow = -1;
            this.charIndex = -1;
            MapCanvas.needsRedraw = true;
        }
    }
    
    /**
     * Recomputes the active field's view: index picks which inputValues entry is measured, -1
     * meaning the active one, while the result always goes to activeInput's slots. Characters drop
     * from the left until the rest is at most contentWidth - 2 * inset + 1 pixels wide.
     */
    public final void updateView(final int index) {
        if (this.activeInput != -1) {
            int source = index;
            if (index == -1) {
                source = this.activeInput;
            }
            this.viewStart[this.activeInput] = 0;
            this.viewEnd[this.activeInput] = this.inputValues[source].length();
            while (BitmapFont.stringWidth(this.inputValues[source].substring(this.viewStart[this.activeInput], this.viewEnd[this.activeInput])) > this.contentWidth - 2 * this.inset + 1) {
                ++this.viewStart[this.activeInput];
            }
        }
    }
    
    /**
     * Splices the pending character in at the cursor, e.g. "ac" with cursor 1 and pending b gives
     * "abc" with cursor 2. viewEnd then jumps to the text end and viewStart slides right until the
     * slice fits, so the latest text stays visible.
     */
    private void insertChar(final int screen) {
        if (this.activeInput != -1) {
            if (this.charIndex != -1 && this.charRow != -1) {
                this.inputValues[this.activeInput] = new StringBuffer().append(this.inputValues[this.activeInput].substring(0, this.cursorPos[this.activeInput])).append(RichTextField.charTables[this.keyboardMode][this.charRow].substring(this.charIndex, this.charIndex + 1)).append(this.inputValues[this.activeInput].substring(this.cursorPos[this.activeInput], this.inputValues[this.activeInput].length())).toString();
                ++this.cursorPos[this.activeInput];
            }
            this.viewEnd[this.activeInput] = this.inputValues[this.activeInput].length();
            while (BitmapFont.stringWidth(this.inputValues[this.activeInput].substring(this.viewStart[this.activeInput], this.viewEnd[this.activeInput])) > this.contentWidth - 2 * this.inset + 1) {
                ++this.viewStart[this.activeInput];
            }
            // The list filter and soft keys are refreshed even when nothing was pending.
            this.filterList(screen);
            this.updateSoftKeys();
        }
    }
    
    /**
     * Screens 21 and 23 reorder the street or house data and the shown list by the active field's
     * text; other screens are left as they are.
     */
    public final void filterList(final int screen) {
        if (screen == 21) {
            this.sortByPrefix(MapCanvas.streetNames, MapCanvas.streetCoords);
        }
        else if (screen == 23) {
            this.sortByPrefix(MapCanvas.houseNames, MapCanvas.houseCoords);
        }
    }
    
    // Moves entries starting with the typed text to the front, both in the data and in the shown lines.
    private void sortByPrefix(final String[] names, final int[][] coords) {
        int matched = 0;
        int target = this.firstSelectable + 1;
        final String[] sortedLines = new String[this.lines.length];
        final int[] sortedSpans = new int[this.lines.length];
        final int[] sortedActions = new int[this.lines.length];
        // Stable partition of names and coords: each match moves to the front, keeping order.
        // Example with prefix A: [B1, A1, B2, A2] becomes [A1, B1, B2, A2], then [A1, A2, B1, B2].
        for (int i = 0, length = names.length; i < length; ++i) {
            if (names[i].startsWith(this.inputValues[this.activeInput])) {
                final String swap = names[i];
                final int[] row = coords[i];
                // The entries between shift down by one, so the others keep their order as the
                // shown lines do below.
                System.arraycopy(names, matched, names, matched + 1, i - matched);
                System.arraycopy(coords, matched, coords, matched + 1, i - matched);
                names[matched] = swap;
                coords[matched] = row;
                ++matched;
            }
        }
        // Lines after the header are walked a group at a time, k advancing by the span; a group
        // whose first line starts with the typed text moves to the front and its source lines are
        // blanked so the next pass skips them.
        for (int k = this.firstSelectable + 1, length = this.lines.length; k < length; k += this.lineSpans[k] - 1, ++k) {
            if (this.lines[k].startsWith(this.inputValues[this.activeInput])) {
                for (int l = 0; l < this.lineSpans[k]; ++l) {
                    sortedLines[target] = this.lines[k + l];
                    this.lines[k + l] = "";
                    sortedSpans[target] = this.lineSpans[k + l];
                    sortedActions[target++] = this.lineActions[k + l];
                }
            }
        }
        // Remaining non-empty lines follow one by one in their old order; empty lines are not
        // carried, so slots past target stay null and zero in the sorted arrays.
        for (int k = this.firstSelectable + 1, length = this.lines.length; k < length; ++k) {
            if (!this.lines[k].equals("")) {
                sortedLines[target] = this.lines[k];
                sortedSpans[target] = this.lineSpans[k];
                sortedActions[target++] = this.lineActions[k];
            }
        }
        for (int k = 0; k < this.firstSelectable + 1; ++k) {
            if (!this.lines[k].equals("")) {
                sortedLines[k] = this.lines[k];
            }
            else {
                sortedLines[k] = "";
            }
            sortedSpans[k] = this.lineSpans[k];
            sortedActions[k] = this.lineActions[k];
        }
        sortedLines[0] = " ";
        // The sorted arrays are copied back only when at least one line after the header was
        // placed.
        if (target > this.firstSelectable + 1) {
            System.arraycopy(sortedLines, 0, this.lines, 0, this.lines.length);
            System.arraycopy(sortedSpans, 0, this.lineSpans, 0, this.lineSpans.length);
            System.arraycopy(sortedActions, 0, this.lineActions, 0, this.lineActions.length);
        }
    }
    
    // Breaks markup text with <a=N image=M>...</a> links and <input> fields into display lines.
    private String[] parseLinks(final String[] text, final int mode) {
        // Wrapping rules: a line breaks at its last space once textWidth is reached, or before the
        // overflowing character when it has no space, and a newline always ends a line. Each
        // wrapped row of a link becomes its own line with the link's action, and only the first
        // row gets the icon id.
        this.firstSelectable = -1;
        this.current = -1;
        String[] result = null;
        final int length = text.length;
        final Vector lineTexts = new Vector(length);
        final Vector lineActionIds = new Vector(length);
        final Vector lineIconIds = new Vector(length);
        int lineCount = 0;
        boolean spaceSeen = false;
        this.parsePos = 0;
        int iconSpace = 0;
        this.inputLines = new int[0];
        // Text width is the box width less frame and padding; layouts 0 and 3 lose the padding
        // again, others lose the inset when still wider than the inset screen, and all lose
        // scrollbar room.
        this.textWidth = this.width - 2 * this.border - 2 * RichTextField.padding;
        if (this.layoutMode == 0 || this.layoutMode == 3) {
            this.textWidth -= 2 * RichTextField.padding;
        }
        else if (this.textWidth > MapCanvas.screenWidth - 2 * this.border - 2 * this.inset) {
            this.textWidth -= 2 * this.inset;
        }
        this.textWidth -= RichTextField.scrollbarWidth + 2 * this.thumbInset + 1;
        for (int i = 0; i < length; ++i) {
            final char[] chars = text[i].toCharArray();
            this.parsePos = 0;
            final int charCount = chars.length;
            while (this.parsePos < charCount) {
                this.lineStart = this.parsePos;
                int lineWidth = 0;
                int breakPos = -1;
                // skipBreakChar says whether the break character is consumed before the next line;
                // linkClosed marks a finished </a> for the offset adjustment after the loop.
                boolean skipBreakChar = false;
                boolean linkClosed = false;
                boolean sawSpace = false;
                boolean linkEmitted = false;
                StringBuffer actionBuffer = new StringBuffer();
                actionBuffer.append("-1");
                StringBuffer iconBuffer = new StringBuffer();
                iconBuffer.append("-1");
                // iconSpace is never reset during the call, so once any link has an image every
                // later line reserves the icon width.
                while (lineWidth + iconSpace <= this.textWidth) {
                    lineWidth += BitmapFont.stringWidth(new StringBuffer().append("").append(chars[this.parsePos]).toString());
                    skipBreakChar = true;
                    linkClosed = false;
                    // A space only records a break point here; spaceSeen stays true for the rest
                    // of the call and changes the action of plain lines emitted below.
                    if (chars[this.parsePos] == ' ') {
                        breakPos = this.parsePos;
                        sawSpace = true;
                        if (!spaceSeen) {
                            spaceSeen = true;
                        }
                    }
                    else {
                        // A newline ends the line at its position; since skipBreakChar is true,
                        // the newline itself is skipped afterwards.
                        if (this.parsePos >= charCount || chars[this.parsePos] == '\n') {
                            breakPos = this.parsePos;
                            break;
                        }
                        // matchTag consumes a tag only when it matches, so a '<' that starts
                        // neither tag stays part of the text.
                        if (chars[this.parsePos] == '<') {
                            // The action id is the text after <a= up to a space or '>'. Example:
                            // <a=3 image=3>Park</a> gives action 3 and icon id 3.
                            if (this.matchTag(chars, "<a=")) {
                                actionBuffer = new StringBuffer();
                                while (chars[this.parsePos] != ' ' && chars[this.parsePos] != '>') {
                                    actionBuffer.append(chars[this.parsePos++]);
                                }
                                ++this.parsePos;
                                if (this.matchTag(chars, "image=")) {
                                    iconBuffer = new StringBuffer();
                                    while (chars[this.parsePos] != '>') {
                                        iconBuffer.append(chars[this.parsePos++]);
                                    }
                                    iconSpace = this.iconWidth;
                                    ++this.parsePos;
                                }
                                // Each wrapped row of the link text becomes its own line with the same action.
                                while (true) {
                                    this.lineStart = this.parsePos;
                                    // A link row stops at '<' (the closing tag), a newline or the
                                    // end of the entry.
                                    if (this.parsePos >= charCount || chars[this.parsePos] == '<' || chars[this.parsePos] == '\n') {
                                        break;
                                    }
                                    int linkWidth = 0;
                                    boolean linkSpace = false;
                                    while (linkWidth + iconSpace <= this.textWidth) {
                                        linkWidth += BitmapFont.stringWidth(new StringBuffer().append("").append(chars[this.parsePos]).toString());
                                        if (chars[this.parsePos] == ' ') {
                                            breakPos = this.parsePos;
                                            linkSpace = true;
                                        }
                                        else if (this.parsePos >= charCount || chars[this.parsePos] == '\n' || chars[this.parsePos] == '<') {
                                            breakPos = this.parsePos;
                                            break;
                                        }
                                        if (++this.parsePos >= charCount) {
                                            breakPos = this.parsePos;
                                            break;
                                        }
                                        // Without a space in the row, the row breaks before the
                                        // character that would reach textWidth.
                                        if (linkWidth + BitmapFont.stringWidth(new StringBuffer().append("").append(chars[this.parsePos]).toString()) + iconSpace >= this.textWidth && !linkSpace) {
                                            breakPos = --this.parsePos;
                                            skipBreakChar = false;
                                            break;
                                        }
                                    }
                                    // The row runs from lineStart to the recorded break, or to
                                    // parsePos when none was recorded.
                                    final int textLength = (breakPos >= 0 ? breakPos : this.parsePos) - this.lineStart;
                                    lineTexts.addElement((textLength != 0) ? String.valueOf(chars, this.lineStart, textLength) : "");
                                    lineActionIds.addElement(actionBuffer.toString());
                                    if (!linkEmitted) {
                                        lineIconIds.addElement(iconBuffer.toString());
                                        linkEmitted = true;
                                    }
                                    else {
                                        lineIconIds.addElement("-1");
                                    }
                                    this.parsePos = this.lineStart + textLength;
                                    ++lineCount;
                                }
                                // Steps onto the character after '<' so matchTag can consume the
                                // rest of </a>; if the closing tag is not there, the line loop
                                // ends without linkClosed.
                                ++this.parsePos;
                                if (!this.matchTag(chars, "/a>")) {
                                    break;
                                }
                                ++this.parsePos;
                                linkClosed = true;
                                break;
                            }
                            // An <input> tag records the current line count as a field line; the
                            // first field also becomes inputLine and the selection when nothing is
                            // selected yet.
                            if (this.matchTag(chars, "<input>")) {
                                this.lineStart = this.parsePos;
                                if (this.selected == -1) {
                                    this.inputLine = lineCount;
                                    this.selected = this.inputLine;
                                }
                                if (this.inputLines.length != 0) {
                                    final int[] grown = new int[this.inputLines.length + 1];
                                    System.arraycopy(this.inputLines, 0, grown, 0, this.inputLines.length);
                                    grown[this.inputLines.length] = lineCount;
                                    this.inputLines = grown;
                                }
                                else {
                                    this.inputLines = new int[1];
                                    this.inputLines[0] = lineCount;
                                }
                                this.inputMode = true;
                                this.labelWidth = 0;
                                actionBuffer = new StringBuffer();
                                actionBuffer.append("-100");
                                break;
                            }
                        }
                    }
                    // Reaching the end of the entry ends the line there, with parsePos clamped to
                    // the entry length.
                    if (++this.parsePos >= charCount) {
                        if (this.parsePos > charCount) {
                            this.parsePos = charCount;
                        }
                        breakPos = this.parsePos;
                        break;
                    }
                    // Scanning continues while the next character fits or once the line holds a
                    // space; in the latter case the while condition stops at overflow and the line
                    // breaks at that space.
                    if (lineWidth + BitmapFont.stringWidth(new StringBuffer().append("").append(chars[this.parsePos]).toString()) + iconSpace < this.textWidth || sawSpace) {
                        continue;
                    }
                    if (breakPos > this.parsePos) {
                        breakPos = --this.parsePos;
                    }
                    skipBreakChar = false;
                    break;
                }
                // Plain lines are emitted here; link rows were already emitted inside the link
                // loop.
                if (!linkEmitted) {
                    int textLength = (breakPos >= 0 ? breakPos : this.parsePos) - this.lineStart;
                    // When a link closed without emitting a row, the text is shortened by 4 and
                    // parsing resumes 5 characters further on.
                    if (linkClosed) {
                        textLength -= 4;
                    }
                    lineTexts.addElement((textLength != 0) ? String.valueOf(chars, this.lineStart, textLength) : "");
                    // Before the first space of the call, a plain line takes actionBuffer, -1 by
                    // default or -100 after <input>; from then on every plain line gets -1.
                    if (spaceSeen) {
                        lineActionIds.addElement("-1");
                    }
                    else {
                        lineActionIds.addElement(actionBuffer.toString());
                    }
                    lineIconIds.addElement(iconBuffer.toString());
                    this.parsePos = this.lineStart + textLength;
                    ++lineCount;
                    if (breakPos >= 0 && skipBreakChar) {
                        ++this.parsePos;
                    }
                    if (linkClosed) {
                        this.parsePos += 5;
                    }
                }
            }
        }
        // Field values are created once, one empty string per field, and kept when a rebuild
        // already has values, for example after resetState mode 1.
        if (lineCount > 0) {
            if (this.inputLines.length > 0 && this.inputValues.length == 0) {
                this.activeInput = 0;
                this.inputValues = new String[this.inputLines.length];
                for (int k = 0; k < this.inputValues.length; ++k) {
                    this.inputValues[k] = "";
                }
            }
            // Screen state 61 drops the last parsed line from the result.
            if (MapCanvas.screenState == 61) {
                --lineCount;
            }
            result = new String[lineCount];
            for (int k = 0; k < lineCount; ++k) {
                result[k] = (String) lineTexts.elementAt(k);
            }
            this.lineColors = new int[result.length];
            if (this.hasTitle) {}
            this.lineColors[0] = 0;
            for (int k = 1; k < this.lineColors.length; ++k) {
                this.lineColors[k] = 0;
            }
            final int count = result.length;
            this.lineActions = new int[count];
            this.lineSpans = new int[count];
            this.lineIcons = new int[count];
            int groupStart = -1;
            int groupSize = -1;
            int groupAction = -1;
            final int last = count - 1;
            // Consecutive lines with the same action form one selectable group.
            for (int k = 0; k < last + 1; ++k) {
                this.lineActions[k] = Integer.parseInt((String) lineActionIds.elementAt(k));
                // Lines with action -1 or -1001 cannot be selected, so firstSelectable is the
                // first other line.
                if (this.firstSelectable == -1 && this.lineActions[k] != -1 && this.lineActions[k] != -1001) {
                    this.firstSelectable = k;
                }
                // Group spans are written when the action changes or at the last line. Example:
                // actions [-1, 1, 1, 2] give spans [0, 2, 2, 1], the leading -1 line matching the
                // initial groupAction and never being written; [1, 1] gives [2, 2].
                if (groupAction != this.lineActions[k] || k == last) {
                    if (groupStart != -1) {
                        if (k == last && groupAction == this.lineActions[last]) {
                            ++groupSize;
                        }
                        else {
                            this.lineSpans[last] = 1;
                        }
                        for (int m = groupStart; m < groupStart + groupSize; ++m) {
                            this.lineSpans[m] = groupSize;
                        }
                    }
                    if (groupStart == -1 && k == last) {
                        this.lineSpans[k] = 1;
                    }
                    groupStart = k;
                    groupAction = this.lineActions[k];
                    groupSize = 1;
                }
                else {
                    ++groupSize;
                }
                this.lineIcons[k] = Integer.parseInt((String) lineIconIds.elementAt(k));
                // The first selectable line becomes the selection unless one is already set, for
                // example by an <input> tag or resetState mode 3; only that first line is whitened
                // here.
                if (this.lineActions[k] != -1 && this.lineActions[k] != -1001) {
                    if (this.selected == -1) {
                        this.selected = k;
                        this.lineColors[k] = 16777215;
                    }
                    else {
                        this.lineColors[k] = 0;
                    }
                }
            }
            // Mode 0 then whitens the whole selected group; in other modes only its first line is
            // white until a move or an initial selection recolors it.
            if (mode == 0) {
                for (int k = 0; k < count; ++k) {
                    if (k == this.selected) {
                        for (int m = this.selected; m < this.selected + this.lineSpans[this.selected]; ++m) {
                            this.lineColors[m] = 16777215;
                        }
                        break;
                    }
                }
            }
        }
        this.current = this.selected;
        return result;
    }
    
    // Wraps plain text entries into a limited number of rows each, optionally adding an address or house input field.
    private String[] wrapText(final String[] text, final int mode) {
        // Entry i's rows get action i + 1, so all rows of one entry form one group; the first row
        // of entry 0 is a non-selectable header, and in modes 1 and 2 an empty field line follows
        // it. Entry 0 may take four rows and the others three, a cut entry ending with "...".
        this.firstSelectable = -1;
        this.current = -1;
        String[] result = null;
        final int length = text.length;
        final Vector lineTexts = new Vector(length);
        final Vector lineActionIds = new Vector(length);
        int lineCount = 0;
        this.textWidth = this.width - 2 * this.border - 2 * RichTextField.padding - 1;
        if (this.layoutMode == 0 || this.layoutMode == 3) {
            this.textWidth -= 2 * RichTextField.padding;
        }
        else if (this.textWidth > MapCanvas.screenWidth - 2 * this.border - 2 * this.inset) {
            this.textWidth -= 2 * this.inset;
        }
        this.textWidth -= RichTextField.scrollbarWidth + 2 * this.thumbInset + 1;
        // Estimated characters per row from the width of "a", e.g. 200 / 6 = 33; rows jump ahead
        // by this estimate and then back off or scan.
        final int charsPerLine = this.textWidth / BitmapFont.stringWidth("a");
        for (int i = 0; i < length; ++i) {
            // rowInText starts at -1 for entry 0, so the limit of three rows checked below gives
            // it one extra row.
            int rowInText = 0;
            if (i == 0) {
                rowInText = -1;
            }
            final char[] chars = text[i].toCharArray();
            int lineWidth = 0;
            int breakPos = 0;
            this.parsePos = 0;
            final int charCount = chars.length;
            while (this.parsePos < charCount) {
                if (this.parsePos - 1 >= 0) {
                    if (chars[this.parsePos - 1] != '\n') {
                        this.lineStart = this.parsePos;
                    }
                }
                else if (this.parsePos == 0) {
                    this.lineStart = this.parsePos;
                }
                // The first row of entry 0 is scanned character by character from the start
                // instead of jumping.
                if (i == 0 && this.parsePos == 0) {
                    this.parsePos = 0;
                }
                else {
                    // Jump ahead by an estimated line length, then back off to a word boundary.
                    if (this.parsePos + charsPerLine < charCount) {
                        this.parsePos += charsPerLine;
                    }
                    else {
                        this.parsePos = charCount;
                    }
                    // Inside the text, the row backs off to just after the last space at or before
                    // the jump point and is measured up to there.
                    if (this.parsePos < charCount) {
                        for (int k = this.parsePos; k > 0; --k) {
                            if (chars[k] == ' ') {
                                breakPos = k + 1;
                                this.parsePos = breakPos;
                                break;
                            }
                        }
                        lineWidth = BitmapFont.stringWidth(text[i].substring(this.lineStart, this.parsePos - 1));
                    }
                    else {
                        // At the end of the text: if the rest fits, lineWidth 10000 skips the scan
                        // below and the rest becomes one row; otherwise characters drop from the
                        // end until it fits, then the row backs off to a space.
                        int fullWidth;
                        if ((fullWidth = BitmapFont.stringWidth(String.valueOf(chars, this.lineStart, this.parsePos - this.lineStart))) > this.textWidth) {
                            while ((fullWidth -= BitmapFont.stringWidth(new StringBuffer().append("").append(chars[--this.parsePos]).toString())) > this.textWidth) {}
                            for (int k = this.parsePos; k > 0; --k) {
                                if (chars[k] == ' ') {
                                    this.parsePos = k + 1;
                                    break;
                                }
                            }
                            lineWidth = fullWidth;
                        }
                        else {
                            lineWidth = 10000;
                        }
                        breakPos = this.parsePos;
                    }
                }
                // Character scan for rows not settled above: it stops at a newline, at the end, or
                // before the character that would reach textWidth.
                while (lineWidth <= this.textWidth) {
                    lineWidth += BitmapFont.stringWidth(new StringBuffer().append("").append(chars[this.parsePos]).toString());
                    if (chars[this.parsePos] == ' ') {
                        breakPos = this.parsePos;
                    }
                    else if (chars[this.parsePos] == '\n') {
                        breakPos = this.parsePos;
                        break;
                    }
                    if (++this.parsePos >= charCount) {
                        breakPos = this.parsePos;
                        break;
                    }
                    if (lineWidth + BitmapFont.stringWidth(new StringBuffer().append("").append(chars[this.parsePos]).toString()) < this.textWidth) {
                        continue;
                    }
                    if (breakPos > this.parsePos) {
                        breakPos = --this.parsePos;
                    }
                    breakPos--;
                    break;
                }
                // The row ends at breakPos unless no break was found or the break equals
                // lineStart, in which case it ends at parsePos.
                final int textLength = ((breakPos >= 0 && breakPos != this.lineStart) ? breakPos : this.parsePos) - this.lineStart;
                String line = (textLength != 0) ? String.valueOf(chars, this.lineStart, textLength) : "";
                ++rowInText;
                // Rows are trimmed, except a row of exactly one space, which is kept as it is.
                if (!line.equals(" ")) {
                    line = line.trim();
                }
                // From the third counted row on, the row is the last of its entry; "..." is added
                // only when text remains after it.
                if (rowInText >= 3 && charCount >= this.lineStart + textLength + 1) {
                    lineTexts.addElement(new StringBuffer().append(line).append("...").toString());
                }
                else {
                    lineTexts.addElement(line);
                }
                // Rows equal to either fixed string in this test get action -1, like the header
                // row of entry 0, so they are never selected.
                if (!line.equals("нет домов") && !line.equals("нет улиц") && (i != 0 || lineCount != 0)) {
                    lineActionIds.addElement(new StringBuffer().append("").append(i + 1).toString());
                }
                else {
                    lineActionIds.addElement("-1");
                }
                ++lineCount;
                // After a newline the next row starts right after it; otherwise it starts where
                // this row ended.
                if (this.parsePos < charCount && chars[this.parsePos] == '\n') {
                    this.lineStart = this.parsePos + 1;
                    this.parsePos = this.lineStart;
                }
                else {
                    this.parsePos = this.lineStart + textLength;
                }
                // Moving parsePos past the end stops this entry's row loop.
                if (rowInText >= 3) {
                    this.parsePos = charCount + 1;
                    lineWidth = 10000;
                }
                // After entry 0's first row, mode 1 or 2 adds an empty field line with action -101
                // or -102; lineCount already counts the header row, so inputLine is the index of
                // the added line.
                if (i == 0 && this.inputLine == -1) {
                    if (mode == 1) {
                        if (this.inputValues.length == 0) {
                            this.inputValues = new String[1];
                            this.inputValues[0] = "";
                        }
                        if (this.selected == -1) {
                            this.inputLine = lineCount;
                            this.selected = this.inputLine;
                        }
                        this.inputMode = true;
                        this.activeInput = 0;
                        this.labelWidth = BitmapFont.stringWidth("Адрес:  ");
                        lineTexts.addElement("");
                        lineActionIds.addElement("-101");
                        ++lineCount;
                    }
                    else if (mode == 2) {
                        this.lineStart = this.parsePos;
                        if (this.inputValues.length == 0) {
                            this.inputValues = new String[1];
                            this.inputValues[0] = "";
                        }
                        if (this.selected == -1) {
                            this.inputLine = lineCount;
                            this.selected = this.inputLine;
                        }
                        this.inputMode = true;
                        this.activeInput = 0;
                        this.labelWidth = BitmapFont.stringWidth("Дом:  ");
                        lineTexts.addElement("");
                        lineActionIds.addElement("-102");
                        ++lineCount;
                    }
                }
            }
        }
        // With no rows at all, the result is one line holding a single space, which paint draws as
        // the input header, plus the field line in modes 1 and 2.
        if (lineCount == 0) {
            ++lineCount;
            lineTexts.addElement(" ");
            lineActionIds.addElement("-1");
            if (mode == 1) {
                if (this.inputValues.length == 0) {
                    this.inputValues = new String[1];
                    this.inputValues[0] = "";
                }
                if (this.selected == -1) {
                    this.inputLine = lineCount;
                    this.selected = this.inputLine;
                }
                this.inputMode = true;
                this.activeInput = 0;
                this.labelWidth = BitmapFont.stringWidth("Адрес:  ");
                lineTexts.addElement("");
                lineActionIds.addElement("-101");
                ++lineCount;
            }
            else if (mode == 2) {
                this.lineStart = this.parsePos;
                if (this.inputValues.length == 0) {
                    this.inputValues = new String[1];
                    this.inputValues[0] = "";
                }
                if (this.selected == -1) {
                    this.inputLine = lineCount;
                    this.selected = this.inputLine;
                }
                this.inputMode = true;
                this.activeInput = 0;
                this.labelWidth = BitmapFont.stringWidth("Дом:  ");
                lineTexts.addElement("");
                lineActionIds.addElement("-102");
                ++lineCount;
            }
        }
        if (lineCount > 0) {
            result = new String[lineCount];
            for (int l = 0; l < lineCount; ++l) {
                result[l] = (String) lineTexts.elementAt(l);
            }
            final int count = result.length;
            this.lineColors = new int[count];
            if (this.hasTitle) {}
            this.lineColors[0] = 0;
            for (int k = 1; k < this.lineColors.length; ++k) {
                this.lineColors[k] = 0;
            }
            this.lineActions = new int[count];
            this.lineSpans = new int[count];
            this.lineIcons = new int[count];
            int groupStart = -1;
            int groupSize = -1;
            int groupAction = -1;
            final int last = count - 1;
            // Same grouping as in parseLinks, except that only -1 counts as not selectable and no
            // line gets an icon.
            for (int k = 0; k < last + 1; ++k) {
                this.lineActions[k] = Integer.parseInt((String) lineActionIds.elementAt(k));
                if (this.firstSelectable == -1 && this.lineActions[k] != -1) {
                    this.firstSelectable = k;
                }
                if (groupAction != this.lineActions[k] || k == last) {
                    if (groupStart != -1) {
                        if (k == last && groupAction == this.lineActions[last]) {
                            ++groupSize;
                        }
                        else {
                            this.lineSpans[last] = 1;
                        }
                        for (int m = groupStart; m < groupStart + groupSize; ++m) {
                            this.lineSpans[m] = groupSize;
                        }
                    }
                    if (groupStart == -1 && k == last) {
                        this.lineSpans[k] = 1;
                    }
                    groupStart = k;
                    groupAction = this.lineActions[k];
                    groupSize = 1;
                }
                else {
                    ++groupSize;
                }
                this.lineIcons[k] = -1;
                if (this.lineActions[k] != -1) {
                    if (this.selected == -1) {
                        this.selected = k;
                        this.lineColors[k] = 16777215;
                    }
                    else {
                        this.lineColors[k] = 0;
                    }
                }
            }
            if (mode == 0) {
                for (int k = 0; k < count; ++k) {
                    if (k == this.selected) {
                        for (int m = this.selected; m < this.selected + this.lineSpans[this.selected]; ++m) {
                            this.lineColors[m] = 16777215;
                        }
                        break;
                    }
                }
            }
        }
        this.current = this.selected;
        return result;
    }
    
    // Consumes the tag at the parse position if it matches; returns whether the position moved.
    private boolean matchTag(final char[] chars, final String tag) {
        // Example: at "<a=5>" with tag "<a=", three characters match and parsePos ends at 3, on
        // the 5. On a mismatch it returns to the start and false is returned. When matching runs
        // to the array end, the position is not restored and is left on the last character.
        final int start = parsePos;
        final int length = chars.length;
        final int tagLength = tag.length();
        int matched = -1;
        while (parsePos + 1 <= length && ++matched < tagLength && tag.charAt(matched) == chars[parsePos]) {
            ++parsePos;
        }
        if (matched != tagLength && parsePos < length) {
            parsePos = start;
        }
        if (parsePos >= length) {
            --parsePos;
        }
        return start != parsePos;
    }
    
    /**
     * selected must not be -1 here: index -1 raises ArrayIndexOutOfBoundsException.
     */
    public final int getSelectedAction() {
        return this.lineActions[this.selected];
    }
    
    /**
     * Routes a key press: in input mode it goes to editInput with the screen state as its screen
     * and returns false; otherwise the line whose icon id equals lastKey is selected, the last
     * such line winning, and its action becomes the screen state. MapCanvas.screenState is written
     * even when nothing matched.
     */
    public final boolean processKey(final int key, final int screenState) {
        int nextState = screenState;
        boolean found = false;
        if (this.inputMode) {
            this.editInput(false, nextState);
        }
        else {
            for (int length = this.lineActions.length, i = 0; i < length; ++i) {
                if (this.lineIcons[i] == this.lastKey && this.lineActions[i] != -1001) {
                    this.selected = i;
                    found = true;
                }
            }
            if (found) {
                nextState = this.getSelectedAction();
            }
        }
        MapCanvas.screenState = nextState;
        return found;
    }

    /**
     * Wraps items in link markup numbered from 1 in order, skipping empty items without using a
     * number. Items at index 0 to 8 get an image id equal to their link number when withImages is
     * set; later items never do. Example: ["x", "", "y"] with images gives <a=1 image=1>x</a>, an
     * empty string and <a=2 image=2>y</a>.
     */
    public static String[] buildLinks(final String[] items, final boolean withImages) {
        final String[] links = new String[items.length];
        int linkId = 0;
        for (int length = links.length, i = 0; i < length; ++i) {
            final StringBuffer sb = new StringBuffer();
            if (!items[i].equals("") || i >= 9) {
                if (i < 9) {
                    if (withImages) {
                        sb.append("<a=").append(++linkId).append(" image=").append(linkId).append(">").append(items[i]).append("</a>");
                    }
                    else {
                        sb.append("<a=").append(++linkId).append(">").append(items[i]).append("</a>");
                    }
                }
                else if (!items[i].equals("")) {
                    sb.append("<a=").append(++linkId).append(">").append(items[i]).append("</a>");
                }
            }
            links[i] = sb.toString();
        }
        return links;
    }
    
    /**
     * Moves the highlight one step (step +1 or -1) and scrolls so it stays in view. Scrolling
     * style 8 boxes move between input fields, two lines each; other boxes step through groups and
     * wrap to the other end when a step changes nothing.
     */
    public final void moveSelection(final int step, final boolean fromKey) {
        if (this.style == 8 && this.scrollable) {
            boolean backward = false;
            if (step == 1) {
                backward = false;
            }
            else if (step == -1) {
                backward = true;
            }
            final int scrollStep = step * 2;
            final int row;
            // row is the field's place among the visible fields after the step. Example: six
            // fields, maxScroll 2, scrollOffset 0, activeInput 3 stepping down gives row 4 >= 4,
            // so the view scrolls two lines before the step.
            if ((row = this.activeInput + (scrollStep >> 1) - (this.scrollOffset >> 1)) >= this.inputLines.length - this.maxScroll) {
                this.scrollBy(scrollStep, true);
                this.stepSelection(backward);
            }
            else if (row < 0) {
                this.stepSelection(backward);
                if (this.inputLine != this.inputLines.length << 1) {
                    this.scrollBy(scrollStep, true);
                }
            }
            else {
                this.stepSelection(backward);
            }
            this.updateSoftKeys();
            return;
        }
        if (this.selected != -1 || this.scrollable) {
            // With nothing selected, arrow keys just scroll the text.
            if (this.scrollable && this.selected == -1) {
                this.scrollBy(step, true);
                return;
            }
            final int previous = this.selected;
            final boolean wasInput = this.inputMode;
            boolean backward = false;
            if (step == 1) {
                backward = false;
            }
            else if (step == -1) {
                backward = true;
            }
            this.stepSelection(backward);
            // Nothing further to select: wrap around to the other end.
            if (this.inputLines.length <= 1 && previous == this.selected && MapCanvas.repeatAction != 3 && MapCanvas.repeatAction != 4) {
                this.moveToEnd(!backward);
            }
            // The active field's view is rebuilt to show as much of the end of its text as fits.
            if (this.activeInput != -1) {
                this.viewStart[this.activeInput] = 0;
                this.viewEnd[this.activeInput] = 0;
                this.viewEnd[this.activeInput] = this.inputValues[this.activeInput].length();
                if (!this.inputValues[this.activeInput].equals("")) {
                    while (BitmapFont.stringWidth(this.inputValues[this.activeInput].substring(this.viewStart[this.activeInput], this.viewEnd[this.activeInput])) > this.contentWidth - 2 * this.inset + 1) {
                        ++this.viewStart[this.activeInput];
                    }
                }
            }
            // Input mode follows the selection: on the field line keys edit text, elsewhere they
            // move the highlight.
            this.inputMode = (this.inputLine == this.selected);
            if (this.inputMode && this.activeInput == -1) {
                this.activeInput = 0;
            }
            this.updateSoftKeys();
            // anchor picks whose span sets the scroll amount: the new group when it lies past the
            // middle of the view in the move direction, otherwise the group left behind.
            int anchor = 0;
            if (step > 0) {
                if (this.selected - this.scrollOffset - this.lineSpans[previous] - step > this.visibleLines / 2) {
                    anchor = this.selected;
                }
                else {
                    anchor = previous;
                }
            }
            else if (step < 0) {
                if (this.selected - this.scrollOffset + this.lineSpans[previous] - step <= this.visibleLines / 2) {
                    anchor = this.selected;
                }
                else {
                    anchor = previous;
                }
            }
            // Forward moves scroll by step plus the anchor span minus one, except onto the line
            // after firstSelectable or when both are 0; without force, scrollBy does nothing while
            // the field line is selected or when nothing scrolls.
            if (step > 0 && this.firstSelectable + 1 != this.selected && (this.firstSelectable != 0 || this.selected != 0)) {
                this.scrollBy(step + this.lineSpans[anchor] - 1, false);
            }
            // Backward moves scroll up by the matching amount, or down by one when leaving a
            // field, then scroll down further if the new group's last line is below the view.
            if (step < 0) {
                if (wasInput) {
                    this.scrollBy(1, false);
                }
                else {
                    this.scrollBy(step - this.lineSpans[anchor] + 1, false);
                }
                if (this.selected + this.lineSpans[anchor] > this.scrollOffset + this.visibleLines) {
                    this.scrollBy(this.selected + this.lineSpans[anchor] - (this.scrollOffset + this.visibleLines), false);
                }
            }
            MapCanvas.needsRedraw = true;
        }
        // A held key schedules task 100 again; moveToEnd cancels it.
        if (fromKey && MapCanvas.keyHeld) {
            MapCanvas.instance.scheduleTask(100);
        }
    }
    
    /**
     * Sets the two TitleBar labels for the screen state. On screens 13, 21, 23 and 15 input mode
     * shows one pair while the active field has text and an empty first label when it is empty;
     * outside input mode 13 and 23 share one pair and 21 has another. Other screen states are left
     * untouched.
     */
    public final void updateSoftKeys() {
        if (MapCanvas.screenState == 13) {
            if (this.inputMode) {
                if (!this.inputValues[this.activeInput].equals("")) {
                    TitleBar.setTitles("Меню", "Стереть");
                }
                else {
                    TitleBar.setTitles("", "Назад");
                }
            }
            else {
                TitleBar.setTitles("Перейти", "Назад");
            }
            return;
        }
        if (MapCanvas.screenState == 21) {
            if (this.inputMode) {
                if (!this.inputValues[this.activeInput].equals("")) {
                    TitleBar.setTitles("Меню", "Стереть");
                }
                else {
                    TitleBar.setTitles("", "Назад");
                }
            }
            else {
                TitleBar.setTitles("Меню", "Назад");
            }
            return;
        }
        if (MapCanvas.screenState == 23) {
            if (this.inputMode) {
                if (!this.inputValues[this.activeInput].equals("")) {
                    TitleBar.setTitles("Меню", "Стереть");
                }
                else {
                    TitleBar.setTitles("", "Назад");
                }
            }
            else {
                TitleBar.setTitles("Перейти", "Назад");
            }
            return;
        }
        if (MapCanvas.screenState == 15) {
            if (this.activeInput != -1 && !this.inputValues[this.activeInput].equals("")) {
                TitleBar.setTitles("Меню", "Стереть");
            }
            else {
                TitleBar.setTitles("", "Назад");
            }
            return;
        }
        // Screen 61 shows the first label only when field 0 has text and chooses the second by
        // whether the active field has text.
        if (MapCanvas.screenState == 61) {
            if (this.activeInput != -1) {
                if (!this.inputValues[0].equals("")) {
                    if (!this.inputValues[this.activeInput].equals("")) {
                        TitleBar.setTitles("Меню", "Стереть");
                    }
                    else {
                        TitleBar.setTitles("Меню", "Назад");
                    }
                }
                else if (!this.inputValues[this.activeInput].equals("")) {
                    TitleBar.setTitles("", "Стереть");
                }
                else {
                    TitleBar.setTitles("", "Назад");
                }
            }
            else {
                TitleBar.setTitles("", "Назад");
            }
        }
    }
    
    /**
     * Moves scrollOffset by delta, clamps it and recomputes the scrollbar geometry. Scrolling
     * style 8 boxes always move, capped at twice maxScroll; others move only when forced, or when
     * the box scrolls and the selection is off the field line.
     */
    public final void scrollBy(final int delta, final boolean force) {
        if (this.style == 8 && this.scrollable) {
            this.scrollOffset += delta;
            if (this.scrollOffset >= this.maxScroll << 1) {
                this.scrollOffset = this.maxScroll << 1;
            }
            else if (this.scrollOffset <= 0) {
                this.scrollOffset = 0;
            }
            this.scrollX = this.left + this.width - 2 * this.border - 4;
            this.scrollY = this.top + this.border + 1;
            this.trackHeight = this.height - 2 * this.border - 2;
            if (this.hasTitle) {
                this.scrollY += RichTextField.lineHeight;
                this.trackHeight -= RichTextField.lineHeight;
            }
            final int track = this.trackHeight - 2 * this.thumbInset;
            // Thumb height follows the shown share: a 100-pixel track, lastVisible 6 and 21 lines
            // give 100 * 5 / 20 = 25, never below scrollbarWidth.
            this.thumbHeight = track * (this.lastVisible - 1) / (this.lines.length - 1);
            if (this.thumbHeight < RichTextField.scrollbarWidth) {
                this.thumbHeight = RichTextField.scrollbarWidth;
            }
            // The offset spreads the free track over the scroll range: scrollOffset 3 gives 3 *
            // (100 - 25) / (21 - 6) = 15; when the last line is shown the thumb goes to the track
            // bottom, 75.
            this.thumbOffset = this.scrollOffset * (track - this.thumbHeight) / (this.lines.length - this.lastVisible);
            if (this.scrollOffset + this.visibleLines == this.lines.length) {
                this.thumbOffset += track - this.thumbHeight - this.thumbOffset;
            }
            return;
        }
        if (this.selected != this.inputLine && this.scrollable || force) {
            this.scrollOffset += delta;
            // Limits the offset to 0 through lines.length - visibleLines.
            if (this.scrollOffset >= this.lines.length - this.visibleLines + 1) {
                this.scrollOffset = this.lines.length - this.visibleLines;
            }
            else if (this.scrollOffset <= 0) {
                this.scrollOffset = 0;
            }
            this.scrollX = this.left + this.width - 2 * this.border - 4;
            this.scrollY = this.top + this.border + 1;
            this.trackHeight = this.height - 2 * this.border - 2;
            // With a field outside style 8 the track starts below the field area: 8 pixels plus
            // the rows above the field line.
            if (this.inputLine != -1 && this.style != 8) {
                final int inputArea = 8 + RichTextField.lineHeight * this.inputLine;
                this.trackHeight -= inputArea;
                this.scrollY += inputArea;
            }
            if (this.hasTitle) {
                this.scrollY += RichTextField.lineHeight;
                this.trackHeight -= RichTextField.lineHeight;
            }
            final int track = this.trackHeight - 2 * this.thumbInset;
            // A single line, or lastVisible equal to the line count, makes a divisor zero; the
            // catches then use 0, and the thumb height is raised to scrollbarWidth.
            try {
                this.thumbHeight = track * (this.lastVisible - 1) / (this.lines.length - 1);
            }
            catch (ArithmeticException ex) {
                this.thumbHeight = 0;
            }
            if (this.thumbHeight < RichTextField.scrollbarWidth) {
                this.thumbHeight = RichTextField.scrollbarWidth;
            }
            try {
                this.thumbOffset = this.scrollOffset * (track - this.thumbHeight) / (this.lines.length - this.lastVisible);
            }
            catch (ArithmeticException ex) {
                this.thumbOffset = 0;
            }
            if (this.scrollOffset + this.visibleLines == this.lines.length) {
                this.thumbOffset += track - this.thumbHeight - this.thumbOffset;
            }
        }
    }

    /**
     * Steps the selection until it stops moving, then scrolls with a delta so large it clamps to
     * the end; true goes to the first group and the top. moveSelection calls it only with at most
     * one field, where stepSelection stops at the ends.
     */
    private void moveToEnd(final boolean backward) {
        int previous = -1;
        while (previous != this.selected) {
            previous = this.selected;
            if (backward) {
                this.stepSelection(true);
            }
            else {
                this.stepSelection(false);
            }
        }
        if (this.scrollable) {
            if (backward) {
                this.scrollBy(-1000000, true);
            }
            else {
                this.scrollBy(1000000, true);
            }
        }
        MapCanvas.instance.cancelTask(100);
    }

    private void stepSelection(final boolean backward) {
        if (backward) {
            if (this.inputLine != -1 && this.inputLines.length > 1) {
                if (this.inputLine > 2) {
                    this.inputLine -= 2;
                    this.selected -= 2;
                    --this.activeInput;
                }
                else {
                    this.inputLine = this.inputLines.length << 1;
                    this.selected = this.inputLines.length << 1;
                    this.activeInput = this.inputLines.length - 1;
                    if (this.scrollable) {
                        this.scrollBy(1000000, true);
                    }
                }
                this.current = this.selected;
                this.updateView(this.activeInput);
                // The cursor goes to the end of the visible text of the newly active field.
                this.cursorPos[this.activeInput] = this.viewEnd[this.activeInput];
                return;
            }
            if (this.selected != 0) {
                --this.current;
                // Searches up from the first line of the group above; selected -
                // lineSpans[selected - 1] lands there because every line of a group stores its
                // span.
                for (int i = this.selected - this.lineSpans[this.selected - 1]; i > -1; --i) {
                    if (this.selectLine(i)) {
                        break;
                    }
                }
            }
        }
        else {
            if (this.inputLine != -1 && this.inputLines.length > 1) {
                if (this.inputLine < this.inputLines.length << 1) {
                    this.inputLine += 2;
                    this.selected += 2;
                    ++this.activeInput;
                }
                else {
                    this.inputLine = 2;
                    this.selected = 2;
                    this.activeInput = 0;
                    if (this.scrollable) {
                        this.scrollBy(-1000000, true);
                    }
                }
                this.current = this.selected;
                this.updateView(this.activeInput);
                this.cursorPos[this.activeInput] = this.viewEnd[this.activeInput];
                return;
            }
            // Searches down from the line after the current group; current advances even when no
            // selectable line is found.
            ++this.current;
            for (int j = this.selected + this.lineSpans[this.selected], length = this.lines.length; j < length; ++j) {
                if (this.selectLine(j)) {
                    break;
                }
            }
        }
    }

    /**
     * Selects the group starting at line if its action is selectable: the old group's lines go
     * back to 0, the new group's turn white, and true is returned; -1 and -1001 lines return false
     * with nothing changed.
     */
    private boolean selectLine(final int line) {
        if (this.lineActions[line] != -1 && this.lineActions[line] != -1001) {
            for (int i = this.selected; i < this.selected + this.lineSpans[this.selected]; ++i) {
                this.lineColors[i] = 0;
            }
            this.selected = line;
            for (int j = this.selected; j < this.selected + this.lineSpans[this.selected]; ++j) {
                this.lineColors[j] = 16777215;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the progress bar of styles 3 and 4 above the box, then a two-pixel black frame as two
     * rectangles one pixel apart.
     */
    private void drawFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        // Styles 3 and 4 show a progress bar above the frame.
        if (this.style == 3 || this.style == 4) {
            final int barHeight = RichTextField.scrollbarWidth + 2;
            graphics.setColor(16777215);
            graphics.fillRect(x, y - barHeight, w + 1, RichTextField.scrollbarWidth + 2);
            int filled = 0;
            if (this.style == 3) {
                // The filled width is the percentage of w, e.g. 40 percent of 200 is 80; the rest
                // of the bar gets the other color.
                filled = MapCanvas.loadProgress * w / 100;
            }
            else if (this.style == 4) {
                filled = MapCanvas.downloadPercent * w / 100;
            }
            graphics.setColor(39168);
            graphics.fillRect(x + 1, y - barHeight + 1, filled - 1, RichTextField.scrollbarWidth);
            graphics.setColor(9886358);
            if (filled == 0) {
                graphics.fillRect(x + filled + 1, y - barHeight + 1, w - filled - 1, RichTextField.scrollbarWidth);
            }
            else {
                graphics.fillRect(x + filled, y - barHeight + 1, w - filled, RichTextField.scrollbarWidth);
            }
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x + 1, y + 1, w, h);
    }

    /**
     * Draws frame, background, selection bar, field boxes, header or title, visible rows with
     * icons and the scrollbar, in that order so later parts cover earlier ones.
     */
    public final void paint(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // After resetState inputLines is {-1}; parseLinks replaces it and wrapText does not, so a
        // wrapText layout is drawn only when it created a field.
        if (this.inputLines.length == 1 && this.inputLines[0] == -1 && this.inputLine == -1) {
            return;
        }
        this.drawFrame(graphics, this.left, this.top, this.width - 1, this.height - 1);
        // Background color by style; styles 1, 3 and 4 share one color.
        if (this.style != 3 && this.style != 4 && this.style != 1) {
            if (this.style == 2) {
                graphics.setColor(16773044);
            }
            else if (this.style == 5) {
                graphics.setColor(9886358);
            }
            else if (this.style == 6) {
                graphics.setColor(16763904);
            }
            else if (this.style == 7) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(16777215);
            }
        }
        else {
            graphics.setColor(16763904);
        }
        graphics.fillRect(this.left + this.border, this.top + this.border, this.width - 2 * this.border, this.height - 2 * this.border);
        // The selection bar is skipped when selected equals inputLine - scrollOffset or the group
        // starts above the view; it covers the group's rows, sits 8 pixels lower when there is a
        // field and narrows for the scrollbar.
        if (this.selected != -1 && this.selected != this.inputLine - this.scrollOffset && this.selected - this.scrollOffset >= 0) {
            graphics.setColor(39168);
            int inputOffset = 0;
            int scrollbarSpace = 0;
            int topAdjust = 0;
            int heightAdjust = 0;
            if (this.inputLine != -1) {
                inputOffset = 8;
            }
            if (this.scrollable) {
                scrollbarSpace = RichTextField.scrollbarWidth + 2 * this.thumbInset + 1;
            }
            // The first visible group, alone or under a title, starts one pixel lower; the last
            // line loses a pixel of height.
            if ((this.firstSelectable == 0 && this.selected - this.scrollOffset == 0) || (this.firstSelectable == 1 && this.hasTitle && this.selected - this.scrollOffset == this.firstSelectable)) {
                topAdjust = 1;
                heightAdjust = 1;
            }
            else if (this.selected == this.lineActions.length - 1) {
                topAdjust = 0;
                heightAdjust = 1;
            }
            graphics.fillRect(this.left + this.border + 2, this.top + this.border + (this.selected - this.scrollOffset) * RichTextField.lineHeight + inputOffset + topAdjust, this.contentWidth + this.labelWidth - 3 - scrollbarSpace, RichTextField.lineHeight * this.lineSpans[this.selected] - heightAdjust);
        }
        // Several fields share one background panel below the header row; scrolling style 8 boxes
        // size it to the visible rows.
        if (this.inputLine != -1 && this.inputLines.length > 1) {
            graphics.setColor(16773044);
            if (this.style != 8) {
                graphics.fillRect(this.left + this.border, this.top + this.border + RichTextField.lineHeight + 1, this.contentWidth + this.labelWidth + 1, (this.inputLines.length * RichTextField.lineHeight << 1) + 6);
            }
            else if (this.scrollable) {
                graphics.fillRect(this.left + this.border, this.top + this.border + RichTextField.lineHeight + 1, this.contentWidth + this.labelWidth + 1, (this.visibleLines - 1) * RichTextField.lineHeight - 8);
            }
            else {
                graphics.fillRect(this.left + this.border, this.top + this.border + RichTextField.lineHeight + 1, this.contentWidth + this.labelWidth + 1, (this.inputLines.length * RichTextField.lineHeight << 1) + 6);
            }
        }
        // One pass per drawn field, fields past a style 8 scroll being skipped; inputLines[0] of
        // -1 means the single wrapText field, found at inputLine.
        for (int i = 0; i < this.inputLines.length - this.maxScroll; ++i) {
            int fieldLine;
            if (this.inputLines[0] == -1) {
                fieldLine = this.inputLine;
            }
            else {
                fieldLine = this.inputLines[i];
            }
            final int fieldY = this.top + this.border + fieldLine * RichTextField.lineHeight;
            final int fieldX = this.left + this.border + 1;
            final int fieldRight = fieldX + this.contentWidth + this.labelWidth - 1;
            final int boxTop = this.top + this.border + RichTextField.lineHeight;
            // A single field gets its own panel from below the header down to its line, a white
            // text area and a two-tone edge.
            if (this.inputLines.length == 1) {
                graphics.setColor(16773044);
                graphics.fillRect(fieldX - 1, boxTop + 1, this.contentWidth + this.labelWidth + 1, fieldLine * RichTextField.lineHeight + 6);
                graphics.setColor(16777215);
                graphics.fillRect(fieldX + this.labelWidth, fieldY + 4, this.contentWidth - 2, RichTextField.lineHeight);
                graphics.drawLine(fieldX - 1, boxTop, fieldRight, boxTop);
                graphics.drawLine(fieldRight, boxTop, fieldRight, this.top + this.border + (fieldLine + 1) * RichTextField.lineHeight + 8 - 1);
                graphics.setColor(0);
                graphics.drawLine(fieldX - 1, fieldY + RichTextField.lineHeight + 8 - 1, fieldX + this.contentWidth + this.labelWidth - 2, fieldY + RichTextField.lineHeight + 8 - 1);
            }
            else {
                graphics.setColor(16777215);
                graphics.fillRect(fieldX + this.labelWidth, fieldY + 4, this.contentWidth - 2, RichTextField.lineHeight);
            }
            graphics.setColor(0);
            graphics.drawRect(fieldX + this.labelWidth, fieldY + 3, this.contentWidth - 3, RichTextField.lineHeight + 1);
            String fieldLabel = "";
            // wrapText fields carry a label chosen by action -101 or -102; labelWidth set there
            // leaves room for it.
            if (this.lineActions[fieldLine] == -101) {
                fieldLabel = "Адрес:  ";
            }
            else if (this.lineActions[fieldLine] == -102) {
                fieldLabel = "Дом:  ";
            }
            if (!fieldLabel.equals("")) {
                graphics.setColor(6709321);
                BitmapFont.drawString(graphics, fieldLabel, this.lineX[fieldLine], fieldY + 3, 6709321);
            }
            // With several fields the field at position i shows value i + scrollOffset / 2, since
            // style 8 scrolls two lines per field.
            if (this.activeInput != -1) {
                if (this.inputLines.length == 1) {
                    BitmapFont.drawString(graphics, this.inputValues[i].substring(this.viewStart[i], this.viewEnd[i]), fieldX + this.inset + this.labelWidth, fieldY + 3, 0);
                }
                else {
                    final int valueIndex = i + (this.scrollOffset >> 1);
                    BitmapFont.drawString(graphics, this.inputValues[valueIndex].substring(this.viewStart[valueIndex], this.viewEnd[valueIndex]), fieldX + this.inset + this.labelWidth, fieldY + 3, 0);
                }
            }
        }
        int firstRow = 0;
        if (this.hasTitle) {
            firstRow = 1;
            graphics.setColor(16763904);
            graphics.fillRect(this.left + this.border, this.top + this.border, this.width - 2 * this.border, RichTextField.lineHeight);
            graphics.setColor(this.lineColors[0]);
            if (!this.lines[0].equals(" ")) {
                BitmapFont.drawString(graphics, this.lines[0], this.lineX[0], this.lineY[0], this.lineColors[0]);
            }
            else {
                // Input header: keyboard mode label, key icon and the characters of the current key.
                graphics.setColor(this.lineColors[0]);
                final int modeLabelWidth = BitmapFont.stringWidth(RichTextField.keyboardLabels[this.keyboardMode]);
                int iconShift = -1;
                if (this.inputLine != -1 && this.inputLines.length > 1 && !this.lines.equals("")) {
                    iconShift = 3;
                }
                int labelX;
                // Mirrored places the keyboard label and star image on the left and the key
                // characters on the right; otherwise the label and pound image go right and the
                // characters left.
                if (RichTextField.mirrored) {
                    labelX = this.left + this.border + this.inset;
                    graphics.drawImage(RichTextField.keyImages[10], labelX + modeLabelWidth + this.border + 1, this.lineY[0] + this.iconYOffset + iconShift, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    labelX = this.left + this.width - 2 * this.border - modeLabelWidth;
                    graphics.drawImage(RichTextField.keyImages[11], labelX - this.iconWidth, this.lineY[0] + this.iconYOffset + iconShift, Graphics.TOP | Graphics.LEFT);
                    labelX -= this.inset;
                }
                BitmapFont.drawString(graphics, RichTextField.keyboardLabels[this.keyboardMode], labelX, this.top + this.border, this.lineColors[0]);
                // While a key sequence is pending, the key's whole string is drawn and the pending
                // character boxed in the highlight color, e.g. "abc2" with charIndex 1 puts the
                // box one a-width in, over b.
                if (this.charRow != -1) {
                    final String keyChars = RichTextField.charTables[this.keyboardMode][this.charRow];
                    int charsX;
                    if (RichTextField.mirrored) {
                        charsX = this.left + this.width - 2 * this.border - BitmapFont.stringWidth(keyChars);
                    }
                    else {
                        charsX = this.left + this.border + this.inset;
                    }
                    BitmapFont.drawString(graphics, keyChars, charsX, this.top + this.border, this.lineColors[0]);
                    graphics.setColor(39168);
                    final String pendingChar = keyChars.substring(this.charIndex, this.charIndex + 1);
                    if (this.charIndex != 0) {
                        charsX += BitmapFont.stringWidth(keyChars.substring(0, this.charIndex));
                    }
                    graphics.fillRect(charsX - 1, this.top + this.border + 1, BitmapFont.stringWidth(pendingChar) + 1, RichTextField.lineHeight - 2);
                    graphics.setColor(16777215);
                    BitmapFont.drawString(graphics, pendingChar, charsX, this.top + this.border, 16777215);
                }
                // The cursor is a 2-pixel bar after the text between viewStart and the cursor; a
                // cursor left of the view is first moved to viewEnd.
                if (this.style == 8 && this.scrollable) {
                    graphics.setColor(0);
                    if (this.cursorPos[this.activeInput] < this.viewStart[this.activeInput]) {
                        this.cursorPos[this.activeInput] = this.viewEnd[this.activeInput];
                    }
                    graphics.fillRect(this.left + this.border + this.inset + this.labelWidth + BitmapFont.stringWidth(this.inputValues[this.activeInput].substring(this.viewStart[this.activeInput], this.cursorPos[this.activeInput])), this.top + this.border + (this.selected - this.scrollOffset) * RichTextField.lineHeight + 5, 2, RichTextField.lineHeight - 2);
                }
                else if (this.inputLine - this.scrollOffset == this.selected) {
                    graphics.setColor(0);
                    if (this.cursorPos[this.activeInput] < this.viewStart[this.activeInput]) {
                        this.cursorPos[this.activeInput] = this.viewEnd[this.activeInput];
                    }
                    graphics.fillRect(this.left + this.border + this.inset + this.labelWidth + BitmapFont.stringWidth(this.inputValues[this.activeInput].substring(this.viewStart[this.activeInput], this.cursorPos[this.activeInput])), this.top + this.border + this.selected * RichTextField.lineHeight + 5, 2, RichTextField.lineHeight - 2);
                }
            }
        }
        // With maxScroll set the row loop draws maxScroll fewer rows, plus the title row, and one
        // fewer still when exactly four fields are shown.
        int extraRows = 0;
        if (this.maxScroll != 0) {
            extraRows = -this.maxScroll + firstRow;
            if (this.inputLines.length - this.maxScroll == 4) {
                --extraRows;
            }
        }
        // Row r draws line r + scrollOffset with that line's color and icon.
        for (int row = firstRow; row < this.visibleLines + extraRows; ++row) {
            int color = this.lineColors[row + this.scrollOffset];
            graphics.setColor(color);
            if (this.lineIcons[row + this.scrollOffset] != -1) {
                // Icons sit at the right end of the text area, moved left of the scrollbar when it
                // shows.
                int iconX = this.contentWidth - this.iconWidth + this.border + this.inset;
                if (this.scrollable) {
                    iconX -= RichTextField.scrollbarWidth + 2 * this.thumbInset;
                }
                // Icon id 1000 draws the triangle image, offset by a quarter of the font height.
                if (this.lineIcons[row + this.scrollOffset] == 1000) {
                    final int iconPad = BitmapFont.getFontHeight() >> 2;
                    graphics.drawImage(RichTextField.triangleImage, iconX + iconPad, this.lineY[row] + iconPad + 1, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(RichTextField.keyImages[this.lineIcons[row + this.scrollOffset]], iconX, this.lineY[row] + this.iconYOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (this.style == 7) {
                color = 16777215;
            }
            int textY = this.lineY[row] + 8;
            int lineOffset = this.scrollOffset;
            // Rows up to the field line lose the 8-pixel field offset outside state 61 and style
            // 8, and on the listed screens draw from line index row instead of row + scrollOffset,
            // so they stay fixed while the list below scrolls.
            if (this.inputLine == -1 || (this.inputLine != -1 && row <= this.inputLine)) {
                if (MapCanvas.screenState != 61 && this.style != 8) {
                    textY -= 8;
                }
                if (MapCanvas.screenState == 13 || MapCanvas.screenState == 23 || MapCanvas.screenState == 21 || MapCanvas.screenState == 4 || MapCanvas.screenState == 24 || MapCanvas.screenState == 22 || MapCanvas.screenState == 37 || MapCanvas.screenState == 38 || MapCanvas.screenState == 39) {
                    lineOffset = 0;
                }
            }
            // -1001 lines are drawn in their own fixed color, overriding the style 7 color.
            if (this.lineActions[row + this.scrollOffset] == -1001) {
                color = 11380125;
            }
            BitmapFont.drawString(graphics, this.lines[row + lineOffset], this.lineX[row + lineOffset], textY, color);
        }
        // The track is filled first and the thumb drawn over it at thumbOffset.
        if (this.scrollable) {
            graphics.setColor(9886358);
            graphics.fillRect(this.scrollX, this.scrollY, RichTextField.scrollbarWidth + 2 * this.thumbInset, this.trackHeight);
            graphics.setColor(39168);
            graphics.fillRect(this.scrollX + this.thumbInset, this.scrollY + this.thumbInset + this.thumbOffset, RichTextField.scrollbarWidth, this.thumbHeight);
        }
    }
    
}
