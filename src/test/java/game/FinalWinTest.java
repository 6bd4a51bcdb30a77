package game;

import static game.Phone.*;

import org.junit.Test;

/** Job 16: winning chapter 50 opens the final win screen; -7 returns to the main menu. */
public class FinalWinTest {
    @Test
    public void chapterFiftyLeadsToTheFinalWinScreen() throws Exception {
        toMenu();
        toChapterSelect();
        set(canvas(), "maxChapter", (byte) 50);
        while (game("sliderValue") < 50) {
            press(game("sliderValue") <= 45 ? KEY8 : KEY6);
        }
        press(KEY5);
        winChapter();
        waitForResultPanel();
        press(RIGHT_SOFT);
        waitForState(15);
        int step = game("animStep");
        waitFor("the animation", 5000, () -> game("animStep") != step);
        press(RIGHT_SOFT);
        waitForState(3);
    }
}
