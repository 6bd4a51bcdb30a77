/*
 * Checks the canvas's rule helpers directly on the running GameCanvas: inserting into the
 * five-place score table, the four chapter-select bound markers, the time bonus drop per restart,
 * text chunking and zero padding, and parsing of text resources. Each test gets the shared canvas
 * through Phone, writes the fields a rule reads with set, invokes the private or static method by
 * name with call, and reads the outcome back with get, game or shared. The canvas lives for the
 * whole test JVM, so each test first sets every field its rule depends on.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The canvas's rules behind the jobs: the score table, chapter-select bounds, time bonus, texts. */
public class CanvasRulesTest {
    @Test
    public void insertScoreGoesBeforeTheFirstEqualOrLowerAndDropsTheLast() throws Exception {
        Object canvas = canvas();
        set(canvas, "scores", new int[]{90, 70, 50, 30, 10});
        set(canvas, "playerNames", new String[]{"a", "b", "c", "d", "e"});
        // Worked example: 70 goes in front of the first entry that is equal or lower, which is the
        // old 70 at index 1. Everything from there moves right one place, and 10 falls off the
        // end. The names move with their scores.
        call(canvas, "insertScore", "new", 70);
        assertArrayEquals(new int[]{90, 70, 70, 50, 30}, (int[]) get(canvas, "scores"));
        assertArrayEquals(new String[]{"a", "new", "b", "c", "d"}, (String[]) get(canvas, "playerNames"));
        // 5 is lower than the last entry, 30, so it finds no place and both arrays stay as they
        // were.
        call(canvas, "insertScore", "low", 5);
        assertArrayEquals("a score below the table changes nothing", new int[]{90, 70, 70, 50, 30}, (int[]) get(canvas, "scores"));
    }

    /**
     * Passes the chapter as a byte, because the markers take one, and returns the marker's result
     * as an int, where 1 means blocked and 0 means open. on is a Class for the static markers and
     * the canvas for those that read maxChapter.
     */
    private static int blocked(Object on, String marker, int chapter) throws Exception {
        return ((Number) call(on, marker, (byte) chapter)).intValue();
    }

    @Test
    public void chapterSelectMarkersFollowTheBounds() throws Exception {
        Object canvas = canvas();
        // blockedUp and blockedLeft are called through the Class, so call looks them up as static
        // methods that depend only on the chapter.
        Class<?> c = canvas.getClass();
        set(canvas, "maxChapter", (byte) 12);
        // Up blocks at 5 and opens at 6, which fits a step of five rows that cannot go below
        // chapter 1.
        assertEquals(1, blocked(c, "blockedUp", 5));
        assertEquals(0, blocked(c, "blockedUp", 6));
        assertEquals(1, blocked(c, "blockedLeft", 1));
        assertEquals(0, blocked(c, "blockedLeft", 2));
        assertEquals("12 is the last unlocked", 1, blocked(canvas, "blockedRight", 12));
        assertEquals(0, blocked(canvas, "blockedRight", 11));
        // With maxChapter 12, down blocks at 8 because 8 + 5 = 13 is past the last unlocked
        // chapter, while 7 + 5 = 12 is still allowed.
        assertEquals(1, blocked(canvas, "blockedDown", 8));
        assertEquals(0, blocked(canvas, "blockedDown", 7));
        set(canvas, "maxChapter", (byte) 50);
        assertEquals(1, blocked(canvas, "blockedRight", 50));
        // The same rule at the top: 46 + 5 = 51 is past 50, while 45 + 5 = 50 lands exactly on it.
        assertEquals(1, blocked(canvas, "blockedDown", 46));
        assertEquals(0, blocked(canvas, "blockedDown", 45));
    }

    @Test
    public void eachRestartLowersTheTimeBonusByAHundredDownToNothing() throws Exception {
        Object canvas = canvas();
        set(canvas, "timeCount", (byte) 5);
        // There are six calls against five counts, so the last call shows that the bonus and
        // timeCount both stop at zero instead of going negative.
        int[] expected = {400, 300, 200, 100, 0, 0};
        for (int bonus : expected) {
            call(canvas, "decayTime");
            assertEquals(bonus, ((Number) shared("bonusTime")).intValue());
        }
        assertEquals(0, game("timeCount"));
    }

    @Test
    public void wrapTextCutsFixedChunks() throws Exception {
        Class<?> c = canvas().getClass();
        // The text is cut every 4 characters without looking for word breaks. Ten characters give
        // 4 + 4 + 2, eight give exactly two chunks with no empty chunk after them, and an empty
        // string gives no chunks.
        assertArrayEquals(new String[]{"abcd", "efgh", "ij"}, (String[]) call(c, "wrapText", "abcdefghij", 4));
        assertArrayEquals(new String[]{"abcd", "efgh"}, (String[]) call(c, "wrapText", "abcdefgh", 4));
        assertEquals(0, ((String[]) call(c, "wrapText", "", 4)).length);
        // Numbers are padded to at least three digits, and longer numbers are kept whole.
        assertEquals("007", call(c, "zeroPad", 7, 0));
        assertEquals("1234", call(c, "zeroPad", 1234, 0));
    }

    @Test
    public void scriptAndDialogueTextsParseIntoEntries() throws Exception {
        Object canvas = canvas();
        // The first line of d001.xtx is "5".
        String[] lines = (String[]) call(canvas, "readTextResource", "/txt/d001.xtx");
        assertEquals("5", lines[0]);
        assertEquals("lines lose their CR LF", 3, lines.length);
        // A missing resource gives an array whose first line is empty rather than failing.
        assertEquals(0, ((String[]) call(canvas, "readTextResource", "/none.xtx"))[0].length());
        // Besides returning the help script's two lines, loadScript fills entryCount, entryKeys
        // and entryValues on the canvas, and the lines after this read those.
        String[] help = (String[]) call(canvas, "loadScript", "help");
        assertEquals(2, help.length);
        assertEquals(2, game("entryCount"));
        assertEquals(2, ((byte[]) get(canvas, "entryValues"))[1]);
        assertEquals("h2", ((String[]) get(canvas, "entryKeys"))[1]);
    }
}
