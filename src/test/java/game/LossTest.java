package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: a deadly tile kills the hero, result 7; -7 retries with a lower time bonus. */
public class LossTest {
    @Test
    public void deadlyTileLosesAndRetryLowersTheTimeBonus() throws Exception {
        toChapterOne();
        skipIntro();
        hold(KEY8, "the hero on the deadly tile", () -> num(hero(), "tileY") == 2);
        waitForState(7);
        waitForResultPanel();
        press(RIGHT_SOFT);
        assertEquals(400, ((Number) shared("bonusTime")).intValue());
        waitForPlay();
        assertEquals(1, game("chapter"));
        assertEquals(1, num(hero(), "tileY"));
    }
}
