/*
 * Static helpers for a MIDP game that load resources and draw to a Graphics. Text is read from
 * UTF-16 resource files by numeric id, split into paragraphs on '^' and broken into lines by pixel
 * width. Image arrays and two-layer tile tables are unpacked from resources that start with a
 * length prefix. The drawing helpers cover outlined strings, mirrored images, framed panels,
 * translucent fills and colored inline text. fillBufferPattern reuses one pixel tile created by
 * initBuffer, and drawPanelFrame and drawBorderBox call it, so initBuffer must run before them.
 * Most drawing calls reset the clip to the full screen when done.
 */
package Control;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Used as the clip rectangle that drawing helpers restore after narrowing it, rather than the
     * caller's previous clip.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Only used to reach a Class object for getResourceAsStream in the text loaders.
     */
    private static GraphicsUtil instance = new GraphicsUtil();
    /**
     * Opposite directions share a magnitude and differ in sign, e.g. up 20 and down -20, up-left
     * 22 and down-right -22.
     */
    static byte dirUp = 20;
    static byte dirDown = -20;
    static byte dirLeft = 21;
    static byte dirRight = -21;
    static byte diagonalUpLeft = 22;
    static byte diagonalDownRight = -22;
    static byte diagonalUpRight = 23;
    static byte diagonalDownLeft = -23;
    static byte stateIdle = 0;
    static byte stateMove = 1;
    static byte stateThrow = 10;
    static byte stateGrab = -10;
    static byte stateTriggered = 2;
    static byte stateHit = 13;
    static byte stateHop = 5;
    static byte stateLeap = 7;
    static byte stateIntangible = 8;
    static byte stateStunned = 9;
    static byte stateWin = 11;
    static byte stateSlide = 12;
    /**
     * Pixel width that wrapped lines may reach, plus one space width, before the wrap loop breaks
     * them.
     */
    private static int maxTextWidth = 180;
    /**
     * System face, plain style; size 8 is the MIDP small size and 0 the medium size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font defaultFont = Font.getFont(0, 0, 0);
    private static Random random;
    /**
     * Fill colors passed to drawRGB with alpha processing on, indexed by a level from 0 to 16;
     * entries 15 and 16 are equal.
     */
    public static int[] alphaLevels;
    /**
     * One 240x40 tile of a single color, drawn repeatedly to cover larger areas; refilled only
     * when a different color is asked for.
     */
    private static int[] bufferPixels;
    private static int bufferTileWidth;
    private static int bufferTileHeight;
    private static int bufferColor;
    public static byte charSpacing;
    public static byte lineHeight;

    static {
        random = new Random();
        alphaLevels = new int[]{0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216, -16777216};
        bufferTileWidth = 240;
        bufferTileHeight = 40;
        bufferColor = -1;
        // Fixed advance used by drawRichText for every character, taken from the small font's
        // width of a CJK glyph plus 2 pixels.
        charSpacing = (byte)(smallFont.charWidth('强') + 2);
        lineHeight = (byte)smallFont.getHeight();
    }

    public GraphicsUtil() {
    }

    /**
     * Breaks each paragraph by character, not by word. The substring from lineStart grows until
     * its width reaches maxTextWidth plus a space, and then all of it but the last character is
     * emitted. Example: 12-pixel glyphs and a 4-pixel space give a 184-pixel limit, so at end 16
     * the 192-pixel substring trips the test and the first 15 characters (180 pixels) are emitted,
     * with the next line starting at 15.
     */
    private static String[] wrapLines(String[] paragraphs, Font font) {
        Vector lines = new Vector(0, 1);
        int lineStart = 0;
        int spaceWidth = font.stringWidth(" ");

        for(int p = 0; p < paragraphs.length; ++p) {
            for(int end = 0; end < paragraphs[p].length(); ++end) {
                if (font.stringWidth(paragraphs[p].substring(lineStart, end)) >= maxTextWidth + spaceWidth) {
                    lines.addElement(paragraphs[p].substring(lineStart, end - 1));
                    lineStart = Math.min(end - 1, paragraphs[p].length() - 1);
                }
            }

            // Adds the remainder of the paragraph; an empty paragraph fails this test and gives no
            // line at all.
            if (lineStart < paragraphs[p].length()) {
                lines.addElement(paragraphs[p].substring(lineStart));
            }

            // Reset so each paragraph starts measuring from its own first character.
            lineStart = 0;
        }

        String[] result = new String[lines.size()];

        for(int k = 0; k < result.length; ++k) {
            result[k] = (String)lines.elementAt(k);
        }

        return result;
    }

    /**
     * Same wrapping steps as wrapLines; loadWrappedStrings calls it with smallFont.
     */
    private static String[] wrapLinesCopy(String[] paragraphs, Font font) {
        Vector lines = new Vector(0, 1);
        int lineStart = 0;
        int spaceWidth = font.stringWidth(" ");

        for(int p = 0; p < paragraphs.length; ++p) {
            for(int end = 0; end < paragraphs[p].length(); ++end) {
                if (font.stringWidth(paragraphs[p].substring(lineStart, end)) >= maxTextWidth + spaceWidth) {
                    lines.addElement(paragraphs[p].substring(lineStart, end - 1));
                    lineStart = Math.min(end - 1, paragraphs[p].length() - 1);
                }
            }

            if (lineStart < paragraphs[p].length()) {
                lines.addElement(paragraphs[p].substring(lineStart));
            }

            lineStart = 0;
        }

        String[] result = new String[lines.size()];

        for(int k = 0; k < result.length; ++k) {
            result[k] = (String)lines.elementAt(k);
        }

        return result;
    }

    // Reads the line "<id>.<text>" from a UTF-16 resource and splits the text on '^'.
    public static final String[] loadStrings(String path, int id) {
        // Lines longer than 1024 characters do not fit this buffer.
        char[] buffer = new char[1024];
        String text = "";
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));

        try {
            int length = 0;

            while(true) {
                char ch;
                // readChar takes two bytes per character, high byte first, so the file must be
                // UTF-16 big-endian.
                if ((ch = stream.readChar()) == '\n') {
                    String line = String.valueOf(buffer, 0, length);
                    int dot;
                    if ((dot = line.indexOf('.')) == -1) {
                        length = 0;
                        buffer = new char[1024];
                    } else {
                        String key = line.substring(0, dot);
                        // Keys are compared as strings, so a key of "07" does not match id 7.
                        if (!key.equals(String.valueOf(id))) {
                            length = 0;
                            buffer = new char[1024];
                        } else {
                            // Drops the last character before the newline as well as the key and
                            // dot.
                            text = line.substring(dot + 1, line.length() - 1);
                            break;
                        }
                    }
                } else {
                    buffer[length++] = ch;
                }
            }
        } catch (IOException e) {
            // When no line matches, reading runs past the end and ends here with an EOFException;
            // text stays empty and an empty array is returned.
            System.out.println("read_Uni_b_e error!" + e.getMessage());
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        Vector parts = new Vector(0, 1);
        int partStart = 0;

        for(int k = 0; k < text.length(); ++k) {
            if (text.charAt(k) == '^') {
                parts.addElement(text.substring(partStart, k));
                // Example "a^^b" yields "a", "" and then "b" from the remainder; wrapLines later
                // drops the empty part.
                partStart = Math.min(k + 1, text.length() - 1);
            }
        }

        if (partStart < text.length()) {
            parts.addElement(text.substring(partStart));
        }

        String[] paragraphs = new String[parts.size()];

        for(int k = 0; k < paragraphs.length; ++k) {
            paragraphs[k] = (String)parts.elementAt(k);
        }

        return wrapLines(paragraphs, defaultFont);
    }

    /**
     * Same parsing as loadStrings, but lines are wrapped by width in smallFont instead of
     * defaultFont.
     */
    public static final String[] loadWrappedStrings(String path, int id) {
        char[] buffer = new char[1024];
        String text = "";
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));

        try {
            int length = 0;

            while(true) {
                char ch;
                if ((ch = stream.readChar()) == '\n') {
                    String line = String.valueOf(buffer, 0, length);
                    int dot;
                    if ((dot = line.indexOf('.')) == -1) {
                        length = 0;
                        buffer = new char[1024];
                    } else {
                        String key = line.substring(0, dot);
                        if (!key.equals(String.valueOf(id))) {
                            length = 0;
                            buffer = new char[1024];
                        } else {
                            text = line.substring(dot + 1, line.length() - 1);
                            break;
                        }
                    }
                } else {
                    buffer[length++] = ch;
                }
            }
        } catch (IOException e) {
            System.out.println("read_Uni_b_e error!" + e.getMessage());
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        Vector parts = new Vector(0, 1);
        int partStart = 0;

        for(int k = 0; k < text.length(); ++k) {
            if (text.charAt(k) == '^') {
                parts.addElement(text.substring(partStart, k));
                partStart = Math.min(k + 1, text.length() - 1);
            }
        }

        if (partStart < text.length()) {
            parts.addElement(text.substring(partStart));
        }

        String[] paragraphs = new String[parts.size()];

        for(int k = 0; k < paragraphs.length; ++k) {
            paragraphs[k] = (String)parts.elementAt(k);
        }

        return wrapLinesCopy(paragraphs, smallFont);
    }

    /**
     * Fills the rectangle from the origin to width by height with black.
     */
    public static void clearScreen(Graphics g, int reserved, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    /**
     * nextInt() % n lies between -(n-1) and n-1, and negative values are flipped, so the result
     * stays within min..max inclusive. Example: min 3, max 7, nextInt -13 gives -13 % 5 = -3, and
     * 3 + 3 = 6.
     */
    public static final int randomRange(int min, int max) {
        int value;
        if ((value = random.nextInt() % (max - min + 1)) >= 0) {
            return value + min;
        } else {
            return -value + min;
        }
    }

    /**
     * Loads "/map/<name>.png". A null name returns null, and a failed load prints the name and
     * stack trace and also returns null.
     */
    static Image loadMapImage(String name) {
        if (name == null) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage("/map/" + name + ".png");
        } catch (IOException e) {
            System.out.println(name);
            e.printStackTrace();
        }
        return image;
    }

    static void clearVector(Vector vector) {
        if (vector != null) {
            vector.removeAllElements();
        }
    }

    /**
     * The four black copies offset by one pixel form a 1-pixel outline behind the colored text;
     * the font stays set on g afterwards.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int unused, int color, Font font) {
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // Draws the image mirrored horizontally, one pixel column at a time.
    public static void drawMirroredImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        } else {
            int width = image.getWidth();
            int height = image.getHeight();

            // One drawImage call per column, so cost grows with image width.
            for(int col = 0; col < width; ++col) {
                g.setClip(x + col, y, 1, height);
                // Screen column x+col gets image column width-1-col. Example: width 10, col 3 draws
                // the image at x-3, so column 6 lands on x+3.
                g.drawImage(image, x - width + 1 + col * 2, y, 0);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT. parts needs
     * at least eight images: 0 to 3 are the corners at top-left, bottom-left, top-right and
     * bottom-right, and 4 to 7 are the top, left, bottom and right edge tiles. Style 4 gets a
     * translucent fill inset 4 pixels, styles 0 and 3 a solid fill inset 7 pixels, and corners are
     * drawn only for styles 0, 2 and 4.
     */
    public static void drawPanelFrame(Graphics g, Image[] parts, int x, int y, int width, int height, byte style) {
        if (style == 4) {
            // Runs before setClip below, since fillBufferPattern resets the clip to the full
            // screen when it finishes.
            fillBufferPattern(g, x + 4, y + 4, width > 8 ? width - 8 : 0, height > 8 ? height - 8 : 0, alphaLevels[8]);
        }

        if (style == 0 || style == 3) {
            g.setColor(2236704);
            g.fillRect(x + 7, y + 7, width - 14, height - 14);
        }

        // Edges and corners are trimmed 2 pixels inside the frame rectangle.
        g.setClip(x + 2, y + 2, width - 4, height - 4);
        // One extra tile covers any remainder. Example: width 100 with 16-pixel tiles gives 7
        // tiles spanning 112 pixels, and the clip cuts off the excess.
        int columns = width / parts[4].getWidth() + 1;
        int rows = height / parts[5].getHeight() + 1;

        int k;
        for(k = 0; k < columns; ++k) {
            g.drawImage(parts[4], x + k * parts[4].getWidth(), y, 20);
        }

        for(k = 0; k < rows; ++k) {
            g.drawImage(parts[5], x, y + k * parts[5].getHeight(), 20);
        }

        for(k = 0; k < columns; ++k) {
            g.drawImage(parts[6], x + k * parts[6].getWidth(), y + height + 2, 36);
        }

        for(k = 0; k < rows; ++k) {
            g.drawImage(parts[7], x + width, y + k * parts[7].getHeight(), 24);
        }

        if (style == 0 || style == 2 || style == 4) {
            g.drawImage(parts[0], x, y, 20);
            g.drawImage(parts[2], x + width, y, 24);
            g.drawImage(parts[1], x, y + height, 36);
            g.drawImage(parts[3], x + width, y + height, 40);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Allocates 240 * 40 = 9600 pixels; must be called before fillBufferPattern or any panel or
     * box that uses it.
     */
    public static void initBuffer(int color) {
        bufferColor = color;
        bufferPixels = new int[bufferTileWidth * bufferTileHeight];

        for(int k = 0; k < bufferPixels.length; ++k) {
            bufferPixels[k] = bufferColor;
        }

    }

    public static void fillBufferPattern(Graphics g, int x, int y, int width, int height, int color) {
        // Rewrites every pixel only when the color changes, so repeated fills in one color reuse
        // the tile as it is.
        if (bufferColor != color) {
            for(int k = 0; k < bufferPixels.length; ++k) {
                bufferPixels[k] = color;
            }
        }

        bufferColor = color;
        g.setClip(x, y, width, height);

        // 240x40 tiles are drawn with alpha on. Each tile is cut to the area asked for and to the
        // screen, since drawRGB may not reach past the display.
        int right = Math.min(x + width, screenWidth);
        int bottom = Math.min(y + height, screenHeight);
        for(int dx = 0; dx < width; dx += bufferTileWidth) {
            for(int dy = 0; dy < height; dy += bufferTileHeight) {
                // Example: y 300, height 40 on a 320-pixel screen gives bottom 320, so the single
                // row of tiles is drawn 20 pixels tall.
                int w = Math.min(bufferTileWidth, right - x - dx);
                int h = Math.min(bufferTileHeight, bottom - y - dy);
                if (w > 0 && h > 0) {
                    g.drawRGB(bufferPixels, 0, bufferTileWidth, x + dx, y + dy, w, h, true);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * MIDP drawRect covers width+1 by height+1 pixels.
     */
    private static void drawRectOutline(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    // '$' toggles between the given color and red, '|' starts a new line.
    public static void drawRichText(Graphics g, String text, int x, int y, int width, int color) {
        if (text != null && text.length() != 0) {
            // Every character advances by the same charSpacing, measured from smallFont, whatever
            // font g currently has.
            byte spacing = charSpacing;
            // Example: spacing 16, width 200 gives 200 % 16 = 8, so the indent is 4.
            int indent = (width % spacing) / 2;
            int cursorX = x + indent;
            int cursorY = y;
            int currentColor = color;
            g.setColor(color);
            char[] chars = text.toCharArray();

            for(int k = 0; k < chars.length; ++k) {
                char ch;
                if ((ch = chars[k]) == '$') {
                    if (currentColor == color) {
                        currentColor = 16711680;
                    } else {
                        currentColor = color;
                    }

                    // The '$' is not drawn, but it still takes one character cell.
                    if ((cursorX += charSpacing) > x + width - charSpacing) {
                        cursorX = x + indent;
                        cursorY += lineHeight;
                    }

                    g.setColor(currentColor);
                } else if (ch == '|') {
                    // A '|' at the start of a line, e.g. right after an automatic wrap or a second
                    // '|', adds no blank line.
                    if (cursorX > x + indent) {
                        cursorX = x + indent;
                        cursorY += lineHeight;
                    }
                } else {
                    g.drawChar(ch, cursorX, cursorY, 20);
                    if ((cursorX += charSpacing) > x + width - charSpacing) {
                        cursorX = x + indent;
                        cursorY += lineHeight;
                    }
                }
            }

        }
    }

    /**
     * Level 0 gives an opaque black fill, and levels 1 to 16 give translucent fills from
     * alphaLevels. The fill is one pixel larger each way to match drawRect's extent, and three
     * outlines in different colors are drawn at insets 1, 2 and 3.
     */
    public static void drawBorderBox(Graphics g, int x, int y, int width, int height, byte alphaLevel) {
        if (alphaLevel == 0) {
            g.setColor(0);
            g.fillRect(x, y, width + 1, height + 1);
        } else {
            fillBufferPattern(g, x, y, width + 1, height + 1, alphaLevels[alphaLevel]);
        }

        drawRectOutline(g, x + 1, y + 1, width - 2, height - 2, 11695618);
        drawRectOutline(g, x + 2, y + 2, width - 4, height - 4, 1835008);
        drawRectOutline(g, x + 3, y + 3, width - 6, height - 6, 2169088);
    }

    /**
     * The resource holds a 4-byte big-endian length and then that many bytes. Inside them are an
     * image count, one byte size per image, and then the encoded images back to back. Any
     * exception prints a message and returns null.
     */
    public static final Image[] loadImageArray(String path) {
        byte[] header = new byte[4];
        Image[] images;

        try {
            DataInputStream in;
            (in = new DataInputStream(path.getClass().getResourceAsStream(path))).readFully(header);
            byte[] data = new byte[bytesToInt(header)];
            in.readFully(data);
            in.close();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            int count;
            images = new Image[count = stream.readInt()];
            int[] sizes = new int[count];

            for(int k = 0; k < count; ++k) {
                sizes[k] = stream.readInt();
            }

            // Skips the count and the size table inside data. Example: 3 images give offset 4 + 12
            // = 16.
            int offset = 4 + (count << 2);

            for(int k = 0; k < sizes.length; ++k) {
                images[k] = Image.createImage(data, offset, sizes[k]);
                offset += sizes[k];
            }

            return images;
        } catch (Exception e) {
            System.out.println("从资源【" + path + "】读取图片数组发生错误");
            images = null;
        }
        return images;
    }

    /**
     * Uses the same length-prefixed layout as loadImageArray, then holds two layers. Each layer
     * has a row count, and every row has its own length followed by that many shorts, so rows may
     * differ in length. An IOException ends reading and returns what was filled so far, which may
     * leave a layer or rows null.
     */
    public static short[][][] loadTileData(String path) {
        short[][][] layers = new short[2][][];
        byte[] header = new byte[4];

        try {
            DataInputStream in;
            (in = new DataInputStream(path.getClass().getResourceAsStream(path))).readFully(header);
            byte[] data = new byte[bytesToInt(header)];
            in.readFully(data);
            in.close();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            layers[0] = new short[stream.readInt()][];

            int row;
            int col;
            for(row = 0; row < layers[0].length; ++row) {
                layers[0][row] = new short[stream.readInt()];

                for(col = 0; col < layers[0][row].length; ++col) {
                    layers[0][row][col] = stream.readShort();
                }
            }

            layers[1] = new short[stream.readInt()][];

            for(row = 0; row < layers[1].length; ++row) {
                layers[1][row] = new short[stream.readInt()];

                for(col = 0; col < layers[1][row].length; ++col) {
                    layers[1][row][col] = stream.readShort();
                }
            }
        } catch (IOException e) {
        }

        return layers;
    }

    /**
     * Reads four bytes high byte first; masking with 255 stops sign extension. Example: {0, 0, 1,
     * 2} gives 258.
     */
    private static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }
}
