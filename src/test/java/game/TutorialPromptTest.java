/*
 * Selecting chapter one opens dialog type 4 in state 9. The right soft key closes it (type -1) and
 * leads to the story in state 14. That story is skipped until chapter 1 runs in state 4 or 13.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: chapter 1 asks about the tutorial; -7 declines it for the story and chapter 1. */
public class TutorialPromptTest {
    @Test
    public void chapterOneAsksAndDecliningGoesToStoryThenChapterOne() throws Exception {
        toMenu();
        toChapterSelect();
        press(KEY5);
        assertEquals(4, game("dialogType"));
        assertEquals(9, state());
        press(RIGHT_SOFT);
        assertEquals(-1, game("dialogType"));
        waitForState(14);
        skipStory();
        waitFor("chapter 1", 20000, () -> state() == 4 || state() == 13);
        assertEquals(1, game("chapter"));
    }
}
