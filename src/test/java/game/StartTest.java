package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: splash, sound prompt, logo animation, title screen, main menu. */
public class StartTest {
    @Test
    public void soundOnThenLogoThenTitleThenMenu() throws Exception {
        start();
        assertEquals(0, state());
        Class<?> splash = gameClass("SplashScreen");
        assertTrue((Boolean) get(splash, "showingLogo"));
        waitFor("the sound prompt", 10000, () -> !(Boolean) get(splash, "showingLogo") && (Boolean) get(splash, "showingSoundAsk"));
        waitFor("the prompt to take keys", 5000, () -> ((Number) shared("frameCounter")).intValue() > 5);
        press(LEFT_SOFT);
        assertEquals(0, game("soundOff"));
        assertEquals(60, game("volume"));
        assertEquals(Player.STARTED, ((Player) get(canvas(), "player")).getState());
        assertTrue((Boolean) get(splash, "animating"));
        assertEquals(0, state());
        waitForState(10);
        press(KEY5);
        waitForState(3);
    }
}
