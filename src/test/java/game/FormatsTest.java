/*
 * Feeds hand-built byte streams and packaged resources to the game's loaders, reached through the
 * emulator's MIDlet class loader with gameClass. The readShortArray and readByteArray cases pin
 * down the packed format: a two-byte count, one signed byte per value, 0x80 switching between
 * single bytes and big-endian pairs, a null marker, and a high size byte. Resource cases load an
 * image pack, an image set and tile frame data from the game's files. The GraphicsUtil cases cover
 * lookup of strings by id, wrapping to a 180-pixel line, '^' paragraphs, and randomRange with both
 * ends inclusive.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The readers of the game's resource formats, and GraphicsUtil's text and random helpers. */
public class FormatsTest {
    /**
     * Takes ints so that bytes above 127 can be written unsigned. It then clears ResourceReader's
     * static inEscape, so that a stream an earlier read left in escape mode cannot change how this
     * one decodes.
     */
    private static Object read(String method, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        Class<?> reader = gameClass("ResourceReader");
        set(reader, "inEscape", false);
        return call(reader, method, new ByteArrayInputStream(data));
    }

    @Test
    public void packedValuesEscapeToShortsAndSizesTakeAHighByte() throws Exception {
        // The bytes 3, 0 are the count, followed by one signed byte per value, so 0xFF reads as
        // -1.
        assertArrayEquals("signed single bytes", new short[]{5, -1, 127}, (short[]) read("readShortArray", 3, 0, 5, 0xFF, 127));
        // After 0x80, 0x12 0x34 gives 0x1234 and 0xFF 0xFE gives -2. The second 0x80 goes back to
        // single bytes for 7.
        assertArrayEquals("0x80 switches to big-endian pairs and back", new short[]{0x1234, -2, 7},
            (short[]) read("readShortArray", 3, 0, 0x80, 0x12, 0x34, 0xFF, 0xFE, 0x80, 7));
        assertArrayEquals("a byte array keeps the low 8 bits of a pair", new byte[]{0x34}, (byte[]) read("readByteArray", 1, 0, 0x80, 0x12, 0x34));
        assertNull("packed -1 with a raw 0xFF is the null marker", read("readByteArray", 0xFF, 0xFF));
        // 0x10000 + 2: the packed low half is 2, the raw byte after it is the high 8 bits.
        assertEquals(0x10002, ((byte[]) read("readByteArray", buildLargeArray())).length);
    }

    /**
     * Two header bytes followed by 0x10002 zero bytes, enough for the reader to fill the whole
     * array.
     */
    private static int[] buildLargeArray() {
        int[] bytes = new int[2 + 0x10002];
        bytes[0] = 2;
        bytes[1] = 1;
        return bytes;
    }

    @Test
    public void packsAndImageSetsAndFrameDataLoad() throws Exception {
        Object loader = gameClass("SpriteLoader").getDeclaredConstructor().newInstance();
        Image[] images = new Image[3];
        call(loader, "loadImages", images, "/kuang.c", 8, 3);
        assertEquals("little-endian sizes, a spare byte after each image", 40, images[0].getWidth());
        assertEquals(20, images[1].getWidth());
        assertEquals(60, images[2].getWidth());
        Class<?> util = gameClass("GraphicsUtil");
        // Loads a four-image set from the e_mode data file.
        Image[] set = (Image[]) call(util, "loadImageArray", "/e_mode/e0.data");
        assertEquals(4, set.length);
        assertEquals(40, set[3].getHeight());
        assertNull("a missing set gives null", call(util, "loadImageArray", "/e_mode/none.data"));
        // The result is indexed by group, then frame, then values. Group 0 has four frames, and
        // frame 3 holds {-20, -40, 3, 0}.
        short[][][] data = (short[][][]) call(util, "loadTileData", "/e_mode/xml0.data");
        assertEquals(4, data[0].length);
        assertArrayEquals(new short[]{-20, -40, 3, 0}, data[0][3]);
        assertEquals(22, data[1].length);
        assertEquals("the grab acts on its third frame, so it has four", 4, data[1][16].length);
    }

    @Test
    public void stringsAreFoundByIdAndWrappedToTheLineWidth() throws Exception {
        Class<?> util = gameClass("GraphicsUtil");
        String[] lines = (String[]) call(util, "loadStrings", "/txt/intro.txt", 1);
        assertTrue("a long entry wraps", lines.length >= 2);
        String text = String.join("", lines);
        assertTrue(text.startsWith("小红怪") && text.endsWith("。"));
        Font font = (Font) get(util, "defaultFont");
        // Every line fits in 180 pixels of defaultFont, with room for one space width, so a
        // trailing space is allowed.
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 180 + font.stringWidth(" "));
        }
        assertEquals("an unknown id gives no lines", 0, ((String[]) call(util, "loadStrings", "/txt/intro.txt", 9)).length);
        String[] tip = (String[]) call(util, "loadWrappedStrings", "/txt/tip.txt", 8);
        assertEquals("'^' starts a paragraph", 2, tip.length);
    }

    @Test
    public void randomRangeStaysWithinItsBounds() throws Exception {
        Class<?> util = gameClass("GraphicsUtil");
        Set<Integer> seen = new HashSet<>();
        // 300 draws from 3..5 must hit all three values, which shows that both bounds are
        // inclusive.
        for (int i = 0; i < 300; i++) {
            int v = (Integer) call(util, "randomRange", 3, 5);
            assertTrue(v >= 3 && v <= 5);
            seen.add(v);
        }
        assertEquals(3, seen.size());
    }
}
