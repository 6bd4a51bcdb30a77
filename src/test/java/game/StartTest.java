/*
 * Starts the app and walks through the opening. A right soft key pressed while the logo shows must
 * leave soundOff unchanged. The left soft key then answers the sound prompt, after which sound is
 * on at volume 60, the 48-tick jingle is loaded and the splash animation runs. The test ends by
 * waiting for state 10 and pressing 5 to reach state 3.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.Sequence;

import org.junit.Test;

/** Job 1: splash, sound prompt, logo animation, title screen, main menu. */
public class StartTest {
    @Test
    public void soundOnThenLogoThenTitleThenMenu() throws Exception {
        start();
        assertEquals(0, state());
        Class<?> splash = gameClass("SplashScreen");
        assertTrue((Boolean) get(splash, "showingLogo"));
        // Waiting past frame 5 lets the logo reach the point where keys would count, so the
        // ignored press that follows is meaningful.
        waitFor("the logo's sixth frame", 5000, () -> (Boolean) get(splash, "showingLogo") && ((Number) shared("frameCounter")).intValue() > 5);
        press(RIGHT_SOFT);
        assertEquals("a key during the logo answers nothing", 0, game("soundOff"));
        waitFor("the sound prompt", 10000, () -> !(Boolean) get(splash, "showingLogo") && (Boolean) get(splash, "showingSoundAsk"));
        waitFor("the prompt to take keys", 5000, () -> ((Number) shared("frameCounter")).intValue() > 5);
        press(LEFT_SOFT);
        assertEquals(0, game("soundOff"));
        assertEquals(60, game("volume"));
        // kg is a short jingle played once: 3 notes of 16 ticks.
        assertEquals(48, ((Sequence) get(get(canvas(), "player"), "sequence")).getTickLength());
        assertTrue((Boolean) get(splash, "animating"));
        assertEquals(0, state());
        waitForState(10);
        press(KEY5);
        waitForState(3);
    }
}
