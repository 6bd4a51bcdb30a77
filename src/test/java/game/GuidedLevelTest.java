package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the guided level runs its phases with their key hints and dialogues. */
public class GuidedLevelTest {
    private static void phase(int phase, int hint) throws Exception {
        waitFor("phase " + phase, 10000, () -> state() == 12 && game("phase") == phase);
        assertEquals(hint, ((int[]) get(canvas(), "directionKeys"))[game("pendingDir")]);
        heroIdle();
    }

    private static void dialogue() throws Exception {
        waitForState(8);
        // A person reads first: the script goes on to its next step a moment after opening it.
        waitFor("the dialogue to show", 5000, () -> game("textPhase") == 2);
        while (state() == 8) {
            press(KEY5);
        }
    }

    @Test
    public void phasesDialoguesAndTheEndOpenTheStory() throws Exception {
        toMenu();
        toChapterSelect();
        press(KEY5);
        press(LEFT_SOFT);
        waitForState(12);
        assertEquals(-20, num(hero(), "facing"));
        dialogue();
        assertEquals(6, num(hero(), "tileY"));
        int[] keys = {KEY2, KEY8, KEY4, KEY6};
        for (int i = 0; i < 4; i++) {
            phase(i + 1, keys[i] - '0');
            press(keys[i]);
        }
        dialogue();
        assertEquals("the hero walked right up to the piece", 23, ((byte[][]) shared("mapData"))[6][num(hero(), "tileX") + 1]);
        // The release of the 5 that closes dialogue 1 already moves phase 5 on to 6.
        phase(6, 5);
        press(KEY5);
        waitFor("the grab", 5000, () -> num(hero(), "variant") == 1);
        phase(9, 5);
        press(KEY5);
        waitFor("phase 12", 10000, () -> game("phase") == 12);
        heroIdle();
        press(KEY5);
        waitFor("the catch", 5000, () -> ((Number) shared("bonus")).intValue() == 100);
        dialogue();
        waitForState(14);
        skipStory();
        waitFor("chapter 1", 20000, () -> state() == 4 || state() == 13);
        assertEquals(1, game("chapter"));
    }
}
