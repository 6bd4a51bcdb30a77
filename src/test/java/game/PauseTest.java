/*
 * Showing another Displayable over the canvas pauses it: visible drops to 0 and the menu track
 * goes from STARTED to PREFETCHED. Once the canvas is back, frameCounter must not move and an 8
 * press must leave the cursor at 0, so play stays frozen until -7 sets visible again and restarts
 * the track.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 17: a hidden canvas freezes the game; -7 resumes it and restarts the stopped track. */
public class PauseTest {
    @Test
    public void hidingFreezesAndRightSoftResumes() throws Exception {
        toTitle(LEFT_SOFT);
        press(KEY5);
        waitForState(3);
        Player player = (Player) get(canvas(), "player");
        waitFor("the menu track", 5000, () -> player.getState() == Player.STARTED);
        Displayable game = display().getCurrent();
        display().setCurrent(new Form("call"));
        waitFor("the pause", 5000, () -> game("visible") == 0);
        assertEquals(Player.PREFETCHED, player.getState());
        display().setCurrent(game);
        waitFor("the canvas back", 5000, () -> display().getCurrent() == game);
        // 200 ms covers about ten frames at the 20 ms frameDelay that Phone sets, so any running
        // loop would change the counter.
        int frame = ((Number) shared("frameCounter")).intValue();
        Thread.sleep(200);
        assertEquals("frozen", frame, ((Number) shared("frameCounter")).intValue());
        // The cursor stays at 0, which shows the key is ignored while paused.
        press(KEY8);
        assertEquals(0, game("cursor"));
        press(RIGHT_SOFT);
        assertEquals(1, game("visible"));
        assertEquals(Player.STARTED, player.getState());
    }
}
