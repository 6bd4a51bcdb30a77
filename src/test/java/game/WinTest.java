/*
 * Wins chapter one, then checks that the score equals 100 plus the bonus time left, that chapter
 * and maxChapter are 2, and that record 1 of LSR starts with 2. It reads the result panel's bonus,
 * time bonus and total once scoreSteps[7] reaches 0. The right soft key then starts chapter 2,
 * whose bonus time starts at 500; winning that chapter raises maxChapter to 3.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 11: a win adds bonus and time bonus, unlocks and saves the next chapter; -7 plays it. */
public class WinTest {
    @Test
    public void winScoresUnlocksSavesAndMovesOn() throws Exception {
        toChapterOne();
        winChapter();
        int bonusTime = ((Number) shared("bonusTime")).intValue();
        assertEquals(100 + bonusTime, ((Number) shared("score")).intValue());
        assertEquals(2, game("chapter"));
        assertEquals(2, game("maxChapter"));
        RecordStore store = RecordStore.openRecordStore("LSR", false);
        assertEquals("saved", 2, store.getRecord(1)[0]);
        store.closeRecordStore();
        waitForResultPanel();
        // Until scoreSteps[7] reaches 0, the digits may not yet sit at the x positions read below.
        waitFor("the rows in place", 5000, () -> ((int[]) get(canvas(), "scoreSteps"))[7] == 0);
        Image[] digits = ((Image[][]) shared("imageBanks"))[4];
        Drawn panel = Drawn.paint("paintResult");
        // The x positions 105, 147 and 193 select the bonus, time bonus and total rows on the
        // panel.
        assertEquals("bonus", 100, Integer.parseInt(panel.digits(digits, 105)));
        assertEquals("time bonus", bonusTime, Integer.parseInt(panel.digits(digits, 147)));
        assertEquals("total", 100 + bonusTime, Integer.parseInt(panel.digits(digits, 193)));
        press(RIGHT_SOFT);
        waitForPlay();
        assertEquals(2, game("chapter"));
        assertEquals(500, ((Number) shared("bonusTime")).intValue());
        // Chapter 2 keeps a treasure under the hero, who starts facing it.
        press(KEY5);
        waitFor("the treasure", 5000, () -> ((Number) shared("bonus")).intValue() == 50);
        grabAndThrow();
        catchStunned();
        waitForState(6);
        assertEquals(3, game("maxChapter"));
    }
}
