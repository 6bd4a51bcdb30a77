/*
 * Drives chapter select from the main menu. The slider starts at 1 and cannot move while only
 * chapter 1 is unlocked. With maxChapter raised to 28, the test checks five-chapter steps with 8
 * and 2, single steps with 6 and 4, the secondPage flag around 25, the top bound, leaving with -7,
 * and loading chapter 2 with 5.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: chapter select moves within 1..maxChapter, pages at 25, loads the chosen chapter. */
public class ChapterSelectTest {
    @Test
    public void movesWithinUnlockedChaptersAndLoadsTheChoice() throws Exception {
        toMenu();
        toChapterSelect();
        assertEquals(1, game("sliderValue"));
        press(KEY6);
        press(KEY8);
        assertEquals("a new game has only chapter 1", 1, game("sliderValue"));
        set(canvas(), "maxChapter", (byte) 28);
        // Five presses of 8 go 1, 6, 11, 16, 21, 26, and crossing 25 sets secondPage.
        for (int i = 0; i < 5; i++) {
            press(KEY8);
        }
        assertEquals(26, game("sliderValue"));
        assertEquals(1, game("secondPage"));
        // 26 + 5 = 31 is past 28, so the press is ignored.
        press(KEY8);
        assertEquals("28 is the last unlocked chapter", 26, game("sliderValue"));
        press(KEY6);
        press(KEY6);
        press(KEY6);
        assertEquals(28, game("sliderValue"));
        // Three presses of 4 go 28, 27, 26, 25, and landing on 25 clears secondPage.
        press(KEY4);
        press(KEY4);
        press(KEY4);
        assertEquals(25, game("sliderValue"));
        assertEquals(0, game("secondPage"));
        press(KEY2);
        assertEquals(20, game("sliderValue"));
        press(RIGHT_SOFT);
        waitForState(3);
        // One 6 after reopening loads chapter 2, which shows the slider starts again at 1.
        toChapterSelect();
        press(KEY6);
        press(KEY5);
        // Loading passes through state 2 before play's state 4.
        waitForState(2);
        waitForState(4);
        assertEquals(2, game("chapter"));
    }
}
