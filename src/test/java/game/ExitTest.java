package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: the exit dialog and the promo screen. */
public class ExitTest {
    @Test
    public void exitDialogThenPromoThenLinkAndQuit() throws Exception {
        toTitle(LEFT_SOFT);
        press(KEY5);
        waitForState(3);
        press(KEY2);
        press(KEY5);
        assertEquals(1, game("dialogType"));
        press(RIGHT_SOFT);
        assertEquals(-1, game("dialogType"));
        assertEquals(3, state());
        press(KEY5);
        press(LEFT_SOFT);
        assertEquals(16, state());
        assertNull(get(canvas(), "player"));
        MIDlet game = start();
        // The MIDlet quits on this key, so its event queue is not waited on.
        display().keyPressed(LEFT_SOFT);
        waitForWebLink();
        waitFor("the MIDlet to quit", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
