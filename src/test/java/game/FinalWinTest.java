package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 16: winning chapter 50 opens the final win screen; -7 returns to the main menu, and
 * chapter select then stops at 50. */
public class FinalWinTest {
    @Test
    public void chapterFiftyLeadsToTheFinalWinScreen() throws Exception {
        openChapter(50);
        winChapter();
        waitForResultPanel();
        press(RIGHT_SOFT);
        waitForState(15);
        int step = game("animStep");
        waitFor("the animation", 5000, () -> game("animStep") != step);
        press(RIGHT_SOFT);
        waitForState(3);
        RecordStore store = RecordStore.openRecordStore("LSR", false);
        assertEquals("saved", 50, store.getRecord(1)[0]);
        store.closeRecordStore();
        choose("cursor", 0);
        waitForState(9);
        toChapter(50);
        press(KEY6);
        assertEquals(50, game("sliderValue"));
    }
}
