/*
 * From chapter select, picks chapter one, declines the tutorial and follows the story in state 14.
 * It waits for the reveal index and stage to advance, then checks that key 5 moves the stage
 * forward. The first image paintStory draws must be cartoon frame 11, and frame 0 once sceneFlag
 * becomes 1. The test finishes when loading state 2 gives way to chapter 1.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 7: the story reveals itself in stages, select skips ahead, its end loads chapter 1. */
public class StoryTest {
    @Test
    public void revealsInStagesSkipsOnSelectAndEndsInChapterOne() throws Exception {
        toMenu();
        toChapterSelect();
        press(KEY5);
        press(RIGHT_SOFT);
        waitForState(14);
        waitFor("the first line to reveal", 10000, () -> game("storyIndex") > 1);
        waitFor("the next stage", 10000, () -> game("storyStage") >= 2);
        int stage = game("storyStage");
        press(KEY5);
        assertTrue(game("storyStage") > stage);
        Image[] frames = (Image[]) get(canvas(), "cartoonFrames");
        assertSame("the cave backdrop", frames[11], Drawn.paint("paintStory").first());
        waitFor("the fade to black", 20000, () -> game("sceneFlag") == 1);
        assertSame("the second backdrop after the fade", frames[0], Drawn.paint("paintStory").first());
        waitFor("chapter 1 to load", 20000, () -> state() == 2);
        // Either state 4 or state 13 counts as the chapter having started.
        waitFor("chapter 1", 20000, () -> state() == 4 || state() == 13);
        assertEquals(1, game("chapter"));
    }
}
