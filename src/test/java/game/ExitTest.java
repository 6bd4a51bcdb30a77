package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 3: the exit dialog and the promo screen. */
public class ExitTest {
    @Test
    public void exitDialogThenPromoThenLinkAndQuit() throws Exception {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, e) -> messages.add(text));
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
        waitFor("the web link", 5000, () -> messages.stream().anyMatch(m -> m != null && m.contains("http://")));
        waitFor("the MIDlet to quit", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
