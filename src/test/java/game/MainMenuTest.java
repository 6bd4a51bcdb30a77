/*
 * From the main menu, checks that 2 and 8 wrap the cursor over entries 0..6. It then selects
 * entries 1 to 5 in order through choose, which presses 8 until the cursor arrives and then 5.
 * Each entry opens its subState page and -7 returns to the list. Entry 5 asks for a web link and
 * stays in state 3, and entry 0 opens chapter select, state 9.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the main menu's cursor and its pages. */
public class MainMenuTest {
    @Test
    public void cursorWrapsAndEachEntryOpensItsPage() throws Exception {
        toMenu();
        // From 0, 2 wraps up to the last entry, 6, and 8 wraps back down to 0.
        press(KEY2);
        assertEquals(6, game("cursor"));
        press(KEY8);
        assertEquals(0, game("cursor"));

        choose("cursor", 1);
        assertEquals(1, game("subState"));
        assertEquals(5, ((String[]) get(canvas(), "playerNames")).length);
        press(RIGHT_SOFT);
        assertEquals(0, game("subState"));

        choose("cursor", 2);
        // Sound was declined at the title, so 6 takes volume from 0 to 20 and clears soundOff, and
        // 4 takes it back to 0 and sets soundOff.
        press(KEY6);
        assertEquals(20, game("volume"));
        assertEquals(0, game("soundOff"));
        press(KEY4);
        assertEquals(0, game("volume"));
        assertEquals(1, game("soundOff"));
        press(RIGHT_SOFT);

        choose("cursor", 3);
        assertEquals(3, game("subState"));
        assertTrue(game("totalPages") >= 2);
        press(KEY6);
        assertEquals(1, game("pageNumber"));
        press(KEY4);
        assertEquals(0, game("pageNumber"));
        press(RIGHT_SOFT);

        choose("cursor", 4);
        assertEquals(4, game("subState"));
        press(RIGHT_SOFT);
        assertEquals(0, game("subState"));

        choose("cursor", 5);
        waitForWebLink();
        assertEquals(3, state());

        // choose keeps pressing 8 until the cursor wraps round to 0.
        choose("cursor", 0);
        waitForState(9);
    }
}
