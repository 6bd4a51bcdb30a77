/*
 * Takes the game through the real key path into chapter 1's intro: state 13, then stepIndex 7 once
 * the panel has slid in. It checks that 6 and 4 step introIndex around two pages with wraparound,
 * that 5 keeps the page and sets leaving, and that the game then reaches state 4 with no intro
 * pending.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 9: the chapter intro's pages turn with 4/6, select advances, and past the last it leaves. */
public class ChapterIntroTest {
    @Test
    public void pagesTurnAndTheIntroSlidesOutIntoPlay() throws Exception {
        toChapterOne();
        waitForState(13);
        // Keys are only sent once stepIndex is 7, the same point at which Phone.skipIntro presses
        // -7.
        waitFor("the panel to slide in", 5000, () -> game("stepIndex") == 7);
        assertEquals(1, game("introIndex"));
        assertNotNull(get(canvas(), "introText"));
        press(KEY6);
        assertEquals(2, game("introIndex"));
        press(KEY6);
        assertEquals("wraps to the first page", 1, game("introIndex"));
        press(KEY4);
        assertEquals(2, game("introIndex"));
        press(KEY5);
        assertEquals(2, game("introIndex"));
        assertEquals(1, game("leaving"));
        waitForState(4);
        assertEquals(0, game("introPending"));
    }
}
