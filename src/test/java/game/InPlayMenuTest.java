/*
 * From chapter 1 play, -7 opens the in-play menu in state 5 with the cursor on entry 1. The test
 * goes through the entries in turn: resume by -7 or by entry 1, volume in mode 3, help pages in
 * mode 4, restart through dialog 5 with a lower time bonus, and back to the main menu through
 * dialog 2, ending in state 3.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the in-play menu resumes, restarts, sets the volume, shows help and returns to the menu. */
public class InPlayMenuTest {
    @Test
    public void resumeRestartVolumeHelpAndBackToMenu() throws Exception {
        toChapterOne();
        skipIntro();
        press(RIGHT_SOFT);
        assertEquals(5, state());
        assertEquals(1, game("menuCursor"));
        press(RIGHT_SOFT);
        assertEquals("-7 resumes", 4, state());
        press(RIGHT_SOFT);
        choose("menuCursor", 1);
        assertEquals("resume", 4, state());

        press(RIGHT_SOFT);
        choose("menuCursor", 3);
        assertEquals(3, game("menuMode"));
        press(KEY6);
        // Sound was declined at the title, so volume starts at 0 and one 6 brings it to 20.
        assertEquals(20, game("volume"));
        press(RIGHT_SOFT);
        choose("menuCursor", 4);
        assertEquals(4, game("menuMode"));
        press(KEY6);
        assertEquals(1, game("pageNumber"));
        // -7 inside a mode goes back to the menu list, mode 0, rather than resuming play.
        press(RIGHT_SOFT);
        assertEquals(0, game("menuMode"));

        choose("menuCursor", 2);
        assertEquals(5, game("dialogType"));
        press(LEFT_SOFT);
        // Confirming the restart lowers the time bonus once, to 400.
        assertEquals(400, ((Number) shared("bonusTime")).intValue());
        waitForPlay();

        press(RIGHT_SOFT);
        choose("menuCursor", 0);
        assertEquals(2, game("dialogType"));
        press(LEFT_SOFT);
        waitForState(3);
    }
}
