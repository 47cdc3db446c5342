/*
 * Builds and drives the game's menu shell from one widget class: each Widget is a node whose type
 * number picks its layout, painting and input handling (screen containers, vertical and horizontal
 * stacks, labels, images, paged text and selectable lists). initAllScreens creates every screen
 * once into static fields and reads the world map graph of nodes, edges and levels from a
 * resource; loadSplash has to run before it, because initAllScreens takes its fonts from mainFont,
 * which loadSplash sets. update takes the frame's elapsed time and key, passes them down the tree
 * through dispatchInput and returns the screen to show next, often a transition widget that counts
 * its timer down and then hands over to its target. paint walks the same tree with Graphics
 * translations, and shared statics such as visitedCount, currentNode and bestScores tie the map,
 * level picker, results and record storage together.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {

    /**
     * Intro phase reached most recently: update sets it to 1, 2, 3, 7 or 9 as the countdown enters
     * each phase, and onActivate restarts the intro countdown just above timings[stage].
     */
    public static int stage;

    /**
     * Identity tokens returned as element 0 of the array built by dispatchInput; update compares
     * cursorEvent against them by reference to tell a cursor move from a FIRE selection.
     */
    private static final Object OBJ_CURSOR_MOVE = new Object();
    private static final Object OBJ_CURSOR_SELECT = new Object();

    public static int idleTimer;

    /**
     * Incremented by the two-argument constructor, which the no-argument one also goes through, so
     * it counts every Widget created.
     */
    public static int count = 0;

    /**
     * Level indices that earn an unlock message: when a finished level is found here, its position
     * p picks text 47 + p and the message is shown in winDialog. For example level 4 sits at
     * position 2, giving text 49.
     */
    public static final byte[] unlockIndices = { 0, 1, 4, 5, 6, 0x0E, 0x12, 0x13, 0x17 };
    /**
     * Level indices with a bonus picture: the position p found by indexOfByte becomes pendingLevel
     * and selects image 27 + p and text 70 + p; the level screen preview uses the same lookup.
     */
    public static byte[] bonusIndices = { 0x0D, 0x11, 0x1A };
    /**
     * Maps a slot of the level screen's 12-cell strip (selectedIndex) to a level index; the slot's
     * picture is shown only once that level is below visitedCount.
     */
    public static byte[] rewardIndices = { 0x00, 0x01, 0x04, 0x05, 0x06, 0x0D, 0x0E, 0x11, 0x12, 0x13, 0x17, 0x1A };

    /**
     * Per parallax layer: scrollSpeeds[i] is how far layer i shifts left over the whole scroll,
     * and scrollOffsets[i] its y below row 40. Layers 0 and 4 have speed 0 and do not move.
     */
    public static short[] scrollSpeeds = { 0, 20, 100, 380, 0 };
    public static byte[] scrollOffsets = { 0, 0, 32, 55, 75 };

    /**
     * Set when the result screen is reached with a bonus; the first FIRE there clears it and fades
     * resultScreen into itself to swap in the bonus text, and the second FIRE opens the bonus
     * picture.
     */
    public static boolean rewardPending;
    /**
     * Position in bonusIndices of the bonus awaiting display, or -1 for none.
     */
    public static int pendingLevel;

    public static Widget exitMenu;

    public static int headerHeight;

    public static Widget spacerWidget;
    public static Widget headerSpacer;

    /**
     * Pixel width of lines[0] for labels, sliding text and the intro line; the level-strip overlay
     * widget reuses it as the 8-pixel cell width that paintList adds to cellWidth.
     */
    public int textWidth;

    /**
     * Descending timer deadlines: timer counts down from timings[0], and the first entry it still
     * exceeds tells paint and update which phase is running.
     */
    public int timings[];

    /**
     * Intro timer value inside the parallax phase at which update restarts the intro sound;
     * initAllScreens derives it as timings[3] minus 15500.
     */
    public static int fadeThreshold;

    /**
     * Map size in pixels as stored in the map resource; mapOffsetX centres the map horizontally
     * and mapOffsetY stays 0.
     */
    public static int mapPixelWidth;

    public static int mapPixelHeight;

    public static int mapOffsetX;

    public static int mapOffsetY;

    /**
     * Map grid cell size from the resource; it also feeds rowOffset, the level-list text indent
     * and the vertical centre of a node when sliding into the level picker.
     */
    public static int cellSize;

    /**
     * Subtracted from node and path coordinates before drawing the marker, blink and cursor images
     * with a top-left anchor.
     */
    public static int viewOffset;

    public static int rowOffset;

    /**
     * World map graph: per node its region, position and, for each direction key, the index of the
     * edge leaving that way or -1 when there is none.
     */
    public static int nodeCount;

    public static byte[] nodeRegion;

    public static short[] nodeX;

    public static short[] nodeY;

    public static byte[] edgeUp;

    public static byte[] edgeDown;

    public static byte[] edgeLeft;

    public static byte[] edgeRight;

    /**
     * Each edge joins edgeFrom to edgeTo; edgePointsX/Y hold the path drawn between them, first
     * point at the from-node and last at the to-node.
     */
    public static int edgeCount;

    public static byte[] edgeRegion;

    public static byte[] edgeFrom;

    public static byte[] edgeTo;

    public static short[][] edgePointsX;

    public static short[][] edgePointsY;

    /**
     * Node the map cursor stands on; while a move runs, movingEdge, movingFrom and movingTo
     * describe it, and movingFrom is -1 when the cursor is at rest.
     */
    public static int currentNode;

    public static int movingEdge;

    public static int movingFrom;

    public static int movingTo;

    /**
     * Levels number tileCount = mapCols * mapRows * mapLayers; level k belongs to node tileNode[k]
     * at slot tileIndex[k], and nodeTileLookup[node][slot] gives k back.
     */
    public static int mapCols;

    public static int mapRows;

    public static int mapLayers;

    public static int tileCount;

    public static byte[] tileNode;

    public static byte[] tileIndex;

    public static byte nodeTileLookup[][];

    /**
     * Number of levels completed in order, kept in record store 1: level k is playable when k <=
     * visitedCount, and visitedCount == tileCount means all are done.
     */
    public static int visitedCount;

    /**
     * List that an arrow image watches: paintImage draws the arrow only while this list can scroll
     * in that direction.
     */
    public Widget partner;
    /**
     * Number of items visible at once (one page) for lists and cell strips.
     */
    public int itemCount;
    /**
     * Number of scroll positions; scroll runs from 0 to rows - 1.
     */
    public int rows;
    public int scroll;
    /**
     * When true the cursor moves with LEFT/RIGHT and cells are laid out left to right; when false
     * UP/DOWN are used.
     */
    public boolean vertical;
    /**
     * Blink frames for the next playable node; nine slots, of which initAllScreens fills 0 to 4.
     */
    public static Image[] animFrames;
    public static Widget infoLabel;
    public static Widget mapScreen;
    public static Widget mapWidget;
    public static Widget levelPicker;
    public static Image mapBackground;
    public static Widget winLabel;
    /**
     * Best completion percent per level, one byte each, kept in record store 2.
     */
    public static byte[] bestScores;
    public static Widget messageLabel;
    public static Widget resultDialog;

    public static Widget topBar;
    public static Widget splashScreen;
    public static Widget introScreen;
    public static Widget mainMenu;
    /**
     * Sound and vibration labels; entries are the same String objects as in Tables.texts, which
     * lets update toggle them with reference comparisons.
     */
    public static String[] optionLabels;
    public static Widget optionsScreen;
    public static Widget returnScreen;
    public static Widget leaveLevelScreen;
    public static Widget statusLabel;
    public static Widget titleLabel;
    /**
     * Slot of the level screen strip whose preview is being prepared.
     */
    public static int selectedIndex;
    public static Widget previewIcon;
    public static Widget levelScreen;
    public static Widget slotLabel;
    public static Widget resetScreen;
    public static Widget creditsScreen;
    public static String[] helpItems;
    public static Widget helpMenu;
    /**
     * Screen the help menu returns to: mainMenu, or pauseScreen when opened during play.
     */
    public static Widget returnFrom;
    public static Widget helpPage1;
    public static Widget helpPage2;
    public static Widget helpPage3;
    public static Widget quitScreen;
    public static Widget slideOutScreen;
    public static Widget fromScreen;
    public static Widget toScreen;
    /**
     * Slide-out direction: 1 moves fromScreen up and ends on toScreen; -1 moves the other way and
     * ends on fromScreen.
     */
    public static int direction;
    public static Widget fadeFrom;
    public static Widget fadeTo;
    public static Widget fadeWidget;
    public static Widget slideWidget;
    public static Widget zoomWidget;
    public static Widget slideTransition;
    public static Widget slideTo;
    public static Widget slideFrom;
    /**
     * 1 plays the band slide forward and ends on slideTo; -1 plays it backwards and ends on
     * slideFrom.
     */
    public static int transitionMode;
    public static int slideRadius;
    public static int slideStart;
    public static int slideEnd;
    public static int slideX;
    public static int slideY;
    public static int slideOffset;
    public static Widget numberLabel;
    public static Widget topRowWidget;
    public static Widget levelList;
    public static Widget winDialog;
    public static Widget previewFrame;
    /**
     * Set when a bonus picture is shown so that, after the last level, the next FIRE on previewBox
     * plays the ending sequence.
     */
    public static boolean pendingReward;
    public static Widget previewBox;
    public static Widget dialogScreen;
    /**
     * Chooses the orientation of the transitionWidget effect: true gives a vertical bar and bands
     * on the left and right edges.
     */
    public static boolean landscape;
    public static Widget transitionWidget;
    public static Widget resultScreen;
    public static Widget pauseScreen;
    public static Widget resultText;
    public static Widget nextTransition;
    public static Widget flashScreen;
    public static Widget blackScreen;

    /**
     * Restores the images the menus need after a level or the intro: image 12 is copied into a
     * 72-pixel-high image owned by topBar, and the map background and blank preview image are
     * loaded only when missing, so repeated calls reuse them. Each load is followed by
     * ResourceLoader.release for the same id.
     */
    public static final void loadShellResources() {
        System.out.println("Load Shell Resources");
        Image temp = ResourceLoader.loadImage(12);
        ResourceLoader.release(1, 12);

        // The copy has the loaded image's width but a fixed height of 72, so rows of image 12
        // below 72 are cut off.
        topBar.image = Image.createImage(temp.getWidth(), 72);
        Graphics g = topBar.image.getGraphics();
        g.drawImage(temp, 0, 0, 0);

        if (mapBackground == null) {
            mapBackground = ResourceLoader.loadImage(22);
            ResourceLoader.release(1, 22);
        }

        if (blankImage == null) {
            blankImage = ResourceLoader.loadImage(13);
            ResourceLoader.release(1, 13);
        }

    }

    /**
     * Drops the shell images so they can be collected before a level is loaded; startChosenLevel
     * calls it before entering the loading screen.
     */
    public static final void unloadShellResources() {
        EventSink.unload(131074);
        topBar.image = null;
        blankImage = null;
        mapBackground = null;
    }

    /**
     * Copies all subitems from the Vector to a new Widget array, typically used by menu builders.
     */
    public static final Widget[] toWidgetArray(Vector widgets) {
        Widget[] array = new Widget[widgets.size()];
        widgets.copyInto(array);
        return array;
    }

    /**
     * Finds the first occurrence of the given value in the array, returns -1 if not found.
     */
    public static final int indexOfByte(byte[] array, int value) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == value)
                return i;

        return -1;
    }

    /**
     * Draws a block of word-wrapped text line-by-line with consistent spacing and alignment.
     */
    public static final int drawTextLines(Graphics g, String[] textLines, int xOffset, int yOffset, Object font, int color,
            int lineSpacing, int startLine, int count) {
        // Each line takes lineHeight + lineSpacing, half the spacing above and half below. The
        // start y is pushed down by startLine lines so that, with the Graphics shifted up by the
        // same amount as paintPagedText does, the first drawn line lands at the top. Example:
        // lineHeight 12, spacing 4, startLine 2, yOffset 0: h starts at 32, the line is drawn at
        // 34, and h becomes 48, the value returned after one line.
        int lineHeight = fontHeight(font);
        g.setColor(color);

        if (font instanceof Font)
            g.setFont((Font) font);

        int h = yOffset + startLine * (lineHeight + lineSpacing);

        for (int i = 0; i < count; i++) {
            // With odd spacing both halves round down, so spacing 5 advances each line by
            // lineHeight + 4.
            int y = h + lineSpacing / 2;
            drawText(font, g, color, textLines[startLine + i], xOffset, y, 0);
            h = y + lineHeight + lineSpacing / 2;
        }

        return h;
    }

    /**
     * Splits a string into visually wrapped lines for rendering.
     * Handles manual spaces, tabs (^), and newlines (\n).
     */
    public static final String[] wrapText(Object font, String str, int maxWidth) {
        // Greedy fill: words join the current line while they fit, a word that does not fit starts
        // a new line, and a single word wider than maxWidth is kept whole on its own line. If the
        // very first word is too wide, an empty line is emitted before it.
        int spaceWidth = textWidth(font, " ");
        String[] words = splitWords(str);

        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();

        int currentWidth = 0;

        for (int i = 0; i < words.length; i++) {
            String word = words[i];

            // A newline token ends the current line, and a newline with nothing pending adds an
            // empty line. Example: "a\n\nb" gives the tokens a, \n, \n, b and the lines "a", "",
            // "b".
            if (word.equals("\n")) {
                if (buffer.length() > 0) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                } else {
                    lines.addElement("");
                }

                currentWidth = 0;
                continue;
            }

            // A tab token (from a '^' standing alone in the text) is measured and drawn as two
            // spaces.
            if (word.equals("\t"))
                word = "  ";

            int wordWidth = textWidth(font, word);

            // Check if word can fit in current line
            if (currentWidth + wordWidth + (buffer.length() > 0 ? spaceWidth : 0) <= maxWidth) {
                if (buffer.length() > 0)
                    buffer.append(' ');

                buffer.append(word);
                currentWidth += wordWidth + spaceWidth;
            } else {
                // Word doesn't fit → start new line
                lines.addElement(buffer.toString());
                // The pending line is flushed even when it is empty, and the word that did not fit
                // seeds the next line with its own width.
                buffer.delete(0, buffer.length());
                buffer.append(word);
                currentWidth = wordWidth;
            }
        }

        // Text left after the last token becomes the final line; an empty string gives an empty
        // array.
        if (buffer.length() > 0)
            lines.addElement(buffer.toString());

        String[] result = new String[lines.size()];

        for (int i = 0; i < lines.size(); i++)
            result[i] = (String) lines.elementAt(i);

        return result;
    }

    /**
     * Splits a string into tokens including words, tabs, and newlines.
     */
    public static final String[] splitWords(String text) {
        // Splits on spaces, dropping runs of them. A '\n' flushes the pending word and becomes a
        // token of its own; a '^' is turned into '\t', which ends the pending token and stays
        // attached to it, so "ab^c" yields "ab\t" and "c" while " ^" yields a lone "\t". The last
        // character flushes whatever is pending.
        int first = 0;
        int last = 0;
        int total = 0;

        Vector tokens = new Vector();
        StringBuffer buf = new StringBuffer();

        for (int pos = 0; pos < text.length(); pos++) {

            char c = text.charAt(pos);

            if (c == '^')
                c = '\t';

            if (c != ' ') {

                if (c == '\n')
                    if (buf.length() > 0) {
                        tokens.addElement(buf.toString());
                        buf.delete(0, buf.length());
                    }

                buf.append(c);

                if (c == '\n' || c == '\t') {
                    tokens.addElement(buf.toString());
                    buf.delete(0, buf.length());

                    continue;
                }
            }

            if (c == ' ' || pos == text.length() - 1)
                if (buf.length() > 0) {
                    tokens.addElement(buf.toString());
                    buf.delete(0, buf.length());
                }
        }

        String[] tokenArray = new String[tokens.size()];

        for (int k = 0; k < tokens.size(); k++)
            tokenArray[k] = (String) tokens.elementAt(k);

        return tokenArray;
    }

    /**
     * Returns the height of the given font.
     */
    public static final int fontHeight(Object f) {
        // The font objects are cast to Font, so passing anything else throws ClassCastException.
        return ((Font) f).getHeight();
    }

    /**
     * Returns the width of the string in the given font.
     */
    public static final int textWidth(Object f, String s) {
        return ((Font) f).stringWidth(s);
    }

    /**
     * Draws a string in the given font and color.
     */
    public static final void drawText(Object f, Graphics g, int color, String s, int x, int y, int anchor) {
        // The colour is set even when f is not a Font, in which case nothing is drawn.
        g.setColor(color);

        if (f instanceof Font) {
            g.setFont((Font) f);
            g.drawString(s, x, y, anchor);
        }
    }

    public Image image;
    public Widget children[];
    public String lines[];
    public int type;
    public int width;
    public int height;
    public int fgColor;
    public int bgColor;
    public Object font;
    public int padding;
    public int timer;
    public int cellWidth;
    public Command leftCommand;
    public Command rightCommand;
    public int selected;
    public int align;

    public Image frames[];

    /**
     * Goes through the two-argument constructor, giving a zero-sized plain widget;
     * distributeWidgets uses these as spacers and sizes them afterwards.
     */
    private Widget() {
        this(0, 0);
    }

    private Widget(int i, int k) {
        count++;

        type = 0;
        width = i;
        height = k;
        // -1 in fgColor or bgColor means no colour: paint skips the background fill when bgColor
        // is -1.
        fgColor = -1;
        bgColor = -1;
    }

    /**
     * Builds a full-screen screen container (type 7) with at most one child; update sends input
     * only to that child and resolves key presses against the two soft commands given here. The
     * black background makes the screen opaque.
     */
    public static final Widget createButton(Widget widget, Command left, Command right) {
        Widget w = new Widget(Screen.width, Screen.height);
        w.type = 7;

        if (widget != null)
            w.children = new Widget[] { widget };

        w.leftCommand = left;
        w.rightCommand = right;

        w.bgColor = 0;
        return w;
    }

    /**
     * A vertical stack (type 8) whose height is the sum of its items' heights, so items must be
     * sized before this call.
     */
    public static final Widget createColumn(Widget items[], int width) {
        Widget w = new Widget();
        int sumHeight = 0;

        for (int i = 0; i < items.length; i++)
            sumHeight += items[i].height;

        w.width = width;
        w.height = sumHeight;
        w.type = 8;
        w.children = items;

        return w;
    }

    /**
     * Horizontal counterpart (type 13): width is the sum of the items' widths.
     */
    public static final Widget createRow(Widget items[], int height) {
        Widget w = new Widget();
        int sumWidth = 0;

        for (int i = 0; i < items.length; i++)
            sumWidth += items[i].width;

        w.width = sumWidth;
        w.height = height;
        w.type = 13;
        w.children = items;

        return w;
    }

    /**
     * Shape of most menu screens: the items stacked in a full-width column, wrapped in a screen
     * container.
     */
    public static final Widget createMenu(Widget items[], Command left, Command right) {
        Widget col = createColumn(items, Screen.width);
        return createButton(col, left, right);
    }

    public static final Widget createTitledMenu(String s, Object f, String s1, Command left, Command right) {
        Widget label = createLabel(s1, labelFont, whiteColor, Screen.width, 8);
        // The scrolling text gets the content height left after the label, less 17 pixels.
        int textHeight = Screen.contentHeight - label.height - 17;
        String wrapped[] = wrapText(f, s, Screen.width);
        Widget textWidget = createListWithArrows(wrapped, f, Screen.width, textHeight);
        return createMenu(new Widget[] { label, textWidget }, left, right);
    }

    /**
     * Stacks an up arrow, a paged text list and a down arrow; both arrows point at the list
     * through partner so they show only while it can scroll.
     */
    public static final Widget createListWithArrows(String as[], Object f, int width, int height) {
        Widget up = createImageWidget(arrowUp, width, 10);
        int listHeight = height - 2 * up.height;
        int n = 0;

        // n becomes the smallest whole number of lines whose height reaches listHeight, so offset
        // is zero or negative and the list gets n full lines. Example: height 70 leaves listHeight
        // 50; with font height 12, n is 5, offset -10 and the list 60 high, making the column 80
        // high rather than 70.
        while (n * fontHeight(f) < listHeight)
            n++;

        int offset = listHeight - n * fontHeight(f);
        Widget list = createSelectList(as, f, listHeight - offset, width);
        up.partner = list;
        Widget down = createImageWidget(arrowDown, width, 10);
        down.partner = list;

        return createColumn(new Widget[] { up, list, down }, width);
    }

    public static final Widget createOptionsMenu(String s, String as[], Object f, Command left, Command right) {
        return createFullMenu(s, null, null, 0, as, f, left, right);
    }

    /**
     * Stacks optional wrapped text and an optional choice list, shares the leftover height among
     * spacers around them, then puts the title on top. Choices get as many rows of font height
     * plus 6 as fit in what the title and text leave.
     */
    public static final Widget createFullMenu(String title, String text, Object font, int lineSpacing, String choices[],
            Object choiceFont, Command left, Command right) {

        int availableHeight = Screen.contentHeight;
        Vector widgets = new Vector();
        Widget titleWidget = null;

        if (title != null) {
            titleWidget = createLabel(title, labelFont, whiteColor, Screen.width, 8);
            availableHeight -= titleWidget.height;
        }

        if (text != null) {
            Widget textWidget = createMultilineText(text, font, lineSpacing, Screen.width);
            availableHeight -= textWidget.height;
            widgets.addElement(textWidget);
        }

        if (choices != null) {
            Widget listWidget = createMenuList(availableHeight, choiceFont, 6, choices, Screen.width);
            availableHeight -= listWidget.height;
            widgets.addElement(listWidget);
        }

        // Runs before the title is inserted so that no spacer lands above the title.
        distributeWidgets(widgets, true, availableHeight, Screen.width);

        if (titleWidget != null)
            widgets.insertElementAt(titleWidget, 0);

        Widget items[] = new Widget[widgets.size()];
        widgets.copyInto(items);

        return createMenu(items, left, right);
    }

    /**
     * Interleaves size + 1 spacers with the widgets in place and splits available across the
     * spacers, the first remainder spacers getting one extra pixel. A vertical split sets the
     * spacers' heights and gives them width fixedSize; a horizontal one does the reverse.
     */
    public static final void distributeWidgets(Vector widgets, boolean vertical, int available, int fixedSize) {
        // Inserting at 2 * i works because each earlier insert shifted the widgets right by one:
        // [A, B] becomes [S, A, B], then [S, A, S, B], then [S, A, S, B, S].
        int nSlots = widgets.size() + 1;
        int i;

        // Insert empty spacer widgets around and between the widgets
        for (i = 0; i < nSlots; i++)
            widgets.insertElementAt(new Widget(), 2 * i);

        // Base size and leftover space
        int baseSize = available / nSlots;
        int remainder = available % nSlots;

        // Size the spacers so they share the available space
        for (i = 0; i < widgets.size(); i += 2) {
            Widget w = (Widget) widgets.elementAt(i);
            // Example: two widgets and 10 pixels give three slots, base 3 and remainder 1, so the
            // spacers are 4, 3 and 3.
            int size = baseSize + (i / 2 < remainder ? 1 : 0);

            if (vertical) {
                w.width = fixedSize;
                w.height = size;
            } else {
                w.width = size;
                w.height = fixedSize;
            }
        }
    }

    /**
     * Type 15 draws all wrapped lines at once; the height covers every line, each lineHeight +
     * spacing tall.
     */
    public static final Widget createMultilineText(String s, Object f, int spacing, int w) {
        Widget result = new Widget();
        int lineHeight = fontHeight(f);
        result.type = 15;
        result.width = w;
        result.font = f;
        result.padding = spacing;
        result.setText(s);
        result.height = result.lines.length * (lineHeight + spacing);

        return result;
    }

    /**
     * align 3 sets the horizontal and vertical centre bits that paint checks; the height is font
     * height plus padding.
     */
    public static final Widget createLabel(String s, Object f, int fgColor, int width, int padding) {
        Widget l = new Widget();
        l.width = width;
        l.textWidth = textWidth(f, s);
        l.type = 5;
        l.lines = new String[] { s };
        l.font = f;
        l.fgColor = fgColor;
        l.height = fontHeight(f) + padding;
        l.align = 3;

        return l;
    }

    /**
     * The timings stay zero until setSlideText runs, and paintSlideText draws nothing while
     * timings[0] is 0.
     */
    public static final Widget createSlidingText(String s, Object f, int color, int width) {
        Widget w = createLabel(s, f, color, width, 2);
        w.type = 6;
        w.timings = new int[5];

        return w;
    }

    public static final Widget createImageWidget(Image image, int width, int height) {
        Widget w = new Widget(width, height);
        w.type = 4;
        w.image = image;

        return w;
    }

    /**
     * Sets the text of a sliding label and restarts its slide timings.
     */
    public final void setSlideText(String s) {
        // Phases in time order: 1600 ms sliding in from the right edge, 1000 ms held at x 0,
        // scrolling for 12 ms per overflowing pixel, an 1800 ms pause, then 1600 ms sliding out;
        // text that fits the screen skips the scroll and the pause. Example: text 200 wide on a
        // 176 screen gives a 288 ms scroll and timings 6288, 4688, 3688, 3400, 1600.
        textWidth = textWidth(font, s);
        lines[0] = s;
        int pause = 0;
        int scrollTime = 0;

        // Text wider than the screen pauses and then scrolls through
        if (textWidth > Screen.width) {
            pause = 1800;
            scrollTime = (textWidth - Screen.width) * 12;
        }

        timings[4] = 1600;
        timings[3] = timings[4] + pause;
        timings[2] = timings[3] + scrollTime;
        timings[1] = timings[2] + 1000;
        timings[0] = timings[1] + 1600;
        // Restarting the timer replays the slide; dispatchInput also rewinds it to timings[0] when
        // it reaches zero, so the text loops.
        timer = timings[0];
    }

    /**
     * Type 9 pager: the height is one page, and rows is the number of scroll positions needed to
     * reach the end of totalHeight in step increments.
     */
    public static final Widget createPager(int totalHeight, int pageHeight, int step, int width) {
        Widget w = new Widget(width, pageHeight);
        w.rows = pageCount(totalHeight, pageHeight, step);
        w.scroll = 0;
        w.selected = 0;
        w.type = 9;
        return w;
    }

    /**
     * A scrolling text box (type 11) that moves one line per key press; itemCount 1 makes
     * dispatchInput scroll on every press instead of moving a cursor inside the page.
     */
    public static final Widget createSelectList(String lines[], Object f, int h, int width) {
        int lineHeight = fontHeight(f);
        Widget l = createPager(lines.length * lineHeight, h, lineHeight, width);
        l.font = f;
        l.fgColor = 0xC0C0C0;
        l.type = 11;
        l.lines = lines;
        l.itemCount = 1;

        return l;
    }

    /**
     * Wraps the text to the widget's width.
     */
    public final void setText(String s) {
        lines = wrapText(font, s, width);
    }

    /**
     * Wraps the text to the widget's width and resets paging to the first page.
     */
    public final void setPagedText(String s) {
        lines = wrapText(font, s, width);
        int lineHeight = fontHeight(font);
        rows = pageCount(lines.length * lineHeight, height, lineHeight);
        scroll = 0;
        selected = 0;
    }

    public static final int pageCount(int total, int pageSize, int step) {
        // The first page holds pageSize pixels and each further page scrolls by step. For
        // total=100, pageSize=48 and step=16: (52+15)/16 = 4 extra, 5 pages. Content that fits
        // on one page gives 1.
        int extra = total <= pageSize ? 0 : (total - pageSize + (step - 1)) / step;
        return 1 + extra;
    }

    /**
     * Visible rows are as many rows of font height plus padding as fit in h, capped at the number
     * of choices. Example: h 100, font 12 and padding 6 give 5 rows; with 3 choices, 3.
     */
    public static final Widget createMenuList(int h, Object f, int padding, String as[], int width) {
        int h1 = h / (fontHeight(f) + padding);
        if (h1 > as.length)
            h1 = as.length;
        return createListWidget(as, h1, f, width, padding);
    }

    /**
     * With n of as.length items visible, one scroll step per item gives as.length - n + 1
     * positions. Example: 7 items, 5 visible, cells 18 high: pageCount(126, 90, 18) is 3, so
     * scroll runs 0 to 2.
     */
    public static final Widget createListWidget(String as[], int n, Object f, int width, int padding) {
        int fontHeightValue = fontHeight(f);
        int cellHeight = fontHeightValue + padding;
        Widget w = createGridWidget(as.length, cellHeight, n, width);
        w.type = 12;
        w.padding = padding;
        w.lines = as;
        w.font = f;
        return w;
    }

    /**
     * cols is the total number of cells; n of them are visible per page.
     */
    public static final Widget createGridWidget(int cols, int cellSize, int n, int width) {
        Widget w = createPager(cols * cellSize, n * cellSize, cellSize, width);
        w.type = 10;
        w.itemCount = n;
        return w;
    }

    /**
     * Horizontal pager: the width is one page and rows counts the steps across totalWidth;
     * vertical is set so LEFT and RIGHT drive it.
     */
    public static final Widget createBarWidget(int totalWidth, int pageWidth, int step, int height) {
        Widget w = new Widget();
        w.width = pageWidth;
        w.height = height;
        w.rows = pageCount(totalWidth, pageWidth, step);
        w.scroll = 0;
        w.selected = 0;
        w.type = 9;
        w.vertical = true;
        return w;
    }

    public static final Widget createTiledBar(int rows, int cellSize, int cols, int height) {
        Widget w = createBarWidget(rows * cellSize, cols * cellSize, cellSize, height);
        w.type = 10;
        w.itemCount = cols;
        return w;
    }

    /**
     * Cells are spaced cellSize + gap apart; cellWidth keeps the gap and padding is added to the
     * height. In initAllScreens, 12 cells of 8 with a gap of 6 give a 14-pixel step and a strip 14
     * high.
     */
    public static final Widget createOverlayWidget(int rows, int cellSize, int height, int cols, int gap, int padding) {
        Widget w = createTiledBar(rows, cellSize + gap, cols, height + padding);
        w.type = 16;
        w.padding = padding;
        w.cellWidth = gap;
        return w;
    }

    private Widget findChildOfKind(int kind) {
        // Depth-first: each child is tested before its own subtree; only containers of type 7, 8
        // and 13 are searched, and the first match is returned.
        switch (type) {
        case 7:
        case 8:
        case 13:
            if (children == null)
                return null;

            for (int i = 0; i < children.length; i++) {
                Widget c = children[i];

                if (c.type == kind)
                    return c;

                Widget result = c.findChildOfKind(kind);

                if (result != null)
                    return result;
            }

            return null;
        }

        return null;
    }

    public static Object labelFont;
    public static Object textFont;
    public static Font mainFont;
    public static Object menuFont;

    public static int whiteColor = 0xFFFFFF;
    public static String confirmLabel;
    public static String cancelLabel;
    public static Image headerImage;
    public static Image arrowUp;
    public static Image arrowDown;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image textIconImage;
    public static Image markerImage;
    public static Image cursorImage;
    public static Image bulletImage;
    public static Image blankImage;
    public static Widget headerWidget;
    public static Widget gameScreen;

    /**
     * Creates the splash screen and loads its image.
     */
    public static final void loadSplash() {
        // The small plain system font; initAllScreens takes its fonts from mainFont, so this has
        // to run first.
        mainFont = Font.getFont(0, 0, 8);
        splashScreen = createButton(null, null, null);

        // If the splash image cannot be read, the splash stays blank because paintScreen draws it
        // only when image is set.
        try {
            splashScreen.image = Image.createImage("/2.png");
        } catch (Exception _ex) {
        }
    }

    /**
     * Builds every screen once into static fields; the order matters, because later screens reuse
     * headerWidget, topBar and infoLabel, and findChildOfKind pulls out labels whose text update
     * later changes. The map screen is sized from the map resource read here.
     */
    public static final void initAllScreens() {
        labelFont = mainFont;
        textFont = mainFont;
        menuFont = mainFont;

        // The soft key bar is one text line plus 2 pixels high.
        Screen.font = textFont;
        Screen.softKeyHeight = (short) (fontHeight(textFont) + 2);
        // Restores progress from record store 1.
        visitedCount = RecordStorage.readFieldInt(1, 0, 0);

        idleTimer = 5000;
        confirmLabel = Tables.texts[122];
        cancelLabel = Tables.texts[123];
        // 1x1 images used only as markers: paintImage compares its image reference against them
        // and draws a gradient arrow or a text line instead of the image.
        arrowUp = Image.createImage(1, 1);
        arrowDown = Image.createImage(1, 1);
        arrowLeft = Image.createImage(1, 1);
        arrowRight = Image.createImage(1, 1);
        textIconImage = Image.createImage(1, 1);
        markerImage = ResourceLoader.loadImage(21);
        // Only slots 0 to 4 are loaded; the empty slots 5 to 8 give the blink cycle in paintMap
        // its hidden frames.
        animFrames = new Image[9];

        for (int i = 0; i < 5; i++)
            animFrames[i] = ResourceLoader.loadImage(0x10 + i);

        cursorImage = animFrames[0];
        bulletImage = ResourceLoader.loadImage(26);
        headerImage = ResourceLoader.loadImage(15);
        headerHeight = headerImage.getHeight();
        // 4 pixels taller than the header image, which paintImage centres inside it.
        headerWidget = createImageWidget(headerImage, Screen.width, headerHeight + 4);

        int topInset = headerWidget.height;

        // Exit (retry/quit) screen: header, then wrapped text between arrows, with the leftover
        // height spread around the text.
        String wrappedText[] = wrapText(menuFont, Tables.texts[0x8F], Screen.width);
        Widget scrollingList = createListWithArrows(wrappedText, menuFont, Screen.width, Screen.contentHeight - topInset);
        Vector exitVec = new Vector();
        exitVec.addElement(scrollingList);
        distributeWidgets(exitVec, true, Screen.contentHeight - (topInset + scrollingList.height), Screen.width);
        exitVec.insertElementAt(headerWidget, 0);

        Widget items[] = toWidgetArray(exitVec);
        exitMenu = createMenu(items, Screen.retryCommand, Screen.quitCommand);

        flashScreen = createButton(null, Screen.selectCommand, Screen.blankRightCommand);

        Widget intro = createButton(null, null, null);
        introScreen = intro;

        Object introFont = menuFont;
        intro.font = introFont;

        StringBuffer sb = new StringBuffer();
        // A run of spaces as wide as the screen pads the start and follows each of the four texts,
        // so the line enters from the right edge and each text is a screen width away from the
        // next.
        int spaceCount = Screen.width / textWidth(introFont, " ");
        char spaces[] = new char[spaceCount];

        for (int i = 0; i < spaceCount; i++)
            spaces[i] = ' ';

        sb.append(spaces);

        for (int i = 0; i < 4; i++) {
            sb.append(Tables.texts[0x99 + i]);
            sb.append(spaces);
        }

        String introText = sb.toString();
        intro.lines = new String[] { introText };
        intro.textWidth = textWidth(introFont, introText);
        // Phase lengths in ms; sums turns them into deadlines, sums[i] being the time left when
        // phase i starts: 36200, 34200, 32200, 30200, 28200, 5700, 5000, 4500, 4000, 2000.
        int introTimings[] = { 2000, 2000, 2000, 2000, 22500, 700, 500, 500, 2000, 2000 };
        int sums[] = new int[introTimings.length];
        sums[sums.length - 1] = introTimings[introTimings.length - 1];

        for (int i = sums.length - 2; i >= 0; i--)
            sums[i] = sums[i + 1] + introTimings[i];

        intro.timings = sums;
        intro.timer = sums[0];
        // 30200 - 15500 = 14700, inside the parallax phase that runs from 30200 down to 4500.
        fadeThreshold = sums[3] - 15500;
        gameScreen = createButton(null, Screen.pauseCommand, Screen.blankRightCommand);
        // 72 rows high to match the image loadShellResources later builds for it.
        topBar = createImageWidget(null, Screen.width, 72);
        topBar.bgColor = 0;

        Widget up = createImageWidget(arrowUp, Screen.width, 10);
        up.bgColor = 0;

        byte top = 6;
        int h = top + topBar.height;
        // Room left for the menu list after a 6-pixel strip, the top bar, two 10-pixel arrows and
        // a 4-pixel bottom margin.
        int h1 = Screen.contentHeight - (h + 2 * up.height + 4);
        Widget list = createMenuList(h1, labelFont, 6, Tables.menuTexts, Screen.width);
        up.partner = list;
        Widget down = createImageWidget(arrowDown, Screen.width, 10);
        down.partner = list;

        Widget innerScreen = createColumn(new Widget[] { up, list, down }, Screen.width);
        Vector sepScreen = new Vector();
        sepScreen.addElement(innerScreen);
        int sp3 = Screen.contentHeight - (h + innerScreen.height + 4);
        distributeWidgets(sepScreen, true, sp3, Screen.width);
        Widget spacer = (Widget) sepScreen.elementAt(0);

        // Blackens the first spacer so the area under the top bar is black.
        if (spacer.type == 0)
            spacer.bgColor = 0;

        // Final order: 6-pixel black strip, top bar, zero-height black spacer, then the spacer,
        // list column and spacer group, and a 4-pixel bottom spacer.
        spacer = new Widget(Screen.width, 0);
        spacer.bgColor = 0;
        sepScreen.insertElementAt(spacer, 0);
        sepScreen.insertElementAt(topBar, 0);

        spacer = new Widget(Screen.width, 6);
        spacer.bgColor = 0;
        sepScreen.insertElementAt(spacer, 0);

        sepScreen.addElement(new Widget(Screen.width, 4));

        items = toWidgetArray(sepScreen);
        mainMenu = createMenu(items, Screen.selectCommand, Screen.blankRightCommand);

        // -1 means the map cursor is not moving.
        movingFrom = -1;
        movingTo = -1;

        try {
            // Reads the map resource in order: grid size as three bytes, pixel width and height as
            // shorts, cell size and view offset, one ignored byte and the node count; then each
            // node's region, x, y and four edge indices; then the edges with their point lists;
            // then tileNode and tileIndex for every level. Counts are signed bytes, so values
            // above 127 would read as negative. An IOException leaves whatever was read so far.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/2.dat"));
            mapCols = in.readByte();
            mapRows = in.readByte();
            mapLayers = in.readByte();
            // tileCount covers every grid position, and the two per-level arrays that follow hold
            // exactly that many entries each.
            tileCount = mapCols * mapRows * mapLayers;
            tileNode = new byte[tileCount];
            tileIndex = new byte[tileCount];
            mapPixelWidth = in.readShort();
            // Centres the map horizontally.
            mapOffsetX = (Screen.width - mapPixelWidth) / 2;
            mapPixelHeight = in.readShort();
            mapOffsetY = 0;
            cellSize = in.readByte();
            viewOffset = in.readByte();
            in.readByte();
            nodeCount = in.readByte();
            nodeRegion = new byte[nodeCount];
            nodeX = new short[nodeCount];
            nodeY = new short[nodeCount];
            edgeUp = new byte[nodeCount];
            edgeDown = new byte[nodeCount];
            edgeLeft = new byte[nodeCount];
            edgeRight = new byte[nodeCount];

            for (int i = 0; i < nodeCount; i++) {
                nodeRegion[i] = in.readByte();
                nodeX[i] = in.readShort();
                nodeY[i] = in.readShort();
                edgeUp[i] = in.readByte();
                edgeDown[i] = in.readByte();
                edgeLeft[i] = in.readByte();
                edgeRight[i] = in.readByte();
            }

            edgeCount = in.readByte();
            edgeRegion = new byte[edgeCount];
            edgeFrom = new byte[edgeCount];
            edgeTo = new byte[edgeCount];
            edgePointsX = new short[edgeCount][];
            edgePointsY = new short[edgeCount][];

            for (int i = 0; i < edgeCount; i++) {
                edgeRegion[i] = in.readByte();
                edgeFrom[i] = in.readByte();
                edgeTo[i] = in.readByte();
                byte pointCount = in.readByte();
                edgePointsX[i] = new short[pointCount];
                edgePointsY[i] = new short[pointCount];
                for (int j = 0; j < pointCount; j++) {
                    edgePointsX[i][j] = in.readShort();
                    edgePointsY[i][j] = in.readShort();
                }

            }

            for (int i = 0; i < tileCount; i++)
                tileNode[i] = in.readByte();

            for (int i = 0; i < tileCount; i++)
                tileIndex[i] = in.readByte();

            // Inverse of the two per-level arrays: for example tileNode[5] = 2 with tileIndex[5] =
            // 1 stores 5 in nodeTileLookup[2][1]. Slots must be below mapLayers.
            nodeTileLookup = new byte[nodeCount][mapLayers];

            for (int k = 0; k < tileCount; k++) {
                int i = tileNode[k];
                int j = tileIndex[k];
                nodeTileLookup[i][j] = (byte) k;
            }

            in.close();
        } catch (IOException _ex) {
        }

        numberLabel = createLabel("", menuFont, 0xFFA000, Screen.width, 4);
        mapWidget = new Widget();
        mapWidget.height = mapPixelHeight;
        // 1170 ms is nine 130 ms blink frames.
        mapWidget.timer = 1170;

        // Shared by the map screen and the level picker: the name of the current node slides
        // across it.
        infoLabel = createSlidingText("", menuFont, 0xFFA000, Screen.width);
        Vector levelVec = new Vector();

        h = mapPixelHeight + infoLabel.height;
        levelVec.addElement(infoLabel);
        sp3 = Screen.contentHeight - h;
        distributeWidgets(levelVec, true, sp3, Screen.width);

        // Map on top, then the info label with spacers filling the rest of the content height.
        levelVec.insertElementAt(mapWidget, 0);
        items = toWidgetArray(levelVec);
        mapScreen = createMenu(items, Screen.selectCommand, Screen.backCommand);
        mapScreen.bgColor = 0;

        // Each label reflects the current sound or vibration setting.
        optionLabels = new String[2];
        optionLabels[0] = EventSink.isSoundOn() ? Tables.texts[0x85] : Tables.texts[0x87];
        String optionLabel2 = EventSink.isVibrationOn() ? Tables.texts[0x86] : Tables.texts[0x88];
        optionLabels[1] = optionLabel2;
        optionsScreen = createOptionsMenu(Tables.texts[0x71], optionLabels, menuFont, Screen.changeCommand,
                Screen.backCommand);
        returnScreen = mainMenu;

        // Choices run cancel then confirm; update compares the selection against these same String
        // objects.
        String leaveLevelLabels[] = { cancelLabel, confirmLabel };
        leaveLevelScreen = createFullMenu(null, Tables.texts[0x8E], menuFont, 0, leaveLevelLabels, menuFont,
                Screen.selectCommand, Screen.backCommand);

        statusLabel = createSlidingText("", mainFont, 0xFFA000, Screen.width);
        titleLabel = createLabel(Tables.texts[0x6F], labelFont, whiteColor, Screen.width, 8);
        previewIcon = createImageWidget(null, Screen.width, 100);
        Vector levelPickerVec = new Vector();
        // Height left for spacers on the level screen after twice the title height, the 100-pixel
        // preview and the status label.
        int remaining = Screen.contentHeight - 2 * titleLabel.height - previewIcon.height - statusLabel.height;

        Vector rowArr = new Vector();
        // One 14-pixel cell per visible slot, at most the 12 slots that rewardIndices covers.
        // Example: a 128-pixel screen shows 9 slots, and the strip scrolls through 4 positions.
        int levelCols = Screen.width / 14;

        if (levelCols > 12)
            levelCols = 12;

        // 12 cells of 8 pixels with gaps of 6 in a strip 14 high with padding 6; paintCell centres
        // the 8-pixel highlight in each 14-pixel cell.
        Widget cells = createOverlayWidget(12, 8, 8, levelCols, 6, 6);
        // paintList steps across by cellWidth + textWidth, 6 + 8 = 14.
        cells.textWidth = 8;

        rowArr.addElement(cells);
        // Centres the strip horizontally in a 14-pixel-high row.
        distributeWidgets(rowArr, false, Screen.width - cells.width, 14);
        Widget row = createRow(toWidgetArray(rowArr), 14);
        levelPickerVec.addElement(previewIcon);
        levelPickerVec.addElement(row);
        distributeWidgets(levelPickerVec, true, remaining - row.height, Screen.width);
        levelPickerVec.insertElementAt(titleLabel, 0);
        levelPickerVec.addElement(statusLabel);
        items = toWidgetArray(levelPickerVec);
        levelScreen = createButton(createColumn(items, Screen.width), Screen.backCommand, Screen.blankLeftCommand);
        levelScreen.bgColor = 0;

        resetScreen = createFullMenu(null, Tables.texts[0x8C], menuFont, 0, new String[] { cancelLabel, confirmLabel },
                menuFont, Screen.selectCommand, Screen.backCommand);
        // The reset screen's message widget, rewritten as the reset proceeds.
        slotLabel = resetScreen.findChildOfKind(15);

        String creditsStr = Tables.replaceAll(Tables.texts[0x69], "Acme Games", "Acme Games Inc");
        creditsScreen = createTitledMenu(creditsStr, menuFont, Tables.texts[0x73], Screen.backCommand,
                Screen.blankLeftCommand);
        helpItems = (new String[] { Tables.texts[0x4C], Tables.texts[0x4D], Tables.texts[0x4E] });
        helpMenu = createOptionsMenu(Tables.texts[0x72], helpItems, menuFont, Screen.selectCommand,
                Screen.backCommand);
        returnFrom = mainMenu;

        helpPage1 = createTitledMenu(Tables.texts[0x4F], menuFont, Tables.texts[0x4C], Screen.backCommand,
                Screen.blankLeftCommand);
        helpPage2 = createTitledMenu(Tables.texts[0x50], menuFont, Tables.texts[0x4D], Screen.backCommand,
                Screen.blankLeftCommand);
        helpPage3 = createTitledMenu(Tables.texts[0x51], menuFont, Tables.texts[0x4E], Screen.backCommand,
                Screen.blankLeftCommand);
        quitScreen = createFullMenu(null, Tables.texts[0x8D], menuFont, 0, new String[] { cancelLabel, confirmLabel },
                menuFont, Screen.selectCommand, Screen.backCommand);
        // Restores best scores from record store 2.
        bestScores = RecordStorage.readField(2, 0, 0);
        // Radius of the band used when sliding from the map into the level picker; the picker's
        // top row is 2 * rowOffset + 6 high to match the band's final position.
        rowOffset = cellSize / 2 + 15;

        // paintMap draws the map screen into this row through paintChild with the last slide
        // values, so the band from the slide stays visible above the level list.
        topRowWidget = new Widget(Screen.width, 2 * rowOffset + 6);
        h = topRowWidget.height + infoLabel.height + numberLabel.height;
        levelList = createMenuList(Screen.contentHeight - h, labelFont, 6, Tables.levelNames, Screen.width);

        Vector partsVec = new Vector();
        partsVec.addElement(numberLabel);
        partsVec.addElement(levelList);
        distributeWidgets(partsVec, true, Screen.contentHeight - (h + levelList.height), Screen.width);
        partsVec.insertElementAt(infoLabel, 0);
        partsVec.insertElementAt(topRowWidget, 0);
        items = toWidgetArray(partsVec);
        levelPicker = createMenu(items, Screen.selectCommand, Screen.backCommand);

        // 46 = 6 + 2 * 20, matching the band of radius 20 slid in from the flash screen; paintMap
        // draws the game screen into it.
        headerSpacer = new Widget(Screen.width, 46);
        topInset = headerSpacer.height + headerWidget.height;

        Widget winList = createListWithArrows(new String[0], menuFont, Screen.width,
                Screen.contentHeight - topInset - 15);
        // The text list inside winDialog that receives the unlock message.
        winLabel = winList.findChildOfKind(11);
        Vector winVec = new Vector();
        winVec.addElement(winList);
        distributeWidgets(winVec, true, Screen.contentHeight - (topInset + winList.height), Screen.width);
        winVec.insertElementAt(headerWidget, 0);
        winVec.insertElementAt(headerSpacer, 0);
        items = toWidgetArray(winVec);
        winDialog = createMenu(items, Screen.selectCommand, Screen.blankRightCommand);

        topInset = headerWidget.height + 2;

        Widget blueprintWidget = createListWithArrows(new String[0], menuFont, Screen.width,
                Screen.contentHeight - topInset - 16);
        // The list inside resultScreen that shows the level result and the bonus text.
        messageLabel = blueprintWidget.findChildOfKind(11);

        Vector horzVec = new Vector();
        horzVec.addElement(blueprintWidget);
        distributeWidgets(horzVec, true, Screen.contentHeight - (topInset + blueprintWidget.height), Screen.width);
        horzVec.insertElementAt(headerWidget, 0);
        items = toWidgetArray(horzVec);
        resultScreen = createMenu(items, Screen.selectCommand, Screen.blankRightCommand);

        pendingLevel = -1;
        pauseScreen = createOptionsMenu(Tables.texts[0x80], Tables.pauseMenuTexts, mainFont, Screen.selectCommand,
                Screen.blankRightCommand);

        // 52 = 6 + 2 * 23, matching the 23-pixel band used for hint dialogs; paintMap draws the
        // game screen into it.
        spacerWidget = new Widget(Screen.width, 52);
        topInset = spacerWidget.height + headerWidget.height;

        Widget titleWidget = createListWithArrows(new String[0], menuFont, Screen.width,
                Screen.contentHeight - topInset - 8);
        // Child 1 of the arrow column is its text list.
        resultText = titleWidget.children[1];

        Vector verticalVec = new Vector();
        verticalVec.addElement(titleWidget);
        distributeWidgets(verticalVec, true, Screen.contentHeight - (topInset + titleWidget.height), Screen.width);
        verticalVec.insertElementAt(headerWidget, 0);
        verticalVec.insertElementAt(spacerWidget, 0);

        items = toWidgetArray(verticalVec);
        resultDialog = createMenu(items, Screen.selectCommand, Screen.blankRightCommand);
        blackScreen = createButton(null, null, null);

        previewFrame = createImageWidget(null, Screen.width, Screen.height);
        previewBox = createButton(previewFrame, Screen.selectCommand, Screen.blankRightCommand);

        slideOutScreen = createButton(null, null, null);
        direction = 1;

        slideTransition = createButton(null, null, null);
        transitionMode = 1;

        // Holds only the header; paintScreen shifts it up from the 46-pixel offset it has in
        // winDialog to the top, where resultScreen shows it.
        slideWidget = createMenu(new Widget[] { headerWidget }, null, null);

        zoomWidget = createButton(null, null, null);
        fadeWidget = createButton(null, null, null);
        transitionWidget = createButton(null, null, null);
        System.gc();

    }

    /**
     * Recursively renders this widget and its children using the appropriate screen-specific drawing logic.
     */
    public final void paint(Graphics g) {

        // The game screen draws itself through LevelScene and skips the widget tree.
        if (this == gameScreen) {
            LevelScene.render(g, 0, 0, Screen.width, Screen.height);
            return;
        }

        // The background uses the widget's own size in the current translated coordinates.
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
        }

        switch (type) {

        case 15: // multiline text
            g.setColor(0xFFFFFF);
            drawTextLines(g, lines, 0, 0, font, fgColor, 0, 0, lines.length);
            break;

        case 5: { // simple aligned text
            String text = lines[0];
            int textH = fontHeight(font);

            int x = 0;
            int y = 0;

            // Alignment bits: 1 centres and 8 right-aligns horizontally, 2 centres and 32
            // bottom-aligns vertically; otherwise the text sits at the top left.
            if ((align & 1) != 0)
                x = (width - textWidth) / 2; // horizontal center
            else if ((align & 8) != 0)
                x = width - textWidth; // right

            if ((align & 2) != 0)
                y = (height - textH) / 2; // vertical center
            else if ((align & 32) != 0)
                y = height - textH; // bottom

            drawText(font, g, fgColor, text, x, y, 0);
            break;
        }

        case 6: // sliding text
            paintSlideText(g);
            break;

        case 0: // plain widget (map view, spacers)
            paintMap(g);
            break;

        case 4: // image item
            paintImage(g);
            break;

        case 8: { // vertical container
            if (children == null)
                break;

            // Each child is drawn at the origin after translating down by the heights of those
            // before it; the total is undone at the end so the caller's origin is restored.
            int offsetY = 0;

            for (int i = 0; i < children.length; i++) {
                Widget child = children[i];
                child.paint(g);
                offsetY += child.height;
                g.translate(0, child.height);
            }

            g.translate(0, -offsetY);
            break;
        }

        case 13: { // horizontal container
            if (children == null)
                break;

            int offsetX = 0;

            for (int i = 0; i < children.length; i++) {
                Widget child = children[i];
                child.paint(g);
                offsetX += child.width;
                g.translate(child.width, 0);
            }

            g.translate(-offsetX, 0);
            break;
        }

        case 7: // screen container
            // The screen effect is drawn before the child tree, so the tree paints over it; for
            // slideWidget the translation it applies also moves the child.
            paintScreen(g);

            if (children != null && children.length > 0)
                children[0].paint(g);
            break;

        case 12: // list box
        case 16: // icon list / tab list
            paintList(g);
            break;

        case 11: // paged text box
            paintPagedText(g);
            break;

        }
    }

    private void paintMap(Graphics g) {
        // Map screen: background, markers on locked nodes, a blinking marker on the node of the
        // next level, then the cursor.
        if (this == mapWidget) {

            // Map area translate
            g.translate(mapOffsetX, mapOffsetY);

            // Draw map background
            if (mapBackground != null)
                g.drawImage(mapBackground, 0, 0, 0);

            // Mark nodes that are still locked
            for (int i = 0; i < nodeCount; i++) {

                int requiredStage = nodeTileLookup[i][0];

                // A node counts as locked until visitedCount reaches its first level.
                if (visitedCount < requiredStage) {
                    short nx = nodeX[i];
                    short ny = nodeY[i];

                    int sx = nx - viewOffset;
                    int sy = ny - viewOffset;

                    g.drawImage(markerImage, sx, sy, 0);
                }
            }

            // Highlight next available playable node
            if (Screen.currentScreen == mapScreen && visitedCount != tileCount) {
                // visitedCount is the index of the next level, and tileNode gives its node.
                byte tile = tileNode[visitedCount];

                short tx = nodeX[tile];
                short ty = nodeY[tile];

                int sx = tx - viewOffset;
                int sy = ty - viewOffset;

                // The frame index runs 0 to 8 as the timer falls from 1170 to 1; for example timer
                // 650 gives frame 4. Frames 5 to 8 are empty, so the marker is hidden for the last
                // part of each cycle.
                int frame = (1170 - mapWidget.timer) / 130;

                Image img;

                if ((img = animFrames[frame]) != null)
                    g.drawImage(img, sx, sy, 0);
            }

            // Draw cursor at current node, or along the edge while moving
            int timer = 0;
            int cx, cy;

            // At rest the cursor sits on its node; otherwise it is interpolated along the edge's
            // path.
            if (movingFrom == -1) {
                cx = nodeX[currentNode];
                cy = nodeY[currentNode];
            } else {
                // mapScreen.timer runs from 400 down to 0 during a move. Starting from the
                // to-node, 400 - timer makes the same code run the path from its last point back
                // to its first.
                timer = mapScreen.timer;

                // Handle direction
                if (currentNode != movingFrom) {
                    timer = 400 - mapScreen.timer;
                }

                short[] gx = edgePointsX[movingEdge];
                short[] gy = edgePointsY[movingEdge];

                short x0 = gx[0];
                short y0 = gy[0];
                short x1 = gx[gx.length - 1];
                short y1 = gy[gy.length - 1];

                // Paths of exactly three points bend at the middle point; other lengths go
                // straight through the midpoint of the two end points.
                int midX = (gx.length == 3) ? gx[1] : (x0 + x1) / 2;
                int midY = (gy.length == 3) ? gy[1] : (y0 + y1) / 2;

                // Timer 400 to 200 covers first point to midpoint, 200 to 0 midpoint to last
                // point. Example: timer 300 puts the cursor halfway between the first point and
                // the midpoint.
                if (timer >= 200) {
                    cx = x0 + (400 - timer) * (midX - x0) / 200;
                    cy = y0 + (400 - timer) * (midY - y0) / 200;
                } else {
                    cx = midX + (200 - timer) * (x1 - midX) / 200;
                    cy = midY + (200 - timer) * (y1 - midY) / 200;
                }
            }

            int px = cx - viewOffset;
            int py = cy - viewOffset;

            g.drawImage(cursorImage, px, py, 0);
            g.translate(-mapOffsetX, -mapOffsetY);

        } else if (this == topRowWidget) {
            // The level picker's top row and the dialog spacers show another screen through a band
            // clipped with the last slide values.
            paintChild(mapScreen, g, slideX, slideY, slideOffset);
        } else if (this == spacerWidget || this == headerSpacer) {
            paintChild(gameScreen, g, slideX, slideY, slideOffset);
        }
    }

    private void paintScreen(Graphics g) {

        // A dark vertical stripe at x 20 on ordinary menu screens.
        if (this != levelScreen && this != mapScreen && this != splashScreen && this != introScreen) {
            g.setColor(0x303030);
            g.fillRect(20, 0, 4, Screen.height);
        }

        // Splash: the image centred on black, plus the loading message and bar.
        if (this == splashScreen) {
            if (image != null) {
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.drawImage(image, Screen.width / 2, Screen.height / 2, 3);
                paintHud(g, mainFont, 0xF4B800);
            }
            return;
        }

        // Intro, by timer against its deadlines: above 30200 a centred still image; down to 4500
        // the parallax scene; then 500 ms of white, 2000 ms of two images, and a final image at
        // top centre.
        if (this == introScreen) {
            if (timer > timings[3]) {
                if (image != null) {
                    g.setColor(bgColor);
                    g.fillRect(0, 0, Screen.width, Screen.height);
                    g.drawImage(image, Screen.width / 2, Screen.height / 2, 3);
                }
                return;
            }

            if (timer > timings[7]) {
                // The parallax needs the seven frames loaded when update enters this phase; until
                // then nothing is drawn.
                if (frames.length < 5)
                    return;

                int speed = 0;
                int step = 1;

                // The layers hold still until 28200, then scroll over the span from 28200 to 4500.
                if (timer <= timings[4]) {
                    speed = timings[4] - timer;
                    step = timings[4] - timings[7];
                }

                paintParallax(g, speed, step);

                // Until 5700 the text line scrolls in from the right edge; from 5700 to 5000 two
                // images slide in from the left; from 5000 to 4500 they move on to their final
                // places.
                if (timer > timings[5]) {
                    int w = timings[4] - timer;
                    // shift grows from 0 at 28200 to textWidth at 5700, so the whole padded line
                    // passes once; while the timer is above 28200 shift is negative and the text
                    // lies beyond the right edge.
                    int shift = w * textWidth / (timings[4] - timings[5]);
                    drawText(font, g, 0xFFFFFF, lines[0], Screen.width - shift, Screen.height - 50, 0);
                } else if (timer > timings[6]) {
                    for (int i = 0; i < 2; i++) {
                        Image img = frames[5 + i];

                        int imgW = img.getWidth();
                        // Image 5 gets a 20-pixel pad and image 6 none. Example: a 60-pixel image
                        // 5 on a 176 screen moves from -80 to 96 here, then from 96 to 116 in the
                        // next phase, ending flush with the right edge.
                        int pad = (1 - i) * 20;

                        int xStart = -imgW - pad;
                        int xEnd = Screen.width - imgW - pad;

                        int delta = xEnd - xStart;

                        int t = timings[5] - timer;
                        int span = timings[5] - timings[6];

                        g.drawImage(img, xStart + t * delta / span, 40, 0);
                    }
                } else {
                    for (int i = 0; i < 2; i++) {
                        Image img = frames[5 + i];

                        int imgW = img.getWidth();
                        int pad = (1 - i) * 20;

                        int xStart = Screen.width - imgW - pad;
                        int xEnd = xStart + pad;

                        int delta = xEnd - xStart;

                        int t = timings[6] - timer;
                        int span = timings[6] - timings[7];

                        g.drawImage(img, xStart + t * delta / span, 40, 0);
                    }
                }

                return;
            }

            // 500 ms of white between 4500 and 4000.
            if (timer > timings[8]) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Screen.width, Screen.height);
                return;
            }

            if (timer > timings[9]) {
                g.drawImage(frames[0], 0, 40, 0);
                // Anchor 24 pins the second image's top right corner at the right edge.
                g.drawImage(frames[1], Screen.width - 1, 40, 24);
                return;
            }

            // Last 2000 ms: the image at top centre on the background colour.
            if (image != null) {
                g.setColor(bgColor);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.drawImage(image, Screen.width / 2, 6, 17);
            }
            return;
        }

        if (this == slideOutScreen) {
            // first runs from 0 to -contentHeight as the timer falls from 600; with direction -1
            // it runs from -contentHeight to 0. fromScreen is drawn above toScreen in both cases.
            // Example: timer 300 with content height 160 gives -80.
            int first = -((600 - timer) * Screen.contentHeight) / 600;

            if (direction == -1)
                first = -Screen.contentHeight - first;

            g.translate(0, first);
            fromScreen.paint(g);

            g.translate(0, Screen.contentHeight);
            toScreen.paint(g);

            g.translate(0, -Screen.contentHeight);
            g.translate(0, -first);
            return;
        }

        if (this == slideTransition) {
            // slideFrom is drawn only inside the band set by update; the rest stays the
            // container's black.
            paintChild(slideFrom, g, slideX, slideY, slideOffset);
            return;
        }

        if (this == slideWidget) {
            // The offset falls from 46 to 0 over 800 ms.
            int progress = headerSpacer.height - (800 - timer) * headerSpacer.height / 800;
            g.translate(0, progress);
            return;
        }

        if (this == zoomWidget) {
            int pad;

            // During the first 600 ms the band shrinks by up to 20 pixels at top and bottom while
            // the game screen shows through it; after that only the header image is drawn.
            if (timer > 600)
                pad = (1200 - zoomWidget.timer) * 20 / 600;
            else
                pad = 20;

            int x = slideX + pad;
            int y = slideY + pad;

            if (timer > 600)
                paintChild(gameScreen, g, x, y, slideOffset);

            // The header image starts at the shrunken band's lower edge and, in the last 600 ms,
            // rises to y 0 in step with the timer.
            int start = slideOffset;
            start += Screen.contentHeight - y;

            if (timer > 600) {
                g.drawImage(headerWidget.image, Screen.width / 2, start, 17);
                return;
            }

            start -= (600 - timer) * start / 600;
            g.drawImage(headerWidget.image, Screen.width / 2, start, 17);
            return;
        }

        if (this == transitionWidget) {
            // dim is the axis across which the bands close: screen width when landscape, height
            // otherwise; panelW is the other axis.
            int dim = landscape ? Screen.width : Screen.height;
            int half = dim / 2;

            int panelW = landscape ? Screen.height : Screen.width;
            int panelX = 0;
            int panelY = 0;

            // Last 800 ms: a background fill plus a 2-pixel bar across the centre whose length
            // shrinks from half of panelW at timer 800 to nothing at 400; below 400 the length is
            // zero or negative and fillRect draws nothing. Example: panelW 176 gives an 88-pixel
            // bar at 800 and 44 at 600.
            if (timer <= 800) {
                g.setColor(bgColor);
                g.fillRect(0, 0, Screen.width, Screen.height);

                g.setColor(fgColor);

                int barThickness = 2;
                int barBorder = half - 1;

                int barOffset = (1200 - timer) * (panelW / 2) / 800;
                int barLength = panelW - 2 * barOffset;

                int barX = landscape ? barBorder : barOffset;
                int barY = landscape ? barOffset : barBorder;
                int barW = landscape ? barThickness : barLength;
                int barH = landscape ? barLength : barThickness;

                g.fillRect(barX, barY, barW, barH);
                return;
            }

            // First 1200 ms: bands of bgColor grow from both edges, revealAmt going from 0 to
            // half.
            int revealAmt = (2000 - timer) * half / 1200;
            int remainAmt = half - revealAmt;

            g.setColor(bgColor);

            int grayW, grayH;

            if (landscape) {
                grayW = revealAmt;
                grayH = panelW;
            } else {
                grayW = panelW;
                grayH = revealAmt;
            }

            // The band at the near edge.
            g.fillRect(0, 0, grayW, grayH);

            // mirrored band on the opposite side
            if (landscape)
                panelX = dim - revealAmt;
            else
                panelY = dim - revealAmt;

            g.fillRect(panelX, panelY, grayW, grayH);

            // gradient on the remaining area
            int stripeX, stripeY;

            if (landscape) {
                stripeX = revealAmt;
                stripeY = 0;
                grayW = remainAmt;
            } else {
                stripeX = 0;
                stripeY = revealAmt;
                grayH = remainAmt;
            }

            // The two gradient strips fill the gap between the bands, the second with the colours
            // swapped, so they meet at the centre.
            DrawUtil.fillGradient(g, !landscape, stripeX, stripeY, grayW, grayH, bgColor, fgColor, 0, 1, 0);

            // mirrored gradient
            if (landscape)
                stripeX = half;
            else
                stripeY = half;

            DrawUtil.fillGradient(g, !landscape, stripeX, stripeY, grayW, grayH, fgColor, bgColor, 0, 1, 0);
            return;
        }

        if (this == fadeWidget) {
            int halfW = Screen.width / 2;
            int halfH = Screen.height / 2;

            // Over 2000 ms: while timer is above 1000, fadeFrom is covered by a black cross
            // growing from the centre; below 1000, fadeTo is revealed through a cross growing the
            // same way on black. dx reaches halfW at the end of each half.
            int phase = (timer > 1000) ? 1 : 0;
            int threshold = (phase == 0) ? 1000 : 2000;
            int dx = (threshold - timer) * halfW / 1000;
            int dy = (threshold - timer) * halfH / 1000;

            if (phase == 0) {
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);

                g.setClip(halfW - dx, 0, 2 * dx, Screen.height);
                fadeTo.paint(g);

                g.setClip(0, halfH - dy, Screen.width, 2 * dy);
                fadeTo.paint(g);
            } else {
                fadeFrom.paint(g);
                g.setClip(0, 0, Screen.width, Screen.height);

                g.setColor(0);
                g.fillRect(halfW - dx, 0, 2 * dx, Screen.height);
                g.fillRect(0, halfH - dy, Screen.width, 2 * dy);
            }

            return;
        }

        // The loading screen shows only the message and the progress bar.
        if (this == blackScreen) {
            paintHud(g, labelFont, 0x808080);
            return;
        }

        // Flashing screen (banding effect)
        if (this != flashScreen)
            return;

        // The timer runs from 800 down in 80 ms phases: odd phases fill the screen grey, even ones
        // show the level banner on black. Grey levels: phase 9 white, then 204, 153, 102 and 51
        // for phases 7, 5, 3 and 1.
        int phase = timer / 80;
        boolean showFlash = (phase % 2 == 1);

        if (showFlash) {
            int t = 1 + phase / 2;
            int c = t * 255 / 5;
            g.setColor(c << 16 | c << 8 | c);
            g.fillRect(0, 0, Screen.width, Screen.height);
            return;
        }

        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        // Anchor 20 places the banner by its top left corner.
        g.drawImage(LevelScene.banner, LevelScene.bannerX, LevelScene.bannerY, 20);
    }

    /**
     * Draws the loading message and the loading bar.
     */
    private void paintHud(Graphics g, Object font, int color) {
        int screenWidth = Screen.width;
        int centerX = screenWidth >> 1;
        // The message sits 18 pixels above the bottom, bottom-centred by anchor 33; the bar
        // follows 2 pixels lower.
        int y = Screen.height - 10 - 6 - 2;

        // Draw message string (if present)
        String message = GameMIDletECKO.statusText;
        if (message != null)
            drawText(font, g, color, message, centerX, y, 33);

        // Draw loading bar
        int barW = 64;
        // Shift binds looser than minus, so this is (screenWidth - 64) / 2, centring the bar.
        int barX = screenWidth - barW >> 1;
        y += 2;

        g.setColor(color);
        g.drawRect(barX, y, barW - 1, 9);

        if (GameMIDletECKO.total > 0) {
            int innerW = barW - 4;
            // The fill uses the 60 pixels inside the border. Example: progress 30 of 60 fills 30
            // pixels. Nothing is filled while total is 0.
            int filledW = GameMIDletECKO.progress * innerW / GameMIDletECKO.total;
            g.fillRect(barX + 2, y + 2, filledW, 6);
        }
    }

    /**
     * Draws the given image based on its role (arrow, icon, or general image).
     */
    private void paintImage(Graphics g) {
        if (image == null)
            return;

        // Custom rendering for directional arrows
        if (image == arrowUp || image == arrowDown || image == arrowLeft || image == arrowRight) {

            // partner is the list the arrow belongs to; up and left show unless it is at scroll 0,
            // down and right unless it is at the last position.
            int scroll = partner.scroll;

            if (image == arrowUp && scroll != 0) {
                DrawUtil.fillGradient(g, true, (width - 7) / 2, 7, 7, 4, 0xE09014, 0xECC280, 1, -1, 0);
            } else if (image == arrowDown && scroll != partner.rows - 1) {
                DrawUtil.fillGradient(g, true, (width - 7) / 2, 3, 7, 4, 0xE09014, 0xECC280, 1, 1, 0);
            } else if (image == arrowLeft && scroll != 0) {
                DrawUtil.fillGradient(g, false, 7, (height - 7) / 2, 4, 7, 0xE09014, 0xECC280, 1, -1, 0);
            } else if (image == arrowRight && scroll != partner.rows - 1) {
                DrawUtil.fillGradient(g, false, 3, (height - 7) / 2, 4, 7, 0xE09014, 0xECC280, 1, 1, 0);
            }

        } else if (image == textIconImage) {
            // The text marker draws a text at x 20 instead of an image.
            drawText(menuFont, g, 0xFFFFFF, Tables.texts[0x6C], 20, height / 2, 0);
        } else {
            // Generic centered image
            int imgW = width;
            int imgH = height;
            g.drawImage(image, imgW / 2, imgH / 2, 3);
        }
    }

    /**
     * Paints animated sliding text based on scroll timing.
     */
    private void paintSlideText(Graphics g) {
        // Zero timings mean setSlideText has not run yet.
        if (timings[0] == 0)
            return;

        int offset = 0;

        // Sliding window animation (all cases)
        if (timer >= timings[1]) {
            // The text is drawn at x = Screen.width - offset. Sliding in, offset goes from 0 to
            // Screen.width, so the text moves from the right edge to x 0.
            offset = (timings[0] - timer) * Screen.width / (timings[0] - timings[1]);
        } else if (timer >= timings[2]) {
            offset = Screen.width;
        } else if (timer >= timings[3]) {
            // Scroll: offset goes from Screen.width to textWidth, leaving the text's right end at
            // the right edge. Example: text 200 wide on a 176 screen, halfway through the 288 ms
            // scroll, gives offset 188 and x -12.
            offset = Screen.width + (timings[2] - timer) * (textWidth - Screen.width) / (timings[2] - timings[3]);
        } else if (timer >= timings[4]) {
            offset = textWidth;
        } else if (timer > 0) {
            int extra = (textWidth > Screen.width) ? textWidth : Screen.width;
            // Slide out: offset grows by up to 2000 beyond the larger of textWidth and
            // Screen.width, carrying the text off the left edge.
            offset = ((timings[4] - timer) * 2000 / timings[4]) + extra;
        }

        drawText(font, g, 0xFFA000, lines[0], Screen.width - offset, 0, 0);
    }

    /**
     * Paints the current page of a paged text window.
     */
    private void paintPagedText(Graphics g) {
        // Shifts the Graphics up by scroll lines and asks drawTextLines to start at line scroll,
        // whose own offset cancels the shift, so the first visible line lands at the top of the
        // clip.
        int lineH = fontHeight(font);
        int totalH = lineH + padding;

        // Clip to widget region
        g.setClip(0, 0, width, height);

        // Translate to scroll position
        g.translate(0, -(scroll * totalH));

        // Draw text with consistent padding
        g.setColor(0xFFFFFF);
        // A single page draws every line; otherwise as many lines as fit the height, rounded up to
        // include a cut-off line except on the last page. Example: height 64 and 12-pixel lines
        // give 6 lines, or 5 on the last page.
        int linesToDraw = (rows == 1) ? lines.length : (height + (scroll == rows - 1 ? 0 : totalH - 1)) / totalH;
        drawTextLines(g, lines, 0, 0, font, fgColor, padding, scroll, linesToDraw);

        // Restore translation and clip
        g.translate(0, scroll * totalH);
        // The clip is reset to the whole content area, not to any earlier clip.
        g.setClip(0, 0, Screen.width, Screen.contentHeight);
    }

    /**
     * Paints list-based components: lines or cells.
     */
    private void paintList(Graphics g) {

        // Text-line list
        if (type == 12) {
            // Rows start at item scroll and are lineH + padding apart.
            int x = 0;
            int y = 0;
            int lineH = fontHeight(font);
            int itemH = padding + lineH;

            for (int i = 0; i < itemCount; i++) {
                paintListItem(g, x, y, scroll + i);
                y += itemH;
            }
            return;
        }

        // Cell-based list (e.g., level selection grid)
        if (type == 16 && vertical) {
            // Only horizontal cell strips are drawn here.
            int cellX = 0;
            int cellY = 0;
            int stepX = cellWidth + textWidth;

            for (int i = 0; i < itemCount; i++) {
                paintCell(g, cellX, cellY, scroll + i);
                cellX += stepX;
            }
        }
    }

    /**
     * Draws one cell, highlighted when selected.
     */
    private void paintCell(Graphics g, int x, int y, int index) {
        // With cellWidth 6 and padding 6, the 8-pixel highlight starts 3 pixels into a 14-pixel
        // cell, and the 4-pixel dot sits 2 pixels inside it.
        int iconX = x + cellWidth / 2;
        int iconY = y + padding / 2;

        if (index == selected) {
            g.setColor(0xBF7B11);
            g.fillRect(iconX, iconY, 8, 8);
        }

        g.setColor(0xFFA000);
        int cx = iconX;
        int cy = iconY;
        cx += 2;
        cy += 2;
        g.fillRect(cx, cy, 4, 4);
    }

    /**
     * Draws an individual list entry with bullet and color type.
     */
    private void paintListItem(Graphics g, int x, int y, int index) {
        int h = fontHeight(font);

        if (font instanceof Font)
            g.setFont((Font) font);

        // The bullet is centred 22 pixels in; text starts further right, by cellSize + 4 for the
        // selected item and cellSize + 10 for others, so the selection shifts 6 pixels left.
        int textIndent = 22;
        int yCentered = y + padding / 2;

        // Draw bullet
        g.drawImage(bulletImage, x + textIndent, yCentered + h / 2, 3);

        // Text
        g.setColor(fgColor);
        String text = lines[index];

        int tx, ty;

        // Selected or normal item
        if (index == selected) {
            tx = x + textIndent + (cellSize + 4);
            ty = yCentered;
            g.setColor(0xE09014);
        } else {
            tx = x + textIndent + (cellSize + 10);
            ty = yCentered;

            // Unselected items are grey when playable and dark when locked; isUnlocked restricts
            // only items of levelList.
            if (isUnlocked(index))
                g.setColor(0x808080);
            else
                g.setColor(0x303030);
        }

        if (font instanceof Font)
            g.drawString(text, tx, ty, 0);
    }

    /**
     * Tiles an image horizontally across the screen at the given vertical position.
     */
    private static void tileImageHorizontally(Graphics g, Image img, int offsetX, int y, int screenW) {
        int tileW = img.getWidth();
        // startX moves offsetX by whole tiles so the pattern keeps its phase. Java's % keeps the
        // sign of the dividend, so offset 30 with 50-pixel tiles gives -20, and offset -130 gives
        // -80.
        int startX = (offsetX + (tileW - 1)) % tileW - tileW + 1;
        int count = 1;

        // Calculate how many tiles are needed to fill the width
        if (startX + tileW < screenW)
            count += (screenW - (startX + tileW) - 1) / tileW + 1;

        // Enough tiles follow the first to pass screenW: for startX -20, 50-pixel tiles and a 176
        // screen, 4 tiles at -20, 30, 80 and 130.
        for (int i = 0; i < count; i++)
            g.drawImage(img, startX + i * tileW, y, 20);
    }

    /**
     * Draws parallax background layers with horizontal tiling.
     */
    private void paintParallax(Graphics g, int t, int span) {
        // Layer i moves left by t * scrollSpeeds[i] / span, so as t goes from 0 to span it shifts
        // by up to its full speed value; its row is 40 plus its offset.
        int layerCount = 5;

        for (int i = 0; i < layerCount; i++) {
            Image layer = frames[i];
            if (layer == null)
                continue;

            int offsetX = -t * scrollSpeeds[i] / span;
            int offsetY = 40 + scrollOffsets[i];

            tileImageHorizontally(g, layer, offsetX, offsetY, Screen.width);
        }
    }

    /**
     * Paints a sliding subcomponent (child) within the parent's clip region.
     */
    private static void paintChild(Widget child, Graphics g, int clipY, int height, int offsetY) {
        // The clip is set after translating, so it moves with the child. The band runs from clipY
        // down to height pixels above the bottom of the content area. Example: content height 160,
        // clipY 80 and height 60 leave rows 80 to 99.
        g.translate(0, offsetY);
        g.setClip(0, clipY, Screen.width, Screen.contentHeight - (clipY + height));

        child.paint(g);

        g.translate(0, -offsetY);
        // Resets the clip to the whole content area.
        g.setClip(0, 0, Screen.width, Screen.contentHeight);
    }

    /**
     * Called when the widget becomes active, used to initialize state, animations, or transitions.
     */
    public final void onEnter(Widget prev) {

        if (this == mainMenu)
            previewFrame.image = null;

        // Queues the key presses that walk the map cursor to the node of the next level, unless
        // all levels are done.
        if (this == mapScreen && visitedCount != tileCount)
            playPath(currentNode, tileNode[visitedCount]);
    }

    /**
     * Initializes UI components when this screen is activated.
     */
    public final void onActivate() {

        if (this == resetScreen) {
            slotLabel.setText(Tables.texts[0x8C]);
        } else if (this == levelPicker) {
            // The level list opens on the highest playable slot of the current node.
            int lastUnlocked = findLastUnlocked();
            levelList.selected = lastUnlocked;
        } else if (this == mapScreen) {
            // Texts from 144 on name the nodes, indexed by node.
            infoLabel.setSlideText(Tables.texts[144 + currentNode]);
        } else if (this == levelScreen) {
            // Starts a preview for slot 0.
            showPendingReward(0);
        } else if (this == zoomWidget) {
            timer = 1200;
        } else if (this == introScreen) {
            try {
                Thread.sleep(100L);
            } catch (Exception _ex) {
            }

            // Starting 1 ms above the stage boundary makes the next update see the phase being
            // entered and reload its resources. Example: stage 3 restarts at 30201, so the
            // parallax frames are loaded again.
            introScreen.timer = timings[stage] + 1;
        }

        // resets the state of its children
        if (children != null)
            for (int i = 0; i < children.length; i++)
                children[i].resetState();

    }

    /**
     * Resets state for this widget and all its children, used for re-entering screens.
     */
    private void resetState() {
        switch (type) {
        case 7:
        default:
            break;

        case 13: // horizontal container
        case 8: // vertical container
            for (int i = 0; i < children.length; i++)
                children[i].resetState();

            break;

        case 16: // cell list
        case 12: // text list
        case 11: // paged text
            // The level list keeps the slot chosen by onActivate; other lists return to the first
            // item, and every list scrolls back to the top.
            if (this != levelList)
                selected = 0;

            scroll = 0;
            break;
        }

        // Shows the best score of the level in the selected slot of the current node.
        if (this == numberLabel) {
            int optionIdx = levelList.selected;
            int levelIdx = nodeTileLookup[currentNode][optionIdx];
            int score = bestScores[levelIdx];
            numberLabel.lines[0] = Tables.formatSingle(139, String.valueOf(score));
        }

    }

    /**
     * Updates widget state and passes input to this widget and its children.
     * Returns the cursor event (kind, index, text) if the input moved or selected an item.
     */
    private Object[] dispatchInput(int time, int command) {
        Object triggeredCommands[] = null;

        try {
            switch (type) {
            case 8: // Vertical container
            case 13: // Horizontal container
                // Each child gets the same input and time; the last non-null cursor event wins.
                if (children != null)
                    for (int i = 0; i < children.length; i++) {
                        Widget child = children[i];
                        Object sub[] = child.dispatchInput(time, command);

                        if (sub != null)
                            triggeredCommands = sub;
                    }

                break;

            case 6: // Timed/animated text block
                // Sliding labels count down and loop.
                timer -= time;

                if (timer <= 0)
                    timer = timings[0];

                break;

            case 12: // Scrollable list
            case 16: // Grid cell menu (levels/special)
            case 11: // Paged text block
                Object moveOrSelect = null;

                // Only list and grid widgets report a select on FIRE; a paged text block just
                // scrolls.
                if ((type == 12 || type == 16) && command == Canvas.FIRE)
                    moveOrSelect = OBJ_CURSOR_SELECT;

                // Moves the cursor within the visible page and, at the page edge, scrolls with it
                // if more positions remain; a locked next item blocks both. Example: 5 visible,
                // scroll 0, selected 4: DOWN gives scroll 1, selected 5.
                if (vertical && command == Canvas.RIGHT || !vertical && command == Canvas.DOWN) {
                    if (selected - scroll != itemCount - 1 && isUnlocked(selected + 1)) {
                        selected += 1;
                        moveOrSelect = OBJ_CURSOR_MOVE;
                    } else if (scroll != rows - 1 && isUnlocked(selected + 1)) {
                        selected += 1;
                        scroll += 1;
                        moveOrSelect = OBJ_CURSOR_MOVE;
                    }
                } else if (vertical && command == Canvas.LEFT || !vertical && command == Canvas.UP) {
                    if (selected - scroll != 0 && isUnlocked(selected - 1)) {
                        selected -= 1;
                        moveOrSelect = OBJ_CURSOR_MOVE;
                    } else if (scroll != 0 && isUnlocked(selected - 1)) {
                        selected -= 1;
                        scroll -= 1;
                        moveOrSelect = OBJ_CURSOR_MOVE;
                    }
                }

                // Event array: kind token, selected index, and the selected line, or null for
                // widgets without lines.
                if (moveOrSelect != null) {
                    String selectedString = lines != null ? lines[selected] : null;
                    triggeredCommands = (new Object[] { moveOrSelect, new Integer(selected), selectedString });
                }

                break;
            }
        } catch (Exception x) {
            // An exception here is printed and the input dropped for that frame.
            x.printStackTrace();
        }

        return triggeredCommands;
    }

    /**
     * Checks whether a menu item or tile at the given index is currently unlocked.
     */
    private boolean isUnlocked(int index) {
        // The slot index of the current node maps to its level number; with visitedCount 3, levels
        // 0 to 3 are playable and level 4 is not.
        if (this == levelList) {
            int tileIndex = nodeTileLookup[currentNode][index];

            if (tileIndex <= visitedCount)
                return true;
            else
                return false;
        } else {
            // default menu item is always unlocked
            return true;
        }
    }

    /**
     * Main frame update for the current screen and its widgets.
     * Returns the screen to show next.
     */
    public final Widget update(int delta, int command, int keys) {

        // idleTimer counts down by the elapsed frame time and rewraps to 5000.
        if ((idleTimer -= delta) <= 0)
            idleTimer = 5000;

        if (this != gameScreen)
            Screen.setDirtyFull();

        // Resolves the key to this screen's left or right soft command, or null.
        Command cmd = Screen.getCommandFor(command, this);

        // Select and toggle soft keys are mapped to FIRE, so children treat them the same as the
        // fire key.
        if (cmd == Screen.selectCommand || cmd == Screen.changeCommand)
            command = Canvas.FIRE;

        boolean canPropagate = true;

        Object[] cursor = null;

        // The level screen ignores input while its preview is being prepared (timer 2 or 1).
        if (this == levelScreen && timer > 0)
            canPropagate = false;

        Object cursorEvent = null;
        int cursorIndex = -1;
        String cursorValue = null;

        // Give input to first child if active
        if (canPropagate) {
            // Screens built by createButton hold their whole tree under child 0, so one call
            // reaches every list on the screen.
            if (children != null && children.length > 0)
                cursor = children[0].dispatchInput(delta, command);

            if (cursor != null) {
                cursorEvent = cursor[0];
                cursorIndex = ((Integer) cursor[1]).intValue();
                cursorValue = (String) cursor[2];
            }
        }

        // Base screen (current context)
        Widget nextScreen = this;

        // --- Splash screen display logic ---
        if (this == splashScreen) {
            // Waits until the MIDlet's task field reads 0, then hands the splash image to the
            // intro screen.
            if (GameMIDletECKO.task == 0) {
                introScreen.image = image;
                image = null;
                introScreen.bgColor = 0;
                nextScreen = introScreen;
            }

        } else if (this == introScreen) {

            // previous is the timer before this frame and m the timer after; each branch covers
            // one timer range, the loading block inside it runs only on the frame that crosses
            // into that range, and FIRE jumps to 1 ms above the next boundary so the following
            // frame enters the next phase.
            int previous = timer;
            int m;

            if ((m = previous - delta) > timings[1]) {
                if (command == Canvas.FIRE)
                    m = timings[1] + 1;
            } else if (m > timings[2]) {
                // transition
                if (previous > timings[1]) {
                    // Entering the second phase: image 3 on white.
                    image = null;
                    image = ResourceLoader.loadImage(3);
                    ResourceLoader.release(1, 3);
                    bgColor = 0xFFFFFF;
                }

                if (command == Canvas.FIRE)
                    m = timings[2] + 1;

                // stage records the phase so onActivate can restart there.
                stage = 1;
            } else if (m > timings[3]) {
                // transition
                if (previous > timings[2]) {
                    image = null;
                    image = ResourceLoader.loadImage(4);
                    ResourceLoader.release(1, 4);
                    bgColor = 0xFFFFFF;
                }

                if (command == Canvas.FIRE)
                    m = timings[3] + 1;

                stage = 2;
            } else if (m > timings[7]) {
                // Entering the parallax phase: starts the sound and loads five layers into frames
                // 0 to 4 and two packed images into slots 5 and 6.
                if (previous > timings[3]) {
                    // transition
                    EventSink.playSound(131074);
                    image = null;
                    frames = new Image[7];
                    ResourceLoader.loadImages(frames, 5, 5, 0, true);

                    frames[5] = ResourceLoader.loadPackedImage(10, 18);
                    ResourceLoader.release(6, 18);
                    frames[6] = ResourceLoader.loadPackedImage(10, 17);
                    ResourceLoader.release(6, 17);
                    bgColor = 0;
                }

                // The sound restarts once, on the frame that crosses fadeThreshold.
                if (previous > fadeThreshold && m <= fadeThreshold) {
                    EventSink.stop();
                    EventSink.playSound(131074);
                }

                if (command == Canvas.FIRE)
                    m = timings[7] + 1;

                stage = 3;
            } else if (m > timings[9]) {
                // transition
                if (previous > timings[7]) {
                    // Entering the two-image phase: the parallax frames are replaced by images 11
                    // and 10.
                    image = null;
                    frames = null;
                    frames = new Image[2];
                    frames[0] = ResourceLoader.loadImage(11);
                    ResourceLoader.release(1, 11);
                    frames[1] = ResourceLoader.loadImage(10);
                    ResourceLoader.release(1, 10);
                }

                if (command == Canvas.FIRE)
                    m = timings[9] + 1;

                stage = 7;
            } else {
                // transition
                if (previous > timings[9]) {
                    // Entering the last phase: the image depends on the device id.
                    if (GameMIDletECKO.deviceId != 5 && GameMIDletECKO.deviceId != 13)
                        image = ResourceLoader.loadImage(659);
                    else
                        image = ResourceLoader.loadImage(12);

                    ResourceLoader.release(1, 12);
                    bgColor = 0;
                }

                if (command == Canvas.FIRE)
                    m = 1;

                stage = 9;
            }

            timer = m;

            // At the end the intro's resources are dropped, the shell images loaded and the main
            // menu shown; FIRE in the last phase sets the timer to 1, so this happens on the
            // following frame.
            if (timer <= 0) {
                image = null;
                frames = null;
                lines = null;
                timer = 0;

                System.gc();
                loadShellResources();
                nextScreen = mainMenu;
            }

        } else if (this == gameScreen) {
            // LevelScene.update returns flags: bit 2 marks an event; with bit 8 it is a hint whose
            // door index sits in bits 16 and up, with bit 4 the level is finished, and otherwise
            // the retry/quit menu follows a red bar effect. Example: 0x3000A gives door 3 and text
            // 32.
            int i = LevelScene.update(keys, delta);

            // Pausing resets the pause menu's selection before showing it.
            if (cmd == Screen.pauseCommand) {
                EventSink.stop();
                pauseScreen.onActivate();
                nextScreen = pauseScreen;
            } else if ((i & 2) > 0) {
                if ((i & 8) > 0) {
                    int door = (i & ~0xffff) >> 16;

                    String hint = Tables.getText(29 + door);

                    resultText.setPagedText(hint);

                    // The hint dialog slides in on a band of radius 23 around the player, matching
                    // its 52-pixel spacer.
                    int y = LevelScene.getPlayerScreenY() + 13;
                    nextScreen = startSlide(gameScreen, resultDialog, y, 23, 1);
                } else if ((i & 4) > 0) {
                    flashScreen.timer = 800;
                    nextScreen = flashScreen;
                } else {
                    // Vertical red bar and bands on black, ending on the retry/quit menu.
                    nextScreen = startFlash(gameScreen, exitMenu, true, 0xFF0000, 0);
                }
            }
        } else if (this == flashScreen) {
            // 800 is seen only on the first frame; stepping to 799 starts the countdown. The timer
            // then stops at 1, the results are computed once on the frame that finds 1, and
            // afterwards the screen waits at 0 for FIRE.
            if (timer == 800) {
                timer--;
            } else if (timer > 1) {
                if ((timer -= delta) <= 1)
                    timer = 1;
            } else if (timer == 1) {
                timer = 0;

                LevelScene.unload();
                loadShellResources();

                // The completion percent is an integer from collected over collectibleCount; a zero
                // collectibleCount would throw here.
                int percent = LevelScene.collected * 100 / LevelScene.collectibleCount;
                int level = LevelScene.level;
                int previousVisited = visitedCount;

                // Level name index: 1 + node * mapLayers + LevelScene.area.
                String levelText = Tables.getText(1 + (tileNode[level] * mapLayers + LevelScene.area));

                String message = (new StringBuffer()).append(levelText).append("\n\n")
                        .append(Tables.formatSingle(139, String.valueOf(percent))).toString();

                messageLabel.setPagedText(message);

                // Progress advances only when the finished level is the frontier one; replays
                // leave visitedCount unchanged.
                if (visitedCount == level) {
                    visitedCount++;
                    RecordStorage.writeFieldInt(1, 0, 0, visitedCount);
                }

                // A score is stored only when higher than the saved one, and the whole array is
                // written back to store 2.
                if (percent > bestScores[level]) {
                    bestScores[level] = (byte) percent;
                    RecordStorage.writeField(2, 0, 0, bestScores);
                }

                // -1 unless progress just advanced or the final level was finished; otherwise the
                // level's position in unlockIndices, -1 if absent. Example: first completion of
                // level 4 gives 2 and unlock text 49.
                int unlockIndex = level != tileCount - 1 && previousVisited == visitedCount ? -1
                        : indexOfByte(unlockIndices, level);

                if (unlockIndex != -1) {
                    winDialog.onActivate();
                    String unlockText = Tables.getText(47 + unlockIndex);

                    winLabel.setPagedText(unlockText);
                    // Both paths slide from the game on a band of radius 20 around the banner,
                    // matching the 46-pixel headerSpacer; the transition is stored and started by
                    // the next FIRE.
                    int centerY = LevelScene.bannerY + 32;
                    nextTransition = startSlide(gameScreen, winDialog, centerY, 20, 1);
                } else {
                    resultScreen.onActivate();
                    // Same rule as unlockIndex but looked up in bonusIndices; rewardPending makes
                    // the result screen show the bonus text first.
                    pendingLevel = level != tileCount - 1 && previousVisited == visitedCount ? -1
                            : indexOfByte(bonusIndices, level);
                    rewardPending = true;
                    int centerY = LevelScene.bannerY + 32;
                    nextTransition = startSlide(gameScreen, zoomWidget, centerY, 20, 1);
                }

            } else if (command == Canvas.FIRE) {
                // After the results, FIRE starts the stored transition.
                nextScreen = nextTransition;
            }
        } else if (this == levelScreen) {
            // The preview is built over two frames after each move: this frame picks the picture
            // (a bonus image from 27 on when the slot's level is in bonusIndices, otherwise a
            // banner from its node's region and slot) if that level is completed, else the blank
            // image; the next frame sets the caption.
            if (timer == 2) {
                timer = 1;
                byte rewardLevel = rewardIndices[selectedIndex];
                if (rewardLevel < visitedCount) {
                    int bonusIndex = indexOfByte(bonusIndices, rewardLevel);
                    if (bonusIndex != -1) {
                        previewIcon.image = ResourceLoader.loadImage(27 + bonusIndex);
                        ResourceLoader.release(1, 27 + bonusIndex);
                    } else {
                        byte region = nodeRegion[tileNode[rewardLevel]];
                        byte part = tileIndex[rewardLevel];
                        previewIcon.image = LevelScene.buildBanner(region, part);
                    }
                } else {
                    previewIcon.image = blankImage;
                }
            } else if (timer == 1) {
                timer = 0;

                if (previewIcon.image == blankImage) {
                    statusLabel.setSlideText(Tables.texts[0x79]);
                } else {
                    String caption = Tables.getText(57 + selectedIndex);
                    statusLabel.setSlideText(caption);
                }
            }

            // Back slides the main menu down into view and ends on it.
            if (cmd == Screen.backCommand)
                nextScreen = startSlideOut(mainMenu, levelScreen, -1);

            if (cursorEvent == OBJ_CURSOR_MOVE)
                showPendingReward(cursorIndex);
        } else if (this == slideOutScreen) {
            // Ends on toScreen for direction 1 and on fromScreen for -1.
            if ((timer -= delta) <= 0) {
                timer = 0;
                if (direction == 1)
                    nextScreen = toScreen;
                else
                    nextScreen = fromScreen;
            }
        } else if (this == slideTransition) {
            if ((timer -= delta) <= 0)
                timer = 0;

            // j runs from 1200 to 0 forward, 0 to 1200 backward. Above 600 the band closes: slideX
            // grows to slideStart and slideY to contentHeight - slideEnd; at or below 600
            // slideOffset lifts the band until its top is 6 pixels below the screen top. Example:
            // slideStart 80 gives a final offset of -74.
            int j = transitionMode == 1 ? timer : 1200 - timer;

            int k = slideStart - 6;
            slideOffset = j > 600 ? 0 : -((600 - j) * k) / 600;
            slideX = j > 600 ? (1200 - j) * slideStart / 600 : slideStart;
            slideY = j > 600 ? (1200 - j) * (Screen.contentHeight - slideEnd) / 600 : Screen.contentHeight - slideEnd;

            if (timer == 0)
                if (transitionMode == 1)
                    nextScreen = slideTo;
                else
                    nextScreen = slideFrom;
        } else if (this == fadeWidget) {
            int j = timer;
            int remaining = j - delta;
            timer = remaining;

            // A screen faded into itself refreshes its text at the midpoint, while it is hidden.
            if (fadeFrom == fadeTo)
                if (j > 1000 && remaining <= 1000)
                    fadeFrom.refreshResultText(this);

            if (remaining <= 0) {
                timer = 0;
                nextScreen = fadeTo;
            }
        } else if (this == transitionWidget) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                nextScreen = dialogScreen;
            }
        } else if (this == slideWidget) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                nextScreen = resultScreen;
            }
        } else if (this == zoomWidget) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                nextScreen = resultScreen;
            }
        } else if (this == resultScreen) {
            if (command == Canvas.FIRE) {
                // Refreshes the map's node name before returning to it.
                mapScreen.onActivate();

                // With a bonus: the first FIRE swaps in the bonus text through a self-fade, the
                // second fades to the bonus picture and clears pendingLevel.
                if (pendingLevel != -1) {
                    if (rewardPending) {
                        rewardPending = false;
                        nextScreen = startFade(resultScreen, resultScreen);
                    } else {
                        previewFrame.image = ResourceLoader.loadImage(27 + pendingLevel);
                        previewFrame.bgColor = 0;
                        ResourceLoader.release(1, 27 + pendingLevel);
                        pendingReward = true;
                        nextScreen = startFade(resultScreen, previewBox);
                        pendingLevel = -1;
                    }
                } else {
                    nextScreen = mapScreen;
                }
            }
        } else if (this == previewBox) {
            // FIRE on the bonus picture returns to the map unless every level is done: then the
            // first such FIRE chains the ending, a white bar effect into fadeWidget, which fades
            // from transitionWidget's last frame to previewBox showing image 10; later FIREs slide
            // back to the main menu.
            if (command == Canvas.FIRE)
                if (visitedCount == tileCount) {
                    if (pendingReward) {
                        pendingReward = false;
                        previewFrame.image = ResourceLoader.loadImage(10);
                        ResourceLoader.release(1, 10);
                        startFade(transitionWidget, previewBox);
                        nextScreen = startFlash(previewBox, fadeWidget, false, 0xFFFFFF, 0);
                    } else {
                        nextScreen = startSlideOut(mainMenu, previewBox, -1);
                    }
                } else {
                    previewFrame.image = null;
                    nextScreen = mapScreen;
                }
        } else if (this == mainMenu) {
            // The main menu matches choices with equals against texts 110 to 116.
            if (cursorEvent == OBJ_CURSOR_SELECT) {
                if (cursorValue.equals(Tables.texts[110])) {
                    mapScreen.onActivate();
                    nextScreen = startSlideOut(mapScreen, mainMenu, -1);
                } else if (cursorValue.equals(Tables.texts[111])) {
                    levelScreen.onActivate();
                    nextScreen = startSlideOut(mainMenu, levelScreen, 1);
                } else if (cursorValue.equals(Tables.texts[112])) {
                    resetScreen.onActivate();
                    nextScreen = startSlideOut(mainMenu, resetScreen, 1);
                } else if (cursorValue.equals(Tables.texts[113])) {
                    returnScreen = mainMenu;
                    optionsScreen.onActivate();
                    nextScreen = startSlideOut(mainMenu, optionsScreen, 1);
                } else if (cursorValue.equals(Tables.texts[114])) {
                    returnFrom = mainMenu;
                    helpMenu.onActivate();
                    nextScreen = startSlideOut(mainMenu, helpMenu, 1);
                } else if (cursorValue.equals(Tables.texts[115])) {
                    creditsScreen.onActivate();
                    nextScreen = startSlideOut(mainMenu, creditsScreen, 1);
                } else if (cursorValue.equals(Tables.texts[116])) {
                    quitScreen.onActivate();
                    nextScreen = startSlideOut(mainMenu, quitScreen, 1);
                }
            }
        } else if (this == helpMenu) {
            if (cursorEvent == OBJ_CURSOR_SELECT) {
                if (cursorValue.equals(Tables.texts[76])) {
                    helpPage1.onActivate();
                    // Help pages slide in when help was opened from the main menu but appear
                    // directly when opened from the pause menu.
                    if (returnFrom == mainMenu) {
                        nextScreen = startSlideOut(helpMenu, helpPage1, 1);
                    } else {
                        nextScreen = helpPage1;
                    }
                } else if (cursorValue.equals(Tables.texts[77])) {
                    helpPage2.onActivate();
                    if (returnFrom == mainMenu) {
                        nextScreen = startSlideOut(helpMenu, helpPage2, 1);
                    } else {
                        nextScreen = helpPage2;
                    }
                } else if (cursorValue.equals(Tables.texts[78])) {
                    helpPage3.onActivate();
                    if (returnFrom == mainMenu) {
                        nextScreen = startSlideOut(helpMenu, helpPage3, 1);
                    } else {
                        nextScreen = helpPage3;
                    }
                }
            } else if (cmd == Screen.backCommand) {
                if (returnFrom == mainMenu) {
                    nextScreen = startSlideOut(mainMenu, helpMenu, -1);
                } else {
                    nextScreen = pauseScreen;
                }
            }
        } else if (this == mapScreen) {
            if (cmd == Screen.backCommand) {
                nextScreen = startSlideOut(mapScreen, mainMenu, 1);
            } else {
                // The blink timer advances only while the map stays shown.
                if ((mapWidget.timer -= delta) <= 0)
                    mapWidget.timer = 1170;

                // While the cursor travels, input is ignored; when the timer reaches 0 the cursor
                // lands on the node at the other end of the edge.
                if (movingFrom != -1) {
                    if ((timer -= delta) <= 0) {
                        timer = 0;

                        if (currentNode == movingFrom)
                            currentNode = movingTo;
                        else
                            currentNode = movingFrom;

                        movingFrom = -1;
                        movingTo = -1;
                        movingEdge = -1;
                    }

                    return null;
                } else {
                    String s = null;

                    // A direction without an edge (-1) does nothing.
                    switch (command) {
                    case Canvas.UP:
                        s = selectEdge(edgeUp[currentNode]);
                        break;

                    case Canvas.LEFT:
                        s = selectEdge(edgeLeft[currentNode]);
                        break;

                    case Canvas.RIGHT:
                        s = selectEdge(edgeRight[currentNode]);
                        break;

                    case Canvas.DOWN:
                        s = selectEdge(edgeDown[currentNode]);
                        break;

                    case Canvas.FIRE:
                        // Opens the level picker only when the node's first level is playable,
                        // sliding a band around the node's vertical centre.
                        if (visitedCount >= nodeTileLookup[currentNode][0]) {
                            levelPicker.onActivate();
                            int i = nodeY[currentNode] + cellSize / 2;
                            nextScreen = startSlide(mapScreen, levelPicker, i, rowOffset, 1);
                        }
                        break;

                    // Key code 16 with cheats enabled leaves only the last level to play.
                    case 16:
                        if (GameMIDletECKO.cheatsEnabled)
                            visitedCount = tileCount - 1;
                        break;
                    }

                    if (s != null)
                        infoLabel.setSlideText(s);
                }
            }
        } else if (this == levelPicker) {
            if (cmd == Screen.backCommand) {
                int i = nodeY[currentNode] + cellSize / 2;
                nextScreen = startSlide(mapScreen, levelPicker, i, rowOffset, -1);
            }

            if (cursorEvent == OBJ_CURSOR_MOVE)
                numberLabel.resetState();
            else if (cursorEvent == OBJ_CURSOR_SELECT)
                nextScreen = startChosenLevel(this, cursorIndex);
        } else if (this == blackScreen) {
            // The first frame starts loading task 2; the game screen follows once the task
            // changes.
            if (timer == 0) {
                GameMIDletECKO.startTask(2);
                timer += 1;
            } else if (GameMIDletECKO.task != 2) {
                nextScreen = gameScreen;
            }
        } else if (this == optionsScreen) {
            if (cmd == Screen.backCommand) {
                if (returnScreen == mainMenu) {
                    nextScreen = startSlideOut(mainMenu, optionsScreen, -1);
                } else {
                    nextScreen = pauseScreen;
                }
            } else if (cursorEvent == OBJ_CURSOR_SELECT) {
                // These checks compare by reference, which works because optionLabels holds the
                // same string objects taken from Tables.texts.
                if (cursorValue == Tables.texts[0x87]) {
                    // Sound and vibration toggle by swapping the label object and storing 1 or 0
                    // in record store 0, fields 0 and 1.
                    optionLabels[cursorIndex] = Tables.texts[0x85];
                    EventSink.setSoundOn(true);
                    EventSink.playSound(131073);
                    RecordStorage.writeFieldInt(0, 0, 0, 1);
                } else if (cursorValue == Tables.texts[0x85]) {
                    optionLabels[cursorIndex] = Tables.texts[0x87];
                    EventSink.stop();
                    EventSink.setSoundOn(false);
                    RecordStorage.writeFieldInt(0, 0, 0, 0);
                }
                if (cursorValue == Tables.texts[0x88]) {
                    optionLabels[cursorIndex] = Tables.texts[0x86];
                    EventSink.setVibrationOn(true);
                    EventSink.vibrate(500);
                    RecordStorage.writeFieldInt(0, 0, 1, 1);
                } else if (cursorValue == Tables.texts[0x86]) {
                    optionLabels[cursorIndex] = Tables.texts[0x88];
                    EventSink.setVibrationOn(false);
                    RecordStorage.writeFieldInt(0, 0, 1, 0);
                }
            }
        } else if (this == resetScreen) {
            // timer -1 means the reset was confirmed on an earlier frame, so the confirmation text
            // has been shown once; the reset then runs, and timer 1500 keeps the result text up
            // before sliding back.
            if (timer == -1) {
                // Calls saveStore for stores 1 and 2, which hold progress and best scores, leaving
                // store 0 with the sound and vibration flags alone.
                for (int store = 0; store < 3; store++) {
                    if (store != 0)
                        RecordStorage.saveStore(store);
                }

                // The in-memory progress, cursor node and scores are cleared here as well.
                visitedCount = 0;
                currentNode = 0;

                for (int i = 0; i < bestScores.length; i++)
                    bestScores[i] = 0;

                slotLabel.setText(Tables.texts[0x89]);
                resetScreen.timer = 1500;
            } else if (timer > 0) {
                if ((timer -= delta) <= 0) {
                    timer = 0;
                    nextScreen = startSlideOut(mainMenu, resetScreen, -1);
                }
            } else if (cursorEvent == OBJ_CURSOR_SELECT && cursorValue == confirmLabel) {
                slotLabel.setText(Tables.texts[0x8A]);
                resetScreen.timer = -1;
            } else if (cmd == Screen.backCommand || cursorEvent == OBJ_CURSOR_SELECT && cursorValue == cancelLabel) {
                nextScreen = startSlideOut(mainMenu, resetScreen, -1);
            }
        } else if (this == creditsScreen) {
            if (cmd == Screen.backCommand) {
                nextScreen = startSlideOut(mainMenu, creditsScreen, -1);
            }
        } else if (this == pauseScreen) {
            if (cursorEvent == OBJ_CURSOR_SELECT) {
                // Pause menu entries are matched by reference against Tables.texts; resuming
                // forces a full redraw of the level.
                if (cursorValue == Tables.texts[0x81]) {
                    LevelScene.fullRedraw = true;
                    nextScreen = gameScreen;
                } else if (cursorValue == Tables.texts[0x72]) {
                    returnFrom = pauseScreen;
                    helpMenu.onActivate();
                    nextScreen = helpMenu;
                } else if (cursorValue == Tables.texts[0x71]) {
                    returnScreen = optionsScreen;
                    optionsScreen.onActivate();
                    nextScreen = optionsScreen;
                } else if (cursorValue == Tables.texts[0x82]) {
                    leaveLevelScreen.onActivate();
                    nextScreen = leaveLevelScreen;
                }
            }
        } else if (this == helpMenu) {
            if (cmd == Screen.backCommand)
                if (returnFrom == mainMenu) {
                    nextScreen = startSlideOut(mainMenu, helpMenu, -1);
                } else {
                    nextScreen = pauseScreen;
                }
        } else if (this == helpPage1) {
            if (cmd == Screen.backCommand)
                if (returnFrom == mainMenu) {
                    nextScreen = startSlideOut(helpMenu, helpPage1, -1);
                } else {
                    nextScreen = helpMenu;
                }
        } else if (this == helpPage2) {
            if (cmd == Screen.backCommand)
                if (returnFrom == mainMenu) {
                    nextScreen = startSlideOut(helpMenu, helpPage2, -1);
                } else {
                    nextScreen = helpMenu;
                }
        } else if (this == helpPage3) {
            if (cmd == Screen.backCommand)
                if (returnFrom == mainMenu) {
                    nextScreen = startSlideOut(helpMenu, helpPage3, -1);
                } else {
                    nextScreen = helpMenu;
                }
        } else if (this == leaveLevelScreen) {
            // Leaving the level unloads it and restores the shell images before the menu slides
            // in.
            if (cursorEvent == OBJ_CURSOR_SELECT && cursorValue == confirmLabel) {
                LevelScene.unload();
                loadShellResources();
                nextScreen = startSlideOut(mainMenu, leaveLevelScreen, -1);
            } else if (cmd == Screen.backCommand || cursorEvent == OBJ_CURSOR_SELECT && cursorValue == cancelLabel) {
                nextScreen = pauseScreen;
            }
        } else if (this == resultDialog) {
            // FIRE closes the hint by playing the band slide backwards to the game.
            if (command == Canvas.FIRE) {
                int k = LevelScene.getPlayerScreenY() + 13;
                nextScreen = startSlide(gameScreen, resultDialog, k, 23, -1);
            }
        } else if (this == winDialog) {
            // FIRE moves the header up through slideWidget, which then ends on the result screen.
            if (command == Canvas.FIRE) {
                slideWidget.timer = 800;
                nextScreen = slideWidget;
            }
        } else if (this == exitMenu) {
            // Retry clears the loading status and goes back through the loading screen, which
            // starts task 2 again.
            if (cmd == Screen.retryCommand) {
                blackScreen.timer = 0;
                GameMIDletECKO.statusText = null;
                GameMIDletECKO.total = 0;
                nextScreen = blackScreen;
            } else if (cmd == Screen.quitCommand) {
                LevelScene.unload();
                loadShellResources();
                nextScreen = startSlideOut(mainMenu, exitMenu, -1);
            }
        } else if (this == quitScreen) {
            if (cursorEvent == OBJ_CURSOR_SELECT && cursorValue == confirmLabel) {
                GameMIDletECKO.quit();
            } else if (cmd == Screen.backCommand || cursorEvent == OBJ_CURSOR_SELECT && cursorValue == cancelLabel) {
                nextScreen = startSlideOut(mainMenu, quitScreen, -1);
            }
        }

        return nextScreen;
    }

    private static Widget startChosenLevel(Widget widget, int optionIndex) {
        // Returns the calling screen unchanged when the slot's level is still locked.
        if (visitedCount >= nodeTileLookup[currentNode][optionIndex]) {
            byte worldIndex = nodeRegion[currentNode];
            // Converts the node slot to a level index by counting that node's levels in order.
            int levelIndex = findTileByNode(currentNode, optionIndex);

            LevelScene.setLevel(levelIndex, worldIndex, currentNode, optionIndex);
            // The shell images are dropped before the level loads.
            unloadShellResources();

            blackScreen.timer = 0;

            GameMIDletECKO.statusText = null; // clear loading message
            GameMIDletECKO.total = 0; // clear loading total

            return blackScreen;

        } else {
            return widget;
        }
    }

    /**
     * Starts a sliding transition animation from one widget to another.
     * Returns the transition widget (slideTransition).
     */
    public static final Widget startSlide(Widget from, Widget to, int centerY, int radius, int direction) {
        // The target is activated first so its state is fresh when the slide ends on it.
        to.onActivate();

        slideRadius = radius;
        slideFrom = from;
        slideTo = to;

        // The band spans radius pixels on either side of centerY.
        slideStart = centerY - slideRadius;
        slideEnd = centerY + slideRadius;

        slideTransition.timer = 1200;

        transitionMode = direction;

        // Backward slides keep the last slide values; update recomputes them on the first frame.
        if (direction == 1) {
            slideOffset = 0;
            slideX = 0;
            slideY = 0;
        }

        return slideTransition;
    }

    /**
     * Starts a full-screen slide-out transition from one widget to another.
     * Returns the slide-out transition widget (slideOutScreen).
     */
    private static Widget startSlideOut(Widget from, Widget to, int dir) {
        fromScreen = from;
        toScreen = to;
        direction = dir;

        // 600 ms; fromScreen is drawn above toScreen and direction picks which one remains.
        slideOutScreen.timer = 600;

        return slideOutScreen;
    }

    /**
     * Begins a fade transition between two widgets.
     * Returns the fade widget (fadeWidget).
     */
    private static Widget startFade(Widget fromScreen, Widget toScreen) {
        // 2000 ms: the first 1000 cover fadeFrom, the last 1000 reveal fadeTo.
        fadeFrom = fromScreen;
        fadeTo = toScreen;
        fadeWidget.timer = 2000;

        return fadeWidget;
    }

    /**
     * Starts a flash effect transition to the given widget.
     * Returns the transition widget (transitionWidget).
     */
    private static Widget startFlash(Widget fromScreen, Widget toScreen, boolean isHorizontal, int primaryColor,
            int secondaryColor) {
        // dialogScreen is where transitionWidget ends after 2000 ms; primaryColor draws the bar
        // and gradients, secondaryColor the background and bands.
        dialogScreen = toScreen;
        landscape = isHorizontal;

        transitionWidget.timer = 2000;
        transitionWidget.fgColor = primaryColor;
        transitionWidget.bgColor = secondaryColor;

        return transitionWidget;
    }

    /**
     * Refreshes the result text based on the widget's identity and current pending level.
     */
    private void refreshResultText(Widget id) {

        // Only the result screen has text to refresh: the bonus text 70 + pendingLevel.
        if (this == resultScreen) {
            String s = Tables.getText(70 + pendingLevel);
            messageLabel.setPagedText(s);
        }

    }

    /**
     * Scans slots from mapLayers - 1 down and returns the first playable one, or -1.
     */
    private static int findLastUnlocked() {
        for (int j = mapLayers - 1; j >= 0; j--)
            if (levelList.isUnlocked(j))
                return j;

        return -1;
    }

    /**
     * timer 2 tells update to load the preview on the next frame; meanwhile the text marker is
     * shown.
     */
    private void showPendingReward(int index) {
        timer = 2;
        selectedIndex = index;
        previewIcon.image = textIconImage;
    }

    /**
     * Returns the level that is the tileIndex-th one belonging to the node, in level order, or -1
     * if the node has fewer. Example: if node 2 owns levels 5, 6 and 9, slot 2 gives 9.
     */
    private static int findTileByNode(int nodeIndex, int tileIndex) {

        for (int i = 0; i < tileCount; i++)
            if (tileNode[i] == nodeIndex) {
                if (tileIndex == 0)
                    return i;

                tileIndex--;
            }

        return -1;
    }

    /**
     * Queues the direction keys that walk the cursor from the start node to the end node.
     */
    private static void playPath(int startNode, int endNode) {
        // The keys are queued on Screen, so the map screen later handles them like presses.
        if (startNode == endNode)
            return;

        // Distances are bytes, -1 for unreached, so paths longer than 127 hops cannot be stored.
        byte distances[] = new byte[nodeCount];

        for (int i = 0; i < nodeCount; i++)
            distances[i] = -1;

        // Distances are counted from the destination so the walk from the start can step each time
        // to a neighbour one hop closer.
        distances[endNode] = 0;
        propagateDistances(distances, 0, nodeCount - 1);

        // An unreached start keeps -1, and the loop below then does not run.
        short numSteps = distances[startNode];
        int previousNodeID = startNode;

        // distances holds hop counts to endNode. From the start, each step follows the first edge
        // direction, in the order UP, DOWN, LEFT, RIGHT, whose neighbour is one hop nearer, and queues that
        // key. If no direction fits, nextNodeID becomes -1.
        for (int i = numSteps - 1; i >= 0; i--) {
            int nextNodeID;

            if ((nextNodeID = findNextLink(edgeUp, previousNodeID, distances, i)) != -1) {
                Screen.instance.queueKey(Canvas.UP);
            } else if ((nextNodeID = findNextLink(edgeDown, previousNodeID, distances, i)) != -1) {
                Screen.instance.queueKey(Canvas.DOWN);
            } else if ((nextNodeID = findNextLink(edgeLeft, previousNodeID, distances, i)) != -1) {
                Screen.instance.queueKey(Canvas.LEFT);
            } else if ((nextNodeID = findNextLink(edgeRight, previousNodeID, distances, i)) != -1) {
                Screen.instance.queueKey(Canvas.RIGHT);
            }

            previousNodeID = nextNodeID;
        }
    }

    /**
     * Finds the next node ID by following a specific edge category (based on distMap).
     */
    private static int findNextLink(byte edgeIDs[], int lastNode, byte distances[], int expectedDistance) {

        // The neighbour across the edge in that direction qualifies only if it is exactly
        // expectedDistance hops from the destination.
        int nextNodeID;
        if ((nextNodeID = findEdgeNeighbor(lastNode, edgeIDs[lastNode])) != -1 && distances[nextNodeID] == expectedDistance)
            return nextNodeID;

        return -1;
    }

    /**
     * Returns the ID of the neighboring node connected via the given edge from the current node.
     */
    private static int findEdgeNeighbor(int currentNodeID, int edgeID) {

        if (edgeID == -1)
            return -1;

        // Returns whichever end is not the current node.
        if (currentNodeID != edgeFrom[edgeID])
            return edgeFrom[edgeID];
        else
            return edgeTo[edgeID];

    }

    /**
     * Recursively propagates distances from each node, one layer at a time.
     */
    private static void propagateDistances(byte distances[], int currentDepth, int nodesRemaining) {

        // Breadth-first by layers: nodes at currentDepth label their unlabelled neighbours with
        // currentDepth + 1, and nodesRemaining, starting at nodeCount - 1, drops by one per label;
        // the recursion goes one level deeper per layer until it reaches 0.
        for (int i = 0; i < nodeCount; i++)
            if (distances[i] == currentDepth) {
                nodesRemaining -= relaxEdge(distances, currentDepth, edgeUp[i]);
                nodesRemaining -= relaxEdge(distances, currentDepth, edgeDown[i]);
                nodesRemaining -= relaxEdge(distances, currentDepth, edgeLeft[i]);
                nodesRemaining -= relaxEdge(distances, currentDepth, edgeRight[i]);
            }

        // No more nodes to assign — done
        if (nodesRemaining == 0)
            return;

        // Continue to next layer
        propagateDistances(distances, currentDepth + 1, nodesRemaining);
    }

    /**
     * Assigns the next distance to an unvisited end of the given edge.
     */
    private static int relaxEdge(byte distances[], int currentDepth, int edgeID) {
        if (edgeID != -1) {

            // At most one end is labelled per call; for an edge leaving a node at currentDepth,
            // that node is already labelled, so only the other end can be.
            if (distances[edgeFrom[edgeID]] == -1) {
                distances[edgeFrom[edgeID]] = (byte) (currentDepth + 1);
                return 1;
            }

            if (distances[edgeTo[edgeID]] == -1) {
                distances[edgeTo[edgeID]] = (byte) (currentDepth + 1);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Initiates movement to a connected edge and returns the node label (if available).
     */
    private static String selectEdge(int edgeID) {
        if (edgeID == -1)
            return (null);

        // A move lasts 400 ms; paintMap and update read these fields until the timer runs out.
        mapScreen.timer = 0x190;
        movingEdge = edgeID;
        movingFrom = edgeFrom[edgeID];
        movingTo = edgeTo[edgeID];

        // Returns the name of the node at the far end, from the texts starting at 144.
        int otherNodeID = currentNode != movingFrom ? movingFrom : movingTo;
        return Tables.texts[0x90 + otherNodeID];
    }

}
