package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 14: a table-beating score opens the name form; empty names get the default; OK stores it. */
public class NameEntryTest {
    @Test
    public void nameFormStoresTheScoreAndOpensTheHighScorePage() throws Exception {
        // Chapter 49: its win moves chapter to 50, which is not yet the final win.
        openChapter(49);
        winChapter();
        int score = ((Number) shared("score")).intValue();
        waitForResultPanel();
        press(LEFT_SOFT);
        Form form = (Form) get(start(), "form");
        waitFor("the name form", 5000, () -> display().getCurrent() == form);
        TextField name = (TextField) form.get(0);
        assertEquals(3, name.getMaxSize());
        Command ok = (Command) get(start(), "okCommand");
        display().commandAction(ok, form);
        assertSame("an empty name keeps the form", form, display().getCurrent());
        String defaultName = name.getString();
        assertEquals(2, defaultName.length());
        display().commandAction(ok, form);
        waitForState(3);
        assertEquals(1, game("subState"));
        assertEquals(score, ((int[]) get(canvas(), "scores"))[0]);
        assertEquals(defaultName, ((String[]) get(canvas(), "playerNames"))[0]);
        assertNull("play is released", hero());
    }
}
