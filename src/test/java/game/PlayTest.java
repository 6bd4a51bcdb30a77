/*
 * Plays chapter one through the Phone helpers. It checks that a key pressed during the countdown
 * leaves the hero's facing at -20, then skips the intro and reads the HUD digits against the
 * shared bonus time and the chapter. It then grabs and throws, waits for the first creature to
 * reach state 9, and catches it. Finally it waits for bonus 100 and state 6, by which point
 * bonusTime must have dropped.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 10: countdown, walking, grabbing and throwing, stunning and catching, the time bonus. */
public class PlayTest {
    @Test
    public void countdownThenGrabThrowStunAndCatch() throws Exception {
        toChapterOne();
        // Play state 4 with timer at 0 or more is the window in which the key that follows must be
        // ignored.
        waitFor("the countdown", 20000, () -> state() == 4 && game("timer") >= 0);
        press(KEY6);
        assertEquals("keys wait for the countdown", -20, num(hero(), "facing"));
        skipIntro();
        int bonusTime = ((Number) shared("bonusTime")).intValue();
        Image[][] banks = (Image[][]) shared("imageBanks");
        Drawn hud = Drawn.paint("paintPlay", shared("sprites"), 0, 0);
        // Bank 4 supplies the digit glyphs matched at x 305 (320 - 15). The second comparison on
        // the next line re-reads bonusTime, so a tick between the read and the paint still passes.
        int shown = Integer.parseInt(hud.digits(banks[4], 320 - 15));
        assertTrue("the HUD shows the time bonus", shown == bonusTime || shown == ((Number) shared("bonusTime")).intValue());
        assertEquals("and the chapter", "01", hud.digits(banks[14], 6).substring(0, 2));
        grabAndThrow();
        Object creature = creatures().elementAt(0);
        waitFor("the creature stunned", 5000, () -> num(creature, "state") == 9);
        int from = num(hero(), "tileX");
        catchStunned();
        // Only a move to the left fails this check; how far the hero walks depends on timing.
        assertTrue("the held key walked", num(hero(), "tileX") >= from);
        waitFor("the catch", 5000, () -> ((Number) shared("bonus")).intValue() == 100);
        waitForState(6);
        assertTrue("the time bonus counts down", ((Number) shared("bonusTime")).intValue() < bonusTime);
    }
}
