/*
 * Pressing 5 in the main menu enters loading, state 2, with tip lines that are already chosen and
 * not empty. The test paints the loading screen into a Drawn recorder to check the frame, then
 * waits for progress to rise and for chapter select, state 9, to follow with progress at 100.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 8: loading shows a progress bar and a random tip between scenes. */
public class LoadingTest {
    @Test
    public void progressRisesWithATipThenTheNextSceneOpens() throws Exception {
        toMenu();
        press(KEY5);
        assertEquals(2, state());
        String[] tip = (String[]) get(canvas(), "tipLines");
        assertNotNull(tip);
        assertTrue(tip.length > 0 && tip[0].length() > 0);
        Image[] frame = ((Image[][]) shared("imageBanks"))[3];
        Drawn bar = Drawn.paint("paintLoading");
        // Image bank 3 holds the frame pieces. Pieces 7 and 5 must be drawn at the same heights in
        // the same order.
        assertEquals("the frame's left edge tiles line up with its right", bar.ys(frame[7]), bar.ys(frame[5]));
        // State 9 is also accepted, because loading may finish between two polls.
        waitFor("progress", 5000, () -> game("progress") >= 50 || state() == 9);
        waitForState(9);
        assertEquals(100, game("progress"));
    }
}
